/*
 * Runs as a browser applet that mirrors a remote unit's front panel: a four-line text display,
 * input, effect and navigation buttons, and LED icons on the buttons. Every button press goes
 * through one shared listener, including the simulated ESC click at the end of init. That listener
 * maps the button's array index to a two-character command, POSTs it over a raw socket to
 * cgi-bin/interface on the code-base host, and reads the reply. The reply's uuencoded body is
 * decoded line by line into a 128-byte buffer. Bytes 0 to 15 then drive doLEDs, and bytes from 16
 * onward feed doDisplay. init must fill the buttons array, the icons table and the text area
 * before any press is handled.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Panel extends JApplet
{
	/**
	 * Characters per display row; it sets the text area's column count and the number of bytes
	 * doDisplay copies for each row.
	 */
	int		LINE_WIDTH = 24;
	/**
	 * Sizes doDisplay's character buffer; it starts equal to LINE_WIDTH.
	 */
	int		GUI_TEXT_AREA_LINE_WIDTH = LINE_WIDTH;

	/**
	 * Each BUTTON_ value is that button's slot in buttons and icons, and the listener's switch
	 * maps it to a command; slots 0 to 15 also index the LED bytes of a reply.
	 */
	static final int	BUTTON_1		= 0;
	static final int	BUTTON_2		= 1;
	static final int	BUTTON_3		= 2;
	static final int	BUTTON_4		= 3;
	static final int	BUTTON_5		= 4;
	static final int	BUTTON_6		= 5;
	static final int	BUTTON_7		= 6;
	static final int	BUTTON_8		= 7;
	static final int	BUTTON_FRZ		= 8;

	static final int	BUTTON_SEL		= 9;
	static final int	BUTTON_ESC		= 10;

	static final int	BUTTON_LOGO		= 11;
	static final int	BUTTON_SETUP	= 12;
	static final int	BUTTON_TP		= 13;
	static final int	BUTTON_PAN_ZOOM	= 14;
	static final int	BUTTON_AUDIO	= 15;

	static final int	BUTTON_UP		= 16;
	static final int	BUTTON_DOWN		= 17;
	
	/**
	 * LED states as they arrive in reply bytes 0-15; each value also indexes the second dimension
	 * of icons.
	 */
	static final int	LED_OFF			= 0;
	static final int	LED_ON			= 1;
	static final int	LED_BLINK_SLOW	= 2;
	static final int	LED_BLINK_FAST	= 3;

	/**
	 * Tells Swing that this component handles focus traversal keys itself.
	 */
	public boolean isManagingFocus() {
		return true;
	}

	// When the Web page is shown ...
	@Override
	public void start ()
	{
	}

	// When a browser leaves the current Web page ...
	@Override
	public void stop ()
	{
	}

	// At browser shutdown ...
	@Override
	public void destroy ()
	{
	}

	/**
	 * True after the last exchange finished without an IOException, whatever its HTTP status;
	 * false after a failed one.
	 */
	public boolean isConnected() {
		return connected;
	}
		
	public static final long	serialVersionUID = 1L;

	/**
	 * Index 0 is the normal pointer, index 1 the busy pointer shown while a request is in flight.
	 */
	private Cursor[]	cursor =	{	Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR),
										Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR), };
	/**
	 * Stays null in the shown code, so init falls back to a 22-point monospaced font.
	 */
	private Font		dmf24  =	null;

	private JTextArea	ta;
	private JPanel		buttonPanelInputs	= null;
	private JPanel		buttonPanelRight	= null;
	private JPanel		buttonPanelEffects	= null;
	private JPanel		buttonPanelLower	= null;

	/**
	 * Nineteen slots indexed by BUTTON_ constants; LOGO and AUDIO are set to null and slot 18 is
	 * never filled, so every loop over slots must tolerate null entries.
	 */
	private JButton[]	buttons				= new JButton [ 19 ];
	
	private String		Model				= null;

	/**
	 * One icon per button and LED state; rows for null buttons stay empty.
	 */
	private ImageIcon[][]	icons   =	new ImageIcon [ 19 ][ 4 ];

	boolean connected = false;
	/**
	 * Set for each exchange from the status line; only a 200 reply lets the body be decoded and
	 * shown.
	 */
	boolean StatusIsGood;
	
	@Override
	public void init ()
	{
		Model = getParameter("model");

		// Replaces the page parameter, so this fixed name is what the text area and the error
		// message show.
		Model = "ImagePRO-II";

		// Shared by every panel button; each press runs one full request and reply on the event
		// thread before the handler returns.
		ActionListener	listener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {				
				Socket			socket = null;

				try
				{
					byte[]	buf = new byte[128], lineBuffer = new byte[80];
					String	cmd = "", s;

					int	i, j;

					// Finds the pressed button's index; if none matches, i ends at buttons.length
					// and the command falls back to "!R".
					for (i = 0, j = 0, cmd = ""; i < buttons.length; i++)
						if (evt.getSource() == buttons[i])
							break;

					int	k;

					// Keeps the page path up to cgi-bin, so /unit/cgi-bin/panel gives /unit/ and
					// the POST targets /unit/cgi-bin/interface; a path without cgi-bin uses /.
					String					cgiBinPath = getDocumentBase().getPath();
					String         			cgiBinDir=null;
					if (cgiBinPath != null)
					{
						k = cgiBinPath.indexOf ("cgi-bin");
						if (k >= 0)
							cgiBinDir = cgiBinPath.substring (0, k);
					}
					if (cgiBinDir == null)
						cgiBinDir = "/";

					if (i < buttons.length)
					{
						// Each case maps a slot to its two-character command; the default covers
						// slot 18, which has no button.
						switch (i)
						{
							case	BUTTON_1:
								cmd = "!1";
								break;
								
							case	BUTTON_2:
								cmd = "!2";
								break;

							case	BUTTON_3:
								cmd = "!3";
								break;
								
							case	BUTTON_4:
								cmd = "!4";
								break;

							case	BUTTON_5:
								cmd = "!5";
								break;
								
							case	BUTTON_6:
								cmd = "!6";
								break;

							case	BUTTON_7:
								cmd = "!7";
								break;
								
							case	BUTTON_8:
								cmd = "!8";
								break;

							case	BUTTON_FRZ:
								cmd = "!I";
								break;
								
							case	BUTTON_SEL:
								cmd = "!S";
								break;
	
							case	BUTTON_ESC:
								cmd = "!E";
								break;
	
							case	BUTTON_LOGO:
								cmd = "!L";
								break;
	
							case	BUTTON_SETUP:
								cmd = "!F";
								break;
	
							case	BUTTON_TP:
								cmd = "!B";
								break;
	
							case	BUTTON_PAN_ZOOM:
								cmd = "!K";
								break;
	
							case	BUTTON_AUDIO:
								cmd = "!T";
								break;
	
							case	BUTTON_UP:
								cmd = "!D";
								break;
								
							case	BUTTON_DOWN:
								cmd = "!U";
								break;
								
							default:
								cmd = "!R";
								break;
							}
					}
					else
						cmd = "!R";

					// Busy cursor until the reply is handled; the success path and the IOException
					// handler both restore cursor 0.
					setCursor (cursor [1]);
					BufferedReader	br;
					PrintWriter		pw;

					// getPort gives -1 when the code-base URL names no port, so that case uses the
					// HTTP default 80.
					int				port = getCodeBase ().getPort ();

					if (port < 1)
						port = 80;

					socket = new Socket( /* address */ getCodeBase ().getHost (), /* port # */ port);
					br = new BufferedReader (new InputStreamReader (socket.getInputStream ()));
					pw = new PrintWriter (socket.getOutputStream ());

					// Content-length counts the command plus its trailing CRLF, so "!E" is sent
					// with length 4; Connection: close lets the server end the stream after the
					// reply.
					pw.write("POST "+ cgiBinDir +"cgi-bin/interface HTTP/1.0\r\n" +
					                 "Content-type: text/plain\r\n"+
					                 "Content-length: " + (2 + cmd.length()) + "\r\n" +
					                 "Connection: close\r\n" +
					                 "\r\n" + // required to end header block above
					                 cmd  + "\r\n");
					pw.flush();

					StatusIsGood = false;
					int	dataBufIdx;

					// Reads header lines up to the blank line; only the status line is examined
					// and other headers are skipped.
					while( (s = br.readLine()) != null)
					{
						if (s.trim().length() == 0)
							break;

						if (s.toUpperCase().startsWith("HTTP/1"))
						{		// "HTTP/1.1 DDD xxxxxxxxxx..."
							// Characters 9 to 11 of "HTTP/1.1 200 OK" are "200", the status code.
							String subVal = s.substring( 9, 12 );
							if (subVal == null)
								continue;
							else if (subVal.equals ("200"))
								StatusIsGood = true;
							else {
								// A non-200 status line is shown in the display with host and
								// port, wrapped so the whole message fits.
								s += "\n" + getCodeBase ().getHost () + ":" + port;
								ta.setLineWrap(true);
								ta.setText (s);
								ta.setLineWrap(false);
								continue;
								}
							}
					}
					// read the uuencoded data body up to the next blank line

					ta.setCaretPosition (0);
					// Each body line is uudecoded and appended to buf until a blank line, end of
					// stream or a zero-length line; with a bad status, lines are read past without
					// decoding.
					for (dataBufIdx = i = 0; (s = br.readLine()) != null; )
					{
						if (s.trim().length() == 0)
							break;
						else if (!StatusIsGood)
							continue;
							
						// uudecodeLine returns the declared byte count, so that many bytes are
						// copied; doDisplay later reads up to byte 120 of the 128.
						if ((i = uudecodeLine(s, lineBuffer)) < 1)
							break;
						for (j = 0; j < i; j++)
						{
							buf[dataBufIdx++] = lineBuffer[j];
						}
					}
					
					// Set once the exchange completes, even for a non-200 reply.
					connected = true;
					if (StatusIsGood)
					{
						// LEDs come from bytes 0-15, the text rows from byte 16 on.
						doLEDs(buf);
						doDisplay(ta, buf);
					}
					
					pw.close();
					br.close();
					setCursor (cursor [0]);
				}
				catch( IOException e){
					connected = false;
					// A failed exchange still closes the socket and restores the cursor.
					if (socket != null)
						try { socket.close (); } catch (IOException x) {}
					setCursor (cursor [0]);
					// Appends rather than replaces, so repeated failures stack under the current
					// text.
					ta.append("Error: Can't connect to "+ Model.toUpperCase() +" at "+ getCodeBase().getHost() +"\n");
				}
			}
		};

		// Tight margins shared by every button.
		Insets	ins = new Insets (1, 2, 1, 2);


		setCursor (cursor [0]);

		buttonPanelInputs = new JPanel();
		buttonPanelInputs.setBorder(BorderFactory.createEtchedBorder());
		
			JButton	btn;

			// Input strip, left to right: slots BUTTON_1 to BUTTON_8 and FRZ. The LOGO and BLK
			// labels sit on slots BUTTON_7 and BUTTON_8, so those buttons send !7 and !8.
			btn = new JButton();
			btn.setText(" 1 ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_1 ] = btn;

			btn = new JButton();
			btn.setText(" 2 ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_2 ] = btn;

			btn = new JButton();
			btn.setText(" 3 ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_3 ] = btn;

			btn = new JButton();
			btn.setText(" 4 ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_4 ] = btn;

			btn = new JButton();
			btn.setText(" 5 ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_5 ] = btn;

			btn = new JButton();
			btn.setText(" 6 ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_6 ] = btn;

			btn = new JButton();
			btn.setText("LOGO");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_7 ] = btn;

			btn = new JButton();
			btn.setText("BLK ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_8 ] = btn;

			btn = new JButton();
			btn.setText(" FRZ ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelInputs.add(btn);
			buttons [ BUTTON_FRZ ] = btn;

	 		// No LOGO button is built; the null slot is skipped when icons are loaded and LEDs are
	 		// set.
	 		buttons [ BUTTON_LOGO ] = null;
		
		// Effects strip: SETUP sends !F, TEST uses BUTTON_TP and sends !B, PAN/ZOOM sends !K.
		buttonPanelEffects = new JPanel();
		buttonPanelEffects.setBorder(BorderFactory.createEtchedBorder());

			btn = new JButton();
			btn.setText("SETUP");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelEffects.add(btn);
			buttons [ BUTTON_SETUP ] = btn;

			btn = new JButton();
			btn.setText("TEST ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelEffects.add(btn);
			buttons [ BUTTON_TP ] = btn;

			btn = new JButton();
			btn.setText("PAN/ZOOM");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelEffects.add(btn);
			buttons [ BUTTON_PAN_ZOOM ] = btn;

	 		buttons [ BUTTON_AUDIO ] = null;

		buttonPanelLower = new JPanel (new BorderLayout ());
		buttonPanelLower.add(buttonPanelEffects, BorderLayout.CENTER);


		// create right-side buttons
		JPanel		panel;

		// A 2x2 grid with 10-pixel gaps, filled row by row: UP and SEL on top, DOWN and ESC below.
		buttonPanelRight = new JPanel(new GridLayout(2, 2, 10, 10));
		buttonPanelRight.setBorder(BorderFactory.createEmptyBorder (3, 3, 3, 3));

			btn = new JButton();
			btn.setText(" UP ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelRight.add(btn);
			buttons [ BUTTON_UP ] = btn;

			btn = new JButton();
			btn.setText(" SEL ");
			btn.addActionListener(listener);
			btn.setMargin (ins);
			buttonPanelRight.add(btn);
			buttons [ BUTTON_SEL ] = btn;


			btn = new JButton();
			btn.addActionListener(listener);
			btn.setText(" DOWN ");
			btn.setMargin (ins);
			buttonPanelRight.add(btn);
			buttons [ BUTTON_DOWN ] = btn;

			btn = new JButton();
			btn.addActionListener(listener);
			btn.setText(" ESC ");
			btn.setMargin (ins);
			buttonPanelRight.add(btn);
			buttons [ BUTTON_ESC ] = btn;

		panel = new JPanel ();
		panel.setBorder (BorderFactory.createEtchedBorder());

			JPanel		inPanel = new JPanel (), leftPanel, mainPanel;

			inPanel.setBorder (BorderFactory.createEmptyBorder (6, 6, 6, 6));
			leftPanel = new JPanel (new BorderLayout ());
			mainPanel = new JPanel (new BorderLayout ());
			
			// Four rows by LINE_WIDTH columns, matching the four rows doDisplay writes; it shows
			// the model name and a no-connection notice until the first reply.
			leftPanel.add(ta = new JTextArea(Model +"\n\nNo Connection", 4, LINE_WIDTH), BorderLayout.WEST);
			ta.setBorder (BorderFactory.createEmptyBorder (6, 6, 6, 6));
			ta.setEditable (false);
			ta.setBackground (Color.BLACK);
			ta.setForeground (Color.CYAN);
			ta.setLineWrap(false);

			if (dmf24 == null)
				ta.setFont (new Font ("Monospaced", Font.PLAIN, 22));
			else
				ta.setFont (dmf24);

		leftPanel.add (buttonPanelRight, BorderLayout.EAST);
		leftPanel.add (buttonPanelInputs, BorderLayout.SOUTH);

		mainPanel.add (leftPanel, BorderLayout.CENTER);
		mainPanel.add (buttonPanelLower, BorderLayout.SOUTH);

		inPanel.add (mainPanel);
		
		panel.add (inPanel, BorderLayout.CENTER);

		add (panel, BorderLayout.CENTER);
		
		try
		{
			// Tries the GTK look and feel; if it can't be loaded the exception is ignored and the
			// current one stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
		}
		catch (Exception e) {}
	
		// Re-applies the current look and feel to components that were built before it was set.
		SwingUtilities.updateComponentTreeUI (panel);
		
		// Each button with an LED gets one GIF per LED_ state; the blink states are animated GIFs.
		String[]	ledGifs = { "led_off.gif", "led_on.gif", "led_blink_slow.gif", "led_blink_fast.gif" };
		for (int b = BUTTON_1; b <= BUTTON_AUDIO; b++)
			if (buttons [ b ] != null)
				for (int state = LED_OFF; state <= LED_BLINK_FAST; state++)
					icons [ b ][ state ] = new ImageIcon (getClass ().getResource ("GIFs/" + ledGifs [ state ]));

		// Runs the shared listener once, sending !E; it comes after all buttons, icons and the
		// text area exist, because the reply handling uses them.
		buttons [ BUTTON_ESC ].doClick ();	// cause initial refresh
		
		setVisible (true);
		this.requestFocus ();
		}

	/**
	 * Builds four text rows of LINE_WIDTH chars from buf, starting at bytes 16, 43, 70 and 97,
	 * with 3 bytes skipped after each row. A 0 byte shows as a space and 0xB8 as a degree sign.
	 * With LINE_WIDTH 24 the text is 24+1+24+1+24+1+24 = 99 characters. j then exceeds n (97), so
	 * the padding loop adds nothing.
	 */
	void doDisplay (JTextArea ta, byte[] buf)
	{
		int		i, j, k, n;
		// Room for four rows, their newlines and a terminator: 4*25+1 = 101 chars.
		char[]	dispBuf = new char [ 4 * (GUI_TEXT_AREA_LINE_WIDTH + 1) + 1 ];
		

		ta.setCaretPosition (0);

		for (n = i = 16, k = n + LINE_WIDTH, j = 0; i < k; i++)
		{
			if (buf[i] == 0)
				dispBuf [ j ] = ' ';
			else if (buf[i] == (byte)0xB8)
				dispBuf [ j ] = '°';
			else
				dispBuf [ j ] = (char)buf[i];
			j++;
		}
		dispBuf [ j++ ] = '\n';
		// Skips the 3 bytes between rows, so the second row starts at 40+3 = 43.
		i += 3;
		k = i + LINE_WIDTH;

		while(i < k)
		{
			if (buf[i] == 0)
				dispBuf [ j ] = ' ';
			else if (buf[i] == (byte)0xB8)
				dispBuf [ j ] = '°';
			else
				dispBuf [ j ] = (char)buf[i];
			j++;
			i++;
		}
		dispBuf [ j++ ] = '\n';
		i += 3;
		k = i + LINE_WIDTH;

		while(i < k)
		{
			if (buf[i] == 0)
				dispBuf [ j ] = ' ';
			else if (buf[i] == (byte)0xB8)
				dispBuf [ j ] = '°';
			else
				dispBuf [ j ] = (char)buf[i];
			j++;
			i++;
		}
		dispBuf [ j++ ] = '\n';
		// n takes the fourth row's start index (97), which the padding loop compares against j.
		n = (i += 3);
		k = i + LINE_WIDTH;

		while(i < k)
		{
			if (buf[i] == 0)
				dispBuf [ j ] = ' ';
			else if (buf[i] == (byte)0xB8)
				dispBuf [ j ] = '°';
			else
				dispBuf [ j ] = (char)buf[i];
			j++;
			i++;
		}
		while (j < n)
			dispBuf [ j++ ] = ' ';
		dispBuf [ j ] = 0;
		
		// Only the first j chars are shown, which leaves out the terminator.
		ta.setText (new String (dispBuf).substring (0, j));
	}
	
	/**
	 * State bytes are expected in LED_OFF..LED_BLINK_FAST (0-3), the range of icons' second
	 * dimension, and icons must already be loaded by init.
	 */
	void	doLEDs (byte[] buf)
	{
		// Bytes 0-15 hold the LED_ state of BUTTON_1..BUTTON_AUDIO; slots without a button are
		// skipped.
		for (int b = BUTTON_1; b <= BUTTON_AUDIO; b++)
			if (buttons [ b ] != null)
				buttons [ b ].setIcon (icons [ b ][ buf [ b ] ]);
	}


	
	/**
	 * Maps a uuencoded character to its 6-bit value: space (32) and backtick both give 0, and 'M'
	 * (77) gives 45.
	 */
	byte		DECODE_BYTE (byte B)
	{
		return	(byte)(B == '`'? 0 : B - ' ');
	}

	/**
	 * Decodes one uuencoded line into lineBuffer and returns the length held in its first
	 * character, or 0 when that length is below 1. Each 4 characters with values a, b, c, d give
	 * the bytes (a<<2)|(b>>4), (b<<4)|(c>>2) and (c<<6)|d. Decoding stops once the 3-byte groups
	 * cover the length, so a length of 4 decodes 6 bytes and the caller uses the first 4.
	 */
	int		uudecodeLine (String s, byte[] lineBuffer)
	{
		char[]	src = s.toCharArray ();
		int		i, count, index;
		byte	byte_count;

		i = index = 0;
		if ((byte_count = DECODE_BYTE((byte)src[index++])) < 1) // first character holds the length of the binary data block
			return 0;
		for (count = 0; src[index] != 0; i += 3)
		{
			lineBuffer[i+0] = DECODE_BYTE((byte)src[index++]);
			lineBuffer[i+1] = DECODE_BYTE((byte)src[index++]);

			lineBuffer[i+0] <<= 2;
			// The top two bits of the second 6-bit value complete byte 0.
			lineBuffer[i+0] |= (lineBuffer[i+1] >> 4) & 3;
			lineBuffer[i+1] <<= 4;
			lineBuffer[i+2] = DECODE_BYTE((byte)src[index++]);

			// The top four bits of the third value complete byte 1.
			lineBuffer[i+1] |= (lineBuffer[i+2] >> 2) & 0x0F;
			lineBuffer[i+2] <<= 6;
			// The fourth value supplies the low six bits of byte 2.
			lineBuffer[i+2] |= (DECODE_BYTE((byte)src[index++]) & 0x3F);
			
			// count grows by 3 per group; a length of 45 stops after 15 groups.
			if ((count += 3) >= byte_count)
				break;
			}

		return byte_count;
	}
	}

/*
 * Runs as a browser applet giving a command shell for a remote unit. Typed commands are POSTed as
 * plain text to cgi-bin/interface on the code-base host, and the reply body is appended to a
 * scrolling terminal. The "model" page parameter sets the title and, only for acs-2048, adds a
 * strip of nine image buttons. The Clear button and the strip buttons don't contact the server
 * themselves: they put a command into the text field and post its action event. So every request,
 * and the local !CLS clear, goes through the field's listener.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class	Term extends JApplet
{
	Container	contentPane;
	JTextArea	ta = null;
	JPanel		buttonPanel = null;
	/**
	 * A client-side toggle for the test-pattern button: it flips on each press and picks -m 1 or
	 * -m 0, whatever the unit's actual state.
	 */
	boolean		testpat = false;
	JButton		clear = null;
	
	/**
	 * Together these choose the layout: the button strip appears only when both are false, which
	 * is the acs-2048 case.
	 */
	boolean		ModelIsRedHorse		= true, ModelIsCompassPlus	= false;

	private String	Model = null;
	
	// When the Web page is shown ...
	public void start ()
	{
	}

	// When a browser leaves the current Web page ...
	public void stop ()
	{
	}

	// At browser shutdown ...
	public void destroy ()
	{
	}

	
	static final long serialVersionUID = 0L;

	
    public void init()
    {
    	// Matches ignore case; a missing or unknown value falls back to DCS-100.
    	Model = getParameter ("model");

    	if (Model == null)
    	{
    		Model = "DCS-100";
    		ModelIsRedHorse = true;
    	}
    	else if (Model.equalsIgnoreCase ("compassplus"))
    	{
    		Model = "Compass Plus";
    		ModelIsRedHorse = false;
    		ModelIsCompassPlus = true;
    	}
    	else if (Model.equalsIgnoreCase ("acs-2048"))
    	{
    		Model = "ACS-2048";
    		ModelIsRedHorse = false;
    	}
    	else
    	{
    		Model = "DCS-100";
    		ModelIsRedHorse = true;
    	}

    	contentPane = getContentPane();
        final JTextField	tf = new JTextField();

    	tf.setFont (new Font ("Monospaced", Font.PLAIN, 22));

    	// Handles Clear and the strip buttons; each one only fills the text field and fires its
    	// listener, so the field's listener does all the work.
    	ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            String	cmd = "!CLS";
            
            	if (evt.getSource() == clear)
            	{
                    // postActionEvent fires the field's listeners with the field text as the
                    // action command, which that listener matches as !CLS and clears the terminal.
                    tf.setText (cmd);
                    tf.postActionEvent();	// cmd has been set to "!CLS"
            	}
            	else
            	{
            		int		i;
            		// Only strip buttons reach this branch, and the strip is built only in the
            		// acs-2048 layout, so buttonPanel is set whenever this runs. Components keep
            		// their order of addition: 0-7 are the input buttons and 8 is the test
            		// pattern; no match leaves i at 9 and nothing is sent.
            		Component[]	panelButtons = buttonPanel.getComponents();

            		for (i = 0; i < 9; i++)
            			if (evt.getSource() == panelButtons[i])
            				break;
            		
            		if (i >= 0 && i < 8)
            		{
            			cmd = "ISEL -i "+ (i + 1);		// 1 - 8
            			tf.setText (cmd);
            			tf.postActionEvent();
            		}
            		else if (i == 8)
            		{
            			// Flips testpat and sends the matching mode: on goes to -m 1, off to -m 0.
            			if (testpat)
            			{
                			cmd = "OTPM -o 1 -m 0";
            				testpat = false;
            			}
            			else
            			{
                			cmd = "OTPM -o 1 -m 1";
            				testpat = true;
            			}
                    	tf.setText (cmd);
                    	tf.postActionEvent();
            		}
            	}
            }
        };

        // One-pixel margins shared by the strip's image buttons.
        Insets ins = new Insets (1, 1, 1, 1);
        
    	// Create textarea
        ta = new JTextArea();
        ta.setBorder (BorderFactory.createEmptyBorder (6, 6, 6, 6));
        ta.setEditable(false);
        ta.setBackground (Color.BLACK);
        ta.setForeground (Color.GREEN);
        // Wrapping lets long reply lines stay visible, since the scroll pane below never shows a
        // horizontal bar.
        ta.setLineWrap(true);
        ta.setFont (new Font ("Monospaced", Font.PLAIN, 16));
        JPanel terminal = new JPanel(new BorderLayout());
        terminal.add(new JScrollPane(ta, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        // Create textfield, clear button and control strip
        JPanel bottomStrip = new JPanel(new BorderLayout());
        bottomStrip.add(tf, BorderLayout.CENTER);
    	// clear is assigned before its listener is attached, so the listener's identity check
    	// against clear matches this button.
    	bottomStrip.add(clear=new JButton("Clear"), BorderLayout.EAST); clear.addActionListener (listener);
        Label command = new Label("Command:");
        command.setFont (new Font ("Monospaced", Font.PLAIN, 16));
        bottomStrip.add(command, BorderLayout.WEST);
        terminal.add(bottomStrip, BorderLayout.SOUTH);
        // Create window
        terminal.add(new Label(Model +" Command Shell : "+ getCodeBase().getHost()), BorderLayout.NORTH);
        terminal.setBorder (BorderFactory.createEmptyBorder (6, 6, 6, 6));
        terminal.setBackground (Color.BLUE);
        terminal.setForeground (Color.WHITE);

        JPanel		allPanel = new JPanel (new BorderLayout ());
        if (!ModelIsRedHorse && !ModelIsCompassPlus)
        {
        	buttonPanel = new JPanel();
        buttonPanel.setBorder (
                BorderFactory.createEtchedBorder());

        	JButton	btn;
        	
	    		// The order of addition sets each button's index in getComponents; the first eight
	    		// select inputs 1-8 and the ninth is the test pattern.
	    		btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_1.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);
	 			
		    	btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_2.gif")));
				btn.addActionListener (listener);
				btn.setMargin (ins);
		       	buttonPanel.add (btn);
		 			
	    		btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_3.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);

		    	btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_4.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);
		 			
	    		btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_5.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);
		 			
	    		btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_6.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);
		 			
	    		btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_7.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);
		 			
	    		btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_8.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);
		 			
	    		btn = new JButton (new ImageIcon (getClass ().getResource ("GIFs/button_test_pat.gif")));
	    		btn.addActionListener (listener);
	    		btn.setMargin (ins);
	           	buttonPanel.add (btn);
	           	
           	// The strip sits below the terminal.
           	allPanel.add (buttonPanel, BorderLayout.SOUTH);
        	}
        	
        allPanel.add (terminal, BorderLayout.CENTER);
    	contentPane.add (allPanel);

        // Handles each submitted line: !CLS clears the terminal locally, any other non-empty text
        // becomes one POST, and empty input sends nothing.
        tf.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                String      cmd = evt.getActionCommand();

                    if (cmd.equalsIgnoreCase ("!cls"))
                    {
                    	ta.setText ("");
                    	tf.requestFocus();
                    }
                    else if (cmd.length() > 0)
                    {
                        Socket			s = null;

                        try
                        {
							BufferedReader	br;
							PrintWriter		pw;
							// Keeps the page path up to cgi-bin, so /unit/cgi-bin/term gives
							// /unit/ and the request goes to /unit/cgi-bin/interface; without
							// cgi-bin it uses /.
							String			cgiBinPath = getDocumentBase().getPath();
							int				k = cgiBinPath.indexOf ("cgi-bin");
                            String      	cgiBinDir = k >= 0 ? cgiBinPath.substring (0, k) : null;

                            if (cgiBinDir == null)
                            	cgiBinDir = "/";
                            String          line;
                            // getPort gives -1 when the code-base URL names no port, so that case
                            // uses port 80.
                            int				port = getCodeBase ().getPort ();

                            if (port < 1)
                            	port = 80;

                            s = new Socket( /* address */ getCodeBase ().getHost (), /* port # */ port);
                            br = new BufferedReader (new InputStreamReader (s.getInputStream ()));
                            pw = new PrintWriter (s.getOutputStream ());

                            // Echoes the command with a "> " prefix before any reply lines arrive.
                            ta.append("> " + cmd +"\n");
                            // Content-length counts the command plus its trailing CRLF, so "ISEL
                            // -i 3" is sent with length 11.
                            pw.write("POST "+ cgiBinDir +"cgi-bin/interface HTTP/1.0\r\n" +
                                         "Content-type: text/plain\r\n" +
                                         "Content-length: " + (2 + cmd.length()) + "\r\n" +
                                         "Connection: keep-alive\r\n" +
                                         "\r\n"	+ // required to end header block above
                                         cmd  +"\r\n");
                            pw.flush();
                            
                            // step past the MIME header up to the blank line that ends it
                            while ((line = br.readLine()) != null)
                            	if (line.trim().length() == 0)
                            		break;

                        	// Puts the caret at the end, so appended reply lines scroll into view.
                        	ta.setCaretPosition(ta.getDocument().getLength());
                            
                            // Every body line is appended until the server closes the stream; the
                            // status code is not checked, so error bodies show as well.
                            while ((line = br.readLine()) != null)
                                ta.append (line +"\n");

                            pw.close();
                            br.close();
                        }
                        catch (IOException e) {
                        	// Connection and read failures close the socket and are reported in
                        	// the terminal with the model's name; the input is still cleared below.
                        	if (s != null)
                        		try { s.close (); } catch (IOException x) {}
                        	ta.append("Error: Can't connect to "+ Model +" at "+ getCodeBase ().getHost () +"\n");
                        }
                    }
                    // Runs after every outcome, including errors and empty input, leaving the
                    // field empty and focused for the next command.
                    tf.setText("");
                    tf.requestFocus();
                }
            });
    }
}

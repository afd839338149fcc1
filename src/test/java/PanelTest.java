import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.Test;

public class PanelTest
{
	static byte[] block (String... rows)
	{
		byte[]	b = new byte [ 121 ];
		for (int r = 0; r < rows.length; r++)
		{
			byte[]	text = rows [ r ].getBytes (StandardCharsets.ISO_8859_1);
			System.arraycopy (text, 0, b, 16 + 27 * r, text.length);
		}
		return b;
	}

	static JButton button (Panel p, String label)
	{
		for (JButton b : FakeDevice.find (p.getContentPane (), JButton.class))
			if (b.getText ().trim ().equals (label))
				return b;
		throw new AssertionError ("no button " + label);
	}

	static String display (Panel p)
	{
		return FakeDevice.find (p.getContentPane (), JTextArea.class).get (0).getText ();
	}

	static String led (JButton b)
	{
		String	d = ((ImageIcon) b.getIcon ()).getDescription ();
		return d.substring (d.lastIndexOf ('/') + 1);
	}

	@Test
	public void refreshOnStartShowsTheFourRows () throws Exception
	{
		// Zero bytes inside a row show as spaces, 0xB8 as a degree sign.
		FakeDevice	dev = new FakeDevice (FakeDevice.ok (block ("IMAGEPRO-II", "Input\0\u00003", "Live", "Temp 41\u00b8C")));
		Panel		p = dev.start (new Panel ());

		String		r = dev.requests.get (0);
		assertTrue (r, r.startsWith ("POST /cgi-bin/interface HTTP/1.0\n"));
		assertTrue (r, r.contains ("Content-length: 4\n"));
		assertEquals (Arrays.asList ("!E"), dev.commands ());
		assertEquals (String.format ("%-24s\n%-24s\n%-24s\n%-24s", "IMAGEPRO-II", "Input  3", "Live", "Temp 41°C"), display (p));
		assertTrue (p.isConnected ());
	}

	@Test
	public void buttonsSendTheirCommands () throws Exception
	{
		FakeDevice	dev = new FakeDevice (FakeDevice.ok (block ("MENU")));
		Panel		p = dev.start (new Panel ());

		for (String label : new String[] { "1", "6", "LOGO", "BLK", "FRZ", "UP", "DOWN", "SEL", "ESC", "SETUP", "TEST", "PAN/ZOOM" })
			button (p, label).doClick ();
		assertEquals (Arrays.asList ("!E", "!1", "!6", "!7", "!8", "!I", "!D", "!U", "!S", "!E", "!F", "!B", "!K"), dev.commands ());
		assertTrue (display (p).startsWith ("MENU "));
	}

	@Test
	public void ledsFollowEachReply () throws Exception
	{
		byte[]		b = block ("LEDS");
		b [ Panel.BUTTON_3 ] = Panel.LED_ON;
		b [ Panel.BUTTON_FRZ ] = Panel.LED_BLINK_FAST;
		b [ Panel.BUTTON_SEL ] = Panel.LED_BLINK_SLOW;
		FakeDevice	dev = new FakeDevice (FakeDevice.ok (b));
		Panel		p = dev.start (new Panel ());

		assertEquals ("led_off.gif", led (button (p, "1")));
		assertEquals ("led_on.gif", led (button (p, "3")));
		assertEquals ("led_blink_fast.gif", led (button (p, "FRZ")));
		assertEquals ("led_blink_slow.gif", led (button (p, "SEL")));

		b [ Panel.BUTTON_3 ] = Panel.LED_OFF;
		b [ Panel.BUTTON_4 ] = Panel.LED_ON;
		b [ Panel.BUTTON_FRZ ] = Panel.LED_OFF;
		dev.reply = FakeDevice.ok (b);
		button (p, "4").doClick ();
		assertEquals ("led_off.gif", led (button (p, "3")));
		assertEquals ("led_on.gif", led (button (p, "4")));
		assertEquals ("led_off.gif", led (button (p, "FRZ")));
	}

	@Test
	public void nonOkStatusIsShownWithHostAndPort () throws Exception
	{
		FakeDevice	dev = new FakeDevice ("HTTP/1.0 404 Not Found\r\n\r\nno such page\n");
		Panel		p = dev.start (new Panel ());

		assertEquals ("HTTP/1.0 404 Not Found\n127.0.0.1:" + dev.server.getLocalPort (), display (p));
	}

	@Test
	public void unreachableDeviceIsReportedAndDisconnects () throws Exception
	{
		FakeDevice	dev = new FakeDevice (FakeDevice.ok (block ("UP")));
		Panel		p = dev.start (new Panel ());

		assertTrue (p.isConnected ());
		dev.stop ();
		button (p, "ESC").doClick ();
		assertFalse (p.isConnected ());
		assertTrue (display (p), display (p).endsWith ("Error: Can't connect to IMAGEPRO-II at 127.0.0.1\n"));
	}
}

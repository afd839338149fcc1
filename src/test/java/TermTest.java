/*
 * Exercises the Term applet against a FakeDevice that answers every request with the same canned
 * reply. Each test starts a Term, sometimes with a model parameter, then types into its first text
 * field or clicks its buttons. It then checks the requests FakeDevice recorded and the text in the
 * Term's text area.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

public class TermTest
{
	static final String	ANSWER = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nOK\nOutput 1: input 3\n";

	static Term start (FakeDevice dev, String model)
	{
		// The parameter must be in place before dev.start runs init, and a null model leaves any
		// model put earlier on the same device in the map.
		if (model != null)
			dev.params.put ("model", model);
		return dev.start (new Term ());
	}

	static void type (Term t, String text)
	{
		JTextField	tf = FakeDevice.find (t.getContentPane (), JTextField.class).get (0);
		tf.setText (text);
		// Fires the field's action listeners as pressing Enter would.
		tf.postActionEvent ();
	}

	static String header (Term t)
	{
		for (Label l : FakeDevice.find (t.getContentPane (), Label.class))
			if (l.getText ().contains ("Command Shell"))
				return l.getText ();
		return null;
	}

	@Test
	public void typedCommandIsSentEchoedAndAnswered () throws Exception
	{
		FakeDevice	dev = new FakeDevice (ANSWER);
		Term		t = start (dev, "acs-2048");

		type (t, "ISEL -i 3");
		String		r = dev.requests.get (0);
		assertTrue (r, r.startsWith ("POST /cgi-bin/interface HTTP/1.0\n"));
		// Nine command characters plus the CRLF the body ends with give a length of 11.
		assertTrue (r, r.contains ("Content-length: 11\n"));
		assertEquals ("> ISEL -i 3\nOK\nOutput 1: input 3\n", t.ta.getText ());

		// An empty line sends no request, so the count stays at one.
		type (t, "");
		assertEquals (1, dev.requests.size ());
	}

	@Test
	public void clsAndClearClearWithoutSending () throws Exception
	{
		FakeDevice	dev = new FakeDevice (ANSWER);
		Term		t = start (dev, null);

		type (t, "VER");
		type (t, "!Cls");
		assertEquals ("", t.ta.getText ());
		type (t, "VER");
		t.clear.doClick ();
		assertEquals ("", t.ta.getText ());
		// Neither "!Cls" nor the clear button reaches the device; only the two VER commands do.
		assertEquals (Arrays.asList ("VER", "VER"), dev.commands ());
	}

	@Test
	public void headerNamesTheModelAndOnlyAcs2048HasButtons () throws Exception
	{
		FakeDevice	dev = new FakeDevice (ANSWER);

		// Runs with no model first, because the later starts put models that stay in the shared
		// params map.
		Term		t = start (dev, null);
		assertEquals ("DCS-100 Command Shell : 127.0.0.1", header (t));
		assertNull (t.buttonPanel);

		t = start (dev, "CompassPlus");
		assertEquals ("Compass Plus Command Shell : 127.0.0.1", header (t));
		assertNull (t.buttonPanel);

		t = start (dev, "acs-2048");
		assertEquals ("ACS-2048 Command Shell : 127.0.0.1", header (t));
		assertEquals (9, t.buttonPanel.getComponentCount ());
	}

	@Test
	public void imageButtonsSendTheirCommands () throws Exception
	{
		FakeDevice	dev = new FakeDevice (ANSWER);
		Term		t = start (dev, "acs-2048");
		List<String>	expected = new ArrayList<> ();

		for (int i = 0; i < 8; i++)
		{
			((JButton) t.buttonPanel.getComponent (i)).doClick ();
			expected.add ("ISEL -i " + (i + 1));
		}
		// The ninth button alternates the mode, starting at 1.
		for (int i = 0; i < 3; i++)
			((JButton) t.buttonPanel.getComponent (8)).doClick ();
		expected.addAll (Arrays.asList ("OTPM -o 1 -m 1", "OTPM -o 1 -m 0", "OTPM -o 1 -m 1"));
		assertEquals (expected, dev.commands ());
		assertTrue (t.ta.getText ().startsWith ("> ISEL -i 1\nOK\n"));
	}

	@Test
	public void unreachableDeviceIsReportedWithTheModel () throws Exception
	{
		FakeDevice	dev = new FakeDevice (ANSWER);
		Term		t = start (dev, null);

		dev.stop ();
		type (t, "VER");
		// When the connection fails the typed command is not echoed, so the area holds only the
		// error line.
		assertEquals ("Error: Can't connect to DCS-100 at 127.0.0.1\n", t.ta.getText ());
	}
}

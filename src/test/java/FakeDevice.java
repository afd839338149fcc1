import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A loopback server standing for the device in the tests: it records each request (header lines,
 * a blank line, then the body) and answers with {@link #reply}, then closes the connection. It
 * also hosts an applet as the browser does, with a code base and document base on its port.
 */
class FakeDevice implements AppletStub
{
	final ServerSocket			server;
	final List<String>			requests = Collections.synchronizedList (new ArrayList<> ());
	final Map<String, String>	params = new HashMap<> ();
	final Thread				thread = new Thread (this::serve);
	volatile String				reply;

	FakeDevice (String reply) throws IOException
	{
		this.reply = reply;
		server = new ServerSocket (0, 50, InetAddress.getLoopbackAddress ());
		thread.setDaemon (true);
		thread.start ();
	}

	/** Closes the port; a close during accept takes effect only when the accepting thread ends. */
	void stop () throws Exception
	{
		server.close ();
		thread.join ();
	}

	void serve ()
	{
		while (!server.isClosed ())
			try (Socket s = server.accept ())
			{
				BufferedReader	in = new BufferedReader (new InputStreamReader (s.getInputStream (), StandardCharsets.ISO_8859_1));
				StringBuilder	head = new StringBuilder ();
				String			line;
				int				length = 0;

				while ((line = in.readLine ()) != null && !line.isEmpty ())
				{
					head.append (line).append ('\n');
					if (line.toLowerCase ().startsWith ("content-length:"))
						length = Integer.parseInt (line.substring (15).trim ());
				}
				char[]	body = new char [ length ];
				for (int n = 0; n < length; )
					n += in.read (body, n, length - n);
				requests.add (head + "\n" + new String (body));
				s.getOutputStream ().write (reply.getBytes (StandardCharsets.ISO_8859_1));
			}
			catch (IOException e) {}
	}

	/** The command of each request, the body without its CRLF. */
	List<String> commands ()
	{
		List<String>	out = new ArrayList<> ();
		for (String r : requests)
			out.add (r.substring (r.indexOf ("\n\n") + 2).replace ("\r\n", ""));
		return out;
	}

	<A extends Applet> A start (A applet)
	{
		applet.setStub (this);
		applet.init ();
		return applet;
	}

	/** A 200 answer whose body is the block uuencoded, three bytes a line, then a zero-length line. */
	static String ok (byte[] block)
	{
		StringBuilder	out = new StringBuilder ("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n");

		for (int i = 0; i < block.length; i += 3)
		{
			int		n = Math.min (3, block.length - i), bits = 0;

			for (int k = 0; k < 3; k++)
				bits = bits << 8 | (k < n ? block [ i + k ] & 255 : 0);
			out.append ((char) (' ' + n));
			for (int shift = 18; shift >= 0; shift -= 6)
				out.append ((bits >> shift & 63) == 0 ? '`' : (char) (' ' + (bits >> shift & 63)));
			out.append ('\n');
		}
		return out.append ("`\n").toString ();
	}

	static <C> List<C> find (Container root, Class<C> type)
	{
		List<C>	found = new ArrayList<> ();
		for (Component c : root.getComponents ())
		{
			if (type.isInstance (c))
				found.add (type.cast (c));
			if (c instanceof Container)
				found.addAll (find ((Container) c, type));
		}
		return found;
	}

	public boolean isActive ()						{ return true; }
	public String getParameter (String name)		{ return params.get (name); }
	public AppletContext getAppletContext ()		{ return null; }
	public void appletResize (int w, int h)			{}
	public URL getCodeBase ()						{ return url ("/cgi-bin/"); }
	public URL getDocumentBase ()					{ return url ("/cgi-bin/applet.jnlp"); }

	URL url (String path)
	{
		try
		{
			return new URL ("http", "127.0.0.1", server.getLocalPort (), path);
		}
		catch (MalformedURLException e)
		{
			throw new IllegalStateException (e);
		}
	}
}

/*
 * Device stand-in: not the video processor itself, a plain program that lets the two applets run
 * against a device of their own. It listens on loopback at the port given as its argument
 * (default 8080), serves target/applets.jar and src/main/jnlp/*.jnlp under /cgi-bin/, and
 * answers POST /cgi-bin/interface from a little state of its own:
 *  - a Panel command ("!" and one letter) changes the selected input, freeze, or the open menu
 *    and its item, and gets the uuencoded 121-byte block drawn from that state: LED bytes 0-15,
 *    then four 24-byte display rows at 16, 43, 70 and 97;
 *  - a Term command: "ISEL -i N" and "OTPM -o 1 -m 0|1" change the state and are answered with
 *    text lines telling it; any other command gets one line saying it is not known.
 * Any other path gets 404. The connection is closed after each answer.
 * Run from the project's root after the build: java stubs/Device.java [port]
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Device
{
	static final Map<String, Path>	FILES = Map.of (
			"/cgi-bin/applets.jar",	Path.of ("target/applets.jar"),
			"/cgi-bin/panel.jnlp",	Path.of ("src/main/jnlp/panel.jnlp"),
			"/cgi-bin/term.jnlp",	Path.of ("src/main/jnlp/term.jnlp"));

	// Menus opened by SETUP (!F), TEST (!B) and PAN/ZOOM (!K); the LED of the open menu's button
	// is lit (BUTTON_SETUP, BUTTON_TP, BUTTON_PAN_ZOOM).
	static final String		MENU_KEYS	= "FBK";
	static final String[]	MENU_NAMES	= { "SETUP", "TEST", "PAN/ZOOM" };
	static final String[][]	MENU_ITEMS	= {	{ "Output 1080p", "Aspect 16:9", "Sync Lock" },
											{ "Color Bars", "Grid", "Gray Ramp" },
											{ "Zoom 2x", "Pan Left", "Pan Right" } };
	static final int[]		MENU_LEDS	= { 12, 13, 14 };
	static final int		LED_ON = 1, LED_BLINK_SLOW = 2, LED_BLINK_FAST = 3;

	static int			input = 1;			// selected input, 1-8
	static boolean		frozen, testPattern;
	static int			menu = -1, item;	// open menu (index into MENU_NAMES, -1 for none) and its item
	static boolean[][]	itemOn = new boolean [ 3 ][ 3 ];

	public static void main (String[] args) throws IOException
	{
		int			port = args.length > 0 ? Integer.parseInt (args[0]) : 8080;
		HttpServer	server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), port), 0);

		server.createContext ("/", Device::answer);
		server.start ();
		System.out.println ("Device stand-in at http://localhost:" + port + "/cgi-bin/");
	}

	static synchronized void answer (HttpExchange ex) throws IOException
	{
		String	path = ex.getRequestURI ().getPath ();
		byte[]	body;
		int		status = 200;

		if (path.equals ("/cgi-bin/interface") && ex.getRequestMethod ().equals ("POST"))
		{
			String	cmd = new String (ex.getRequestBody ().readAllBytes (), StandardCharsets.ISO_8859_1).trim ();
			body = (cmd.startsWith ("!") ? panel (cmd) : term (cmd)).getBytes (StandardCharsets.ISO_8859_1);
		}
		else if (FILES.containsKey (path) && Files.exists (FILES.get (path)))
		{
			body = Files.readAllBytes (FILES.get (path));
			if (path.endsWith (".jnlp"))
				ex.getResponseHeaders ().set ("Content-Type", "application/x-java-jnlp-file");
		}
		else
		{
			status = 404;
			body = ("Not found: " + path + "\n").getBytes (StandardCharsets.ISO_8859_1);
		}
		System.out.println (ex.getRequestMethod () + " " + path + " -> " + status);
		ex.getResponseHeaders ().set ("Connection", "close");
		ex.sendResponseHeaders (status, body.length);
		try (OutputStream os = ex.getResponseBody ())
		{
			os.write (body);
		}
	}

	static String panel (String cmd)
	{
		char	key = cmd.length () > 1 ? cmd.charAt (1) : 'R';
		int		count = menu < 0 ? 0 : MENU_ITEMS [ menu ].length;

		if (key >= '1' && key <= '8')
			input = key - '0';
		else if (key == 'I')
			frozen = !frozen;
		else if (MENU_KEYS.indexOf (key) >= 0)
		{
			menu = MENU_KEYS.indexOf (key);
			item = 0;
		}
		else if (key == 'E')
			menu = -1;
		else if (count > 0 && key == 'D')		// UP
			item = (item + count - 1) % count;
		else if (count > 0 && key == 'U')		// DOWN
			item = (item + 1) % count;
		else if (count > 0 && key == 'S')
			itemOn [ menu ][ item ] = !itemOn [ menu ][ item ];

		byte[]	block = new byte [ 121 ];

		block [ input - 1 ] = LED_ON;
		if (frozen)
			block [ 8 ] = LED_BLINK_FAST;
		if (menu >= 0)
		{
			block [ MENU_LEDS [ menu ] ] = LED_ON;
			block [ 9 ] = LED_BLINK_SLOW;		// SEL is live while a menu is open
		}

		String[]	rows;

		if (menu < 0)
			rows = new String[] { "IMAGEPRO-II", "Input " + input + (frozen ? "  FROZEN" : "  LIVE"),
									"Test pattern " + (testPattern ? "on" : "off"), "Temp 41\u00b8C" };
		else
		{
			String[]	items = MENU_ITEMS [ menu ];
			int			next = (item + 1) % count;

			rows = new String[] { MENU_NAMES [ menu ] + " MENU",
									"> " + items [ item ] + (itemOn [ menu ][ item ] ? " *" : ""),
									"  " + items [ next ] + (itemOn [ menu ][ next ] ? " *" : ""),
									"SEL toggles, ESC exits" };
		}
		for (int r = 0; r < 4; r++)
		{
			byte[]	text = rows [ r ].getBytes (StandardCharsets.ISO_8859_1);

			System.arraycopy (text, 0, block, 16 + 27 * r, Math.min (24, text.length));
		}
		return uuencode (block);
	}

	static String term (String cmd)
	{
		String[]	w = cmd.split ("\\s+");

		if (w.length == 3 && w[0].equalsIgnoreCase ("ISEL") && w[1].equals ("-i") && w[2].matches ("[1-8]"))
			input = Integer.parseInt (w[2]);
		else if (w.length == 5 && w[0].equalsIgnoreCase ("OTPM") && w[1].equals ("-o") && w[2].equals ("1")
				&& w[3].equals ("-m") && w[4].matches ("[01]"))
			testPattern = w[4].equals ("1");
		else
			return "Unknown command: " + cmd + "\n";
		return "OK\nOutput 1: input " + input + ", test pattern " + (testPattern ? "on" : "off") + "\n";
	}

	// 45 bytes a line, each line led by its byte count; a zero-length line ends the body.
	static String uuencode (byte[] data)
	{
		StringBuilder	out = new StringBuilder ();

		for (int at = 0; at < data.length; at += 45)
		{
			int		end = Math.min (at + 45, data.length);

			out.append (uuChar (end - at));
			for (int i = at; i < end; i += 3)
			{
				int		v = (data [ i ] & 255) << 16 | (i + 1 < end ? (data [ i + 1 ] & 255) << 8 : 0)
							| (i + 2 < end ? data [ i + 2 ] & 255 : 0);

				for (int shift = 18; shift >= 0; shift -= 6)
					out.append (uuChar (v >> shift & 63));
			}
			out.append ('\n');
		}
		return out.append ("`\n").toString ();
	}

	static char uuChar (int v)
	{
		return v == 0 ? '`' : (char) (' ' + v);
	}
}

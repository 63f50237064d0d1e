// Stand-in for the game server and the billing and version server (servers are not rebuilt): a
// small HTTP server on 127.0.0.1 that serves the page files of stubs/device/pages, encoded the way
// MSNetwork reads pages; the billing server's answers under InApp/ go as they are, and purchase
// verification answers unpaid. A request for "Name.asp?...&ID=n&..." gets the page "Name" followed
// by n, e.g. Menu.asp?ID=2020 is Menu2020.txt; a page that doesn't exist answers 404. Tests may
// replace a page through pages; requests keeps each request, with a posted body after a newline.
package velnerel.device;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	static HttpServer server;
	public static String strURL;
	public static final Map<String, String> pages = new ConcurrentHashMap<>();
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	/** Starts the server once and returns its address, e.g. http://127.0.0.1:40123/ */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			server.createContext("/", ex -> {
				String strPath = ex.getRequestURI().toString().substring(1);
				String strBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				requests.add(strBody.isEmpty() ? strPath : strPath + "\n" + strBody);
				String strText = page(strPath);
				byte[] b = strText == null ? new byte[0]
						: strPath.startsWith("InApp/") ? strText.getBytes(StandardCharsets.UTF_8) : encode(strText);
				ex.sendResponseHeaders(strText == null ? 404 : 200, b.length == 0 ? -1 : b.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(b);
				}
			});
			server.start();
			strURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		return strURL;
	}

	/** Clears the pages put by a test and the requests seen. */
	public static void reset() {
		pages.clear();
		requests.clear();
	}

	static String page(String strPath) {
		int q = strPath.indexOf('?');
		String strName = (q < 0 ? strPath : strPath.substring(0, q)).replace(".asp", "");
		if (q >= 0)
			for (String p : strPath.substring(q + 1).split("&"))
				if (p.startsWith("ID="))
					strName += p.substring(3);
		String strText = pages.get(strName);
		if (strText != null)
			return strText;
		Path file = Paths.get("stubs/device/pages", strName + ".txt");
		try {
			return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Lines are sent ';'-separated and each byte is XORed with 0xA5 plus seven times its position. */
	public static byte[] encode(String strText) {
		byte[] b = strText.replace(";", "&#59&").replace("\r\n", "\n").replace("\n", ";")
				.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++)
			b[i] ^= (byte) (0xA5 + i * 7);
		return b;
	}
}

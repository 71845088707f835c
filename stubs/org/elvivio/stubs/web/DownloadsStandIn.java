/*
 * Stand-in for the download server of the connector apps (host downloads.example), which can't be had here.
 * It answers GET /applications/<App>/<App><version>.apk with a small file that it makes itself, and refuses
 * (404) while a test has set it unavailable.
 */
package org.elvivio.stubs.web;

import java.io.IOException;
import java.nio.charset.Charset;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class DownloadsStandIn implements HttpHandler {
	public static final String HOST = "downloads.example";
	private static volatile boolean sAvailable = true;

	public static void install() {
		WebStandIn.register(HOST, new DownloadsStandIn());
		WebStandIn.start();
	}

	public static void setAvailable(boolean available) {
		sAvailable = available;
	}

	/** The bytes served for a file name. */
	public static byte[] content(String fileName) {
		return ("stand-in package " + fileName).getBytes(Charset.forName("UTF-8"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		if (!sAvailable || !"GET".equals(exchange.getRequestMethod()) || parts.length != 4 || !"applications".equals(parts[1])
				|| !parts[3].startsWith(parts[2]) || !parts[3].endsWith(".apk")) {
			WebStandIn.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		WebStandIn.reply(exchange, 200, "application/vnd.android.package-archive", content(parts[3]));
	}
}

/*
 * Stand-in for the outside web hosts the app calls (Twitter's API, Facebook's Graph, the skin and download servers).
 * Not the real services: one small server on 127.0.0.1, ports 80 (http) and 443 (https), hands each request to the
 * handler registered for its Host. The test JVM maps those host names to 127.0.0.1 (stubs/hosts, jdk.net.hosts.file)
 * and trusts the certificate that the build makes with keytool (target/stubs-web.jks), so the app's URLs stay as written.
 */
package org.elvivio.stubs.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves every stubbed host from one HTTP server on port 80 and one HTTPS server on port 443,
 * picking the registered handler by the Host header after stripping any port and lowering its
 * case. A host with no handler gets 404 with an empty body. The route table and started flag live
 * in the system properties, so the ports are bound only once per JVM. HTTPS presents the key held
 * in the trust store file.
 */
public final class WebStandIn {
	/**
	 * One route table and one server per JVM, kept in the system properties: Robolectric loads this class once per
	 * sandbox (a test class with its own @Config gets another), and the ports can be bound only once.
	 */
	private static final Map<String, HttpHandler> HANDLERS = sharedRoutes();
	private static final String STARTED = WebStandIn.class.getName() + ".started";

	private WebStandIn() {
	}

	public static void register(String host, HttpHandler handler) {
		HANDLERS.put(host.toLowerCase(Locale.ROOT), handler);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, HttpHandler> sharedRoutes() {
		synchronized (System.getProperties()) {
			Object routes = System.getProperties().get(WebStandIn.class.getName());
			if (routes == null) {
				routes = new ConcurrentHashMap<String, HttpHandler>();
				System.getProperties().put(WebStandIn.class.getName(), routes);
			}
			return (Map<String, HttpHandler>) routes;
		}
	}

	public static void start() {
		synchronized (HANDLERS) {
			if (System.getProperties().containsKey(STARTED)) {
				return;
			}
			startServers();
		}
	}

	private static void startServers() {
		try {
			HttpHandler router = new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					String host = exchange.getRequestHeaders().getFirst("Host");
					host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
					HttpHandler handler = HANDLERS.get(host);
					try {
						if (handler != null) {
							handler.handle(exchange);
						} else {
							exchange.sendResponseHeaders(404, -1);
						}
					} catch (RuntimeException e) {
						exchange.sendResponseHeaders(500, -1);
					} finally {
						exchange.close();
					}
				}
			};
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", router);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();

			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", router);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			System.getProperties().put(STARTED, "true");
		} catch (Exception e) {
			throw new IllegalStateException("web stand-in could not start", e);
		}
	}

	/** Writes a whole answer (helper for the hosts' handlers). */
	public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}

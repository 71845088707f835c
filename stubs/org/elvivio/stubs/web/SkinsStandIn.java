/*
 * Stand-in for the skin server (host skins-host.example), which can't be had here. It keeps a catalogue of skins per
 * app in memory and answers, under /skins_manager/:
 *   GET skins.php?a=<package>                        the app's skin list, in the form the skin manager reads:
 *                                                    <skins><skin name="..."><file>background.png</file>...</skin></skins>
 *   GET resources/<package>/<skin>/<file>            a skin's file: background.png, its icons (named after the app's
 *                                                    drawables, .png) and its preview <skin>_preview.png
 * Every picture is a plain one-colour PNG made here: the skin's colour for the background and the preview, the
 * skin's icon colour for the icons.
 */
package org.elvivio.stubs.web;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class SkinsStandIn implements HttpHandler {
	public static final String HOST = "skins-host.example";
	public static final String APP = "org.elvivio.pure_messenger";

	private static final String ROOT = "/skins_manager/";
	private static final String LIST = "skins.php";
	private static final String RESOURCES = "resources";
	private static final String BACKGROUND = "background.png";
	private static final String PREVIEW_END = "_preview.png";
	private static final String PNG = ".png";

	private static final int BACKGROUND_SIZE = 64;
	private static final int PREVIEW_SIZE = 32;
	private static final int ICON_SIZE = 24;

	private static class Skin {
		int color;
		List<String> icons;
	}

	/** app package -> skin name -> skin, in the order they were added */
	private static final Map<String, Map<String, Skin>> CATALOGUE = new LinkedHashMap<String, Map<String, Skin>>();

	/** Registers the stand-in with a catalogue of three skins for the app (Ocean and Sunset with icons). */
	public static synchronized void install() {
		CATALOGUE.clear();
		addSkin(APP, "Ocean", 0x1E5AA8, "ic_app_launch", "news_indicator");
		addSkin(APP, "Forest", 0x2E7D32);
		addSkin(APP, "Sunset", 0xF57C00, "ic_app_msg");
		WebStandIn.register(HOST, new SkinsStandIn());
		WebStandIn.start();
	}

	/** Adds a skin of one colour (0xRRGGBB) for an app, with icons replacing the drawables named. */
	public static synchronized void addSkin(String app, String name, int color, String... icons) {
		Map<String, Skin> skins = CATALOGUE.get(app);
		if (skins == null) {
			skins = new LinkedHashMap<String, Skin>();
			CATALOGUE.put(app, skins);
		}
		Skin skin = new Skin();
		skin.color = color;
		skin.icons = Arrays.asList(icons);
		skins.put(name, skin);
	}

	/** The names of the app's skins, in list order. */
	public static synchronized List<String> skinNames(String app) {
		Map<String, Skin> skins = CATALOGUE.get(app);
		return skins == null ? new ArrayList<String>() : new ArrayList<String>(skins.keySet());
	}

	/** The colour (0xRRGGBB) of a skin's background and preview. */
	public static synchronized int skinColor(String app, String name) {
		return CATALOGUE.get(app).get(name).color;
	}

	/** The colour (0xRRGGBB) of a skin's icons: the skin's colour inverted. */
	public static synchronized int iconColor(String app, String name) {
		return ~skinColor(app, name) & 0xFFFFFF;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(ROOT)) {
			WebStandIn.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String[] parts = path.substring(ROOT.length()).split("/");

		byte[] body = null;
		String type = "image/png";
		synchronized (SkinsStandIn.class) {
			if (parts.length == 1 && LIST.equals(parts[0])) {
				body = list(query(exchange, "a"));
				type = "text/xml; charset=utf-8";
			} else if (parts.length == 4 && RESOURCES.equals(parts[0])) {
				body = file(parts[1], parts[2], parts[3]);
			}
		}
		if (body == null) {
			WebStandIn.reply(exchange, 404, "text/plain", new byte[0]);
		} else {
			WebStandIn.reply(exchange, 200, type, body);
		}
	}

	private static byte[] list(String app) {
		Map<String, Skin> skins = CATALOGUE.get(app);
		if (skins == null) {
			return null;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<skins>\n");
		for (Map.Entry<String, Skin> e : skins.entrySet()) {
			xml.append("\t<skin name=\"").append(e.getKey()).append("\">\n");
			xml.append("\t\t<file>").append(BACKGROUND).append("</file>\n");
			for (String icon : e.getValue().icons) {
				xml.append("\t\t<file>").append(icon).append(PNG).append("</file>\n");
			}
			xml.append("\t</skin>\n");
		}
		xml.append("</skins>\n");
		return xml.toString().getBytes(Charset.forName("UTF-8"));
	}

	private static byte[] file(String app, String name, String file) {
		Map<String, Skin> skins = CATALOGUE.get(app);
		Skin skin = skins == null ? null : skins.get(name);
		if (skin == null) {
			return null;
		}
		if (BACKGROUND.equals(file)) {
			return StandInImages.solidPng(BACKGROUND_SIZE, BACKGROUND_SIZE, skin.color);
		}
		if ((name + PREVIEW_END).equals(file)) {
			return StandInImages.solidPng(PREVIEW_SIZE, PREVIEW_SIZE, skin.color);
		}
		if (file.endsWith(PNG) && skin.icons.contains(file.substring(0, file.length() - PNG.length()))) {
			return StandInImages.solidPng(ICON_SIZE, ICON_SIZE, ~skin.color & 0xFFFFFF);
		}
		return null;
	}

	private static String query(HttpExchange exchange, String key) {
		String query = exchange.getRequestURI().getQuery();
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			if (pair.startsWith(key + "=")) {
				return pair.substring(key.length() + 1);
			}
		}
		return null;
	}
}

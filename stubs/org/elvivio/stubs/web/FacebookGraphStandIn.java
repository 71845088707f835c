/*
 * Stand-in for Facebook's Graph service (graph.facebook.com), which is not rebuilt here. It keeps users, posts (news
 * feed and walls) with their comments and likes, inbox threads and notifications in memory and answers the calls the
 * app makes through the Facebook SDK: GET me/home, me/feed, me/inbox, me/notifications ({"data":[...]}, the SDK's
 * version prefix is ignored), GET ?ids= (names), GET <uid>/picture (a plain picture), and POST me/feed, <id>/feed,
 * <id>/comments and <id>/likes. Any access token is taken as the signed-in user "me"; those calls without one get the
 * service's OAuth error. A post "<wall>_<n>" is also reached by its object id "<n>" alone, as the service allowed.
 * Tests call install(meId, meName), seed with addUser, addPost, addLinkPost, addComment, addInboxThread and
 * addNotification, and read what the app sent with get and wall.
 */
package org.elvivio.stubs.web;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class FacebookGraphStandIn implements HttpHandler {
	public static final String HOST = "graph.facebook.com";

	private static long sMe;
	private static final Map<Long, String> USERS = new HashMap<Long, String>();
	/** posts by id, newest last; each knows its author ("from") and the wall it stands on ("wall") */
	private static final Map<String, JSONObject> POSTS = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, JSONObject> THREADS = new LinkedHashMap<String, JSONObject>();
	private static final List<JSONObject> NOTIFICATIONS = new ArrayList<JSONObject>();
	private static long sNextId = 1000;

	public static synchronized void install(long meId, String meName) {
		sMe = meId;
		USERS.clear();
		POSTS.clear();
		THREADS.clear();
		NOTIFICATIONS.clear();
		USERS.put(meId, meName);
		WebStandIn.register(HOST, new FacebookGraphStandIn());
		WebStandIn.start();
	}

	public static synchronized void addUser(long id, String name) {
		USERS.put(id, name);
	}

	/** A post by fromId on the wall of wallId; its id is "wallId_n". */
	public static synchronized String addPost(long fromId, long wallId, String message, long time) {
		try {
			String id = wallId + "_" + (sNextId++);
			JSONObject post = new JSONObject();
			post.put("id", id);
			post.put("from", user(fromId));
			post.put("message", message);
			post.put("created_time", date(time));
			post.put("type", "status");
			post.put("comments", new JSONObject().put("count", 0).put("data", new JSONArray()));
			post.put("likes", 0);
			post.put("wall", wallId);
			if (fromId != wallId) {
				post.put("to", new JSONObject().put("data", new JSONArray().put(user(wallId))));
			}
			POSTS.put(id, post);
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A link shared by fromId on the wall of wallId, through the application appName (none when null). */
	public static synchronized String addLinkPost(long fromId, long wallId, String name, String link, String appName, long time) {
		try {
			String id = addPost(fromId, wallId, null, time);
			JSONObject post = POSTS.get(id).put("type", "link").put("name", name).put("link", link);
			if (appName != null) {
				post.put("application", new JSONObject().put("name", appName));
			}
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A comment by fromId on a post or an inbox thread (a reply); returns its id. */
	public static synchronized String addComment(String itemId, long fromId, String message, long time) {
		try {
			JSONObject comments = find(itemId).getJSONObject("comments");
			String id = itemId + "_" + (sNextId++);
			comments.getJSONArray("data").put(new JSONObject().put("id", id).put("from", user(fromId)).put("message", message)
					.put("created_time", date(time)));
			if (comments.has("count")) {
				comments.put("count", comments.getInt("count") + 1);
			}
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized String addInboxThread(long fromId, String subject, String message, long time) {
		try {
			String id = String.valueOf(sNextId++);
			JSONObject thread = new JSONObject();
			thread.put("id", id);
			thread.put("subject", subject);
			thread.put("message", message);
			thread.put("updated_time", date(time));
			thread.put("from", user(fromId));
			thread.put("to", new JSONObject().put("data", new JSONArray().put(user(fromId)).put(user(sMe))));
			thread.put("comments", new JSONObject().put("data", new JSONArray()));
			THREADS.put(id, thread);
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized String addNotification(long fromId, String title, String link, long time) {
		try {
			String id = "notif_" + (sNextId++);
			NOTIFICATIONS.add(new JSONObject().put("id", id).put("from", user(fromId)).put("title", title).put("link", link)
					.put("created_time", date(time)));
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the post or thread of this id, or null. */
	public static synchronized JSONObject get(String id) {
		try {
			JSONObject o = find(id);
			return o == null ? null : new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The posts on a user's wall, oldest first. */
	public static synchronized List<JSONObject> wall(long wallId) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject post : POSTS.values()) {
			if (post.optLong("wall") == wallId) {
				res.add(post);
			}
		}
		return res;
	}

	/** The post or thread of this id, or the post whose object id (the part after "_") it is; null when none. */
	private static JSONObject find(String id) {
		if (POSTS.containsKey(id)) {
			return POSTS.get(id);
		}
		for (JSONObject post : POSTS.values()) {
			if (post.optString("id").endsWith("_" + id)) {
				return post;
			}
		}
		return THREADS.get(id);
	}

	private static JSONObject user(long id) throws JSONException {
		return new JSONObject().put("id", String.valueOf(id)).put("name", USERS.containsKey(id) ? USERS.get(id) : "User " + id);
	}

	private static String date(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		params.putAll(parseBody(exchange));
		if (path.endsWith("/picture")) {
			WebStandIn.reply(exchange, 200, "image/png", StandInImages.solidPng(60, 60, 0x3B5998));
			return;
		}
		if (!path.isEmpty() && !params.containsKey("access_token")) {
			WebStandIn.reply(exchange, 400, "application/json", ("{\"error\":{\"message\":\"An active access token must be used\","
					+ "\"type\":\"OAuthException\",\"code\":2500}}").getBytes("UTF-8"));
			return;
		}
		String method = params.containsKey("method") ? params.get("method").toUpperCase(Locale.ROOT) : exchange.getRequestMethod();
		String answer;
		try {
			synchronized (FacebookGraphStandIn.class) {
				answer = "POST".equals(method) ? post(path, params) : get(path, params);
			}
		} catch (JSONException e) {
			answer = null;
		}
		if (answer == null) {
			WebStandIn.reply(exchange, 404, "application/json",
					"{\"error\":{\"message\":\"Unknown path\",\"type\":\"GraphMethodException\",\"code\":100}}".getBytes("UTF-8"));
		} else {
			WebStandIn.reply(exchange, 200, "application/json", answer.getBytes("UTF-8"));
		}
	}

	private static String get(String path, Map<String, String> params) throws JSONException {
		if (path.isEmpty() && params.containsKey("ids")) {
			JSONObject res = new JSONObject();
			for (String id : params.get("ids").split(",")) {
				long uid = Long.parseLong(id.trim());
				if (USERS.containsKey(uid)) {
					res.put(String.valueOf(uid), user(uid));
				}
			}
			return res.toString();
		}
		JSONArray data = new JSONArray();
		if (path.equals("me/home")) {
			for (JSONObject post : POSTS.values()) {
				data.put(post);
			}
		} else if (path.equals("me/feed")) {
			for (JSONObject post : wall(sMe)) {
				data.put(post);
			}
		} else if (path.equals("me/inbox")) {
			for (JSONObject thread : THREADS.values()) {
				data.put(thread);
			}
		} else if (path.equals("me/notifications")) {
			for (JSONObject notification : NOTIFICATIONS) {
				data.put(notification);
			}
		} else {
			return null;
		}
		// newest first, as the service answers
		JSONArray reversed = new JSONArray();
		for (int i = data.length() - 1; i >= 0; i--) {
			reversed.put(data.get(i));
		}
		return new JSONObject().put("data", reversed).toString();
	}

	private static String post(String path, Map<String, String> params) throws JSONException {
		String[] parts = path.split("/");
		if (parts.length != 2) {
			return null;
		}
		String target = parts[0].equals("me") ? String.valueOf(sMe) : parts[0];
		String message = params.get("message");
		if (parts[1].equals("feed") && message != null) {
			return new JSONObject().put("id", addPost(sMe, Long.parseLong(target), message, System.currentTimeMillis())).toString();
		}
		JSONObject item = find(target);
		if (item == null) {
			return null;
		}
		if (parts[1].equals("likes")) {
			item.put("likes", item.optInt("likes") + 1);
			return "true";
		}
		if (parts[1].equals("comments") && message != null) {
			return new JSONObject().put("id", addComment(item.getString("id"), sMe, message, System.currentTimeMillis())).toString();
		}
		return null;
	}

	private static Map<String, String> parseBody(HttpExchange exchange) throws IOException {
		byte[] raw = readAll(exchange.getRequestBody());
		// the SDK sends its POST form gzip-compressed (and says so on its GETs too, which have no body)
		if (raw.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
		}
		String body = new String(raw, "UTF-8");
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			Map<String, String> res = new HashMap<String, String>();
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
			for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
				int nameAt = part.indexOf("name=\"");
				int valueAt = part.indexOf("\r\n\r\n");
				if (nameAt >= 0 && valueAt > nameAt) {
					String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
					String value = part.substring(valueAt + 4);
					res.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
				}
			}
			return res;
		}
		return parseForm(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> res = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return res;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				res.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return res;
	}
}

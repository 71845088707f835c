/*
 * Signs and sends the app's requests to Twitter's REST and OAuth endpoints over HttpURLConnection.
 * The public methods name an endpoint and its fields and hand them to call(). call() adds the
 * OAuth fields, computes the HMAC-SHA1 signature, puts it in the Authorization header, and sends
 * the other fields as query or form. Callers get back the answer text, parsed as JSON, or as form
 * fields for the token steps. Instance calls read the user's token and secret from the Preferences
 * they were given, on each call. The sign-in steps are static and take their token explicitly.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter's REST API (version 1, JSON) for the signed-in user. Every request is signed with
 * OAuth 1.0a (HMAC-SHA1) from the app's consumer key and the user's token and secret, read from
 * the preferences at each call.
 */
public class TwitterApi {

	/** TAG for logcat **/
	static final private String TAG = "TwitterApi";

	static final public String API_URL = "https://api.twitter.com/1/";
	static final public String OAUTH_URL = "https://api.twitter.com/oauth/";
	static final public String AUTHORIZE_URL = OAUTH_URL + "authorize?oauth_token=";
	/** The sign-in page ends on this address; TwitterLoginActivity catches it in its WebView. */
	static final public String CALLBACK_URL = "pure-messenger-twitter://callback";

	/** The app's key pair as registered with Twitter. */
	static final public String CONSUMER_KEY = "pure_messenger_consumer_key";
	static final public String CONSUMER_SECRET = "pure_messenger_consumer_secret";

	static final public String HOME_TIMELINE = "statuses/home_timeline.json";
	static final public String MENTIONS = "statuses/mentions.json";
	static final public String DIRECT_MESSAGES = "direct_messages.json";
	static final public String DIRECT_MESSAGES_SENT = "direct_messages/sent.json";

	static final private int CONNECT_TIMEOUT_MS = 15000;
	static final private int READ_TIMEOUT_MS = 30000;
	static final private SecureRandom RANDOM = new SecureRandom();

	private Preferences mPrefs;

	public TwitterApi(Preferences prefs_p) {
		mPrefs = prefs_p;
	}

	/** Posts a status (tweet, reply or retweet text); returns the new status. */
	public JSONObject update(String status) throws IOException, JSONException {
		// Any answer other than HTTP 200 comes back as an IOException carrying the status code and
		// the body text.
		return new JSONObject(call("POST", API_URL + "statuses/update.json",
				new String[] { "status", status }, mPrefs.getToken(), mPrefs.getTokenSecret()));
	}

	/** Sends a DM to the user of that screen name; returns the new DM. */
	public JSONObject sendDirectMessage(String recipient, String text) throws IOException, JSONException {
		return new JSONObject(call("POST", API_URL + "direct_messages/new.json",
				new String[] { "screen_name", recipient, "text", text }, mPrefs.getToken(), mPrefs.getTokenSecret()));
	}

	/** The newest items (at most count) of a timeline: HOME_TIMELINE, MENTIONS, DIRECT_MESSAGES... */
	public JSONArray getTimeline(String path, int count) throws IOException, JSONException {
		return new JSONArray(call("GET", API_URL + path,
				new String[] { "count", Integer.toString(count) }, mPrefs.getToken(), mPrefs.getTokenSecret()));
	}

	/** OAuth step 1: a request token for the sign-in page, as { token, secret }. */
	static public String[] getRequestToken() throws IOException {
		// No token yet, and the secret is "", so the key is the encoded consumer secret followed
		// by "&".
		Map<String, String> ans = parseForm(call("POST", OAUTH_URL + "request_token",
				new String[] { "oauth_callback", CALLBACK_URL }, null, ""));
		// A field the answer lacks comes back as null in the array.
		return new String[] { ans.get("oauth_token"), ans.get("oauth_token_secret") };
	}

	/** OAuth step 3: the user's token for the verifier the sign-in page gave, as { token, secret }. */
	static public String[] getAccessToken(String requestToken, String requestTokenSecret, String verifier) throws IOException {
		Map<String, String> ans = parseForm(call("POST", OAUTH_URL + "access_token",
				new String[] { "oauth_verifier", verifier }, requestToken, requestTokenSecret));
		return new String[] { ans.get("oauth_token"), ans.get("oauth_token_secret") };
	}

	/**
	 * params are name, value pairs: the oauth_ ones go in the Authorization header, the others in
	 * the query (GET) or the form body (POST). A null token signs with the consumer key only.
	 */
	static private String call(String method, String url, String[] params, String token, String tokenSecret) throws IOException {
		// A TreeMap keeps the header fields sorted by name, and the signature is added to it last.
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", CONSUMER_KEY);
		// A fresh random nonce for every request, written in hex.
		oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		// OAuth timestamps are in seconds, not milliseconds.
		oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L));
		if(token != null) {
			oauth.put("oauth_token", token);
		}
		oauth.put("oauth_version", "1.0");

		// The signature covers the oauth_ fields and the request's own fields, encoded and sorted
		// by name (RFC 5849, 3.4.1).
		TreeMap<String, String> signed = new TreeMap<String, String>();
		StringBuilder query = new StringBuilder();
		for(int i=0; i<params.length; i+=2) {
			// oauth_-prefixed parameters such as oauth_callback or oauth_verifier go to the
			// header. They are still signed, through the oauth map added below.
			if(params[i].startsWith("oauth_")) {
				oauth.put(params[i], params[i+1]);
			} else {
				if(query.length() > 0) query.append('&');
				query.append(encode(params[i])).append('=').append(encode(params[i+1]));
				// The signed map holds encoded names and values, so the sort is on the encoded
				// forms, as the signature base needs.
				signed.put(encode(params[i]), encode(params[i+1]));
			}
		}
		for(Map.Entry<String, String> e : oauth.entrySet()) {
			signed.put(encode(e.getKey()), encode(e.getValue()));
		}
		StringBuilder paramString = new StringBuilder();
		for(Map.Entry<String, String> e : signed.entrySet()) {
			if(paramString.length() > 0) paramString.append('&');
			paramString.append(e.getKey()).append('=').append(e.getValue());
		}
		// The URL here has no query, because GET fields enter the signature only through
		// paramString.
		String baseString = method + "&" + encode(url) + "&" + encode(paramString.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// tokenSecret must not be null: encode would throw on it. The request-token step
			// passes "" for that reason.
			mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
			oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}

		StringBuilder header = new StringBuilder("OAuth ");
		for(Map.Entry<String, String> e : oauth.entrySet()) {
			// "OAuth " is 6 chars, so a ", " goes before every field but the first.
			if(header.length() > 6) header.append(", ");
			header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
		}

		boolean isPost = method.equals("POST");
		Log.d(TAG, method + " " + url);
		// GET carries the fields in the URL query. POST sends the same string as the body.
		HttpURLConnection conn = (HttpURLConnection) new URL(!isPost && query.length() > 0 ? url + "?" + query : url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Authorization", header.toString());
			if(isPost) {
				byte[] body = query.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The exact body length is set, so the bytes are streamed with a Content-Length
				// header.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// From status 400 on, the body is read from the error stream, so the message in the
			// exception includes it.
			String answer = readAll(code < 400 ? conn.getInputStream() : conn.getErrorStream());
			if(code != HttpURLConnection.HTTP_OK) {
				throw new IOException(method + " " + url + " : HTTP " + code + " " + answer);
			}
			return answer;
		} finally {
			conn.disconnect();
		}
	}

	static private String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if(in != null) {
			try {
				byte[] buf = new byte[4096];
				int n;
				// read gives -1 at the end of the stream, which ends the loop.
				while((n = in.read(buf)) > 0) {
					bytes.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		}
		return bytes.toString("UTF-8");
	}

	/** Parses an "a=1&b=2" answer of the OAuth steps. */
	static private Map<String, String> parseForm(String form) throws IOException {
		HashMap<String, String> ret = new HashMap<String, String>();
		// Pairs with no '=' or an empty name are skipped. A value may be empty.
		for(String pair : form.trim().split("&")) {
			int eq = pair.indexOf('=');
			if(eq > 0) {
				ret.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq+1), "UTF-8"));
			}
		}
		return ret;
	}

	/** Percent-encoding of RFC 3986, as OAuth wants it. */
	static private String encode(String s) {
		try {
			// URLEncoder does form encoding. The replaces turn it into RFC 3986: "a b*~" gives
			// "a+b*%7E" and then "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

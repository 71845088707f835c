/*
 * Wraps Facebook SDK access for the app. The constructor restores or opens a session and makes it
 * the active one, and the Graph requests then read it through Session.getActiveSession();
 * getUserInfo uses the legacy client object instead. The posting methods and getNewsFeed block on
 * executeAndWait, and they log or swallow failures rather than report them.
 * checkAndRequestPublishPermission asks for publish rights when the open session lacks them.
 */
package org.elvivio.pure_messenger.Providers.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Prefs.PrefsFacebook;

public class FacebookClientHelper
{
    private static final String TAG = "FacebookClientHelper";
    /**
     * Kept for statusCallback, which writes preferences once the session opens.
     */
    private Context mCtx;

	public static String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Legacy client used only by getUserInfo; the other requests go through Session.
	 */
	private com.facebook.android.Facebook client = null;

	// debug signing certificate
	private String YOUR_DEBUG_KEY = "308201e53082014ea00302010202044da8719a300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303431353136323630325a170d3132303431343136323630325a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d00308189028181008df6e727a734e9e09094fd03867c68b9e56bc078f8cb453603abaf3f8bbd9e7b2b2835e5e997f79c76743410edbbb336d548e821652e1f92cc65b8b818a97b9e0e0e906e529841e4e4f802e4b79900ef91abb636fc965593a463da22d14166bc63ea699564a0684bf16216965f0292c06870e1de6cacd37ff63cef151c48f57d0203010001300d06092a864886f70d01010505000381810025fc077b9df069da7546d738133c73912c055c88c6490cb45be27afca6d0dc8b7dd655d9d460a711f1618e863a5226cae80687404c02290c6b135362e8334edae2465e22dc8521130ec0e2f54894009729f3c9fc5c12f0f19dce57223798f91e737b202fcf4b4de2e3e961d9f75b8d9ece6bb3955dac1624d8770f15b5bdd690";

	public FacebookClientHelper(final Context c)
	{
        mCtx = c;
		client = new com.facebook.android.Facebook(APP_ID);

        // A session restored from the cache takes priority; the stored token is read only when
        // there is none.
        Session session = Session.openActiveSessionFromCache(c);

        if (session == null) {
            // no cached session: open one from the stored token
            session = new Session(c);

            PrefsFacebook fbPrefs = new PrefsFacebook(c);

            // force a session expiration date of one day
            Date expirationDate = new Date(System.currentTimeMillis() + 24 * 3600 * 1000);

            // Without a stored token the new session stays unopened, but it is still set as the
            // active session below.
            if (fbPrefs.getToken() != null) {
                // The expiry is 24*3600*1000 = 86,400,000 ms from now, which fits in an int; no
                // permissions are passed.
                AccessToken accessToken = AccessToken.createFromExistingAccessToken(
                        fbPrefs.getToken(), expirationDate, null, AccessTokenSource.CLIENT_TOKEN, null);
                // statusCallback is an instance field, so it is initialized before this
                // constructor body runs and is non-null here.
                session.open(accessToken, statusCallback);
            }
        }

        // The static and Graph methods below read this session via Session.getActiveSession().
        Session.setActiveSession(session);
    }

    public com.facebook.android.Facebook getClient() {
        return client;
    }

    /**
     * Returns true when the session is not open or already holds all three permissions; returns
     * false after launching a permission request, whose result comes back to the activity with
     * requestCode.
     */
    public static boolean checkAndRequestPublishPermission(Activity activity, int requestCode)
    {
        boolean res = true;

        // Adds developer-error logging to the SDK settings on each call.
        Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        Session session = Session.getActiveSession();

        List<String> permissions = session.getPermissions();
        Log.d(TAG, "FB current permissions : " + permissions);
        if (session.getState().equals(SessionState.OPENED)
                || session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {

            List<String> MANAGE_PERMISSIONS = new ArrayList<String>();
            MANAGE_PERMISSIONS.add("publish_stream");
            MANAGE_PERMISSIONS.add("publish_actions");
            MANAGE_PERMISSIONS.add("manage_notifications");

            // containsAll needs all three: with publish_stream and publish_actions granted but not
            // manage_notifications, the whole list is requested again.
            if (!permissions.containsAll(MANAGE_PERMISSIONS)) {
                Log.d(TAG, "FB request new permissions : " + MANAGE_PERMISSIONS);

                Session.NewPermissionsRequest pr = new Session.NewPermissionsRequest(activity, MANAGE_PERMISSIONS);
                pr.setRequestCode(requestCode);
                pr.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                session.requestNewPublishPermissions(pr);
                res = false;
            }
        }

        return res;
    }

	public void like(String targetId) throws JSONException, FacebookError
	{
		try {
			// executeAndWait runs synchronously, blocking the caller until the response arrives;
			// this POSTs to targetId/likes with no payload.
			Request request = Request.newPostRequest(Session.getActiveSession(), targetId + "/likes", null, null);
			Response result = request.executeAndWait();
			Log.d(TAG, "res = " + result.getConnection().getResponseCode());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setStatus(final String status) throws JSONException, FacebookError
	{
		try {
            // Unlike the other posting methods, this catches every Exception, so any failure is
            // only logged.
            Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), status, null);
            Response result = request.executeAndWait();
            Log.d(TAG, "res = " + result.getConnection().getResponseCode());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void publishMessageOnWall(String profileId, String message)
	{
		try {
            GraphObject payload = GraphObject.Factory.create();
            payload.setProperty("message", message);

            // Posts to profileId/feed with the text in the message property; comment below does
            // the same on targetId/comments.
            Request request = Request.newPostRequest(Session.getActiveSession(), profileId + "/feed", payload, null);
            Response result = request.executeAndWait();
            Log.d(TAG, "res = " + result.getConnection().getResponseCode());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void comment(String targetId, String comment) throws JSONException, FacebookError
	{
		try {
            GraphObject payload = GraphObject.Factory.create();
            payload.setProperty("message", comment);

            Request request = Request.newPostRequest(Session.getActiveSession(), targetId + "/comments", payload, null);
            Response result = request.executeAndWait();
			Log.d(TAG, "res = " + result.getConnection().getResponseCode());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getUrlPartFromType(Message.MsgSubType type) {
		// Maps a subtype to a Graph path, e.g. FACEBOOK_INBOX gives me/inbox; FACEBOOK_FEED and
		// any unlisted subtype both give me/home.
		return type.equals(Message.MsgSubType.FACEBOOK_FEED)
                ? "me/home"
                : type.equals(Message.MsgSubType.FACEBOOK_WALL)
				? "me/feed"
				: type.equals(Message.MsgSubType.FACEBOOK_INBOX)
                ? "me/inbox"
				: type.equals(Message.MsgSubType.FACEBOOK_NOTIFICATION)
                ? "me/notifications"
                : "me/home"; // default
	}

    /**
     * Requests the Graph API path of the given feed type.
     *
     * @return the raw JSON result, or an empty string when nothing was received
     */
	public String getNewsFeed(Message.MsgSubType type, String id, int nbElems, long minMsgTime)
	{
        // The empty string is returned both when no graph object comes back and when any exception
        // is thrown.
        String resultStr = "";

		// Performing news feed request
		try {
            Log.d(TAG, "getNewsFeed : url = " + (getUrlPartFromType(type)));

            // The path comes from type alone, and the request carries no parameters.
            Request request = Request.newGraphPathRequest(Session.getActiveSession(), getUrlPartFromType(type), null);
            Response result = request.executeAndWait();

            Log.d(TAG, "getNewsFeed : url = " + (getUrlPartFromType(type)));
            Log.d(TAG, "getNewsFeed : getResponseCode = " + result.getConnection().getResponseCode());
            Log.d(TAG, "getNewsFeed : result = " + result);
            Log.d(TAG, "getNewsFeed : getGraphObject = " + result.getGraphObject());

            if (result.getGraphObject() != null) {
                Log.d(TAG, "getNewsFeed : getInnerJSONObject = " + result.getGraphObject().getInnerJSONObject());
                // The whole inner JSON object is returned as text for the caller to parse.
                resultStr = result.getGraphObject().getInnerJSONObject().toString();
            } else {
                Log.e(TAG, "getNewsFeed : getInnerJSONObject = null");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultStr;
	}

	/**
	 * Fetches names for the ids in missingUserList in one request and adds each user to usersList
	 * keyed by uid; results arrive only through usersList, because the method returns null.
	 */
	public  List<FacebookUser> getUserInfo(HashMap<Long, FacebookUser> usersList,
										   ArrayList<Long> missingUserList)
	{
		String result = null;

		// Performing users request
		try {

			Bundle bundle = new Bundle();
			String userListStr = "";

			// Joins the ids with commas, e.g. [12, 34, 56] gives 12,34,56 with no trailing comma.
			for (int i = 0; i < missingUserList.size(); i++) {
				userListStr += missingUserList.get(i);

				if (i < missingUserList.size() - 1)
					userListStr += ",";
			}

			bundle.putString("ids", userListStr);

			// Sent as a GET on the empty path with the ids parameter; the code below reads the
			// response as an object keyed by each requested id.
			result = client.request("", bundle, "GET");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Result received
		if (result != null && result.length() > 0) {
			try {
				JSONObject users = new JSONObject(result);

				// The loop counts response keys but looks up the i-th requested id; a missing key
				// or an out-of-range index is caught, and only that entry is skipped.
				for (int i = 0; i < users.names().length(); i++) {

					try {

						JSONObject u = users.getJSONObject(missingUserList.get(i).toString());

						FacebookUser user = new FacebookUser();

						// An absent id gives parseLong(""), whose NumberFormatException skips the
						// entry.
						user.uid = Long.parseLong(u.optString("id", ""));

						// The long uid is boxed to Long for contains, so only requested ids are
						// stored, and an existing entry for the same uid is replaced.
						if (missingUserList.contains(user.uid)) {
							user.name = u.optString("name", "");
							usersList.put(user.uid, user);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Only builds the picture address from the uid; no request is made.
	 */
	public static String getUserPhotoUrl(final long uid) {
		return "http://graph.facebook.com/" + uid + "/picture";
	}


	// returns true when the apk is signed with the debug key
	public boolean checkReleaseSignature(final Context c)
	{
		boolean res = false;

		try {
			// Looks up the package by its fixed name, not by the package of c.
			final PackageInfo pinfo = c.getPackageManager().getPackageInfo("org.elvivio.pure_messenger", PackageManager.GET_SIGNATURES);

			// Only the first signing certificate is compared, as its full hex char string.
			res = pinfo.signatures[0].toCharsString().equals(YOUR_DEBUG_KEY);

			Log.d("FB", "shouldUseTestServer = " + res + " / debug signature = " + pinfo.signatures[0].toCharsString());

		} catch (PackageManager.NameNotFoundException e) {}

		// Stays false when the package is not found.
		return res;
	}

    /**
     * Runs on session state changes; after a successful open or token update it clears the stored
     * token, so a stored token serves at most one successful open, and later constructions open
     * only from the cache.
     */
    Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                // reset the stored token
                PrefsFacebook fbPrefs = new PrefsFacebook(mCtx);
                fbPrefs.setToken(null);
                fbPrefs.commit();
            }
        }
    };
}

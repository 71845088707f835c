/*
 * Pulls up to nbMaxMsg items from each Twitter feed the preferences turn on, through
 * Application.mApi. Each JSON object becomes a Message, built by createTweet for statuses and by
 * Dm.create for DMs. store then skips the items older than the cutoff and counts the ones the
 * store reports as new. After all feeds, the store drops items older than the same cutoff, so it
 * keeps a rolling window of mNbSearchDays days.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches from Twitter what the preferences ask for (home timeline, mentions, received and sent
 * DMs) and keeps the new items of the last nbSearchDays days in Application.mDb.
 */
public class TwitterWebRetriever {

	/** TAG for logcat **/
	static final private String TAG = "TwitterWebRetriever";

	/**
	 * Length of the window in days, set once at construction. It is used both to skip old items
	 * and to purge stored ones.
	 */
	private int mNbSearchDays;

	public TwitterWebRetriever(int nbSearchDays_p) {
		mNbSearchDays = nbSearchDays_p;
	}

	/**
	 * New items are stored unread and visible, except the DMs the user sent, which are stored
	 * read. Items already stored keep their flags. A network or parse error stops the fetch and
	 * is thrown.
	 */
	public void retrieveMessages(Context ctx, int nbMaxMsg) throws Exception {
		Application.getInstance(ctx);
		Preferences prefs = Application.mPrefs;
		TwitterApi api = Application.mApi;
		TwitterDb db = Application.mDb;
		// For example, mNbSearchDays = 2 puts the cutoff 172,800,000 ms before now.
		long minTime = System.currentTimeMillis() - (mNbSearchDays * 1000L * 60L * 60L * 24L);
		int nbNew = 0;

		if(prefs.getShowTweets()) {
			JSONArray statuses = api.getTimeline(TwitterApi.HOME_TIMELINE, nbMaxMsg);
			for(int i=0; i<statuses.length(); i++) {
				JSONObject status = statuses.getJSONObject(i);
				// A native retweet carries the original status
				if(!prefs.getShowRetweets() && status.has("retweeted_status")) {
					continue;
				}
				nbNew += store(db, createTweet(status), true, minTime);
			}
		}
		if(prefs.getShowMentions()) {
			JSONArray statuses = api.getTimeline(TwitterApi.MENTIONS, nbMaxMsg);
			for(int i=0; i<statuses.length(); i++) {
				nbNew += store(db, createTweet(statuses.getJSONObject(i)), true, minTime);
			}
		}
		if(prefs.getShowDm()) {
			JSONArray dms = api.getTimeline(TwitterApi.DIRECT_MESSAGES, nbMaxMsg);
			for(int i=0; i<dms.length(); i++) {
				nbNew += store(db, Dm.create(dms.getJSONObject(i), false), true, minTime);
			}
			// Sent DMs are built with true and stored with unread set to false.
			dms = api.getTimeline(TwitterApi.DIRECT_MESSAGES_SENT, nbMaxMsg);
			for(int i=0; i<dms.length(); i++) {
				nbNew += store(db, Dm.create(dms.getJSONObject(i), true), false, minTime);
			}
		}

		// Runs only when every fetch succeeded, because an exception from any fetch leaves the
		// method before this line.
		int nbOld = db.deleteOlderThan(minTime);
		Log.d(TAG, "new items = " + nbNew + " / forgotten old items = " + nbOld);
	}

	/** Stores msg if it is not older than minTime; returns 1 when it is new in the store. */
	private int store(TwitterDb db, Message msg, boolean unread, long minTime) {
		// An item created exactly at minTime is kept. Only strictly older items are skipped.
		if(msg.createdAt < minTime) {
			return 0;
		}
		// The total counts only the items addMessage reports as new. An item already stored adds
		// 0.
		return db.addMessage(msg, unread) ? 1 : 0;
	}

	/** Builds a tweet from one status, the same way Dm.create builds a DM; the author is "user". */
	private Message createTweet(JSONObject status) throws JSONException {
		Message t = new Message();
		t.id = status.getLong("id");
		t.text = Utils.decodeTwitterJson(status.getString("text"));

		Date msgDate = null;
		try {
			msgDate = Utils.parseDateTime(status.getString("created_at"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A created_at that cannot be read falls back to the current time. Such a tweet is then
		// never older than the cutoff, so it is stored.
		if(msgDate == null) {
			msgDate = Calendar.getInstance().getTime();
		}
		t.createdAt = msgDate.getTime();

		JSONObject user = status.getJSONObject("user");
		t.screenName = Utils.decodeTwitterJson(user.getString("screen_name"));
		t.userId = user.getString("id");
		t.profileImageUrl = user.getString("profile_image_url");
		return t;
	}
}

/*
 * Rebuilds one static list of Message objects, shared by every instance, from the tweet and DM
 * tables of Application.mDb, keeping only rows newer than a cutoff. rebuildList empties the list
 * and refills it from both tables while holding the lock on msgList, so other code that locks the
 * same list never sees it half built. addMessages turns each cursor row into a Message, copies its
 * unread and hidden flags, and can put the profile picture in the image manager. clearList empties
 * both the list and the store. Application.getInstance(ctx) is called before Application.mDb is
 * used.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgSubType;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.UpdateService;

/**
 * Builds the widget's Twitter list from the tweets and DMs kept in Application.mDb (the web part
 * is TwitterWebRetriever). The list is static, so all instances share it.
 */
public class TwitterMessagesLister {

	/** TAG for logcat **/
	static final private String TAG = "TwitterMessagesLister";

	/**
	 * Subject text given to every message of the matching table. It shows which table a list entry
	 * came from.
	 */
	static final private String SUBJECT_TWEET = "Tweet";
	static final private String SUBJECT_DM = "DM";

	/**
	 * Public and mutable, so code that reads it should lock on it, as clearList and rebuildList
	 * do.
	 */
	public static ArrayList<Message> msgList = new ArrayList<Message>();

	/** Empties the list and forgets every stored tweet and DM. */
	public void clearList(Context ctx) {
		synchronized(msgList) {
			msgList.clear();
		}
		Application.getInstance(ctx);
		Application.mDb.clearData();
	}

	/**
	 * Lists the stored items of the last nbDays days, with their unread and hidden flags. The sender
	 * text and data are the bare screen name (for a sent DM, the recipient's). With needPerson, the
	 * profile image goes into the image cache under its URL.
	 */
	public void rebuildList(Context ctx, boolean needPerson, int nbDays, boolean removeBlankLines) {
		Log.d(TAG, "> rebuild message list from database");

		Application.getInstance(ctx);
		// The day count is turned into milliseconds with long arithmetic so a large nbDays cannot
		// overflow an int. For example, nbDays = 3 sets the cutoff 259,200,000 ms before now.
		long minTime = System.currentTimeMillis() - (nbDays * 1000L * 60L * 60L * 24L);

		// Tweets are added before DMs and nothing is sorted here, so the list keeps table order,
		// in the row order getMessages returns. Both calls run inside this lock, which also covers
		// the msgList.add in addMessages.
		synchronized(msgList) {
			msgList.clear();
			addMessages(ctx, TwitterDb.TABLE_TWEETS, MsgSubType.TWITTER_TWEET, SUBJECT_TWEET, minTime, needPerson, removeBlankLines);
			addMessages(ctx, TwitterDb.TABLE_DMS, MsgSubType.TWITTER_DM, SUBJECT_DM, minTime, needPerson, removeBlankLines);
		}
	}

	private void addMessages(Context ctx, String table, MsgSubType subType, String subject, long minTime,
			boolean needPerson, boolean removeBlankLines) {
		// The cursor is closed in the finally block, even when reading a column throws.
		Cursor c = Application.mDb.getMessages(table, minTime);
		try {
			while(c.moveToNext()) {
				long id = c.getLong(c.getColumnIndex(TwitterDb.ID));
				String body = c.getString(c.getColumnIndex(TwitterDb.TEXT));
				String screenName = c.getString(c.getColumnIndex(TwitterDb.SCREEN_NAME));
				String pic = c.getString(c.getColumnIndex(TwitterDb.PROFILE_IMAGE_URL));
				Date date = new Date(c.getLong(c.getColumnIndex(TwitterDb.CREATED_AT)));

				if(removeBlankLines) {
					// Two passes are needed because one pass only halves a run of newlines.
					// Traced: "a\n\n\nb" becomes "a\n\nb" and then "a\nb". Runs of up to four
					// newlines end as one, and longer runs keep a blank line.
					body = body.replace("\n\n", "\n").replace("\n\n", "\n");
				}

				Message msg = new Message(id, subject, screenName, screenName, date, body, MsgType.TWITTER, subType);
				// Only the stored value 1 means true. Any other value counts as false.
				msg.setUnread(c.getInt(c.getColumnIndex(TwitterDb.UNREAD)) == 1);
				msg.setHidden(c.getInt(c.getColumnIndex(TwitterDb.HIDDEN)) == 1);

				// cache the profile picture
				if(needPerson && pic != null && !pic.equals("")) {
					// A failure to cache the picture is only logged. The message is still listed,
					// with no contact image key.
					try {
						UpdateService.getImageManager(ctx).put(pic, 60);
						msg.setContactImgMngrKey(pic);
					} catch(Exception e) {
						Log.d(TAG, "impossible to retrieve image " + pic);
					}
				}

				// Reached only from rebuildList, inside its lock on msgList.
				msgList.add(msg);
				Log.d(TAG, "msg (id= " + id + " / type= " + subType + " / time= " + date + " / from= " + screenName + ")");
			}
		} finally {
			c.close();
		}
	}
}

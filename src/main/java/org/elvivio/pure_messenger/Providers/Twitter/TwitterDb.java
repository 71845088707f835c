/*
 * Keeps the fetched tweets and DMs in a SQLite database with two tables of the same columns, where
 * the DM table adds a sent flag. Items are keyed by Twitter's id, so storing one again is a no-op.
 * The unread and hidden flags are changed afterwards through setFlag. Queries and deletes use
 * createdAt against a time bound. Callers filter out hidden items themselves, since getMessages
 * returns them too.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own store of the tweets and DMs fetched from Twitter, each with its unread and hidden
 * flags (1 or 0). Ids are Twitter's. createdAt is in epoch milliseconds.
 */
public class TwitterDb extends SQLiteOpenHelper {

	/** TAG for logcat **/
	static final private String TAG = "TwitterDb";

	static final private String DB_NAME = "twitter.db";
	static final private int DB_VERSION = 1;

	static final public String TABLE_TWEETS = "tweets";
	static final public String TABLE_DMS = "dms";

	static final public String ID = "_id";
	static final public String TEXT = "text";
	static final public String SCREEN_NAME = "screen_name";
	static final public String USER_ID = "user_id";
	static final public String PROFILE_IMAGE_URL = "profile_image_url";
	static final public String CREATED_AT = "created_at";
	static final public String UNREAD = "unread";
	static final public String HIDDEN = "hidden";
	/** DMs only: 1 for a DM the user sent (screen name is then the recipient's) */
	static final public String IS_SENT = "is_sent";

	public TwitterDb(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One column list for both tables, so code that reads rows can treat tweets and DMs the
		// same. The DM table adds IS_SENT.
		String columns = ID + " INTEGER PRIMARY KEY, " + TEXT + " TEXT, " + SCREEN_NAME + " TEXT, " + USER_ID + " TEXT, "
				+ PROFILE_IMAGE_URL + " TEXT, " + CREATED_AT + " INTEGER, " + UNREAD + " INTEGER, " + HIDDEN + " INTEGER";
		db.execSQL("CREATE TABLE " + TABLE_TWEETS + " (" + columns + ")");
		db.execSQL("CREATE TABLE " + TABLE_DMS + " (" + columns + ", " + IS_SENT + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores a tweet, or a DM when msg is a Dm, with the given unread flag and not hidden. An item
	 * already stored is left as it is, flags included. Returns true when the item is new.
	 */
	public boolean addMessage(Message msg, boolean unread) {
		ContentValues values = new ContentValues();
		values.put(ID, msg.id);
		values.put(TEXT, msg.text);
		values.put(SCREEN_NAME, msg.screenName);
		values.put(USER_ID, msg.userId);
		values.put(PROFILE_IMAGE_URL, msg.profileImageUrl);
		values.put(CREATED_AT, msg.createdAt);
		values.put(UNREAD, unread ? 1 : 0);
		values.put(HIDDEN, 0);
		String table = TABLE_TWEETS;
		if(msg instanceof Dm) {
			table = TABLE_DMS;
			values.put(IS_SENT, ((Dm) msg).isSent ? 1 : 0);
		}
		// CONFLICT_IGNORE makes insert give -1 for an id already in the table. The stored row,
		// flags included, stays untouched, and the method returns false.
		return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/** Items of a table (TABLE_TWEETS or TABLE_DMS) created after minTime, newest first. */
	public Cursor getMessages(String table, long minTime) {
		// The bound is strict, so an item created exactly at minTime is not listed. Hidden items
		// are listed too. The caller closes the cursor.
		return getReadableDatabase().query(table, null, CREATED_AT + " > ?", new String[] { Long.toString(minTime) },
				null, null, CREATED_AT + " DESC");
	}

	/** Forgets the items created before minTime; returns how many. */
	public int deleteOlderThan(long minTime) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[] { Long.toString(minTime) };
		// The bound is strict here as well, so an item at exactly minTime is neither listed nor
		// deleted. The count adds both tables.
		return db.delete(TABLE_TWEETS, CREATED_AT + " < ?", args) + db.delete(TABLE_DMS, CREATED_AT + " < ?", args);
	}

	public int markTweetRead(long id) {
		return setFlag(TABLE_TWEETS, id, UNREAD, 0);
	}

	public int markDmRead(long id) {
		return setFlag(TABLE_DMS, id, UNREAD, 0);
	}

	public int hideTweet(long id) {
		return setFlag(TABLE_TWEETS, id, HIDDEN, 1);
	}

	public int hideDm(long id) {
		return setFlag(TABLE_DMS, id, HIDDEN, 1);
	}

	/** Forgets every tweet and DM. */
	public void clearData() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_TWEETS, null, null);
		db.delete(TABLE_DMS, null, null);
	}

	private int setFlag(String table, long id, String flag, int value) {
		ContentValues values = new ContentValues();
		values.put(flag, value);
		// Returns the number of rows changed. Since id is the primary key, that is 1, or 0 when
		// the id is unknown.
		return getWritableDatabase().update(table, values, ID + " = ?", new String[] { Long.toString(id) });
	}
}

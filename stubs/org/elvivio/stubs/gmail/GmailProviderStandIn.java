/*
 * Stand-in for the Gmail app's content provider (authority com.google.android.gm, read permission
 * com.google.android.gm.permission.READ_GMAIL). Not the Gmail app: an SQLite store of messages and their
 * labels, per account, answering only what the widget asks of it:
 *   <account>/labels                         query -> canonicalName, name (the Gmail system labels of every
 *                                            Google account in AccountManager, plus the labels its mail carries)
 *   <account>/messages[?label=<canonical>]   query -> _id, conversation, fromAddress, toAddresses, ccAddresses,
 *                                            subject, body, dateReceivedMs, labels, attachments
 *   <account>/messages/<id>                  query -> the same columns, one row
 *   <account>/messages/<id>/labels           insert {canonicalName} adds a label to the message
 *   <account>/messages/<id>/labels/<canon.>  delete removes it
 * Every write (new mail included) notifies a change on <account>/messages and on the account-less
 * messages URI. Calls without the READ_GMAIL permission are refused with a SecurityException.
 *
 * In a Robolectric test:
 *   GmailProviderStandIn gmail = GmailProviderStandIn.register();       // also grants READ_GMAIL to the app
 *   shadowOf(AccountManager.get(ctx)).addAccount(new Account("me@gmail.com", "com.google"));
 *   long id = gmail.addMessage("me@gmail.com", 0, "\"Ann\" <ann@example.com>", "me@gmail.com", null,
 *           "Hello", "<p>Hi</p>", System.currentTimeMillis(), null, "^i", "^u");
 *   gmail.getLabels(id);                                                   // -> [^i, ^u]
 */
package org.elvivio.stubs.gmail;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GmailProviderStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.google.android.gm";
	public static final String READ_PERMISSION = "com.google.android.gm.permission.READ_GMAIL";
	public static final String ACCOUNT_TYPE = "com.google";

	/** Gmail's system labels (canonical name, display name). */
	private static final String[][] SYSTEM_LABELS = {
		{ "^i", "Inbox" }, { "^u", "Unread" }, { "^t", "Starred" }, { "^s", "Spam" }, { "^k", "Trash" } };

	private static final int LABELS = 1;
	private static final int MESSAGES = 2;
	private static final int MESSAGE = 3;
	private static final int MESSAGE_LABELS = 4;
	private static final int MESSAGE_LABEL = 5;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "*/labels", LABELS);
		MATCHER.addURI(AUTHORITY, "*/messages", MESSAGES);
		MATCHER.addURI(AUTHORITY, "*/messages/#", MESSAGE);
		MATCHER.addURI(AUTHORITY, "*/messages/#/labels", MESSAGE_LABELS);
		MATCHER.addURI(AUTHORITY, "*/messages/#/labels/*", MESSAGE_LABEL);
	}

	private static final HashMap<String, String> MESSAGE_PROJECTION_MAP = new HashMap<String, String>();
	static {
		for (String column : new String[] { "_id", "conversation", "fromAddress", "toAddresses", "ccAddresses", "subject", "body",
				"dateReceivedMs", "attachments" })
			MESSAGE_PROJECTION_MAP.put(column, column);
		MESSAGE_PROJECTION_MAP.put("labels",
				"(SELECT group_concat(canonicalName, ',') FROM message_labels WHERE message_id = messages._id) AS labels");
	}

	private SQLiteOpenHelper mHelper;

	/**
	 * Registers a new, empty stand-in with Robolectric's content resolver and grants READ_GMAIL to the app,
	 * as the app's uses-permission would on a device.
	 */
	public static GmailProviderStandIn register() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PERMISSION);
		return Robolectric.buildContentProvider(GmailProviderStandIn.class).create(AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT NOT NULL, "
						+ "conversation INTEGER, fromAddress TEXT, toAddresses TEXT, ccAddresses TEXT, subject TEXT, body TEXT, "
						+ "dateReceivedMs INTEGER, attachments TEXT)");
				db.execSQL("CREATE TABLE message_labels (message_id INTEGER NOT NULL, canonicalName TEXT NOT NULL, "
						+ "PRIMARY KEY (message_id, canonicalName))");
				db.execSQL("CREATE TABLE labels (account TEXT NOT NULL, canonicalName TEXT NOT NULL, name TEXT, "
						+ "PRIMARY KEY (account, canonicalName))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * New mail arrives in the account. conversation 0 starts a new conversation (its id is the message id).
	 * to and cc are RFC 822 address lists, attachments the file names (may be null), labels canonical names.
	 * Returns the message id.
	 */
	public long addMessage(String account, long conversation, String from, String to, String cc, String subject, String htmlBody,
			long dateMs, String[] attachments, String... labels) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		db.beginTransaction();
		try {
			ensureSystemLabels(db, account);
			ContentValues values = new ContentValues();
			values.put("account", account);
			values.put("fromAddress", from);
			values.put("toAddresses", to);
			values.put("ccAddresses", cc);
			values.put("subject", subject);
			values.put("body", htmlBody);
			values.put("dateReceivedMs", dateMs);
			values.put("attachments", attachments == null ? null : TextUtils.join("\n", attachments));
			id = db.insertOrThrow("messages", null, values);
			ContentValues conv = new ContentValues();
			conv.put("conversation", conversation > 0 ? conversation : id);
			db.update("messages", conv, "_id = ?", new String[] { Long.toString(id) });
			for (String label : labels) {
				db.execSQL("INSERT OR IGNORE INTO labels (account, canonicalName, name) VALUES (?, ?, ?)",
						new Object[] { account, label, label });
				addLabel(db, id, label);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(account);
		return id;
	}

	/** Canonical labels the message carries now, in name order. */
	public List<String> getLabels(long messageId) {
		ArrayList<String> labels = new ArrayList<String>();
		Cursor c = mHelper.getReadableDatabase().rawQuery(
				"SELECT canonicalName FROM message_labels WHERE message_id = ? ORDER BY canonicalName",
				new String[] { Long.toString(messageId) });
		try {
			while (c.moveToNext())
				labels.add(c.getString(0));
		} finally {
			c.close();
		}
		return labels;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkPermission();
		List<String> segments = uri.getPathSegments();
		String account = segments.isEmpty() ? null : segments.get(0);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Cursor cursor;
		switch (MATCHER.match(uri)) {
		case LABELS: {
			for (Account a : AccountManager.get(getContext()).getAccountsByType(ACCOUNT_TYPE))
				ensureSystemLabels(db, a.name);
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			// Label rows here carry only account, canonicalName and name, so asking for
			// numConversations, numUnreadConversations or _id throws; Gmail's public labels
			// contract also gives conversation counts, colours and a per-label URI.
			qb.setTables("labels");
			cursor = qb.query(db, projection == null ? new String[] { "canonicalName", "name" } : projection,
					where("account = ?", selection), args(new String[] { account }, selectionArgs), null, null, sortOrder);
			break;
		}
		case MESSAGES: {
			String label = uri.getQueryParameter("label");
			String where = "account = ?";
			String[] fixedArgs = { account };
			if (label != null) {
				where += " AND _id IN (SELECT message_id FROM message_labels WHERE canonicalName = ?)";
				fixedArgs = new String[] { account, label };
			}
			cursor = messagesQuery().query(db, projection, where(where, selection), args(fixedArgs, selectionArgs), null, null,
					sortOrder);
			break;
		}
		case MESSAGE:
			cursor = messagesQuery().query(db, projection, where("account = ? AND _id = ?", selection),
					args(new String[] { account, segments.get(2) }, selectionArgs), null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), messagesUri(account));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkPermission();
		if (MATCHER.match(uri) != MESSAGE_LABELS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		List<String> segments = uri.getPathSegments();
		String account = segments.get(0);
		long id = Long.parseLong(segments.get(2));
		String label = values.getAsString("canonicalName");
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if (label == null || !messageExists(db, account, id))
			return null;
		addLabel(db, id, label);
		notifyChange(account);
		return uri.buildUpon().appendPath(label).build();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkPermission();
		if (MATCHER.match(uri) != MESSAGE_LABEL)
			throw new IllegalArgumentException("Unknown URI " + uri);
		List<String> segments = uri.getPathSegments();
		String account = segments.get(0);
		String id = segments.get(2);
		int count = mHelper.getWritableDatabase().delete("message_labels",
				"message_id = ? AND canonicalName = ? AND message_id IN (SELECT _id FROM messages WHERE account = ?)",
				new String[] { id, segments.get(4), account });
		if (count > 0)
			notifyChange(account);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Gmail provider stand-in: no update");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void checkPermission() {
		getContext().enforceCallingOrSelfPermission(READ_PERMISSION, "Gmail provider needs " + READ_PERMISSION);
	}

	private static SQLiteQueryBuilder messagesQuery() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("messages");
		qb.setProjectionMap(MESSAGE_PROJECTION_MAP);
		qb.setStrict(true);
		return qb;
	}

	private static String where(String fixed, String selection) {
		return TextUtils.isEmpty(selection) ? fixed : fixed + " AND (" + selection + ")";
	}

	private static String[] args(String[] fixed, String[] selectionArgs) {
		return selectionArgs == null ? fixed : DatabaseUtils.appendSelectionArgs(fixed, selectionArgs);
	}

	private static void ensureSystemLabels(SQLiteDatabase db, String account) {
		for (String[] label : SYSTEM_LABELS)
			db.execSQL("INSERT OR IGNORE INTO labels (account, canonicalName, name) VALUES (?, ?, ?)",
					new Object[] { account, label[0], label[1] });
	}

	private static void addLabel(SQLiteDatabase db, long id, String label) {
		db.execSQL("INSERT OR IGNORE INTO message_labels (message_id, canonicalName) VALUES (?, ?)",
				new Object[] { id, label });
	}

	private static boolean messageExists(SQLiteDatabase db, String account, long id) {
		return DatabaseUtils.queryNumEntries(db, "messages", "_id = ? AND account = ?",
				new String[] { Long.toString(id), account }) > 0;
	}

	private static Uri messagesUri(String account) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(account).appendPath("messages").build();
	}

	private void notifyChange(String account) {
		Context ctx = getContext();
		ctx.getContentResolver().notifyChange(messagesUri(account), null);
		ctx.getContentResolver().notifyChange(messagesUri(""), null);
	}
}

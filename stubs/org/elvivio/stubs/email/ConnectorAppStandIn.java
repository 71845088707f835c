/*
 * Stand-in for the message providers of two outside e-mail apps by the same maker, which share one contract:
 *   K-9 for Pure     authority org.elvivio.k9ForPureWidget.messageprovider,
 *                    read permission org.elvivio.k9ForPureWidget.permission.READ_MESSAGES,
 *                    refresh broadcast org.elvivio.k9ForPureWidget.intent.action.REFRESH_OBSERVER,
 *                    attachment column "attachment";
 *   Email Connector  authority org.elvivio.emailConnector.messageprovider,
 *                    read permission org.elvivio.emailForPureWidget.permission.READ_MESSAGES,
 *                    refresh broadcast org.elvivio.emailConnector.intent.action.REFRESH_OBSERVER,
 *                    attachment column "attachment_flag".
 * Not those apps: an SQLite store of accounts and inbox messages answering what the widget asks of it:
 *   accounts                            query -> email, description, uuid (in that column order)
 *   inbox_messages/<uuid>               query -> _id, simple_id, account_id, folder_id, sender, sender_address, subject,
 *                                       preview, date (ms), read_flag (1 = read), flags ("SEEN" when read), attachment
 *                                       column (1 = file); the caller's selection ("( date > ? )") applies; newest first
 *   inbox_message/<uuid>/<simple_id>    query -> the same columns plus body (HTML), one row
 *                                       update (any values) marks the message read; delete removes it
 * Every message lives in the inbox (folder_id 1). Each change of the data (new mail included) sends the app's
 * refresh broadcast, as the apps do. Calls without the read permission are refused with a SecurityException.
 *
 * In a Robolectric test:
 *   ConnectorAppStandIn k9 = ConnectorAppStandIn.registerK9ForPure();       // also grants its read permission
 *   k9.addAccount("uuid-1", "me@example.com", "Work");
 *   long id = k9.addMessage("uuid-1", "Ann", "ann@example.com", "Hello", "<p>Hi</p>",
 *           System.currentTimeMillis(), false, true);
 *   k9.isRead(id); k9.hasMessage(id);
 * and the same with ConnectorAppStandIn.registerEmailConnector().
 */
package org.elvivio.stubs.email;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

public class ConnectorAppStandIn extends ContentProvider {
	public static final String K9_AUTHORITY = "org.elvivio.k9ForPureWidget.messageprovider";
	public static final String K9_READ_PERMISSION = "org.elvivio.k9ForPureWidget.permission.READ_MESSAGES";
	public static final String K9_REFRESH_ACTION = "org.elvivio.k9ForPureWidget.intent.action.REFRESH_OBSERVER";

	public static final String EC_AUTHORITY = "org.elvivio.emailConnector.messageprovider";
	public static final String EC_READ_PERMISSION = "org.elvivio.emailForPureWidget.permission.READ_MESSAGES";
	public static final String EC_REFRESH_ACTION = "org.elvivio.emailConnector.intent.action.REFRESH_OBSERVER";

	/** Length of the plain-text preview kept with each message. */
	private static final int PREVIEW_LENGTH = 200;

	private static final int ACCOUNTS = 1;
	private static final int MESSAGES = 2;
	private static final int MESSAGE = 3;

	private final String mAuthority;
	private final String mReadPermission;
	private final String mRefreshAction;
	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final HashMap<String, String> mMessageColumns = new HashMap<String, String>();

	private SQLiteOpenHelper mHelper;

	public ConnectorAppStandIn(String authority, String readPermission, String refreshAction, String attachmentColumn) {
		mAuthority = authority;
		mReadPermission = readPermission;
		mRefreshAction = refreshAction;
		mMatcher.addURI(authority, "accounts", ACCOUNTS);
		mMatcher.addURI(authority, "inbox_messages/*", MESSAGES);
		mMatcher.addURI(authority, "inbox_message/*/#", MESSAGE);
		for (String column : new String[] { "simple_id", "sender", "sender_address", "subject", "preview", "date", "read_flag" })
			mMessageColumns.put(column, column);
		mMessageColumns.put("_id", "simple_id AS _id");
		mMessageColumns.put("account_id", "account_uuid AS account_id");
		mMessageColumns.put("folder_id", "1 AS folder_id");
		mMessageColumns.put("flags", "CASE read_flag WHEN 1 THEN 'SEEN' ELSE '' END AS flags");
		mMessageColumns.put(attachmentColumn, "attachment AS " + attachmentColumn);
	}

	/** Registers a new, empty K-9 for Pure stand-in and grants its read permission to the app. */
	public static ConnectorAppStandIn registerK9ForPure() {
		return register(new ConnectorAppStandIn(K9_AUTHORITY, K9_READ_PERMISSION, K9_REFRESH_ACTION, "attachment"));
	}

	/** Registers a new, empty Email Connector stand-in and grants its read permission to the app. */
	public static ConnectorAppStandIn registerEmailConnector() {
		return register(new ConnectorAppStandIn(EC_AUTHORITY, EC_READ_PERMISSION, EC_REFRESH_ACTION, "attachment_flag"));
	}

	private static ConnectorAppStandIn register(ConnectorAppStandIn provider) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(provider.mReadPermission);
		return ContentProviderController.of(provider).create(provider.mAuthority).get();
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, email TEXT, "
						+ "description TEXT)");
				db.execSQL("CREATE TABLE messages (simple_id INTEGER PRIMARY KEY AUTOINCREMENT, account_uuid TEXT NOT NULL, "
						+ "sender TEXT, sender_address TEXT, subject TEXT, preview TEXT, body TEXT, date INTEGER, "
						+ "read_flag INTEGER NOT NULL DEFAULT 0, attachment INTEGER NOT NULL DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** A new account, listed after the ones added before it. */
	public void addAccount(String uuid, String email, String description) {
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("email", email);
		values.put("description", description);
		mHelper.getWritableDatabase().insertOrThrow("accounts", null, values);
		refresh();
	}

	/**
	 * New mail arrives in the inbox of the account. senderName may be "" (no display name). The preview is the
	 * start of the body's text. Returns the message's simple_id.
	 */
	public long addMessage(String accountUuid, String senderName, String senderAddress, String subject, String htmlBody,
			long dateMs, boolean read, boolean attachment) {
		String text = Html.fromHtml(htmlBody).toString().trim();
		ContentValues values = new ContentValues();
		values.put("account_uuid", accountUuid);
		values.put("sender", senderName);
		values.put("sender_address", senderAddress);
		values.put("subject", subject);
		values.put("body", htmlBody);
		values.put("preview", text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text);
		values.put("date", dateMs);
		values.put("read_flag", read ? 1 : 0);
		values.put("attachment", attachment ? 1 : 0);
		long id = mHelper.getWritableDatabase().insertOrThrow("messages", null, values);
		refresh();
		return id;
	}

	public boolean hasMessage(long simpleId) {
		return readFlag(simpleId) != null;
	}

	/** Whether the message is marked read; false for a message that is not there. */
	public boolean isRead(long simpleId) {
		Integer flag = readFlag(simpleId);
		return flag != null && flag == 1;
	}

	private Integer readFlag(long simpleId) {
		Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT read_flag FROM messages WHERE simple_id = ?",
				new String[] { Long.toString(simpleId) });
		try {
			return c.moveToFirst() ? c.getInt(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkPermission();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<String> segments = uri.getPathSegments();
		switch (mMatcher.match(uri)) {
		case ACCOUNTS: {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("accounts");
			return qb.query(db, projection == null ? new String[] { "email", "description", "uuid" } : projection, selection,
					selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
		}
		case MESSAGES:
			return messagesQuery(false).query(db, projection, where("account_uuid = ?", selection),
					args(new String[] { segments.get(1) }, selectionArgs), null, null, sortOrder == null ? "date DESC" : sortOrder);
		case MESSAGE:
			return messagesQuery(true).query(db, projection, where("account_uuid = ? AND simple_id = ?", selection),
					args(new String[] { segments.get(1), segments.get(2) }, selectionArgs), null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** An update of one message marks it read, whatever the values. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkPermission();
		if (mMatcher.match(uri) != MESSAGE)
			throw new IllegalArgumentException("Unknown URI " + uri);
		List<String> segments = uri.getPathSegments();
		ContentValues read = new ContentValues();
		read.put("read_flag", 1);
		int count = mHelper.getWritableDatabase().update("messages", read, "account_uuid = ? AND simple_id = ?",
				new String[] { segments.get(1), segments.get(2) });
		if (count > 0)
			refresh();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkPermission();
		if (mMatcher.match(uri) != MESSAGE)
			throw new IllegalArgumentException("Unknown URI " + uri);
		List<String> segments = uri.getPathSegments();
		int count = mHelper.getWritableDatabase().delete("messages", "account_uuid = ? AND simple_id = ?",
				new String[] { segments.get(1), segments.get(2) });
		if (count > 0)
			refresh();
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The app takes no mail from outside");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private SQLiteQueryBuilder messagesQuery(boolean withBody) {
		HashMap<String, String> columns = new HashMap<String, String>(mMessageColumns);
		if (withBody)
			columns.put("body", "body");
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("messages");
		qb.setProjectionMap(columns);
		return qb;
	}

	private void checkPermission() {
		getContext().enforceCallingOrSelfPermission(mReadPermission, mAuthority + " needs " + mReadPermission);
	}

	private void refresh() {
		getContext().sendBroadcast(new Intent(mRefreshAction));
	}

	private static String where(String fixed, String selection) {
		return TextUtils.isEmpty(selection) ? fixed : fixed + " AND (" + selection + ")";
	}

	private static String[] args(String[] fixed, String[] selectionArgs) {
		if (selectionArgs == null || selectionArgs.length == 0)
			return fixed;
		String[] all = new String[fixed.length + selectionArgs.length];
		System.arraycopy(fixed, 0, all, 0, fixed.length);
		System.arraycopy(selectionArgs, 0, all, fixed.length, selectionArgs.length);
		return all;
	}
}

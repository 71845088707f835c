/*
 * Stand-in for the outside AquaMail app (package org.kman.AquaMail): its two data providers (authorities
 * org.kman.AquaMail.datax.accounts and org.kman.AquaMail.datax.messages, read permission
 * org.kman.AquaMail.datax.READ_MESSAGES) and the receiver that takes its message actions as broadcasts.
 * Not AquaMail: an SQLite store of accounts and inbox messages answering what the widget asks of it:
 *   datax.accounts/accounts              query -> _id (account id; 100 is the unified inbox, listed first as
 *                                        soon as there is an account), description
 *   datax.messages/smart/list            query -> the inbox messages of every account, newest first:
 *                                        _id, header_from ("<address>;<name>", each URL-encoded), header_subject,
 *                                        header_when (ms), is_unread (0 = read), body_text (HTML), preview (text),
 *                                        has_attachments (1 = file), view_uri, content_uri
 *   datax.messages/account/<id>/list     query -> the same for one account
 *   datax.messages/message/<_id>         query -> _id, main_content (HTML), main_mime_type
 * Writes come as broadcasts whose data is the message's view_uri
 * (content://org.kman.AquaMail.data/account/<account id>/message/<_id>):
 *   org.kman.AquaMail.datax.MESSAGE_ACTION_MARK_READ   marks the message read
 *   org.kman.AquaMail.datax.MESSAGE_ACTION_DELETE      deletes it
 * New mail sends org.kman.AquaMail.NEW_NOTIFICATION; a message read or deleted sends
 * org.kman.AquaMail.CLEARED_NOTIFICATION (both without data). Queries without the read permission are
 * refused with a SecurityException. header_cc is not kept.
 *
 * In a Robolectric test:
 *   AquaMailStandIn aqua = AquaMailStandIn.register();     // also grants the read permission, starts the receiver
 *   long account = aqua.addAccount("Work");
 *   long id = aqua.addMessage(account, "Ann", "ann@example.com", "Hello", "<p>Hi</p>",
 *           System.currentTimeMillis(), true, false);
 *   ... the app sends MARK_READ / DELETE ...
 *   shadowOf(Looper.getMainLooper()).idle();               // delivers the broadcasts
 *   aqua.isUnread(id); aqua.hasMessage(id);
 */
package org.elvivio.stubs.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

public class AquaMailStandIn extends ContentProvider {
	public static final String ACCOUNTS_AUTHORITY = "org.kman.AquaMail.datax.accounts";
	public static final String MESSAGES_AUTHORITY = "org.kman.AquaMail.datax.messages";
	public static final String READ_PERMISSION = "org.kman.AquaMail.datax.READ_MESSAGES";

	public static final String ACTION_MARK_READ = "org.kman.AquaMail.datax.MESSAGE_ACTION_MARK_READ";
	public static final String ACTION_DELETE = "org.kman.AquaMail.datax.MESSAGE_ACTION_DELETE";
	public static final String NEW_NOTIFICATION = "org.kman.AquaMail.NEW_NOTIFICATION";
	public static final String CLEARED_NOTIFICATION = "org.kman.AquaMail.CLEARED_NOTIFICATION";

	/** Account id under which the accounts list shows the unified inbox. */
	public static final long UNIFIED_INBOX_ID = 100;

	private static final int PREVIEW_LENGTH = 200;

	private static final int ACCOUNTS = 1;
	private static final int SMART_LIST = 2;
	private static final int ACCOUNT_LIST = 3;
	private static final int MESSAGE = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ACCOUNTS_AUTHORITY, "accounts", ACCOUNTS);
		MATCHER.addURI(MESSAGES_AUTHORITY, "smart/list", SMART_LIST);
		MATCHER.addURI(MESSAGES_AUTHORITY, "account/#/list", ACCOUNT_LIST);
		MATCHER.addURI(MESSAGES_AUTHORITY, "message/#", MESSAGE);
	}

	/** The accounts, after the unified inbox row when there is at least one; k keeps that order. */
	private static final String ACCOUNTS_TABLE = "(SELECT 0 AS k, " + UNIFIED_INBOX_ID + " AS _id, 'Unified inbox' AS description "
			+ "WHERE EXISTS (SELECT 1 FROM accounts) UNION ALL SELECT 1 AS k, _id, description FROM accounts)";

	private static final HashMap<String, String> LIST_COLUMNS = new HashMap<String, String>();
	private static final HashMap<String, String> MESSAGE_COLUMNS = new HashMap<String, String>();
	static {
		for (String column : new String[] { "_id", "header_from", "header_subject", "header_when", "is_unread", "preview",
				"has_attachments" })
			LIST_COLUMNS.put(column, column);
		LIST_COLUMNS.put("body_text", "body AS body_text");
		LIST_COLUMNS.put("view_uri", "'content://org.kman.AquaMail.data/account/' || account_id || '/message/' || _id AS view_uri");
		LIST_COLUMNS.put("content_uri", "'content://" + MESSAGES_AUTHORITY + "/message/' || _id AS content_uri");
		MESSAGE_COLUMNS.put("_id", "_id");
		MESSAGE_COLUMNS.put("main_content", "body AS main_content");
		MESSAGE_COLUMNS.put("main_mime_type", "'text/html' AS main_mime_type");
	}

	private SQLiteOpenHelper mHelper;

	/**
	 * Registers a new, empty stand-in under both authorities, grants the read permission to the app and starts
	 * the receiver of the message actions.
	 */
	public static AquaMailStandIn register() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(READ_PERMISSION);
		final AquaMailStandIn provider = ContentProviderController.of(new AquaMailStandIn())
				.create(ACCOUNTS_AUTHORITY + ";" + MESSAGES_AUTHORITY).get();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_MARK_READ);
		filter.addAction(ACTION_DELETE);
		filter.addDataScheme("content");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				provider.applyAction(intent.getAction(), intent.getData());
			}
		}, filter, Context.RECEIVER_EXPORTED);
		return provider;
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT)");
				db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER NOT NULL, "
						+ "header_from TEXT, header_subject TEXT, header_when INTEGER, is_unread INTEGER NOT NULL DEFAULT 1, "
						+ "body TEXT, preview TEXT, has_attachments INTEGER NOT NULL DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** A new account; returns its id (below UNIFIED_INBOX_ID for the first 99 accounts). */
	public long addAccount(String description) {
		ContentValues values = new ContentValues();
		values.put("description", description);
		return mHelper.getWritableDatabase().insertOrThrow("accounts", null, values);
	}

	/**
	 * New mail arrives in the inbox of the account. senderName may be "" (no display name). The preview is the
	 * start of the body's text. Returns the message's _id.
	 */
	public long addMessage(long accountId, String senderName, String senderAddress, String subject, String htmlBody,
			long whenMs, boolean unread, boolean attachments) {
		String text = Html.fromHtml(htmlBody).toString().trim();
		ContentValues values = new ContentValues();
		values.put("account_id", accountId);
		values.put("header_from", encode(senderAddress) + ";" + encode(senderName));
		values.put("header_subject", subject);
		values.put("header_when", whenMs);
		values.put("is_unread", unread ? 1 : 0);
		values.put("body", htmlBody);
		values.put("preview", text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text);
		values.put("has_attachments", attachments ? 1 : 0);
		long id = mHelper.getWritableDatabase().insertOrThrow("messages", null, values);
		getContext().sendBroadcast(new Intent(NEW_NOTIFICATION));
		return id;
	}

	public boolean hasMessage(long id) {
		return unreadFlag(id) != null;
	}

	/** Whether the message is unread; false for a message that is not there. */
	public boolean isUnread(long id) {
		Integer flag = unreadFlag(id);
		return flag != null && flag != 0;
	}

	private Integer unreadFlag(long id) {
		Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT is_unread FROM messages WHERE _id = ?",
				new String[] { Long.toString(id) });
		try {
			return c.moveToFirst() ? c.getInt(0) : null;
		} finally {
			c.close();
		}
	}

	/** Applies a MARK_READ or DELETE broadcast to the message its view_uri names. */
	private void applyAction(String action, Uri viewUri) {
		List<String> segments = viewUri.getPathSegments();
		if (!"org.kman.AquaMail.data".equals(viewUri.getAuthority()) || segments.size() != 4 || !"account".equals(segments.get(0))
				|| !"message".equals(segments.get(2)))
			return;
		String[] args = { segments.get(1), segments.get(3) };
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		if (ACTION_DELETE.equals(action)) {
			count = db.delete("messages", "account_id = ? AND _id = ?", args);
		} else {
			ContentValues read = new ContentValues();
			read.put("is_unread", 0);
			count = db.update("messages", read, "account_id = ? AND _id = ? AND is_unread != 0", args);
		}
		if (count > 0)
			getContext().sendBroadcast(new Intent(CLEARED_NOTIFICATION));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		getContext().enforceCallingOrSelfPermission(READ_PERMISSION, "AquaMail provider needs " + READ_PERMISSION);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		List<String> segments = uri.getPathSegments();
		switch (MATCHER.match(uri)) {
		case ACCOUNTS:
			qb.setTables(ACCOUNTS_TABLE);
			return qb.query(db, projection == null ? new String[] { "_id", "description" } : projection, selection, selectionArgs,
					null, null, sortOrder == null ? "k, _id" : sortOrder);
		case SMART_LIST:
			qb.setTables("messages");
			qb.setProjectionMap(LIST_COLUMNS);
			return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder == null ? "header_when DESC" : sortOrder);
		case ACCOUNT_LIST:
			qb.setTables("messages");
			qb.setProjectionMap(LIST_COLUMNS);
			return qb.query(db, projection, where("account_id = ?", selection), args(segments.get(1), selectionArgs), null, null,
					sortOrder == null ? "header_when DESC" : sortOrder);
		case MESSAGE:
			qb.setTables("messages");
			qb.setProjectionMap(MESSAGE_COLUMNS);
			return qb.query(db, projection, where("_id = ?", selection), args(segments.get(1), selectionArgs), null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("AquaMail takes its writes as broadcasts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("AquaMail takes its writes as broadcasts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("AquaMail takes its writes as broadcasts");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String where(String fixed, String selection) {
		return TextUtils.isEmpty(selection) ? fixed : fixed + " AND (" + selection + ")";
	}

	private static String[] args(String fixed, String[] selectionArgs) {
		if (selectionArgs == null)
			return new String[] { fixed };
		String[] all = new String[selectionArgs.length + 1];
		all[0] = fixed;
		System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
		return all;
	}
}

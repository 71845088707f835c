/*
 * Stand-in for the phone's call log (the system call-log provider, authority call_log).
 * Not the device's provider: an SQLite table of calls answering what the widget asks of it:
 *   calls         query (default order date DESC), insert, update, delete
 *   calls/<id>    query, update (e.g. {new: 0} once the call is seen), delete
 * Columns: _id, number, date (ms), duration (s), type (1 incoming, 2 outgoing, 3 missed), new (1 = not yet
 * seen), name (the name cached with the call). Every write notifies a change on content://call_log/calls
 * (the URI the widget observes).
 *
 * In a Robolectric test:
 *   CallLogStandIn.register();
 *   ContentValues call = new ContentValues();
 *   call.put("number", "+33612345678"); call.put("date", System.currentTimeMillis());
 *   call.put("type", 3); call.put("new", 1);
 *   Uri c = cr.insert(Uri.parse("content://call_log/calls"), call);         // content://call_log/calls/<id>
 */
package org.elvivio.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * Keeps calls in an SQLite table that has only the seven columns its schema lists. A projection or
 * value that names any other column the device's call-log provider has, such as geocoded_location,
 * fails with an SQLite error here.
 */
public class CallLogStandIn extends ContentProvider {
	public static final String AUTHORITY = "call_log";
	public static final Uri CALLS_URI = Uri.parse("content://call_log/calls");

	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "calls", CALLS);
		sMatcher.addURI(AUTHORITY, "calls/#", CALLS_ID);
	}

	private SQLiteOpenHelper mHelper;

	/** Registers the stand-in in the Robolectric host and returns it. */
	public static CallLogStandIn register() {
		return Robolectric.setupContentProvider(CallLogStandIn.class, AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "standin_calllog.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
						+ " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 0, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The caller's selection, narrowed to the row a calls/<id> URI names. */
	private static String selection(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case CALLS:
			return selection;
		case CALLS_ID:
			return TextUtils.isEmpty(selection) ? "_id = ?" : "(_id = ?) AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (sMatcher.match(uri) != CALLS_ID) return selectionArgs;
		int n = (selectionArgs == null) ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = uri.getLastPathSegment();
		if (n > 0) System.arraycopy(selectionArgs, 0, all, 1, n);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query("calls", projection, selection(uri, selection),
				args(uri, selectionArgs), null, null, TextUtils.isEmpty(sortOrder) ? "date DESC" : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CALLS_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != CALLS) throw new UnsupportedOperationException("insert " + uri);
		long id = mHelper.getWritableDatabase().insertOrThrow("calls", null, values);
		getContext().getContentResolver().notifyChange(CALLS_URI, null);
		return ContentUris.withAppendedId(CALLS_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update("calls", values, selection(uri, selection), args(uri, selectionArgs));
		if (count > 0) getContext().getContentResolver().notifyChange(CALLS_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete("calls", selection(uri, selection), args(uri, selectionArgs));
		if (count > 0) getContext().getContentResolver().notifyChange(CALLS_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, whereas the device's call-log provider returns the directory
		// or item MIME type of calls.
		return null;
	}
}

/*
 * Stand-in for the phone's SMS/MMS store (the system telephony provider, authorities sms, mms and mms-sms).
 * Not the device's provider: an SQLite store of SMS, MMS (with their parts and addresses) and conversation
 * threads, answering what the widget asks of it:
 *   sms, sms/inbox, sms/sent             query (default order date DESC; inbox = type 1, sent = type 2),
 *                                        insert (the box sets the type; a row without thread_id gets the
 *                                        thread of its address; date defaults to now)
 *   sms/<id>                             query, update, delete
 *   mms, mms/inbox, mms/sent             query (date in seconds, default order date DESC; inbox = msg_box 1),
 *                                        insert (the box sets msg_box)
 *   mms/<id>                             query, update, delete (with its parts, their files and addresses)
 *   mms/<id>/part                        query, insert {ct, text | no text: the part gets a data file, _data}
 *   mms/part, mms/part/<id>              query; open the part's data file (read, or write to fill it)
 *   mms/<id>/addr                        query, insert {address, type (137 from, 151 to)}
 *   mms-sms/threadID?recipient=<addr>    query -> _id of the conversation with those recipients (made if new)
 * Every write notifies a change on the written URI, on content://mms-sms/ and on
 * content://mms-sms/conversations/ (the URI the widget observes).
 *
 * In a Robolectric test:
 *   TelephonyStandIn.register();
 *   ContentValues sms = new ContentValues();
 *   sms.put("address", "+33612345678"); sms.put("body", "Hello"); sms.put("date", System.currentTimeMillis());
 *   cr.insert(Uri.parse("content://sms/inbox"), sms);                       // read defaults to 0 (unread)
 *   ContentValues mms = new ContentValues();
 *   mms.put("date", System.currentTimeMillis() / 1000);
 *   Uri m = cr.insert(Uri.parse("content://mms/inbox"), mms);               // content://mms/<id>
 *   ContentValues from = new ContentValues(); from.put("address", "+33612345678"); from.put("type", 137);
 *   cr.insert(Uri.withAppendedPath(m, "addr"), from);
 *   ContentValues text = new ContentValues(); text.put("ct", "text/plain"); text.put("text", "Hi");
 *   cr.insert(Uri.withAppendedPath(m, "part"), text);
 *   ContentValues img = new ContentValues(); img.put("ct", "image/png");
 *   Uri p = cr.insert(Uri.withAppendedPath(m, "part"), img);                // content://mms/part/<id>
 *   OutputStream os = cr.openOutputStream(p); os.write(pngBytes); os.close();
 */
package org.elvivio.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

public class TelephonyStandIn extends ContentProvider {
	public static final String AUTHORITY_SMS = "sms";
	public static final String AUTHORITY_MMS = "mms";
	public static final String AUTHORITY_MMS_SMS = "mms-sms";

	public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");
	public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations/");

	private static final int SMS_ALL = 1;
	private static final int SMS_INBOX = 2;
	private static final int SMS_SENT = 3;
	private static final int SMS_ID = 4;
	private static final int MMS_ALL = 10;
	private static final int MMS_INBOX = 11;
	private static final int MMS_SENT = 12;
	private static final int MMS_ID = 13;
	private static final int MMS_MSG_PART = 14;
	private static final int MMS_MSG_ADDR = 15;
	private static final int MMS_PART = 16;
	private static final int MMS_PART_ID = 17;
	private static final int THREAD_ID = 20;

	/** Values of the sms type and mms msg_box columns. */
	private static final int BOX_INBOX = 1;
	private static final int BOX_SENT = 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY_SMS, null, SMS_ALL);
		sMatcher.addURI(AUTHORITY_SMS, "inbox", SMS_INBOX);
		sMatcher.addURI(AUTHORITY_SMS, "sent", SMS_SENT);
		sMatcher.addURI(AUTHORITY_SMS, "#", SMS_ID);
		sMatcher.addURI(AUTHORITY_MMS, null, MMS_ALL);
		sMatcher.addURI(AUTHORITY_MMS, "inbox", MMS_INBOX);
		sMatcher.addURI(AUTHORITY_MMS, "sent", MMS_SENT);
		sMatcher.addURI(AUTHORITY_MMS, "#", MMS_ID);
		sMatcher.addURI(AUTHORITY_MMS, "#/part", MMS_MSG_PART);
		sMatcher.addURI(AUTHORITY_MMS, "#/addr", MMS_MSG_ADDR);
		sMatcher.addURI(AUTHORITY_MMS, "part", MMS_PART);
		sMatcher.addURI(AUTHORITY_MMS, "part/#", MMS_PART_ID);
		sMatcher.addURI(AUTHORITY_MMS_SMS, "threadID", THREAD_ID);
	}

	private SQLiteOpenHelper mHelper;

	/** Registers the stand-in for the three authorities in the Robolectric host and returns it. */
	public static TelephonyStandIn register() {
		return Robolectric.setupContentProvider(TelephonyStandIn.class,
				AUTHORITY_SMS + ";" + AUTHORITY_MMS + ";" + AUTHORITY_MMS_SMS);
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "standin_telephony.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
						+ " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
						+ " subject TEXT, body TEXT)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
						+ " msg_box INTEGER, read INTEGER DEFAULT 0, sub TEXT)");
				db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, _data TEXT,"
						+ " text TEXT)");
				db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
				// A thread row keeps only recipient_ids and date, and nothing updates or removes
				// it once it is made. The device's provider instead keeps each thread's snippet,
				// message count and read state current and drops threads left without messages.
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table, row filter and default order a URI stands for. */
	private static final class Target {
		String table;
		String where;
		String[] whereArgs;
		String defaultOrder;

		Target(String table, String where, String[] whereArgs, String defaultOrder) {
			this.table = table;
			this.where = where;
			this.whereArgs = whereArgs;
			this.defaultOrder = defaultOrder;
		}

		String selection(String selection) {
			if (TextUtils.isEmpty(where)) return selection;
			if (TextUtils.isEmpty(selection)) return where;
			return "(" + where + ") AND (" + selection + ")";
		}

		String[] args(String[] selectionArgs) {
			if (whereArgs == null) return selectionArgs;
			if (selectionArgs == null) return whereArgs;
			String[] all = new String[whereArgs.length + selectionArgs.length];
			System.arraycopy(whereArgs, 0, all, 0, whereArgs.length);
			System.arraycopy(selectionArgs, 0, all, whereArgs.length, selectionArgs.length);
			return all;
		}
	}

	private static Target target(Uri uri) {
		switch (sMatcher.match(uri)) {
		case SMS_ALL:
			return new Target("sms", null, null, "date DESC");
		case SMS_INBOX:
			return new Target("sms", "type = ?", new String[] { String.valueOf(BOX_INBOX) }, "date DESC");
		case SMS_SENT:
			return new Target("sms", "type = ?", new String[] { String.valueOf(BOX_SENT) }, "date DESC");
		case SMS_ID:
			return new Target("sms", "_id = ?", new String[] { uri.getLastPathSegment() }, null);
		case MMS_ALL:
			return new Target("pdu", null, null, "date DESC");
		case MMS_INBOX:
			return new Target("pdu", "msg_box = ?", new String[] { String.valueOf(BOX_INBOX) }, "date DESC");
		case MMS_SENT:
			return new Target("pdu", "msg_box = ?", new String[] { String.valueOf(BOX_SENT) }, "date DESC");
		case MMS_ID:
			return new Target("pdu", "_id = ?", new String[] { uri.getLastPathSegment() }, null);
		case MMS_MSG_PART:
			return new Target("part", "mid = ?", new String[] { uri.getPathSegments().get(0) }, "_id");
		case MMS_MSG_ADDR:
			return new Target("addr", "msg_id = ?", new String[] { uri.getPathSegments().get(0) }, "_id");
		case MMS_PART:
			return new Target("part", null, null, "_id");
		case MMS_PART_ID:
			return new Target("part", "_id = ?", new String[] { uri.getLastPathSegment() }, null);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sMatcher.match(uri) == THREAD_ID) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			c.addRow(new Object[] { getOrCreateThreadId(uri.getQueryParameters("recipient")) });
			return c;
		}
		Target t = target(uri);
		Cursor c = mHelper.getReadableDatabase().query(t.table, projection, t.selection(selection),
				t.args(selectionArgs), null, null, TextUtils.isEmpty(sortOrder) ? t.defaultOrder : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues(initialValues);
		Uri inserted;
		int match = sMatcher.match(uri);
		switch (match) {
		case SMS_ALL:
		case SMS_INBOX:
		case SMS_SENT: {
			if (match == SMS_INBOX) values.put("type", BOX_INBOX);
			else if (match == SMS_SENT) values.put("type", BOX_SENT);
			else if (!values.containsKey("type")) values.put("type", BOX_INBOX);
			if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
			Long threadId = values.getAsLong("thread_id");
			String address = values.getAsString("address");
			if ((threadId == null || threadId == 0) && address != null) {
				values.put("thread_id", getOrCreateThreadId(Collections.singletonList(address)));
			}
			inserted = ContentUris.withAppendedId(Uri.parse("content://sms"), db.insertOrThrow("sms", null, values));
			break;
		}
		case MMS_ALL:
		case MMS_INBOX:
		case MMS_SENT: {
			if (match == MMS_INBOX) values.put("msg_box", BOX_INBOX);
			else if (match == MMS_SENT) values.put("msg_box", BOX_SENT);
			else if (!values.containsKey("msg_box")) values.put("msg_box", BOX_INBOX);
			if (!values.containsKey("date")) values.put("date", System.currentTimeMillis() / 1000);
			inserted = ContentUris.withAppendedId(Uri.parse("content://mms"), db.insertOrThrow("pdu", null, values));
			break;
		}
		case MMS_MSG_PART: {
			values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
			long partId = db.insertOrThrow("part", null, values);
			if (!values.containsKey("text")) {
				// A part whose text is not given inline keeps its content in a file, filled through openOutputStream.
				File dir = new File(getContext().getFilesDir(), "standin_mms_parts");
				dir.mkdirs();
				ContentValues data = new ContentValues();
				data.put("_data", new File(dir, "PART_" + partId).getAbsolutePath());
				db.update("part", data, "_id = ?", new String[] { String.valueOf(partId) });
			}
			inserted = ContentUris.withAppendedId(Uri.parse("content://mms/part"), partId);
			break;
		}
		case MMS_MSG_ADDR: {
			values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
			inserted = ContentUris.withAppendedId(uri, db.insertOrThrow("addr", null, values));
			break;
		}
		default:
			throw new UnsupportedOperationException("insert " + uri);
		}
		notifyWrite(inserted);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		int count = mHelper.getWritableDatabase().update(t.table, values, t.selection(selection), t.args(selectionArgs));
		if (count > 0) notifyWrite(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Target t = target(uri);
		int count;
		if ("pdu".equals(t.table)) {
			// A message goes with its parts (and their files) and its addresses.
			count = 0;
			Cursor c = db.query("pdu", new String[] { "_id" }, t.selection(selection), t.args(selectionArgs), null, null, null);
			try {
				while (c.moveToNext()) {
					String[] id = new String[] { c.getString(0) };
					deletePartFiles(db, "mid = ?", id);
					db.delete("part", "mid = ?", id);
					db.delete("addr", "msg_id = ?", id);
					count += db.delete("pdu", "_id = ?", id);
				}
			} finally {
				c.close();
			}
		} else {
			if ("part".equals(t.table)) deletePartFiles(db, t.selection(selection), t.args(selectionArgs));
			count = db.delete(t.table, t.selection(selection), t.args(selectionArgs));
		}
		if (count > 0) notifyWrite(uri);
		return count;
	}

	private static void deletePartFiles(SQLiteDatabase db, String selection, String[] selectionArgs) {
		Cursor c = db.query("part", new String[] { "_data" }, selection, selectionArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				if (c.getString(0) != null) new File(c.getString(0)).delete();
			}
		} finally {
			c.close();
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (sMatcher.match(uri) != MMS_PART_ID) throw new FileNotFoundException("No file at " + uri);
		String path = null;
		Cursor c = mHelper.getReadableDatabase().query("part", new String[] { "_data" }, "_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null);
		try {
			if (c.moveToFirst()) path = c.getString(0);
		} finally {
			c.close();
		}
		if (path == null) throw new FileNotFoundException("No data file for " + uri);
		File file = new File(path);
		if (!mode.startsWith("r")) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The conversation whose recipients are these addresses (phone numbers compared loosely, as the
	 * phone does); a new conversation is made when there is none.
	 */
	private long getOrCreateThreadId(List<String> recipients) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ArrayList<Long> addressIds = new ArrayList<Long>();
		for (String recipient : recipients) {
			addressIds.add(getOrCreateAddressId(db, recipient));
		}
		Collections.sort(addressIds);
		String recipientIds = TextUtils.join(" ", addressIds);

		Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids = ?", new String[] { recipientIds },
				null, null, null);
		try {
			if (c.moveToFirst()) return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("recipient_ids", recipientIds);
		values.put("date", System.currentTimeMillis());
		return db.insertOrThrow("threads", null, values);
	}

	private static long getOrCreateAddressId(SQLiteDatabase db, String address) {
		boolean isEmail = address.contains("@");
		Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				String known = c.getString(1);
				if (isEmail ? address.equalsIgnoreCase(known) : PhoneNumberUtils.compare(address, known)) {
					return c.getLong(0);
				}
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insertOrThrow("canonical_addresses", null, values);
	}

	private void notifyWrite(Uri uri) {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(uri, null);
		cr.notifyChange(MMS_SMS_URI, null);
		cr.notifyChange(CONVERSATIONS_URI, null);
	}
}

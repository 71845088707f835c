/*
 * Stand-in for the phone's contacts (the system contacts provider, authority com.android.contacts).
 * Not the device's provider: an SQLite store of contacts and their data rows (name, phone numbers, e-mail
 * addresses, photo), one raw contact per contact, answering what the widget asks of it:
 *   raw_contacts                      insert -> a new contact (its _id is the raw contact id; lookup key made)
 *   data                              insert {raw_contact_id, mimetype, data1 (name, number or address),
 *                                     data4 (the address's own display name), data15 (photo bytes)}
 *   contacts, contacts/<id>           query: _id, display_name, lookup, photo_id
 *   contacts/<id>/photo               query: data15 (the photo bytes), as Contacts.openContactPhotoInputStream reads
 *   phone_lookup/<number>             query: _id (= contact_id), display_name, lookup, number, photo_id
 *                                     (numbers compared loosely, as the phone does)
 *   data/emails/filter/<text>         query: _id (data row), contact_id, display_name, lookup, data1, data4, photo_id
 *                                     (address or name starting with the text)
 *   data/emails/lookup/<address>      query: the same columns, address equal (case ignored)
 * Every write notifies a change on content://com.android.contacts.
 *
 * In a Robolectric test:
 *   ContactsStandIn.register();
 *   long id = ContactsStandIn.addContact(cr, "Ann Smith", "+33612345678", "ann@example.com", pngBytes);
 *   Uri lookupUri = ContactsContract.Contacts.getLookupUri(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
 */
package org.elvivio.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.robolectric.Robolectric;

/**
 * Keeps contacts and their data rows in two SQLite tables, one contact per raw contact, and
 * answers only queries and inserts. The data table has just data1, data4 and data15, so inserting
 * a value for any other data column, such as a structured name's given name in data2, throws an
 * SQLite error. The device's provider accepts such values and also builds the display name from
 * the name parts, while here only data1 sets it.
 */
public class ContactsStandIn extends ContentProvider {
	public static final String AUTHORITY = ContactsContract.AUTHORITY;

	private static final int RAW_CONTACTS = 1;
	private static final int DATA = 2;
	private static final int CONTACTS = 3;
	private static final int CONTACTS_ID = 4;
	private static final int CONTACTS_ID_PHOTO = 5;
	private static final int PHONE_LOOKUP = 6;
	private static final int EMAILS_FILTER = 7;
	private static final int EMAILS_LOOKUP = 8;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(AUTHORITY, "data", DATA);
		sMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
		sMatcher.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
		sMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
		sMatcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		sMatcher.addURI(AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
		sMatcher.addURI(AUTHORITY, "data/emails/lookup/*", EMAILS_LOOKUP);
	}

	private static final String DATA_JOIN_CONTACTS = "data JOIN contacts ON data.raw_contact_id = contacts._id";

	/** Columns of a phone lookup row: one row per matching number, _id being the contact. */
	private static final HashMap<String, String> sPhoneLookupColumns = new HashMap<String, String>();
	/** Columns of an e-mail row: one row per matching address, _id being the data row. */
	private static final HashMap<String, String> sEmailColumns = new HashMap<String, String>();
	private static final HashMap<String, String> sPhotoColumns = new HashMap<String, String>();
	static {
		sPhoneLookupColumns.put("_id", "contacts._id AS _id");
		sPhoneLookupColumns.put("contact_id", "contacts._id AS contact_id");
		sPhoneLookupColumns.put("display_name", "contacts.display_name AS display_name");
		sPhoneLookupColumns.put("lookup", "contacts.lookup AS lookup");
		sPhoneLookupColumns.put("photo_id", "contacts.photo_id AS photo_id");
		sPhoneLookupColumns.put("number", "data.data1 AS number");

		sEmailColumns.put("_id", "data._id AS _id");
		sEmailColumns.put("contact_id", "contacts._id AS contact_id");
		sEmailColumns.put("raw_contact_id", "data.raw_contact_id AS raw_contact_id");
		sEmailColumns.put("display_name", "contacts.display_name AS display_name");
		sEmailColumns.put("lookup", "contacts.lookup AS lookup");
		sEmailColumns.put("photo_id", "contacts.photo_id AS photo_id");
		sEmailColumns.put("mimetype", "data.mimetype AS mimetype");
		sEmailColumns.put("data1", "data.data1 AS data1");
		sEmailColumns.put("data4", "data.data4 AS data4");

		sPhotoColumns.put("_id", "data._id AS _id");
		sPhotoColumns.put("data15", "data.data15 AS data15");
	}

	private SQLiteOpenHelper mHelper;

	/** Registers the stand-in in the Robolectric host and returns it. */
	public static ContactsStandIn register() {
		return Robolectric.setupContentProvider(ContactsStandIn.class, AUTHORITY);
	}

	/**
	 * Adds a contact through the resolver, the way an app adds one (a raw contact, then its data rows).
	 * Null parts are left out. Returns the contact id.
	 */
	public static long addContact(ContentResolver cr, String name, String phone, String email, byte[] photo) {
		long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		if (name != null) addData(cr, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
		if (phone != null) addData(cr, id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone);
		if (email != null) addData(cr, id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
		if (photo != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			values.put(Photo.PHOTO, photo);
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return id;
	}

	private static void addData(ContentResolver cr, long rawContactId, String mimeType, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, mimeType);
		values.put(column, value);
		cr.insert(ContactsContract.Data.CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "standin_contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
						+ " photo_id INTEGER)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL, data1 TEXT, data4 TEXT, data15 BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String where;
		ArrayList<String> args = new ArrayList<String>();
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			qb.setTables("contacts");
			where = null;
			break;
		case CONTACTS_ID:
			qb.setTables("contacts");
			where = "_id = ?";
			args.add(uri.getPathSegments().get(1));
			break;
		case CONTACTS_ID_PHOTO:
			qb.setTables("data JOIN contacts ON data._id = contacts.photo_id");
			qb.setProjectionMap(sPhotoColumns);
			where = "contacts._id = ?";
			args.add(uri.getPathSegments().get(1));
			break;
		case PHONE_LOOKUP: {
			qb.setTables(DATA_JOIN_CONTACTS);
			qb.setProjectionMap(sPhoneLookupColumns);
			ArrayList<String> ids = matchingPhoneRows(uri.getLastPathSegment());
			where = ids.isEmpty() ? "0" : "data._id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
			args.addAll(ids);
			break;
		}
		case EMAILS_FILTER: {
			qb.setTables(DATA_JOIN_CONTACTS);
			qb.setProjectionMap(sEmailColumns);
			String prefix = uri.getLastPathSegment().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
			where = "data.mimetype = ? AND (data.data1 LIKE ? ESCAPE '\\' OR contacts.display_name LIKE ? ESCAPE '\\')";
			args.add(Email.CONTENT_ITEM_TYPE);
			args.add(prefix);
			args.add(prefix);
			break;
		}
		case EMAILS_LOOKUP:
			qb.setTables(DATA_JOIN_CONTACTS);
			qb.setProjectionMap(sEmailColumns);
			where = "data.mimetype = ? AND data.data1 = ? COLLATE NOCASE";
			args.add(Email.CONTENT_ITEM_TYPE);
			args.add(uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (where != null) qb.appendWhere(where);
		if (selectionArgs != null) {
			for (String a : selectionArgs) args.add(a);
		}
		Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection, args.toArray(new String[args.size()]),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** Ids of the phone-number rows matching the number. */
	private ArrayList<String> matchingPhoneRows(String number) {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = mHelper.getReadableDatabase().query("data", new String[] { "_id", "data1" }, "mimetype = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, "_id");
		try {
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(number, c.getString(1))) ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Uri inserted;
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS: {
			// Account columns and the like are not kept: each raw contact is its own contact.
			long id = db.insertOrThrow("contacts", "display_name", new ContentValues());
			ContentValues lookup = new ContentValues();
			lookup.put("lookup", "0r" + id + "-standin");
			db.update("contacts", lookup, "_id = ?", new String[] { String.valueOf(id) });
			inserted = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
			break;
		}
		case DATA: {
			long id = db.insertOrThrow("data", null, values);
			String mimeType = values.getAsString("mimetype");
			ContentValues contact = new ContentValues();
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) contact.put("display_name", values.getAsString("data1"));
			else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) contact.put("photo_id", id);
			if (contact.size() > 0) {
				db.update("contacts", contact, "_id = ?", new String[] { values.getAsString("raw_contact_id") });
			}
			inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			break;
		}
		default:
			throw new UnsupportedOperationException("insert " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Throws for every URI, whereas the device's contacts provider supports updating contacts,
		// raw contacts and data rows.
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Throws for every URI, whereas the device's contacts provider supports deleting contacts,
		// raw contacts and data rows.
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, whereas the device's contacts provider returns the MIME type
		// of contacts and data rows.
		return null;
	}
}

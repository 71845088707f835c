/*
 * Gathers the ContactsContract URIs and column lists used by contact lookups, and opens a
 * contact's photo. All three column arrays keep the order id, display name, lookup key. A cursor
 * from the contacts table, a phone lookup or an e-mail lookup can therefore be read at indexes 0,
 * 1 and 2 alike.
 */
package org.elvivio.PeopleUtils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Contact provider URIs and columns used by the people lookups (ContactsContract, API level 5 on).
 */
public class ContactWrapper {

	// id, display name, lookup key
	private static final String[] CONTACT_COLUMNS = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY };

	/**
	 * The static arrays are returned as they are, not copied, so a caller that changes one changes
	 * it for every later query.
	 */
	private static final String[] PHONE_LOOKUP_PROJECTION = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY };

	/**
	 * For e-mail rows, the id is Email.CONTACT_ID, the owning contact, rather than the data row's
	 * own _ID.
	 */
	private static final String[] EMAIL_LOOKUP_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.LOOKUP_KEY };

	/**
	 * Contacts table; append the contact id for one contact.
	 */
	public static Uri getContentUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	/**
	 * Column of the contacts table: 0 id, 1 display name, 2 lookup key.
	 */
	public static String getColumn(int index) {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return CONTACT_COLUMNS[index];
	}

	/**
	 * Append the encoded phone number.
	 */
	public static Uri getPhoneLookupContentFilterUri() {
		return ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
	}

	/**
	 * Contact id, display name, lookup key.
	 */
	public static String[] getPhoneLookupProjection() {
		return PHONE_LOOKUP_PROJECTION;
	}

	/**
	 * Append the encoded e-mail address.
	 */
	public static Uri getEmailLookupContentFilterUri() {
		return ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI;
	}

	/**
	 * Contact id, display name, lookup key.
	 */
	public static String[] getEmailLookupProjection() {
		return EMAIL_LOOKUP_PROJECTION;
	}

	/**
	 * The contact's photo, or null if it has none.
	 */
	public static InputStream openContactPhotoInputStream(ContentResolver cr, long contactId) {
		// Builds the contact's URI from its id and lets the platform read the photo.
		return ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
	}
}

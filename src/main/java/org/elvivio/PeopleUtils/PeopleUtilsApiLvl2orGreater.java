/*
 * Looks up a contact by email address through the older Contacts provider. It reads the first
 * contact-method row whose data matches the address, ignoring case, and wraps its person id, a
 * lookup string and its display name in a Utils.ContactIdentification. It returns null when
 * nothing matches or the query throws. It also builds a people URI for a given id.
 */
package org.elvivio.PeopleUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

public class PeopleUtilsApiLvl2orGreater {

	private static final String TAG = "PeopleUtilsApiLvl2orGreater";
	private static final boolean LOGD = true;
	
	/**
	 * Columns are resolved by name when read, so their order here does not matter.
	 */
	private static String[] CONTACT_PROJECTION = new String[] {"person", "kind", "data", "display_name"};

	/**
	 * Return a URI that points directly to the person with the given id.
	 */
	public static Uri getContactLookupUri(long person_id) {
		return Uri.parse("content://contacts/people").buildUpon().appendPath(Long.toString(person_id)).build();
	}
	
	/**
	 * Safely retrieves contact id for the given email address
	 */
	public static Utils.ContactIdentification getPersonIdFromEmail(Context ctx, String email_p) {
		// -1 means no match and makes the method return null.
		int personId = -1;
		String contactLookup = null;
		String contactName = "";

		if(LOGD) Log.d(TAG, "email_p = " + email_p);
		try {
	        Cursor cursor = ctx.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI,
	        		CONTACT_PROJECTION, "1 = 1 AND lower(data)=lower(?)", new String[] { email_p }, null);
	        if (cursor != null) {
	            try {
	                if (cursor.moveToFirst()) {
		                personId = cursor.getInt(cursor.getColumnIndex("person"));
		                contactName = cursor.getString(cursor.getColumnIndex("display_name"));
		                contactLookup = "content://com.android.contacts/data/emails/lookup/" + personId;
		                if(LOGD) Log.d(TAG, "personId = "+personId);
	                }
	            } finally {
	                // The finally block closes the cursor even when reading a column throws.
	                cursor.close();
	            }
	        }
	    } catch (Exception e) {
	    	// Exceptions are printed and swallowed; an unchanged personId then yields null.
	    	e.printStackTrace();
	    }

		if (personId == -1) {
			if(LOGD) Log.d(TAG, "no contact found for this mail");
			return null;
		}
		return new Utils.ContactIdentification(personId, contactLookup, contactName);
	}


}

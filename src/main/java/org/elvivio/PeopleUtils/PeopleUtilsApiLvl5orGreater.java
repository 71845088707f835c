package org.elvivio.PeopleUtils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * Suppresses lint errors for APIs above the minimum SDK, since ContactsContract needs API level 5.
 */
@SuppressLint("NewApi")
public class PeopleUtilsApiLvl5orGreater {

	private static final String TAG = "PeopleUtilsApiLvl5orGreater";
	private static final boolean LOGD = false;

	/**
	 * getPersonIdFromEmail2 uses this projection and reads only its RAW_CONTACT_ID column.
	 */
	static String[] CONTACT_PROJECTION = new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.PHOTO_ID, ContactsContract.Data.RAW_CONTACT_ID };
	
	/**
	 * Safely retrieves contact id for the given email address
	 */
	public static Utils.ContactIdentification getPersonIdFromEmail(Context ctx, String email_p) {
		Utils.ContactIdentification result = null;
		
		try {
			result = getPersonIdFromEmail1(ctx, email_p);
			if(result != null) return result;
		} catch (Exception e) {
			// A failing query is printed here and reported to the caller as null.
			e.printStackTrace();
		}
		
		//Else something failed
		return null;
	}
	
	public static Bitmap getContactPicture(Context ctx, long personId) {
		// For example, id 7 gives the Contacts CONTENT_URI with /7 appended.
		final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
		final InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactUri);
		// Null is returned when the provider has no photo for this contact.
		if(photoDataStream == null) return null;
		final Bitmap bm = BitmapFactory.decodeStream(photoDataStream);
		// Close failures are ignored; bm may still be null if the data did not decode.
		try { photoDataStream.close(); } catch (IOException e) {}
		return bm;
	}


	/**
	 * Queries the database for the contact id and the contact name for the given e-mail.
	 * @return Utils.ContactIdentification with contact_id, the lookup key and the contact name if e-mail address is existing in the database, else null.
	 */
	public static Utils.ContactIdentification getPersonIdFromEmail1(Context context, String emailAddress) {
		Utils.ContactIdentification result = null;
		
		// A null address returns null without querying.
		if (emailAddress != null) {
			Cursor cursor = context.getContentResolver().query(
					Uri.withAppendedPath(ContactWrapper.getEmailLookupContentFilterUri(), Uri.encode(Utils.extractAddrSpec(emailAddress))),
					ContactWrapper.getEmailLookupProjection(),
					null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						// Columns are read by position, so they follow the order of
						// ContactWrapper.getEmailLookupProjection.
						long id = cursor.getLong(0);
						String name = cursor.getString(1);
						String uri = cursor.getString(2);
						result = new Utils.ContactIdentification(id, uri,  name);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Retrieves contact id for the given e-mail address.
	 */
	public static Utils.ContactIdentification getPersonIdFromEmail2(Context ctx, String email_p) {
	    // Unlike getPersonIdFromEmail1, this method never returns null; a miss yields id -1 with a
	    // null lookup.
	    int personId = -1;
	    String contactLookup = null;
	    String contactName = "";
	    
	    try {
			Uri lkupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email_p));
			
	        Cursor contact = ctx.getContentResolver().query(lkupUri, CONTACT_PROJECTION, null, null, null);
	    	 
	        if (contact != null) {
	        	// Each row overwrites the previous one, so the last matching row's raw-contact id
	        	// wins.
	        	while(contact.moveToNext()) {
			        int IdCol = contact.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
		        	personId = contact.getInt(IdCol);
		        	contactLookup = "content://com.android.contacts/data/emails/lookup/" + personId;
		        }
	            contact.close();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

		// contactName is never filled here and stays "".
		return new Utils.ContactIdentification(personId, contactLookup, contactName);
	}
	
	public static Uri getContactLookupUri(long personId, String contactLookup) {
		// Delegates to the platform, which combines the id and lookup key into one URI.
		return ContactsContract.Contacts.getLookupUri(personId, contactLookup);
	}
	
}

/*
 * Helpers that resolve a phone number against the contacts provider through phone lookup filter
 * URIs. getContactName returns a display name, or an empty string when nothing matches.
 * getPersonIdFromPhoneNumber returns a contact id, or 0 when the address is null or matches
 * nothing.
 */
package org.elvivio.pure_messenger.Providers.MmsSms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.elvivio.PeopleUtils.ContactWrapper;

@SuppressLint("NewApi")
public class MmsSmsContactNameApiLvl5orHigher
{
	private static final String TAG = "MmsSmsContactNameApiLvl5orHigher";
	private static final boolean LOGD = false;
	
	static String getContactName(Context ctx, String phoneNumber)
	{
		String personName = "";
		// Uri.encode turns the whole number, including characters such as '+' or spaces, into one
		// escaped path segment of the filter URI.
		Uri cPeopleUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursorPhone =  ctx.getContentResolver().query(cPeopleUri, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);

		// Every matching row overwrites personName, so the last match is returned.
		while(cursorPhone.moveToNext())
		{
			personName = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}

		if (cursorPhone != null)
		{
			cursorPhone.close();
		}

		return personName;
	}

	/**
	 * Find the contact ID that have the phone number "address"
	 * @param context Context
	 * @param address The phone number
	 * @return contact ID if any contact are found, 0 if not found
	 */
	@SuppressWarnings("null")
	public static long getPersonIdFromPhoneNumber(Context context, String address)
	{
		long personId = 0;

		if (address != null)
		{
			Uri uri = Uri.withAppendedPath(ContactWrapper.getPhoneLookupContentFilterUri(), Uri.encode(address));
			Cursor cursor = context.getContentResolver().query(uri, ContactWrapper.getPhoneLookupProjection(), null, null, null);

			if (cursor != null)
			{
				try
				{
					if (cursor.getCount() > 0 )
					{
						cursor.moveToFirst();

						// Only the first row is read, and its column 0 from the ContactWrapper
						// projection is taken as the contact id.
						personId = cursor.getLong(0);
						cursor.getString(1);
					}
				}
				finally
				{
					cursor.close();
					cursor = null;
				}
			}
		}

		return personId;
	}
}

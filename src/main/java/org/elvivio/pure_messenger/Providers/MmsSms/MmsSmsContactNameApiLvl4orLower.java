/*
 * Looks up a display name in the legacy Contacts.People provider by numeric person row id.
 */
package org.elvivio.pure_messenger.Providers.MmsSms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class MmsSmsContactNameApiLvl4orLower
{
	static String getContactName(Context ctx, int person)
	{
		String personName = "";
		String[] PEOPLE_PROJECTION = new String[]
		{
				"display_name",
		};

		Uri cPeopleUri = Contacts.People.CONTENT_URI.buildUpon().appendPath(Integer.toString(person)).build();
		Cursor cursorPeople =  ctx.getContentResolver().query(cPeopleUri, PEOPLE_PROJECTION, null, null, null);

		// Each row overwrites personName, so the last row's name wins; with no rows the initial
		// empty string is returned.
		while(cursorPeople.moveToNext())
		{
			personName = cursorPeople.getString(cursorPeople.getColumnIndex("display_name"));
		}

		if (cursorPeople != null)
		{
			cursorPeople.close();
		}
		
		return personName;
	}	
}

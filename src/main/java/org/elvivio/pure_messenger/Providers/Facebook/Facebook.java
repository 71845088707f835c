/*
 * Applies user actions on a Facebook message to the widget database by updating the row at
 * CONTENT_FBMSG_URI/id through the content resolver.
 */
package org.elvivio.pure_messenger.Providers.Facebook;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.elvivio.pure_messenger.AppWidgetDatabase;

public class Facebook {

	private static final String TAG = "Facebook";

	public static void delete(final Context c, final Uri widgetAppUri, final long id)
	{
		Uri msgUri = AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI.buildUpon().appendPath(Long.toString(id)).build();

		ContentValues cv = new ContentValues();
		// Deletion only sets the hidden flag; the row stays in the database.
		cv.put("hidden", 1);
		int nbModif = c.getContentResolver().update(msgUri, cv, null, null);
		// update returns the number of rows changed; 0 means no row matched that id.
		Log.d(TAG, "delete -> nbModif in DB : " + nbModif + " / msgId = " + id);
	}

	public static void markAsRead(final Context c, final Uri widgetAppUri, final long id)
	{
		Uri fmsgUri = AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI.buildUpon().appendPath(Long.toString(id)).build();

		ContentValues cv = new ContentValues();
		cv.put("unread", 0);

		int nbModif = c.getContentResolver().update(fmsgUri, cv, null, null);
		Log.d(TAG, "markAsRead -> nbModif in DB : " + nbModif + " / msgId = " + id);
	}
}

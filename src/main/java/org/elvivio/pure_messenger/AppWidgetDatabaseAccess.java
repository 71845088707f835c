/*
 * Implements IAppWidgetDatabase on top of the app's widget content provider, so the settings code
 * can read and write one backup widget row. The presence check queries the backup Uri. Both writes
 * pass the caller's values through backupValues, so the row written always carries the backup id
 * as its _id.
 */
package org.elvivio.pure_messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.elvivio.WidgetSettingsManager.IAppWidgetDatabase;

/**
 * The widget database as WidgetSettingsManager sees it, through the AppWidgetDatabase provider.
 * The backup widget is the appwidgets row of _id BACKUP_APPWIDGET_ID.
 */
public class AppWidgetDatabaseAccess implements IAppWidgetDatabase {

	@Override
	public Uri getTypesQueryUri() {
		// Returned as is, for callers that query the widget data types.
		return AppWidgetDatabase.AppWidgets.CONTENT_WIDGET_DATA_TYPES_URI;
	}

	@Override
	public boolean isBackupWidgetPresent(Context ctx) {
		boolean present = false;
		Cursor cursor = ctx.getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_BACKUP_URI, new String[] { AppWidgetDatabase.AppWidgets._ID }, null, null, null);
		if (cursor != null) {
			// moveToFirst is true only when the backup Uri yields at least one row. A null cursor
			// counts as absent.
			present = cursor.moveToFirst();
			cursor.close();
		}
		return present;
	}

	@Override
	public void updateBackupWidget(Context ctx, ContentValues values) {
		ctx.getContentResolver().update(AppWidgetDatabase.AppWidgets.CONTENT_BACKUP_URI, backupValues(values), null, null);
	}

	@Override
	public void insertBackupWidget(Context ctx, ContentValues values) {
		// The provider inserts only on the table URI; the row is addressed by the _id it carries.
		ctx.getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, backupValues(values));
	}

	/**
	 * The values of a real widget carry its own _id; the copy written to the backup row carries
	 * BACKUP_APPWIDGET_ID instead.
	 */
	private static ContentValues backupValues(ContentValues values) {
		// The copy constructor leaves the caller's ContentValues and their own _id untouched; only
		// the copy is changed.
		ContentValues backup = new ContentValues(values);
		backup.put(AppWidgetDatabase.AppWidgets._ID, AppWidgetDatabase.AppWidgets.BACKUP_APPWIDGET_ID);
		return backup;
	}
}

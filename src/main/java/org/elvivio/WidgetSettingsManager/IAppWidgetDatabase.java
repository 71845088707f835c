/*
 * Lets shared widget settings code read the widget table's schema and keep a backup widget row,
 * without depending on the app's own provider classes.
 */
package org.elvivio.WidgetSettingsManager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * What WidgetSettingsManager needs from the widget database of the app that uses it: the URI whose
 * query answers rows of sqlite_master (column "sql") for the widget table, and the backup widget
 * row that the HTC Hero Sprint workaround of importSettings keeps up to date.
 */
public interface IAppWidgetDatabase {

	public Uri getTypesQueryUri();

	public boolean isBackupWidgetPresent(Context ctx);

	public void updateBackupWidget(Context ctx, ContentValues values);

	public void insertBackupWidget(Context ctx, ContentValues values);
}

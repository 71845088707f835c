/*
 * Turns a widget's stored skin name into pictures the widget can show. generateNinePatchBackground
 * reads the skin name from the widget's row, decodes that skin's background or the app default,
 * and writes it as a PNG in the app's files folder under a name built from the widget id.
 * getNinePatchBitmapUriFromInternalMemory gives the file Uri of that same name, so it points to a
 * real picture only after generation for that id. getIconBitmapFromRessourceId chooses between a
 * skin file and an app drawable in the same way for icons, reading the skin folder on every call.
 */
package org.elvivio.WidgetSkinsManager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.elvivio.WidgetSkinsManagerParams.WidgetSkinManagerProperties;

/**
 * Draws a widget with its skin. An installed skin is a folder named after the skin in the skin
 * folder of the external storage (see getSkinFolder). It holds the skin's background picture,
 * SKIN_BACKGROUND_FILENAME, and may hold icons that replace the app's drawables, each named after
 * the drawable it replaces plus SKIN_FILE_EXTENSION (e.g. ic_app_launch.png).
 */
public class SkinHelper {
	private static final String TAG = "SkinHelper";
	private static final boolean LOGD = true;

	public static final String SKIN_FILE_EXTENSION = ".png";
	public static final String SKIN_BACKGROUND_FILENAME = "background" + SKIN_FILE_EXTENSION;

	private static final String BACKGROUND_FILENAME_START = "widget_background_";

	private static final String COLUMN_BACKGROUND = "background";

	/**
	 * The folder that holds the installed skins, e.g. <external storage>/.<package>/skins_v2/.
	 */
	public static File getSkinFolder(Context ctx, WidgetSkinManagerProperties props) {
		// The path is built by plain concatenation, so the props folder value must begin with a
		// separator.
		return new File(Environment.getExternalStorageDirectory() + "/." + ctx.getPackageName() + props.getSKIN_FOLDER_ON_SD());
	}

	/**
	 * A skin counts as installed when its folder holds its background picture.
	 */
	public static boolean isSkinInstalled(Context ctx, WidgetSkinManagerProperties props, String skinName) {
		// Only the background file is checked. Icons are optional and are looked up one by one.
		return new File(new File(getSkinFolder(ctx, props), skinName), SKIN_BACKGROUND_FILENAME).isFile();
	}

	/**
	 * Writes the background of the widget into the internal storage, where
	 * getNinePatchBitmapUriFromInternalMemory finds it: the background picture of the skin named
	 * in the widget's row when that skin is installed, else the default drawable. The skin's
	 * picture is drawn for a medium density screen and scaled to the screen's density.
	 */
	public static void generateNinePatchBackground(Context ctx, WidgetSkinManagerProperties props, Uri widgetUri, int appWidgetId, int defaultNinePatchResId, float density) {
		String skinName = null;

		// Only the first row is read. A null cursor, no row, or a null or empty name all lead to
		// the default drawable.
		Cursor c = ctx.getContentResolver().query(widgetUri, new String[] { COLUMN_BACKGROUND }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				skinName = c.getString(0);
			}
			c.close();
		}

		Bitmap background = null;
		if (skinName != null && skinName.length() > 0 && isSkinInstalled(ctx, props, skinName)) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Example: a density of 1.5 gives a target of 240 against 160, so a skin picture 100
			// pixels wide decodes 150 pixels wide.
			opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			opts.inTargetDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
			opts.inScaled = true;
			background = BitmapFactory.decodeFile(new File(new File(getSkinFolder(ctx, props), skinName), SKIN_BACKGROUND_FILENAME).getPath(), opts);
		}
		// Also covers a skin file that exists but cannot be decoded.
		if (background == null) {
			background = BitmapFactory.decodeResource(ctx.getResources(), defaultNinePatchResId);
		}
		if (LOGD) Log.d(TAG, "widget " + appWidgetId + " : background from skin '" + skinName + "'");

		File file = getBackgroundFile(ctx, appWidgetId);
		try {
			// Each call replaces the widget's file, and the stream is closed even when compress
			// throws.
			FileOutputStream out = new FileOutputStream(file);
			try {
				background.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// the home screen draws it from its own process
			file.setReadable(true, false);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
		}
	}

	/**
	 * The Uri of the background that generateNinePatchBackground wrote for this widget.
	 */
	public static Uri getNinePatchBitmapUriFromInternalMemory(Context ctx, int appWidgetId) {
		// Does not check that the file exists. The name comes from getBackgroundFile, the same
		// rule that generateNinePatchBackground uses.
		return Uri.fromFile(getBackgroundFile(ctx, appWidgetId));
	}

	/**
	 * The skin's icon named after the drawable when useSkin is on and the skin has one, else the
	 * app's drawable. forceAppIcon gives the app's drawable in any case.
	 */
	public static Bitmap getIconBitmapFromRessourceId(Context ctx, WidgetSkinManagerProperties props, boolean useSkin, String skinName, int iconResId, boolean forceAppIcon) {
		if (useSkin && !forceAppIcon && skinName != null) {
			// getResourceEntryName gives the bare resource name, e.g. ic_app_launch for
			// R.drawable.ic_app_launch, to which .png is added.
			File icon = new File(new File(getSkinFolder(ctx, props), skinName), ctx.getResources().getResourceEntryName(iconResId) + SKIN_FILE_EXTENSION);
			if (icon.isFile()) {
				// Unlike the background, skin icons are decoded at their own pixel size, without
				// density scaling.
				Bitmap bmp = BitmapFactory.decodeFile(icon.getPath());
				if (bmp != null) {
					return bmp;
				}
			}
		}
		return BitmapFactory.decodeResource(ctx.getResources(), iconResId);
	}

	private static File getBackgroundFile(Context ctx, int appWidgetId) {
		// getFileStreamPath points into the app's private files folder; e.g. widget 7 uses
		// widget_background_7.png.
		return ctx.getFileStreamPath(BACKGROUND_FILENAME_START + appWidgetId + SKIN_FILE_EXTENSION);
	}
}

/*
 * Holds the provider's Uris and package name and decides whether the installed app is new enough.
 * checkK9Version looks up the package's versionName and compares it with K9_REQ_VERSION through
 * compareVersions. compareVersions splits both strings on dots and dashes and compares the leading
 * digits of each part as numbers. showWarningPanelK9 shows the required version to the user.
 */
package org.elvivio.pure_messenger.Providers.Email.k9ForPure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.text.MessageFormat;

import org.elvivio.pure_messenger.R;

/**
 * URIs and package name of the K-9 for Pure provider, and the check of its installed version.
 * K9Props appends the account uuid and message id to these URIs without escaping.
 */
public class K9FPProps
{
	private static final String TAG = "K9FPProps";
	private static final boolean LOGD = false;

	/**
	 * A compile-time switch. While it is true, checkK9Version always runs the real package lookup.
	 */
	public static final boolean ENABLE_VERSION_CHECKING = true;

	public static final Uri CONTENT_URI = Uri.parse("content://org.elvivio.k9ForPureWidget.messageprovider");
	/**
	 * appendEncodedPath takes the text as already encoded and keeps the trailing slash of the two
	 * message Uris.
	 */
	public static final Uri CONTENT_MESSAGES_URI = CONTENT_URI.buildUpon().appendEncodedPath("inbox_messages/").build();
	public static final Uri CONTENT_MESSAGE_URI = CONTENT_URI.buildUpon().appendEncodedPath("inbox_message/").build();
	public static final Uri CONTENT_ACCOUNTS_URI = CONTENT_URI.buildUpon().appendEncodedPath("accounts").build();
	public static final Uri CONTENT_FOLDERS_URI = CONTENT_URI.buildUpon().appendEncodedPath("folders").build();

	public static final String APP_BASE_NAME = "org.elvivio.k9ForPureWidget";

	/**
	 * Oldest K-9 for Pure version whose provider gives what the widget reads.
	 */
	public static final String K9_REQ_VERSION = "3.390-109";

	/**
	 * False when the installed K-9 for Pure is older than K9_REQ_VERSION. An app that is not
	 * installed counts as compatible: its absence is reported by the presence check.
	 */
	public static boolean checkK9Version(Context ctx) {
		if (!ENABLE_VERSION_CHECKING)
			return true;

		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(APP_BASE_NAME, 0);
			if (LOGD) Log.d(TAG, "installed version = " + pi.versionName);

			// A null versionName counts as too old. Example: "3.400" against "3.390-109" compares
			// 3 with 3, then 400 with 390, and returns 1, so the app is accepted.
			return pi.versionName != null && compareVersions(pi.versionName, K9_REQ_VERSION) >= 0;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	/**
	 * Tells the user that K-9 for Pure must be updated.
	 */
	public static void showWarningPanelK9(Context ctx) {
		// The message string goes through MessageFormat with K9_REQ_VERSION as its only argument.
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx).setTitle(R.string.common_warning)
				.setMessage(MessageFormat.format(ctx.getString(R.string.conf_warning_k9_version), K9_REQ_VERSION));

		alert.setPositiveButton(R.string.common_ok, null);
		alert.show();
	}

	/**
	 * Compares versions like "3.390-109" number by number; a missing number counts as 0.
	 */
	private static int compareVersions(String v1, String v2) {
		// Splitting on both '.' and '-' turns "3.390-109" into the parts 3, 390 and 109.
		String[] p1 = v1.split("[.-]");
		String[] p2 = v2.split("[.-]");

		// The shorter version is padded with 0. "3.390" against "3.390-109" reaches the third
		// part, 0 is less than 109, and the result is -1.
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			long n1 = i < p1.length ? leadingNumber(p1[i]) : 0;
			long n2 = i < p2.length ? leadingNumber(p2[i]) : 0;
			if (n1 != n2)
				return n1 < n2 ? -1 : 1;
		}

		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end)))
			end++;

		// Only leading digits count. "109b" gives 109, and a part that starts with a non-digit or
		// is empty gives 0.
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}

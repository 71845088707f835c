/*
 * Reports whether a package name is known to the device's package manager, logging each answer; a
 * null name or any failed lookup yields false.
 */
package org.elvivio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class UtilsApplicationChecker {

	private static final boolean LOGD = true;
	private static final String TAG = "UtilsApplicationChecker";

	// verifie if app is installed
	static public boolean isInstalled(final Context ctx, final String pName) {

		boolean ok = false;

		if (pName != null) {
			try {
				PackageInfo pi;
				// Flag 0 asks for no extra details; an unknown name throws, which the catch turns
				// into false.
				pi = ctx.getPackageManager().getPackageInfo(pName, 0);
				if (pi != null) {
					ok = true;
				} else {
					ok = false;
				}
			} catch (Exception e) {
				ok = false;
			}
		}
		if (LOGD)
			Log.d(TAG, "isInstalled = " + pName + " = " + ok);
		return ok;
	}

}

/*
 * Holds the device API level in a lazily created singleton, parsed from the build's SDK string
 * when the instance is first built, and logs it with the model and device names.
 */
package org.elvivio.utils;

import android.os.Build;
import android.util.Log;

public class UtilsSdkVersion {

	private static final boolean LOGD = true;
	private static final String TAG = "UtilsSdkVersion";

	private static UtilsSdkVersion instance;

	private static int mApiLevel;

	public static UtilsSdkVersion getInstance() {
		if (instance == null)
			instance = new UtilsSdkVersion();
		return instance;
	}

	private UtilsSdkVersion() {
		// Fallback of 2 stays if the SDK string cannot be parsed.
		mApiLevel = 2;
		try {
			mApiLevel = Integer.parseInt(Build.VERSION.SDK);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (LOGD)
			Log.d(TAG, "apiLevel = " + mApiLevel);
		if (LOGD)
			Log.d(TAG, "MODEL = " + android.os.Build.MODEL);
		if (LOGD)
			Log.d(TAG, "DEVICE = " + android.os.Build.DEVICE);
	}

	/**
	 * Returns the value fixed by the constructor.
	 */
	public int getVersion() {
		return mApiLevel;
	}

}

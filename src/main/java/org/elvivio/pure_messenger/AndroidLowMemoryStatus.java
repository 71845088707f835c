package org.elvivio.pure_messenger;

import android.app.ActivityManager;
import android.content.Context;

public class AndroidLowMemoryStatus {

	/**
	 * Megabyte count reported until setNow first runs.
	 */
	private long lastLowMemoryPhoneMemory = 50; // by default, consider
												// memory is ok
	private long lastLowMemoryPhoneState = 0;

	/**
	 * Tells whether the phone had low memory recently
	 * 
	 * @return TRUE if in the last 5 minutes the phone had a low memory
	 *         situation
	 */
	public boolean wasOnLowMemory() {
		// The window is 5 * 60 * 1000 = 300000 ms. With the initial state 0, this stays false
		// until setNow is called.
		if ((System.currentTimeMillis() - lastLowMemoryPhoneState) < 5 * 60 * 1000) {
			return true;
		}

		return false;
	}

	public long wasOnLowMemoryCount() {
		return lastLowMemoryPhoneMemory;
	}

	public void setNow(Context ctx) {
		// on low memory signal on phone
		lastLowMemoryPhoneState = System.currentTimeMillis();

		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		// available memory in megabytes
		lastLowMemoryPhoneMemory = (mi.availMem / 1000000L);
	}
}

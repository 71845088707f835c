/*
 * Turns the email-change broadcasts it receives into delayed update requests for UpdateService, at
 * a limited rate. Each onReceive call records its time in static fields, so the rate state is
 * shared by every instance in the process. A call within 150 ms of the previous one is dropped.
 * Otherwise an EMAIL-typed DATABASE_CHANGE intent is armed with a 1 second delay, or with a 30
 * second delay when the last ten calls all fell within 30 seconds.
 */
package org.elvivio.pure_messenger.Providers.Email.k9ForPure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;

// receives email change events and schedules a widget update
public class K9EventsReceiver extends BroadcastReceiver
{
	// number of last call times kept to limit the update rate
	private static final int NB_DIFF = 10;
	private static final String TAG = "EmailConnectorEventsReceiver";
	private static long curTime;
	private static long diffTime;
	private static long lastCall;
	/**
	 * Ring buffer of the last NB_DIFF call times; a slot still at 0 means fewer than NB_DIFF calls
	 * have been seen, and the 30 second limit is then skipped.
	 */
	private static long[] cumulatedDiffTime = new long[NB_DIFF];
	private static int iDiff = 0;

	/**
	 * When true, forces an update and bypasses the 30 second delay; it is cleared at the end of
	 * every onReceive.
	 */
	private static boolean expectUpdate = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "action : " + intent.getAction());

		if (intent.getData() != null)
			Log.d(TAG, "uri : " + intent.getData().toString());

		curTime = System.currentTimeMillis();
		// lastCall starts at 0, so the first call's diffTime is the whole clock value and passes
		// the 150 ms test.
		diffTime = curTime - lastCall;

		// Updated even when the update is skipped, so a steady stream of events under 150 ms apart
		// triggers only the first.
		lastCall = curTime;
		cumulatedDiffTime[iDiff] = curTime;
		int iDiffMax = (iDiff + 1) % NB_DIFF;
		// The next slot holds the time written nine calls ago, so cumDiff spans the last ten
		// calls; e.g. one call every 2 s gives cumDiff 18000 at the tenth call, below 30000, so
		// that refresh is delayed.
		long cumDiff = curTime - cumulatedDiffTime[iDiffMax];

		Log.d(TAG, "onReceive >>> expectUpdate = " + expectUpdate);

		if (diffTime > 150 || expectUpdate) {
			Log.d(TAG, "onReceive >>> ASK UPDATE (diff = " + diffTime + " / expectUpdate = " + expectUpdate + ")");

			Intent action = new Intent(context, UpdateService.class);
			action.setType(Message.MsgType.EMAIL.toString());
			action.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");

			Log.d(TAG, "onReceive >>> iDiff = " + iDiff + " / iDiffMax = " + iDiffMax + " / curTime = " + curTime + " / cumulatedDiffTime[iDiffMax] = " + cumulatedDiffTime[iDiffMax]);
			Log.d(TAG, "onReceive >>> cumDiff = " + cumDiff);

			// limit updates when the last NB_DIFF calls came within 30s
			if (cumDiff < 30 * 1000 && cumulatedDiffTime[iDiffMax] > 0 && !expectUpdate) {
				Log.d(TAG, "onReceive >>> too much updates, delay next widget refresh to 30 seconds");
				UpdateService.armTimerForDelayedUpdate(context, action, 30); // in sec
			} else {
				Log.d(TAG, "onReceive >>> refresh now");
				UpdateService.armTimerForDelayedUpdate(context, action, 1); // in sec
			}
		} else {
			Log.d(TAG, "onReceive >>> AVOID UPDATE (diff = " + diffTime + ")");
		}

		// Advanced only after the check, so the next call writes over the oldest stored time.
		iDiff = (iDiff + 1) % NB_DIFF;
		expectUpdate = false;
	}
}

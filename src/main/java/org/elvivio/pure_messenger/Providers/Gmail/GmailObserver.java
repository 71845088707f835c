package org.elvivio.pure_messenger.Providers.Gmail;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;

/**
 * Will be called when some new Gmail message arrives (or when they are downloaded in the smartphone).
 *
 */

public class GmailObserver extends ContentObserver
{
	/**
	 * Calls are throttled in two ways: a single gap of 150 ms or less drops the call, and bursts
	 * are slowed by the ring buffer below.
	 */
	private static final String TAG = "GmailObserver";
	private static final boolean LOGD = false; // DebugFlag
	private long lastCall;
	private long curTime;
	private long diffTime;

	private static final int NB_DIFF = 5;
	/**
	 * Ring buffer of the last NB_DIFF call times. iDiff is the slot written by the current call.
	 */
	private long cumulatedDiffTime[] = new long[NB_DIFF]; // Used to monitor last updates
	int iDiff = 0; // Tab index for previous var
	
	private boolean expectUpdate = false; // If true then the event will be handled even if it happens faster than expected

	public GmailObserver(Handler handler) 
	{
		super(handler);
	}

	public void setExpectUpdate()
	{
		expectUpdate = true;
	}

	// onChange() is regularly called when any changes occurred in GMAIL DB
	@Override
	public void onChange(boolean selfChange)
	{
		curTime = System.currentTimeMillis();
		diffTime = curTime - lastCall;
		lastCall = curTime;

		cumulatedDiffTime[iDiff] = curTime;
		// The slot after the current one holds the oldest stored time, from four calls back. For
		// example, calls at 0, 5, 10, 15 and 20 s give a cumDiff of 20000 ms.
		int iDiffMax = (iDiff + 1) % NB_DIFF;
		long cumDiff = curTime - cumulatedDiffTime[iDiffMax];
		
		// A change 150 ms or less after the previous one is dropped unless setExpectUpdate() was
		// called first.
		if((diffTime <= 150L) && (expectUpdate == false))
		{
			Log.d(TAG, "onChange >>> AVOID UPDATE (diff = " + diffTime + ")");
		}
		else
		{
			Intent actionIntent = new Intent(UpdateService.getContext(), UpdateService.class);
			actionIntent.setType(Message.MsgType.GMAIL.toString());
			actionIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");

			// A zero entry means fewer than NB_DIFF calls have been seen yet, so no burst delay
			// applies. Five calls inside 30 s defer the refresh by 30 s.
			if(cumDiff < 30000L && ((cumulatedDiffTime[iDiffMax] > 0) && (expectUpdate == false)))
			{
				// Too many changes in a short time: delay the update by 30 seconds so all arrived messages
				// are refreshed in one go instead of several.

				Log.d(TAG, "onChange >>> too much updates, delay next widget refresh to 30 seconds");
				UpdateService.armTimerForDelayedUpdate(UpdateService.getContext(), actionIntent, 30);		
			}
			else
			{
				Log.d(TAG, "onChange >>> refresh now");
				UpdateService.armTimerForDelayedUpdate(UpdateService.getContext(), actionIntent, 1);
			}
		}

		iDiff = (iDiff + 1) % NB_DIFF;
		// expectUpdate covers only the next single change.
		expectUpdate = false;
	}

	/**
	 * Stamps lastCall so that a change within 150 ms after a sync is dropped.
	 */
	public void setLastSync()
	{
		lastCall = System.currentTimeMillis();
	}
}

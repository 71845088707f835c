/*
 * Reacts to call-log changes by asking UpdateService to run a delayed DATABASE_CHANGE update
 * tagged with the CALL message type. The delay depends on the time since the previous onChange()
 * or setLastSync(), and on the one-shot expectUpdate flag.
 */
package org.elvivio.pure_messenger.Providers.Calls;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;

public class CallsObserver extends ContentObserver
{

	private static final String	TAG				= "CallsObserver";
	private static final boolean	DELAYED_UPDATE	= false;
	private boolean				expectUpdate	= false;
	private long				lastCall;
	private long				curTime;
	private long				diffTime;

	public CallsObserver(Handler handler)
	{
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange)
	{
		// Until setLastSync() runs, lastCall is 0, so the first change sees a huge gap and gets
		// the short delay.
		curTime = System.currentTimeMillis();
		diffTime = (curTime - lastCall);
		lastCall = curTime;

		Log.d(TAG, "onChange >>> ASK UPDATE (diff = " + diffTime + " / expectUpdate = " + expectUpdate + ")");

		Intent actionIntent = new Intent(UpdateService.getContext(), UpdateService.class);
		actionIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
		actionIntent.setType(Message.MsgType.CALL.toString());

		// an unexpected change right after the previous one gets a longer delay
		if (diffTime <= 1 && !expectUpdate)
		{
			UpdateService.armTimerForDelayedUpdate(UpdateService.getContext(), actionIntent, 30);
		}
		else
		{
			UpdateService.armTimerForDelayedUpdate(UpdateService.getContext(), actionIntent, 1);
		}

		// The flag covers only the next change, so setExpectUpdate() must be called again before
		// each expected one.
		expectUpdate = false;
	}

	public void setLastSync()
	{
		lastCall = System.currentTimeMillis();

	}

	public void setExpectUpdate()
	{
		expectUpdate = true;

	}
}

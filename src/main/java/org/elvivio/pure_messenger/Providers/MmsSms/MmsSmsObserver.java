package org.elvivio.pure_messenger.Providers.MmsSms;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;

public class MmsSmsObserver extends ContentObserver
{
	private static final boolean DELAYED_UPDATE = false;

	private static final String TAG = "MmsSmsObserver";
	private long lastCall;
	private long curTime;
	private long diffTime;
	private boolean expectUpdate = false; // If true then the event will be handled even if it happens faster than expected

	public MmsSmsObserver(Handler handler) 
	{
		super(handler);
	}
	
	// onChange() is called when any changes occurred in SMS DB.
	// It asks the update service for an update, unless calls come too close together.
	@Override
	public void onChange(boolean selfChange)
	{	
		curTime = System.currentTimeMillis();
		diffTime = curTime - lastCall;
		lastCall = curTime;

		// Only a change within 1 ms of the previous one is dropped, unless setExpectUpdate() was
		// called.
		if((diffTime <= 1L) && (expectUpdate == false))
		{
			Log.d(TAG, "onChange >>> AVOID UPDATE (curTime = " + curTime + " / lastCall = " + (curTime - diffTime) + " / diff = " + diffTime + ")");
		}
		else
		{			
			Log.d(TAG, "onChange >>> ASK UPDATE (diff = " + diffTime + " / expectUpdate = " + expectUpdate + ")");

			Intent actionIntent = new Intent(UpdateService.getContext(), UpdateService.class);
			actionIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
			actionIntent.setType(Message.MsgType.MMS_SMS.toString());

			// Always requests the refresh with a 1-second delay. Unlike GmailObserver, there is no
			// burst handling.
			UpdateService.armTimerForDelayedUpdate(UpdateService.getContext(), actionIntent, 1);
		}

		// expectUpdate applies to one change only.
		expectUpdate = false;
	}
	
	/**
	 * Stamps lastCall so that a change in the same millisecond after a sync is dropped.
	 */
	public void setLastSync()
	{
		lastCall = System.currentTimeMillis();			
	}
	
	public void setExpectUpdate()
	{
		expectUpdate = true;
	}
}

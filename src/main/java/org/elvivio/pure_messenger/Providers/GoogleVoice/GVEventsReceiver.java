/*
 * Broadcast receiver that only logs the action of each intent it receives and, when the intent
 * carries a data URI, logs that URI too.
 */
package org.elvivio.pure_messenger.Providers.GoogleVoice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GVEventsReceiver extends BroadcastReceiver
{
	private static final String TAG = "GVEventsReceiver";

	@Override
	public void onReceive(Context context, Intent intent_p)
	{
		Log.d(TAG, "!!!!!!!!!!!!!!!!!! action : " + intent_p.getAction());
		
		if(intent_p.getData() != null)
		{
			Log.d(TAG, "uri : " + intent_p.getData().toString());
		}
	}
}

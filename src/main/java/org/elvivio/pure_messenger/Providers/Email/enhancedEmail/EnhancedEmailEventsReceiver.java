/*
 * Receives broadcasts from the external mail app and turns them into delayed DATABASE_CHANGE
 * requests to UpdateService for email, damping bursts. The static fields persist across receiver
 * instances in the process. An event arriving within 150 ms of the previous one is dropped. A
 * ten-slot ring of timestamps detects ten events within 30 seconds; in that case the refresh is
 * pushed out to 30 seconds instead of 1.
 */
package org.elvivio.pure_messenger.Providers.Email.enhancedEmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;

public class EnhancedEmailEventsReceiver extends BroadcastReceiver
{
    private final static String TAG = "EnhancedEmailEventsReceiver";

    private static long lastCall = 0;
    private static long curTime = 0;
    private static long diffTime = 0;
    private final static int NB_DIFF = 10;
    /**
     * Ring buffer of the last NB_DIFF event times. A slot still holding 0 means fewer than ten
     * events have been seen, and that case never triggers the 30-second delay.
     */
    private static long[] cumulatedDiffTime = new long[NB_DIFF];
    private static int iDiff = 0;

    private static boolean expectUpdate = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "action : " + intent.getAction());

        if(intent.getData() != null)
            Log.d(TAG, "uri : " + intent.getData().toString());

        curTime = System.currentTimeMillis();
        diffTime = (curTime - lastCall);
        lastCall = curTime;

        cumulatedDiffTime[iDiff] = curTime;
        int iDiffMax = (iDiff + 1) % NB_DIFF;
        // The next slot holds the time written nine calls ago, so cumDiff spans the last ten
        // events. For example, ten events spread over 25 s give 25000 ms, which is under 30000, so
        // the refresh is delayed.
        long cumDiff = curTime - cumulatedDiffTime[iDiffMax];

        Log.d(TAG, "onReceive >>> expectUpdate = " + expectUpdate);

        // The first event always passes, since lastCall starts at 0 and diffTime is then the whole
        // current time.
        if(diffTime <= 150 && expectUpdate == false)
        {
            Log.d(TAG, "onReceive >>> AVOID UPDATE "  + "(diff = " + diffTime + ")");
        }
        else
        {
            Log.d(TAG, "onReceive >>> ASK UPDATE "  + "(diff = " + diffTime + " / expectUpdate = " + expectUpdate + ")");

            Intent actionIntent = new Intent(context, UpdateService.class);
            actionIntent.setType(Message.MsgType.EMAIL.toString());
            actionIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");

            Log.d(TAG, "onReceive >>> iDiff = " + iDiff + " / iDiffMax = " + iDiffMax + " / curTime = " + curTime + " / cumulatedDiffTime[iDiffMax] = " + cumulatedDiffTime[iDiffMax]);
            Log.d(TAG, "onReceive >>> cumDiff = " + cumDiff);

            if(cumDiff < 30000 && cumulatedDiffTime[iDiffMax] > 0 && expectUpdate == false)
            {
                Log.d(TAG, "onReceive >>> too much updates, delay next widget refresh to 30 seconds");
                UpdateService.armTimerForDelayedUpdate(context, actionIntent, 30);
            }
            else
            {
                Log.d(TAG, "onReceive >>> refresh now");
                UpdateService.armTimerForDelayedUpdate(context, actionIntent, 1);
            }
        }

        iDiff = (iDiff + 1) % NB_DIFF;

        // expectUpdate applies to one event only, because it is cleared after every call.
        expectUpdate = false;
    }
}

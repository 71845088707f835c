/*
 * Reacts to broadcasts from the email connector by asking UpdateService, through a delayed timer,
 * to refresh email data. All state is static, so it survives across receiver instances: the time
 * of the previous call filters near-duplicate broadcasts, and a ring of the last ten call times
 * detects bursts, which get a delay of 30 instead of 1.
 */
package org.elvivio.pure_messenger.Providers.Email.emailConnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;

public class EmailConnectorEventsReceiver extends BroadcastReceiver
{
    private static final int NB_DIFF = 10;
    private final static String TAG = "EmailConnectorEventsReceiver";

    /**
     * Ring buffer of the last NB_DIFF receive times, written at iDiff; slots hold 0 until the ring
     * has wrapped once, which the > 0 test below uses to skip the burst check early on.
     */
    private static long[] cumulatedDiffTime = new long[NB_DIFF];
    private static long lastCall, curTime, diffTime; // tricky check for
                                                     // duplicated broadcasts
    private static int iDiff = 0;

    private static boolean expectUpdate = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "action : " + intent.getAction());
        if (intent.getData() != null)
            Log.d(TAG, "uri : " + intent.getData().toString());

        // check the time elapsed since previous update
        curTime = System.currentTimeMillis();
        diffTime = (curTime - lastCall);
        lastCall = curTime;

        cumulatedDiffTime[iDiff] = curTime;
        // The slot after iDiff holds the oldest stored time, from nine calls earlier, so cumDiff
        // spans the last ten broadcasts. Example: calls every 3 s from t to t+27 s give cumDiff =
        // 27000, under 30000, so the refresh is delayed by 30.
        int iDiffMax = (iDiff + 1) % NB_DIFF;
        long cumDiff = curTime - cumulatedDiffTime[iDiffMax];

        Log.d(TAG, "onReceive >>> expectUpdate = " + expectUpdate);

        // check for duplicates broadcasts sent
        if (diffTime <= 150 && expectUpdate == false)
        {
            Log.d(TAG, "onReceive >>> AVOID UPDATE (diff = " + diffTime + ")");
        }
        else
        {
            Log.d(TAG, "onReceive >>> ASK UPDATE (diff = " + diffTime + " / expectUpdate = " + expectUpdate + ")");

            Intent actionIntent = new Intent(context, UpdateService.class);
            actionIntent.setType(Message.MsgType.EMAIL.toString());
            actionIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");

            Log.d(TAG, "onReceive >>> iDiff = " + iDiff + " / iDiffMax = " + iDiffMax + " / curTime = " + curTime  + " / cumulatedDiffTime[iDiffMax] = " + cumulatedDiffTime[iDiffMax]);
            Log.d(TAG, "onReceive >>> cumDiff = " + cumDiff);

            if (cumDiff < 30 * 1000L && cumulatedDiffTime[iDiffMax] > 0 && expectUpdate == false)
            {
                // 10 updates in less than 30 seconds
                Log.d(TAG, "onReceive >>> too much updates, delay next widget refresh to 30 seconds");

                UpdateService.armTimerForDelayedUpdate(context, actionIntent, 30);
            }
            else
            {
                Log.d(TAG, "onReceive >>> refresh now");
                UpdateService.armTimerForDelayedUpdate(context, actionIntent, 1);
            }

        }

        // The index advances and the time is recorded even for dropped broadcasts, so duplicates
        // still count toward the burst check.
        iDiff = (iDiff + 1) % NB_DIFF;
        expectUpdate = false;
    }
}

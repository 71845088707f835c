/*
 * Receives AquaMail broadcasts and asks UpdateService to refresh email data, dropping or delaying
 * events that arrive in bursts. Each call stores its time. A call within 150 ms of the previous
 * one is ignored unless expectUpdate is set. A ten-slot ring of call times spots floods: if ten
 * events fell within 30 seconds, the refresh is scheduled after 30 seconds instead of 1. All of
 * this state is static, so it is shared by every receiver instance in the process.
 */
package org.elvivio.pure_messenger.Providers.Email.aquamail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;

public class AquaEventsReceiver extends BroadcastReceiver {

    /**
     * Starts at 0, so the first diffTime equals the current epoch milliseconds and always passes
     * the 150 ms test.
     */
    private static long lastCall;
    private static long curTime, diffTime;
    private static final String TAG = "AquaEventsReceiver";
    private static final int NB_DIFF = 10;
    /**
     * Holds call timestamps, not differences; a slot still at 0 has not been filled yet.
     */
    private static long[] cumulatedDiffTime = new long[NB_DIFF];
    private static int iDiff = 0;
    /**
     * Forces a refresh even for a rapid event and skips the flood delay; cleared at the end of
     * each call.
     */
    private static boolean expectUpdate = false;

    public AquaEventsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        android.util.Log.d(TAG, "action : " + intent.getAction());
        if (intent.getData() != null) {
            Log.d(TAG, "uri : " + intent.getData().toString());
        }
        curTime = System.currentTimeMillis();
        diffTime = curTime - lastCall;
        lastCall = curTime;

        // ring buffer of the last NB_DIFF call times, used to detect bursts of events
        cumulatedDiffTime[iDiff] = curTime;
        // The next slot holds the time from nine calls back, so cumDiff spans the last ten events.
        // E.g. iDiff 9 gives iDiffMax 0.
        int iDiffMax = (iDiff + 1) % NB_DIFF;
        long cumDiff = curTime - cumulatedDiffTime[iDiffMax];
        Log.d(TAG, "onReceive >>> expectUpdate = " + expectUpdate);


        if (diffTime > 150L || expectUpdate) {
            Log.d(TAG, "onReceive >>> ASK UPDATE (diff = " + diffTime + " / expectUpdate = " + expectUpdate + ")");
            Intent actionIntent = new Intent(context, UpdateService.class);
            actionIntent.setType(Message.MsgType.EMAIL.toString());
            actionIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
            Log.d(TAG, "onReceive >>> "
                    + "iDiff = " + iDiff +
                    " / iDiffMax = " + iDiffMax +
                    " / curTime = " + curTime +
                    " / cumulatedDiffTime[iDiffMax] = " + cumulatedDiffTime[iDiffMax]);
            Log.d(TAG, "onReceive >>> cumDiff = " + cumDiff);
            // The > 0 check stops a flood verdict before ten calls have filled the ring, since an
            // empty slot would make cumDiff the full current time.
            if (cumDiff < 30000L && cumulatedDiffTime[iDiffMax] > 0 && !expectUpdate) {
                Log.d(TAG, "onReceive >>> too much updates, delay next widget refresh to 30 seconds");
                UpdateService.armTimerForDelayedUpdate(context, actionIntent, 30);
            } else {
                Log.d(TAG, "onReceive >>> refresh now");
                UpdateService.armTimerForDelayedUpdate(context, actionIntent, 1);
            }

        } else {
            Log.d(TAG, "onReceive >>> AVOID UPDATE (diff = " + diffTime + ")");
        }

        // Advanced only after the current slot has been written and compared.
        iDiff = (iDiff+1) % NB_DIFF;
        expectUpdate = false; // only valid for one call

    }
}

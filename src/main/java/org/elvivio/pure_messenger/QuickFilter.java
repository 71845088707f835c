/*
 * Loads one app-widget row's provider switches and its quick-filter mode and status through the
 * ContentResolver at construction. A caller then advances the status, and the new status is
 * written back to the same row. In message-type mode the status is an MsgType ordinal or -1.
 * pushToNextStatus moves to the next enabled provider after the current one, reaches -1 after the
 * last one, and from -1 starts again at ordinal 0.
 */
package org.elvivio.pure_messenger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.elvivio.pure_messenger.DataModel.Message.MsgType;

public class QuickFilter {
    private final static String TAG  = "QuickFilter";
    private final static boolean LOGD = false;

    private Context mCtx;
    private Uri mWidgetDbUri;
    private int mAppWidgetId;

    /**
     * These defaults stay in place when the query returns null or no row.
     */
    private int mEnableSms = 1;
    private int mEnableMms = 1;
    private int mEnableCalls = 1;
    private int mEnableGmail = 1;
    private int mEnableEmail = 0;
    private int mEnableFacebook = 0;
    private int mEnableTwitter = 0;


    private int mQuickFilterMode = 0;
    private int mQuickFilterStatus  = 0;

    public QuickFilter(Context ctx, Uri widgetDbUri){
        mCtx = ctx;
        mWidgetDbUri = widgetDbUri;
        // The widget id is the numeric last segment of the URI; a non-numeric segment makes
        // parseInt throw.
        mAppWidgetId = Integer.parseInt(widgetDbUri.getLastPathSegment());

        readConfig();
    }

    private void readConfig(){

        ContentResolver resolver = mCtx.getContentResolver();
        Cursor cursor = null;

        try{
            cursor = resolver.query(mWidgetDbUri, null, null, null, null);

            // Only the first row is read, and the finally block closes the cursor even if a column
            // read throws.
            if ((cursor != null) && (cursor.moveToFirst())){
                mEnableGmail = cursor.getInt(cursor.getColumnIndex("enable_gmail"));
                mEnableEmail = cursor.getInt(cursor.getColumnIndex("enable_pop"));
                mEnableSms = cursor.getInt(cursor.getColumnIndex("enable_sms"));
                mEnableMms = cursor.getInt(cursor.getColumnIndex("enable_mms"));
                mEnableCalls = cursor.getInt(cursor.getColumnIndex("enable_calls"));
                mEnableFacebook = cursor.getInt(cursor.getColumnIndex("enable_facebook"));
                mEnableTwitter = cursor.getInt(cursor.getColumnIndex("enable_twitter"));
                mQuickFilterMode = cursor.getInt(cursor.getColumnIndex("quick_filter_mode"));
                mQuickFilterStatus = cursor.getInt(cursor.getColumnIndex("quick_filter_status"));
            }
        }finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public int pushToNextStatus(){
        // mode 0 leaves the status unchanged
        if (mQuickFilterMode != AppWidgetDatabase.AppWidgetsColumns.QUICK_FILTER_MODE_DISABLED){
            // mode 2 toggles the status between 0 and 1
            if (mQuickFilterMode == AppWidgetDatabase.AppWidgetsColumns.QUICK_FILTER_MODE_UNREAD){
                if (mQuickFilterStatus == 0)
                    mQuickFilterStatus = 1;
                else
                if (mQuickFilterStatus == 1)
                    mQuickFilterStatus = 0;
            }else
            // mode 1 cycles through the enabled providers
            if (mQuickFilterMode == AppWidgetDatabase.AppWidgetsColumns.QUICK_FILTER_MODE_MSG_TYPE){
                mQuickFilterStatus = getNextProviderEnabled(mQuickFilterStatus);
            }
        }


        // update the database
        ContentValues values = new ContentValues();
        // The status is written on every call, even when the mode leaves it unchanged.
        values.put("_id", mAppWidgetId);
        values.put("quick_filter_status", mQuickFilterStatus);

        // Update the existing widget instance.
        ContentResolver resolver = mCtx.getContentResolver();
        resolver.update(mWidgetDbUri, values, null, null);

        return mQuickFilterStatus;
    }


    /**
     *
     * @param currentMsgType ordinal of the current message type
     * @return ordinal of the next enabled provider, -1 when none is found or at the end of the list
     */
    private int getNextProviderEnabled(int currentMsgType){

        // On the last ordinal the result is -1 at once, so the next call starts again from ordinal
        // 0.
        if (currentMsgType == MsgType.values().length - 1) {
            return -1;
        }else{
            // The scan goes up from currentMsgType + 1 and stops at the last ordinal because of
            // the check below, so it never wraps; from -1 it covers ordinals 0 to length-2.
            // Example with 7 types and current 2: ordinals 3, 4, 5 and 6 are tried, and if 6 is
            // disabled the result is -1.
            for (int i = currentMsgType + 1; i < MsgType.values().length + currentMsgType; i++){
                int ordinal = i % MsgType.values().length;

                boolean enabled = isProviderEnabled(MsgType.values()[ordinal]);

                if (enabled)
                    return i % MsgType.values().length;

                if (ordinal == MsgType.values().length - 1)
                    return -1;
            }
        }

        return  -1;
    }

    private boolean isProviderEnabled(MsgType msgType){
        boolean enabled = true;

        if (msgType.equals(MsgType.GMAIL)){
            enabled = (mEnableGmail == 1);
        }else
        if (msgType.equals(MsgType.EMAIL)){
            enabled = (mEnableEmail == 1);
        }else
        if (msgType.equals(MsgType.MMS_SMS)){
            // The combined SMS/MMS provider counts as enabled when either of its two switches is
            // 1.
            enabled = ((mEnableSms == 1) || (mEnableMms == 1));
        }else
        if (msgType.equals(MsgType.CALL)){
            enabled = (mEnableCalls == 1);
        }else
        if (msgType.equals(MsgType.FACEBOOK)){
            enabled = (mEnableFacebook == 1);
        }else
        if (msgType.equals(MsgType.TWITTER)){
            enabled = (mEnableTwitter == 1);
        }else {
            // Any other type, such as NONE, is never enabled, so the cycle passes over it.
            enabled = false;
        }

        return enabled;
    }
}

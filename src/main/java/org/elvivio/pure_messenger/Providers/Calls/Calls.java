/*
 * Acts on single calls of the phone's call log by id. Hiding a call writes to the app's own
 * hidden-calls table and leaves the log alone, while marking it read updates the call-log row
 * itself.
 */
package org.elvivio.pure_messenger.Providers.Calls;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.elvivio.pure_messenger.AppWidgetDatabase;

public class Calls
{
	public static class CallsColumns
	{
		/**
		 * The phone's call log (CallLog.Calls.CONTENT_URI), the URI UpdateService observes.
		 */
		public static final Uri    CONTENT_CALLS_URI                           = Uri.parse("content://call_log/calls");

		/**
		 * 1 while the call has not been seen; CallsMessagesLister lists it as unread.
		 */
		public static final String NEW                                         = "new";
	}

	/**
	 * delete a call: the call log is left as it is, the call id goes into the hidden_calls table,
	 * whose ids CallsMessagesLister leaves out (until clearHiddenCalls)
	 * @param context context
	 * @param id      The call-log id of the call to hide
	 */
	public static void delete(Context context, long id)
	{
		ContentValues cv = new ContentValues();
		// Only the id is stored; nothing else about the call is copied into the hidden table.
		cv.put(AppWidgetDatabase.CallMsgColumns._ID, id);
		context.getContentResolver().insert(AppWidgetDatabase.AppWidgets.CONTENT_HIDDEN_CALLS_URI, cv);
	}

	/**
	 * mark a call as seen in the call log
	 * @param context context
	 * @param id      The call-log id of the call
	 */
	public static void markAsRead(Context context, long id)
	{
		// Adds the id as one path segment, so id 42 gives .../calls/42 and the update touches only
		// that row.
		Uri uri = CallsColumns.CONTENT_CALLS_URI.buildUpon().appendPath(Long.toString(id)).build();

		ContentValues cv = new ContentValues();
		// 0 is the seen value of the column in which 1 marks an unseen call.
		cv.put(CallsColumns.NEW, 0);
		context.getContentResolver().update(uri, cv, null, null);
	}
}

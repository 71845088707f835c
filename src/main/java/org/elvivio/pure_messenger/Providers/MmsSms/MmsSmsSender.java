/*
 * Records an SMS that the app has already sent in the system SMS store's sent box, so the send
 * shows up in that number's conversation. It joins the sent parts into one body, fills the thread
 * when it can find one, and inserts a single row marked as read.
 */
package org.elvivio.pure_messenger.Providers.MmsSms;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class MmsSmsSender
{
	private static final boolean LOGD = false;
	private final static String TAG = "MmsSmsSender";

	public static final Uri    SMS_CONTENT_SENT                            = Uri.withAppendedPath(MmsSms.SMS_CONTENT, "sent");

	/**
	 * Records a sent SMS in the sent box of the system SMS store, so that it shows in the
	 * conversation. The parts come from SmsManager.divideMessage and are stored as one message.
	 *
	 * @param context  Context
	 * @param parts    The parts that were sent
	 * @param number   The recipient
	 * @param threadId The conversation thread, 0 if unknown (then it is looked up from the number)
	 */
	public static void addMessages(Context context, ArrayList<String> parts, String number, long threadId)
	{
		// Zero means unknown. When the lookup also gives no positive id, the row is inserted
		// without a thread id below.
		if (threadId == 0)
		{
			threadId = MmsSms.findThreadIdFromAddress(context, number);
		}

		StringBuilder body = new StringBuilder();
		// Parts are joined with no separator, since divideMessage only splits the text.
		for (String part : parts)
		{
			body.append(part);
		}

		ContentValues cv = new ContentValues();
		cv.put(MmsSms.TextBasedSmsColumns.ADDRESS, number);
		cv.put(MmsSms.TextBasedSmsColumns.BODY, body.toString());
		cv.put(MmsSms.TextBasedSmsColumns.DATE, System.currentTimeMillis());
		// Marked read so the app's own send does not count as a new message.
		cv.put(MmsSms.TextBasedSmsColumns.READ, 1);
		cv.put(MmsSms.TextBasedSmsColumns.TYPE, MmsSms.TextBasedSmsColumns.MESSAGE_TYPE_SENT);
		// No delivery report is asked for when sending.
		cv.put(MmsSms.TextBasedSmsColumns.STATUS, MmsSms.TextBasedSmsColumns.STATUS_NONE);
		// Zero or a negative id leaves THREAD_ID out of the row.
		if (threadId > 0)
		{
			cv.put(MmsSms.TextBasedSmsColumns.THREAD_ID, threadId);
		}

		Uri uri = context.getContentResolver().insert(SMS_CONTENT_SENT, cv);
		if (LOGD) Log.d(TAG, "sent SMS recorded: " + uri + " (thread " + threadId + ")");
	}
}

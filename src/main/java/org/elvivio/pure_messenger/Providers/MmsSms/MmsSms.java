package org.elvivio.pure_messenger.Providers.MmsSms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import org.elvivio.pure_messenger.DataModel.Message;

public class MmsSms 
{
	/**
	 * The value is used as stated here; nothing in this file relies on it.
	 */
	public static final int MESSAGE_MAX_SIZE = 160;
	public static final String APP_CLASS_NAME = "com.android.mms";
	public static final String APP_CONV_ACTIVITY = "com.android.mms.ui.ConversationList";
	public static final String APP_MMS_SENT_CLASS_NAME = "com.android.mms.transaction.SmsReceiver";

	/**
	 * Content URIs for querying the system's SMS / MMS databases
	 */
	public static final Uri    SMS_CONTENT_INBOX 							= Uri.parse("content://sms/inbox");
	public static final Uri    MMS_CONTENT_INBOX 							= Uri.parse("content://mms/inbox");
	public static final Uri    SMS_CONTENT                                 = Uri.parse("content://sms");
	public static final Uri    MMS_CONTENT                                 = Uri.parse("content://mms");
	public static final Uri    CONTENT_CONVERSATIONS_URI                   = Uri.parse("content://mms-sms/conversations/");
	public static final Uri    MMS_SMS_CONTENT_URI                         = Uri.parse("content://mms-sms/");
	/**
	 * Queried with a "recipient" parameter by findThreadIdFromAddress.
	 */
	public static final Uri    THREAD_ID_CONTENT_URI                       = Uri.withAppendedPath(MmsSms.MMS_SMS_CONTENT_URI, "threadID");
	public static final Uri    CONVERSATION_ID_CONTENT_URI                 = Uri.withAppendedPath(MmsSms.MMS_SMS_CONTENT_URI, "conversations");

	public interface TextBasedMmsPartColumns
	{
		public static final String ID                                      = "_id";
		public static final String DATA                                    = "_data";
		public static final String TEXT                                    = "text";
		/**
		 * The MMS part table uses "ct" for the content type, unlike "ct_t" in TextBasedSmsColumns.
		 */
		public static final String CONTENT_TYPE                            = "ct";
	}

	public interface TextBasedSmsColumns
	{
		public static final String ADDRESS                                 = "address";
		/**
		 * PERSON_ID below names this same "person" column.
		 */
		public static final String PERSON                                  = "person";
		public static final String DATE                                    = "date";
		public static final String CONTENT_TYPE                            = "ct_t";
		public static final String PROTOCOL                                = "protocol";
		public static final String READ                                    = "read";
		public static final String STATUS                                  = "status";
		public static final String TYPE                                    = "type";
		public static final String REPLY_PATH_PRESENT                      = "reply_path_present";
		public static final String SUBJECT                                 = "subject";
		public static final String BODY                                    = "body";
		public static final String SERVICE_CENTER                          = "service_center";
		public static final String THREAD_ID                               = "thread_id";
		
		/**
		 * The column item name of Person ID. This column is read-only.
		 * 
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String PERSON_ID                               = "person";
		
	    /**
	     * The type of messages, used in the <code>'type'</code> column.
	     */
	    public static final int MESSAGE_TYPE_ALL    = 0;
	    /**
	     * Values stored in the 'type' column. MESSAGE_TYPE_ALL is only a query value, not a stored
	     * type.
	     */
	    public static final int MESSAGE_TYPE_INBOX  = 1;
	    public static final int MESSAGE_TYPE_SENT   = 2;
	    public static final int MESSAGE_TYPE_DRAFT  = 3;
	    public static final int MESSAGE_TYPE_OUTBOX = 4;
	    public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
	    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later
	    
	    /**
	     * The status of the message, used in the <code>'status'</code> column.
	     */
	    public static final int STATUS_NONE     = -1;
	    /**
	     * STATUS_NONE is negative and the others are 0, 64 and 128.
	     */
	    public static final int STATUS_COMPLETE = 0;
	    public static final int STATUS_PENDING  = 64;
	    public static final int STATUS_FAILED   = 128;
	}
	
	/**
	 * delete a message (SMS/MMS)
	 * @param context context
	 * @param id       The SMS/MMS id associated to the message to delete
	 * @param msgSubType SMS / MMS
	 */
	public static void delete(Context context, long id, Message.MsgSubType msgSubType)
	{
		Uri uri = null;

		// Any subtype other than MMS uses the SMS table. A null msgSubType throws a
		// NullPointerException here.
		if(msgSubType.equals(Message.MsgSubType.MMS))
		{
			uri = MMS_CONTENT.buildUpon().appendPath(Long.toString(id)).build();
		}
		else
		{
			uri = SMS_CONTENT.buildUpon().appendPath(Long.toString(id)).build();
		}

		// With no selection, only the row addressed by the URI is deleted.
		context.getContentResolver().delete(uri, null, null);
	}

	/**
	 * mark a message (SMS of MMS) as is has been read
	 * @param context context
	 * @param id The message identifier
	 * @param msgSubType SMS / MMS
	 */
	public static void markAsRead(Context context, long id, Message.MsgSubType msgSubType)
	{
		Uri uri = null;

		if(msgSubType.equals(Message.MsgSubType.MMS))
		{
			uri = MMS_CONTENT.buildUpon().appendPath(Long.toString(id)).build();
		}
		else
		{
			uri = SMS_CONTENT.buildUpon().appendPath(Long.toString(id)).build();
		}

		ContentValues cv = new ContentValues();
		// READ = 1 marks the message read. MmsSmsMessagesLister treats read == 0 as unread.
		cv.put(MmsSms.TextBasedSmsColumns.READ, 1);
		context.getContentResolver().update(uri, cv, null, null);
	}
	
	/**
	 * Find a thread-id for a recipient. If no thread exist with this
	 * recipient, returns 0.
	 *
	 * @param context The context
	 * @param address The recipient to find a thread for.
	 */
	public static long findThreadIdFromAddress(Context context, String address)
	{
		String THREAD_RECIPIENT_QUERY = "recipient";

		// A null address returns 0 without querying, the same result as "no thread".
		if (address == null)
		{
			return 0;
		}

		long threadId = 0;

		Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();
		uriBuilder.appendQueryParameter(THREAD_RECIPIENT_QUERY, address);
		Uri uri = uriBuilder.build();

		// The query may return null. Only the _ID of the first row is used.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID}, null, null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					threadId = cursor.getLong(0);
				}
			}
			finally
			{
				// Closed in finally, so the cursor is released even if getLong throws.
				cursor.close();
			}
		}

		return threadId;
	}
}

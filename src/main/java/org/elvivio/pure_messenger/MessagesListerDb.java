package org.elvivio.pure_messenger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.elvivio.pure_messenger.AppWidgetDatabase.AppWidgets;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgSubType;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.Providers.Calls.Calls;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Facebook.Facebook;
import org.elvivio.pure_messenger.Providers.Gmail.Gmail;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSms;
import org.elvivio.pure_messenger.Providers.Twitter.Twitter;
import org.elvivio.utils.Pair;

/**
 * Every method is static synchronized on this class, so the database calls and the unread-count
 * map are serialized within the process. All messages live in one table behind
 * AppWidgets.CONTENT_MAIN_MSGS_URI. A row is matched to a widget when its widget_ids text, with a
 * comma put before it, contains that widget's db id between two commas.
 */
public class MessagesListerDb
{
	private static final String TAG = "MessagesListerDb";
	private final static boolean LOGD = false;
	
	/**
	 * Last unread count per widget db id, kept only in memory. Reading an id that was never set
	 * gives 0.
	 */
	private static HashMap<Integer, Integer> hmPreviousUnreadCount = new HashMap<Integer, Integer>();
	
	/**
	 * Adds the msg.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param msg
	 *            the msg
	 */
	public synchronized static void addMsg(Context ctx, int widgetDbId, Message msg)
	{
		msg.putToDb(ctx,widgetDbId);
	}
	
	/**
	 * Removes the msg.
	 * 
	 * @param ctx the ctx
	 * @param widgetDbId ID in the widget db to finally know to what widget the msg belongs
	 * @param msgKey the msg key
	 * 
	 * @return 1 if deleted
	 */
	public synchronized static int removeMsg(Context ctx, int widgetDbId, String msgKey)
	{
		Log.d(TAG, "["+widgetDbId+"] removeMsg : "+msgKey);
		
		int ret = -1;
		
		ContentResolver contentResolver = ctx.getContentResolver();
        // Quotes in the key are escaped so it stays inside the SQL string literal
        ret = contentResolver.delete(AppWidgets.CONTENT_MAIN_MSGS_URI, "_id = '"+String.valueOf(msgKey).replace("'", "''")+"'", null);
		
		return ret;
	}
	
	/**
	 * Removes a list of messages.
	 * 
	 * @param ctx the ctx
	 * @param widgetDbId ID in the widget db to finally know to what widget the msg belongs
	 * @param listOfMsgId the msg keys
	 * 
	 * @return The count of messages deleted
	 */
	public synchronized static int removeListMsg(Context ctx, int widgetDbId, String[] listOfMsgId)
	{
		Log.d(TAG, "["+widgetDbId+"] removeListMsg : "+listOfMsgId.length);
		
		int ret = 0;
		
		ContentResolver contentResolver = ctx.getContentResolver();
		
		String whereStr = "";
		
		// Building the where query with all messages id's in the list
		for (String msgId : listOfMsgId)
		{
			// Add "or if there are already other messages in the list
			if (!whereStr.equals(""))
				whereStr += " OR ";
			
			// Each key is quoted and its quotes doubled, as in removeMsg. For example, keys a and
			// b'c give "_id = 'a' OR _id = 'b''c'".
			whereStr += "_id = '"+String.valueOf(msgId).replace("'", "''")+"'";
		}
		
		// No key: nothing to delete (an empty where would delete every row)
		if (whereStr.equals(""))
			return ret;
		
		// Deletion of all messages
        ret = contentResolver.delete(AppWidgets.CONTENT_MAIN_MSGS_URI, whereStr, null);
        
        Log.d(TAG, "["+widgetDbId+"] >> remove count = "+ret);
		
		return ret;
	}
	
	/**
	 * Removes all msg.
	 * 
	 * @param ctx
	 *            the ctx
	 * @return the int
	 */
	public synchronized static int removeAllMsg(Context ctx)
	{
		Log.d(TAG, "removeAllMsg");
		int ret = -1;

		ContentResolver contentResolver = ctx.getContentResolver();
		ret = contentResolver.delete(AppWidgets.CONTENT_MAIN_MSGS_URI, null, null);

		return ret;
	}
	
	/**
	 * Removes all msgs from a certain MsgType.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param msgType
	 *            the msg type
	 * 
	 * @return the number of messages deleted
	 */
	public synchronized static int removeMsgFromType(Context ctx, int widgetDbId, MsgType msgType, MsgSubType msgSubType)
	{
		Log.d(TAG, "["+widgetDbId+"] removeMsgFromType : "+msgType+" / "+msgSubType);
		int ret = -1;
		
		// Types are stored as enum ordinals, so reordering MsgType or MsgSubType changes which
		// stored rows match. widgetDbId only goes to the log, so matching rows of every widget are
		// removed. A null msgSubType removes every subtype of the type.
		String messagesSelectionWhereQuery = "type = '"+msgType.ordinal()+"'";

		// Ok also by the subType msWhereQuery
		if (msgSubType != null)
			messagesSelectionWhereQuery += " AND sub_type = '"+msgSubType.ordinal()+"'";

		
		// Need to delete from the AppWidget database table all messages having the corresponding msg type
		ContentResolver contentResolver = ctx.getContentResolver();
        ret = contentResolver.delete(AppWidgets.CONTENT_MAIN_MSGS_URI, messagesSelectionWhereQuery, null);
        
        Log.d(TAG, "["+widgetDbId+"] removeMsgFromType : count = "+ret);

		return ret;
	}
	
	/**
	 * Checks for msg.
	 * 
	 * @param ctx
	 *            the ctx
	 * @return true, if successful
	 */
	public synchronized static boolean hasMsg(Context ctx, int idWidgetDb)
	{
		int cMsg = 0;

		try
		{
			// A failed query or a null cursor is logged and reported as false.
			Cursor curs = ctx.getContentResolver().query(AppWidgets.CONTENT_MAIN_MSGS_URI, null, "(',' || widget_ids LIKE '%," + idWidgetDb + ",%')", null, null);
			if (curs != null)
			{
				cMsg = curs.getCount();
				curs.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Log.d(TAG, "["+idWidgetDb+"] hasMsg = "+(cMsg > 0));

		return (cMsg > 0);
	}
	
	/**
	 * Return the number of messages currently in the widget context.
	 * 
	 * @param ctx Context required
	 * @param idWidgetDb ID in the widget database
	 * 
	 * @return the number of messages currently in the widget context
	 * 
	 */
	public synchronized static int getMsgCount(Context ctx, int idWidgetDb)
	{
		int cMsg = 0;

		try
		{
			// A failed query or a null cursor is logged and counted as 0.
			Cursor curs = ctx.getContentResolver().query(AppWidgets.CONTENT_MAIN_MSGS_URI, null, "(',' || widget_ids LIKE '%," + idWidgetDb + ",%')", null, null);
			if (curs != null)
			{
				cMsg = curs.getCount();
				curs.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cMsg;
	}

	
	/**
	 * Gets the msg from id key directly querying in the AppWidget database with WHERE id key = ...
	 * 
	 * @param ctx Context required
	 * @param idWidgetDb ID in the widget database
	 * @param msgIdKey_p the msg id key
	 * @return the msg from id key
	 */
	public synchronized static Message getMsgFromMsgIdKey(Context ctx, int idWidgetDb, String msgIdKey_p)
	{
		Log.d(TAG, "["+idWidgetDb+"] getMsgFromMsgIdKey = "+msgIdKey_p);
		
		Message msg = new Message().buildFromDb(ctx, idWidgetDb, msgIdKey_p);
		
		return msg;
	}
	
	/**
	 * Gets a message directly querying in the AppWidget database with WHERE id key = ...
	 * 
	 * @param ctx Context required
	 * @param msgIdKey_p the msg id key
	 * @return the msg from id key
	 */
	public synchronized static Message getMsgFromMsgIdKey(Context ctx, String msgIdKey_p)
	{
		Log.d(TAG, "getMsgFromMsgIdKey = "+msgIdKey_p);
		
		Message msg = new Message().buildFromDb(ctx, -1L, msgIdKey_p);
		
		return msg;
	}
	

	/**
	 * Gets the msg from msg position by querying the AppWidget database and selecting the correct msg with its position.
	 * 
	 * @param ctx Context required
	 * @param widgetDbId ID in the widget database
	 * 
	 * @return Msg found at position in param
	 */
	public synchronized static Message getMsgFromMsgPosition(Context ctx, int widgetDbId, int pos)
	{
		Log.d(TAG, "["+widgetDbId+"] getMsgFromMsgPosition = "+pos);
		
		Message newMsg =  new Message().buildFromDb(ctx, widgetDbId, pos);

		return newMsg;
	}
	
	/**
	 * Gets a message from its position in the widget or with its msg id key if up to date version
	 * 
	 * @param ctx Context required
	 * @param widgetDbId ID in the widget database
	 * @param msgPosition Position of the message in the widget list
	 * @param msgIdKey Msg Id key if known (null or empty otherwise)
	 * 
	 * @return Msg found at position in param
	 */
	public synchronized static Message getMsgFromMsgPositionOrKey(Context ctx, int widgetDbId, int msgPosition, String msgIdKey)
	{
		Log.d(TAG, "["+widgetDbId+"] getMsgFromMsgPositionOrKey = "+msgPosition+" / "+msgIdKey);
		
		// The key lookup is preferred. The position is used only when the key is null or empty.
		Message newMsg;

		// In case we got the valid msg id, we use the fast way to get msg from
		if (msgIdKey != null && !msgIdKey.equals(""))
		{
			newMsg = getMsgFromMsgIdKey(ctx, widgetDbId, msgIdKey);
		}
		else // In case we don't have the valid msg id , we get it with its position in the list
		{
			// Querying in AppWidget database
			newMsg = new Message().buildFromDb(ctx, widgetDbId, msgPosition);
		}
		
		return newMsg;
	}
	
	/**
	 * Returns the list of Pair <MsgType, Keys for each message in the list
	 * 
	 * @param ctx Context
	 * @param widgetDbId ID in the widget database
	 * @param sorted True for the sorted list (on DATE), FALSE otherwise
	 * 
	 * @return list of Pair that contains KEY, TYPE for all messages in db sorted by date desc
	 */
	public synchronized static ArrayList<Pair<MsgType, String>> getKeys(Context ctx, int widgetDbId, boolean sorted)
	{
		ContentResolver contentResolver = ctx.getContentResolver();
		ArrayList<Pair<MsgType, String>> listOfKeys = new ArrayList<Pair<MsgType, String>>();

		// Querying in AppWidget database
		try
		{
			// With sorted true the list is newest first, and getPositionFromKey takes its indexes
			// from this order.
			Cursor curs = contentResolver.query(AppWidgets.CONTENT_MAIN_MSGS_URI, new String[] { "_id", "type" }, "(',' || widget_ids LIKE '%," + widgetDbId + ",%')", null, sorted ? "date DESC" : null);

			if (curs != null && curs.moveToFirst())
			{
				final int idxKey = curs.getColumnIndexOrThrow("_id");
				final int idxType = curs.getColumnIndexOrThrow("type");
				
				do
				{
					// The stored type ordinal is turned back into MsgType here, so the enum order
					// must stay fixed for existing rows.
					listOfKeys.add(new Pair<MsgType, String>(MsgType.values()[curs.getInt(idxType)], curs.getString(idxKey)));
				}
				while (curs.moveToNext());
			}
			
			if (curs != null)
				curs.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "["+widgetDbId+"] getKeys = "+listOfKeys.size());
		
		return listOfKeys;
	}
	

	/**
	 * Returns the list of keys for each messages that corresponds to the MsgType in params
	 * 
	 * @param ctx Context
	 * 
	 * @return a list of keys for each message in msg db
	 */
	public synchronized static ArrayList<String> getKeys(Context ctx, MsgType msgType)
	{
		// -1 fails the widgetDbId > 0 test, so the keys of the type are returned for all widgets,
		// unsorted, read or unread.
		return getKeys(ctx, -1, msgType, false, false);
	}
	
	/**
	 * Returns the list of keys message that corresponds to the MsgType in params
	 * 
	 * @param ctx the ctx
	 * @param widgetDbId the widget db id
	 * @param msgType the msg type
	 * @param sorted the sorted
	 * @param unreadOnly if true then only unread messages are returned 
	 * 
	 * @return a list of keys for each message in msg db
	 */
	public synchronized static ArrayList<String> getKeys(Context ctx, int widgetDbId, MsgType msgType, boolean sorted, boolean unreadOnly)
	{
		ContentResolver contentResolver = ctx.getContentResolver();
		ArrayList<String> listOfKeys = new ArrayList<String>();

		// On n'affiche que les messages corespondants au msgType
		String where = null;
		
		// AppWidget database
		if (widgetDbId > 0)
			where = "(',' || widget_ids LIKE '%,"+widgetDbId+",%')";
		
		// If this is a type's viewer
		if (msgType != null)
		{
			// Each clause starts from "" when nothing came before it. The where stays null, and
			// every row is queried, only when widgetDbId is 0 or less, msgType is null and
			// unreadOnly is false.
			if (where != null)
				where += " AND ";
			else
				where = "";
			
			where += "type = "+msgType.ordinal();
		}
		
		// In case we only want the unread we adapt the where
		if (unreadOnly)
		{
			if (where != null)
				where += " AND ";
			else
				where = "";
			
			where += "unread = 1";
		}
		
		// Querying in AppWidget database
		try
		{
			Cursor curs = contentResolver.query(AppWidgets.CONTENT_MAIN_MSGS_URI, new String[] { "_id" }, where, null, sorted ? "date DESC" : null);
			if (curs != null && curs.moveToFirst())
			{
				final int idxKey = curs.getColumnIndexOrThrow("_id");
				
				do
				{
					listOfKeys.add(curs.getString(idxKey));
				}
				while (curs.moveToNext());
			}
			
			if (curs != null)
				curs.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "["+msgType+"] getKeys = "+listOfKeys.size());
		
		return listOfKeys;
	}
	

	/**
	 * Gets the new and unread message count.
	 * 
	 * @param ctx the ctx
	 * @param idWidget the id widget
	 * @param tabMsgType the tab msg type
	 * @return the new and unread message count
	 */
	public synchronized static int getNewAndUnreadMessageCount(Context ctx, int idWidget, MsgType[] tabMsgType)
	{
		ContentResolver contentResolver = ctx.getContentResolver();

		int newCount = 0;
		try
		{
			// Counts rows flagged both new and unread. A null tabMsgType counts every type.
			String whereStr = "(',' || widget_ids LIKE '%," + idWidget + ",%') AND (new = 1)"+" AND (unread = 1)";
			if (tabMsgType != null)
			{
				whereStr = MessagesListerDb.completeWhereQueryWithMsgTypes(whereStr, tabMsgType);
			}
			Cursor curs = contentResolver.query(AppWidgets.CONTENT_MAIN_MSGS_URI, null, whereStr, null, null);
			if (curs != null && curs.moveToFirst())
			{
				newCount = curs.getCount();
			}
			
			if (curs != null)
				curs.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "["+idWidget+"] getNewAndUnreadMessageCount = "+newCount);
		
		return newCount;
	}
	
	/**
	 * Get the count of message that is new regarding the last time user launched the messageLister
	 * 
	 * @param ctx Context required
	 * 
	 * @return the number of new messages
	 */
	public synchronized static int getNewMessageCount(Context ctx, int idWidgetDb)
	{
		ContentResolver contentResolver = ctx.getContentResolver();

		int newCount = 0;
		try
		{
			// Counts rows flagged new whether they are read or not.
			Cursor curs = contentResolver.query(AppWidgets.CONTENT_MAIN_MSGS_URI, null, "(',' || widget_ids LIKE '%," + idWidgetDb + ",%') AND (new = 1)", null, null);
			if (curs != null && curs.moveToFirst())
			{
				newCount = curs.getCount();
			}
			
			if (curs != null)
				curs.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "["+idWidgetDb+"] getNewMessageCount = "+newCount);
		
		return newCount;
	}

	/**
	 * Returns the count of message inside AppWidget database with unread=1 and that corresponds to the MsgType tab
	 * 
	 * @param idWidget the id widget
	 * @param tabMsgType - Array of the list which needs to be counted
	 * 
	 * @return int - Count of unread message
	 */
	public synchronized static int getUnreadCount(Context ctx, int idWidget, MsgType[] tabMsgType)
	{
		ContentResolver contentResolver = ctx.getContentResolver();

		int count = 0;

		// Counting in AppWidget database
		try
		{
			// A null tabMsgType counts unread rows of every type.
			String whereStr = "(',' || widget_ids LIKE '%," + idWidget + ",%') AND (unread = 1)";
			if (tabMsgType != null)
			{
				whereStr = MessagesListerDb.completeWhereQueryWithMsgTypes(whereStr, tabMsgType);
			}
			Cursor curs = contentResolver.query(AppWidgets.CONTENT_MAIN_MSGS_URI, null, whereStr, null, null);
			if (curs != null)
			{
				count = curs.getCount();
				curs.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "["+idWidget+"] getUnreadCount = "+count);

		return count;
	}
	
	/**
	 * Concat existing db where query with the selection of tab msg types
	 * 
	 * @param whereQuery the where query
	 * @param tabMsgType the tab msg type
	 * @return the string
	 */
	private synchronized static String completeWhereQueryWithMsgTypes(String whereQuery, MsgType[] tabMsgType)
	{
		// Builds "whereQuery AND ((type = a) OR (type = b))" from the types' ordinals. The outer
		// parentheses keep the ORs from mixing with the earlier AND clauses.
		String whereMsgTypes = "";
		for (int i = 0; i < tabMsgType.length; i++)
		{
			MsgType msgType = tabMsgType[i];
			whereMsgTypes += "(type = " + msgType.ordinal() + ")";
			// if not latest
			if (i < tabMsgType.length - 1)
				whereMsgTypes += " OR ";
		}
		
		whereQuery += " AND ("+whereMsgTypes+")";

		return whereQuery;
	}
	
	/**
	 * Gets the position of message with key "key".
	 *
	 * @param ctx the ctx
	 * @param idWidgetDb the id widget db
	 * @param msgIdKey the msg id key
	 * @param fromPosition of origin of the search for the message, saves time in case search room is reduced (contains both type of search no KEY or if we don't have it maybe the search can help)
	 * 
	 * @return position of the message in the list of all messages regardless of the tab of the tab 0 and construct sorted by date
	 */
	public synchronized static int getPositionFromKey(Context ctx, int idWidgetDb, String msgIdKey, int fromPosition)
	{
		int retPos = -1;
		long beginTime_ = System.currentTimeMillis();
		
		// The search starts one before fromPosition and wraps round the whole list, so each key is
		// checked once. For example, with size 10 and fromPosition 4 it checks indexes 3..9, then
		// 0..2. Returns -1 when the key is absent or the list is empty.
		if (fromPosition > 0)
			fromPosition--;
		
		Log.d(TAG, "["+idWidgetDb+"] getPositionFromKey");
		ArrayList<Pair<MsgType, String>> listOfKeys = MessagesListerDb.getKeys(ctx, idWidgetDb, true);
		
		int size = listOfKeys.size();
		
		// We iterate this list to find the position
		for (int i = 0; i < size; i++)
		{
			if (listOfKeys.get((i+fromPosition)%size).second.equals(msgIdKey))
			{
				retPos = (i+fromPosition)%size;
				Log.d(TAG, "["+idWidgetDb+"] getPositionFromKey >> return "+retPos+" >> "+(System.currentTimeMillis() - beginTime_)+" ms");
				return retPos;
			}
		}

		Log.d(TAG, "["+idWidgetDb+"] getPositionFromKey >> return "+retPos+" >> "+(System.currentTimeMillis() - beginTime_)+" ms");
		return retPos;
	}
	
	/**
	 * Gets next unread message.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param widgetDbId
	 *            the id widget
	 * @param messageNumber
	 *            the message number
	 * @return the next unread msg
	 */
	public synchronized static int getNextUnreadMsg(Context ctx, int widgetDbId, int messageNumber)
	{
		ContentResolver contentResolver = ctx.getContentResolver();
		
		int nextPosition = -1;
		
		nextPosition = messageNumber;

		try
		{
			// Positions are counted in date DESC order, the same order getKeys uses when sorted.
			Cursor curs = contentResolver.query(AppWidgets.CONTENT_MAIN_MSGS_URI, null, "(',' || widget_ids LIKE '%," + widgetDbId + ",%')", null, "date DESC");

			// An empty cursor has no next message to look for
			if (curs != null && curs.getCount() > 0)
			{
				// While we don't have move next right now
				int index = 0;
				final int idxUnread = curs.getColumnIndex("unread");

				do
				{
					// If this is an unread message then we go back to its index
					int posToLoad = (messageNumber+index+1)%curs.getCount();
					// Scans from the row after messageNumber and wraps round. For example, with 5
					// rows and messageNumber 3 it checks 4, 0, 1, 2, 3. It stops at the first
					// unread row. When no other row is unread, or the query fails, messageNumber
					// is returned unchanged.
					if (curs.moveToPosition(posToLoad) && curs.getInt(idxUnread) == 1)
					{
						nextPosition = curs.getPosition();
					}
					
					index++;
				}
				while ((index < curs.getCount()) && (nextPosition == messageNumber));
			}
			
			if (curs != null)
				curs.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Log.d(TAG, "["+widgetDbId+"] getNextUnreadMsg : old = "+messageNumber+" / "+"new = "+nextPosition);

		return nextPosition;
	}
	
	/**
	 * Reset the count of new messages
	 * 
	 * @param ctx
	 *            the ctx
	 */
	public synchronized static void resetNewMessageCount(Context ctx, int idWidgetDb)
	{
		// We check first if update is required
		if (getNewMessageCount(ctx, idWidgetDb) > 0)
		{
			try
			{
				// Clears the new flag on every row of this widget, read or unread.
				ContentValues values = new ContentValues();
				values.put("new", 0);

				ContentResolver contentResolver = ctx.getContentResolver();
				contentResolver.update(AppWidgets.CONTENT_MAIN_MSGS_URI, values, "(',' || widget_ids LIKE '%," + idWidgetDb + ",%')", null);

				Log.d(TAG, "["+idWidgetDb+"] resetNewMessageCount updated in db");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes the messages older than specified as a param.
	 *
	 * @param ctx the ctx
	 * @param widgetDbId the id widget db
	 * @param msgTime the msg time
	 * @return the int
	 */
	public synchronized static int deleteMessagesAfterTime(Context ctx, int widgetDbId, long msgTime)
	{
		// Removes this widget's rows dated strictly before msgTime. Rows that do not match the
		// widget stay.
		String where = "(date < "+msgTime+") AND "+"(',' || widget_ids LIKE '%,"+widgetDbId+",%')";
		
		Log.d(TAG, "["+widgetDbId+"] deleteMessagesAfterTime = " + msgTime + " / where = " + where);
		
		// Update db
		ContentResolver cr = ctx.getContentResolver();
		int nb = cr.delete(AppWidgets.CONTENT_MAIN_MSGS_URI, where, null);
		
		return nb;
	}
	
	/**
	 * Mark All Messages as read in the messages shown by the widget.
	 * 
	 * @param ctx
	 * 			Context
	 * 
	 * @param appWidgetUri
	 * 			Uri of the widget with that appWidgetId
	 */
	public synchronized static void markAllMessagesAsRead(Context ctx, Uri appWidgetUri)
	{
		Message currentMsg = null;

		// The last path segment of appWidgetUri must be the numeric widget db id, otherwise
		// parseInt throws.
		int idWidgetDb = Integer.parseInt(appWidgetUri.getLastPathSegment());
		
		// The count is read once, and each position is then loaded and handed to its provider's
		// markAsRead. EMAIL messages are passed whether unread or not, the other types only when
		// unread. No row of this table is updated directly here.
		int count = getMsgCount(ctx, idWidgetDb);
		Log.d(TAG, "markAllMessagesAsRead : nbMsgs = "+count);
		
		for(int i=0; i<count; i++)
		{
			currentMsg = getMsgFromMsgPosition(ctx, idWidgetDb, i);

			if (currentMsg != null)
			{
				// In case of the current msg needs to be marked as read in gmail
				if (currentMsg.getMsgType().equals(MsgType.GMAIL) && currentMsg.isUnread())
				{
					Gmail.markAsRead(ctx, currentMsg.getAccountName(), currentMsg.getConvId(), currentMsg.getId());
				}
				
				// In case of the current msg needs to be marked as read in mail
				if (currentMsg.getMsgType().equals(MsgType.EMAIL))
				{
					// Need to mark this mail as read in the MailExternalDB
					EmailMessagesLister emailMessagesLister = new EmailMessagesLister(ctx, appWidgetUri, currentMsg.getAccountUuid());
					emailMessagesLister.markAsRead(ctx, appWidgetUri, currentMsg.getAccountUuid(), currentMsg.getExternalDbMsgStrId(), currentMsg.getViewUri());
				}
				
				// In case of the current msg needs to be marked as read in SMS/MMS
				if (currentMsg.getMsgType().equals(MsgType.MMS_SMS) && currentMsg.isUnread())
				{
					MmsSms.markAsRead(ctx, currentMsg.getId(), currentMsg.getSubType());
				}
				
				// In case of the current msg needs to be marked as read in CALL
				if (currentMsg.getMsgType().equals(MsgType.CALL) && currentMsg.isUnread())
				{
					Calls.markAsRead(ctx, currentMsg.getId());
				}
				
				// In case of the current msg needs to be marked as read in Facebook
				if (currentMsg.getMsgType().equals(MsgType.FACEBOOK) && currentMsg.isUnread())
				{
					Facebook.markAsRead(ctx, appWidgetUri, currentMsg.getId());
				}
				
				// In case of the current msg needs to be marked as read in Twitter
				if (currentMsg.getMsgType().equals(MsgType.TWITTER) && currentMsg.isUnread())
				{
					Twitter.markAsRead(ctx, appWidgetUri, currentMsg.getId(), currentMsg.getSubType());
				}
			}
		}
		
		// We also arm an UpdateService for that appWidgetId on database change because we "may" have marked as read the actual current message with the next
		// so the UI might need to update for that
		Intent i = new Intent(ctx, UpdateService.class);
		i.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
		UpdateService.armTimerForDelayedUpdate(ctx, i, 1);
	}
	
	
	/**
	 * Delete all messages from the external db's.
	 */
	public synchronized static void deleteAllMessages(Context ctx, Uri appWidgetUri)
	{
		Message currentMsg = null;

		// The last path segment of appWidgetUri must be the numeric widget db id, otherwise
		// parseInt throws.
		int idWidgetDb = Integer.parseInt(appWidgetUri.getLastPathSegment());
		
		int count = getMsgCount(ctx, idWidgetDb);
		
		// Each message is deleted from its own source through its provider. The rows of this table
		// are not deleted by this loop.
		for(int i=0; i<count; i++)
		{
			currentMsg = getMsgFromMsgPosition(ctx, idWidgetDb, i);
			
			if (currentMsg != null)
			{
				// In case of the current msg needs to be deleted from gmail
				if (currentMsg.getMsgType().equals(MsgType.GMAIL))
				{
					Gmail.delete(ctx, currentMsg.getAccountName(), currentMsg.getConvId(), currentMsg.getId());
				}
				
				// In case of the current msg needs to be deleted from mail
				if (currentMsg.getMsgType().equals(MsgType.EMAIL))
				{
					// Need to remove this mail for the MailExternalDB
					EmailMessagesLister emailMessagesLister = new EmailMessagesLister(ctx, appWidgetUri, currentMsg.getAccountUuid());
					emailMessagesLister.delete(ctx, appWidgetUri, currentMsg.getAccountUuid(), currentMsg.getExternalDbMsgStrId(), currentMsg.getViewUri());
				}
				
				// In case of the current msg needs to be deleted from SMS/MMS
				if (currentMsg.getMsgType().equals(MsgType.MMS_SMS))
				{
					MmsSms.delete(ctx, currentMsg.getId(), currentMsg.getSubType());
				}
				
				// In case of the current msg needs to be deleted from CALL
				if (currentMsg.getMsgType().equals(MsgType.CALL))
				{
					Calls.delete(ctx, currentMsg.getId());
				}
				
				// In case of the current msg needs to be deleted from Facebook
				if (currentMsg.getMsgType().equals(MsgType.FACEBOOK))
				{
					Facebook.delete(ctx, appWidgetUri, currentMsg.getId());
				}
				
				// In case of the current msg needs to be deleted from Twitter
				if (currentMsg.getMsgType().equals(MsgType.TWITTER))
				{
					Twitter.delete(ctx, appWidgetUri, currentMsg.getId(), currentMsg.getSubType());
				}
			}
		}
		
		// We also arm an UpdateService for that appWidgetId on database change because we have deleted messages
		// so the UI might need to update for that
		Intent i = new Intent(ctx, UpdateService.class);
		i.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
		UpdateService.armTimerForDelayedUpdate(ctx, i, 1);
	}
	
	
	public static synchronized int getPreviousUnreadCount(int idWidgetDb)
	{
		int retVal = 0;
		
		// The containsKey check gives 0 for a widget never set, instead of unboxing a missing
		// value.
		if (hmPreviousUnreadCount.containsKey(idWidgetDb))
			retVal = hmPreviousUnreadCount.get(idWidgetDb);

		return retVal;
	}
	
	public static synchronized void setPreviousUnreadCount(int idWidgetDb, int nb)
	{
		// Replaces any earlier value stored for this widget.
		hmPreviousUnreadCount.put(idWidgetDb, nb);
	}
}

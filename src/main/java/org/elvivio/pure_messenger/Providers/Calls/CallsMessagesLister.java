/*
 * Turns recent call-log rows into Message objects appended to the public msgList. rebuildList()
 * first trims the hidden_calls table through limitRows(), then loads the ids of hidden calls, then
 * queries the call log newest first, skipping hidden ids and call types the caller did not ask
 * for. For each remaining row it resolves the contact, caches the contact photo in UpdateService's
 * image manager under the lookup URI, and builds the subject and body from string resources.
 * rebuildList() does not empty msgList, so callers clear it with clearList() when they want a
 * fresh list.
 */
package org.elvivio.pure_messenger.Providers.Calls;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.elvivio.PeopleUtils.PeopleUtilsApiLvl2orGreater;
import org.elvivio.PeopleUtils.PeopleUtilsApiLvl5orGreater;
import org.elvivio.PeopleUtils.Utils;
import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;

public class CallsMessagesLister
{
	private static final boolean	LOGD			= false;
	private static final String	TAG				= "CallsObserver";

	public ArrayList<Message>	msgList			= new ArrayList<Message>();

	public CallsMessagesLister()
	{
	}

	public void clearList()
	{
		msgList.clear();
	}

	public void rebuildList(Context ctx, int nbDays, boolean showCallsIncoming, boolean showCallsOutgoing,
			boolean showCallsMissed)
	{
		ArrayList<Long> currentMsgListId = new ArrayList<Long>();
		ArrayList<Long> hiddenCalls = new ArrayList<Long>();

		final int NB_MAX_MESSAGES = 100;

		limitRows(ctx, NB_MAX_MESSAGES);
		initHiddenCallsInternalList(ctx, hiddenCalls, NB_MAX_MESSAGES);
		ContentResolver contentResolver = ctx.getContentResolver();

		int nbMsg = 0;
		// Cutoff in epoch milliseconds. The cast to long comes before the multiplication, so
		// nbDays = 30 gives 2,592,000,000 ms without int overflow.
		long minMsgTime = System.currentTimeMillis() - (long) nbDays * 24 * 3600 * 1000;
		final String dateFilter = "( date > " + minMsgTime + " )";

		final String[] CALLS_PROJECTION = new String[] { "_id", "type", "new", "number", "name", "date" };

		Cursor cursor = contentResolver.query(Calls.CallsColumns.CONTENT_CALLS_URI, CALLS_PROJECTION, dateFilter, null,
				"date DESC");

		// Stops after 100 rows. nbMsg counts hidden and filtered rows too, so fewer than 100
		// messages may result.
		while (cursor != null && cursor.moveToNext() && nbMsg < NB_MAX_MESSAGES)
		{
			String msgBody = "";

			try
			{
				String subject = "MMS_SMS";
				long person = 0;

				long id = cursor.getInt(cursor.getColumnIndex("_id"));

				int read;
				// The call log marks unseen calls with new = 1, which maps to read = 0 here.
				if (cursor.getInt(cursor.getColumnIndex("new")) == 1)
					read = 0;
				else
					read = 1;

				// call types: 1 = incoming, 2 = outgoing, 3 = missed
				int type = cursor.getInt(cursor.getColumnIndex("type"));

				if (!hiddenCalls.contains(new Long(id)))
				{
					if ((showCallsIncoming && type == 1)
							|| (showCallsOutgoing && type == 2)
							|| (showCallsMissed && type == 3))
					{

						if (!currentMsgListId.contains(new Long(id)))
						{
							String fromAddress = cursor.getString(cursor.getColumnIndex("number"));

							boolean isPrivateCall = false;
							boolean isHiddenCall = false;

							// The number "-2" marks a private call, and a null or "-1" number
							// marks a hidden one. Both later get the call_private name and number,
							// after the contact lookup below has used the raw number.
							if ("-2".equals(fromAddress))
								isPrivateCall = true;
							else if (fromAddress == null || fromAddress.equals("-1"))
								isHiddenCall = true;

							String personName = cursor.getString(cursor.getColumnIndex("name"));

							Uri contactLookupUri = null;

							Utils.ContactIdentification contactIdent = Utils.getPersonIdFromPhoneNumber(ctx, fromAddress);

							// A matching contact overrides the name stored in the call log and
							// supplies the person id and lookup URI. The URI builder used depends
							// on UpdateService.sApiLevel.
							if (contactIdent != null)
							{
								person = contactIdent.getContactId();
								personName = contactIdent.getContactName();
								String contactLookup = contactIdent.getContactLookup();

								if (UpdateService.sApiLevel >= 5)
									contactLookupUri = PeopleUtilsApiLvl5orGreater.getContactLookupUri(person,
											contactLookup);
								else
									contactLookupUri = PeopleUtilsApiLvl2orGreater.getContactLookupUri(person);

								Bitmap contactBitmap = Utils.getPersonPhoto(ctx, person);
								if (contactBitmap != null)
								{
									// A failure while caching the photo is only printed, so the
									// message is still added.
									try
									{
										UpdateService.getImageManager(ctx).put(contactLookupUri.toString(),
												contactBitmap);
									} catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}

							if (isPrivateCall || isHiddenCall)
							{
								personName = ctx.getString(R.string.call_private);
								fromAddress = ctx.getString(R.string.call_private_phone_number);
							}

							if (type == 1)
							{
								subject = ctx.getString(R.string.call_incoming);
								msgBody = MessageFormat.format(ctx.getString(R.string.call_incoming_body), fromAddress);
							}
							else if (type == 3)
							{
								subject = ctx.getString(R.string.call_missed);
								msgBody = MessageFormat.format(ctx.getString(R.string.call_missed_body), fromAddress);
							}
							else if (type == 2)
							{
								subject = ctx.getString(R.string.call_outgoing);
								msgBody = MessageFormat.format(ctx.getString(R.string.call_outgoing_body), fromAddress);
							}

							// Falls back to the number, or to the private placeholder number, when
							// neither the call log nor the contacts give a name.
							if (personName == null)
								personName = fromAddress;

							long dateMsg = cursor.getLong(cursor.getColumnIndex("date"));

							Date dateRcv = new Date(dateMsg);

							double d = ((double) System.currentTimeMillis() - dateMsg) / (1000.0 * 60 * 60 * 24);

							if (dateMsg > minMsgTime)
							{
								Message msg = new Message(id, subject, personName, fromAddress, dateRcv, msgBody,
										Message.MsgType.CALL);
								// Outgoing calls are never marked unread, even if the call log
								// flags them as new.
								msg.setUnread((read == 0 && type != 2));
								msg.setPerson(person);
								msg.setContactLookupUri(contactLookupUri);

								if (contactLookupUri != null)
									msg.setContactImgMngrKey(contactLookupUri.toString());

								msgList.add(msg);

								// Truncation happens after the message is built, so only the log
								// line is shortened to 50 characters.
								if (msgBody.length() > 50)
									msgBody = msgBody.substring(0, 50);

								Log.d(TAG, "new msg (body= " + msgBody + " / from= " + fromAddress + " / isRead = "
										+ read + ")");

							}
						}
						else
						{
							for (int i = msgList.size() - 1; i >= 0; i--)
							{
								Message msg = msgList.get(i);

								if (msg.getId() == id)
								{
									msg.setUnread(read == 0);
								}

							}
						}
					}
					else if (type != 3 && type != 1 && type != 2)
					{
						Log.e(TAG, "error: invalid call type = " + type);
					}
				}
				nbMsg++;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (cursor != null)
			cursor.close();
	}

	private void initHiddenCallsInternalList(Context ctx, ArrayList<Long> hiddenCalls, int nbMaxMsgs)
	{
		hiddenCalls.clear();
		ContentResolver contentResolver = ctx.getContentResolver();

		Uri uri = AppWidgetDatabase.AppWidgets.CONTENT_HIDDEN_CALLS_URI;

		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		int nbMsg = 0;

		while (cursor.moveToNext() && nbMsg < nbMaxMsgs)
		{
			long id = cursor.getInt(cursor.getColumnIndex("_id"));
			hiddenCalls.add(new Long(id));
			nbMsg++;
		}

		if (cursor != null)
			cursor.close();
	}

	/**
	 * SQLite treats LIMIT -1 OFFSET n as every row after the first n, so this deletes all but the
	 * nbMaxMsgs hidden calls with the highest _id. With 130 rows and a limit of 100, 30 are
	 * deleted. Returns the deleted row count.
	 */
	public int limitRows(Context ctx, int nbMaxMsgs)
	{
		String sortOrder = "_id DESC";
		String selection = "_id IN (SELECT _id FROM hidden_calls ORDER BY " + sortOrder + " LIMIT -1 OFFSET "
				+ String.valueOf(nbMaxMsgs) + ")";

		return ctx.getContentResolver().delete(AppWidgetDatabase.AppWidgets.CONTENT_HIDDEN_CALLS_URI, selection,
				null);
	}

	public void clearHiddenCalls(Context ctx)
	{
		// A null selection deletes every hidden-call row.
		ctx.getContentResolver().delete(AppWidgetDatabase.AppWidgets.CONTENT_HIDDEN_CALLS_URI, null, null);
	}
}

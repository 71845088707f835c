/*
 * Reads one account's messages from the provider into msgList. Each row becomes a Message with a
 * cleaned preview, a subject and, when asked, the sender's contact and photo. rebuildList filters
 * by date in the query and again per row, and stops after nbMaxMsgs rows. The other methods act on
 * one message through the Uri K9Props builds from the account uuid and the id that rebuildList
 * stored as the external id. getMsgList hands out the same list object, not a copy.
 */
package org.elvivio.pure_messenger.Providers.Email.k9ForPure;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.elvivio.PeopleUtils.PeopleUtilsApiLvl2orGreater;
import org.elvivio.PeopleUtils.PeopleUtilsApiLvl5orGreater;
import org.elvivio.PeopleUtils.Utils;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesListerGeneric;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;

/**
 * Lists the inbox of one K-9 for Pure account into msgList, and reads, marks and deletes single
 * messages through the per-message URI.
 */
public class K9MessagesLister extends EmailMessagesListerGeneric
{
	private static final String TAG = "K9MessagesLister";
	private static final boolean LOGD = false;
	/**
	 * The preview is cut to this many characters after all cleaning.
	 */
	private static final int MSG_BODY_MAX_LENGTH = 1000;

	private EmailProvider emailProvider;
	private K9Props specificK9Props;

	/**
	 * rebuildList only appends to this list, so callers empty it first through clearList.
	 */
	public ArrayList<Message> msgList = new ArrayList<Message>();

	public K9MessagesLister(EmailProvider ep)
	{
		emailProvider = ep;
		specificK9Props = new K9Props(emailProvider);
	}

	@Override
	public void clearList()
	{
		msgList.clear();
	}

	@Override
	public void rebuildList(Context ctx, String accountUuid, boolean needPerson, int nbDays, int nbMaxMsgs, boolean removeBlankLines, int accountNo)
	{
		int nbMsg = 0;

		// The cutoff is nbDays days before now, in milliseconds. The L suffix keeps the product in
		// long: with nbDays 30 it is 2592000000, past the int range.
		long minMsgTime = System.currentTimeMillis() - nbDays * 86400000L;

		// The provider applies the date filter with the cutoff passed as a bound decimal string.
		String msgQueryFilter = "( " + K9FP.MessageColumns.DATE + " > ? )";
		String[] msgQueryFilterArgs = { Long.toString(minMsgTime) };

		if (LOGD) Log.d(TAG, "messages uri = " + specificK9Props.getMessagesUriForAccount(accountUuid));

		try {
			// A null projection asks for every column, since several are read by name below.
			Cursor cursorMessages = ctx.getContentResolver().query(specificK9Props.getMessagesUriForAccount(accountUuid), null,
					msgQueryFilter, msgQueryFilterArgs, null);

			// Every row that does not throw counts toward nbMaxMsgs, including rows rejected for age.
			while (cursorMessages != null && cursorMessages.moveToNext() && nbMsg < nbMaxMsgs) {
				// A bad row is logged and skipped without ending the loop.
				try {
					long id = cursorMessages.getLong(cursorMessages.getColumnIndex(K9FP.MessageColumns.SIMPLE_ID));
					String senderAddress = cursorMessages.getString(cursorMessages.getColumnIndex(K9FP.MessageColumns.SENDER_ADDRESS));
					String senderName = cursorMessages.getString(cursorMessages.getColumnIndex(K9FP.MessageColumns.SENDER));
					// Only the value 1 means read; any other value leaves the message unread.
					boolean isMsgRead = cursorMessages.getInt(cursorMessages.getColumnIndex(K9FP.MessageColumns.READ_FLAG)) == 1;

					// Only the value 1 maps to FILE.
					Message.MsgAttachmentType attachementType = Message.MsgAttachmentType.NONE;
					// An attachment column that is missing or unreadable leaves NONE without
					// dropping the row.
					try {
						int idx = cursorMessages.getColumnIndex(K9FP.MessageColumns.ATTACHMENT);
						attachementType = cursorMessages.getInt(idx) == 1 ? Message.MsgAttachmentType.FILE : Message.MsgAttachmentType.NONE;
					} catch (Exception e) {
						e.printStackTrace();
					}

					String msgBody = cursorMessages.getString(cursorMessages.getColumnIndex(K9FP.MessageColumns.PREVIEW));
					// A null preview becomes empty. Otherwise the HTML is turned into text and the
					// U+FFFC object-replacement characters that Html.fromHtml leaves in place of
					// images are dropped.
					if (msgBody == null)
						msgBody = "";
					else
						msgBody = Html.fromHtml(msgBody).toString().replace("\uFFFC", "").trim();

					// remove tabs
					msgBody = msgBody.replace("\t", "");

					// Any run of two or more newlines becomes one: a, three newlines, b becomes a,
					// one newline, b.
					if (removeBlankLines)
						msgBody = msgBody.replaceAll("\n\n+", "\n");

					// Truncation comes last so the limit applies to the text that is displayed.
					if (msgBody.length() > MSG_BODY_MAX_LENGTH)
						msgBody = msgBody.substring(0, MSG_BODY_MAX_LENGTH);

					String subject = cursorMessages.getString(cursorMessages.getColumnIndex(K9FP.MessageColumns.SUBJECT));
					// The subject gets the same HTML cleanup. A subject that is null or empty
					// after it falls back to the no-subject string.
					if (subject != null)
						subject = Html.fromHtml(subject).toString().replace("\uFFFC", "").trim();
					if (subject == null || subject.equals(""))
						subject = ctx.getString(R.string.common_no_subject);

					long contactId = -1L;
					Uri contactLookupUri = null;

					// The contact lookup runs only when needPerson is set and an address exists.
					// It comes before the age check, so it also runs for rows dropped for age.
					if (needPerson && senderAddress != null && !senderAddress.equals("")) {
						Utils.ContactIdentification contactIdent = Utils.getPersonIdFromEmail(ctx, senderAddress);
						if (contactIdent != null) {
							contactId = contactIdent.getContactId();

							// The form of the lookup Uri depends on the platform API level
							// recorded in UpdateService.
							if (UpdateService.sApiLevel >= 5)
								contactLookupUri = PeopleUtilsApiLvl5orGreater.getContactLookupUri(contactId, contactIdent.getContactLookup());
							else
								contactLookupUri = PeopleUtilsApiLvl2orGreater.getContactLookupUri(contactId);

							// The photo is cached under the lookup URI string, the key given to
							// setContactImgMngrKey below.
							Bitmap contactBitmap = Utils.getPersonPhoto(ctx, contactId);
							// Without a photo nothing is cached, yet setContactImgMngrKey below
							// still sets the key whenever a lookup Uri exists.
							if (contactBitmap != null)
								UpdateService.getImageManager(ctx).put(contactLookupUri.toString(), contactBitmap);
						}
					}

					long dateMsg = cursorMessages.getLong(cursorMessages.getColumnIndex(K9FP.MessageColumns.DATE));

					// skip messages older than the requested time range
					if (dateMsg > minMsgTime) {
						// Uses the address when the sender name is empty.
						if (senderName == null || senderName.equals(""))
							senderName = senderAddress;

						// Each Message is built as an EMAIL of subtype K9FP_EMAIL, with the
						// sender's address standing in for an empty name.
						Message msg = new Message(id, subject, senderName, senderAddress, new Date(dateMsg), msgBody, Message.MsgType.EMAIL,
								Message.MsgSubType.K9FP_EMAIL);
						msg.setHidden(false);
						msg.setUnread(!isMsgRead);
						// contactId stays -1 when no contact was asked for or found.
						msg.setPerson(contactId);
						msg.setAccountUuid(accountUuid);
						msg.setAttachementType(attachementType);
						msg.setContactLookupUri(contactLookupUri);
						// getHtmlMessage, markAsRead and delete build the message URI from this id.
						msg.setExternalDbMsgStrId(Long.toString(id));
						msg.setAccountNo(accountNo);
						if (contactLookupUri != null)
							msg.setContactImgMngrKey(contactLookupUri.toString());

						msgList.add(msg);
						if (LOGD) Log.d(TAG, "new msg (sub= " + subject + " / from= " + senderAddress + ")");
					}

					nbMsg++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (cursorMessages != null)
				cursorMessages.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<Message> getMsgList()
	{
		// The live list, so a later clearList or rebuildList changes what callers already hold.
		return msgList;
	}

	@Override
	public String getHtmlMessage(Context ctx, String accountUuid, String extDbMsgId)
	{
		// Starts empty, so a null cursor returns an empty string.
		String message = "";

		ContentResolver contentResolver = ctx.getContentResolver();
		Uri uri = specificK9Props.getMessageUriFromAccount(accountUuid, extDbMsgId);
		if (LOGD) Log.d(TAG, "getHtmlMessage uri = " + uri);
		Cursor cursorMessage = null;

		try {
			cursorMessage = contentResolver.query(uri, null, null, null, null);

			if (cursorMessage != null) {
				// Only the first row is read. On an empty cursor getString throws, so the loading
				// text is returned.
				cursorMessage.moveToFirst();
				message = cursorMessage.getString(cursorMessage.getColumnIndex(K9FP.MessageColumns.BODY));
				cursorMessage.close();
			}
		} catch (Exception e) {
			message = "K9 for Pure is loading the message...";
			e.printStackTrace();
			if (cursorMessage != null)
				cursorMessage.close();
		}

		return message;
	}

	@Override
	public void markAsRead(Context context, Uri appWidgetUri, String accountUuid, String extDbMsgId, String msgViewUri)
	{
		if (LOGD) Log.d(TAG, "account uuid = " + accountUuid + " / message ID = " + extDbMsgId);

		try {
			// The update carries no values: the message URI alone tells K-9 for Pure which
			// message to mark as read.
			context.getContentResolver().update(specificK9Props.getMessageUriFromAccount(accountUuid, extDbMsgId), new ContentValues(), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(Context context, Uri widgetAppUri, String accountUuid, String extDbMsgId, String msgViewUri)
	{
		if (LOGD) Log.d(TAG, "account uuid = " + accountUuid + " / message ID = " + extDbMsgId);

		try {
			// Deletes through the per-message Uri. Any failure in the provider is only printed.
			context.getContentResolver().delete(specificK9Props.getMessageUriFromAccount(accountUuid, extDbMsgId), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

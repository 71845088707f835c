/*
 * Reads the inbox of one Gmail account from the Gmail provider and turns each row into a Message
 * for the app's lists. For each row it parses the sender into a name and an address and reads the
 * unread flag from the label list. It flattens the HTML body to plain text, gathers the reply-all
 * addresses and attachment names, and optionally looks up the sender's contact and photo. Results
 * accumulate in the public msgList across calls, so callers must clear it between rebuilds.
 */
package org.elvivio.pure_messenger.Providers.Gmail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;

import org.elvivio.PeopleUtils.PeopleUtilsApiLvl2orGreater;
import org.elvivio.PeopleUtils.PeopleUtilsApiLvl5orGreater;
import org.elvivio.PeopleUtils.Utils;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;

/**
 * Collects the inbox messages of one Gmail account into msgList. rebuildList appends without
 * clearing, so call clearList() first to avoid duplicates.
 */
public class GmailMessagesLister
{
	private static final boolean LOGD = false;
	private static final String TAG = "GmailMessagesLister";

	private static final int NB_MAX_MESSAGES = 100;
	private static final int MSG_BODY_MAX_LENGTH = 1000;

	private static final String[] MESSAGES_PROJECTION = new String[] {
		Gmail.MessageColumns.ID,
		Gmail.MessageColumns.CONVERSATION,
		Gmail.MessageColumns.FROM,
		Gmail.MessageColumns.TO,
		Gmail.MessageColumns.CC,
		Gmail.MessageColumns.SUBJECT,
		Gmail.MessageColumns.BODY,
		Gmail.MessageColumns.DATE,
		Gmail.MessageColumns.LABELS,
		Gmail.MessageColumns.ATTACHMENTS
	};

	public ArrayList<Message> msgList = new ArrayList<Message>();

	/**
	 * The address is read again from the widget row for each rebuildList call.
	 */
	public GmailMessagesLister(String gmailAddress)
	{
	}

	public void clearList()
	{
		msgList.clear();
	}

	/**
	 * Lists the account's inbox messages newer than nbDays, newest first, at most
	 * NB_MAX_MESSAGES.
	 */
	public void rebuildList(Context ctx, String account, boolean needPerson, int nbDays, boolean removeBlankLines, int accountNo)
	{
		ContentResolver cr = ctx.getContentResolver();

		int nbMsg = 0;
		// The long cast keeps the product from overflowing int. 25 days is 2,160,000,000 ms, which
		// is past Integer.MAX_VALUE. 7 days gives 604,800,000 ms back from now.
		long minMsgTime = System.currentTimeMillis() - (long) nbDays * 24 * 60 * 60 * 1000;
		String msgQueryFilter = "( " + Gmail.MessageColumns.DATE + " > ? )";
		String[] msgQueryFilterArgs = { Long.toString(minMsgTime) };

		Cursor cursor = null;

		try
		{
			cursor = cr.query(Gmail.getLabelMessagesUri(account, Gmail.LABEL_INBOX), MESSAGES_PROJECTION, msgQueryFilter,
					msgQueryFilterArgs, Gmail.MessageColumns.DATE + " DESC");

			// nbMsg also counts rows whose parsing threw, so the cap is on rows read, not messages
			// added. With the DESC sort, the rows kept are the newest ones.
			while (cursor != null && cursor.moveToNext() && nbMsg < NB_MAX_MESSAGES)
			{
				try
				{
					long msgId = cursor.getLong(cursor.getColumnIndex(Gmail.MessageColumns.ID));
					long convId = cursor.getLong(cursor.getColumnIndex(Gmail.MessageColumns.CONVERSATION));
					String from = cursor.getString(cursor.getColumnIndex(Gmail.MessageColumns.FROM));
					long dateMsg = cursor.getLong(cursor.getColumnIndex(Gmail.MessageColumns.DATE));

					// "Display Name" <user@host.example> gives the name and the address
					String fromData = from;
					String fromText = "";
					// When the pattern does not match, fromData stays the raw FROM string and the
					// name is filled from it just below.
					Matcher match = Utils.NAME_ADDR_EMAIL_PATTERN.matcher(from);
					if (match.matches())
					{
						fromData = match.group(2).trim();
						fromText = match.group(1).trim();
						Matcher quoted = Utils.QUOTED_STRING_PATTERN.matcher(fromText);
						if (quoted.matches())
							fromText = quoted.group(1).trim();
					}
					if (fromText.equals(""))
						fromText = fromData;

					String labels = cursor.getString(cursor.getColumnIndex(Gmail.MessageColumns.LABELS));
					// LABELS is a comma-separated list, and the message is unread only when one
					// entry equals LABEL_UNREAD exactly.
					boolean unread = labels != null && Arrays.asList(labels.split(",")).contains(Gmail.LABEL_UNREAD);

					String msgBody = cursor.getString(cursor.getColumnIndex(Gmail.MessageColumns.BODY));
					if (msgBody == null)
						msgBody = "";
					else
						msgBody = Html.fromHtml(msgBody).toString().replace("\uFFFC", "").trim();

					// remove tabs
					msgBody = msgBody.replace("\t", "");

					if (removeBlankLines)
						msgBody = msgBody.replace("\n\n", "\n").replace("\n\n", "\n");

					if (msgBody.length() > MSG_BODY_MAX_LENGTH)
						msgBody = msgBody.substring(0, MSG_BODY_MAX_LENGTH);

					String subject = cursor.getString(cursor.getColumnIndex(Gmail.MessageColumns.SUBJECT));
					if (subject != null)
						subject = subject.trim();
					if (subject == null || subject.equals(""))
						subject = ctx.getString(R.string.common_no_subject);

					// reply-all goes to the other recipients, without this account and the sender
					ArrayList<String> ccAddresses = new ArrayList<String>();
					String[] recipients = { cursor.getString(cursor.getColumnIndex(Gmail.MessageColumns.TO)),
							cursor.getString(cursor.getColumnIndex(Gmail.MessageColumns.CC)) };
					for (String recipientList : recipients)
					{
						if (recipientList == null)
							continue;
						for (Rfc822Token token : Rfc822Tokenizer.tokenize(recipientList))
						{
							String address = token.getAddress();
							// Addresses are compared case-insensitively against this account and
							// the sender. Repeats are removed by a case-sensitive contains, in
							// order of first appearance, TO before CC.
							if (address != null && !address.equals("") && !address.equalsIgnoreCase(account)
									&& !address.equalsIgnoreCase(fromData) && !ccAddresses.contains(address))
								ccAddresses.add(address);
						}
					}

					ArrayList<String> attachmentDesc = new ArrayList<String>();
					String attachments = cursor.getString(cursor.getColumnIndex(Gmail.MessageColumns.ATTACHMENTS));
					if (attachments != null)
					{
						for (String name : attachments.split("\n"))
							if (!name.trim().equals(""))
								attachmentDesc.add(name.trim());
					}

					long contactId = -1L;
					Uri contactLookupUri = null;

					if (needPerson && !fromData.equals(""))
					{
						Utils.ContactIdentification contactIdent = Utils.getPersonIdFromEmail(ctx, fromData);
						if (contactIdent != null)
						{
							contactId = contactIdent.getContactId();
							String lookupKey = contactIdent.getContactLookup();

							// The lookup URI form depends on the platform API level. Level 5 and
							// above also use the contact's lookup key.
							if (UpdateService.sApiLevel >= 5)
								contactLookupUri = PeopleUtilsApiLvl5orGreater.getContactLookupUri(contactId, lookupKey);
							else
								contactLookupUri = PeopleUtilsApiLvl2orGreater.getContactLookupUri(contactId);

							Bitmap contactBitmap = Utils.getPersonPhoto(ctx, contactId);
							if (contactBitmap != null)
								UpdateService.getImageManager(ctx).put(contactLookupUri.toString(), contactBitmap);
						}
					}

					Message msg = new Message(msgId, subject, fromText, fromData, new Date(dateMsg), msgBody, Message.MsgType.GMAIL);
					msg.setConvId(convId);
					msg.setAccountName(account);
					msg.setAccountNo(accountNo);
					msg.setHidden(false);
					msg.setUnread(unread);
					// contactId stays -1 when no contact was looked up or found.
					msg.setPerson(contactId);
					msg.setContactLookupUri(contactLookupUri);
					if (contactLookupUri != null)
						msg.setContactImgMngrKey(contactLookupUri.toString());
					if (attachmentDesc.size() > 0)
					{
						msg.setAttachementType(Message.MsgAttachmentType.FILE);
						msg.setAttachmentDesc(attachmentDesc);
					}
					// Empty when no other recipients remain, otherwise addresses joined with ';'.
					msg.setCcAddressesForReply(TextUtils.join(";", ccAddresses));

					msgList.add(msg);

					if (LOGD) Log.d(TAG, "new msg (sub= " + subject + " / from= " + fromData + ")");
				}
				catch (Exception e)
				{
					// A bad row is skipped and logged, and the loop goes on with the next one.
					e.printStackTrace();
				}

				nbMsg++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
}

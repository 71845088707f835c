/*
 * Lists recent messages of one account from the connector's messages content provider into msgList
 * as Message objects, and forwards body reads, mark-as-read and delete for a single message to the
 * same provider by URI. rebuildList filters by date and count, turns the HTML preview and subject
 * into plain text, optionally resolves the sender to a contact whose photo goes into
 * UpdateService's image manager, and appends each kept message. It never clears msgList itself, so
 * a fresh rebuild needs clearList first. EmailConnectorProps builds every URI used.
 */
package org.elvivio.pure_messenger.Providers.Email.emailConnector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

public class EmailConnectorMessagesLister extends EmailMessagesListerGeneric
{
    private static final String TAG = "EmailConnectorMessagesLister";
    private static final boolean LOGD = false;
    
    /**
     * Cap on preview characters kept per message; a 1500-character preview keeps its first 1000.
     */
    private static final int MSG_BODY_MAX_LENGTH = 1000;

    private EmailProvider emailProvider;
    private EmailConnectorProps emailConnectorProps;

    /**
     * getMsgList returns this same list object, so callers see later additions and status changes.
     */
    public ArrayList<Message> msgList = new ArrayList<Message>();

    public EmailConnectorMessagesLister(EmailProvider ep)
    {
        emailProvider = ep;
        emailConnectorProps = new EmailConnectorProps();
    }

    @Override
    public void clearList()
    {
        msgList.clear();
    }

    @Override
    public void rebuildList(Context ctx, String accountUuid, boolean needPerson, int nbDays, int nbMaxMsgs, boolean removeBlankLines, int accountNo)
    {
        // Local and empty at each call, so the status-update branch below only matches a SIMPLE_ID
        // that appears more than once within this one query.
        ArrayList<Long> currentMsgListId = new ArrayList<Long>();

        ContentResolver cr = ctx.getContentResolver();

        int nbMsg = 0;

        // filter parameters
        long minMsgTime = (System.currentTimeMillis() - (long) nbDays * 24 * 60 * 60 * 1000); // nb days in ms
                                                                                                     // before current
                                                                                                     // time
        String msgQueryFilter = "( " + EmailConnectorColumns.Message.DATE + " > ? )";// [SELECTION] as part of
                                                                                     // the query itself
        String[] msgQueryFilterArgs =
        { Long.toString(minMsgTime) }; // [SELECTION] as arguments to the selection statement

        try
        {
            // The date cutoff is passed as a bound ? argument; no sort order is given, so which
            // rows fall under the nbMaxMsgs cap depends on the provider's default order.
            Cursor cursorMessages = cr.query(emailConnectorProps.getMessagesUriForAccount(accountUuid), null,
                    msgQueryFilter, msgQueryFilterArgs, null);

            // Declared outside the loop but reset at the top of each row, so one sender's contact
            // never carries over to the next message.
            long contactId = -1L;
            Uri contactLookupUri = null;

            // nbMaxMsgs caps rows processed, not messages added: nbMsg is raised for old, blank
            // and repeated rows too, but not for a row whose read throws.
            while (cursorMessages != null && cursorMessages.moveToNext() && nbMsg < nbMaxMsgs)
            {
                contactId = -1L;
                contactLookupUri = null;
                Message.MsgAttachmentType attachments = Message.MsgAttachmentType.NONE;

                // Any exception while reading a row drops only that row; the loop goes on with the
                // next one.
                try
                {
                    String msgId = cursorMessages.getString(cursorMessages.getColumnIndex(EmailConnectorColumns.Message._ID));

                    long msgIdLong = cursorMessages.getLong(cursorMessages.getColumnIndex(EmailConnectorColumns.Message.SIMPLE_ID));
                    String from = cursorMessages.getString(cursorMessages.getColumnIndex(EmailConnectorColumns.Message.SENDER_ADDRESS));
                    String fromText = cursorMessages.getString(cursorMessages.getColumnIndex(EmailConnectorColumns.Message.SENDER));

                    boolean bRead = false;
                    // Only a READ_FLAG of exactly 1 counts as read; any other value leaves the
                    // message unread.
                    if (cursorMessages.getInt(cursorMessages.getColumnIndex(EmailConnectorColumns.Message.READ_FLAG)) == 1)
                        bRead = true;
                    try
                    {
                        // getColumnIndex returns -1 when the provider has no attachment column, in
                        // which case the flag stays NONE.
                        int attachmentIdx = cursorMessages.getColumnIndex(EmailConnectorColumns.Message.ATTACHMENT_FLAG);
                        if (attachmentIdx >= 0)
                        {
                            if (cursorMessages.getInt(attachmentIdx) == 1)
                                attachments = Message.MsgAttachmentType.FILE;
                            else
                                attachments = Message.MsgAttachmentType.NONE;
                        }
                        else
                            Log.d(TAG, "too old version of email connector >> no attachment flag");
                    }
                    catch (Exception e)
                    {

                    }

                    if (currentMsgListId.contains(new Long(msgIdLong)))
                    {
                        // update messages status
                        for (Message msg : msgList)
                            if (msg.getId() == msgIdLong)
                                msg.setUnread(!bRead);

                        currentMsgListId.remove(new Long(msgIdLong));
                    }
                    else
                    {
                        String msgBody = cursorMessages.getString(cursorMessages.getColumnIndex(EmailConnectorColumns.Message.PREVIEW));

                        if (msgBody == null)
                            msgBody = "";
                        else
                            msgBody = Html.fromHtml(msgBody).toString().replace("\uFFFC", "").trim();

                        // remove tabs
                        msgBody = msgBody.replace("\t", "");

                        if (removeBlankLines)
                            msgBody = msgBody.replaceAll("\n\n+", "\n");

                        int msgLen = msgBody.length();
                        if (msgLen > MSG_BODY_MAX_LENGTH)
                            msgBody = msgBody.substring(0, MSG_BODY_MAX_LENGTH);

                        String subject = cursorMessages.getString(cursorMessages.getColumnIndex(EmailConnectorColumns.Message.SUBJECT));
                        if (subject != null)
                            subject = Html.fromHtml(subject).toString().replace("\uFFFC", "").trim();

                        String fromData = from;

                        // A null or empty address skips the contact lookup, so contactId stays -1
                        // and contactLookupUri stays null.
                        if (needPerson && fromData != null && !fromData.equals(""))
                        {
                            contactId = -1L;
                            // Get person infos
                            Utils.ContactIdentification contactIdent = Utils.getPersonIdFromEmail(ctx, fromData);
                            if (contactIdent != null)
                            {
                                contactId = contactIdent.getContactId();
                                String lookupKey = contactIdent.getContactLookup();

                                // From API level 5 the lookup URI is built from the contact id
                                // plus lookup key, below that from the id alone.
                                if (UpdateService.sApiLevel >= 5)
                                    contactLookupUri = PeopleUtilsApiLvl5orGreater.getContactLookupUri(contactId, lookupKey);
                                else
                                    contactLookupUri = PeopleUtilsApiLvl2orGreater.getContactLookupUri(contactId);

                                Bitmap contactBitmap = Utils.getPersonPhoto(ctx, contactId);
                                if (contactBitmap != null)
                                    UpdateService.getImageManager(ctx).put(contactLookupUri.toString(), contactBitmap);
                            }

                        }

                        // DATE is treated as milliseconds since the epoch, the unit of minMsgTime
                        // and of new Date(long).
                        long dateMsg = cursorMessages.getLong(cursorMessages.getColumnIndex(EmailConnectorColumns.Message.DATE));
                        Date dateRcv = new Date(dateMsg);

                        // skip messages older than the requested time range
                        if (dateMsg > minMsgTime)
                        {
                            // A row with no subject and an empty preview is not listed; instead a
                            // DATABASE_CHANGE email update is requested from UpdateService with
                            // delay 120. The contact lookup above has already run for such a row.
                            if (subject == null && msgBody.equals(""))
                            {
                                Log.d(TAG, "null message rejection >>> request update in 120 seconds");

                                Intent actionIntent = new Intent("org.elvivio.pure_messenger.DATABASE_CHANGE");
                                actionIntent.setType(Message.MsgType.EMAIL.toString());
                                UpdateService.armTimerForDelayedUpdate(ctx, actionIntent, 120);
                            }
                            else
                            {
                                // A null or empty subject is replaced by the localized no-subject
                                // string, and a missing sender name falls back to the address.
                                if (subject == null || subject.equals(""))
                                    subject = ctx.getString(R.string.common_no_subject);

                                if (fromText == null || fromText.equals(""))
                                    fromText = fromData;

                                // SIMPLE_ID serves both as the Message id and, as text, as its
                                // external database id.
                                Message msg = new Message(msgIdLong, subject, fromText, fromData, dateRcv, msgBody, Message.MsgType.EMAIL,
                                        Message.MsgSubType.STOCK_EMAIL);
                                msg.setHidden(false);
                                msg.setUnread(!bRead);
                                msg.setPerson(contactId);
                                msg.setAccountUuid(accountUuid);
                                msg.setAttachementType(attachments);
                                msg.setContactLookupUri(contactLookupUri);
                                msg.setExternalDbMsgStrId(Long.toString(msgIdLong));
                                msg.setAccountNo(accountNo);
                                if (contactLookupUri != null)
                                    msg.setContactImgMngrKey(contactLookupUri.toString());

                                msgList.add(msg);
                                currentMsgListId.add(new Long(msgIdLong));
                                
                                Log.d(TAG, "new msg (sub= " + subject + " / from= " + from + ")");
                            }
                        }

                    }

                    nbMsg++;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (cursorMessages != null)
                cursorMessages.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<Message> getMsgList()
    {
        return msgList;
    }

    @Override
    public String getHtmlMessage(Context context, String accountUuId, String extDbMsgId)
    {
        String message = "";

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = emailConnectorProps.getMessageUriFromAccount(accountUuId, extDbMsgId);
        Log.d(TAG, "getHtmlMessage uri = " + uri);
        Cursor cursorMessages = null;

        try
        {
            // A null cursor leaves message as the empty string.
            cursorMessages = contentResolver.query(uri, null, null, null, null);

            if (cursorMessages != null)
            {
                cursorMessages.moveToFirst();
                // Only the first row's BODY value is returned.
                message = cursorMessages.getString(cursorMessages.getColumnIndex(EmailConnectorColumns.Body.BODY));
                cursorMessages.close();
            }
        }
        catch (Exception e) // while content resolver requests about body, exception
                            // sometimes raised
        {
            // Any failure while querying or reading the body returns this fixed placeholder text
            // instead of an empty string.
            message = "Email Connector for Pure is loading the message...";
            e.printStackTrace();
            if (cursorMessages != null)
                cursorMessages.close();
        }

        return message;
    }

    @Override
    public void markAsRead(Context context, Uri appWidgetUri, String accountUuid, String extDbMsgId, String msgViewUri)
    {
        Log.d(TAG, "account uuid = " + accountUuid + " / message ID = " + extDbMsgId);

        try
        {
            Uri uri = emailConnectorProps.getMessageUriFromAccount(accountUuid, extDbMsgId);
            Log.d(TAG, "update uri = " + uri);
            // The update carries no values; what it changes is decided by the provider behind the
            // single-message URI. Errors are only logged, so the caller gets no failure signal.
            context.getContentResolver().update(uri, new ContentValues(), null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void delete(Context context, Uri widgetAppUri, String accountUuid, String extDbMsgId, String msgViewUri)
    {
        Log.d(TAG, "account uuid = " + accountUuid + " / message ID = " + extDbMsgId);

        try
        {
            Uri uri = emailConnectorProps.getMessageUriFromAccount(accountUuid, extDbMsgId);
            Log.d(TAG, "delete uri = " + uri);
            // Failures are only logged; the method reports nothing back either way.
            context.getContentResolver().delete(uri, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

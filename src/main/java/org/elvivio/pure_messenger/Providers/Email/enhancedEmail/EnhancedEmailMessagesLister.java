/*
 * Builds the widget's email list from an external mail provider's content URIs and performs
 * per-message actions there. rebuildList queries recent messages, cleans the preview text,
 * resolves the sender to a contact and appends Message objects to msgList, which getMsgList
 * exposes. Because rebuildList only appends, clearList has to run before it, or messages from an
 * earlier pass stay in the list. getHtmlMessage, markAsRead and delete each build a URI from the
 * account uuid and the provider's message id, which is the id stored on each message by
 * setExternalDbMsgStrId.
 */
package org.elvivio.pure_messenger.Providers.Email.enhancedEmail;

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

public class EnhancedEmailMessagesLister extends EmailMessagesListerGeneric
{
    private final static String TAG = "EnhancedEmailMessagesLister";
    private final static boolean LOGD = false;

    /**
     * Longest preview kept, in characters; longer previews are cut to this length.
     */
    private final static int MSG_BODY_MAX_LENGTH = 1000;
    public ArrayList<org.elvivio.pure_messenger.DataModel.Message> msgList = new ArrayList<org.elvivio.pure_messenger.DataModel.Message>();
    private EmailProvider emailProvider;
    private EnhancedEmailProps enhancedEmailProps;

    public EnhancedEmailMessagesLister(EmailProvider ep)
    {
        emailProvider = ep;
        enhancedEmailProps = new EnhancedEmailProps();
    }

    @Override
    public void clearList()
    {
        msgList.clear();
    }

    @Override
    public void rebuildList(Context ctx, String accountUuid, boolean needPerson, int nbDays, int nbMaxMsgs, boolean removeBlankLines, int accountNo)
    {
        long msgId, personId = -1, dateMsg;
        long minMsgTime;
        String msgBody,subject, fromAddress, fromData, fromText;
        String contactLookup;
        Uri contactLookupUri = null;
        boolean isMsgRead;
        Message.MsgAttachmentType attachment;
        int attachColId;
        // Ids added during this pass, used to spot a message row that repeats within the same
        // cursor.
        ArrayList<Long> currentMsgListId = new ArrayList<Long>();

        String msgQueryFilter;
        String[] msgQueryFilterArgs;

        ContentResolver contentResolver = ctx.getContentResolver();

        int nbMsg = 0;

        // time range filtering
        minMsgTime = System.currentTimeMillis() - nbDays * 86400000L;
        // minMsgTime is now minus nbDays whole days; nbDays = 7 subtracts 604800000 ms. The
        // provider receives it as a string argument that filters on the timestamp column.
        msgQueryFilter = "( " + EnhancedEmailColumns.Message.DATE + " > ? )";
        msgQueryFilterArgs = new String[]{Long.toString(minMsgTime)};

        try
        {
        /* Message list */
            Cursor cursorMessages = contentResolver.query(enhancedEmailProps.getMessagesUriForAccount(accountUuid), null, msgQueryFilter, msgQueryFilterArgs, null);

            // nbMsg counts every row handled without an exception, including repeats and rejected
            // empty messages, so fewer than nbMaxMsgs messages may be added.
            while (cursorMessages != null && cursorMessages.moveToNext() && nbMsg < nbMaxMsgs)
            {
                // Per-row values are reset so that a contact or attachment from the previous row
                // is not carried over.
                personId = -1;
                contactLookupUri = null;
                attachment = Message.MsgAttachmentType.NONE;
                try
                {
                    String _id = cursorMessages.getString(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message._ID));

                    // The provider's messageId column, not _id, becomes the message id. It is used
                    // to match repeats and later to build the body, read and delete URIs.
                    msgId = cursorMessages.getLong(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.SIMPLE_ID));

                    fromAddress = cursorMessages.getString(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.SENDER_ADDRESS));

                    fromText = cursorMessages.getString(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.SENDER));

                    isMsgRead = (cursorMessages.getInt(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.READ_FLAG)) == 1);

                    try
                    {
                        attachColId = cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.ATTACHMENT_FLAG);
                        // Only a valid index reads the flag; a missing column (-1) leaves
                        // attachment NONE.
                        if(attachColId >= 0)
                        {
                            attachment = (cursorMessages.getInt(attachColId) == 1)?Message.MsgAttachmentType.FILE:Message.MsgAttachmentType.NONE;
                        }
                        else
                        {
                            Log.d(TAG, "too old version of email connector >> no attachment flag");
                        }
                    }
                    catch (Exception e) {}

                    // A repeated id only refreshes the unread state of the earlier message. The id
                    // is then removed from the set, so a further repeat would be treated as new.
                    if (currentMsgListId.contains(new Long(msgId)))
                    {
                        /* the message already exist, just update the "read" field */
                        for(Message msg : msgList)
                        {
                            if(msg.getId() == msgId)
                                msg.setUnread(!isMsgRead);
                        }
                        currentMsgListId.remove(new Long(msgId));
                    }
                    else
                    {
                        // The preview is converted from HTML to plain text. Object replacement
                        // characters (U+FFFC) left in place of embedded objects are removed, and
                        // the result is trimmed.
                        msgBody = cursorMessages.getString(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.PREVIEW));

                        if (msgBody == null)
                            msgBody = "";
                        else
                            msgBody = android.text.Html.fromHtml(msgBody).toString().replace("\uFFFC", "").trim();
                        msgBody = msgBody.replace("\t", "");
                        // Each run of newlines is folded into one.
                        if (removeBlankLines)
                            msgBody = msgBody.replaceAll("\n\n+", "\n");

                        int msgLen = msgBody.length();
                        // A 1500-character preview keeps its first 1000 characters.
                        if (msgLen > MSG_BODY_MAX_LENGTH)
                            msgBody = msgBody.substring(0, MSG_BODY_MAX_LENGTH);


                        subject = cursorMessages.getString(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.SUBJECT));
                        if (subject != null)
                            subject = android.text.Html.fromHtml(subject).toString().replace("\uFFFC", "").trim();

                        fromData = fromAddress;
                        // A null or empty sender skips the contact lookup.
                        if (needPerson && fromData != null && !fromData.equals(""))
                        {
                            personId = -1;

                            // A null result leaves personId at -1 and no lookup URI, so the
                            // message is built without a contact.
                            Utils.ContactIdentification contactIdent = Utils.getPersonIdFromEmail(ctx, fromData);
                            if (contactIdent != null)
                            {
                                personId = contactIdent.getContactId();
                                contactLookup = contactIdent.getContactLookup();
                                // From API level 5 the lookup URI also carries the lookup key;
                                // earlier levels build it from the contact id alone.
                                if (UpdateService.sApiLevel >= 5)
                                    contactLookupUri = PeopleUtilsApiLvl5orGreater.getContactLookupUri(personId, contactLookup);
                                else
                                    contactLookupUri = PeopleUtilsApiLvl2orGreater.getContactLookupUri(personId);

                                // cache the contact photo under its lookup uri
                                Bitmap contactBitmap = Utils.getPersonPhoto(ctx, personId);
                                if (contactBitmap != null)
                                    UpdateService.getImageManager(ctx).put(contactLookupUri.toString(), contactBitmap);
                            }
                        }

                        dateMsg = cursorMessages.getLong(cursorMessages.getColumnIndex(EnhancedEmailColumns.Message.DATE));
                        Date dateRcv = new Date(dateMsg);

                        // Rechecks the same cutoff the query used, so a row at or before
                        // minMsgTime is counted but not added.
                        if (dateMsg > minMsgTime)
                        {
                            if(subject == null && msgBody.equals(""))
                            {
                                // empty message: request a database update later to fetch it again
                                Log.d(TAG, "null message rejection >>> request update in 120 seconds");
                                Intent actionIntent = new Intent("org.elvivio.pure_messenger.DATABASE_CHANGE");
                                actionIntent.setType(Message.MsgType.EMAIL.toString());
                                // The row is skipped and its id is not recorded, so a later pass
                                // treats it as new.
                                UpdateService.armTimerForDelayedUpdate(ctx, actionIntent, 120);
                            }
                            else
                            {
                                // A missing subject falls back to a localized placeholder, and a
                                // missing sender name falls back to the address.
                                if ((subject == null) || (subject.equals("")))
                                    subject = ctx.getString(R.string.common_no_subject);
                                if (fromText == null || fromText.equals(""))
                                    fromText = fromData;

                                Message msg = new Message(msgId, subject, fromText, fromData, dateRcv, msgBody, Message.MsgType.EMAIL, Message.MsgSubType.STOCK_EMAIL);
                                msg.setHidden(false);
                                msg.setUnread(!isMsgRead);
                                msg.setPerson(personId);
                                msg.setAccountUuid(accountUuid);
                                msg.setAttachementType(attachment);
                                msg.setContactLookupUri(contactLookupUri);
                                msg.setExternalDbMsgStrId(Long.toString(msgId));
                                msg.setAccountNo(accountNo);

                                // The key matches the one the photo was cached under above, so the
                                // image manager can return the contact picture for this message.
                                if (contactLookupUri != null)
                                    msg.setContactImgMngrKey(contactLookupUri.toString());

                                msgList.add(msg);
                                currentMsgListId.add(new Long(msgId));

                                Log.d(TAG, "new msg (sub= " + subject + " / from= " + fromData + ")");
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
    public ArrayList<org.elvivio.pure_messenger.DataModel.Message> getMsgList()
    {
        return msgList;
    }

    @Override
    public String getHtmlMessage(Context ctx, String accountUuid, String extDbMsgId)
    {
        String message = "";

        ContentResolver contentResolver = ctx.getContentResolver();

        // The URI is body/message/<uuid>/<id>, with both parts appended as already-encoded
        // segments.
        Uri uri = this.enhancedEmailProps.getMessageUriFromAccount(accountUuid, extDbMsgId);

        Log.d(TAG, "getHtmlMessage uri = " + uri);
        Cursor cursorMessages = null;

        try
        {
            cursorMessages = contentResolver.query(uri, null, null, null, null);
            if(cursorMessages != null)
            {
                // Only the first row is read. On an empty cursor, reading the column throws, and
                // the catch returns the loading text instead.
                cursorMessages.moveToFirst();
                message = cursorMessages.getString(cursorMessages.getColumnIndex(EnhancedEmailColumns.Body.BODY));
                cursorMessages.close();
            }
        }
        catch (Exception e)
        {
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
            Uri uri = this.enhancedEmailProps.getMessageUriFromAccount(accountUuid, extDbMsgId);

            Log.d(TAG, "update uri = " + uri);

            // An update with no values on the message URI. Any effect, such as setting the read
            // flag, is decided by the provider.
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
            Uri uri = this.enhancedEmailProps.getMessageUriFromAccount(accountUuid, extDbMsgId);

            Log.d(TAG, "delete uri = " + uri);

            // Removes the message through the provider. Failures are only printed, so the caller
            // gets no signal.
            context.getContentResolver().delete(uri, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

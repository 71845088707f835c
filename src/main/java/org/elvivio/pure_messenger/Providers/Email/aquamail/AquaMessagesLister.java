/*
 * Reads mail rows from an external mail app's content provider and turns them into Message objects
 * for the messenger's list. It can also ask that app to mark a message read or delete it, and it
 * fetches a message's full content. rebuildList gets the per-account messages URI from AquaProps
 * and drops rows that are too old or repeat an id. It cleans and cuts each body, splits the sender
 * into address and name, can match a device contact, and appends the result to msgList. msgList
 * keeps its entries between calls and only clearList empties it, so call clearList before a
 * rebuild to avoid repeated entries.
 */
package org.elvivio.pure_messenger.Providers.Email.aquamail;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elvivio.PeopleUtils.PeopleUtilsApiLvl2orGreater;
import org.elvivio.PeopleUtils.PeopleUtilsApiLvl5orGreater;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesListerGeneric;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.utils.Utils;

public class AquaMessagesLister extends EmailMessagesListerGeneric
{
    private static final String TAG = "K9MessagesLister";
    private static final boolean LOGD = true;
    /**
     * Bodies longer than this are cut to their first 1000 characters in rebuildList; subjects are
     * never cut.
     */
    private static final int MSG_BODY_MAX_LENGTH = 1000;

    /**
     * Builds the provider URIs for the EmailProvider given to the constructor; they are non-null
     * only for EmailProvider.AQUA_MAIL.
     */
    private AquaProps specificAquaMailProps;
    private EmailProvider emailProvider;

    /**
     * Filled by rebuildList and returned as the same instance by getMsgList, so holders of that
     * reference see later clearList and rebuildList changes.
     */
    public ArrayList<Message> msgList = new ArrayList<>();


    public AquaMessagesLister(EmailProvider ep)
    {
        emailProvider = ep;
        specificAquaMailProps = new AquaProps(emailProvider);
    }

    @Override
    public void clearList()
    {
        msgList.clear();
    }

    /**
     * Appends to msgList at most nbMaxMsgs handled rows from the account's message list that are
     * newer than nbDays days. If the query fails, the list is left unchanged.
     */
    @Override
    public void rebuildList(final Context ctx, String accountUuid, boolean needPerson, int nbDays, int nbMaxMsgs, boolean removeBlankLines, int accountNo)
    {
        int nbMsg = 0;
        ArrayList<Long> currentMsgListId = new ArrayList<>(); // only used to remove duplicates

        ContentResolver contentResolver = ctx.getContentResolver();

        Cursor cursorMessages = null;

        // Cut-off in epoch milliseconds: with nbDays = 7 it is now minus 604800000. The L suffix
        // makes the product a long, so large day counts do not overflow an int.
        long minMsgTime = System.currentTimeMillis() - nbDays * 86400000L;

        String msgQueryFilter = "( " + AquaProvider.MessageColumns.DATE + " > ? )";

        String[] msgQueryFilterArgs = new String[] {
              Long.toString(minMsgTime)
        };

        if(LOGD) Log.d(TAG, "account uuid = " + accountUuid);
        if(LOGD) Log.d(TAG, "msgQueryFilter = " + msgQueryFilter);
        if(LOGD) Log.d(TAG, "msgQueryFilterArgs = " + msgQueryFilterArgs.toString());

        try
        {
            if(LOGD) Log.d(TAG, "specificK9Props.getMessagesUriForAccount(accountUuid) = " + specificAquaMailProps.getMessagesUriForAccount(accountUuid));
            // The date limit is applied row by row further down, through dateMsg > minMsgTime. A
            // query failure is only printed and leaves the cursor null, which makes the loop below
            // do nothing.
            cursorMessages = contentResolver.query(specificAquaMailProps.getMessagesUriForAccount(accountUuid), null, null, null, null);

            if(cursorMessages != null)
            {
                if(LOGD) Log.d(TAG, "cursorMessages.getCount() = " + cursorMessages.getCount());
            }
            else
            {
                if(LOGD) Log.d(TAG, "cursorMessages = null");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            cursorMessages = null;
        }

        try
        {
            // moveToNext runs before the count check, and nbMsg counts duplicates and
            // date-rejected rows as well, so nbMaxMsgs caps rows handled rather than messages
            // added.
            while(cursorMessages != null && cursorMessages.moveToNext() && nbMsg < nbMaxMsgs)
            {
                // A failure on one row, such as a null sender, is printed and that row is skipped
                // without counting toward nbMaxMsgs.
                try
                {
                    long id = -1;
                    String subject = "";
                    String msgBody = "";
                    String sender  = "";
                    long person = -1;
                    String senderName = "";
                    String senderAddress = "";
                    Uri contactLookupUri = null;
                    Date date;
                    Message.MsgAttachmentType attachementType;
                    String viewUri;
                    String fullContentUri;
                    // The first group is greedy: a sender "addr;Ann" gives address "addr" and name
                    // "Ann", while "x;y;z" gives address "x;y" and name "z".
                    String regex = "(.*);(.*)";
                    boolean isMsgRead = false;


                    // the id is the AquaMail message ID
                    String msgUid   = cursorMessages.getString(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.SIMPLE_ID));
                    id             = cursorMessages.getLong(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.SIMPLE_ID));
                    sender         = cursorMessages.getString(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.SENDER));
                    // A zero unread flag means read; any non-zero value counts as unread.
                    isMsgRead      = cursorMessages.getInt(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.UNREAD_FLAG)) == 0;

                    if(LOGD) Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");


                    // Only ids seen earlier in this same call are tracked; msgList entries from
                    // earlier calls are not checked here.
                    if(currentMsgListId.contains(new Long(id)) == false)
                    {
                        if(LOGD) Log.d(TAG, "new message with ID = " + id + " / msgUid = " + msgUid);

                        // The body column is preferred. When it is null, the preview column is
                        // used as it is, without HTML conversion, and a null preview becomes an
                        // empty body.
                        msgBody  = cursorMessages.getString(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.BODY));
                        if(msgBody == null)
                        {
                            msgBody = cursorMessages.getString(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.PREVIEW));
                            if(msgBody == null)
                                msgBody = "";
                        }
                        else
                        {
                            // Html.fromHtml drops the markup and leaves U+FFFC object-replacement
                            // characters where images were; those are removed and the result is
                            // trimmed.
                            msgBody = Html.fromHtml(msgBody).toString().replace("\uFFFC", "").trim();
                        }

                        // check if there is some bad character
                        msgBody = msgBody.replace("\t", "");

                        // Each run of newlines shrinks to one. For example, "\n\n\n\n\n"
                        // becomes "\n".
                        if(removeBlankLines)
                        {
                            // replace each run of \n by one
                            msgBody = msgBody.replaceAll("\n\n+", "\n");
                        }

                        // get message body. Try to open only 1000 chars
                        int msgLen = msgBody.length();

                        // Example: a 1500-character body keeps characters 0 to 999. The cut comes
                        // after blank-line removal, so the limit applies to the cleaned text.
                        if(msgLen > MSG_BODY_MAX_LENGTH)
                            msgBody = msgBody.substring(0, MSG_BODY_MAX_LENGTH);


                        // get message subject
                        subject  = cursorMessages.getString(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.SUBJECT));
                        // A null subject stays null here. Later, together with an empty body, it
                        // triggers the empty-row check; otherwise it becomes the no-subject
                        // string.
                        if(subject != null)
                        {
                            subject = Html.fromHtml(subject).toString().replace("\uFFFC", "").trim();
                        }

                        // get message attachement type
                        attachementType = Message.MsgAttachmentType.NONE;
                        try
                        {
                            int idx = cursorMessages.getColumnIndex(AquaProvider.MessageColumns.ATTACHMENT);
                            // Only the value 1 maps to FILE; if reading the column throws, the
                            // catch keeps NONE.
                            attachementType = cursorMessages.getInt(idx) == 1 ? Message.MsgAttachmentType.FILE : Message.MsgAttachmentType.NONE;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // get view uri
                        viewUri = cursorMessages.getString(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.VIEW_URI));

                        // get full content uri
                        fullContentUri  = cursorMessages.getString(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.CONTENT_URI));

                        if(LOGD) Log.d(TAG, "fullContentUri = " + fullContentUri);

                        // get sender name and email separately
                        Pattern pattern = Pattern.compile(regex);
                        // Pattern.matcher throws on a null sender, and the per-row catch then
                        // skips the row.
                        Matcher matcher = pattern.matcher(sender);

                        boolean found = matcher.find();

                        // Without a semicolon, the whole decoded sender becomes the address and
                        // senderName stays empty, so the address is shown as the name later.
                        if(found)
                        {
                            // Get all groups for this match
                            for (int i = 1; i <= matcher.groupCount(); i++)
                            {
                                String groupStr = matcher.group(i);

                                // An empty group leaves the earlier value in place, so an empty
                                // name stays "" and the address is shown instead.
                                if(i == 1 && !groupStr.equals(""))
                                    senderAddress = Utils.fastUrlDecode(groupStr);
                                if(i == 2 && !groupStr.equals(""))
                                    senderName = Utils.fastUrlDecode(groupStr);
                            }
                        }
                        else
                        {
                            senderAddress = Utils.fastUrlDecode(sender);
                        }

                        // try to get corresponding contact name from email
                        if(needPerson && senderAddress.equals("") == false)
                        {
                            org.elvivio.PeopleUtils.Utils.ContactIdentification cdi = org.elvivio.PeopleUtils.Utils.getPersonIdFromEmail(ctx, senderAddress);

                            if(cdi != null)
                            {
                                person = cdi.getContactId();
                                String contactLookup = cdi.getContactLookup();


                                // From API level 5 the lookup URI also uses the contact lookup
                                // key; older levels build it from the contact id alone.
                                if(UpdateService.sApiLevel >= 5)
                                    contactLookupUri = PeopleUtilsApiLvl5orGreater.getContactLookupUri(person, contactLookup);
                                else
                                    contactLookupUri = PeopleUtilsApiLvl2orGreater.getContactLookupUri(person);

                                // try to get the contact thumbnail and to put it in the image manager
                                Bitmap thumbnail = org.elvivio.PeopleUtils.Utils.getPersonPhoto(ctx, person);
                                if(thumbnail != null)
                                {
                                    // The image is stored under the lookup URI string, the same
                                    // key later set with setContactImgMngrKey, which ties the
                                    // message to its thumbnail.
                                    UpdateService.getImageManager(ctx).put(contactLookupUri.toString(), thumbnail);
                                }
                            }
                        }

                        long dateMsg = cursorMessages.getLong(cursorMessages.getColumnIndex(AquaProvider.MessageColumns.DATE));
                        date     = new Date(dateMsg);

                        // Age in days for the rejection log; a message 36 hours old gives 1.5.
                        double timeDiff = ((double)System.currentTimeMillis() - dateMsg) / 86400000.0;

                        // Rows dated exactly at the cut-off are rejected too.
                        if(dateMsg > minMsgTime)
                        {
                            // A row with neither subject nor body is not added; instead, an email
                            // refresh is scheduled 120 seconds later.
                            if(subject == null && msgBody.equals(""))
                            {
                                if(LOGD) Log.d(TAG, "null message rejection >>> request update in 120 seconds");
                                Intent intent =  new Intent("org.elvivio.pure_messenger.DATABASE_CHANGE");
                                intent.setType(Message.MsgType.EMAIL.toString());
                                UpdateService.armTimerForDelayedUpdate(ctx, intent, 120);
                            }
                            else
                            {
                                if(subject == null || subject.equals(""))
                                    subject =  ctx.getString(R.string.common_no_subject);

                                if(senderName.equals(""))
                                    senderName = senderAddress;

                                // id is the provider row id, and msgUid holds the same column as
                                // text, which is stored as the external message id.
                                Message emailMsg = new Message(id, subject, senderName, senderAddress, date, msgBody, Message.MsgType.EMAIL, Message.MsgSubType.AQUAMAIL_EMAIL);
                                emailMsg.setHidden(false);
                                emailMsg.setUnread(!isMsgRead);
                                emailMsg.setPerson(person);
                                emailMsg.setAccountUuid(accountUuid);
                                emailMsg.setContactLookupUri(contactLookupUri);
                                emailMsg.setExternalDbMsgStrId(msgUid);
                                emailMsg.setAccountNo(accountNo);
                                emailMsg.setAttachementType(attachementType);
                                emailMsg.setViewUri(viewUri);
                                emailMsg.setFullContentUri(fullContentUri);

                                if(contactLookupUri != null)
                                    emailMsg.setContactImgMngrKey(contactLookupUri.toString());

                                msgList.add(emailMsg);
                                // Recording the id lets a later row with the same id update this
                                // message's unread flag instead of adding it again.
                                currentMsgListId.add(new Long(id));
                                if(LOGD) Log.d(TAG, "new msg (sub= " + subject + " / from= " + senderAddress + ")");
                            }
                        }
                        else
                        {
                            if(LOGD) Log.d(TAG, "time rejection / timeDiff = " + timeDiff);
                        }
                    }
                    else
                    {
                        // Once this update is done, the id is dropped from the seen list, so a
                        // further row with the same id takes the new-message path again.
                        if(LOGD) Log.d(TAG, "message already exist = " + id + " / msgUid = " + msgUid);

                        // update the read flag of the existing message
                        ListIterator iter = msgList.listIterator();
                        // Every message in msgList with this id gets the new unread state,
                        // including messages added by earlier calls.
                        while(iter.hasNext())
                        {
                            Message msg = (Message) iter.next();
                            if(msg.getId() == id)
                            {
                                msg.setUnread(!isMsgRead);
                                if(LOGD) Log.d(TAG, "msg isMsgRead = " + isMsgRead);
                            }
                        }

                        // dont forget to remove element from current msg list
                        currentMsgListId.remove(new Long(id));
                    }

                    ++nbMsg;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Reached after both try blocks have caught their errors, so the cursor is released
        // whether or not rows failed.
        if(cursorMessages != null)
            cursorMessages.close();
    }

    @Override
    public ArrayList<Message> getMsgList()
    {
        return msgList;
    }

    /**
     * The broadcast carries only the action and msgViewUri as its data, and no result comes back;
     * Uri.parse throws if msgViewUri is null.
     */
    @Override
    public void markAsRead(Context context, Uri accountUri, String accountUuid, String extDbMsgId, String msgViewUri)
    {
        if(LOGD) Log.d(TAG, "message ID = " + extDbMsgId + " / msgViewUri = " + msgViewUri);

        Intent intent = new Intent("org.kman.AquaMail.datax.MESSAGE_ACTION_MARK_READ");
        intent.setData(Uri.parse(msgViewUri));
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same broadcast pattern as markAsRead with the delete action; msgList is not changed
     * here.
     */
    @Override
    public void delete(Context context, Uri accountUri, String accountUuid, String extDbMsgId, String msgViewUri)
    {
        if(LOGD) Log.d(TAG, "message ID = " + extDbMsgId + " / msgViewUri = " + msgViewUri);

        Intent intent = new Intent("org.kman.AquaMail.datax.MESSAGE_ACTION_DELETE");
        intent.setData(Uri.parse(msgViewUri));
        context.sendBroadcast(intent);
    }

    /**
     * Returns the main content column of the row for extDbMsgId, which may be plain text or HTML.
     * It returns "" when the query gives no cursor. When anything throws, it returns a fixed
     * placeholder text, for example on an empty cursor where moveToFirst fails and getString then
     * throws.
     */
    @Override
    @SuppressLint("NewApi")
    public String getHtmlMessage(Context ctx, String accountUuid, String extDbMsgId)
    {
        String msgContent = "";

        ContentResolver contentResolver = ctx.getContentResolver();

        // message
        Cursor androidCursor = null;

        // The id is appended to the single-message path without encoding.
        Uri mailboxMessageUri = Uri.parse("content://org.kman.AquaMail.datax.messages/message/" + extDbMsgId);

        if(LOGD) Log.d(TAG, "getHtmlMessage - enter : uri = " + mailboxMessageUri);

        try
        {
            androidCursor = contentResolver.query(mailboxMessageUri, null, null, null, null);

            if (androidCursor != null)
            {
                androidCursor.moveToFirst();

                msgContent = androidCursor.getString(androidCursor.getColumnIndex(AquaProvider.MessageColumns.MAIN_CONTENT));
                String mimeType    = androidCursor.getString(androidCursor.getColumnIndex(AquaProvider.MessageColumns.MAIN_MIME_TYPE));

                if(LOGD) Log.d(TAG, "message = " + msgContent);
                if(LOGD) Log.d(TAG, "messageMineType = " + mimeType);

                if(mimeType != null)
                    mimeType.contains("html");

                // The cursor is closed here on success; the catch closes it on failure.
                androidCursor.close();
            }
        }
        catch (Exception e)
        {
            msgContent = "K9 for Pure is loading the message...";
            e.printStackTrace();
            if(androidCursor != null)
                androidCursor.close();
        }

        if(LOGD) Log.d(TAG, "getHtmlMessage - exit");

        return msgContent;
    }
}

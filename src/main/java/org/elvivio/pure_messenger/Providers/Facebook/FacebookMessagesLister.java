/*
 * Fetches Facebook wall, news feed, inbox and notification entries through FacebookClientHelper
 * and turns each JSON entry into a FacebookMessage in the shared static msgList. It mirrors that
 * list into the widget content provider's Facebook message table. rebuildListFromWeb drives the
 * web path: for each enabled category it requests JSON, parseDatas walks the "data" array and
 * createMsg builds or refreshes one message; sender names and photo URLs are then filled in and
 * saveMsgList inserts, updates or deletes rows. rebuildList instead reloads msgList from the table
 * and prunes rows outside the day window. The static currentMsgListId and dbMsgListId track which
 * ids are in memory and in the table, and users caches sender names by uid.
 */
package org.elvivio.pure_messenger.Providers.Facebook;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.AppWidgetDatabase.AppWidgets;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgAttachmentType;
import org.elvivio.pure_messenger.DataModel.Message.MsgSubType;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.Prefs.PrefsFacebook;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.utils.Utils;

public class FacebookMessagesLister
{
    private static final String TAG = FacebookMessagesLister.class.getSimpleName();
    private static final boolean LOGD = true;

    /**
     * The inbox links are fixed pages picked by web style. The comment templates below take
     * MessageFormat arguments, and createMsg passes the parts of a post id before and after its
     * underscore as {0} and {1}.
     */
    private static final String FACEBOOK_FULL_INBOX_URL = "http://www.facebook.com/?sk=inbox";
    private static final String FACEBOOK_MOBILE_INBOX_URL = "http://m.facebook.com/messages/";
    private static final String FACEBOOK_FULL_COMMENT_URL = "http://www.facebook.com/profile.php?id={0}";
    private static final String FACEBOOK_MOBILE_COMMENT_URL = "http://m.facebook.com/story.php?id={0}&story_fbid={1}";

    /**
     * JSON keys read by createMsg from each Graph entry; several of them are also looked up inside
     * nested objects such as comments, from, to and application.
     */
    private static final String TAG_STREAM_POST_ID = "id";
    private static final String TAG_STREAM_POST_SUBJECT = "subject";
    private static final String TAG_STREAM_POST_MESSAGE = "message";
    private static final String TAG_STREAM_POST_APPLICATION = "application";
    private static final String TAG_STREAM_POST_CREATE_TIME = "created_time";
    private static final String TAG_STREAM_POST_UPDATE_TIME = "updated_time";
    private static final String TAG_STREAM_POST_COMMENTS = "comments";
    private static final String TAG_STREAM_POST_ATTACHEMENT_LINK = "link";
    private static final String TAG_STREAM_POST_ATTACHEMENT_PICTURE = "picture";
    private static final String TAG_STREAM_POST_ATTACHEMENT_VIDEO = "video";
    private static final String TAG_STREAM_POST_COMMENTS_COUNT = "count";
    private static final String TAG_STREAM_POST_NAME= "name";
    private static final String TAG_STREAM_POST_TYPE = "type";
    private static final String TAG_STREAM_POST_TO = "to";
    private static final String TAG_STREAM_POST_CAPTION = "caption";
    private static final String TAG_STREAM_POST_DESCRIPTION = "description";
    private static final String TAG_STREAM_POST_TITLE = "title";

    /**
     * Static, so every instance shares one list. The rebuild methods synchronize on it, and its
     * entries are matched by id against currentMsgListId, which has to stay in step with it for
     * saveMsgList to keep the right rows.
     */
    public static ArrayList<FacebookMessage> msgList = new ArrayList<FacebookMessage>();
    /**
     * Columns read back from the Facebook message table. The trailing numbers are positions in
     * this array, but the reads below look each column up by name through getColumnIndex.
     */
    private static final String[] PROJECTION_APPWIDGETS = new String[] {
        "_id", //0
        "body", //1
        "from_data", //2
        "from_txt", //3
        "type", //4
        "contact_picture_url", //5
        "subject", //6
        "time", //7
        "unread", //8
        "hidden", //9
        "comments_count", //10
        "comments_url" //11
    };

    /**
     * Maps a Facebook uid to a FacebookUser. createMsg adds each sender whose from is an object,
     * and rebuildListFromWeb clears it at the start of a run and adds the remaining senders
     * through getUserInfo.
     */
    public static HashMap<Long, FacebookUser> users = new HashMap<Long, FacebookUser>();

    /**
     * Resets memory and storage together so the next rebuild starts empty: the list, its id index
     * and every row of the message table.
     */
    public void clearList(Context ctx)
    {
        synchronized(msgList)
        {
            // Only this clear runs under the msgList lock; the id list and the table delete below
            // run outside it.
            msgList.clear();
        }

        currentMsgListId.clear();
        
        ContentResolver contentResolver = ctx.getContentResolver();
        // A null selection deletes all rows of the Facebook message URI.
        contentResolver.delete(AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI, null, null);
    }

    /**
     * Returns true only when saveMsgList inserted or updated a row. If anything throws outside the
     * per-category and per-message catches, the method returns false at once and the save step is
     * skipped.
     */
    public boolean rebuildListFromWeb(Context ctx, boolean needPerson, int nbDays, boolean removeBlankLines,
            boolean showNewsFeed, boolean showFeedElemFromApps, boolean showWallPosts, boolean showInbox, boolean showNotifications,
            int facebookWebStyle)
    {
        Log.d(TAG, "> rebuild message list from web");

        // Stays false unless the save step runs and reports a change.
        boolean msgDbModified = false;

        synchronized(msgList)
        {
            // Start of the time window in milliseconds. With nbDays = 7 it is now minus 7 *
            // 86,400,000 = 604,800,000 ms. The 1000L factor makes the product long, so large day
            // counts do not overflow int.
            long minMsgTime = System.currentTimeMillis() - (nbDays*1000L*60L*60L*24L);

            PrefsFacebook fbPrefs = new PrefsFacebook(ctx);

            // Cleared per run so the lookup below only uses senders seen in this fetch or fetched
            // by getUserInfo.
            users.clear();

            try
            {
                // A client is built per run from the context; the user id comes from the Facebook
                // preferences.
                FacebookClientHelper fbClient = new FacebookClientHelper(ctx);

                // get data according to user prefs
                ArrayList<Message.MsgSubType> msgSubTypeToGrabList = new ArrayList<Message.MsgSubType>();
                if(showWallPosts)
                    msgSubTypeToGrabList.add(Message.MsgSubType.FACEBOOK_WALL);
                if(showNewsFeed)
                    msgSubTypeToGrabList.add(Message.MsgSubType.FACEBOOK_FEED);
                if(showInbox)
                    msgSubTypeToGrabList.add(Message.MsgSubType.FACEBOOK_INBOX);
                if(showNotifications)
                    msgSubTypeToGrabList.add(Message.MsgSubType.FACEBOOK_NOTIFICATION);

                for(MsgSubType s : msgSubTypeToGrabList)
                {
                    Log.d(TAG, "launch getData "+s+" request from " +
                            new Date(minMsgTime) + " to now");

                    // Asks for at most 50 entries since the window start; the time is passed in
                    // seconds, so 1,000,000,000,000 ms becomes 1,000,000,000.
                    String result = fbClient.getNewsFeed(s,
                            fbPrefs.getUid(), 50, minMsgTime/1000L);

                    // A null or empty response is only logged, and that category adds nothing to
                    // this run.
                    if(result != null && !result.equals(""))
                    {
                        Log.d(TAG, "parse result from getData "+s);

                        try
                        {
                            // A failure in one category is printed and the loop goes on to the
                            // next one; entries parsed before the failure stay in msgList.
                            parseDatas(ctx, result, true, minMsgTime, 
                                    showFeedElemFromApps, s, facebookWebStyle);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Log.e(TAG, "error parse result from getData "+s+" !!!!!!!!");
                    }
                }

                // fetch distant users for msg without user txt identifiant
                ArrayList<Long> usersUidsList = new ArrayList<Long>();
                // Collects the distinct uids of messages that have a sender id but no sender name,
                // which is the case when createMsg saw from as a bare number. A non-numeric
                // fromData would throw in parseLong and end the whole run through the outer catch.
                for(FacebookMessage msg : msgList)
                {
                    if(msg.getFromText() == null || msg.getFromText().equals(""))
                    {
                        if(msg.getFromData() == null || msg.getFromData().equals(""))
                        {
                            Log.e(TAG, "user error definition");
                        }
                        else
                        {
                            long userId = Long.parseLong(msg.getFromData());
                            // contains keeps each uid once, so the batched request below asks for
                            // each sender a single time.
                            if(!usersUidsList.contains(userId))
                                usersUidsList.add(userId);
                        }
                    }
                }
                // Skipped when every message already has a name; otherwise one call fills users,
                // keyed by uid.
                if(usersUidsList.size() > 0)
                    fbClient.getUserInfo(users, usersUidsList);

                // set current user full id and pictures url, and get picture from web
                for(FacebookMessage msg : msgList)
                {
                    // Each message gets its display name and photo URL here; a failure on one
                    // message is printed and the loop moves on.
                    try
                    {
                        // Messages without a sender id, such as inbox entries whose from is never
                        // read, fall back to uid 0, so users.get normally returns null for them.
                        long id = 0;
                        if(msg.getFromData() != null && !msg.getFromData().equals(""))
                            id = Long.parseLong(msg.getFromData());
                        String target = msg.getTarget();

                        FacebookUser user = users.get(id);
                        if(user == null)
                            Log.d(TAG, "WARNING : unkonw user "+id);

                        Log.d(TAG, "userId = " + id);
                        // The same photo URL serves as the image cache key and as the stored
                        // contact picture URL.
                        String mediaSrc = FacebookClientHelper.getUserPhotoUrl(id);

                        // put user picture in cache
                        try
                        {
                            // Pre-loads the picture into the image cache; the 60 is passed through
                            // as is, and a failure only skips caching, not the message.
                            UpdateService.getImageManager(ctx)
                            .put(mediaSrc, 60);
                        }
                        catch(Exception e)
                        {
                            Log.d(TAG, "impossible to retreive image from FB");
                        }

                        // A name is filled only when missing, but when the entry has a target the
                        // next line overwrites the text with "name > target", for example "A > B".
                        // Both need the sender in users.
                        if((msg.getFromText() == null || msg.getFromText().equals("")) && user != null)
                            msg.setMsgFromText(user.name);

                        if(target != null && !target.equals("") && user != null)
                            msg.setMsgFromText(user.name + " > " + target);

                        // The literal "null", which is what concatenating a null reference
                        // produces, is also kept out of the picture URL; the cache key is set in
                        // every case.
                        if(mediaSrc != null && !mediaSrc.equals("") && !mediaSrc.equals("null"))
                            msg.setPictureUrl(mediaSrc);
                        msg.setContactImgMngrKey(mediaSrc);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch(Exception e)
            {
                // Aborts without saving and returns false; msgList keeps whatever was parsed
                // before the failure.
                e.printStackTrace();
                return msgDbModified;
            }

            // sauvegarde la liste de messages en base
            try
            {
                // Runs inside the msgList lock, so the list cannot change while it is written to
                // the table.
                msgDbModified = saveMsgList(ctx);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return msgDbModified;
    }

    /**
     * Copies the response text, read once into a fixed 100000-char buffer, into a file whose name
     * includes the category; the whole buffer is written.
     */
    private void dumpDatas(String result, Message.MsgSubType s)
    {
        try
        {
            InputStreamReader responseReader = 
                new InputStreamReader(new ByteArrayInputStream(result.getBytes()));
            char [] rawData = new char[100000];
            responseReader.read(rawData);

            File myFile = new File("/sdcard/fb_datas_"+s+".xml");
            myFile.createNewFile();
            FileWriter fw = new FileWriter(myFile);
            fw.write(rawData);
            fw.close();

            responseReader = new InputStreamReader(new ByteArrayInputStream(result.getBytes()));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Database-only reload with no network access; nbDays sets the day window used for pruning.
     */
    public void rebuildList(Context ctx, boolean needPerson, int nbDays, boolean removeBlankLines)
    {
        Log.d(TAG, "> rebuild message list from database");

        synchronized(msgList)
        {
            createMsgListOfNewMessagesFromDatabase(ctx, nbDays);
        }
    }

    /**
     * Ids of the messages held in msgList. createMsg and the database reload add to it, clearList
     * empties it, and saveMsgList deletes any table row whose id is missing from it.
     */
    public static ArrayList<Long> currentMsgListId = new ArrayList<Long>();
    /**
     * Ids present in the table; saveMsgList rebuilds it on every call and extends it as it
     * inserts.
     */
    public static ArrayList<Long> dbMsgListId = new ArrayList<Long>();

    /**
     * Walks every row of the table. A row whose id is already in memory has its display attributes
     * copied onto the matching list entry. A row new to memory is loaded only if its time lies
     * within the window; otherwise it is deleted from the table.
     */
    public void createMsgListOfNewMessagesFromDatabase(Context ctx,
            int DOWNLOAD_ONLY_LAST_DAYS)
    {
        Log.d(TAG, "> create message list from database");

        Date currDate = new Date(System.currentTimeMillis());
        // Window start; with DOWNLOAD_ONLY_LAST_DAYS = 3 it is now minus 259,200,000 ms. The
        // leading 1000L makes the whole product long.
        Date limitDate = new Date(System.currentTimeMillis()
                - (DOWNLOAD_ONLY_LAST_DAYS * 1000L * 60 * 60 * 24));

        ContentResolver contentResolver = ctx.getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor = contentResolver.query(
                    AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI,
                    PROJECTION_APPWIDGETS, null, null, null);

            // moveToFirst is false on an empty table, so nothing is loaded; a null cursor from
            // query throws and ends up in the catch.
            if (cursor.moveToFirst())
            {
                while (true)
                {
                    long msgId = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    Log.d(TAG, "cml : msgId = " + msgId);

                    // Known ids are refreshed rather than added twice, and they are not checked
                    // against the time window.
                    if (currentMsgListId.contains(new Long(msgId)))
                    {
                        boolean hidden = false;
                        long hiddenVal = cursor.getLong(cursor
                                .getColumnIndex("hidden"));
                        // Flags are stored as integers, and only the value 1 counts as true.
                        if (1 == hiddenVal)
                        {
                            hidden = true;
                        }
                        boolean unread = false;
                        long unreadVal = cursor.getLong(cursor
                                .getColumnIndex("unread"));
                        if (1 == unreadVal)
                            unread = true;

                        // changement d'attributs au cas ou
                        String msgFbCommentUrl = cursor.getString(
                                cursor.getColumnIndex("comments_url"));
                        int msgFbCommentCount = cursor.getInt(
                                cursor.getColumnIndex("comments_count"));
                        String msg = cursor.getString(cursor
                                .getColumnIndex("body"));
                        String from = cursor.getString(cursor
                                .getColumnIndex("from_txt"));
                        String pic = cursor.getString(cursor
                                .getColumnIndex("contact_picture_url"));

                        // search in list for msg id
                        for (FacebookMessage facebookMessage : msgList)
                        {
                            // Every list entry with this id receives the row values, so if
                            // duplicates existed, all of them would be updated.
                            if (facebookMessage.getId() == msgId)
                            {
                                facebookMessage.setUnread(unread);
                                facebookMessage.setHidden(hidden);
                                facebookMessage
                                        .setMsgFbCommentCount(msgFbCommentCount);
                                facebookMessage.setMsgFbCommentUrl(msgFbCommentUrl);
                                facebookMessage.setBody(msg);
                                facebookMessage.setPictureUrl(pic);
                                facebookMessage.setMsgFromText(from);

                                Log.d(TAG, "cml : comments count = "
                                        + msgFbCommentCount);
                            }
                        }

                        Log.d(TAG, "cml : msgId " + msgId
                                + " already in list (modify attributes)");
                    }
                    else
                    {
                        long msgTime = cursor.getLong(cursor
                                .getColumnIndex("time"));
                        Date msgDate = new Date(msgTime);
                        Log.d(TAG, "msgId = "+msgId+" / msgDate = " + msgDate
                                + " / minDate = " + limitDate);

                        // A row is kept only when its time is strictly after the window start and
                        // strictly before now. A row dated in the future or exactly on a bound is
                        // deleted too; with a 3-day window, a row from 4 days ago is deleted.
                        if (!(msgDate.before(currDate) && msgDate
                                .after(limitDate)))
                        {
                            Log.d(TAG, "msg too old = " + msgId
                                    + " --> delete from database");

                            contentResolver.delete(
                                    AppWidgets.CONTENT_FBMSG_URI, "_id"
                                            + " = " + msgId, null);
                        }
                        else
                        {
                            String msg = cursor.getString(cursor
                                    .getColumnIndex("body"));
                            String pic = cursor.getString(cursor
                                    .getColumnIndex("contact_picture_url"));
                            String subject = cursor.getString(cursor
                                    .getColumnIndex("subject"));
                            // The type column holds the MsgSubType ordinal written by saveMsgList,
                            // so the stored value depends on the enum order. An out-of-range value
                            // throws, and the catch ends the reload with the rows loaded so far
                            // kept.
                            MsgSubType type = MsgSubType.values()[cursor
                                    .getInt(cursor
                                            .getColumnIndex("type"))];
                            String fromData = cursor.getString(cursor
                                    .getColumnIndex("from_data"));
                            String fromTxt = cursor.getString(cursor
                                    .getColumnIndex("from_txt"));
                            boolean hidden = false;
                            if (1 == cursor.getInt(cursor
                                    .getColumnIndex("hidden")))
                                hidden = true;
                            boolean unread = false;
                            if (1 == cursor.getInt(cursor
                                    .getColumnIndex("unread")))
                                unread = true;
                            String msgFbCommentUrl = cursor.getString(cursor
                                    .getColumnIndex("comments_url"));
                            int msgFbCommentCount = cursor.getInt(cursor
                                    .getColumnIndex("comments_count"));
                            
                            Log.d(TAG, "restore message with date id/date= "+msgId);
                            
                            // The stored from_txt becomes the sender text, and the body is the
                            // HTML that createMsg built when the entry was first fetched.
                            FacebookMessage facebookMessage = new FacebookMessage(
                                    msgId,
                                    subject,
                                    fromTxt,
                                    fromData,
                                    msgDate,
                                    msg,
                                    MsgType.FACEBOOK,
                                    type);

                            facebookMessage.setUnread(unread);
                            facebookMessage.setHidden(hidden);
                            facebookMessage.setPictureUrl(pic);
                            facebookMessage.setMsgFbCommentCount(msgFbCommentCount);
                            Log.d(TAG, "cml : comments count = "
                                    + msgFbCommentCount);
                            facebookMessage.setMsgFbCommentUrl(msgFbCommentUrl);
                            // The picture URL doubles as the image cache key, as on the web path.
                            facebookMessage.setContactImgMngrKey(pic);

                            msgList.add(facebookMessage);

                            // cache contact picture
                            if (pic != null && !pic.equals(""))
                            {
                                UpdateService.getImageManager(ctx).put(pic,
                                        60);
                            }

                            Log.d(TAG, "msg (id= " + msgId + " / sub= "
                                    + subject + "/ msg= " + msg + " / time = "
                                    + msgDate + " / from= " + fromTxt
                                    + " / hidden = " + hidden + ")");

                            // Recording the id keeps this row from being added again on the next
                            // reload and from being deleted by saveMsgList.
                            currentMsgListId.add(new Long(msgId));
                            Log.d(TAG, "cml : add msgId " + msgId);
                        }
                    }

                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                }
            }
            
            // Closed on the normal path here and in the catch on failure.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch(Exception e)
        {
            // Messages added before the failure stay in msgList and in currentMsgListId.
            e.printStackTrace();
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Leaves the table empty by deleting each row by id. Unlike clearList, it does not touch
     * msgList or the id lists.
     */
    public void clearDatabase(Context ctx)
    {
        Log.d(TAG, "> clear database");

        ContentResolver contentResolver = ctx.getContentResolver();

        try
        {
            Cursor cursor = contentResolver.query(
                    AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI,
                    new String[] { "_id" },
                    null, null, null);

            if (cursor.moveToFirst())
            {
                while (true)
                {
                    long msgId = cursor.getLong(cursor
                            .getColumnIndex("_id"));

                    contentResolver.delete(AppWidgets.CONTENT_FBMSG_URI,
                            "_id" + " = " + msgId, null);

                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                }
                
            }
            
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the table with msgList in three phases: read the stored ids, insert or update each
     * list entry, then delete stored rows that are absent from currentMsgListId. Every entry
     * already in the table is updated without a check, so the result is true whenever msgList is
     * non-empty; deletions alone do not count.
     */
    public boolean saveMsgList(Context ctx)
    {
        ContentResolver resolver = ctx.getContentResolver();
        
        Log.d(TAG, "> save message list to database");

        long id;
        // Rebuilt on each call so it reflects the table as it is now, not as it was on the last
        // save.
        dbMsgListId.clear();

        try
        {
            Cursor cursor = resolver.query(
                    AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI,
                    new String[] { "_id" },
                    null, null, null);
    
            // On an empty table dbMsgListId stays empty, so every list entry below is inserted.
            if (cursor.moveToFirst())
            {
                while (true)
                {
                    long msgId = cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    dbMsgListId.add(new Long(msgId));
                    if (!cursor.moveToNext())
                    {
                        break;
                    }
                }
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch(Exception e)
        {
            // If the id query fails, dbMsgListId may be empty or partial, and the entries it lacks
            // are then treated as new.
            e.printStackTrace();
        }
        
        int nbNewMsg = 0, nbmodifiedMsg = 0;

        // pour tous les messages distants, ajout si id absent de la bdd,
        // mise a jour si present
        for (FacebookMessage facebookMessage : msgList)
        {
            id = facebookMessage.getId();
            // A new id gets a full row with hidden 0 and unread 1, whatever the message's own
            // flags. An existing id only has comment link, count, body, sender text and picture
            // refreshed, so its hidden and unread flags in the table are kept.
            if (!dbMsgListId.contains(new Long(id)))
            {
                ContentValues initialValues = new ContentValues();

                initialValues.put("_id", id);
                initialValues.put("from_data", facebookMessage.getFromData());
                initialValues.put("from_txt", facebookMessage.getFrom());
                // Stored as the enum ordinal and read back by index during the database reload.
                initialValues.put("type", facebookMessage.getSubType().ordinal());
                initialValues.put("subject", facebookMessage.getSubject());
                initialValues.put("body", facebookMessage.getBody());
                initialValues.put("body_img", 0);
                initialValues.put("hidden", 0);
                initialValues.put("unread", 1);
                initialValues.put("time", facebookMessage.getDate().getTime());
                initialValues.put("extdb_msg_txt_id", facebookMessage.getExternalDbMsgStrId());

                initialValues.put("contact_picture_url", facebookMessage.getPictureUrl());

                initialValues.put("comments_url", facebookMessage.getMsgFbCommentUrl());
                initialValues.put("comments_count", facebookMessage.getMsgFbCommentCount());

                Log.d(TAG, "save message with date id = "+id+" / body = "+facebookMessage.getBody());
                resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI, initialValues);
                // Recorded at once so that a second list entry with the same id is updated rather
                // than inserted twice.
                dbMsgListId.add(new Long(id));
                Log.d(TAG, "insert msg : msgId = " + id);
                nbNewMsg++;
            }
            else
            {
                ContentValues initialValues = new ContentValues();
                initialValues.put("comments_url", facebookMessage.getMsgFbCommentUrl());
                initialValues.put("comments_count", facebookMessage.getMsgFbCommentCount());
                initialValues.put("body", facebookMessage.getBody());
                initialValues.put("from_txt", facebookMessage.getFromText());
                initialValues.put("contact_picture_url", facebookMessage.getPictureUrl());

                nbmodifiedMsg++;
                Log.d(TAG, "update message with date id/date= "+id);
                // Addresses a single row by appending the id to the content URI path.
                resolver.update(AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI
                        .buildUpon().appendEncodedPath(Long.toString(id)).build(),
                            initialValues, null, null);
            }
        }

        Log.d(TAG, "nbNewMessages = "+nbNewMsg +
                " / nbUpdatedMessages = " + nbmodifiedMsg);

        // pour tous les messages de la bdd, enleve si id absent de la liste
        // finale souhaitée
        for (long msgId : dbMsgListId)
        {
            if (!currentMsgListId.contains(new Long(msgId)))
            {
                resolver.delete(AppWidgets.CONTENT_FBMSG_URI, "_id"
                        + " = " + msgId, null);
                Log.d(TAG, "remove msg : msgId = " + msgId);
            }
        }

        return ((nbNewMsg > 0) || (nbmodifiedMsg > 0));
    }
    /**
     * Expects an object with a "data" array and hands each element to createMsg in order. A JSON
     * or Facebook error stops the remaining elements of this response; elements already handled
     * stay in msgList.
     */
    private void parseDatas(Context ctx, String result, boolean needPerson,
            long minDate, boolean showFeedElemFromApps, MsgSubType msgSubType,
            int faceBookWebStyle)
    {
        try
        {
            // Util.parseJson can throw FacebookError for a response that carries an error, which
            // is caught below.
            JSONObject jsonObject = Util.parseJson(result);
            JSONArray jsonData = jsonObject.getJSONArray("data");
            Log.d(TAG, "getFeed : nbElems = " + jsonData.length());

            for(int i=0; i<jsonData.length(); i++)
            {
                JSONObject jsonElem = jsonData.getJSONObject(i);
                
                // These reads only log; the entry is parsed fully in createMsg.
                if(jsonElem.has("from"))
                    Log.d(TAG, "getFeed " + msgSubType + " : from = " + jsonElem.getString("from"));
                if(jsonElem.has(TAG_STREAM_POST_TYPE))
                    Log.d(TAG, "getFeed " + msgSubType + " : type = " + jsonElem.getString(TAG_STREAM_POST_TYPE));
                else 
                    Log.d(TAG, "getFeed " + msgSubType + " : type NOT SET !!!");
                if(jsonElem.has(TAG_STREAM_POST_MESSAGE))
                    Log.d(TAG, "getFeed " + msgSubType + " : message = " + jsonElem.getString(TAG_STREAM_POST_MESSAGE));

                createMsg(ctx, jsonElem, needPerson, minDate, showFeedElemFromApps,
                        msgSubType, faceBookWebStyle);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (FacebookError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds one message from a JSON entry, choosing text, comment list, web link and target by
     * category. A new id is appended to msgList; for a known id, body, link, count and target of
     * the existing entry are refreshed. A JSONException in the main block is printed and the
     * method goes on with the fields read so far, so a partial entry can still be stored.
     */
    private void createMsg(Context ctx, JSONObject jsonMsg, boolean needPerson,
            long minDate, boolean showFeedElemFromApps, MsgSubType msgSubType,
            int faceBookWebStyle)
    {
        String msg = null;
        // Defaults to the current time; replaced below by the entry's created_time or, failing
        // that, its updated_time.
        Date msgDate = new Date();
        String from = "";
        String fromData = "";
        String subtype = "";
        // Never set to true, so every new message is created unread.
        boolean isRead = false;
        FacebookUser from_user = null;
        boolean isAppMsg = false;
        String target = "";
        String webLink = null;
        String mediaSrc = null;
        String mediaHref = null;
        String msgTextId = "";
        String applicationName = null;
        Message.MsgAttachmentType attachementType = MsgAttachmentType.NONE;
        ArrayList<FacebookComments> commentsList = new ArrayList<FacebookComments>();
        int msgFbCommentCount = 0;
        String commentTxt = "";
        long id = 0;

        try
        {
            // recherche id
            msgTextId = jsonMsg.getString(TAG_STREAM_POST_ID);
            // Post ids have the form "<owner>_<post>"; the numeric part after the last underscore
            // becomes the message id, so "12_345" gives 345 and "678" gives 678. A non-numeric
            // tail throws NumberFormatException, which this method does not catch.
            String [] idArray = msgTextId.split("_");
            id = Long.parseLong(idArray[idArray.length-1]);
            
            switch (msgSubType)
            {
                // Text is built from title, then message, joined by a newline and a space; name
                // and caption are used only when both are absent, and description is appended
                // either way. A title T and message M give "T", newline, " M".
                case FACEBOOK_FEED:
                case FACEBOOK_WALL:
                    // recherche message principal
                    if(jsonMsg.has(TAG_STREAM_POST_TITLE))
                        msg = jsonMsg.getString(TAG_STREAM_POST_TITLE);
                    if(jsonMsg.has(TAG_STREAM_POST_MESSAGE))
                        if(msg == null)
                            msg = jsonMsg.getString(TAG_STREAM_POST_MESSAGE);
                        else msg = msg + "\n " + jsonMsg.getString(TAG_STREAM_POST_MESSAGE);
                    if(msg == null)
                    {
                        if(jsonMsg.has(TAG_STREAM_POST_NAME))
                            msg = jsonMsg.getString(TAG_STREAM_POST_NAME);
                        if(jsonMsg.has(TAG_STREAM_POST_CAPTION))
                            if(msg == null)
                                msg = jsonMsg.getString(TAG_STREAM_POST_CAPTION);
                            else msg = msg + "\n " + jsonMsg.getString(TAG_STREAM_POST_CAPTION);
                    }
                    if(jsonMsg.has(TAG_STREAM_POST_DESCRIPTION))
                        if(msg == null)
                            msg = jsonMsg.getString(TAG_STREAM_POST_DESCRIPTION);
                        else msg = msg + "\n " + jsonMsg.getString(TAG_STREAM_POST_DESCRIPTION);

                    // comments count
                    JSONObject jsonMsgComment;
                    // The count comes from the "count" field when present, else from the length of
                    // the data array; the array may hold fewer comments than the count says.
                    if(jsonMsg.has(TAG_STREAM_POST_COMMENTS))
                    {
                        jsonMsgComment = jsonMsg.getJSONObject(TAG_STREAM_POST_COMMENTS);
                        if(jsonMsgComment.has(TAG_STREAM_POST_COMMENTS_COUNT))
                            msgFbCommentCount = jsonMsgComment.getInt(TAG_STREAM_POST_COMMENTS_COUNT);
                        else if (jsonMsgComment.has("data"))
                            msgFbCommentCount = jsonMsgComment.getJSONArray("data").length();

                        // comments recup
                        if(jsonMsgComment.has("data"))
                        {
                            try
                            {
                                // When fewer comments came back than the count, a "..." entry goes
                                // first to show that more exist; a count of 5 with 2 comments
                                // yields "..." plus 2 entries.
                                JSONArray comments = jsonMsgComment.getJSONArray("data");
                                
                                // si il n'y a pas tous les messages, ajout du lien vers la suite
                                if(msgFbCommentCount > comments.length())
                                {
                                    FacebookComments lastFb = new FacebookComments();
                                    lastFb.comment = "...";
                                    commentsList.add(lastFb);
                                }
                                
                                for(int k=0; k<comments.length(); k++)
                                {
                                    JSONObject comment = comments.getJSONObject(k);
                                    
                                    // Each comment takes its text, its created_time or else
                                    // updated_time, and the sender's name and id when from is an
                                    // object.
                                    FacebookComments fb = new FacebookComments();
                                    // getString throws when a comment has no message, and the
                                    // catch below then drops this and every later comment of the
                                    // post; the inbox branch uses a placeholder text instead.
                                    fb.comment = comment.getString(TAG_STREAM_POST_MESSAGE);
                                    
                                    // recup date (only update date ??)
                                    if(comment.has(TAG_STREAM_POST_CREATE_TIME))
                                        fb.date.setTime(dateStringToTime(comment.getString(TAG_STREAM_POST_CREATE_TIME)));
                                    else if(comment.has(TAG_STREAM_POST_UPDATE_TIME))
                                        fb.date.setTime(dateStringToTime(comment.getString(TAG_STREAM_POST_UPDATE_TIME)));

                                    // recup from
                                    Object fromObj = comment.get("from");
                                    // Only an object-valued from fills the comment's sender; any
                                    // other form leaves name and id unset.
                                    if(fromObj instanceof JSONObject)
                                    {
                                        if(fromObj == null || fromObj.equals(""))
                                        {
                                            ;
                                        }
                                        else
                                        {
                                            fb.fromName = ((JSONObject)fromObj).getString(TAG_STREAM_POST_NAME);
                                            fb.fromData = ((JSONObject)fromObj).getLong(TAG_STREAM_POST_ID);
                                        }
                                    }
                                    
                                    commentsList.add(fb);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Counts of 0 and 1 use the singular resource and counts above 1 the plural,
                    // so 3 becomes "3 " plus the fb_comments text.
                    if(msgFbCommentCount > 1)
                        commentTxt = msgFbCommentCount+" "+ctx.getString(R.string.fb_comments);
                    else
                        commentTxt = msgFbCommentCount+" "+ctx.getString(R.string.fb_comment);

                    // direct url to comment web page (style 0: mobile site, 1: full site)
                    if(idArray.length > 1)
                    {
                        // A link is built only for ids containing an underscore. MOBILE fills both
                        // placeholders, FULL uses the owner part, and any other style leaves
                        // webLink null.
                        if(faceBookWebStyle == FacebookWebStyle.MOBILE)
                            webLink = MessageFormat.format(FACEBOOK_MOBILE_COMMENT_URL, idArray[0], idArray[1]);
                        else if(faceBookWebStyle == FacebookWebStyle.FULL)
                            webLink = MessageFormat.format(FACEBOOK_FULL_COMMENT_URL, idArray[0], idArray[1]);
                    }

                    // if msg targeted to something
                    if(jsonMsg.has(TAG_STREAM_POST_TO))
                    {
                        // A "to" object names its single recipient, or becomes "..." for several;
                        // an empty data array leaves target empty, and a numeric value is used as
                        // its digits.
                        Object targetObj = jsonMsg.get(TAG_STREAM_POST_TO);

                        if(targetObj instanceof JSONObject)
                        {
                            JSONObject jsonTarget = (JSONObject)targetObj;

                            JSONArray dat = jsonTarget.getJSONArray("data");
                            if(dat.length() > 1)
                                target = "...";
                            else if(dat.length() == 1)
                                target = ((JSONObject)dat.get(0)).getString(TAG_STREAM_POST_NAME);
                        }
                        else if((targetObj instanceof Integer) || (targetObj instanceof Long))
                            target = ""+targetObj;
                    }

                    // application
                    if(jsonMsg.has(TAG_STREAM_POST_APPLICATION))
                    {
                        // The application name only serves, together with the link type, to mark
                        // the entry as an app post below.
                        Object applicationObj = jsonMsg.get(TAG_STREAM_POST_APPLICATION);
                        if(applicationObj instanceof JSONObject)
                        {
                            JSONObject jsonApplication = (JSONObject)applicationObj;
                            applicationName = jsonApplication.getString(TAG_STREAM_POST_NAME);
                        }
                    }
                break;
                
                // Inbox text is the subject followed by the message, joined the same way as feed
                // text.
                case FACEBOOK_INBOX:
                    // message title
                    if(jsonMsg.has(TAG_STREAM_POST_SUBJECT))
                        msg = jsonMsg.getString(TAG_STREAM_POST_SUBJECT);
                    
                    // message
                    if(jsonMsg.has(TAG_STREAM_POST_MESSAGE))
                        if(msg == null)
                            msg = jsonMsg.getString(TAG_STREAM_POST_MESSAGE);
                        else msg = msg + "\n " + jsonMsg.getString(TAG_STREAM_POST_MESSAGE);
                    
                    // comments count
                    if(jsonMsg.has(TAG_STREAM_POST_COMMENTS))
                    {
                        jsonMsgComment = jsonMsg.getJSONObject(TAG_STREAM_POST_COMMENTS);
                        
                        if(jsonMsgComment.has(TAG_STREAM_POST_COMMENTS_COUNT))
                            msgFbCommentCount = jsonMsgComment.getInt(TAG_STREAM_POST_COMMENTS_COUNT);
                        else if (jsonMsgComment.has("data"))
                            msgFbCommentCount = jsonMsgComment.getJSONArray("data").length();
                    }
                    
                    // Same singular or plural choice as for feed comments, but with the reply
                    // resources.
                    if(msgFbCommentCount > 1)
                        commentTxt = msgFbCommentCount+" "+ctx.getString(R.string.fb_replies);
                    else
                        commentTxt = msgFbCommentCount+" "+ctx.getString(R.string.fb_reply);
                    
                    // comments recup
                    if(msgFbCommentCount > 0)
                    {
                    // The comments object is looked up again here; a positive count means it was
                    // found above.
                    try
                    {
                        jsonMsgComment = jsonMsg.getJSONObject(TAG_STREAM_POST_COMMENTS);
                        if(jsonMsgComment.has("data"))
                        {
                            try
                            {
                                JSONArray comments = jsonMsgComment.getJSONArray("data");
                                
                                // si il n'y a pas tous les messages, ajout du lien vers la suite
                                if(msgFbCommentCount > comments.length())
                                {
                                    FacebookComments lastFb = new FacebookComments();
                                    lastFb.comment = "...";
                                    commentsList.add(lastFb);
                                }

                                for(int k=0; k<comments.length(); k++)
                                {
                                    JSONObject comment = comments.getJSONObject(k);
                                    
                                    FacebookComments fb = new FacebookComments();
                                    
                                    // A comment without text gets a placeholder, so one missing
                                    // field does not drop the rest of the thread.
                                    if(comment.has(TAG_STREAM_POST_MESSAGE))
                                        fb.comment = comment.getString(TAG_STREAM_POST_MESSAGE);
                                    else
                                        fb.comment = "[no comment]";
                                    
                                    // recup date (only update date ??)
                                    if(comment.has(TAG_STREAM_POST_CREATE_TIME))
                                        fb.date.setTime(dateStringToTime(comment.getString(TAG_STREAM_POST_CREATE_TIME)));
                                    else if(comment.has(TAG_STREAM_POST_UPDATE_TIME))
                                        fb.date.setTime(dateStringToTime(comment.getString(TAG_STREAM_POST_UPDATE_TIME)));

                                    // recup from
                                    Object fromObj = comment.get("from");
                                    if(fromObj instanceof JSONObject)
                                    {
                                        if(fromObj == null || fromObj.equals(""))
                                        {
                                            ;
                                        }
                                        else
                                        {
                                            fb.fromName = ((JSONObject)fromObj).getString(TAG_STREAM_POST_NAME);
                                            fb.fromData = ((JSONObject)fromObj).getLong(TAG_STREAM_POST_ID);
                                        }
                                    }
                                    
                                    Log.d(TAG, "comment : "+fb.fromName+" / "+fb.date);
                                    
                                    commentsList.add(fb);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    }

                    // Inbox entries link to the inbox page, not to the thread: MOBILE picks the
                    // mobile page and every other style the full one.
                    if(faceBookWebStyle == FacebookWebStyle.MOBILE)
                        webLink = FACEBOOK_MOBILE_INBOX_URL;
                    else webLink = FACEBOOK_FULL_INBOX_URL;
                    
                    // if msg targeted to something
                    if(jsonMsg.has(TAG_STREAM_POST_TO))
                    {
                        // Unlike the feed branch, "to" must be an object here, and only more than
                        // two recipients set "..."; with one or two, target stays empty. A
                        // non-object value throws and skips the rest of the main block, including
                        // date and picture.
                        JSONObject jsonTarget = jsonMsg.getJSONObject(TAG_STREAM_POST_TO);
                        JSONArray dat = jsonTarget.getJSONArray("data");
                        if(dat.length() > 2)
                            target = "...";
                    }
                break;
                // Notification text is the title followed by the message. A missing link field
                // throws in getString, which also skips the date and picture reads below.
                case FACEBOOK_NOTIFICATION:
                    // notification title
                    if(jsonMsg.has(TAG_STREAM_POST_TITLE))
                        msg = jsonMsg.getString(TAG_STREAM_POST_TITLE);

                    // notification
                    if(jsonMsg.has(TAG_STREAM_POST_MESSAGE))
                        if(msg == null)
                            msg = jsonMsg.getString(TAG_STREAM_POST_MESSAGE);
                        else msg = msg + "\n " + jsonMsg.getString(TAG_STREAM_POST_MESSAGE);
                    
                    // link to the notification page
                    commentTxt = ctx.getString(R.string.fb_go_to_page);

                    webLink = jsonMsg.getString(TAG_STREAM_POST_ATTACHEMENT_LINK);
                    if(faceBookWebStyle == FacebookWebStyle.MOBILE)
                        webLink = webLink.replace("www.", "m.");
                break;
                // Any other category leaves msg null, so the type label below supplies the text.
                default:
                break;
            }

            // get subtype
            if(jsonMsg.has(TAG_STREAM_POST_TYPE))
                subtype = jsonMsg.getString(TAG_STREAM_POST_TYPE);
            
            // si pas de message principal, utilisation du sous type (FB wording)
            if(msg == null)
            {
                // Without text, the post type picks a generic label for photo, video or link; any
                // other type gives an empty string. Either way msg is no longer null once this
                // block finishes.
                if(subtype.equals("photo"))
                    msg = ctx.getString(R.string.fb_type_photo);
                else if(subtype.equals("video"))
                    msg = ctx.getString(R.string.fb_type_video);
                else if(subtype.equals("link"))
                    msg = ctx.getString(R.string.fb_type_link);
                else msg = "";
            }

            // recup date (only update date ??)
            if(jsonMsg.has(TAG_STREAM_POST_CREATE_TIME))
                msgDate = new Date(dateStringToTime(jsonMsg.getString(TAG_STREAM_POST_CREATE_TIME)));
            else if(jsonMsg.has(TAG_STREAM_POST_UPDATE_TIME))
                msgDate = new Date(dateStringToTime(jsonMsg.getString(TAG_STREAM_POST_UPDATE_TIME)));

            // attached picture
            if(jsonMsg.has(TAG_STREAM_POST_ATTACHEMENT_PICTURE))
            {
                // A string or other non-object picture value becomes both the image source and its
                // link. For an object value the entry's own link is used, and mediaSrc stays null
                // when there is none.
                Object mediaObj = jsonMsg.get(TAG_STREAM_POST_ATTACHEMENT_PICTURE);

                if(mediaObj instanceof JSONObject)
                {
                    if(jsonMsg.has(TAG_STREAM_POST_ATTACHEMENT_LINK))
                        mediaSrc = jsonMsg.getString(TAG_STREAM_POST_ATTACHEMENT_LINK);
                }
                else
                    mediaSrc = ""+mediaObj;
                mediaHref = mediaSrc;
            }
        }
        catch(JSONException e)
        {
            // Fields read before the error are kept, and the message may still be stored below.
            e.printStackTrace();
        }

        // recup from
        try
        {
            // Inbox entries skip sender parsing, so their from and fromData stay empty and the
            // later name lookup finds no user.
            if(!msgSubType.equals(Message.MsgSubType.FACEBOOK_INBOX))
            {
                Object fromObj = jsonMsg.get("from");
                // An object sender gives both name and uid and is cached in users. A bare number
                // gives only the uid, which rebuildListFromWeb resolves through getUserInfo. Any
                // other type is only logged, and a missing from throws in get and is caught below.
                if(fromObj instanceof JSONObject)
                {
                if(fromObj == null || fromObj.equals(""))
                {
                }
                else
                {
                    from_user = new FacebookUser();
                    from_user.name = ((JSONObject)fromObj).getString(TAG_STREAM_POST_NAME);
                    from_user.uid = ((JSONObject)fromObj).getLong(TAG_STREAM_POST_ID);
                    users.put(from_user.uid, from_user);
                    
                    from = from_user.name;
                    fromData = ""+from_user.uid;
                }
                }
                else if((fromObj instanceof Integer) ||
                        (fromObj instanceof Long))
                {
                    fromData = ""+fromObj;
                }
                else Log.d(TAG, "from type = " + fromObj.getClass());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // si c'est une application, on affiche uniquement si les options le permettent
        if(subtype.equals("link") && (applicationName != null))
            isAppMsg = true;

        // Only link posts that carry an application name count as app posts, and they are dropped
        // unless showFeedElemFromApps is set. The post type also sets the attachment kind, which
        // stays NONE for anything but photo, video or link.
        if(subtype.equals("photo"))
            attachementType = MsgAttachmentType.IMAGE;
        else if(subtype.equals("video"))
            attachementType = MsgAttachmentType.VIDEO;
        else if(subtype.equals("link"))
        {
            attachementType = MsgAttachmentType.LINK;
        }

        // if msg received and pref ok to display
        if(((msg != null) || (commentsList.size() > 0)) &&
            (!isAppMsg || (isAppMsg && showFeedElemFromApps)))
        {
            // Si l'id du message n'est pas deja dans la liste
            if (!currentMsgListId.contains(new Long(id)))
            {
                // A new id gets its category label as subject and an HTML body. It is created
                // unread and recorded in currentMsgListId so later categories and runs update it
                // instead of adding it again.
                String msgName = "";
                if(msgSubType.equals(Message.MsgSubType.FACEBOOK_FEED))
                    msgName = ctx.getString(R.string.fb_news_feed);
                else if(msgSubType.equals(Message.MsgSubType.FACEBOOK_WALL))
                    msgName = ctx.getString(R.string.fb_wall);
                else if(msgSubType.equals(Message.MsgSubType.FACEBOOK_INBOX))
                    msgName = ctx.getString(R.string.fb_inbox);
                else if(msgSubType.equals(Message.MsgSubType.FACEBOOK_NOTIFICATION))
                    msgName = ctx.getString(R.string.fb_notifications);
                
                // format html body
                String htmlBody = Utils.htmlifyFbString(ctx, msg, webLink, commentTxt, mediaSrc, mediaHref, commentsList);

                // The sender text may be empty here and is filled later from users by
                // rebuildListFromWeb.
                FacebookMessage message = new FacebookMessage(id, msgName,
                        from, fromData, msgDate, htmlBody,
                        Message.MsgType.FACEBOOK, msgSubType);
                message.setUnread(!isRead);
                message.setMsgFbCommentUrl(webLink);
                message.setMsgFbCommentCount(msgFbCommentCount);
                message.setTarget(target);
                message.setExternalDbMsgStrId(msgTextId);
                message.setAttachementType(attachementType);
                
                msgList.add(message);

                Log.d(TAG, "msg (id= "+id+" / time = " + msgDate + " / msg= " + msg + " / from= " + from + ")");
                currentMsgListId.add(new Long(id));
            }
            else
            {
                // search in list for msg id
                for (FacebookMessage facebookMessage : msgList)
                {
                    // A repeated id only has link, count, HTML body and target refreshed; sender,
                    // date and category keep their first values.
                    if (facebookMessage.getId() == id)
                    {
                        // changement des nombre de commentaires au cas ou
                        facebookMessage.setMsgFbCommentUrl(webLink);
                        facebookMessage.setMsgFbCommentCount(msgFbCommentCount);
                        String htmlBody = Utils.htmlifyFbString(ctx, msg, webLink, commentTxt, mediaSrc, mediaHref, commentsList);
                        facebookMessage.setBody(htmlBody);
                        facebookMessage.setTarget(target);
                        
                        Log.d(TAG, "update comments for msgId "+id+" / msg = "+msg);
                    }
                }
            }
        }
    }

    /**
     * Parses a timestamp of year-month-day, a literal T, the time and an RFC 822 zone offset such
     * as +0000, and returns epoch milliseconds. On a parse error the current time is returned,
     * because date starts as now. A new SimpleDateFormat is built on each call, so no instance is
     * shared between threads.
     */
    private long dateStringToTime(String dateString)
    {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        try
        {
            date = df.parse(dateString);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return date.getTime();
    }
}

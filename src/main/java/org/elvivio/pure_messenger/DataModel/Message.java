/*
 * Models one message from any of several sources (Gmail, SMS/MMS, email, Facebook, Twitter or the
 * call log) and moves it between memory, the widget message table and the source app. Providers
 * build it with a constructor, which derives idKey from date, type and id. putToDb then inserts or
 * updates the row under that key and records which widgets show it, and buildFromDb fills a blank
 * instance back from a row. The user actions archive, delete, markAsRead, markAsStarred and
 * markAsSpam switch on the message type, call the matching provider class and tell UpdateService
 * that the database is about to change, sometimes arming a delayed refresh. Enum ordinals,
 * URL-encoded addresses and a joined attachment list are the stored forms, so putToDb and
 * initFieldsFromDb must stay in step.
 */
package org.elvivio.pure_messenger.DataModel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.Providers.Calls.Calls;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Facebook.Facebook;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSms;
import org.elvivio.pure_messenger.Providers.Twitter.Twitter;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;

/**
 * Fields are package-private, so code in the same package can set them directly as well as through
 * the setters shown here.
 */
public class Message implements Comparable<Message>{

	private static final String TAG = "Message";
	/**
	 * Gates every Log.d call in this class; because it is a compile-time constant, setting it to
	 * false lets the compiler drop those branches.
	 */
	private static final boolean LOGD = true; 

	/**
	 * Stored as an ordinal in the type column and read back with values()[i], so new constants
	 * must go at the end. Reordering or removing one changes what existing rows mean, and an
	 * out-of-range stored value throws.
	 */
	public enum MsgType { GMAIL, MMS_SMS, EMAIL, FACEBOOK, TWITTER, CALL, NONE };
	/**
	 * Also stored by ordinal, in sub_type, so the same append-only rule holds.
	 */
	public enum MsgSubType { NONE, FACEBOOK_FEED, FACEBOOK_INBOX, TWITTER_TWEET, TWITTER_DM, K9FP_EMAIL, STOCK_EMAIL, EFP_EMAIL, FACEBOOK_NOTIFICATION, CALL_ANSWERED, CALL_MISSED, CALL_OUTGOING, FACEBOOK_WALL, SMS, MMS, AQUAMAIL_EMAIL  }
	/**
	 * Stored by ordinal in the attachement column; append only.
	 */
	public enum MsgAttachmentType { NONE, FILE, IMAGE, VIDEO, LINK }

	public static final String EXTRA_BROADCASTED_MSG_ID_KEY = "msgIdKey";
	public static final String EXTRA_BROADCASTED_MSG_TYPE = "msgType";
	public static final String EXTRA_BROADCASTED_MSG_UNREAD_ONLY_FILTER = "msgUnreadOnlyFilter";
	
	String fromText = "";
	/**
	 * Raw sender data, used by getFrom when fromText is null or empty; stored URL-encoded in the
	 * database.
	 */
	String fromData;
	String subject = "";
	Date date;
	String body = "";
	boolean unread = true;
	MsgType type;
	MsgSubType subType = MsgSubType.NONE;
	MsgAttachmentType attachmentType = MsgAttachmentType.NONE;
	ArrayList<String> attachmentDesc = new ArrayList<String>();
	String accountName;
	String accountUuid;
	int accountNo;
	/**
	 * Stays -1 until setPerson is called; stored as is in the person column.
	 */
	long person = -1;
	/**
	 * Primary key of this message's row in the widget message table; empty until a constructor or
	 * initFieldsFromDb sets it.
	 */
	String idKey = "";
	/**
	 * String form of the source id, passed to the email lister for delete and mark-as-read.
	 */
	String extDbMsgStrId = "";
	long id = 0;				// MsgIdInMsgsDb  in the external app db
	/**
	 * Checked by markAsStarred and neither saved to nor read from the database.
	 */
	boolean isStarred = false;
	long convId = 0;
	boolean hidden = false;
	Uri contactLookupUri = null;
	String contactImgMngrKey = null;
	String pictureUrl = "";
	/**
	 * Kept URL-encoded in the database and decoded on load, like fromData.
	 */
	private String ccAddressesForReply = "";
	/**
	 * Passed to the email lister's delete and markAsRead and stored in view_uri.
	 */
	String viewUri = null;
	String fullContentUri = null;				// an uri that can be used to access to the full content.

    /**
     * Builds a cache key for an icon: the resource id alone, or the id plus the attachment name
     * when there is an attachment, so each icon and attachment pair gets its own entry. Example:
     * resId 123 with IMAGE gives "123_IMAGE"; with NONE or null it gives "123".
     */
    public static String getIconKey(Context ctx, int resId, MsgAttachmentType attachementType)
    {
        String key = null;
        
        if( ( attachementType != null ) && !attachementType.equals(MsgAttachmentType.NONE) )
            key = Integer.toString(resId) + "_" + attachementType;
        else
            key = Integer.toString(resId);

        return key;

    }
    
    /**
     * Maps an attachment type to its overlay drawable; NONE yields 0, and LINK reuses the file
     * icon. The switch needs a non-null argument.
     */
    public static int getAttachmentBitmapRes(MsgAttachmentType  attachementType)
    {
        int bitmapResId = 0;
        
        switch(attachementType)
        {
            case FILE:  bitmapResId = R.drawable.ic_msg_attach_file; break;
            case IMAGE: bitmapResId = R.drawable.ic_msg_attach_img;  break;
            case VIDEO: bitmapResId = R.drawable.ic_msg_attach_video; break;
            case LINK:  bitmapResId = R.drawable.ic_msg_attach_file; break;
        }

        return bitmapResId;
    }
    
	public String getExternalDbMsgStrId() {
		return extDbMsgStrId;
	}

	public void setExternalDbMsgStrId(String longStrId) {
		this.extDbMsgStrId = longStrId;
	}

	public String getFromText()
	{
		return fromText; 
	}

	public String getSubject()
	{
		return subject; 
	}

	public Date getDate()
	{
		return date; 
	}

	public String getBody()
	{
		return body; 
	}

	public void setBody(String body_p)
	{
		body = body_p;
	}
	
	public String getFromData()
	{
		return fromData; 
	}
	
	/**
	 * Prefers the display text and falls back to fromData when fromText is null or empty, so the
	 * result is null only when fromText is empty or null and fromData is null.
	 */
	public String getFrom()
	{
		String toReturn = fromData;
		
		if( ( fromText != null ) && !fromText.equals("") )
			toReturn = fromText;
		
		return toReturn;
	}

	public String getAccountName(){
		return accountName; 
	}

	public String getAccountUuid(){
		return accountUuid; 
	}

	public void setUnread(boolean b)
	{
		unread = b;
	}

	public void setMsgFromText(String fromText_p)
	{
		fromText = fromText_p;
	}

	public boolean isUnread()
	{
		return unread;
	}

	public MsgType getMsgType(){
		return type;
	}

	public MsgSubType getSubType(){
		return subType;
	}
	
	public long getPerson(){
		return person;
	}

	public long getId(){
		return id;
	}

	public long getConvId() {
		return convId;
	}

	public void setPerson(long person_p)
	{
		person = person_p;
	}

	public void setConvId(long idConv) {
		this.convId = idConv;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public void setAccountUuid(String accountUuid)
	{
		this.accountUuid = accountUuid;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setContactLookupUri(Uri contactLookupUri_p)
	{
		contactLookupUri = contactLookupUri_p;
	}

	public Uri getContactLookupUri()
	{
		return contactLookupUri;
	}

	public void setContactImgMngrKey(String contactImgMngrKey_p)
	{
		contactImgMngrKey = contactImgMngrKey_p;
	}

	public String getContactImgMngrKey()
	{
		return contactImgMngrKey;
	}

	public String getIdKey()
	{
		return idKey;
	}

	public void setAccountNo(int accountNo_p)
	{
		accountNo = accountNo_p;
	}

	public int getAccountNo()
	{
		return accountNo;
	}

	public MsgAttachmentType getAttachmentType() {
		return attachmentType;
	}

	public void setAttachementType(MsgAttachmentType attachementType_p) {
		this.attachmentType = attachementType_p;
	}

	public ArrayList<String> getAttachmentDesc() {
		return attachmentDesc;
	}

	/**
	 * Stores a shallow copy, so later changes to the caller's list do not show here; the argument
	 * must not be null. getAttachmentDesc, by contrast, returns the live list.
	 */
	public void setAttachmentDesc(ArrayList<String> attachmentDesc_p) {		
		this.attachmentDesc = (ArrayList<String>) attachmentDesc_p.clone();
	}

	public void setCcAddressesForReply(String ccAddressesForReply) {
		this.ccAddressesForReply = ccAddressesForReply;
	}

	public String getCcAddressesForReply() {
		return ccAddressesForReply;
	}

	public String getViewUri() {
		return viewUri;
	}

	public void setViewUri(String viewUri) {
		this.viewUri = viewUri;
	}

	public String getFullContentUri() {
		return fullContentUri;
	}

	public void setFullContentUri(String fullContentUri) {
		this.fullContentUri = fullContentUri;
	}
	
	/**
	 * idKey is derived last because generateIdKey reads date, type and id; date_p must be non-null
	 * or the call throws. Later changes to those fields do not refresh idKey.
	 */
	public Message(long id_p, String subject_p, String fromText_p, String fromData_p, Date date_p, String body_p, MsgType type_p )
	{
		this.id = id_p;
		this.fromText = fromText_p;
		this.fromData = fromData_p;
		this.subject = subject_p;
		this.date = date_p;
		this.body = body_p;
		this.type = type_p;
		this.idKey = generateIdKey();
	}

	/**
	 * Same as the seven-argument constructor but also sets the sub-type, which is not part of
	 * idKey.
	 */
	public Message(long id_p, String subject_p, String fromText_p, String fromData_p, Date date_p, String body_p, MsgType type_p, MsgSubType subType_p )
	{
		this.id = id_p;
		this.fromText = fromText_p;
		this.fromData = fromData_p;
		this.subject = subject_p;
		this.date = date_p;
		this.body = body_p;
		this.type = type_p;
		this.subType = subType_p;
		this.idKey = generateIdKey();
	}
	
	/**
	 * Leaves date and type null and idKey empty; meant to be filled by buildFromDb, and
	 * generateIdKey and compareTo throw on it until date is set.
	 */
	public Message()
	{

	}

	@Override
	public int compareTo(Message msg2) {
		// newest first; assumes both dates are non-null
		return  this.date.getTime() < msg2.date.getTime() ? 1 : this.date.getTime() > msg2.date.getTime() ?  -1 : 0;
	}

	// generation of a key for a message
	// format is : UTCDate_MsgType_ExternalDbId
	public String generateIdKey()
	{
		// Example: a date of 1000 ms, type MMS_SMS and id 42 give "1000_MMS_SMS_42". The enum
		// prints by name, so renaming a constant changes every newly generated key.
		return Long.toString(date.getTime()) +  "_" + type + "_" + id;
	}	

	/**
	 * Only Gmail messages are archived; for any other type nothing happens and no toast appears.
	 * Provider errors are printed and swallowed, and because the toast follows the call it is
	 * skipped then.
	 */
	public void archive(Context ctx, Uri appWidgetUri)
	{
		try
		{
			if( getMsgType() == MsgType.GMAIL )
			{
				org.elvivio.pure_messenger.Providers.Gmail.Gmail.archive(ctx, getAccountName(), getConvId(), getId());
				Toast.makeText(ctx, R.string.widget_toast_message_archive, Toast.LENGTH_LONG).show();
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the message type to the source's own delete; a NONE type does nothing. The
	 * toast, when enabled, shows only after the provider call returns, since an exception jumps
	 * straight to the catch.
	 */
	public void delete(Context ctx, Uri appWidgetUri, boolean actionToastVisible)
	{
		try
		{
            
			if( getMsgType() == MsgType.GMAIL )
			{
				org.elvivio.pure_messenger.Providers.Gmail.Gmail.delete(ctx, getAccountName(), getConvId(), getId());
				if(actionToastVisible)
                    Toast.makeText(ctx, R.string.widget_toast_message_delete, Toast.LENGTH_LONG).show();
			}
			else if( getMsgType() == MsgType.EMAIL )
			{
				EmailMessagesLister emailMsgLister = new EmailMessagesLister(ctx, appWidgetUri, getAccountUuid() );		
				emailMsgLister.delete(ctx, appWidgetUri, getAccountUuid(), getExternalDbMsgStrId(), getViewUri());	
				if(actionToastVisible)
                    Toast.makeText(ctx, R.string.widget_toast_message_delete, Toast.LENGTH_LONG).show();
			}	
			else if( getMsgType() == MsgType.MMS_SMS )
			{
				MmsSms.delete(ctx, getId(), getSubType());
                
				if(actionToastVisible)
                    Toast.makeText(ctx, R.string.widget_toast_message_delete, Toast.LENGTH_LONG).show();
			}	
			else if( getMsgType() == MsgType.CALL )
			{
				Calls.delete(ctx, getId());

                // The call-log change is picked up through a delayed DATABASE_CHANGE intent typed
                // CALL, armed with a delay argument of 1, while setExpectDatabaseUpdate marks that
                // a refresh is coming.
                Intent i = new Intent(ctx, UpdateService.class);
                i.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
                i.setType(MsgType.CALL.toString());
                UpdateService.armTimerForDelayedUpdate( ctx, i, 1);
                UpdateService.setExpectDatabaseUpdate();
                
				if(actionToastVisible)
                    Toast.makeText(ctx, R.string.widget_toast_message_delete, Toast.LENGTH_LONG).show();
			}
			else if( getMsgType() == MsgType.FACEBOOK )
			{
				Facebook.delete(ctx, appWidgetUri, getId());

				// The intent type carries the source name, so the delayed update can tell which
				// source changed.
				Intent i = new Intent("org.elvivio.pure_messenger.DATABASE_CHANGE");
                i.setType(MsgType.FACEBOOK.toString());
				UpdateService.armTimerForDelayedUpdate( ctx, i, 1);
				UpdateService.setExpectDatabaseUpdate();
                
				if(actionToastVisible)
                    Toast.makeText(ctx, R.string.widget_toast_message_delete, Toast.LENGTH_LONG).show();
			}
			else if( getMsgType() == MsgType.TWITTER )
			{
				int ret = Twitter.delete(ctx, appWidgetUri, getId(), getSubType());
				// A result of zero or less is only logged; the refresh below is armed either way.
				if( ret <= 0 )
				{
					if(LOGD){Log.d(TAG,"error during hide/delete >> try deleting the message inside DB");}
				}
				Intent i = new Intent("org.elvivio.pure_messenger.DATABASE_CHANGE");
                i.setType(MsgType.TWITTER.toString());
				UpdateService.armTimerForDelayedUpdate( ctx, i, 1);
				UpdateService.setExpectDatabaseUpdate();
				if(actionToastVisible)
                    Toast.makeText(ctx, R.string.widget_toast_message_delete, Toast.LENGTH_LONG).show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the message is already read. The in-memory flag is cleared before the
	 * provider call, so if that call throws, the object still reads as read and a second call
	 * returns early.
	 */
	public void markAsRead(Context ctx, Uri appWidgetUri, boolean actionToastVisible)
	{
		try
		{
			// mark as read only if necessary
			if( unread )
			{
				if(LOGD){Log.d(TAG,"mark as read");}
				setUnread(false);
				
				// The Gmail, email, SMS/MMS and call branches only flag an expected database
				// update; Facebook and Twitter instead arm the delayed DATABASE_CHANGE refresh.
				if( getMsgType() == MsgType.GMAIL )
				{
					org.elvivio.pure_messenger.Providers.Gmail.Gmail.markAsRead(ctx, getAccountName(), getConvId(), getId());
					UpdateService.setExpectDatabaseUpdate();				
				}
				else if( getMsgType() == MsgType.EMAIL )
				{	
					EmailMessagesLister emailMsgLister = new EmailMessagesLister(ctx, appWidgetUri, getAccountUuid() );		
					emailMsgLister.markAsRead(ctx, appWidgetUri, getAccountUuid(), getExternalDbMsgStrId(), getViewUri());	
					UpdateService.setExpectDatabaseUpdate();
				}	
				else if( getMsgType() == MsgType.MMS_SMS )
				{
					MmsSms.markAsRead(ctx, getId(), getSubType());
					UpdateService.setExpectDatabaseUpdate();
				}	
				else if( getMsgType() == MsgType.CALL )
				{
					Calls.markAsRead(ctx, getId());
					UpdateService.setExpectDatabaseUpdate();
				}		
				else if( getMsgType() == MsgType.FACEBOOK )
				{
					Facebook.markAsRead(ctx, appWidgetUri, getId());
                    
                    Intent i = new Intent(ctx, UpdateService.class);
                    i.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
                    i.setType(MsgType.FACEBOOK.toString());
                    UpdateService.armTimerForDelayedUpdate( ctx, i, 1);
				}
				else if( getMsgType() == MsgType.TWITTER )
				{
					int ret = Twitter.markAsRead(ctx, appWidgetUri, getId(), getSubType());
					if(LOGD){Log.d(TAG,"appWidgetUri = " + appWidgetUri);}
					// When the provider reports nothing changed, the message is removed from this
					// widget's own list instead. The widget id is the second path segment of
					// appWidgetUri, so a path of /w/7 gives 7. A URI without that segment, or with
					// a non-number there, throws; the inner catch absorbs that, so the refresh
					// below still runs.
					if( ret <= 0 )
					{
						try {
							if(LOGD){Log.d(TAG,"error during hide/delete >> try deleting the message inside DB");}
							int widgetId = Integer.parseInt(appWidgetUri.getPathSegments().get(1));
							ret = MessagesListerDb.removeMsg(ctx, widgetId,  getIdKey());
							if(LOGD){Log.d(TAG,"ret = " + ret);}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

                    Intent i = new Intent(ctx, UpdateService.class);
                    i.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
                    i.setType(MsgType.TWITTER.toString());
                    UpdateService.armTimerForDelayedUpdate( ctx, i, 1);
				}

				if(actionToastVisible)
                    Toast.makeText(ctx, R.string.widget_toast_message_mark_as_read, Toast.LENGTH_LONG).show();
			}
			else
			{
				if(LOGD){Log.d(TAG,"already mark as read");}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only Gmail reaches a provider, but once the guard passes, the starred toast shows for every
	 * type. The unread flag is also cleared here.
	 */
	public void markAsStarred(Context ctx, Uri appWidgetUri)
	{
		try
		{
			// mark as starred only if necessary
			if( !isStarred )
			{
				if(LOGD){Log.d(TAG,"mark as starred");}
				setUnread(false);
				
				if( getMsgType() == MsgType.GMAIL )
				{
					// mark as starred using the gmail provider
					org.elvivio.pure_messenger.Providers.Gmail.Gmail.markAsStarred(ctx, getAccountName(), getConvId(), getId());
	                UpdateService.setExpectDatabaseUpdate();
				}
				
				Toast.makeText(ctx, R.string.widget_toast_message_message_starred, Toast.LENGTH_LONG).show();
			}
			else
			{
				if(LOGD){Log.d(TAG,"already mark as read");}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Has no guard, so repeated calls repeat the provider call and the toast. Only Gmail is sent
	 * to a provider, and the unread flag is cleared for any type.
	 */
	public void markAsSpam(Context ctx, Uri appWidgetUri)
	{
		try
		{
			if(LOGD){Log.d(TAG,"mark as spam");}
			setUnread(false);
			
			if( getMsgType() == MsgType.GMAIL )
			{
				// mark as spam using the gmail provider
				org.elvivio.pure_messenger.Providers.Gmail.Gmail.markAsSpam(ctx, getAccountName(), getConvId(), getId());
                UpdateService.setExpectDatabaseUpdate();
			}

			Toast.makeText(ctx, R.string.widget_toast_message_message_spam, Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves this message into the widget message table under idKey and records widgetDbId in the
	 * row's comma-terminated widget_ids list. A new row is inserted with every field. A row
	 * already linked to this widget is updated only when body, unread or hidden changed. A row
	 * linked only to other widgets gets this widget appended plus those three fields. When nothing
	 * changed, neither insert nor update runs.
	 */
	public void putToDb(Context ctx, int widgetDbId)
	{
		boolean alreadyPresentWithThisWidgetId = false;
		boolean alreadyPresentButNoWithThisWidgetId = false;
		boolean dataChange = true;
		String dbMsgWidgetIdList = "";
		// Each entry ends in a comma, so widget 7 gives "7," and a stored list looks like "3,7,".
		String widgetIdList = Integer.toString(widgetDbId) + ",";
		String contactLookupUriStr = "";
		int dbCurrentUnread = 0;
		int dbCurrentHidden = 0;
		String dbMsgBody = "";
		
		// A null lookup URI is stored as an empty string; initFieldsFromDb turns it back into
		// null.
		if( contactLookupUri != null )
			contactLookupUriStr = contactLookupUri.toString();

		// test if the message id is already in DB
		// query the content provider to get the desired message
		Uri msgDbUri = AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI.buildUpon().appendEncodedPath(idKey).build();
		Cursor cursor;
		try {
			cursor = ctx.getContentResolver().query(msgDbUri, new String[]{"widget_ids", "unread", "hidden", "person", "contact_lookup_uri", "body", "contact_img_mngr_key"}, null, null, null);
			if(cursor != null )
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					dbMsgWidgetIdList = cursor.getString(cursor.getColumnIndex("widget_ids"));
					dbCurrentUnread = cursor.getInt(cursor.getColumnIndex("unread"));
					dbCurrentHidden = cursor.getInt(cursor.getColumnIndex("hidden"));
					dbMsgBody = cursor.getString(cursor.getColumnIndex("body"));

					// this message is already in DB >> check the widget Ids field, if there are no mathes with the current widget > add this widget ID to the list
					if( ("," + dbMsgWidgetIdList).contains("," + widgetIdList) )
						alreadyPresentWithThisWidgetId = true;
					else
						alreadyPresentButNoWithThisWidgetId = true;
				}
				cursor.close();
			}
		} catch (Exception e) {
			// If the query fails, both flags stay false, so the message is treated as new and
			// inserted.
			e.printStackTrace();
		}

		// A body of 1024 characters or more always counts as changed and is rewritten; shorter
		// bodies are compared in full along with the unread and hidden flags.
		try {
			// test if something has changed in the message in Db
			if( alreadyPresentWithThisWidgetId && ( body.length() < 1024 ) && ( dbCurrentUnread == ( unread ? 1 : 0 ) ) && ( dbCurrentHidden == ( hidden ? 1 : 0 ) ) && ( body.equals(dbMsgBody) ) ) 
			{
				dataChange = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContentResolver resolver = ctx.getContentResolver();				
		ContentValues values = new ContentValues();

		// create the update fields
		if( alreadyPresentWithThisWidgetId && dataChange )
		{
			// Same widget with changed data: only the mutable fields are rewritten, and widget_ids
			// stays as it is.
			values.put("_id", idKey);	
			values.put("body", body);
			values.put("unread", unread);	
			values.put("hidden", hidden);
		}	
		else if( alreadyPresentButNoWithThisWidgetId )
		{
			// Known row shown on a new widget: this widget's entry is appended to the stored list.
			values.put("_id", idKey);	
			values.put("widget_ids", dbMsgWidgetIdList + widgetIdList);
			values.put("body", body);
			values.put("unread", unread);	
			values.put("hidden", hidden);
		}
		else
		{
			// New row: enums go in as ordinals, addresses are URL-encoded so initFieldsFromDb can
			// decode them, and new is set to 1.
			values.put("_id", idKey);	
			values.put("widget_ids", widgetIdList);
			values.put("extdb_msg_id", id);
			values.put("extdb_conv_id", convId);
			values.put("extdb_msg_txt_id", extDbMsgStrId);
			values.put("from_txt", fromText);
			values.put("from_data", Uri.encode(fromData));	
			values.put("cc_addresses_for_reply", Uri.encode(ccAddressesForReply));	
			values.put("type", type.ordinal());
			values.put("sub_type", subType.ordinal());
			values.put("subject", subject);	
			values.put("body", body);
			// date must be non-null here, as it is for idKey.
			values.put("date", date.getTime());
			values.put("unread", unread);
			values.put("new", 1);		
			values.put("hidden", hidden);
			values.put("account_no", accountNo);
			values.put("account_name", accountName);
			values.put("account_uuid", accountUuid);	
			values.put("view_uri", viewUri);	
			values.put("person", person);
			values.put("attachement", attachmentType.ordinal());
			values.put("attachement_desc", attachmentDescStrToDb());		
			values.put("contact_lookup_uri", contactLookupUriStr);
			values.put("contact_img_mngr_key", contactImgMngrKey);
		}

		// message in no already present
		if( !alreadyPresentWithThisWidgetId && !alreadyPresentButNoWithThisWidgetId )
			resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI, values);
		else if( dataChange || alreadyPresentButNoWithThisWidgetId )
			resolver.update(msgDbUri, values, null, null);
	}

	/**
	 * Joins the descriptions with the separator "~²~", with none trailing. Example: ["a.jpg",
	 * "b.pdf"] gives "a.jpg~²~b.pdf", and an empty list gives "". Descriptions must not contain
	 * the separator, since reading splits on it.
	 */
	private String attachmentDescStrToDb()
	{
		String desc = "";

		for(int i=0;i < this.attachmentDesc.size();i++)
		{
			desc = desc + this.attachmentDesc.get(i);
			if( i < ( this.attachmentDesc.size() - 1 ) )
				desc = desc + "~²~";
		}

		return desc;
	}

	/**
	 * Reverses attachmentDescStrToDb: clears the list, then splits on the separator, which has no
	 * regex metacharacters and so matches literally. Empty pieces are dropped, so empty
	 * descriptions do not survive a round trip, and a null column leaves the list empty.
	 */
	private void attachmentDescFromDb(String attachmentDescDb)
	{
		String [] strSplit;
		attachmentDesc.clear();
		if( attachmentDescDb != null )
		{
			strSplit = attachmentDescDb.split("~²~");

			for(String strFile : strSplit)
			{
				if( (strFile != null ) && !strFile.equals("") )
					attachmentDesc.add(strFile);
			}
		}
	}

	/**
	 * Fills this object from the stored row and returns this, or null when no row matches or the
	 * query fails. A negative widgetDbId drops the widget filter. Example: widget 7 gives the
	 * filter ',' || widget_ids LIKE '%,7,%'.
	 */
	public Message buildFromDb(Context ctx, long widgetDbId, String msgIdKey)
	{
		Message msgToReturn = null;
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = null;
		boolean msgInitOk = false;
		String selection = null;

		// query the content provider to get the desired message
		Uri msgDbUri = AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI.buildUpon().appendEncodedPath(msgIdKey).build();
		
		if( widgetDbId >= 0 )
			selection = "(',' || widget_ids LIKE '%," + widgetDbId + ",%')" ;
				
		try {
			cursor = resolver.query(msgDbUri, null, selection, null, null);
			if(cursor != null )
			{
				if (cursor.moveToFirst()) {

					// The row is loaded into this same instance, so the caller's object is changed
					// and returned rather than copied.
					msgToReturn = this;

					initFieldsFromDb(cursor);

					msgInitOk = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(cursor != null)
		{
			cursor.close();
		}

		// Clears the result when the row was missing or initFieldsFromDb threw partway; fields set
		// before such a failure stay on this object.
		if( !msgInitOk )
			msgToReturn = null;

		return msgToReturn;
	}

	/**
	 * Loads the widget's message at the given position in newest-first order, so Position 0 is the
	 * most recent stored message for widgetDbId. Returns null when Position is past the end or the
	 * query returns no cursor; otherwise fills and returns this instance.
	 */
	public Message buildFromDb(Context ctx, long widgetDbId, int Position)
	{
		Message msgToReturn = this;
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = null;

		// query the content provider to get the desired message
		Uri msgDbUri = AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI;
		try {
			cursor = resolver.query(msgDbUri, null, "(',' || widget_ids LIKE '%," + widgetDbId + ",%')" , null, "date DESC");
		
			if( ( cursor != null ) && ( Position >= cursor.getCount() ) )
			{
				msgToReturn = null;
				cursor.close();
			}
			else
			{
			
				if(cursor != null )
				{
					if( cursor.moveToPosition(Position) )
					{
						msgToReturn = this;
	
						initFieldsFromDb(cursor);
	
					}
					
				}
	
				if(cursor != null)
				{
					cursor.close();
				}
				else
				{
					msgToReturn = null;
				}
			
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}


		return msgToReturn;
	}

	/**
	 * Copies one row into the fields by column name, so the query must return all these columns,
	 * which is why buildFromDb passes a null projection. Stored ordinals index straight into
	 * values(), unread and hidden are true only for 1, and an empty lookup URI becomes null.
	 * isStarred, pictureUrl and fullContentUri are not restored and keep whatever they held.
	 */
	private void initFieldsFromDb(Cursor cursor)
	{
		idKey = cursor.getString(cursor.getColumnIndex("_id"));
		fromText = cursor.getString(cursor.getColumnIndex("from_txt"));
		subject = cursor.getString(cursor.getColumnIndex("subject"));
		date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
		body = cursor.getString(cursor.getColumnIndex("body"));
		fromData = cursor.getString(cursor.getColumnIndex("from_data"));
        // Undoes the Uri.encode applied in putToDb.
        if( fromData != null )
            fromData = Uri.decode(fromData);
		ccAddressesForReply = cursor.getString(cursor.getColumnIndex("cc_addresses_for_reply"));
		if( ccAddressesForReply != null )
			ccAddressesForReply = Uri.decode(ccAddressesForReply);
        
		type = MsgType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
		subType = MsgSubType.values()[cursor.getInt(cursor.getColumnIndex("sub_type"))];
		unread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
		person = cursor.getLong(cursor.getColumnIndex("person"));
		id = cursor.getLong(cursor.getColumnIndex("extdb_msg_id"));
		convId = cursor.getLong(cursor.getColumnIndex("extdb_conv_id"));
		accountName = cursor.getString(cursor.getColumnIndex("account_name"));
		accountUuid = cursor.getString(cursor.getColumnIndex("account_uuid"));
		accountNo = cursor.getInt(cursor.getColumnIndex("account_no"));
		hidden = cursor.getInt(cursor.getColumnIndex("hidden")) == 1;
		String lookupUriStr = cursor.getString(cursor.getColumnIndex("contact_lookup_uri")); contactLookupUri = (lookupUriStr == null || lookupUriStr.equals("")) ? null : Uri.parse(lookupUriStr);
		contactImgMngrKey = cursor.getString(cursor.getColumnIndex("contact_img_mngr_key"));
		extDbMsgStrId = cursor.getString(cursor.getColumnIndex("extdb_msg_txt_id"));
		attachmentType = MsgAttachmentType.values()[cursor.getInt(cursor.getColumnIndex("attachement"))];
		viewUri = cursor.getString(cursor.getColumnIndex("view_uri"));
		attachmentDescFromDb(cursor.getString(cursor.getColumnIndex("attachement_desc")));

	}

}

/*
 * Rebuilds the stored message list of one app widget from Gmail, email, MMS/SMS, call log,
 * Facebook and Twitter sources. rebuildMsgList creates each enabled source's lister on first use
 * and keeps it for later calls. For each requested type it has the lister reload its messages with
 * settings read from the widget's row. Every message then passes the filters in processMsg, and
 * those accepted go to MessagesListerDb through addMsg, which records their keys in mNewMsgsKeys.
 * After all sources run, stored keys not recorded this run are deleted, then messages beyond the
 * cutoff from getMinMsgTime are purged.
 */
package org.elvivio.pure_messenger;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.Providers.Calls.CallsMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookMessagesLister;
import org.elvivio.pure_messenger.Providers.Gmail.GmailMessagesLister;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSmsMessagesLister;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterMessagesLister;
import org.elvivio.utils.Pair;

/**
 * Each instance serves one widget id; the lister objects and the key list live as long as the
 * instance and are reused across rebuilds.
 */
public class MessagesLister {

	/****************************************************************************
	 * Debug var
	 ****************************************************************************/

	private final static boolean LOGD = false;
	private final static String TAG = "MessagesLister";

	/****************************************************************************
	 * String / type
	 ****************************************************************************/

	public static final int NB_EMAIL_ACCOUNTS = 3;
	/**
	 * These counts size the lister arrays, and the rebuild methods read exactly three address or
	 * UUID columns, so a count must match the number of columns it indexes.
	 */
	public static final int NB_GMAIL_ACCOUNTS = 3;

	/**
	 * Every settings query asks for this full projection and then picks only the columns it needs
	 * by name; a read that fails throws inside the try, leaving that method's defaults for fields
	 * not yet read.
	 */
	private final static String[] PROJECTION_APPWIDGETS 			= new String[] { "update_freq",
																			 		 "configured",
																			 		 "lastUpdated",
																			 		 "gmail_address",
																			 		 "gmail_address2",
																			 		 "gmail_address3",
																			 		 "email_address_uuid",
																			 		 "email_address_uuid2",
																			 		 "email_address_uuid3",
																			 		 "show_contact_picture",
																			 		 "remove_blank_lines",
																			 		 "email_provider",
																			 		 "show_calls_incoming",
																			 		 "show_calls_outgoing",
																			 		 "show_calls_missed",
																			 		 "show_only_last_message_from_each_user",
																			 		 "sms_timestamp_fix",
																			 		 "enable_sms",
																			 		 "enable_mms"};

	/**
	 * The full type set; rebuildMsgList checks whether the requested types cover all of it to
	 * decide whether stale keys of every type are deleted or only those of the requested types.
	 */
	public static final MsgType[] sMsgTypeListAll 					= new MsgType[] { MsgType.GMAIL,
																			   		  MsgType.EMAIL,
																			   		  MsgType.MMS_SMS,
																			   		  MsgType.CALL,
																			   		  MsgType.FACEBOOK,
																			   		  MsgType.TWITTER};

	/****************************************************************************
	 * Members
	 ****************************************************************************/

	private CallsMessagesLister 	mCallsMsgList 		= null;
	/**
	 * These listers stay null until rebuildMsgList sees their enable flag set, and once created
	 * they are never replaced.
	 */
	private MmsSmsMessagesLister 	mMmsSmsMsgList 		= null;
	private FacebookMessagesLister  mFacebookMsgList	= null;
	private TwitterMessagesLister 	mTwitterMsgList 	= null;

	/**
	 * Also passed to every source lister as its search window and turned into a time cutoff by
	 * getMinMsgTime.
	 */
	public  int 					mNbDays 			= 7;	// rebuild messages since mNbDays days (default : 7 days)
	/**
	 * Enforced indirectly: getMinMsgTime turns it into a date cutoff rather than deleting a fixed
	 * count.
	 */
	public  int 					mMessageCountLimit 	= 10;	// keep at most mMessageCountLimit messages in db (default : 10 messages)

	/**
	 * Scopes every MessagesListerDb call made by this instance.
	 */
	private int 					mAppWidgetId 		= AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Indexed by account number 0 to 2; a slot stays null until its source is enabled in a
	 * rebuild.
	 */
	private GmailMessagesLister 	[]mGmailMsgList		= new GmailMessagesLister[ NB_GMAIL_ACCOUNTS ];
	private EmailMessagesLister     []mEmailMsgList		= new EmailMessagesLister[ NB_EMAIL_ACCOUNTS ];

	// Global key list. If we rebuild the list for all widgets, we need to check if messages have to be removed
	// Remove : messages that were not processed, but that are in DB
	private ArrayList<String> mNewMsgsKeys;

	 // used for stats
	private int iOutOfTimeLimit, iHidden, iUnread, iOnlyLastMessageFromEachUser;

	/****************************************************************************
	 * CTOR
	 ****************************************************************************/

	public MessagesLister(Context ctx_p, int mAppWidgetId_p) {
		// The key list is created once here and emptied at the start of each rebuild.
		mAppWidgetId = mAppWidgetId_p;
		mNewMsgsKeys = new ArrayList<String>();
	}

	/**
	 * Takes effect at the next rebuild; no range check is made here.
	 */
	public void setNbDaysSearch(int nbDays_p) {
		mNbDays = nbDays_p;
	}

	/**
	 * Read by getMinMsgTime and passed on to the email lister at the next rebuild.
	 */
	public void setMessageCountLimit(int messageCountLimit_p) {
		mMessageCountLimit = messageCountLimit_p;
	}

	/**
	 * The enable flags decide which listers exist and which blocks run, while msgTypesToRebuild_p
	 * decides which of them reload and add messages. When a flag is set, the matching account
	 * array must hold at least three entries, because each slot is indexed up to 2.
	 */
	public void rebuildMsgList(Context ctx_p, Uri appWidgetUri_p, Message.MsgType[] msgTypesToRebuild_p, boolean enableGmail_p, boolean enableCalls_p,
			boolean enableMmsSms_p, boolean enableEmail_p, boolean enableFacebook_p, boolean enableTwitter_p, boolean onlyUnread_p, boolean showOnlyLastMessageFromEachUser_p,
			String emailProviderStr_p, String []emailAccountUuid_p, String []gmailAddress) {

		// Copied into a list so contains can be used for each type check below.
		ArrayList<MsgType> msgTypeAList = new ArrayList<MsgType>();
		msgTypeAList.addAll(Arrays.asList(msgTypesToRebuild_p));

		// One filter is shared by all sources in this run, so with one-message-per-user on, the
		// first message processed from a sender wins. The source order below and each lister's
		// list order decide which message is kept.
		LastMessagePersonFiltering lmpf = new LastMessagePersonFiltering();

		// init lists
		if(enableEmail_p) {

			// Parsed once so every email slot is compared with the same provider value.
			EmailProvider ep = EmailMessagesLister.getProviderFromStr(emailProviderStr_p);

			for(int i=0;i<NB_EMAIL_ACCOUNTS;i++) {
				// An email lister is rebuilt only when the provider changes, so the UUID given to
				// the constructor is not refreshed otherwise; rebuildEmailMsgList passes the UUID
				// it reads from the settings row instead.
				if(mEmailMsgList[i] == null || mEmailMsgList[i].getEmailProvider() != ep)
					mEmailMsgList[i] = new EmailMessagesLister(ep, emailAccountUuid_p[i]);
			}
		}
		// A Gmail lister is created once per slot; later address changes reach it because
		// rebuildGmailMsgList passes the address read from the settings row.
		if(enableGmail_p)		{ for(int i=0;i<NB_GMAIL_ACCOUNTS;i++) { if(mGmailMsgList[i] == null) 	mGmailMsgList[i] 	= new GmailMessagesLister(gmailAddress[i]); } }
		if(enableMmsSms_p)		{ if(mMmsSmsMsgList 		== null) 	mMmsSmsMsgList 		= new MmsSmsMessagesLister(); }
		if(enableCalls_p) 		{ if(mCallsMsgList 			== null) 	mCallsMsgList 		= new CallsMessagesLister(); }
		if(enableFacebook_p)	{ if(mFacebookMsgList 		== null) 	mFacebookMsgList 	= new FacebookMessagesLister(); }
		if(enableTwitter_p)		{ if(mTwitterMsgList 		== null) 	mTwitterMsgList 	= new TwitterMessagesLister(); }

		// The cutoff used for all sources is computed once before anything is added this run. Any
		// exception ends the source blocks early, and the key cleanup after the catch still runs
		// with the keys gathered so far.
		try {

			// clear key list
			mNewMsgsKeys.clear();

			// get minimum message time
			long minMsgTime = getMinMsgTime(ctx_p, mAppWidgetId, mNbDays, mMessageCountLimit);

			// Gmail
			if(enableGmail_p) {

				// Counters are reset per account so each log line reports one account only.
				for(int i=0;i<NB_GMAIL_ACCOUNTS;i++) {

					initMesTypeCounters();

					// When this type is not requested, the lister is not reloaded and its messages
					// are not re-added. Its stored messages survive only because the
					// partial-rebuild cleanup below touches requested types alone.
					if(msgTypeAList.contains(MsgType.GMAIL)) {
						Log.d(TAG, "--- GM --- rebuild list");
						// rebuild list
						rebuildGmailMsgList(ctx_p, appWidgetUri_p, i);

						// process msg list
						for(Message msg : mGmailMsgList[i].msgList) {
							// Each message either reaches the database and records its key, or
							// bumps one of the stat counters.
							processMsg(ctx_p, msg, lmpf, minMsgTime, onlyUnread_p, showOnlyLastMessageFromEachUser_p);
						}
					}
					// Logged even when the type was not requested, showing the list left from an
					// earlier rebuild.
					Log.d(TAG, "--- GM --- " + i + " - size = " + mGmailMsgList[i].msgList.size() + " / unread = " + iUnread + " / hidden = " + iHidden +
						" / iOutOfTimeLimit = " + iOutOfTimeLimit + " / iOnlyLastMessageFromEachUser = " + iOnlyLastMessageFromEachUser);
				}
			}

			// SMS/MMS
			if(enableMmsSms_p) {

				// MMS/SMS uses a single lister, so the counters are reset once for it.
				initMesTypeCounters();

				if(msgTypeAList.contains(MsgType.MMS_SMS)) {
					Log.d(TAG, "--- SM --- rebuild list");
					// rebuild list
					rebuildMmsSmsMsgList(ctx_p, appWidgetUri_p);

					// process msg list
					for(Message msg : mMmsSmsMsgList.msgList) {
						processMsg(ctx_p, msg, lmpf, minMsgTime, onlyUnread_p, showOnlyLastMessageFromEachUser_p);
					}
				}
				Log.d(TAG, "--- SM --- size = " + mMmsSmsMsgList.msgList.size() + " / unread = " + iUnread + " / hidden = " + iHidden +
					" / iOutOfTimeLimit = " + iOutOfTimeLimit + " / iOnlyLastMessageFromEachUser = " + iOnlyLastMessageFromEachUser);
			}

			// Calls
			if(enableCalls_p) {

				initMesTypeCounters();

				// Calls follow the same pattern: reload only when requested, then filter every
				// entry through processMsg.
				if(msgTypeAList.contains(MsgType.CALL)) {
					Log.d(TAG, "--- CA --- rebuild list");
					// rebuild list
					rebuildCallsMsgList(ctx_p, appWidgetUri_p);

					// process msg list
					for(Message msg : mCallsMsgList.msgList) {
						processMsg(ctx_p, msg, lmpf, minMsgTime, onlyUnread_p, showOnlyLastMessageFromEachUser_p);
					}
				}
				Log.d(TAG, "--- CA --- size = " + mCallsMsgList.msgList.size() + " / unread = " + iUnread + " / hidden = " + iHidden +
					" / iOutOfTimeLimit = " + iOutOfTimeLimit + " / iOnlyLastMessageFromEachUser = " + iOnlyLastMessageFromEachUser);
			}

			// Email
			if(enableEmail_p) {

				// Email repeats the Gmail pattern per account, reading each list through
				// getMsgList.
				for(int i=0;i<NB_EMAIL_ACCOUNTS;i++) {

					initMesTypeCounters();

					if(msgTypeAList.contains(MsgType.EMAIL)) {
						Log.d(TAG, "--- EM --- rebuild list");
						// rebuild list
						rebuildEmailMsgList(ctx_p, appWidgetUri_p, i);

						// process msg list
						for(Message msg : mEmailMsgList[i].getMsgList()) {
							processMsg(ctx_p, msg, lmpf, minMsgTime, onlyUnread_p, showOnlyLastMessageFromEachUser_p);
						}
					}
					Log.d(TAG, "--- EM --- " + i + " - size = " + mEmailMsgList[i].getMsgList().size() + " / unread = " + iUnread + " / hidden = " + iHidden +
						" / iOutOfTimeLimit = " + iOutOfTimeLimit + " / iOnlyLastMessageFromEachUser = " + iOnlyLastMessageFromEachUser);
				}
			}

			// FB
			if(enableFacebook_p) {

				initMesTypeCounters();

				if(msgTypeAList.contains(MsgType.FACEBOOK)) {
					Log.d(TAG, "--- FB --- rebuild list");
					// rebuild list
					rebuildFacebookMsgList(ctx_p, appWidgetUri_p);

					// process msg list
					for(Message msg : FacebookMessagesLister.msgList) {
						// Facebook and Twitter lists are read through the lister class rather than
						// the instance field.
						processMsg(ctx_p, msg, lmpf, minMsgTime, onlyUnread_p, showOnlyLastMessageFromEachUser_p);
					}
				}
				Log.d(TAG, "--- FB --- size = " + FacebookMessagesLister.msgList.size() + " / unread = " + iUnread + " / hidden = " + iHidden +
					" / iOutOfTimeLimit = " + iOutOfTimeLimit + " / iOnlyLastMessageFromEachUser = " + iOnlyLastMessageFromEachUser);
			}

			// Twitter
			Log.d(TAG, "--- TW --- enableTwitter = " + enableTwitter_p + " / msgTypeAList = " + msgTypeAList.toString());
			// Twitter follows the same pattern as Facebook.
			if(enableTwitter_p) {

				initMesTypeCounters();

				if(msgTypeAList.contains(MsgType.TWITTER)) {
					Log.d(TAG, "--- TW --- rebuild list");
					// rebuild list
					rebuildTwitterMsgList(ctx_p, appWidgetUri_p);

					// process msg list
					for(Message msg : TwitterMessagesLister.msgList) {
						processMsg(ctx_p, msg, lmpf, minMsgTime, onlyUnread_p, showOnlyLastMessageFromEachUser_p);
					}
				}
				Log.d(TAG, "--- TW --- size = " + TwitterMessagesLister.msgList.size() + " / unread = " + iUnread + " / hidden = " + iHidden +
					" / iOutOfTimeLimit = " + iOutOfTimeLimit + " / iOnlyLastMessageFromEachUser = " + iOnlyLastMessageFromEachUser);
			}

		}
		catch(Exception e) {
			// Errors are only printed, and the cleanup below always runs.
			e.printStackTrace();
		}

		// Get list of all keys
		ArrayList<Pair<MsgType, String>> currentMsgsKeys = MessagesListerDb.getKeys(ctx_p, mAppWidgetId, false);

		// All current messages. Check key not added in addMsg()
		ArrayList<String> msgKeyRemoveList = new ArrayList<String>();

		// Compares keys added this run with keys currently stored for the widget.
		Log.d(TAG, "mNewMsgsKeys.size() = " + mNewMsgsKeys.size() + " / currentMsgsKeys.size() = " + currentMsgsKeys.size() + " / mAppWidgetId = " + mAppWidgetId);

		// if rebuild for all types of messages => current msgs = removed msgs
		if(msgTypeAList.containsAll(Arrays.asList(sMsgTypeListAll))) {
			// Full rebuild: any stored key of any type not re-added this run is stale. Example:
			// stored keys A (SMS) and B (CALL), and this run adds only A, so B is removed, even if
			// the call source was disabled.
			for(Pair<MsgType, String> msgKey : currentMsgsKeys) {
				if(!mNewMsgsKeys.contains(msgKey.second)) {
					msgKeyRemoveList.add(msgKey.second);
				}
			}
		}
		else {
			// rebuild only for some msg types
			for(Pair<MsgType, String> msgKey : currentMsgsKeys) {
				// Partial rebuild: only keys of requested types can be stale. Example: only CALL
				// is requested, so an un-added CALL key B is removed while an un-added SMS key C
				// is kept.
				if(!mNewMsgsKeys.contains(msgKey.second) && msgTypeAList.contains(msgKey.first)) {
					msgKeyRemoveList.add(msgKey.second);
				}
			}
		}

		Log.d(TAG, "msgKeyRemoveList.size() = " + msgKeyRemoveList.size());

		// if there are msgs to remove, remove them all at once
		if(msgKeyRemoveList.size() > 0) {
			// Stale keys are deleted in one batch call instead of one call per key.
			String [] msgKeyArray = msgKeyRemoveList.toArray(new String[msgKeyRemoveList.size()]);
			removeListMsg(ctx_p, msgKeyArray);
		}

		// Remove messages further from defined days number
		long minMsgTime = getMinMsgTime(ctx_p, mAppWidgetId, mNbDays, mMessageCountLimit);
		// The cutoff is recomputed because the stored count changed during this run, so the count
		// limit may now give a later cutoff than the one used for filtering.
		int msgCount = MessagesListerDb.deleteMessagesAfterTime(ctx_p, mAppWidgetId, minMsgTime);
		Log.d(TAG, "msgCount messages deleted = " + msgCount);

		// Status log only; each count is a separate database query.
		Log.d(TAG, "------ status : number of messages = " + MessagesListerDb.getMsgCount(ctx_p, mAppWidgetId) + " / new & unread unread messages = " + MessagesListerDb.getNewAndUnreadMessageCount(ctx_p, mAppWidgetId, null) + " / unread messages = " + MessagesListerDb.getUnreadCount(ctx_p, mAppWidgetId, null));
	}

	/**
	 * These counters only feed the log lines, and resetting them per source or account keeps the
	 * counts separate.
	 */
	private void initMesTypeCounters() {

		iOutOfTimeLimit = 0;
		iHidden = 0;
		iUnread = 0;
		iOnlyLastMessageFromEachUser = 0;
	}

	/**
	 * Process a message. Add it to the widget in DB if needed.
	 *
	 * @param ctx_p
	 * @param msg_p
	 * @param lmpf_p
	 * @param minMsgTime_p
	 * @param onlyUnread_p
	 * @param showOnlyLastMessageFromEachUser_p
	 */
	private final void processMsg(Context ctx_p, Message msg_p, LastMessagePersonFiltering lmpf_p, long minMsgTime_p, boolean onlyUnread_p, boolean showOnlyLastMessageFromEachUser_p) {

		// messages not read and must be displayed only unread ones
		if(!onlyUnread_p || (onlyUnread_p && msg_p.isUnread())) {

			// message is marked as hidden
			// do not display it on wigdet, but keep it in db
			if(!msg_p.isHidden()) {

				// message is already out of time limit (old date)
				// process next one, not addding it to db
				if(msg_p.getDate().getTime() >= minMsgTime_p) {

					// message is not accepted if it comes from the same user
					// and if only one message should be displayed per user
					if(lmpf_p.isMsgUnknowUser(msg_p.getFromData()) || !showOnlyLastMessageFromEachUser_p) {

						// message is added to DB and kept
						// its key will be analyzed to see if it should be removed from the list
						addMsg(ctx_p, msg_p);

						// message has been added, so from will be ignored if new messages happen from same user
						lmpf_p.addUser(msg_p.getFromData());
					}
					else {
						// Counts a message dropped because an earlier message from the same sender
						// was already accepted in this run, from any source.
						iOnlyLastMessageFromEachUser++;
					}
				}
				else {
					// A message older than the cutoff is not added, so its key is not recorded and
					// any stored copy can be removed by the cleanup step.
					iOutOfTimeLimit++;
				}
			}
			else {
				// Hidden messages are neither added nor recorded in mNewMsgsKeys, so the cleanup
				// step treats any stored copy of them as stale.
				iHidden++;
			}
		}
		else {
			// Reached only when onlyUnread_p is set and the message is already read; this counter
			// counts those skipped read messages.
			iUnread++;
		}
	}

	/**
	 * The cutoff is the later of two limits, N days back and the date of the stored message at
	 * index limit−1. Example: with 7 days the base is now minus 604,800,000 ms, and the L suffix
	 * keeps the multiplication in long. If the database holds 12 messages with a limit of 10, the
	 * date at index 9 replaces the base when it is later.
	 */
	private long getMinMsgTime(Context ctx_p, int widgetDbId_p, int nbDays_p, int messageCountLimit_p) {

		// keep messages in db that are younger than mNbDays
		long minMsgTime = System.currentTimeMillis() - nbDays_p * 86400000L;

		// delete messages over messageCountLimit
		int nbMsgsInDb = MessagesListerDb.getMsgCount(ctx_p, widgetDbId_p);
		Log.d(TAG, "nbMsgsInDb = " + nbMsgsInDb + " / minMsgTime = " + minMsgTime + " / minMsgTime date = " + new Date(minMsgTime));
		// The count must be positive as well, so an empty table never triggers a position lookup
		// even when the limit is 0.
		if(nbMsgsInDb >= messageCountLimit_p && nbMsgsInDb > 0) {
			Log.d(TAG, "messageCountLimit limit reached (" + nbMsgsInDb + " in DB / " + messageCountLimit_p + " max allowed)");

			// get date of message at position mMessageCountLimit
			// remove it, alon with all older messages
			Date dateExceedingMsg = MessagesListerDb.getMsgFromMsgPosition(ctx_p, widgetDbId_p, messageCountLimit_p - 1).getDate();

			Log.d(TAG, "date message at position " + (messageCountLimit_p - 1) + " = " + dateExceedingMsg);

			// no date found : keep default minMsgTime
			if(dateExceedingMsg != null) {
				// The later time is kept because it is the stricter cutoff.
				if(dateExceedingMsg.getTime() > minMsgTime) {
					minMsgTime = dateExceedingMsg.getTime();
				}
			}

			Log.d(TAG, "new minMsgTime = " + minMsgTime + " / minMsgTime date = " + new Date(minMsgTime));
		}

		return minMsgTime;
	}

	/*********************************************
	*
	* Rebuild list
	*
	**********************************************/

	public void rebuildGmailMsgList(Context ctx_p, Uri appWidgetUri_p, int accountNo_p) {

		// All three slots are filled from the row, though only accountNo_p is used.
		String [] gmailAccounts = new String[ NB_GMAIL_ACCOUNTS ];

		ContentResolver resolver = ctx_p.getContentResolver();
		Cursor cursor = null;

		// These defaults apply when the settings row is missing or cannot be read.
		boolean showContactPict = true;
		boolean removeBlankLines = true;

		try {

			// No selection is given; the widget URI picks the row, and only the first row is read.
			cursor = resolver.query(appWidgetUri_p, PROJECTION_APPWIDGETS, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				gmailAccounts[0] = cursor.getString(cursor.getColumnIndex("gmail_address"));
				gmailAccounts[1] = cursor.getString(cursor.getColumnIndex("gmail_address2"));
				gmailAccounts[2] = cursor.getString(cursor.getColumnIndex("gmail_address3"));

				// Flags are stored as integers, and only the value 1 counts as true.
				showContactPict  = cursor.getInt(cursor.getColumnIndex("show_contact_picture")) == 1;
				removeBlankLines = cursor.getInt(cursor.getColumnIndex("remove_blank_lines")) == 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {

			// A blank address or one without "@" empties the slot's list, so its stored messages
			// become stale in a rebuild that covers Gmail. If the row was not read the entry is
			// null, and the exception is caught below, leaving the previous list to be processed
			// again.
			if(gmailAccounts[accountNo_p].equals("") || !gmailAccounts[accountNo_p].contains("@")) {
				mGmailMsgList[accountNo_p].clearList();
			}
			else {
				// The day window and slot index go to the lister with the display flags.
				mGmailMsgList[accountNo_p].rebuildList(ctx_p, gmailAccounts[accountNo_p], showContactPict, mNbDays, removeBlankLines, accountNo_p);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other sources, SMS and MMS default to disabled when the settings row cannot be
	 * read.
	 */
	public void rebuildMmsSmsMsgList(Context ctx_p, Uri appWidgetUri_p) {

		ContentResolver resolver = ctx_p.getContentResolver();
		Cursor cursor = null;

		long smsTimestampFix  = 0;
		boolean enableSms  = false;
		boolean enableMms  = false;

		try {
			cursor = resolver.query(appWidgetUri_p, PROJECTION_APPWIDGETS, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The timestamp adjustment is read as a raw long and passed through unchanged.
				smsTimestampFix = cursor.getLong(cursor.getColumnIndex("sms_timestamp_fix"));
				enableSms	= cursor.getLong(cursor.getColumnIndex("enable_sms")) == 1;
				enableMms	= cursor.getLong(cursor.getColumnIndex("enable_mms")) == 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			mMmsSmsMsgList.rebuildList(ctx_p, enableSms, enableMms, mNbDays, smsTimestampFix);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All three call kinds default to shown when the row cannot be read.
	 */
	public void rebuildCallsMsgList(Context ctx_p, Uri appWidgetUri_p) {

		ContentResolver resolver = ctx_p.getContentResolver();
		Cursor cursor = null;

		boolean showCallsIncoming = true;
		boolean showCallsOutgoing = true;
		boolean showCallsMissed = true;

		try {
			cursor = resolver.query(appWidgetUri_p, PROJECTION_APPWIDGETS, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				showCallsIncoming = cursor.getInt(cursor.getColumnIndex("show_calls_incoming")) == 1;
				showCallsOutgoing = cursor.getInt(cursor.getColumnIndex("show_calls_outgoing")) == 1;
				showCallsMissed   = cursor.getInt(cursor.getColumnIndex("show_calls_missed")) == 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			// Filtering by call kind happens inside the lister; this method only supplies the
			// flags.
			mCallsMsgList.rebuildList(ctx_p, mNbDays, showCallsIncoming, showCallsOutgoing, showCallsMissed);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void rebuildEmailMsgList(Context ctx_p, Uri appWidgetUri_p, int accountNo_p) {

		String [] emailAccountsUuid = new String[ NB_EMAIL_ACCOUNTS ];

		ContentResolver resolver = ctx_p.getContentResolver();
		Cursor cursor = null;

		boolean showContactPict = true;
		boolean removeBlankLines = true;

		try {

			cursor = resolver.query(appWidgetUri_p, PROJECTION_APPWIDGETS, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				emailAccountsUuid[0] = cursor.getString(cursor.getColumnIndex("email_address_uuid"));
				emailAccountsUuid[1] = cursor.getString(cursor.getColumnIndex("email_address_uuid2"));
				emailAccountsUuid[2] = cursor.getString(cursor.getColumnIndex("email_address_uuid3"));

				showContactPict  = cursor.getInt(cursor.getColumnIndex("show_contact_picture")) == 1;
				removeBlankLines = cursor.getInt(cursor.getColumnIndex("remove_blank_lines")) == 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Debug output only for slots 0 to 2.
		if(accountNo_p == 0) 	  { Log.d(TAG, "emailAccountsUuid 0 = " + emailAccountsUuid[0]); }
		else if(accountNo_p == 1) { Log.d(TAG, "emailAccountsUuid 1 = " + emailAccountsUuid[1]); }
		else if(accountNo_p == 2) { Log.d(TAG, "emailAccountsUuid 2 = " + emailAccountsUuid[2]); }

		try {

			// An empty UUID clears the slot; a null entry, which means the row was not read,
			// throws and is caught below.
			if(emailAccountsUuid[accountNo_p].equals("")) {
				mEmailMsgList[accountNo_p].clearList();
			}
			else {
				// Only the email lister also receives the message count limit.
				mEmailMsgList[accountNo_p].rebuildList(ctx_p, emailAccountsUuid[accountNo_p], showContactPict, mNbDays, mMessageCountLimit, removeBlankLines, accountNo_p);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Facebook and Twitter read only the two display flags from the settings row.
	 */
	public void rebuildFacebookMsgList(Context ctx_p, Uri appWidgetUri_p) {

		ContentResolver resolver = ctx_p.getContentResolver();
		Cursor cursor = null;

		boolean showContactPict = true;
		boolean removeBlankLines = true;

		try {

			cursor = resolver.query(appWidgetUri_p, PROJECTION_APPWIDGETS, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				showContactPict  = cursor.getInt(cursor.getColumnIndex("show_contact_picture")) == 1;
				removeBlankLines = cursor.getInt(cursor.getColumnIndex("remove_blank_lines")) == 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			mFacebookMsgList.rebuildList(ctx_p, showContactPict, mNbDays, removeBlankLines);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void rebuildTwitterMsgList(Context ctx_p, Uri appWidgetUri_p) {

		ContentResolver resolver = ctx_p.getContentResolver();
		Cursor cursor = null;

		boolean showContactPict = true;
		boolean removeBlankLines = true;

		try {

			cursor = resolver.query(appWidgetUri_p, PROJECTION_APPWIDGETS, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				showContactPict  = cursor.getInt(cursor.getColumnIndex("show_contact_picture")) == 1;
				removeBlankLines = cursor.getInt(cursor.getColumnIndex("remove_blank_lines")) == 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			mTwitterMsgList.rebuildList(ctx_p, showContactPict, mNbDays, removeBlankLines);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one key from this widget's stored messages.
	 */
	public void removeMsg(Context ctx_p, String msgKey_p) {
		MessagesListerDb.removeMsg(ctx_p, mAppWidgetId, msgKey_p);
	}

	/**
	 * Batch form used by the rebuild cleanup.
	 */
	public void removeListMsg(Context ctx_p, String []msgKey_p) {
		MessagesListerDb.removeListMsg(ctx_p, mAppWidgetId, msgKey_p);
	}


	// called only by processMsg
	private void addMsg(Context ctx_p, Message msg_p) {
		// The database add happens first; the key is then recorded so the cleanup step does not
		// treat this message as stale.
		MessagesListerDb.addMsg(ctx_p, mAppWidgetId, msg_p);

		// add message key to global key array. This way,
		// we can remove additional messages that are not here
		mNewMsgsKeys.add(msg_p.getIdKey());
	}

	/*********************************************
	*
	* Last message person filtering
	*
	**********************************************/

	class LastMessagePersonFiltering {

		/**
		 * Sender values accepted so far in this run; lookups scan the list, and a null sender
		 * matches another null.
		 */
		ArrayList<String> msgUsers;

		LastMessagePersonFiltering() {
			msgUsers = new ArrayList<String>();
		}

		/**
		 * Called for every added message, even when the one-per-user option is off, so repeats can
		 * occur.
		 */
		public void addUser(String userName) {
			msgUsers.add(userName);
		}

		/**
		 * True when this sender has not yet been accepted in this run.
		 */
		public boolean isMsgUnknowUser(String userName) {
			return !msgUsers.contains(userName);
		}

		/**
		 * Empties the list so every sender counts as unseen again.
		 */
		public void clearMsgUserList() {
			msgUsers.clear();
		}

	}

}

/*
 * Shows the actions available for one message picked from a widget and carries out the one the
 * user taps. onCreate takes the message position and widget id from the intent's data URI, and the
 * message key and row-visibility flags from its extras. It looks the message up and builds the
 * action rows from its type and subtype. onListItemClick looks the message up again and maps the
 * tapped action to one of three outcomes. It may build an activity intent (mail composer,
 * messaging app or MessageWriterActivity) or a broadcast to WidgetRequestReceiver, both held in
 * fields that a final dispatch step sends. Otherwise it performs the action directly (like, call,
 * share, mark-all-as-read on a background thread). It then closes the activity unless the mark-all
 * thread is still running.
 */
package org.elvivio.pure_messenger.MessageActions;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookError;

import java.util.ArrayList;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageWriterActivity;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookClientHelper;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.pure_messenger.UtilsMessagePreview;
import org.elvivio.pure_messenger.WidgetRequestReceiver;

public class MessageActionsActivity extends ListActivity {	
	
	public static final String TAG = "MessageActionsActivity";

	/**
	 * Position of the message in the widget's list, taken from the last path segment of the data
	 * URI. onCreate sets it to -1 when the intent has no data URI.
	 */
	private int mMessageNumber = 0;
	/**
	 * Message key from the "msgIdKey" extra. It is the empty string when the intent has no extras,
	 * and null when extras exist but lack that key, because Bundle.getString returns null for an
	 * absent key.
	 */
	private String mIntentMsgIdKey;
	/**
	 * Data URI with its last segment (the message position) removed. It stays null when the intent
	 * carries no data URI.
	 */
	private Uri mAppWidgetUri			= null;
	/**
	 * Full data URI including the message position. It is attached as data to every broadcast and
	 * MessageWriterActivity intent built here.
	 */
	private Uri mAppWidgetWithMessageUri	= null;
	
	/**
	 * Parsed from the last segment of mAppWidgetUri. It keeps its default 0 when there is no data
	 * URI.
	 */
	private int mAppWidgetId;
	
	/**
	 * Created afresh on each click on the UI thread, so runnables posted to it run on that thread.
	 */
	private Handler handler;

	/**
	 * Type and subtype stay NONE when no message is found, and MessageActionsList then receives
	 * NONE.
	 */
	private Message.MsgType mMsgType = Message.MsgType.NONE;
	private Message.MsgSubType mMsgSubType = Message.MsgSubType.NONE;
	
	private MessageActionsList mMessageActionsList;
	
	private Runnable mToastRunnable;

	/**
	 * Both intents are fields rather than locals. Whichever branch of onListItemClick sets one,
	 * the dispatch step at the end of that method checks them and sends those that are non-null.
	 */
	private Intent sendActivityIntent;
	private Intent sendBroadcastIntent;
	
	/**
	 * Copied from MessageActionsList in onCreate. When true, SMS and call replies open
	 * MessageWriterActivity instead of the system messaging app.
	 */
	private boolean mUseInternalWriterForSms;
	
	/** Force action by intent **/
	public static final String INTENT_EXTRA_SHOW_GENERIC = "showGeneric";
	/**
	 * Extra keys that switch row groups on or off. When the intent has extras, the ones not given
	 * default to true for generic, contextual and super actions, and to false for mark-as-read and
	 * delete/archive.
	 */
	public static final String INTENT_EXTRA_SHOW_CONTEXTUAL = "showContextual";
	public static final String INTENT_EXTRA_SHOW_MARK_AS_READ = "showMarkAsRead";
	public static final String INTENT_EXTRA_SHOW_DELETE_ARCHIVE = "showDeleteOrArchive";
	public static final String INTENT_EXTRA_SHOW_SUPER_ACTIONS = "showSuperActions";
	
	
	/** called when the activity is first created */
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		setContentView(R.layout.action_list_panel);
		TextView title = (TextView) findViewById(R.id.dialog_ics_title_tv);
		title.setText(R.string.main_actions_title);
		// The title text doubles as a close control.
		title.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		
		mAppWidgetWithMessageUri = getIntent().getData();
		
		this.mMessageNumber = -1;
		
		if (getIntent().getData() != null) {
			// For a data URI ending in /7/3 this yields 3. A last segment that is not an integer
			// makes parseInt throw NumberFormatException.
			this.mMessageNumber = Integer.parseInt(getIntent().getData().getLastPathSegment() );
		
				
			String goodUri = getIntent().getData().toString();
			// Cutting at the last slash turns a URI ending in /7/3 into one ending in /7, whose
			// last segment 7 becomes the widget id below.
			this.mAppWidgetUri = Uri.parse(goodUri.substring(0, goodUri.lastIndexOf("/") ) );
		
		
			this.mAppWidgetId = Integer.parseInt(this.mAppWidgetUri.getLastPathSegment() );
		}
		
		
		// Defaults used when the intent carries no extras at all.
		boolean showGeneric = true;
		boolean showContextual = true;
		boolean showMarkAsRead = false;
		boolean showDeleteOrArchive = false;
		boolean showSuperActions = true;
		
		// get message position
		this.mIntentMsgIdKey = "";
		if (getIntent().getExtras() != null) {
			// get key from intent
			this.mIntentMsgIdKey = getIntent().getExtras().getString("msgIdKey");
			Log.d(TAG, "idKey from intent = " + mIntentMsgIdKey);

			// get flags from intent
			showMarkAsRead = getIntent().getExtras().getBoolean(INTENT_EXTRA_SHOW_MARK_AS_READ, false);
			showDeleteOrArchive = getIntent().getExtras().getBoolean(INTENT_EXTRA_SHOW_DELETE_ARCHIVE, false);
			showContextual = getIntent().getExtras().getBoolean(INTENT_EXTRA_SHOW_CONTEXTUAL, true);
			showSuperActions = getIntent().getExtras().getBoolean(INTENT_EXTRA_SHOW_SUPER_ACTIONS, true);
			showGeneric = getIntent().getExtras().getBoolean(INTENT_EXTRA_SHOW_GENERIC, true);
					
			
		}else{
			Log.d(TAG, "idKey from intent INVALID");
		}
				
		// get appropriate message from db
		Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(this, this.mAppWidgetId, this.mMessageNumber, this.mIntentMsgIdKey);
		if (msg != null) {
			this.mMsgType = msg.getMsgType();
			this.mMsgSubType = msg.getSubType();
			Log.d(TAG, "idKey from msg = " + msg.getIdKey());
		}else{
			// No message matched, so a delayed DATABASE_CHANGE update is armed. The pending-queue
			// check stops a second update from being queued while one is already waiting.
			if(UpdateService.isUpdateInPendingCommandsQueue() == false) {
				// we moved message number outside the position supported by our db
				// we consider widget refresh is out of sync 
				// we call the service to update later
				UpdateService.armTimerForDelayedUpdate(this, new Intent("org.elvivio.pure_messenger.DATABASE_CHANGE"), 1);
				
			}
		}
				
		// The rows offered depend on the message type, subtype and the five flags.
		this.mMessageActionsList = new MessageActionsList(
										this, 
										mAppWidgetUri, 
										this.mMsgType, 
										this.mMsgSubType, 
										showGeneric, 
										showContextual, 
										showMarkAsRead, 
										showDeleteOrArchive, 
										showSuperActions);	
		
		// The adapter items are MessageActionsRowModel objects, and getModel reads them back by
		// position.
		setListAdapter( new AppListAdapter(this, mMessageActionsList.getList()) );
			
		// Read only after the list is built, since MessageActionsList provides it.
		this.mUseInternalWriterForSms = this.mMessageActionsList.getSmsUseInternalWriter();
		
		
	}
	
	
	/**
	 * Shown by the mark-all-as-read branch and dismissed by threadMarkAllAsRead when it ends.
	 */
	ProgressDialog myProgressDialog 	= null;

	
	/** Thread to mark all as read **/
	Thread threadMarkAllAsRead = new Thread() {
	          // Marks every message of the widget as read, then sleeps 3000 ms. Any exception,
	          // including an interrupted sleep, is printed and the dialog is still dismissed and
	          // the activity finished. A Thread instance can be started only once.
	          public void run() {
	              try {
	            	  MessagesListerDb.markAllMessagesAsRead(MessageActionsActivity.this, mAppWidgetUri);
	            	  sleep(3000);
	              } catch (Exception e) {
					e.printStackTrace();
	              }
	              
  	              myProgressDialog.dismiss();
  	              finish();
	          }
	};
	
	private MessageActionsList.MessageActionsRowModel getModel(int position) {
		// Reads through getListAdapter, so it returns items of the AppListAdapter set in onCreate.
		return(((MessageActionsList.MessageActionsRowModel)getListAdapter().getItem(position)));
	}
			
	
	
	/**
	 * Even listener that fire when a main action is clicked
	 */
	public void onListItemClick(ListView parent, View v, int position, long id) {
			
		MessageActionsList.MessageActionsRowModel model = getModel(position);
		
		this.handler = new Handler();
		
		// Only the mark-all-as-read branch clears this, leaving the worker thread to call finish.
		boolean shouldCloseActivityAfterProcessing = true;
		
		/**
		 * Notification that action is not available
		 */ 
		this.mToastRunnable = new Runnable() {
		            public void run() {
		            	
		            	String toastMessage = getApplicationContext().getResources().getString(R.string.widget_toast_message_not_available);
		            			            	
		            	Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
		                
		            	Log.d(TAG, "sending message...");
		            }
		};
			
		// The key and message are fetched again at click time with the same lookup as onCreate.
		mIntentMsgIdKey = "";
		if (getIntent().getExtras() != null) {
			// get key from intent
			this.mIntentMsgIdKey = getIntent().getExtras().getString("msgIdKey");
			Log.d(TAG, "idKey from intent = " + mIntentMsgIdKey);

		}else{
			Log.d(TAG, "idKey from intent INVALID");
		}

		
		// get appropriate message from db
		Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(this, this.mAppWidgetId, this.mMessageNumber, this.mIntentMsgIdKey);
		if (msg != null) {
			Log.d(TAG, "action on msgIdKey = " + msg.getIdKey());
			
		}else{
			Log.d(TAG, "general action");
		}
	
		
		// Set by each branch that recognises the action. It stays false for an unknown action, for
		// reply/forward without a message, and for call/share without a message or sender, which
		// leads to the not-available toast.
		boolean actionHandeld = false;
			
		/** reply, reply all, forward */
		if(model.getAction().equals(MessageActionsList.ActionType.ACTION_REPLY)
				|| model.getAction().equals(MessageActionsList.ActionType.ACTION_REPLY_ALL) 
				|| model.getAction().equals(MessageActionsList.ActionType.ACTION_FORWARD) ) {
			
			if (msg != null){
				
				// first set message state to read
				// and stops blinking
				
				Intent sendBroadcastIntentPre 	= new Intent(getApplicationContext(), WidgetRequestReceiver.class);
				sendBroadcastIntentPre.setData		(mAppWidgetWithMessageUri);
				sendBroadcastIntentPre.setAction	("org.elvivio.pure_messenger.ACTION_MARK_AS_READ");
				sendBroadcastIntentPre.putExtra("msgIdKey", mIntentMsgIdKey);
				
				sendBroadcast(sendBroadcastIntentPre);
				
				
				// Email replies go out as ACTION_SEND addressed to the sender. Reply and reply-all
				// both put only the sender in EXTRA_EMAIL, and reply-all differs only by the CC
				// list added below.
				if ( (msg.getMsgType() == Message.MsgType.GMAIL) || 
					 (msg.getMsgType() == Message.MsgType.EMAIL) ){

					 sendActivityIntent= new Intent(Intent.ACTION_SEND);

					 sendActivityIntent.putExtra(Intent.EXTRA_SUBJECT, msg.getSubject());
					 
					 if (model.getAction().equals(MessageActionsList.ActionType.ACTION_REPLY) )
						 sendActivityIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{msg.getFromData()});
					 
					 else if (model.getAction().equals(MessageActionsList.ActionType.ACTION_REPLY_ALL) )
						 sendActivityIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ msg.getFromData() });
					 
					 

					 sendActivityIntent.setType("plain/text");
					 
					 if (model.getAction().equals(MessageActionsList.ActionType.ACTION_REPLY_ALL) ||
						 model.getAction().equals(MessageActionsList.ActionType.ACTION_REPLY)) {
						 
						 	// we put body message but limit the text size
						 	int maxCar = 500;
						 	// The quoted body is capped at 500 characters. A 1200-character body
						 	// quotes its first 500, and a 120-character body quotes all 120.
						 	if (msg.getBody().length() < maxCar)
						 		maxCar = msg.getBody().length();
						 	
						 	Log.d(TAG, "msg.getBody().length() = " + msg.getBody().length() + " / maxCar = " + maxCar);
						 	
						 	String msgExtraText = "\n\n-----------------\n" + msg.getBody().subSequence(0, maxCar);
						 	
						 	// putExtra replaces the subject set earlier, so replies carry the "Re:
						 	// " prefix.
						 	sendActivityIntent.putExtra(Intent.EXTRA_SUBJECT, "Re: " + msg.getSubject());
						 	sendActivityIntent.putExtra(Intent.EXTRA_TEXT, msgExtraText);
						 	
						 	
						 	if ( (model.getAction().equals(MessageActionsList.ActionType.ACTION_REPLY_ALL) ) &&
						 		 (msg.getCcAddressesForReply() != null) && (msg.getCcAddressesForReply().equals("") == false) ) {
						 			// Splitting on ';' turns "a;b" into two CC entries. The step
						 			// is skipped when the CC string is null or empty.
						 			sendActivityIntent.putExtra(Intent.EXTRA_CC, msg.getCcAddressesForReply().split(";"));
						 	}
					 }else if (model.getAction().equals(MessageActionsList.ActionType.ACTION_FORWARD) ) {
						 	// Forward quotes the whole body without truncation, keeps the original
						 	// subject and sets no recipient.
						 	String msgExtraText = "\n\n-----------------\n "+ msg.getBody(); 	
						 	sendActivityIntent.putExtra(Intent.EXTRA_SUBJECT, msg.getSubject());
						 	sendActivityIntent.putExtra(Intent.EXTRA_TEXT, msgExtraText);

					 }
					 
				}else if  (msg.getMsgType() == Message.MsgType.MMS_SMS) {
					
					// With the system app the sender's number prefills the address, except on
					// forward. With the internal writer the action name becomes the intent action
					// and the writer receives the key and type.
					if (this.mUseInternalWriterForSms == false) {
						// call the stock value through the intent world
						sendActivityIntent= new Intent(Intent.ACTION_VIEW);
						 // prefill the number field for user
						if (!model.getAction().equals(MessageActionsList.ActionType.ACTION_FORWARD) )
							sendActivityIntent.putExtra("address", msg.getFromData());
						 
						sendActivityIntent.setType("vnd.android-dir/mms-sms");
						 
					}else {
						// call our little Sms Writer with quick reply button
						
						sendActivityIntent = new Intent(getApplicationContext(), MessageWriterActivity.class);					
						sendActivityIntent.setData		(mAppWidgetWithMessageUri);
						sendActivityIntent.setAction	(model.getAction().name());
						sendActivityIntent.putExtra("msgIdKey", mIntentMsgIdKey);
						sendActivityIntent.putExtra("msgType", Message.MsgType.MMS_SMS);
					
					}
						
				}else if  (msg.getMsgType() == Message.MsgType.CALL) {
					
					// Replying to a call opens an SMS to the caller. The address is always
					// prefilled, and the writer intent is tagged with type MMS_SMS.
					if (mUseInternalWriterForSms == false) {
						
						// call the stock value through the intent world
						sendActivityIntent= new Intent(Intent.ACTION_VIEW);
						 
						sendActivityIntent.putExtra("address", msg.getFromData());
						 
						sendActivityIntent.setType("vnd.android-dir/mms-sms");
					
					}else{
						// call our little Sms Writer with quick reply button
						sendActivityIntent = new Intent(getApplicationContext(), MessageWriterActivity.class);					
						sendActivityIntent.setData		(mAppWidgetWithMessageUri);
						sendActivityIntent.setAction	(model.getAction().name());
						sendActivityIntent.putExtra("msgIdKey", mIntentMsgIdKey);
						sendActivityIntent.putExtra("msgType", Message.MsgType.MMS_SMS);
					}
				}
				
				// Marked handled even for message types none of the branches above recognise, so
				// in that case no intent is built and no toast is shown.
				actionHandeld = true;
			}
			
		/** facebook post / post comment / send in message */
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_FB_UPDATE_STATUS) ||
				 model.getAction().equals(MessageActionsList.ActionType.ACTION_FB_COMMENT_THIS) ||
				 model.getAction().equals(MessageActionsList.ActionType.ACTION_FB_POST_TO_USER_WALL)  
				) {

			// Facebook and Twitter actions open MessageWriterActivity with the action name as
			// intent action. They do not require msg to be found.
			sendActivityIntent = new Intent(getApplicationContext(), MessageWriterActivity.class);					
			sendActivityIntent.setData		(mAppWidgetWithMessageUri);
			sendActivityIntent.setAction	(model.getAction().name());
			sendActivityIntent.putExtra("msgIdKey", mIntentMsgIdKey);
			sendActivityIntent.putExtra("msgType", Message.MsgType.FACEBOOK);
			
			actionHandeld = true;
			
		/** twitter update / retweet, reply, send d */	
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_TW_RETWEET) ||
					model.getAction().equals(MessageActionsList.ActionType.ACTION_TW_UPDATE_STATUS) ||
					model.getAction().equals(MessageActionsList.ActionType.ACTION_TW_REPLY) ||
					model.getAction().equals(MessageActionsList.ActionType.ACTION_TW_DIRECT_MESSAGE)) {

			sendActivityIntent = new Intent(getApplicationContext(), MessageWriterActivity.class);					
			sendActivityIntent.setData		(mAppWidgetWithMessageUri);
			sendActivityIntent.setAction	(model.getAction().name());
			sendActivityIntent.putExtra("msgIdKey", mIntentMsgIdKey);
			sendActivityIntent.putExtra("msgType", Message.MsgType.TWITTER);
			
		
			actionHandeld = true;
		
		/** new sms */	
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_NEW_SMS)) {
			
			// A new SMS opens the messaging app without an address.
			sendActivityIntent= new Intent(Intent.ACTION_VIEW);
			sendActivityIntent.setType("vnd.android-dir/mms-sms");
			
			actionHandeld = true;
			
		/** new mail */
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_NEW_EMAIL)) {
			 // A new email opens a composer with no recipient or subject.
			 sendActivityIntent= new Intent(Intent.ACTION_SEND);
			 sendActivityIntent.setType("plain/text");
			 
			 actionHandeld = true;

		/** facebook like this */
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_FB_LIKE_THIS)) {

			try {
				// The like request runs synchronously on the UI thread before the toast.
				FacebookClientHelper fbClient = new FacebookClientHelper(this);
				
				// Any exception from the like request is logged and shown as a failure toast. The
				// "sent" toast shows only when like returns normally.
				fbClient.like(msg.getExternalDbMsgStrId());
				
				Toast toast = Toast.makeText(this, this.getResources().getString(R.string.common_sent) , Toast.LENGTH_LONG );
				toast.show();

				} catch (FacebookError e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.widget_toast_message_send_failure, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.widget_toast_message_send_failure, Toast.LENGTH_LONG).show();
				}
			
			actionHandeld = true;
				
		/** mark as read / spam / del / archive / delete all */
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_MARK_AS_READ)) {
			 // Per-message broadcasts carry the action string, the message URI and key. The action
			 // strings have to match what WidgetRequestReceiver handles.
			 sendBroadcastIntent 	= new Intent(getApplicationContext(), WidgetRequestReceiver.class);
			 sendBroadcastIntent.setData		(mAppWidgetWithMessageUri);
			 sendBroadcastIntent.setAction	("org.elvivio.pure_messenger.ACTION_MARK_AS_READ");
			 sendBroadcastIntent.putExtra("msgIdKey", mIntentMsgIdKey);
			 
			 actionHandeld = true;
			 
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_MARK_AS_STARRED)) {
			 sendBroadcastIntent 	= new Intent(getApplicationContext(), WidgetRequestReceiver.class);
			 sendBroadcastIntent.setData		(mAppWidgetWithMessageUri);
			 sendBroadcastIntent.setAction	("org.elvivio.pure_messenger.ACTION_STAR");
			 sendBroadcastIntent.putExtra("msgIdKey", mIntentMsgIdKey);
			 
			 actionHandeld = true;
			 
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_MARK_AS_SPAM)) {
			 sendBroadcastIntent 	= new Intent(getApplicationContext(), WidgetRequestReceiver.class);
			 sendBroadcastIntent.setData		(mAppWidgetWithMessageUri);
			 sendBroadcastIntent.setAction	("org.elvivio.pure_messenger.ACTION_SPAM");
			 sendBroadcastIntent.putExtra("msgIdKey", mIntentMsgIdKey);
			
			 
			 actionHandeld = true;
			
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_DELETE)) {
			 sendBroadcastIntent 	= new Intent(getApplicationContext(), WidgetRequestReceiver.class);
			 sendBroadcastIntent.setData		(mAppWidgetWithMessageUri);
			 sendBroadcastIntent.setAction	("org.elvivio.pure_messenger.ACTION_DELETE");
			 sendBroadcastIntent.putExtra("msgIdKey", mIntentMsgIdKey);
			 
			 actionHandeld = true;
		
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_ARCHIVE)) {
			
			sendBroadcastIntent 	= new Intent(getApplicationContext(), WidgetRequestReceiver.class);
			sendBroadcastIntent.setData		(mAppWidgetWithMessageUri);
			sendBroadcastIntent.setAction	("org.elvivio.pure_messenger.BROADCASTED_ACTION_ARCHIVE");
			sendBroadcastIntent.putExtra("msgIdKey", mIntentMsgIdKey);
			 
			actionHandeld = true;
			 
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_MARK_ALL_AS_READ)) {
			// Indeterminate dialog that stays up while the worker thread runs. The activity is
			// finished by that thread, not by the end of this method.
			myProgressDialog 	= ProgressDialog.show(MessageActionsActivity.this, 
													getString(R.string.common_please_wait),
													getString(R.string.message_action_mark_all_as_read) + " ...",
													true);

			shouldCloseActivityAfterProcessing = false;
			
			threadMarkAllAsRead.start();
		
			actionHandeld = true;
			
		}else if(model.getAction().equals(MessageActionsList.ActionType.ACTION_DELETE_ALL)) {
			// Delete-all sends only the message URI and no msgIdKey extra.
			sendBroadcastIntent 	= new Intent(getApplicationContext(), WidgetRequestReceiver.class);
			sendBroadcastIntent.setData		(mAppWidgetWithMessageUri);
			sendBroadcastIntent.setAction	("org.elvivio.pure_messenger.ACTION_DELETE_ALL");
		
			
			actionHandeld = true;
			
		/** call / share */	
		}else if (model.getAction().equals(MessageActionsList.ActionType.ACTION_CALL) && (msg != null) && (msg.getFromData() != null)) {
			// ACTION_CALL places the call directly, which requires the CALL_PHONE permission. This
			// branch starts its activity itself and sets neither shared intent.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + msg.getFromData() ));
			startActivity(callIntent);
			actionHandeld = true;

		}else if (model.getAction().equals(MessageActionsList.ActionType.ACTION_SHARE) && (msg != null) && (msg.getFromData() != null)) {
			// The share text depends on the type: SMS gives "sender / preview", a call gives only
			// the sender, and other types give a body preview from UtilsMessagePreview.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pure messenger" );
			String msgBody = null;
			
			sharingIntent.setType("text/plain");

			if ( msg.getMsgType() == Message.MsgType.MMS_SMS){
				msgBody = msg.getFromData() + " / " + UtilsMessagePreview.get(msg.getMsgType(), msg.getBody(), 2000, true, true);
				
			}else if ( msg.getMsgType() == Message.MsgType.CALL){
				msgBody = msg.getFromData();
							
			}else
				msgBody = UtilsMessagePreview.get(msg.getMsgType(), msg.getBody(), 2000, true, true);
			
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody) ;

			startActivity(sharingIntent);
			
			actionHandeld = true;
			
		}
		
		// do the intent that has been choose above
		if ((sendBroadcastIntent != null) || (sendActivityIntent != null) ){
			// The activity intent is started first. Any failure to start it, such as no app
			// handling it, becomes an error toast, and the broadcast is still sent afterwards.
			if (sendActivityIntent != null)
				try {
					startActivity(sendActivityIntent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.widget_toast_error_activity, Toast.LENGTH_LONG).show();
				}
			
			if (sendBroadcastIntent != null)
				sendBroadcast(sendBroadcastIntent);
		
		}else{
			// Handled branches that act directly (like, call, share, mark all) reach here with no
			// intent set, and the flag suppresses the toast for them.
			if (actionHandeld == false)
				handler.post(mToastRunnable);
		}
		

		if (shouldCloseActivityAfterProcessing == true)
			finish();
		
	}
	
	
	 /**
	 * row model display
	 */	
	class ViewWrapper {
		/**
		 * Holds one row's view and looks up its text and icon views lazily, once per row, so
		 * recycled rows skip findViewById.
		 */
		View base;
		TextView tv= null;
		ImageView img= null;
		
		ViewWrapper(View base) {
			this.base = base;
		}
		
		TextView getTextView() {
	      	if (tv == null) {
	        	tv = (TextView)base.findViewById(R.id.action_name);
	        }
	      	return(tv);
		}
		
		ImageView getImageView() {
			if (img == null) {
				img = (ImageView)base.findViewById(R.id.action_icon_preview);
			}
			return(img);
	     }
		
		
	}
	
	/**
	 * row adapter
	 */
	class AppListAdapter extends ArrayAdapter {
		
		/**
		 * Uses the raw ArrayAdapter type over the MessageActionsList rows and inflates
		 * action_list_row for each one.
		 */
		Activity context;
		
		
		AppListAdapter(Activity context, ArrayList list) {
			super(context, R.layout.action_list_row, list);
	      	this.context = context;
		}
		
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			TextView tv = null;
			ImageView img = null;
				    	
			// row is null only when convertView is null, so the inflater is always obtained before
			// inflate is called.
			if (row == null) {
				LayoutInflater inflater = null;
				
				if (convertView == null)
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				row = inflater.inflate(R.layout.action_list_row, null);	      
				ViewWrapper wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
				tv = wrapper.getTextView();				
				img = wrapper.getImageView();
			}else{
				// A recycled row already carries its ViewWrapper as tag from the first inflation.
				ViewWrapper wrapper = (ViewWrapper)row.getTag();
				tv = wrapper.getTextView();
				img = wrapper.getImageView();
			}
	    
		// Calls the activity's getModel, which reads from this same adapter.
		MessageActionsList.MessageActionsRowModel model = getModel(position);
	      
	    // Both views are tagged with the row position and filled from the model's text and icon
	    // id.
	    tv.setTag(new Integer(position));
	    tv.setText(model.toString());
	      
	    img.setTag(new Integer(position));
	    img.setImageResource(model.getIconId());

	    return(row);
		}

	}


}

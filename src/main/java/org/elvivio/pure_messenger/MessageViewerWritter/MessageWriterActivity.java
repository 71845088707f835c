/*
 * Lets the user write and send a post, comment, direct message or SMS reply from a home-screen
 * widget. onCreate reads the intent's action, data URI and extras to find the widget and the
 * message being answered, builds the header text, optionally prefills the body and shows the
 * keyboard. Pressing send captures the text and starts a background thread that picks a Facebook,
 * Twitter or SMS path by action and sets mToastMessage to a success or failure string. When
 * mMessageFullySent is still true afterwards, the thread posts mMessageSent to the main-thread
 * handler to show that toast and closes the activity. For the Facebook publish-permission request
 * code, onActivityResult repeats the Facebook send with the saved text, then toasts and closes.
 */
package org.elvivio.pure_messenger.MessageViewerWritter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.android.FacebookError;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageActions.MessageActionsList;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookClientHelper;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSms;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSmsSender;
import org.elvivio.pure_messenger.Providers.Twitter.Application;
import org.elvivio.pure_messenger.Providers.Twitter.Twitter;
import org.elvivio.pure_messenger.R;
import org.elvivio.utils.UtilsSdkVersion;

/**
 * Lint's NewApi check is silenced for the whole class; the SMS path chooses an SmsManager by a
 * runtime SDK version check instead.
 */
@SuppressLint("NewApi")
public class MessageWriterActivity extends Activity implements View.OnClickListener
{
	public static final String TAG = "MessageWriterActivity";
	private static final boolean LOGD = true;
	/**
	 * Passed when asking for Facebook publish permission, and matched in onActivityResult to
	 * recognise the answer to that request.
	 */
	private static final int REQUEST_CODE_CONF_FB_PUBLISH_PERMS = 42471;
	
	
	private Button mBtnSend;
	private Button mBtnCancel;
	private TextView mActionTextView;
	private EditText mTextMsg;
	private TextView mTextSizeDisplay;
	
	/**
	 * Parsed from the parent of the data URI in onCreate; stays 0 when the intent has no data.
	 */
	private int mAppWidgetId;
	private Uri mAppWidgetUri;
	
	/**
	 * Key from the "msgIdKey" extra, used to look up the message position when the URI gives no
	 * index.
	 */
	private String mIntentMsgIdKey;
	/**
	 * -1 means no message position is known; then the header, the counter listener and the
	 * prefilled text are never set up.
	 */
	private int mMessageNumber;
	/**
	 * Stays null when mMessageNumber is negative, yet the reply, wall, comment, direct message and
	 * SMS paths read its sender data.
	 */
	private Message mOriginalMsg;
	
	/**
	 * This limit only colours the length counter. When replying, it becomes
	 * Twitter.MESSAGE_MAX_SIZE for Twitter or MmsSms.MESSAGE_MAX_SIZE for SMS; other types keep 1000.
	 */
	private int mSizeLimit = 1000;
	/**
	 * Written by the send thread and read by mMessageSent on the main thread when the toast is
	 * shown.
	 */
	private String mToastMessage; 
	/**
	 * Kept as a field so onActivityResult can resend the same text after the permission screen
	 * returns.
	 */
	private String mMessageToSend;
	private org.elvivio.pure_messenger.MessageActions.MessageActionsList.ActionType mAction;
	private Context mCtx;
	/**
	 * Cleared only when the Facebook permission check fails, so the send thread leaves finishing
	 * to onActivityResult.
	 */
	protected boolean mMessageFullySent;
	/**
	 * Kept so onActivityResult can comment on the same post id that the send thread worked out.
	 */
	protected String mFBfinalPostId;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.message_writer);
		
		mCtx = this;
		
		mBtnSend = (Button)this.findViewById(R.id.msg_writer_send);
		mBtnCancel = (Button)this.findViewById(R.id.msg_writer_cancel);
		mActionTextView = (TextView)this.findViewById(R.id.msg_writer_action);
		mTextMsg = (EditText)this.findViewById(R.id.msg_writer_message);
		mTextSizeDisplay = (TextView)this.findViewById(R.id.msg_writer_message_length);
		
		mBtnSend.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		
		mMessageNumber = -1;
		
		// get the message index to reply to
		if(this.getIntent().getData() != null)
		{
			// The last path segment must be numeric or parseInt throws and onCreate fails.
			mMessageNumber = Integer.parseInt(this.getIntent().getData().getLastPathSegment());
		}
		if(this.getIntent().getExtras() != null)
		{
			mIntentMsgIdKey = this.getIntent().getExtras().getString("msgIdKey");
		}
		
		// The intent action must be the exact name of an ActionType constant; valueOf throws on
		// any other string.
		mAction = MessageActionsList.ActionType.valueOf(this.getIntent().getAction());
		
		Log.d(TAG, "mAction = " + mAction);
		
		// ugly hack to get the widget Id
		if(this.getIntent().getData() != null)
		{
			String appWidgetUriStr = this.getIntent().getData().toString();
			// Drops the last segment to reach the widget URI: data ending in ".../7/3" gives
			// widget URI ".../7", widget id 7 and message number 3.
			mAppWidgetUri = Uri.parse(appWidgetUriStr.substring(0, appWidgetUriStr.lastIndexOf("/")));
			mAppWidgetId = Integer.parseInt(mAppWidgetUri.getLastPathSegment());
		}
		
		// If we have an ID, used it to get the message number
		if(mMessageNumber == -1 && mIntentMsgIdKey != null)
		{
			// Runs only when the URI gave no index, so mMessageNumber is -1 here and the fallback
			// position passed is always 0.
			mMessageNumber = MessagesListerDb.getPositionFromKey(this, mAppWidgetId, mIntentMsgIdKey, mMessageNumber < 0 ? 0 : mMessageNumber);
		}
		
		// get the message we need to reply to
		Message.MsgType intentMsgType = null;
		String intentMsgIdKey = null;
		if(mMessageNumber >= 0)
		{
			if(this.getIntent().getExtras() != null)
			{
				intentMsgIdKey = this.getIntent().getExtras().getString("msgIdKey");
				intentMsgType = (Message.MsgType)this.getIntent().getExtras().get("msgType");
			}
			Log.d(TAG, "intentMsgType = " + intentMsgType);
			// Looks the message up by its position or, when given, by its key within this widget's
			// stored list.
			mOriginalMsg = MessagesListerDb.getMsgFromMsgPositionOrKey(this, mAppWidgetId, mMessageNumber, intentMsgIdKey);
		}
		
		// get the strings from the resources
		String strAction = this.getResources().getString(R.string.writer_action);
		String strDest = "unknow";
		boolean hasCharCountLimit = false;
		
		try
		{
			Log.d(TAG, "mAction = " + mAction);
			Log.d(TAG, "mMessageNumber = " + mMessageNumber);
			Log.d(TAG, "mIntentMsgIdKey = " + mIntentMsgIdKey);
			
			// Only actions aimed at a person need the sender's name; if mOriginalMsg is null the
			// call throws, the catch shows an internal-error toast, and strDest keeps "unknow".
			if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_POST_TO_USER_WALL) || 
				mAction.equals(MessageActionsList.ActionType.ACTION_FB_PRIVATE_MESSAGE) || 
				mAction.equals(MessageActionsList.ActionType.ACTION_FB_COMMENT_THIS) || 
				mAction.equals(MessageActionsList.ActionType.ACTION_TW_DIRECT_MESSAGE) ||
				mAction.equals(MessageActionsList.ActionType.ACTION_TW_REPLY)  ||
				mAction.equals(MessageActionsList.ActionType.ACTION_REPLY))
			{
				Log.d(TAG, "mOriginalMsg = " + mOriginalMsg);
				Log.d(TAG, "mOriginalMsg.getFromText() = " + mOriginalMsg.getFromText());
				strDest = mOriginalMsg.getFrom();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, R.string.widget_toast_error_internal, Toast.LENGTH_LONG).show();
		}
		
		// get the action text
		String strActionStr = ""; 
		
		// Picks the header suffix by action; MessageFormat puts strDest into the {0} slot of the
		// resource string, and the Twitter and SMS actions switch on the length counter.
		if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_UPDATE_STATUS))
		{
			strActionStr = getString(R.string.fb_action_status_update);
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_POST_TO_USER_WALL))
		{
			strActionStr = getString(R.string.fb_action_post_wall);
			strActionStr = MessageFormat.format(strActionStr, strDest);
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_PRIVATE_MESSAGE))
		{
			strActionStr = getString(R.string.fb_action_private_message);
			strActionStr = MessageFormat.format(strActionStr, strDest);
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_COMMENT_THIS))
		{
			strActionStr = getString(R.string.fb_action_comment_this);
			strActionStr = MessageFormat.format(strActionStr, strDest);
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_UPDATE_STATUS))
		{
			strActionStr = getString(R.string.twitter_status_update);
			hasCharCountLimit = true;
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_DIRECT_MESSAGE))
		{
			strActionStr = getString(R.string.twitter_direct_message);
			strActionStr = MessageFormat.format(strActionStr, strDest);
			hasCharCountLimit = true;
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_RETWEET))
		{
			strActionStr = getString(R.string.twitter_retweet);
			hasCharCountLimit = true;
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_REPLY))
		{
			strActionStr = getString(R.string.twitter_reply);
			strActionStr = MessageFormat.format(strActionStr, strDest);
			hasCharCountLimit = true;
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_REPLY))
		{
			strActionStr = getString(R.string.sms_reply);
			strActionStr = MessageFormat.format(strActionStr, strDest);
			hasCharCountLimit = true;
		}
		
		Log.d(TAG, "mMessageNumber = " + mMessageNumber);
		if(mMessageNumber >= 0)
		{
			// The counter limit follows the "msgType" extra, not the action; with no extra it
			// stays 1000.
			if(Message.MsgType.TWITTER.equals(intentMsgType))
				mSizeLimit = Twitter.MESSAGE_MAX_SIZE;
			else if(Message.MsgType.MMS_SMS.equals(intentMsgType))
				mSizeLimit = MmsSms.MESSAGE_MAX_SIZE;
			
			if(hasCharCountLimit)
			{
				mTextMsg.addTextChangedListener(mTextWatcher);
			}
			else
			{
				mTextSizeDisplay.setVisibility(TextView.GONE);
			}
			
			mActionTextView.setText(strAction + strActionStr);
			
			mTextMsg.setText(prepareMsgToSend());
			// Moves the cursor past any prefilled "RT @…" or "@…" text so typing continues after
			// it.
			mTextMsg.setSelection(mTextMsg.getText().toString().length());
		}
		
		// Created on the main thread, so runnables posted from the send thread run there and may
		// touch the UI.
		handler = new Handler();
		mMessageSent = new Runnable()
		{

			@Override
			public void run() 
			{
				Toast.makeText(MessageWriterActivity.this.getApplicationContext(), mToastMessage, Toast.LENGTH_LONG).show();
				Log.d(TAG, "sending message...");
			}

		};

		// Show the keyboard right when the app is starting
		Timer timer = new Timer();
		// After 500 ms the timer thread toggles the soft keyboard open, and the task cancels its
		// own timer since it is only needed once.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 500);
	
		if(mOriginalMsg != null)
			Log.d(TAG, "mOriginalMsg.getFromData() = " + mOriginalMsg.getFromData());
		else
			Log.d(TAG, "mOriginalMsg.getFromData() = none");
	}
	
	Handler handler;
	private Runnable mMessageSent;
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.msg_writer_send:
			
			// Failure is the default; each branch overwrites it with the "sent" string only after
			// its send call returns, and exceptions are just printed.
			mToastMessage = getResources().getString(R.string.widget_toast_message_send_failure);
			mMessageToSend = mTextMsg.getText().toString();
			mMessageFullySent = true;
			
			// Network and SMS calls run off the UI thread; the thread reads the fields set just
			// before start().
			final Thread sendThread = new Thread()
			{
				public void run()
				{
					Log.d(TAG, "mMessageToSend = " + mMessageToSend);
					
					// if we need to send on both FB and Twitter
					if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_TW_UPDATE_STATUS))
					{
						try
						{
							if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_UPDATE_STATUS))
							{
								boolean permissionsValid = FacebookClientHelper.checkAndRequestPublishPermission(MessageWriterActivity.this, REQUEST_CODE_CONF_FB_PUBLISH_PERMS);
								if(permissionsValid)
								{
									FacebookClientHelper fbClient = new FacebookClientHelper(mCtx);
									fbClient.setStatus(mMessageToSend);
								}
								else
								{
									mMessageFullySent = false;
								}
							}
							
							Application.getInstance(mCtx);
							if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_UPDATE_STATUS))   Application.mApi.update(mMessageToSend);
							
							mToastMessage = getResources().getString(R.string.common_sent);
 						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					// else if it's just about Facebook
					else if((mAction.equals(MessageActionsList.ActionType.ACTION_FB_UPDATE_STATUS) ||
							 mAction.equals(MessageActionsList.ActionType.ACTION_FB_POST_TO_USER_WALL) || 
							 mAction.equals(MessageActionsList.ActionType.ACTION_FB_COMMENT_THIS)))
					{
						// Each Facebook action calls a different helper method; the status update
						// first checks publish permission, which may start the request handled in
						// onActivityResult.
						try
						{
							FacebookClientHelper fbClient = new FacebookClientHelper(mCtx);
							if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_UPDATE_STATUS))
							{
								boolean permissionsValid = FacebookClientHelper.checkAndRequestPublishPermission(MessageWriterActivity.this, REQUEST_CODE_CONF_FB_PUBLISH_PERMS);
								if(permissionsValid)
								{
									fbClient.setStatus(mMessageToSend);
								}
								else
								{
									mMessageFullySent = false;
								}
							}
							else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_POST_TO_USER_WALL))
							{
								fbClient.publishMessageOnWall(mOriginalMsg.getFromData(), mMessageToSend);
							}
							else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_COMMENT_THIS))
							{
								Log.d(TAG, "FB comment : mOriginalMsg.getExternalDbMsgStrId() = " + mOriginalMsg.getExternalDbMsgStrId());
								
								// The stored id is split on "_": "123_456" gives "456", an id with
								// no "_" is used whole, and "a_b_c" gives "a".
								String[] postIdSplit = mOriginalMsg.getExternalDbMsgStrId().split("_"); 
								mFBfinalPostId = null;
								
								if(postIdSplit.length == 2)
									mFBfinalPostId = postIdSplit[1];
								else
									mFBfinalPostId = postIdSplit[0];
								
								Log.d(TAG, "FB comment : finalPostId = " + mFBfinalPostId);
								
								fbClient.comment(mFBfinalPostId, mMessageToSend);
							}
							else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_PRIVATE_MESSAGE))
							{
								// private messages are not sent
							}
							
							mToastMessage = getResources().getString(R.string.common_sent);
 						}
						catch(FacebookError fe)
						{
							fe.printStackTrace();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					// else if it's just about Twitter
					else if((mAction.equals(MessageActionsList.ActionType.ACTION_TW_UPDATE_STATUS) ||
							 mAction.equals(MessageActionsList.ActionType.ACTION_TW_DIRECT_MESSAGE) ||
							 mAction.equals(MessageActionsList.ActionType.ACTION_TW_REPLY) ||
							 mAction.equals(MessageActionsList.ActionType.ACTION_TW_RETWEET)))
					{
						try
						{
							// Retweet and reply both go out as plain status updates, carrying the
							// "RT @…" or "@…" text that prepareMsgToSend put in the box.
							Application.getInstance(mCtx);
							if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_UPDATE_STATUS)) 	Application.mApi.update(mMessageToSend);
							else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_DIRECT_MESSAGE)) Application.mApi.sendDirectMessage(mOriginalMsg.getFromData(), mMessageToSend);
							else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_RETWEET))	Application.mApi.update(mMessageToSend);
							else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_REPLY)) 		Application.mApi.update(mMessageToSend);
							
							mToastMessage = getResources().getString(R.string.common_sent);
 						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					// else if it's just about SMS
					else if(mAction.equals(MessageActionsList.ActionType.ACTION_REPLY))
					{	
						// SMS uses a generic error string, which remains when there is no original
						// message or the send throws.
						mToastMessage = getResources().getString(R.string.common_error);
						if(mOriginalMsg != null)
						{
							// Spaces are stripped from the stored sender number before sending,
							// e.g. "06 12 34" becomes "061234".
							String number = mOriginalMsg.getFromData().replace(" ", "");
							Log.d(TAG, "send SMS : dest = " + number + " / mMessageToSend = " + mMessageToSend);
							
							try
							{
								// From API level 4 the android.telephony SmsManager is used,
								// otherwise the older gsm one; both split long text into parts and
								// the same parts are recorded in the conversation.
								if(UtilsSdkVersion.getInstance().getVersion() >= 4)
								{
									SmsManager sm = SmsManager.getDefault();
									ArrayList<String> messages = sm.divideMessage(mMessageToSend);
									sm.sendMultipartTextMessage(number, null, messages , null, null);
									
									MmsSmsSender.addMessages(mCtx, messages, number, mOriginalMsg.getConvId());
									mToastMessage = getResources().getString(R.string.common_sent);
								}
								else
								{
									android.telephony.gsm.SmsManager sm = android.telephony.gsm.SmsManager.getDefault();
									ArrayList<String> messages = sm.divideMessage(mMessageToSend);
									sm.sendMultipartTextMessage(number, null, messages, null, null);
									
									MmsSmsSender.addMessages(mCtx, messages, number, mOriginalMsg.getConvId());
									mToastMessage = getResources().getString(R.string.common_sent);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					
					// False only after a refused Facebook permission check; then onActivityResult
					// shows the toast and finishes instead.
					if(mMessageFullySent)
					{
						// The toast is posted to the main-thread handler because the send thread
						// cannot show it itself.
						handler.post(mMessageSent);
						MessageWriterActivity.this.finish();
					}
				}
			};
			
			sendThread.start();
			
			break;
		case R.id.msg_writer_cancel:
			this.finish();
			break;
		}
	}
	
	private String prepareMsgToSend()
	{
		String ret = "";
		
		if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_RETWEET))
		{
			ret = "RT @" + mOriginalMsg.getFromText() + " " + 
					mOriginalMsg.getBody().replace("@" + mOriginalMsg.getFromText(), "").replace("  ", " ") + " // ";
		}
		else if(mAction.equals(MessageActionsList.ActionType.ACTION_TW_REPLY))
		{
			ret = "@" + mOriginalMsg.getFromText() + " ";
		}
		
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The active session is given the result first, and the send is repeated only if it is now
		// open.
		if(requestCode == REQUEST_CODE_CONF_FB_PUBLISH_PERMS)
		{
			Session session = Session.getActiveSession();
			session.onActivityResult(this, requestCode, resultCode, data);
			if(session.isOpened())
			{
				try
				{
					FacebookClientHelper fbClient = new FacebookClientHelper(mCtx);
					if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_UPDATE_STATUS))
					{
						fbClient.setStatus(mMessageToSend);
					}
					else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_POST_TO_USER_WALL))
					{
						fbClient.publishMessageOnWall(mOriginalMsg.getFromData(), mMessageToSend);
					}
					else if(mAction.equals(MessageActionsList.ActionType.ACTION_FB_COMMENT_THIS))
					{
						fbClient.comment(mFBfinalPostId, mMessageToSend);
					}
				} 
				catch (Exception e)
				{
					Toast.makeText(this, R.string.widget_toast_error_internal, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		// Runs for every request code, so any returned result shows the last toast text and closes
		// the writer.
		handler.post(mMessageSent);
		MessageWriterActivity.this.finish();
	}

	// Count the remaining chars when editing
	private void updateCharsRemain() 
	{
	    // Shows the count of typed characters, not the number left; with mSizeLimit 1000, 1001
	    // characters shows red and 1000 stays green.
	    int msgCurrentSize = mTextMsg.getText().toString().length();
	    if (msgCurrentSize > mSizeLimit) 
	    {
			mTextSizeDisplay.setTextColor(getResources().getColor(R.color.red));
    	}
		else
		{
			mTextSizeDisplay.setTextColor(getResources().getColor(R.color.dark_green));
		}
	    
		mTextSizeDisplay.setText("" + msgCurrentSize);
	}
	
	/**
	 * Only afterTextChanged does work, and the watcher is attached only when the action has a
	 * character counter.
	 */
	private TextWatcher mTextWatcher = new TextWatcher()
	{
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		public void afterTextChanged(Editable e) 
		{
			updateCharsRemain();
		}
	};
}

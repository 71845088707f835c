/*
 * Shows one message from a widget's message list in a window sized to 90% of the screen height and
 * 94% of its width, with buttons to step through, delete or archive, reply to and mark the list's
 * messages. The intent's data URI (".../<widgetId>/<number>") or its "msgIdKey" extra goes to
 * loadFromIntent, which loads the widget's ordered key list and settings and resolves an index,
 * and loadMessage then fetches that message from MessagesListerDb and fills the views.
 * mMessageNumber indexes mAllMessagesKeys and is shared by loadMessage and onClick, which moves it
 * and calls loadMessage again. With auto mark-as-read on, a message is marked when opened, or, if
 * the widget shows only unread messages, when the user leaves it.
 */
package org.elvivio.pure_messenger.MessageViewerWritter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageActions.MessageActionsActivity;
import org.elvivio.pure_messenger.MessageUtils;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Gmail.Gmail;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.utils.Utils;

/**
 * One onClick serves the header, the content view and all five buttons, told apart by view id.
 */
public class MessageViewerActivity extends Activity implements View.OnClickListener
{
    private static final boolean LOGD = true;
    private static final String TAG   = "MessageViewerActivity";
    /**
     * Columns of the widget's settings row; loadFromIntent reads three of them by column name, so
     * their order does not matter.
     */
    private static final String[] PROJECTION_APPWIDGETS = new String[] {
		"background",
		"time_format",
		"date_format",
		"archive_instead_of_delete",
		"use_internal_viewer",
		"internal_viewer_mark_as_read",
		"only_unread",
		"archive_instead_of_delete",
	};

	/**
	 * Message on screen; null when its key is no longer in the database, which is why onClick
	 * checks it before acting.
	 */
	private Message       mMsg;
	private String        mMsgKey           = "";
	private Uri           mIntentDataUri;
	/**
	 * Index into mAllMessagesKeys; -1 means the intent gave no number and the key search has not
	 * found one yet.
	 */
	private int           mMessageNumber;
	private int           mAppWidgetId;
	/**
	 * Intent data URI without its last segment; it is used both to query the widget settings and
	 * as the target of mark, delete and archive calls.
	 */
	private Uri           mAppWidgetUri;
	private boolean       mAutoMarkAsRead   = false;
	private boolean       mUnreadOnly       = false;
	private boolean       mMsgUnreadOnlyFilter = false;
	/**
	 * Ordered keys of the widget's messages; previous/next move through this list and delete
	 * removes from it.
	 */
	private ArrayList<String> mAllMessagesKeys;
	private boolean       mArchiveInsteadOfDelete;
	/**
	 * Same view id as mMessageContentView, so both fields point at the one WebView; this one gets
	 * the link handler and the click listener.
	 */
	private WebView       mWebView;

	/** html message view content */
	private WebView mMessageContentView;

	private WebViewClient mWebViewClient;

	private TextView mAttachmentView;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// The no-title feature must be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_view);

		// get the message html content view
		mMessageContentView = (WebView) findViewById(R.id.message_content);

		// we want the window to be 90% high on the screen and 94% wide
		DisplayMetrics dm        = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.message_view_layout);
	    ViewGroup.LayoutParams mainLayoutParams = mainLayout.getLayoutParams();
	    // Example: an 800x480 pixel display gives a 720 pixel high, 451 pixel wide window (480 *
	    // 0.94 = 451.2, truncated by the cast).
	    mainLayoutParams.height = (int) (dm.heightPixels * 0.9);
	    mainLayoutParams.width  = (int) (dm.widthPixels  * 0.94);
	    mainLayout.setLayoutParams(mainLayoutParams);
	    
	    if (LOGD) Log.d(TAG, "loadFromIntent - getIntent().getData() = " + getIntent().getData());
	    
	    LinearLayout l = (LinearLayout) findViewById(R.id.message_header);
	    // Tapping the header closes the viewer, marking the message first when the unread-only
	    // rule asks for it.
	    l.setOnClickListener(this);

	    findViewById(R.id.delete).setOnClickListener(this);
	    findViewById(R.id.reply).setOnClickListener(this);
	    findViewById(R.id.mark_as_read).setOnClickListener(this);
	    findViewById(R.id.previous).setOnClickListener(this);
	    findViewById(R.id.next).setOnClickListener(this);
	    
	    mWebView = (WebView)findViewById(R.id.message_content);
	    mAttachmentView = (TextView)findViewById(R.id.attachments);
	    
	    loadFromIntent(getIntent());
	}
	
	private void loadFromIntent(Intent i)
	{
		mIntentDataUri = i.getData();
		mMessageNumber = -1;
		// The last path segment must be numeric, otherwise parseInt throws and the activity fails
		// to start.
		if (i.getData() != null) mMessageNumber = Integer.parseInt(i.getData().getLastPathSegment());
		if (i.getExtras() != null)
		{
			// getString returns null when the extra is missing, in which case the key search below
			// is skipped.
			mMsgKey               = i.getExtras().getString("msgIdKey");
			mMsgUnreadOnlyFilter  = i.getExtras().getBoolean("msgUnreadOnlyFilter", false);
		}

		// the uri given as the data part of the intent ends with .../<widgetId>/<message number>
		if (i.getData() != null)
		{
			String tmpAppWidgetUriStr = i.getData().toString();
			// Example: ".../5/12" loses "/12", leaving ".../5", whose last segment gives widget id
			// 5.
			tmpAppWidgetUriStr        = tmpAppWidgetUriStr.substring(0, tmpAppWidgetUriStr.lastIndexOf("/"));
			mAppWidgetUri             = Uri.parse(tmpAppWidgetUriStr);
			mAppWidgetId              = Integer.parseInt(mAppWidgetUri.getLastPathSegment());
		}
		// Without a data URI, mAppWidgetId keeps its earlier value, which is 0 on the first
		// intent.
		mAllMessagesKeys          = MessagesListerDb.getKeys(this, mAppWidgetId, null, true, mMsgUnreadOnlyFilter);

		MessagesListerDb.resetNewMessageCount(this, mAppWidgetId);
		
		// get the widget settings
		Cursor cursor = null;
		ContentResolver cr = getContentResolver();
		try
		{
			// With no widget URI no query runs and the three flags keep their current values.
			cursor = mAppWidgetUri == null ? null : cr.query(mAppWidgetUri, PROJECTION_APPWIDGETS, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				// Each setting is stored as an int, and only 1 counts as true.
				mAutoMarkAsRead         = cursor.getInt(cursor.getColumnIndex("internal_viewer_mark_as_read")) == 1;
				mUnreadOnly             = cursor.getInt(cursor.getColumnIndex("only_unread")) == 1;
				mArchiveInsteadOfDelete = cursor.getInt(cursor.getColumnIndex("archive_instead_of_delete")) == 1;
			}
		}
		finally
		{
			// The cursor is closed even when reading a column throws.
			if (cursor != null) cursor.close();
		}

		if (LOGD) Log.d(TAG, "loadFromIntent - mMsgKey = " + mMsgKey + " / mMessageNumber = " + mMessageNumber);
		
		// A key without a number is turned into an index by a linear scan; with duplicate keys the
		// last match wins, and if none matches the index stays -1 so loadMessage closes the
		// viewer.
		if (mMessageNumber == -1 && mMsgKey != null)
		{
			// this is the message key of our targeted message, we need to search it in the list of keys of message and get its number
			for (int cpt = 0; cpt < mAllMessagesKeys.size(); cpt++)
			{
				if (mAllMessagesKeys.get(cpt).equals(mMsgKey))
				{
					mMessageNumber = cpt;
				}
			}
			if (LOGD) Log.d(TAG, "loadFromIntent - regenerated mMessageNumber = " + mMessageNumber);
			// Rebuilds the data URI from the found index so a later reply passes the same
			// widget/number form as an intent would.
			mIntentDataUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendPath(Integer.toString(mAppWidgetId)).appendEncodedPath(Integer.toString(mMessageNumber)).build();
		}

		loadMessage();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (LOGD) Log.d(TAG, "onNewIntent");
		// A new intent reuses this activity and reloads everything: keys, settings and the message
		// to show.
		loadFromIntent(intent);
	}

	void loadMessage()
	{
		// An empty key list or an unresolved index closes the viewer instead of showing anything.
		if (mAllMessagesKeys.size() != 0 && mMessageNumber >= 0)
		{	
			// An index past the end, as when the list shrank, falls back to the first message; for
			// example index 7 with 5 keys shows index 0.
			if (mMessageNumber < mAllMessagesKeys.size())
			{
				mMsgKey  = mAllMessagesKeys.get(mMessageNumber);
			}
			else if (mAllMessagesKeys.size() > 0)
			{
				mMsgKey = mAllMessagesKeys.get(0);
				mMessageNumber = 0;
			}

			if (LOGD) Log.d(TAG, "loadMessage - mMessageNumber = " + mMessageNumber + " => mMsgKey = " + mMsgKey);
			
			mMsg     = MessagesListerDb.getMsgFromMsgIdKey(this, mAppWidgetId, mMsgKey);
			if (mMsg != null)
			{
				// get the html body of the message depending on its type
				String message = "";
				// Gmail and email bodies come from their providers as HTML, SMS and Facebook
				// bodies are reduced by filterHtml, and every other type is converted by
				// Utils.htmlifyString.
				if (mMsg.getMsgType() == Message.MsgType.GMAIL)
					message = Gmail.getHtmlMessage(this, mMsg.getAccountName(), mMsg.getConvId(), mMsg.getId());
				else if (mMsg.getMsgType() == Message.MsgType.EMAIL)
				{
					EmailMessagesLister emailMsgLister = new EmailMessagesLister(getApplicationContext(), mAppWidgetUri, mMsg.getAccountUuid());
					message = emailMsgLister.getHtmlMessage(this, mMsg.getAccountUuid(), mMsg.getExternalDbMsgStrId());
				}
				else if (mMsg.getMsgType() == Message.MsgType.MMS_SMS) message = filterHtml(mMsg.getBody());
				else if (mMsg.getMsgType() == Message.MsgType.FACEBOOK) message = filterHtml(mMsg.getBody());
				else if (mMsg.getMsgType() == Message.MsgType.TWITTER) message = Utils.htmlifyString(mMsg.getBody());
				else message = Utils.htmlifyString(mMsg.getBody());

				// displays the message in the content view
				mMessageContentView.loadDataWithBaseURL("http://", message, "text/html", "utf-8", null);
				mMessageContentView.clearCache(true);
				
				// date
				if (mMsg.getDate() != null)
				{
					String txt = mMsg.getDate().toLocaleString();
					TextView when = (TextView) findViewById(R.id.time);
					when.setText(txt);
					when.setVisibility(View.VISIBLE);
				}
				else findViewById(R.id.time).setVisibility(View.GONE);
				
				// displays sender, from
				if ((mMsg.getMsgType() == Message.MsgType.GMAIL) || (mMsg.getMsgType() == Message.MsgType.EMAIL) || (mMsg.getMsgType() == Message.MsgType.MMS_SMS))
				{
					TextView sender = (TextView) findViewById(R.id.from);
					sender.setText(mMsg.getFromText() + " <" + mMsg.getFromData() + ">");
				}
				else
				{
					TextView sender = (TextView) findViewById(R.id.from);
					sender.setText(mMsg.getFromText());
				}
				
				// displays subject
				TextView subject = (TextView) findViewById(R.id.subject);
				subject.setText(mMsg.getSubject());
	
				// icon sender image
				boolean isFound = false;
				// The sender's picture comes from the shared image cache; without a key or a
				// cached bitmap the unknown-contact icon is shown.
				if (mMsg.getContactImgMngrKey() != null)
				{
					ImageManager im = UpdateService.getImageManager(getApplicationContext());
					Bitmap b = im.get(mMsg.getContactImgMngrKey());
					if (b != null)
					{
						ImageView is = (ImageView) findViewById(R.id.icon_sender_img);
						is.setImageBitmap(b);
						isFound = true;
					}
				}
	
				if (!isFound)
				{
					ImageView is = (ImageView) findViewById(R.id.icon_sender_img);
					is.setImageResource(R.drawable.icon_unknow_contact);
				}
	
				// we hide the box till we know there IS attachments
				if (mMsg.getAttachmentDesc() != null && mMsg.getAttachmentDesc().size() > 0)
				{
					String txt = Utils.htmlifyAttachments(this, mMsg.getAttachmentDesc(), getString(R.string.widget_attachments));
					mAttachmentView.setText(Html.fromHtml(txt));
					mAttachmentView.setVisibility(View.VISIBLE);
				}
				else mAttachmentView.setVisibility(View.GONE);
	
				// links support
				mWebView.setOnClickListener(this);
				// The client is created once and kept; it reads the mMsg field at click time, so
				// after navigation it acts on the message then shown.
				if (mWebViewClient == null)
				{
					mWebViewClient = new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							if (url != null)
							{
								// repair urls starting with "http:/" instead of "http://"
								if (url.startsWith("http:/") && !url.startsWith("http://")) url = url.replace("http:/", "http://");
								try
								{
									Intent i = new Intent();
									i.setAction(Intent.ACTION_VIEW);
									i.addCategory(Intent.CATEGORY_BROWSABLE);
									Uri uri = Uri.parse(url);
									if (LOGD) Log.d(TAG, "browse URI = " + uri + " / url = " + url);
									i.setData(uri);
									startActivity(i);
								}
								catch (Exception ex)
								{
									Toast toast = Toast.makeText(MessageViewerActivity.this, R.string.widget_toast_impossible_to_open, Toast.LENGTH_LONG);
									toast.show();
								}
								
								// we simulate a click on the main area to mark the message as read
								if (mAutoMarkAsRead && mUnreadOnly) mMsg.markAsRead(MessageViewerActivity.this, mAppWidgetUri, false);								
							}
							// The viewer closes after any link tap, even when no activity could
							// open it, and returning true stops the WebView from loading the URL
							// itself.
							finish();
							return true;
						}
					};
				}
				mWebView.setWebViewClient(mWebViewClient);

				// Both account counts are passed as 1 to choose the type icon.
				int nbEmailAccount = 1;
				int nbGmailAccount = 1;
		
				// icon knows if it is a gmail or a pop/imap email
				ImageView img_type = (ImageView)findViewById(R.id.msg_type);					
				ImageManager im = UpdateService.getImageManager(this);		
				String iconKey = Message.getIconKey(this, MessageUtils.getIconResIdFromMsgType(mMsg.getMsgType(), mMsg.getAccountNo(), nbEmailAccount, nbGmailAccount), mMsg.getAttachmentType());

				String fullName = im.getImageCachePath() + im.getKeyFromUrl(iconKey);
				// The type icon is read from the image cache file only if it exists; otherwise the
				// ImageView keeps the drawable it already had.
				if (new File(fullName).exists())
				{
					BitmapDrawable bd = new BitmapDrawable(fullName);
					img_type.setImageBitmap(bd.getBitmap());
				}
				
				// if we have to mark message as read, we do it now only if "UnreadOnly" is not checked
				if (mAutoMarkAsRead && !mUnreadOnly) mMsg.markAsRead(this, mAppWidgetUri, false);
			}
			else
			{
				/*
				 * Message not found in the database: launch a delayed database
				 * update, unless an update is already pending.
				 */
				if (!UpdateService.isUpdateInPendingCommandsQueue())
				{
					// A missing message starts a delayed database update, unless one is already
					// queued, and the viewer stays open.
					Intent actionIntent = new Intent("org.elvivio.pure_messenger.DATABASE_CHANGE");
					actionIntent.putExtra("org.elvivio.pure_messenger.EXTRA_ACTION_NOTIFY_IF_NEW", true);
		
					// delayed update
					UpdateService.armTimerForDelayedUpdate(this, actionIntent, 1);
				}
			}
				
		}
		else
		{
			if (LOGD) Log.d(TAG, "loadMessage - mMsgKey = " + mMsgKey + " / mMessageNumber = " + mMessageNumber);
			finish();
		}
	}
	
	
	/**
	 * keeps only the basic text formatting of an html message body
	 */
	private static String filterHtml(String body)
	{
		if (body == null) return "";
		// The round trip through a Spanned keeps only the markup that android.text.Html
		// understands.
		return Html.toHtml(Html.fromHtml(body));
	}

	static final int MESSAGE_PREVIOUS = -1;
	static final int MESSAGE_NEXT     = +1;
	/**
	 * Direction of the last previous/next step, 0 before any step; after a delete it decides which
	 * neighbour is shown.
	 */
	private int mLastDirection = 0;



	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.message_header:
			if (mAutoMarkAsRead && mUnreadOnly && mMsg != null) mMsg.markAsRead(this, mAppWidgetUri, false);
			finish();
			break;
		case R.id.message_content:
			if (mAutoMarkAsRead && mUnreadOnly && mMsg != null) mMsg.markAsRead(this, mAppWidgetUri, false);
			finish();
			break;
		// The update service is told to expect a database change before it happens; Gmail messages
		// are archived instead of deleted when the widget setting asks for it.
		case R.id.delete:
			if (mMsg != null)
			{
				UpdateService.setExpectDatabaseUpdate();
				if (mMsg.getMsgType() == Message.MsgType.GMAIL && mArchiveInsteadOfDelete) mMsg.archive(this, mAppWidgetUri);
				else mMsg.delete(this, mAppWidgetUri, false);
			}
			
			// Example: deleting index 4 of 5 keys leaves 4 keys, so the index drops to 3; deleting
			// index 2 after a "previous" step shows index 1, otherwise index 2 shows the message
			// that followed.
			if (mAllMessagesKeys.size() > 0)
			{
				if (mMessageNumber < mAllMessagesKeys.size()) mAllMessagesKeys.remove(mMessageNumber);
				if (mMessageNumber >= mAllMessagesKeys.size())
				{
					mMessageNumber = mAllMessagesKeys.size() - 1;
				}
				else
				{
					if ((mLastDirection == MESSAGE_PREVIOUS) && (mMessageNumber > 0)) mMessageNumber--;
				}
				loadMessage();
			}
			else finish();
			break;
		case R.id.reply:
			// The actions screen gets the current data URI and key, with only the contextual and
			// generic actions enabled.
			if (mMsg != null)
			{
				Intent i = new Intent(this, MessageActionsActivity.class);
				i.setData(mIntentDataUri);
				i.putExtra("showMarkAsRead", false);
				i.putExtra("showDeleteOrArchive", false);
				i.putExtra("showContextual", true);
				i.putExtra("showSuperActions", false);
				i.putExtra("showGeneric", true);
				i.putExtra("msgIdKey", mMsgKey);
				if (i != null)
				{
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
			break;
		case R.id.mark_as_read:
			if (mMsg != null)
			{
				UpdateService.setExpectDatabaseUpdate();
				// This button passes true as the last argument, where the leave paths pass false.
				mMsg.markAsRead(this, mAppWidgetUri, true);
			}
			break;
		case R.id.previous:
			// previous message
			if (mAutoMarkAsRead && mUnreadOnly && mMsg != null) mMsg.markAsRead(this, mAppWidgetUri, true);
			
			if (mMessageNumber >= 1)
			{
				mMessageNumber--;
				mLastDirection = MESSAGE_PREVIOUS;
				if (LOGD) Log.d(TAG, "previous - mMessageNumber = " + mMessageNumber);
				mIntentDataUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendPath(Integer.toString(mAppWidgetId)).appendEncodedPath(Integer.toString(mMessageNumber)).build();
				if (LOGD) Log.d(TAG, "previous - mIntentDataUri = " + mIntentDataUri);
				loadMessage();
			}
			break;
			
		case R.id.next:
			// next message
			if (mAutoMarkAsRead && mUnreadOnly && mMsg != null) mMsg.markAsRead(this, mAppWidgetUri, true);
			
			// Nothing happens at the last index; otherwise the index, direction and data URI move
			// forward before reloading.
			if (mMessageNumber < mAllMessagesKeys.size() - 1)
			{
				mMessageNumber++;
				mLastDirection = MESSAGE_NEXT;
				if (LOGD) Log.d(TAG, "next - mMessageNumber = " + mMessageNumber);
				mIntentDataUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendPath(Integer.toString(mAppWidgetId)).appendEncodedPath(Integer.toString(mMessageNumber)).build();
				if (LOGD) Log.d(TAG, "next - mIntentDataUri = " + mIntentDataUri);
				loadMessage();
			}
			break;
		default:
			break;
		}
	}


	/**
	 * the back button marks the message as read when needed, then closes the view
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		// Back marks the message under the unread-only rule, then falls through to the default
		// handling that closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mAutoMarkAsRead && mUnreadOnly && mMsg != null) mMsg.markAsRead(this, mAppWidgetUri, false);
			handled = super.onKeyDown(keyCode, event);
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	
}

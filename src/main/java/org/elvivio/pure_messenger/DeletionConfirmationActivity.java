/*
 * Shows a confirmation dialog for deleting or archiving one widget message, or for deleting all of
 * them, and carries out the chosen action when OK is tapped. onCreate decodes the intent: its
 * action picks the operation, and its data URI gives both the message position and the widget URI.
 * onClick then looks the message up again and calls delete or archive. For delete-all it shows a
 * progress dialog and runs the deletion on a background thread. The activity finishes after each
 * action, on cancel, or when the title is tapped.
 */
package org.elvivio.pure_messenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.elvivio.pure_messenger.DataModel.Message;

public class DeletionConfirmationActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "DeletionConfirmationActivity";
    /** True to print the debug messages. */
    private static final boolean LOGD = true;
    
    public static final String INTENT_ACTION_DELETE = "INTENT_ACTION_DELETE";
    public static final String INTENT_ACTION_ARCHIVE = "INTENT_ACTION_ARCHIVE";
	public static final String INTENT_ACTION_DELETE_ALL = "INTENT_ACTION_DELETE_ALL";

	private int mMessageNumber;
	private int mAppWidgetId;
	private String mIntentMsgIdKey;
	private String mAction;
	private Uri mAppWidgetUri;

	private Button mBtnOk;
	private Button mBtnCancel;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.confirm_deletion);

		TextView dialogTitleTv = (TextView) this.findViewById(R.id.dialog_ics_title_tv);
		dialogTitleTv.setText(R.string.main_actions_title);
		// tapping the title closes the activity
		dialogTitleTv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeletionConfirmationActivity.this.finish();
			}
		});

		mBtnOk = (Button) findViewById(R.id.common_ok);
		mBtnCancel = (Button) findViewById(R.id.common_cancel);
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		TextView textMsg = (TextView) findViewById(R.id.deletion_confirmation);

		mMessageNumber = -1;
		if (getIntent().getData() != null) {
			// The last path segment is the message position. A segment that is not a number makes
			// parseInt throw NumberFormatException.
			mMessageNumber = Integer.parseInt(getIntent().getData().getLastPathSegment());
		}

		mIntentMsgIdKey = "";
		if (getIntent().getExtras() != null) {
			// The msgIdKey extra lets the message be found by key instead of by position. Without
			// extras the key stays empty.
			mIntentMsgIdKey = getIntent().getExtras().getString("msgIdKey");
		}

		mAction = getIntent().getAction();
		// Dropping the last segment yields the widget URI, and that URI's own last segment is the
		// widget id. For data ending in /7/3, the widget URI ends in /7, the id is 7 and the
		// message number is 3. This line needs getData() to be non-null.
		String appWidgetUriStr = getIntent().getData().toString();
		mAppWidgetUri = Uri.parse(appWidgetUriStr.substring(0, appWidgetUriStr.lastIndexOf("/")));
		mAppWidgetId = Integer.parseInt(mAppWidgetUri.getLastPathSegment());

		// The text is replaced only for GMAIL messages; other types keep the text from the layout.
		if (mAction.equals(INTENT_ACTION_DELETE)) {
			// get the message
			Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(this, mAppWidgetId, mMessageNumber, mIntentMsgIdKey);
			
			if (msg != null) {
				if (msg.getMsgType() == Message.MsgType.GMAIL) {
					textMsg.setText(getResources().getText(R.string.deletion_confirmation));
				} 
			}
		}
		 else if (mAction.equals(INTENT_ACTION_ARCHIVE))
		 {
			// get the message
			Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(this, mAppWidgetId, mMessageNumber, mIntentMsgIdKey);
			
			if (msg != null) {
				if (msg.getMsgType() == Message.MsgType.GMAIL) {
					textMsg.setText(getResources().getText(R.string.deletion_archive_confirmation));
				} 
			}
		 }
		else if (mAction.equals(INTENT_ACTION_DELETE_ALL)) {
			textMsg.setText(getResources().getText(R.string.deletion_all_confirmation));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_ok:

			// The message is looked up again at tap time from the same widget id, position and
			// key, so no Message object from onCreate is reused.
			if (mAction.equals(INTENT_ACTION_DELETE)) {
				// get the message
				Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(this, mAppWidgetId, mMessageNumber, mIntentMsgIdKey);

				// delete it
				if (msg != null) {
					msg.delete(this, mAppWidgetUri, true);

				} else {
					Log.d(TAG, "not able to get message - avoid delete");
				}

				// we finish
				finish();

			} 
			else if (mAction.equals(INTENT_ACTION_ARCHIVE))
			{
				// get the message
				Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(this, mAppWidgetId, mMessageNumber, mIntentMsgIdKey);

				// archive it
				if (msg != null) {
					msg.archive(this, mAppWidgetUri);

				} else {
					Log.d(TAG, "not able to get message - avoid archive");
				}

				// we finish
				finish();
			}
			else if (mAction.equals(INTENT_ACTION_DELETE_ALL)) {

				// show a progress dialog while deleting all messages
				myProgressDialog = ProgressDialog.show(this,

				// box title
						getString(R.string.common_please_wait),

						// message
						getString(R.string.message_action_delete_all) + " ...", true);

				// Execute the delete in a thread, it closes the activity when finished
				threadDeleteAll.start();
			}
			break;

		case R.id.common_cancel:
			finish();
			break;
		default:
			break;
		}
	}
	
	ProgressDialog myProgressDialog = null;
	/**
	 * Deletes all of the widget's messages, waits three seconds, then dismisses the progress
	 * dialog and finishes the activity. An exception from the delete or the sleep is printed, and
	 * the dialog is still dismissed afterwards.
	 */
	Thread threadDeleteAll = new Thread() {
		@Override
		public void run() {
			try {
				MessagesListerDb.deleteAllMessages(DeletionConfirmationActivity.this, mAppWidgetUri);
				sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// then close the dialog
			myProgressDialog.dismiss();
			DeletionConfirmationActivity.this.finish();
		}
	};
	
}

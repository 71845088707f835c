/*
 * Handles the broadcasts that drive the message widgets and turns each action string into a
 * service start, an activity launch, a direct message operation or a toast. Apart from the
 * configuration-end action, onReceive follows a fixed order: it parses the widget id and an
 * optional message position out of the intent's data URI, reads two per-widget flags through a
 * content query on that URI, and only then dispatches on the action. Most branches end by
 * resetting the widget's new-message count through MessagesListerDb. The parsed id, URI and
 * strings live in instance fields that the dispatch branches read after parsing.
 */
package org.elvivio.pure_messenger;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageActions.MessageActionsActivity;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Email.aquamail.AquaAppProps;
import org.elvivio.pure_messenger.Scrollable.ScrollableListViewManager;

public class WidgetRequestReceiver extends BroadcastReceiver {
	private static final String TAG = "WidgetRequestReceiver";
	
	/**
	 * Delay in seconds handed to UpdateService.armTimerForDelayedUpdate when an inactivity-flagged
	 * navigation arms a jump back to the first message.
	 */
	private static final int INACTIVITY_TIMER_IN_SEC = 300; // 5min
	
	/**
	 * Action strings compared with equals against the incoming action in onReceive, so changing a
	 * value changes which incoming intents match a branch.
	 */
	public static final String BROADCASTED_ACTION_DELETE = "org.elvivio.pure_messenger.ACTION_DELETE";
	public static final String BROADCASTED_ACTION_SHOW_NEXT_MSG = "org.elvivio.pure_messenger.ACTION_SHOW_NEXT_MSG";
	public static final String BROADCASTED_ACTION_SHOW_NEXT_UNREAD_MSG = "org.elvivio.pure_messenger.ACTION_SHOW_NEXT_UNERAD_MSG";
	public static final String BROADCASTED_ACTION_SHOW_PREV_MSG = "org.elvivio.pure_messenger.ACTION_SHOW_PREV_MSG";
	public static final String BROADCASTED_ACTION_SHOW_FIRST_MSG = "org.elvivio.pure_messenger.ACTION_SHOW_FIRST_MSG";
	public static final String BROADCASTED_ACTION_DELETE_ALL = "org.elvivio.pure_messenger.ACTION_DELETE_ALL";
	public static final String BROADCASTED_ACTION_SHOW_MESSAGE_ACTION_PANEL = "org.elvivio.pure_messenger.ACTION_SHOW_ACTION_PANEL";
	public static final String BROADCASTED_ACTION_SHOW_UNKNOW_PEOPLE_TOAST = "org.elvivio.pure_messenger.ACTION_SHOW_UNKNOW_PEOPLE_TOAST";
	public static final String BROADCASTED_ACTION_MARK_AS_READ = "org.elvivio.pure_messenger.ACTION_MARK_AS_READ";
	public static final String BROADCASTED_ACTION_MARK_AS_STARRED = "org.elvivio.pure_messenger.ACTION_STAR";
	public static final String BROADCASTED_ACTION_MARK_AS_SPAM = "org.elvivio.pure_messenger.ACTION_SPAM";
	public static final String BROADCASTED_ACTION_REFRESH = "org.elvivio.pure_messenger.ACTION_REFRESH";
	public static final String BROADCASTED_ACTION_OPEN_EXTERNAL_APP = "org.elvivio.pure_messenger.BROADCASTED_ACTION_OPEN_EXTERNAL_APP";
	public static final String BROADCASTED_ACTION_ARCHIVE = "org.elvivio.pure_messenger.BROADCASTED_ACTION_ARCHIVE";
	public static final String BROADCASTED_ACTION_SHOW_LAST_MESSAGE = "org.elvivio.pure_messenger.BROADCASTED_ACTION_SHOW_LAST_MESSAGE";
	public static final String BROADCASTED_ACTION_QUICK_FILTER_CHANGE = "org.elvivio.pure_messenger.QUICK_FILTER_CHANGE";
	
	/**
	 * Extra key whose value the refresh branch casts to EmailProvider; a null value means no
	 * external email sync broadcast is sent.
	 */
	public static final String EXTRA_BROADCASTED_ACTION_REFRESH_EMAIL_PROVIDER = "emailProvider";
	
	/**
	 * Filled from the intent data at the start of onReceive and read by the action branches that
	 * follow.
	 */
	private int appWidgetId;
	private Uri appWidgetUri;
	private String uriStr;
	private String appWidgetUriStr;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Optional message key, passed with the position to the message lookups.
		String intentMsgIdKey = intent.getStringExtra("msgIdKey");
		// Defaults used when the URI carries no position or no widget row is read: position 0,
		// confirm important actions, use the internal viewer.
		int messageNumber = 0;
		boolean shouldConfirmImportantAction = true;
		boolean useInternalViewer = true;
		
		Log.d(TAG, "action : " + intent.getAction() + " / intentMsgIdKey : " + intentMsgIdKey + " / uri : " + (intent.getData() != null ? intent.getData().toString() : null));
		
		// The configuration-end action is forwarded to UpdateService with its data and extras
		// before any URI parsing or database read.
		if (intent.getAction().equals("org.elvivio.pure_messenger.ACTION_CONFIGURATION_END")) {
			Intent intentRefresh = new Intent(context, UpdateService.class);
			intentRefresh.setAction(intent.getAction());
			intentRefresh.setData(intent.getData());
			intentRefresh.putExtras(intent);
			context.startService(intentRefresh);
		} else {
			// saving up data recovery
			if (intent.getData() != null) {
				uriStr = intent.getData().toString();
				
				// widget uri alone, or widget uri followed by a message position
				if (uriStr.split("/").length == 5) {
					appWidgetUriStr = uriStr;
				} else if (uriStr.split("/").length == 6) {
					appWidgetUriStr = uriStr.substring(0, uriStr.lastIndexOf("/"));
				} else {
					// Any other shape gives no widget URI, so the id and position are not parsed
					// below.
					appWidgetUriStr = null;
				}
			}
			
			if (appWidgetUriStr != null) {
				appWidgetUri = Uri.parse(appWidgetUriStr);
				appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());
				
				if (uriStr.split("/").length == 6) {
					messageNumber = Integer.parseInt(intent.getData().getLastPathSegment());
				}
			}
			
			// retrieving ShouldConfirmImportantAction data recovery
			long testPerf = System.currentTimeMillis();
			ContentResolver mCr = context.getContentResolver();
			Cursor c = null;
			try {
				// Reads the widget's own row for the two flags; a null or empty cursor keeps the
				// defaults, and an exception is printed and likewise leaves them.
				c = mCr.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);
				
				if ((c != null) && c.moveToFirst()) {
					// A stored 1 means true; any other value, 0 included, means false.
					if (c.getInt(c.getColumnIndex("should_confirm_important_action")) == 1 ) {
						shouldConfirmImportantAction = true;
					} else {
						shouldConfirmImportantAction = false;
					}
					
					if (c.getInt(c.getColumnIndex("use_internal_viewer")) == 1 ) {
						useInternalViewer = true;
					} else {
						useInternalViewer = false;
					}
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					// Closed in finally so the cursor is released even when reading a column
					// throws.
					c.close();
				}
			}
			Log.d(TAG, "time to retrieve 2 database params = " + (System.currentTimeMillis() - testPerf) + "ms");
			
			//--------- page view up or down actions
			if (intent.getAction().equals(BROADCASTED_ACTION_SHOW_PREV_MSG)
					|| intent.getAction().equals(BROADCASTED_ACTION_SHOW_NEXT_MSG)
					|| intent.getAction().equals(BROADCASTED_ACTION_SHOW_FIRST_MSG)
					|| intent.getAction().equals(BROADCASTED_ACTION_SHOW_NEXT_UNREAD_MSG)) {
				/*
				 * Check if it's time to arm the timer for end of reading
				 */
				boolean isInactivityEvent = intent.getBooleanExtra("extra_inactivity_go_to_first_msg", false);
				// An inactivity-flagged navigation arms a delayed SHOW_FIRST intent for the same
				// data URI through UpdateService, INACTIVITY_TIMER_IN_SEC (300) seconds out.
				if (isInactivityEvent) {
					// reseting timer
					Intent timerIntent = new Intent(BROADCASTED_ACTION_SHOW_FIRST_MSG);
					timerIntent.setData(intent.getData());
					UpdateService.armTimerForDelayedUpdate(context, timerIntent, INACTIVITY_TIMER_IN_SEC);
				}
				
				// actions delagated to service
				Intent intentRefresh = new Intent(context, UpdateService.class);
				// The navigation itself is done by UpdateService, which gets the original action,
				// data and extras.
				intentRefresh.setAction(intent.getAction());
				intentRefresh.setData(intent.getData());
				intentRefresh.putExtras(intent);
				context.startService(intentRefresh);
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
				
			//---------- show detailed message action panel
			} else if (intent.getAction().equals(BROADCASTED_ACTION_SHOW_MESSAGE_ACTION_PANEL)) {
				// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP
				// finishes any activities above an existing instance of it.
				Intent actionPanelIntent = new Intent(context, MessageActionsActivity.class);
				actionPanelIntent.setData(intent.getData());
				actionPanelIntent.putExtras(intent);
				
				if (actionPanelIntent != null) {
					actionPanelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(actionPanelIntent);
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
				
			//---------- delete (from widget)
			} else if (intent.getAction().equals(BROADCASTED_ACTION_DELETE)) {
				// Looked up by position and key; when no message is found nothing is deleted or
				// confirmed, but the counter is still reset.
				Message selectedMsg = MessagesListerDb.getMsgFromMsgPositionOrKey(context, appWidgetId, messageNumber, intentMsgIdKey);
				
				if (selectedMsg != null) {
					// With confirmation on, the confirmation activity gets the action
					// INTENT_ACTION_DELETE with the original data and extras; otherwise delete
					// runs here at once with true as its last argument.
					if (shouldConfirmImportantAction) {
						Intent intentDelete = new Intent(context, DeletionConfirmationActivity.class);
						intentDelete.setData(intent.getData());
						intentDelete.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentDelete.setAction("INTENT_ACTION_DELETE");
						intentDelete.putExtras(intent);
						context.startActivity(intentDelete);
					} else {
						selectedMsg.delete(context, appWidgetUri, true);
					}
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
			//---------- archive (from widget)
			} else if (intent.getAction().equals(BROADCASTED_ACTION_ARCHIVE)) {
				// Same flow as delete, with INTENT_ACTION_ARCHIVE sent to the same confirmation
				// activity or archive called directly.
				Message selectedMsg = MessagesListerDb.getMsgFromMsgPositionOrKey(context, appWidgetId, messageNumber, intentMsgIdKey);
				
				if (selectedMsg != null) {
					if (shouldConfirmImportantAction) {
						Intent intentArchive = new Intent(context, DeletionConfirmationActivity.class);
						intentArchive.setData(intent.getData());
						intentArchive.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intentArchive.setAction("INTENT_ACTION_ARCHIVE");
						intentArchive.putExtras(intent);
						context.startActivity(intentArchive);
					} else {
						selectedMsg.archive(context, appWidgetUri);
					}
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
			//--------- delete all
			} else if (intent.getAction().equals(BROADCASTED_ACTION_DELETE_ALL)) {
				// Delete-all always goes through the confirmation activity, whatever the
				// should_confirm_important_action flag holds.
				Intent intentDeleteAll = new Intent(context, DeletionConfirmationActivity.class);
				intentDeleteAll.setData(intent.getData());
				intentDeleteAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentDeleteAll.setAction("INTENT_ACTION_DELETE_ALL");
				intentDeleteAll.putExtras(intent);
				context.startActivity(intentDeleteAll);
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
				
			//--------- messages actions
			} else if (intent.getAction().equals(BROADCASTED_ACTION_MARK_AS_READ)) {
				// Read, star and spam act at once with no confirmation step; a missing message is
				// only logged.
				Message selectedMsg = MessagesListerDb.getMsgFromMsgPositionOrKey(context, appWidgetId, messageNumber, intentMsgIdKey);
				
				if (selectedMsg != null) {
					selectedMsg.markAsRead(context, appWidgetUri, true);
				} else {
					Log.d(TAG, "not able to get message");
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
			} else if (intent.getAction().equals(BROADCASTED_ACTION_MARK_AS_STARRED)) {
				Message selectedMsg = MessagesListerDb.getMsgFromMsgPositionOrKey(context, appWidgetId, messageNumber, intentMsgIdKey);
				
				if (selectedMsg != null) {
					selectedMsg.markAsStarred(context, appWidgetUri);
				} else {
					Log.d(TAG, "not able to get message");
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
			} else if (intent.getAction().equals(BROADCASTED_ACTION_MARK_AS_SPAM)) {
				Message selectedMsg = MessagesListerDb.getMsgFromMsgPositionOrKey(context, appWidgetId, messageNumber, intentMsgIdKey);
				
				if (selectedMsg != null) {
					selectedMsg.markAsSpam(context, appWidgetUri);
				} else {
					Log.d(TAG, "not able to get message");
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
				
			//----------- start full messages rebuild
			} else if (intent.getAction().equals(BROADCASTED_ACTION_REFRESH)) {
				// starting the update service to refresh
				Intent intentRefresh = new Intent(context, UpdateService.class);
				// A refresh becomes a full rebuild request to UpdateService; the original extras
				// are not forwarded to it.
				intentRefresh.setAction("org.elvivio.pure_messenger.ACTION_FULL_REBUILD");
				intentRefresh.setData(intent.getData());
				context.startService(intentRefresh);
				
				// force the refresh for email accounts
				/*
				 * Need to broadcast a request for an email refresh.
				 */
				Intent extBroadIntent = new Intent();
				// When a provider is given, a sync broadcast goes out: one provider constant
				// targets a named receiver class with a check-mail action, the other uses a sync
				// action with a data URI constant.
				EmailProvider provider = (EmailProvider)intent.getExtras().get(EXTRA_BROADCASTED_ACTION_REFRESH_EMAIL_PROVIDER);
				if (provider != null) {
					if (provider.equals(EmailProvider.K9_FP)) {
						extBroadIntent.setClassName("org.elvivio.k9ForPureWidget", "org.elvivio.k9ForPureWidget.service.RemoteControlReceiver");
						extBroadIntent.setAction("org.elvivio.k9ForPureWidget.K9RemoteControl.checkMail");
					} else if (provider.equals(EmailProvider.AQUA_MAIL)) {
						extBroadIntent.setAction("org.kman.AquaMail.datax.ACCOUNT_ACTION_SYNC");
						extBroadIntent.setData(AquaAppProps.EXTERNAL_BROADCAST_REFRESH_ACTION_URI);
					}
					context.sendBroadcast(extBroadIntent);
					Log.d(TAG, "broadcast email request request");
				}
				
				// Signaling to the user that he should wait
				String msgRefreshInProgressSt = context.getResources().getString(R.string.widget_toast_refresh_in_progress);
				Toast.makeText(context, msgRefreshInProgressSt, Toast.LENGTH_LONG).show();
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
			//---------- quick filter change
			} else if (intent.getAction().equals(BROADCASTED_ACTION_QUICK_FILTER_CHANGE)) {
				// getting current filter
				QuickFilter quickFilter = new QuickFilter(context, appWidgetUri);
				
				// changing ... pushing...
				quickFilter.pushToNextStatus();
				
				// forcing a full refresh
				ScrollableListViewManager.refreshListView(context, appWidgetId);
				
			//----------- open external app
			} else if (intent.getAction().equals(BROADCASTED_ACTION_OPEN_EXTERNAL_APP)) {
				Message selectedMsg;
				
				// A key selects the message by key alone; without one, the position parsed from
				// the URI is used.
				String intentMsgIdKeyForExternalApp = intent.getStringExtra("msgIdKey");
				
				if (intentMsgIdKeyForExternalApp != null) {
					selectedMsg = MessagesListerDb.getMsgFromMsgIdKey(context, intentMsgIdKeyForExternalApp);
				} else {
					selectedMsg = MessagesListerDb.getMsgFromMsgPosition(context, appWidgetId, messageNumber);
				}
				
				if (selectedMsg != null) {
					// marking as read
					if (selectedMsg.getMsgType().equals(Message.MsgType.FACEBOOK) ||
							selectedMsg.getMsgType().equals(Message.MsgType.TWITTER)) {
						// Only FACEBOOK and TWITTER messages are marked read here, with false as
						// the last argument; other types are left as they are.
						selectedMsg.markAsRead(context, appWidgetUri, false);
					}
					
					// preparing external app
					ExternalAppUtils mExtAppUtils = new ExternalAppUtils(context, appWidgetUri);
					// prepare may return null, in which case nothing is launched; a launch
					// failure, such as no activity able to handle the intent, shows an error toast
					// instead of propagating.
					Intent externalAppIntent = mExtAppUtils.prepare(context, selectedMsg);
					
					if (externalAppIntent != null) {
						externalAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							context.startActivity(externalAppIntent);
						} catch (Exception e) {
							Toast.makeText(context, R.string.widget_toast_error_app, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Log.d(TAG, "not able to get message");
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
			//---------- show last message
			} else if (intent.getAction().equals(BROADCASTED_ACTION_SHOW_LAST_MESSAGE)) {
				Uri widgetUri = intent.getData();
				int lastMsgPositionInCdAdapter = -1;
				Intent showMessageIntent = new Intent();
				
				if (useInternalViewer) { // forcing usage of internal viewer
					lastMsgPositionInCdAdapter = 0;
					Message msg = MessagesListerDb.getMsgFromMsgPosition(context, appWidgetId, lastMsgPositionInCdAdapter);
					
					showMessageIntent.setClassName(context.getPackageName(), MessageViewerActivity.class.getName());
					showMessageIntent.setData(widgetUri.buildUpon().appendEncodedPath(Integer.toString(lastMsgPositionInCdAdapter)).build());
					
					if (msg != null) {
						showMessageIntent.putExtra("msgIdKey", msg.getIdKey());
					}
					showMessageIntent.putExtra("msgUnreadOnlyFilter", true); // unread only flag
					showMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(showMessageIntent);
					
				} else { // use widget default preferred viewer
					// Otherwise the position comes from getNextUnreadMsg starting at -1, and the
					// request is re-broadcast to this receiver as OPEN_EXTERNAL_APP, so it runs
					// through the external-app branch above with the key or that position.
					lastMsgPositionInCdAdapter = MessagesListerDb.getNextUnreadMsg(context, appWidgetId, -1);
					Message msg = MessagesListerDb.getMsgFromMsgPosition(context, appWidgetId, lastMsgPositionInCdAdapter);
					
					showMessageIntent.setClassName(context.getPackageName(), WidgetRequestReceiver.class.getName());
					showMessageIntent.setAction(BROADCASTED_ACTION_OPEN_EXTERNAL_APP);
					showMessageIntent.setData(widgetUri.buildUpon().appendEncodedPath(Integer.toString(lastMsgPositionInCdAdapter)).build());
					
					if (msg != null) {
						showMessageIntent.putExtra("msgIdKey", msg.getIdKey());
					}
					
					context.sendBroadcast(showMessageIntent);
				}
				
				// reset message counters
				MessagesListerDb.resetNewMessageCount(context, appWidgetId);
				
			//---------- confirgure end -> update
			} else if (intent.getAction().equals("org.elvivio.pure_messenger.ACTION_CONFIGURATION_END")) {
				Intent intentRefresh = new Intent(context, UpdateService.class);
				intentRefresh.setAction(intent.getAction());
				intentRefresh.setData(intent.getData());
				context.startService(intentRefresh);
				
			//--------- Showing hey we do not know this people
			} else if (intent.getAction().equals(BROADCASTED_ACTION_SHOW_UNKNOW_PEOPLE_TOAST)) {
				String unknownContactSt = context.getResources().getString(R.string.widget_toast_unknow_contact);
				Toast.makeText(context, unknownContactSt, Toast.LENGTH_SHORT).show();
			}
		}
	}

	//--------------------
	// Private
	private static final String[] PROJECTION_APPWIDGETS = new String[] {
		"should_confirm_important_action",
		"use_internal_viewer"
	};
}

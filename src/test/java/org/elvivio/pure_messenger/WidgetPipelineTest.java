package org.elvivio.pure_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.stubs.phone.CallLogStandIn;
import org.elvivio.stubs.phone.ContactsStandIn;
import org.elvivio.stubs.phone.TelephonyStandIn;

/**
 * The widget pipeline as the phone runs it: widgets placed and configured through the launcher and
 * ConfigureActivity, messages from the phone's SMS store, buttons tapped on the drawn widget.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.LauncherWidgets.class)
public class WidgetPipelineTest {
	/**
	 * This is the action of the alarm that sends a moved widget back to its first message.
	 * alarmArmed looks for it among the scheduled alarms.
	 */
	private static final String SHOW_FIRST = "org.elvivio.pure_messenger.ACTION_SHOW_FIRST_MSG";

	private ContentResolver cr;
	/**
	 * Taken once per test. SMS dates are set relative to it, and the notification test expects it
	 * at the start of the message key.
	 */
	private long now;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		TelephonyStandIn.register();
		CallLogStandIn.register();
		ContactsStandIn.register();
		cr = TestHost.app().getContentResolver();
		now = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- helpers

	private void sms(String address, String body, long date, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		// read is 1 for a read message and 0 for an unread one.
		v.put("read", read);
		cr.insert(Uri.parse("content://sms/inbox"), v);
	}

	/** Five SMS, "text 1" the oldest, "text 5" the newest; 2 and 4 read. */
	private void fiveSms() {
		for (int i = 1; i <= 5; i++) {
			// Messages are one minute apart: message i is dated (6 - i) minutes before now, so
			// text 1 is five minutes old and text 5 one minute. Even i are read, which leaves 1, 3
			// and 5 unread. Each address ends in i, for example +33610000003.
			sms("+3361000000" + i, "text " + i, now - (6 - i) * 60000L, i % 2 == 0 ? 1 : 0);
		}
	}

	private int place(Class<?> provider) throws Exception {
		int id = TestHost.placeConfiguredWidget(provider);
		// Firing the alarms after placing runs the delayed updates that placing armed, so the
		// widget is drawn before the test reads it.
		TestHost.fireAlarms();
		return id;
	}

	private static Uri row(int id) {
		return ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, id);
	}

	/** Changes the widget's settings as the configuration does: its row, then ACTION_CONFIGURATION_END. */
	private void configure(int id, Object... pairs) throws Exception {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// Arguments come as column, value, column, value. Each value is stored as its string
			// form, so 0 becomes "0".
			v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		// Exactly one row must change, which catches a wrong widget id at once.
		assertEquals(1, cr.update(row(id), v, null, null));
		// The row's URI goes in as the intent data, and runServices below handles the start, so
		// the widget redraws with the new settings.
		TestHost.app().startService(new Intent(TestHost.app(), UpdateService.class)
				.setAction(UpdateService.ACTION_CONFIGURATION_END).setData(row(id)));
		TestHost.runServices();
	}

	/** What the SMS observer asks for once the phone's SMS store changed. */
	private void rebuild() {
		// Starting UpdateService directly skips the observer's delay. The type "MMS_SMS" names the
		// store that changed.
		TestHost.app().startService(new Intent(UpdateService.ACTION_DATABASE_CHANGE).setClass(TestHost.app(), UpdateService.class)
				.setType("MMS_SMS"));
		TestHost.runServices();
	}

	private String shown(int id) {
		return TestHost.shownTexts(TestHost.widgetView(id));
	}

	/** Taps a view of the drawn widget and lets the receiver and the services it starts run. */
	private void tap(int id, int viewId) {
		// Earlier starts are dropped first, so getNextStartedActivity afterwards returns only what
		// this tap opened.
		forgetStartedActivities();
		View view = TestHost.widgetView(id).findViewById(viewId);
		assertNotNull("no view " + viewId, view);
		// performClick returns true only when the view has a click listener, which shows that the
		// widget wired up this button.
		assertTrue(view.performClick());
		TestHost.idle();
		TestHost.runServices();
	}

	private static void forgetStartedActivities() {
		// Drains the shadow's queue of started activities.
		while (shadowOf(TestHost.app()).getNextStartedActivity() != null) {
		}
	}

	private int rowCount(int id) {
		Cursor c = cr.query(row(id), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private List<String> scrollRows(int id) {
		List<String> rows = new ArrayList<String>();
		for (View v : TestHost.scrollableRows(id)) {
			rows.add(TestHost.shownTexts(v));
		}
		return rows;
	}

	private static String joined(List<String> rows) {
		return String.join("|", rows);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) TestHost.app().getSystemService(Context.ALARM_SERVICE));
	}

	private boolean alarmArmed(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// Matches on the action of the intent each alarm's PendingIntent carries.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return true;
			}
		}
		return false;
	}

	private int smsCount(String where) {
		// where is a raw selection; null counts every inbox message.
		Cursor c = cr.query(Uri.parse("content://sms/inbox"), null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// ---------------------------------------------------------------- each family draws

	@Test
	public void classicWidgetShowsNewestMessageWithCounters() throws Exception {
		fiveSms();
		ContactsStandIn.addContact(cr, "Ann Smith", "+33610000005", null, null);
		int id = place(Msg4x2AppWidget.class);
		String texts = shown(id);
		// With texts 1, 3 and 5 unread, the widget shows position 1/5, an unread count of 3, and
		// the newest message under the contact name found for its address.
		assertTrue(texts, texts.contains("1/5\n"));
		assertTrue(texts, texts.contains("\n3\n"));
		assertTrue(texts, texts.contains("Ann Smith\ntext 5\n"));
	}

	@Test
	public void listWidgetShowsNewestRowsInOrder() throws Exception {
		fiveSms();
		int id = place(MsgList4x2AppWidget.class);
		String texts = shown(id);
		// The header reads position/total followed by the unread count in brackets.
		assertTrue(texts, texts.startsWith("1/5 (3)\n"));
		int five = texts.indexOf("text 5"), four = texts.indexOf("text 4"), three = texts.indexOf("text 3");
		// Three rows fit, newest first: text 5, then 4, then 3. Text 2 would be a fourth row.
		assertTrue(texts, five > 0 && five < four && four < three);
		assertFalse(texts, texts.contains("text 2"));
		// unread rows carry the star, read ones do not
		assertTrue(texts, texts.contains("\u2605 +33610000005") && !texts.contains("\u2605 +33610000004"));
	}

	@Test
	public void scrollableWidgetListsEveryMessage() throws Exception {
		fiveSms();
		int id = place(MsgListHpp4x2AppWidget.class);
		List<String> rows = scrollRows(id);
		// Every message gets a row, newest first: row i holds text 5 - i.
		assertEquals(joined(rows), 5, rows.size());
		for (int i = 0; i < 5; i++) {
			assertTrue(rows.get(i), rows.get(i).contains("text " + (5 - i)));
		}
		// This header carries no position: 5 messages in total, 3 unread.
		assertTrue(shown(id), shown(id).contains("5 (3)"));
	}

	// ---------------------------------------------------------------- moving the shown message

	@Test
	public void classicButtonsMoveTheShownMessage() throws Exception {
		fiveSms();
		int id = place(Msg4x2AppWidget.class);
		tap(id, R.id.layout_btn_next_msg);
		assertTrue(shown(id), shown(id).contains("2/5\n") && shown(id).contains("text 4"));
		// On the classic widget, next2 also moves by one message here, from 2/5 to 3/5.
		tap(id, R.id.layout_btn_next2_msg);
		assertTrue(shown(id), shown(id).contains("3/5\n") && shown(id).contains("text 3"));
		tap(id, R.id.layout_btn_prev_msg);
		assertTrue(shown(id), shown(id).contains("2/5\n"));
		// next unread after "text 4" (read) is "text 3"
		tap(id, R.id.btn_unread_messages);
		assertTrue(shown(id), shown(id).contains("3/5\n") && shown(id).contains("text 3"));
		// The counter button goes back to the first message, text 5.
		tap(id, R.id.btn_msg_counter);
		assertTrue(shown(id), shown(id).contains("1/5\n") && shown(id).contains("text 5"));
		// previous from the first wraps to the last
		tap(id, R.id.layout_btn_prev2_msg);
		assertTrue(shown(id), shown(id).contains("5/5\n") && shown(id).contains("text 1"));
		// next from the last wraps to the first
		tap(id, R.id.layout_btn_next_msg);
		assertTrue(shown(id), shown(id).contains("1/5\n"));
	}

	@Test
	public void inactivityReturnsToFirstOnlyWhileEnabled() throws Exception {
		fiveSms();
		int id = place(Msg4x2AppWidget.class);
		tap(id, R.id.layout_btn_next_msg);
		tap(id, R.id.layout_btn_next_msg);
		// Moving off the first message arms the SHOW_FIRST alarm, and firing it shows 1/5 again.
		assertTrue(alarmArmed(SHOW_FIRST));
		TestHost.fireAlarms();
		assertTrue(shown(id), shown(id).contains("1/5\n"));

		// turning the setting off reaches the buttons already drawn
		configure(id, "enable_inactivity_to_first", 0);
		tap(id, R.id.layout_btn_next_msg);
		assertTrue(shown(id), shown(id).contains("2/5\n"));
		// With the setting off, no button arms the alarm: next, unread and prev are all tried.
		assertFalse(alarmArmed(SHOW_FIRST));
		tap(id, R.id.btn_unread_messages);
		tap(id, R.id.layout_btn_prev_msg);
		assertFalse(alarmArmed(SHOW_FIRST));
	}

	@Test
	public void listPagingMovesByAPageAndWraps() throws Exception {
		fiveSms();
		int id = place(MsgList4x2AppWidget.class);
		// a new list widget pages by its 3 rows
		tap(id, R.id.layout_btn_next2_msg);
		// From 1/5, a page of 3 rows lands on 4/5, which shows only text 2 and text 1.
		assertTrue(shown(id), shown(id).startsWith("4/5 (3)\n") && shown(id).contains("text 2"));
		assertFalse(shown(id), shown(id).contains("text 3"));
		tap(id, R.id.layout_btn_next2_msg);
		// A page forward from 4/5 passes the end and wraps to 1/5.
		assertTrue(shown(id), shown(id).startsWith("1/5 (3)\n"));
		tap(id, R.id.layout_btn_prev2_msg);
		// A page back from 1/5 wraps to 3/5, the last full page: text 3, 2 and 1.
		assertTrue(shown(id), shown(id).startsWith("3/5 (3)\n") && shown(id).contains("text 3"));

		// placed with paging unticked, it moves one row
		ActivityController<ConfigureActivity> configure = TestHost.placeWidget(MsgList4x2AppWidget.class);
		// The page-scroll box starts ticked on a new list widget, so this click unticks it.
		configure.get().findViewById(R.id.conf_list_view_page_scroll).performClick();
		configure.get().findViewById(R.id.conf_save_and_exit).performClick();
		TestHost.idle();
		TestHost.runServices();
		TestHost.fireAlarms();
		int single = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		tap(single, R.id.layout_btn_next2_msg);
		// One row forward from 1/5 gives 2/5, with text 4 on top.
		assertTrue(shown(single), shown(single).startsWith("2/5 (3)\n") && shown(single).contains("text 4"));
	}

	@Test
	public void listPagingBackFromTheFirstWrapsWhenAPageHoldsThemAll() throws Exception {
		sms("+33610000001", "text 1", now - 60000, 0);
		sms("+33610000002", "text 2", now - 1000, 0);
		int id = place(MsgList4x2AppWidget.class);
		tap(id, R.id.layout_btn_prev2_msg);
		// Both messages fit on one page, so going back from 1/2 lands on the last one, 2/2, which
		// is text 1.
		assertTrue(shown(id), shown(id).startsWith("2/2 (2)\n") && shown(id).contains("text 1"));
	}

	// ---------------------------------------------------------------- acting on a message

	@Test
	public void markReadAndDeleteFromTheWidget() throws Exception {
		fiveSms();
		int id = place(Msg4x2AppWidget.class);
		tap(id, R.id.layout_btn_mark);
		// Mark acts on the shown message, which is text 5, the newest.
		assertEquals(1, smsCount("body = 'text 5' AND read = 1"));
		TestHost.fireAlarms();
		// After the redraw, the unread count falls from 3 to 2 and no row carries the star.
		assertTrue(shown(id), shown(id).contains("\n2\n") && !shown(id).contains("\u2605"));

		// with confirmation on, delete asks first and keeps the message
		tap(id, R.id.layout_btn_delete);
		Intent confirm = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(DeletionConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
		// The confirmation screen gets the delete action, and all 5 messages stay in the inbox.
		assertEquals("INTENT_ACTION_DELETE", confirm.getAction());
		assertEquals(5, smsCount(null));

		configure(id, "should_confirm_important_action", 0);
		tap(id, R.id.layout_btn_next_msg);
		// With confirmation off, delete acts at once on the shown message, text 4. The widget is
		// left with 4 messages and shows the first at 1/4.
		tap(id, R.id.layout_btn_delete);
		assertEquals(0, smsCount("body = 'text 4'"));
		TestHost.fireAlarms();
		assertTrue(shown(id), shown(id).contains("1/4\n"));
	}

	@Test
	public void actionOnTheWidgetUriAloneTakesTheFirstMessage() throws Exception {
		fiveSms();
		int id = place(Msg4x2AppWidget.class);
		// The data is the widget's row with no message position, so the receiver acts on the first
		// message, text 5.
		TestHost.app().sendBroadcast(new Intent(WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_READ)
				.setClass(TestHost.app(), WidgetRequestReceiver.class).setData(row(id)));
		TestHost.idle();
		assertEquals(1, smsCount("body = 'text 5' AND read = 1"));
	}

	@Test
	public void contactPictureOpensTheContactOrTellsItIsUnknown() throws Exception {
		sms("+33610000001", "from a stranger", now - 60000, 0);
		long contact = ContactsStandIn.addContact(cr, "Ann Smith", "+33610000002", null, null);
		sms("+33610000002", "from Ann", now - 1000, 0);
		// Only the second number has a contact. Its message is newer, so it is shown first.
		int id = place(Msg4x2AppWidget.class);

		tap(id, R.id.img_contact);
		Intent view = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri expected = ContactsContract.Contacts.getLookupUri(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact));
		// The tap opens the contact's lookup URI built from its contact id.
		assertEquals(expected, view.getData());

		tap(id, R.id.layout_btn_next_msg);
		tap(id, R.id.img_contact);
		// On the stranger's message no activity starts, and a toast says the contact is unknown.
		assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
		assertEquals(TestHost.app().getString(R.string.widget_toast_unknow_contact), ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- scrollable list buttons

	@Test
	public void refreshRebuildsThatWidgetOnly() throws Exception {
		fiveSms();
		int a = place(MsgListHpp4x2AppWidget.class);
		int b = place(MsgListHpp4x2AppWidget.class);
		// a message the widgets have not picked up yet: the observer's delayed update has not fired
		sms("+33610000009", "late text", now, 0);
		TestHost.idle();

		// Refresh rebuilds only widget a. Its list gains "late text" on top and its header reads 6
		// messages, 4 unread, while b keeps 5 and 3.
		tap(a, R.id.layout_btn_refresh);
		assertEquals(TestHost.app().getString(R.string.widget_toast_refresh_in_progress), ShadowToast.getTextOfLatestToast());
		assertTrue(joined(scrollRows(a)), scrollRows(a).get(0).contains("late text"));
		assertEquals(joined(scrollRows(b)), 5, scrollRows(b).size());
		assertTrue(shown(a), shown(a).contains("6 (4)"));
		assertTrue(shown(b), shown(b).contains("5 (3)"));
	}

	@Test
	public void quickFilterSwitchesTheListedMessages() throws Exception {
		fiveSms();
		ContentValues call = new ContentValues();
		call.put("number", "+33610000007");
		call.put("date", now - 30000);
		// Type 3 is a missed call in CallLog.Calls, flagged new. It becomes the sixth row of the
		// list.
		call.put("type", 3);
		call.put("new", 1);
		cr.insert(CallLogStandIn.CALLS_URI, call);
		int id = place(MsgListHpp4x2AppWidget.class);
		assertEquals(6, scrollRows(id).size());

		// default mode: unread only, then all again
		tap(id, R.id.layout_btn_quick_filter);
		List<String> rows = scrollRows(id);
		assertEquals(joined(rows), 4, rows.size());
		// Unread only leaves texts 1, 3 and 5 plus the call. The read texts 2 and 4 are gone.
		assertFalse(joined(rows), joined(rows).contains("text 4") || joined(rows).contains("text 2"));
		tap(id, R.id.layout_btn_quick_filter);
		assertEquals(6, scrollRows(id).size());

		// mode by type: the status saved is the first type (Gmail, none here), then SMS, calls, all
		configure(id, "quick_filter_mode", 1);
		assertEquals(0, scrollRows(id).size());
		tap(id, R.id.layout_btn_quick_filter);
		// Each further tap steps to the next type: SMS gives 5 rows, calls 1, and all 6.
		assertEquals(joined(scrollRows(id)), 5, scrollRows(id).size());
		tap(id, R.id.layout_btn_quick_filter);
		assertEquals(joined(scrollRows(id)), 1, scrollRows(id).size());
		tap(id, R.id.layout_btn_quick_filter);
		assertEquals(6, scrollRows(id).size());

		// a tap for a widget the home screen no longer has changes nothing
		TestHost.app().sendBroadcast(new Intent(WidgetRequestReceiver.BROADCASTED_ACTION_QUICK_FILTER_CHANGE)
				.setClass(TestHost.app(), WidgetRequestReceiver.class).setData(row(id + 1)));
		TestHost.idle();
		assertEquals(6, scrollRows(id).size());
	}

	// ---------------------------------------------------------------- notification

	@Test
	public void newMessageRaisesNotificationWhoseTapShowsIt() throws Exception {
		NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		int id = place(Msg4x2AppWidget.class);
		// sms_application holds a package and an activity name, separated by a comma. The tap
		// falls back to that app.
		configure(id, "enable_widget_notifications", 1, "sms_application", "com.android.mms,com.android.mms.ui.ConversationList");
		rebuild();
		// A rebuild with nothing new raises no notification. Notifications are looked up by the
		// widget's id.
		assertNull(shadowOf(nm).getNotification(id));

		sms("+33610000002", "new text", now, 0);
		TestHost.idle();
		TestHost.fireAlarms();
		Notification n = shadowOf(nm).getNotification(id);
		assertNotNull(n);
		// The text counts the one new message and the one unread message in the store.
		assertEquals("1 new message(s), 1 unread", shadowOf(n).getContentText().toString());

		forgetStartedActivities();
		n.contentIntent.send();
		TestHost.idle();
		Intent viewer = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(MessageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the message key, which starts with the message's date followed by
		// "_MMS_SMS_".
		assertTrue(viewer.getStringExtra("msgIdKey"), viewer.getStringExtra("msgIdKey").startsWith(now + "_MMS_SMS_"));

		// without the internal viewer the tap opens the SMS app
		configure(id, "use_internal_viewer", 0);
		forgetStartedActivities();
		n.contentIntent.send();
		TestHost.idle();
		Intent app = shadowOf(TestHost.app()).getNextStartedActivity();
		// The same PendingIntent now opens the configured SMS app, so the choice between viewer
		// and app is made when the intent is handled, not when the notification is built.
		assertEquals(new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList"), app.getComponent());

		// a message asked for by its position alone is found in that widget
		forgetStartedActivities();
		TestHost.app().sendBroadcast(new Intent(WidgetRequestReceiver.BROADCASTED_ACTION_OPEN_EXTERNAL_APP)
				.setClass(TestHost.app(), WidgetRequestReceiver.class).setData(row(id).buildUpon().appendPath("0").build()));
		TestHost.idle();
		Intent byPosition = shadowOf(TestHost.app()).getNextStartedActivity();
		assertNotNull(byPosition);
		assertEquals("com.android.mms", byPosition.getComponent().getPackageName());
	}

	// ---------------------------------------------------------------- rules the lists rest on

	@Test
	public void countLimitKeepsTheSameMessagesOnEveryRebuild() throws Exception {
		fiveSms();
		int id = place(Msg4x2AppWidget.class);
		// A limit of 3 makes the widget show 1/3 even though 5 messages are stored.
		configure(id, "message_count_limit", 3, "enable_widget_notifications", 1);
		assertTrue(shown(id), shown(id).contains("1/3\n"));
		// the first rebuild after placing tells of the messages found while placing
		rebuild();
		NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Earlier notifications are cleared so that any notification raised by the rebuilds below
		// can be detected.
		nm.cancelAll();
		for (int i = 0; i < 3; i++) {
			rebuild();
			// Every rebuild keeps text 5 first and raises no notification, since no message is
			// new.
			assertTrue(i + ": " + shown(id), shown(id).contains("1/3\n") && shown(id).contains("text 5"));
			assertNull(shadowOf(nm).getNotification(id));
		}
	}

	@Test
	public void messagesOfAWidgetWhoseIdEndsWithThisOneStayApart() throws Exception {
		fiveSms();
		int id = place(MsgListHpp4x2AppWidget.class);
		// widget_ids holds comma-terminated ids. For id 2 this is "12,", whose text ends with
		// "2,".
		String other = "1" + id + ",";
		Uri msgs = AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI;
		// the newest message belongs to widget 1<id> only, as widget 12 beside widget 2
		Cursor c = cr.query(msgs, null, "body LIKE '%text 5%'", null, null);
		assertTrue(c.moveToFirst());
		ContentValues v = new ContentValues();
		// Copies the text 5 row under a new key that belongs to the other widget alone. It is
		// dated newer, so it would come first if it were wrongly matched to this widget.
		DatabaseUtils.cursorRowToContentValues(c, v);
		c.close();
		v.put("_id", "other widget's key");
		v.put("widget_ids", other);
		v.put("body", "other widget's text");
		v.put("date", now + 1000);
		cr.insert(msgs, v);
		// This widget still counts 5 messages, and its first is still text 5.
		assertEquals(5, MessagesListerDb.getMsgCount(TestHost.app(), id));
		String first = new Message().buildFromDb(TestHost.app(), id, 0).getBody();
		assertTrue(first, first.contains("text 5"));
		assertEquals(joined(scrollRows(id)), 5, scrollRows(id).size());
		// an empty list of keys removes nothing
		assertEquals(0, MessagesListerDb.removeListMsg(TestHost.app(), id, new String[0]));

		// a message already stored for widget 1<id> is linked to this one too on its rebuild
		ContentValues only = new ContentValues();
		only.put("widget_ids", other);
		// Text 4 is handed to the other widget only.
		cr.update(msgs, only, "body LIKE '%text 4%'", null);
		rebuild();
		c = cr.query(msgs, new String[] { "widget_ids" }, "body LIKE '%text 4%'", null, null);
		assertTrue(c.moveToFirst());
		// The rebuild appends this id after the other one, giving "12,2," for id 2.
		assertEquals(other + id + ",", c.getString(0));
		c.close();
	}

	@Test
	public void databaseOfAnOldVersionIsUpgradedToEveryColumn() throws Exception {
		// version 35, before step 36 recreated the messages table with all of today's columns
		SQLiteDatabase old = TestHost.app().openOrCreateDatabase("database.db", 0, null);
		// Only the tables and columns version 35 had: appwidgets with nothing but _id.
		old.execSQL("CREATE TABLE appwidgets (_id INTEGER PRIMARY KEY)");
		old.execSQL("CREATE TABLE facebook_msgs (_id LONG PRIMARY KEY)");
		old.execSQL("INSERT INTO appwidgets (_id) VALUES (7)");
		old.setVersion(35);
		old.close();
		// This query opens the database through the app's provider, which upgrades it from version
		// 35.
		Cursor c = cr.query(row(7), new String[] { "show_contact_picture" }, null, null, null);
		assertTrue(c.moveToFirst());
		// Row 7, which existed before the upgrade, now has the added column with the value 1.
		assertEquals(1, c.getInt(0));
		c.close();
	}

	// ---------------------------------------------------------------- removal

	@Test
	public void deletedWidgetLosesItsRow() throws Exception {
		// the classic and list providers handle it themselves, the scrollable ones through WidgetManager
		for (Class<?> provider : new Class<?>[] { Msg4x2AppWidget.class, MsgListHpp4x2AppWidget.class }) {
			int id = place(provider);
			int other = place(provider);
			assertEquals(1, rowCount(id));
			// The deleted broadcast goes only to that provider, with the one id. The other
			// widget's row must remain.
			TestHost.app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					.setComponent(new ComponentName(TestHost.app(), provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			TestHost.idle();
			assertEquals(0, rowCount(id));
			assertEquals(1, rowCount(other));
		}
	}
}

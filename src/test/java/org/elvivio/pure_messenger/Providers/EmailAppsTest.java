package org.elvivio.pure_messenger.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elvivio.pure_messenger.ConfigureActivity;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.MsgList4x2AppWidget;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.pure_messenger.WidgetRequestReceiver;
import org.elvivio.pure_messenger.AppWidgetDatabase.AppWidgets;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Email.aquamail.AquaProps;
import org.elvivio.stubs.email.AquaMailStandIn;
import org.elvivio.stubs.email.ConnectorAppStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The e-mail apps a widget reads (K-9 for Pure "1", Email Connector "2", AquaMail "4"), through the stand-ins of their
 * providers: the configuration lists the app's accounts, the widget lists the inbox mail of the chosen accounts within
 * the days window, the viewer shows a message's body, and mark as read and delete from the widget reach the app.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAppsTest {
	/**
	 * The long literal makes the products long, so DAY and the offsets below never overflow int
	 * arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;
	private static final long DAY = 24 * HOUR;

	/**
	 * Captured once per test, so every seeded timestamp and the widget's window check use the same
	 * clock; Bob at now - 2 * DAY is inside a 3 days window, Carl at now - 5 * DAY is not.
	 */
	private long now;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		now = System.currentTimeMillis();
	}

	@Test
	public void k9ForPureMailIsListedShownMarkedReadAndDeleted() {
		// A version past 3.390-109, the threshold the warning test checks, so no warning dialog is
		// expected here.
		installApp("org.elvivio.k9ForPureWidget", "3.400-2");
		ConnectorAppStandIn k9 = ConnectorAppStandIn.registerK9ForPure();
		// Ids come back in the order Ann, Bob, Dora; connectorAppJob unpacks them by that
		// position.
		long[] ids = seedConnectorApp(k9);
		// K-9 for Pure installed: a new widget takes it as its e-mail app, with its accounts picked in order
		connectorAppJob(k9, ids, TestHost.placeWidget(MsgList4x2AppWidget.class), Message.MsgSubType.K9FP_EMAIL);
	}

	@Test
	public void emailConnectorMailIsListedShownMarkedReadAndDeleted() {
		installApp("org.elvivio.emailConnector", "1.0");
		ConnectorAppStandIn connector = ConnectorAppStandIn.registerEmailConnector();
		long[] ids = seedConnectorApp(connector);
		ActivityController<ConfigureActivity> configure = TestHost.placeWidget(MsgList4x2AppWidget.class);
		// the user picks "E-mail connector" (raw "2") as e-mail app, then ticks e-mail
		((Spinner) configure.get().findViewById(R.id.conf_spinner_email_provider)).setSelection(2);
		// Lets the work queued by the selection run before e-mail is ticked, so the account
		// spinners are filled for the chosen app.
		TestHost.idle();
		configure.get().findViewById(R.id.conf_email_enable).performClick();
		connectorAppJob(connector, ids, configure, Message.MsgSubType.STOCK_EMAIL);
	}

	@Test
	public void emailConnectorMailWithoutSenderNameIsListedUnderItsAddress() {
		// No package is installed and no widget is placed: the lister is driven directly, so only
		// its own mapping of rows is tested.
		ConnectorAppStandIn connector = ConnectorAppStandIn.registerEmailConnector();
		connector.addAccount("uuid-home", "me@home.example", "Home");
		// The sender name is null, which makes the lister fall back to the address as the shown
		// name.
		connector.addMessage("uuid-home", null, "eve@example.com", "Lunch", "<p>Noon?</p>", now - HOUR, false, false);
		EmailMessagesLister lister = new EmailMessagesLister(EmailProvider.EMAIL_CONNECTOR, "uuid-home");
		// Eve's message is one hour old, so it is the single listed row.
		lister.rebuildList(TestHost.app(), "uuid-home", false, 3, 10, false, 0);
		assertEquals(1, lister.getMsgList().size());
		assertEquals("eve@example.com", lister.getMsgList().get(0).getFromText());
	}

	/** Two accounts; returns the ids of Ann's, Bob's and Dora's messages. Carl's is older than the 3 days window. */
	private long[] seedConnectorApp(ConnectorAppStandIn app) {
		app.addAccount("uuid-home", "me@home.example", "Home");
		app.addAccount("uuid-work", "me@work.example", "Work");
		long ann = app.addMessage("uuid-home", "Ann Smith", "ann@example.com", "Photos", "<p>Hi, the photos are <b>attached</b>.</p>",
				now - HOUR, false, true);
		// Empty sender name and already read: the widget shows the address as name and the message
		// as read.
		long bob = app.addMessage("uuid-home", "", "bob@example.com", "Invoice", "<p>Invoice paid.</p>", now - 2 * DAY, true, false);
		// Its id is not kept because it is never listed, so nothing can be done to it.
		app.addMessage("uuid-home", "Carl", "carl@example.com", "Too old", "<p>Last week</p>", now - 5 * DAY, false, false);
		long dora = app.addMessage("uuid-work", "Dora", "dora@example.com", "Meeting", "<p>At ten</p>", now - 3 * HOUR, false, false);
		return new long[] { ann, bob, dora };
	}

	/** K-9 for Pure and Email Connector share one provider contract; the widget's code for each differs. */
	private void connectorAppJob(ConnectorAppStandIn app, long[] ids, ActivityController<ConfigureActivity> configure,
			Message.MsgSubType subType) {
		long ann = ids[0], bob = ids[1], dora = ids[2];
		// The spinners must list Home, Work and then "--- none ---"; the first two accounts are
		// picked in that order.
		int id = saveAfterAccountsListed(configure, "Home", "Work");
		assertEquals("uuid-home", widgetColumn(id, "email_address_uuid"));
		assertEquals("uuid-work", widgetColumn(id, "email_address_uuid2"));

		// Newest first gives Photos (1 hour), Meeting (3 hours), Invoice (2 days), so mail.get(1)
		// is Dora's message.
		List<Message> mail = assertInboxListedAndShown(id, subType);
		Message photos = mail.get(0);
		assertEquals("uuid-home", photos.getAccountUuid());
		// The account number is the message account's slot in the widget: Home in slot 0, Work in
		// slot 1.
		assertEquals(0, photos.getAccountNo());
		assertEquals("uuid-work", mail.get(1).getAccountUuid());
		assertEquals(1, mail.get(1).getAccountNo());

		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_READ, photos);
		assertTrue(app.isRead(ann));
		// Marking Ann's message must not touch another unread message.
		assertFalse(app.isRead(dora));
		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_DELETE, mail.get(1));
		assertFalse(app.hasMessage(dora));
		// Deleting Dora's message must leave the other listed mail in place.
		assertTrue(app.hasMessage(bob));
	}

	@Test
	public void aquaMailUnifiedInboxIsListedShownMarkedReadAndDeletedThroughBroadcasts() {
		installApp("org.kman.AquaMail", "1.0");
		AquaMailStandIn aqua = AquaMailStandIn.register();
		long home = aqua.addAccount("Home");
		long work = aqua.addAccount("Work");
		long ann = aqua.addMessage(home, "Ann Smith", "ann@example.com", "Photos", "<p>Hi, the photos are <b>attached</b>.</p>",
				now - HOUR, true, true);
		long bob = aqua.addMessage(home, "", "bob@example.com", "Invoice", "<p>Invoice paid.</p>", now - 2 * DAY, false, false);
		aqua.addMessage(work, "Carl", "carl@example.com", "Too old", "<p>Last week</p>", now - 5 * DAY, true, false);
		long dora = aqua.addMessage(work, "Dora", "dora@example.com", "Meeting", "<p>At ten</p>", now - 3 * HOUR, true, false);

		// AquaMail installed: a new widget takes it, and of its accounts only the unified inbox is picked
		int id = saveAfterAccountsListed(TestHost.placeWidget(MsgList4x2AppWidget.class), "Unified inbox", "Home", "Work");
		// Only the first slot is set, to the value "100", and the second is left empty.
		assertEquals("100", widgetColumn(id, "email_address_uuid"));
		assertEquals("", widgetColumn(id, "email_address_uuid2"));

		List<Message> mail = assertInboxListedAndShown(id, Message.MsgSubType.AQUAMAIL_EMAIL);
		Message photos = mail.get(0);
		// Even with one account slot, Dora's message from the Work account is listed.
		assertEquals("dora@example.com", mail.get(1).getFromData());
		// the URI AquaProps gives for one message of an account is the one AquaMail serves that message under
		Cursor body = TestHost.app().getContentResolver().query(
				new AquaProps(EmailProvider.AQUA_MAIL).getMessageUriFromAccount("100", Long.toString(ann)), null, null, null, null);
		// The row must exist, so the URI really resolves to Ann's message.
		assertTrue(body.moveToFirst());
		assertEquals("<p>Hi, the photos are <b>attached</b>.</p>", body.getString(body.getColumnIndex("main_content")));
		body.close();

		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_READ, photos);
		assertFalse(aqua.isUnread(ann));
		assertTrue(aqua.isUnread(dora));
		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_DELETE, mail.get(1));
		assertFalse(aqua.hasMessage(dora));
		assertTrue(aqua.hasMessage(bob));
	}

	@Test
	public void k9ForPureOlderThanRequiredIsWarnedAbout() {
		ConnectorAppStandIn.registerK9ForPure();
		// versions compare number by number: 3.1000 is newer than 3.390, 3.390-108 older than 3.390-109
		String[][] cases = { { "3.390-108", "warn" }, { "3.390-109", "" }, { "3.1000-0", "" } };
		for (String[] c : cases) {
			// Clears dialogs from the previous case so only this version's warnings are counted.
			ShadowDialog.reset();
			// Reinstalls the same package under the case's version before a new widget is placed.
			installApp("org.elvivio.k9ForPureWidget", c[0]);
			TestHost.placeWidget(MsgList4x2AppWidget.class);
			boolean warned = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				TextView text = (TextView) dialog.findViewById(android.R.id.message);
				// A case counts as warned only if an AlertDialog's message text names the required
				// version.
				warned |= dialog instanceof AlertDialog && text != null && text.getText().toString().contains("3.390-109");
			}
			// The version string is the assertion message, so a failure names the case that broke.
			assertEquals(c[0], c[1].equals("warn"), warned);
		}
	}

	// ------------------------------------------------------------------------------------------------------------

	private static void installApp(String packageName, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		// The package manager now reports this package and version to the code under test.
		shadowOf(TestHost.app().getPackageManager()).installPackage(info);
	}

	/**
	 * Checks that each account spinner of the configuration lists the app's accounts (then "--- none ---"),
	 * presses Save & Exit and lets the widget build its list. Returns the widget id.
	 */
	private static int saveAfterAccountsListed(ActivityController<ConfigureActivity> configure, String... accounts) {
		TestHost.idle();
		ConfigureActivity activity = configure.get();
		List<String> expected = new ArrayList<String>(Arrays.asList(accounts));
		// Every spinner ends with the "--- none ---" entry after the accounts.
		expected.add("--- none ---");
		// All three account spinners must offer the same list in the same order.
		for (int spinner : new int[] { R.id.conf_spinner_email_account1, R.id.conf_spinner_email_account2, R.id.conf_spinner_email_account3 }) {
			Adapter adapter = ((Spinner) activity.findViewById(spinner)).getAdapter();
			List<String> shown = new ArrayList<String>();
			for (int i = 0; i < adapter.getCount(); i++)
				shown.add(adapter.getItem(i).toString());
			assertEquals(expected, shown);
		}
		// The widget id comes from the configuration's launching intent, defaulting to 0 if
		// absent.
		int id = configure.getIntent().getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		activity.findViewById(R.id.conf_save_and_exit).performClick();
		// The order matters: idle runs the click's queued work, then started services run, then
		// due alarms fire; the message list is only built after all three.
		TestHost.idle();
		TestHost.runServices();
		try {
			TestHost.fireAlarms();
		} catch (Exception e) {
			// Wraps the checked exception so the helper can be called without a throws clause.
			throw new IllegalStateException(e);
		}
		return id;
	}

	/**
	 * The widget lists Ann's, Dora's and Bob's mail, newest first, not Carl's (out of the window): sender name and address,
	 * subject, preview as text, unread, attachment; and the viewer shows Ann's HTML body. Returns the listed mail.
	 */
	private static List<Message> assertInboxListedAndShown(int id, Message.MsgSubType subType) {
		// Only EMAIL rows are kept, so any other message type in the store cannot shift positions.
		List<Message> mail = stored(id, Message.MsgType.EMAIL);
		assertEquals(Arrays.asList("Photos", "Meeting", "Invoice"), subjects(mail));
		Message photos = mail.get(0);
		assertEquals("Ann Smith", photos.getFromText());
		assertEquals("ann@example.com", photos.getFromData());
		// The preview is the body with its HTML tags removed, while the viewer below still gets
		// the full HTML.
		assertEquals("Hi, the photos are attached.", photos.getBody());
		assertTrue(photos.isUnread());
		assertEquals(Message.MsgAttachmentType.FILE, photos.getAttachmentType());
		assertEquals(subType, photos.getSubType());
		Message invoice = mail.get(2);
		assertEquals("bob@example.com", invoice.getFromText());
		assertEquals("bob@example.com", invoice.getFromData());
		assertFalse(invoice.isUnread());
		assertEquals(Message.MsgAttachmentType.NONE, invoice.getAttachmentType());
		// The viewer receives the body unchanged, tags included.
		assertEquals("<p>Hi, the photos are <b>attached</b>.</p>", shownBody(id, photos));
		return mail;
	}

	static Uri widgetUri(int id) {
		return ContentUris.withAppendedId(AppWidgets.CONTENT_URI, id);
	}

	static String widgetColumn(int id, String column) {
		Cursor c = TestHost.app().getContentResolver().query(widgetUri(id), new String[] { column }, null, null, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/** The widget's messages of this type, in the widget's order (newest first). */
	static List<Message> stored(int id, Message.MsgType type) {
		List<Message> mail = new ArrayList<Message>();
		// Positions run from 0 to count - 1; a null row is skipped rather than failing the test.
		int count = MessagesListerDb.getMsgCount(TestHost.app(), id);
		for (int i = 0; i < count; i++) {
			Message msg = MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, i);
			if (msg != null && msg.getMsgType() == type)
				mail.add(msg);
		}
		return mail;
	}

	static List<String> subjects(List<Message> mail) {
		List<String> subjects = new ArrayList<String>();
		for (Message msg : mail)
			subjects.add(msg.getSubject());
		return subjects;
	}

	/** Opens the message in the internal viewer, as the widget does, and returns the HTML it shows. */
	static String shownBody(int id, Message msg) {
		// The viewer is addressed by list position, so the message's id key is turned back into
		// its position first.
		int position = MessagesListerDb.getPositionFromKey(TestHost.app(), id, msg.getIdKey(), 0);
		Intent view = new Intent(TestHost.app(), MessageViewerActivity.class)
				.setData(widgetUri(id).buildUpon().appendPath(Integer.toString(position)).build());
		MessageViewerActivity viewer = Robolectric.buildActivity(MessageViewerActivity.class, view).setup().get();
		WebView content = (WebView) viewer.findViewById(R.id.message_content);
		// Fails clearly if the viewer never loaded content, before reading its data.
		assertNotNull(shadowOf(content).getLastLoadDataWithBaseURL());
		return shadowOf(content).getLastLoadDataWithBaseURL().data;
	}

	/** Sends a widget button's broadcast for this message, without the confirmation step for delete and archive. */
	static void widgetAction(int id, String action, Message msg) {
		ContentValues noConfirmation = new ContentValues();
		// Switching off confirmation makes delete act directly instead of opening a confirmation
		// step.
		noConfirmation.put("should_confirm_important_action", 0);
		TestHost.app().getContentResolver().update(widgetUri(id), noConfirmation, null, null);
		// Drains activities started earlier, so the final check sees only what this broadcast
		// starts.
		while (shadowOf(TestHost.app()).getNextStartedActivity() != null) {
		}
		Intent intent = new Intent(action).setClass(TestHost.app(), WidgetRequestReceiver.class).setData(widgetUri(id))
				.putExtra("msgIdKey", msg.getIdKey());
		TestHost.app().sendBroadcast(intent);
		TestHost.idle();
		// No activity may be started: the action must complete within the broadcast itself.
		assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
	}
}

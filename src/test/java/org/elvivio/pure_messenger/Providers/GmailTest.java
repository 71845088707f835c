/*
 * Checks the Gmail path against GmailProviderStandIn, which registers the provider and keeps each
 * message's labels. placeWidgetOverGmail adds two Google accounts to the AccountManager shadow,
 * seeds mail, places a configured 4x2 widget and fires the alarms. The tests then read what was
 * stored through EmailAppsTest's helpers, send widget actions and compare labels. The gmail field
 * and the message ids are shared between that helper and the tests, so they are set only once
 * placeWidgetOverGmail has run in the same test.
 */
package org.elvivio.pure_messenger.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.elvivio.pure_messenger.Providers.EmailAppsTest.shownBody;
import static org.elvivio.pure_messenger.Providers.EmailAppsTest.stored;
import static org.elvivio.pure_messenger.Providers.EmailAppsTest.subjects;
import static org.elvivio.pure_messenger.Providers.EmailAppsTest.widgetAction;
import static org.elvivio.pure_messenger.Providers.EmailAppsTest.widgetColumn;
import static org.elvivio.pure_messenger.Providers.EmailAppsTest.widgetUri;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elvivio.pure_messenger.ConfigureActivity;
import org.elvivio.pure_messenger.MsgList4x2AppWidget;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.pure_messenger.WidgetRequestReceiver;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.stubs.gmail.GmailProviderStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

/**
 * Gmail through the stand-in of the Gmail app's provider: a new widget takes the phone's Google accounts, lists the
 * inbox mail of each within the days window, the viewer shows a message's body, the widget's buttons change the
 * message's labels, and the configuration warns and unticks Gmail when the provider cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailTest {
	/**
	 * Milliseconds; mail dates are now minus these, e.g. 2 * DAY keeps Invoice inside the 3 days
	 * window and 5 * DAY puts "Too old" outside it.
	 */
	private static final long HOUR = 3600 * 1000L;
	private static final long DAY = 24 * HOUR;
	/**
	 * The widget stores the first as gmail_address and the second as gmail_address2, and their
	 * messages carry account numbers 0 and 1.
	 */
	private static final String ME = "me@gmail.com";
	private static final String ME_WORK = "me.work@gmail.com";

	private long now;
	private GmailProviderStandIn gmail;
	/**
	 * Provider ids of the seeded messages; a listed message uses its id as both id and
	 * conversation id.
	 */
	private long photos, invoice, meeting;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		now = System.currentTimeMillis();
	}

	/** Two Google accounts with mail: in the inbox, archived, and older than the 3 days window. */
	private int placeWidgetOverGmail() {
		gmail = GmailProviderStandIn.register();
		addGoogleAccount(ME);
		addGoogleAccount(ME_WORK);
		// Listed only with "^i" and inside the window, so "Archived" (no "^i") and "Too old" are
		// not; Photos carries "^u" and is unread, Invoice lacks it and is read.
		photos = gmail.addMessage(ME, 0, "\"Ann Smith\" <ann@example.com>", "me@gmail.com, Carol <carol@example.com>",
				"dan@example.com, ann@example.com", "Photos", "<p>Hi, the photos are <b>attached</b>.</p>", now - HOUR,
				new String[] { "beach.jpg", "notes.pdf" }, "^i", "^u");
		invoice = gmail.addMessage(ME, 0, "bob@example.com", ME, null, "Invoice", "<p>Invoice paid.</p>", now - 2 * DAY, null, "^i");
		gmail.addMessage(ME, 0, "carl@example.com", ME, null, "Archived", "<p>Done</p>", now - HOUR, null, "^u");
		gmail.addMessage(ME, 0, "carl@example.com", ME, null, "Too old", "<p>Last week</p>", now - 5 * DAY, null, "^i", "^u");
		meeting = gmail.addMessage(ME_WORK, 0, "\"Dora\" <dora@example.com>", ME_WORK, null, "Meeting", "<p>At ten</p>", now - 3 * HOUR,
				null, "^i", "^u");
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		// fireAlarms declares Exception; it is rethrown unchecked so this helper and the tests
		// need no throws clause.
		try {
			TestHost.fireAlarms();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return id;
	}

	@Test
	public void inboxMailOfEachAccountIsListedAndShown() {
		int id = placeWidgetOverGmail();
		assertEquals(ME, widgetColumn(id, "gmail_address"));
		assertEquals(ME_WORK, widgetColumn(id, "gmail_address2"));

		List<Message> mail = stored(id, Message.MsgType.GMAIL);
		// Newest first across both accounts: Photos 1 h, Meeting 3 h, Invoice 2 days back.
		assertEquals(Arrays.asList("Photos", "Meeting", "Invoice"), subjects(mail));
		Message first = mail.get(0);
		assertEquals(photos, first.getId());
		assertEquals(photos, first.getConvId());
		// The sender's quoted display name and bare address are split apart, and the body is kept
		// as text with its HTML tags removed.
		assertEquals("Ann Smith", first.getFromText());
		assertEquals("ann@example.com", first.getFromData());
		assertEquals("Hi, the photos are attached.", first.getBody());
		assertTrue(first.isUnread());
		assertEquals(ME, first.getAccountName());
		assertEquals(0, first.getAccountNo());
		assertEquals(Message.MsgAttachmentType.FILE, first.getAttachmentType());
		assertEquals(Arrays.asList("beach.jpg", "notes.pdf"), first.getAttachmentDesc());
		// reply-all: the other recipients, without this account and the sender
		assertEquals("carol@example.com;dan@example.com", first.getCcAddressesForReply());
		assertEquals(ME_WORK, mail.get(1).getAccountName());
		assertEquals(1, mail.get(1).getAccountNo());
		Message last = mail.get(2);
		assertEquals("bob@example.com", last.getFromText());
		assertFalse(last.isUnread());
		assertEquals(Message.MsgAttachmentType.NONE, last.getAttachmentType());
		// Invoice has no recipients besides this account, which gives an empty string, not null.
		assertEquals("", last.getCcAddressesForReply());

		// The viewer's body keeps the HTML the provider holds.
		assertEquals("<p>Hi, the photos are <b>attached</b>.</p>", shownBody(id, first));
	}

	@Test
	public void widgetButtonsChangeTheMessageLabels() {
		int id = placeWidgetOverGmail();
		List<Message> mail = stored(id, Message.MsgType.GMAIL);
		Message first = mail.get(0), second = mail.get(1), third = mail.get(2);

		// Each button only changes labels: mark as read drops "^u", star adds "^t", delete puts
		// "^k" in place of "^i", archive removes Invoice's only label "^i", and spam puts "^s" in
		// place of Meeting's "^i".
		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_READ, first);
		assertEquals(Arrays.asList("^i"), gmail.getLabels(photos));
		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_STARRED, first);
		assertEquals(Arrays.asList("^i", "^t"), gmail.getLabels(photos));
		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_DELETE, first);
		assertEquals(Arrays.asList("^k", "^t"), gmail.getLabels(photos));
		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_ARCHIVE, third);
		assertEquals(Collections.<String>emptyList(), gmail.getLabels(invoice));
		widgetAction(id, WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_SPAM, second);
		assertEquals(Arrays.asList("^s", "^u"), gmail.getLabels(meeting));
	}

	@Test
	public void unreadableProviderIsWarnedAboutAndGmailUnticked() {
		addGoogleAccount(ME);
		// no Gmail app: the labels query finds no provider
		assertGmailRefused(TestHost.placeWidget(MsgList4x2AppWidget.class));

		// the Gmail app refuses the widget its read permission
		gmail = GmailProviderStandIn.register();
		shadowOf(TestHost.app()).denyPermissions(GmailProviderStandIn.READ_PERMISSION);
		assertGmailRefused(TestHost.placeWidget(MsgList4x2AppWidget.class));

		// readable, but the configured address is no account of the phone: no labels
		shadowOf(TestHost.app()).grantPermissions(GmailProviderStandIn.READ_PERMISSION);
		ActivityController<ConfigureActivity> readable = TestHost.placeWidget(MsgList4x2AppWidget.class);
		assertEquals(View.GONE, readable.get().findViewById(R.id.conf_warning_gmail_provider).getVisibility());
		assertTrue(((CheckBox) readable.get().findViewById(R.id.conf_gmail_enable)).isChecked());
		readable.get().findViewById(R.id.conf_save_and_exit).performClick();
		TestHost.idle();
		// The configure intent carries the widget id, and saving wrote the checkbox state to
		// enable_gmail.
		int id = readable.getIntent().getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		assertEquals("1", widgetColumn(id, "enable_gmail"));
		ContentValues other = new ContentValues();
		other.put("gmail_address", "someone.else@gmail.com");
		// Points the widget at an address that is not an account of the phone, so the labels query
		// finds nothing.
		TestHost.app().getContentResolver().update(widgetUri(id), other, null, null);
		// the widget's "configure" action reopens the screen on the widget's row
		Intent reconfigure = new Intent().setClassName(TestHost.app(), ConfigureActivity.class.getName()).setData(widgetUri(id));
		ActivityController<ConfigureActivity> again = Robolectric.buildActivity(ConfigureActivity.class, reconfigure).setup();
		TestHost.idle();
		// On reopening, the check runs against the stored address and refuses it.
		assertEquals(View.VISIBLE, again.get().findViewById(R.id.conf_warning_gmail_provider).getVisibility());
		assertFalse(((CheckBox) again.get().findViewById(R.id.conf_gmail_enable)).isChecked());
	}

	/** The screen shows the provider warning, Gmail is unticked, and the saved widget has Gmail off. */
	private static void assertGmailRefused(ActivityController<ConfigureActivity> configure) {
		// Runs the configure screen's posted work before its views are read.
		TestHost.idle();
		ConfigureActivity activity = configure.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.conf_warning_gmail_provider).getVisibility());
		assertFalse(((CheckBox) activity.findViewById(R.id.conf_gmail_enable)).isChecked());
		activity.findViewById(R.id.conf_save_and_exit).performClick();
		TestHost.idle();
		int id = configure.getIntent().getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		assertEquals("0", widgetColumn(id, "enable_gmail"));
	}

	// ------------------------------------------------------------------------------------------------------------

	private static void addGoogleAccount(String name) {
		shadowOf(AccountManager.get(TestHost.app())).addAccount(new Account(name, GmailProviderStandIn.ACCOUNT_TYPE));
	}
}

/*
 * Tests the screens the widget opens, always starting them as a user would: through a tap on the
 * placed widget's view, caught as the next started activity, or through a row chosen in a newly
 * opened action panel. setUp registers the phone's providers and SMS service for each test.
 * smsWidget or gmailWidget then adds messages and places a list widget, and setWidget changes one
 * column of that widget's configuration row through the app's provider. Results are read back from
 * the providers (the SMS read flag, Gmail labels, the sent box, Twitter statuses) or from the
 * intents the screens start. Work that ends on other threads is waited for by polling with a time
 * limit.
 */
package org.elvivio.pure_messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.elvivio.pure_messenger.MainActions.MainActionsActivity;
import org.elvivio.pure_messenger.MessageActions.MessageActionsActivity;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageWriterActivity;
import org.elvivio.pure_messenger.Providers.Twitter.Application;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterApi;
import org.elvivio.stubs.gmail.GmailProviderStandIn;
import org.elvivio.stubs.phone.CallLogStandIn;
import org.elvivio.stubs.phone.ContactsStandIn;
import org.elvivio.stubs.phone.SmsServiceStandIn;
import org.elvivio.stubs.phone.TelephonyStandIn;
import org.elvivio.stubs.web.StandInImages;
import org.elvivio.stubs.web.TwitterStandIn;

/**
 * The screens the widget opens (message viewer, message and main action panels, writer, deletion confirmation),
 * each started by tapping the widget, or by the panel row that starts it, on a list widget over the phone's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {
	/**
	 * The contact's number in the spaced form that the SMS inbox holds; the contact itself is
	 * stored without spaces, and the viewer still shows the contact's name for this form.
	 */
	private static final String ANN = "+33 6 12 34 56 70";
	/**
	 * Opaque ARGB colour of the contact photo; the photo is made from its RGB part, 0x3366CC, and
	 * the viewer's centre pixel must read back as this full opaque value.
	 */
	private static final int PHOTO = 0xFF3366CC;
	private static final long MIN = 60 * 1000L;

	/**
	 * Set again for each test by setUp; now is the base of every message date.
	 */
	private ContentResolver cr;
	private long now;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		TelephonyStandIn.register();
		CallLogStandIn.register();
		ContactsStandIn.register();
		SmsServiceStandIn.register();
		cr = TestHost.app().getContentResolver();
		now = System.currentTimeMillis();
	}

	// ---- the viewer

	@Test
	public void viewerShowsTheTappedSmsAndStepsToTheOthers() throws Exception {
		int id = smsWidget();
		// The first row holds the newest SMS, "Are you coming?", dated one minute ago.
		MessageViewerActivity viewer = open(MessageViewerActivity.class, tap(id, R.id.widget_list_msg1_center));

		assertEquals("Ann Smith <" + ANN + ">", text(viewer, R.id.from));
		// The time row shows Date.toLocaleString of the message date.
		assertEquals(new java.util.Date(now - 1 * MIN).toLocaleString(), text(viewer, R.id.time));
		assertTrue(shown(viewer).contains("Are you coming?"));
		Bitmap picture = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.icon_sender_img)).getDrawable()).getBitmap();
		// The centre pixel of the sender image must have the contact photo's colour.
		assertEquals(PHOTO, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
		assertEquals("shown, so read (the widget's default)", 1, smsRead("Are you coming?"));

		// Next steps to older messages: "Bob here", then "Carl there"; another Next on the last
		// one keeps it shown, and Previous goes back one.
		viewer.findViewById(R.id.next).performClick();
		assertTrue(shown(viewer).contains("Bob here"));
		assertEquals("+33698765432 <+33698765432>", text(viewer, R.id.from));
		// An unknown number is shown as both name and address, with the unknown-contact icon.
		assertEquals(R.drawable.icon_unknow_contact, shadowOf(((ImageView) viewer.findViewById(R.id.icon_sender_img)).getDrawable()).getCreatedFromResId());
		viewer.findViewById(R.id.next).performClick();
		viewer.findViewById(R.id.next).performClick();
		assertTrue("the last stays", shown(viewer).contains("Carl there"));
		viewer.findViewById(R.id.previous).performClick();
		assertTrue(shown(viewer).contains("Bob here"));

		// Unread-only widget: a shown message is marked read when the user leaves it, not before.
		setWidget(id, "only_unread", 1);
		// A new unread SMS plus fireAlarms refreshes the widget, which now lists only unread
		// messages, with this one first.
		sms("+33611111111", "Dan again", now);
		TestHost.fireAlarms();
		viewer = open(MessageViewerActivity.class, tap(id, R.id.widget_list_msg1_center));
		assertTrue(shown(viewer).contains("Dan again"));
		assertEquals(0, smsRead("Dan again"));
		// Leaving with Back is what marks the message read.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, smsRead("Dan again"));
	}

	@Test
	public void viewerMarksReadDeletesRepliesAndOpensLinks() throws Exception {
		int id = smsWidget();
		// With marking on view turned off, only the Mark as read button changes the flag.
		setWidget(id, "internal_viewer_mark_as_read", 0);
		MessageViewerActivity viewer = open(MessageViewerActivity.class, tap(id, R.id.widget_list_msg2_center));
		assertTrue(shown(viewer).contains("Bob here"));
		assertEquals(0, smsRead("Bob here"));
		viewer.findViewById(R.id.mark_as_read).performClick();
		assertEquals(1, smsRead("Bob here"));
		assertEquals(TestHost.app().getString(R.string.widget_toast_message_mark_as_read), ShadowToast.getTextOfLatestToast());

		viewer.findViewById(R.id.reply).performClick();
		Intent panel = shadowOf(viewer).getNextStartedActivity();
		assertEquals(MessageActionsActivity.class.getName(), panel.getComponent().getClassName());
		// The panel's data is the widget uri plus the zero-based list position, 1 for the second
		// row.
		assertEquals(widgetUri(id) + "/1", panel.getDataString());
		assertEquals(MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, 1).getIdKey(), panel.getStringExtra("msgIdKey"));
		// Opened from the viewer, the panel leaves out delete and archive but keeps the generic
		// actions.
		assertFalse(panel.getBooleanExtra("showDeleteOrArchive", true));
		assertTrue(panel.getBooleanExtra("showGeneric", false));

		// delete shows the next one, at the end the one before, and closes on the last
		viewer.findViewById(R.id.delete).performClick();
		// -1 means the SMS row is gone from the provider.
		assertEquals(-1, smsRead("Bob here"));
		assertTrue(shown(viewer).contains("Carl there"));
		viewer.findViewById(R.id.delete).performClick();
		assertEquals(-1, smsRead("Carl there"));
		// "Carl there" was last in the list, so the viewer falls back to the one before it, the
		// only message left.
		assertTrue(shown(viewer).contains("Are you coming?"));
		assertFalse(viewer.isFinishing());
		viewer.findViewById(R.id.delete).performClick();
		assertEquals(-1, smsRead("Are you coming?"));
		// Deleting the last remaining message closes the viewer.
		assertTrue(viewer.isFinishing());

		// a tapped link opens in the browser (a broken "http:/" mended) and closes the viewer
		sms("+33698765432", "see you there", now);
		TestHost.fireAlarms();
		viewer = open(MessageViewerActivity.class, tap(id, R.id.widget_list_msg1_center));
		WebView body = (WebView) viewer.findViewById(R.id.message_content);
		// A true return means the viewer handled the link itself instead of loading it in its
		// WebView.
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http:/www.example.com/page"));
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/page", browser.getDataString());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void viewerShowsGmailHtmlWithAttachmentsAndArchivesInsteadOfDeleting() throws Exception {
		GmailProviderStandIn gmail = gmailWidget();
		// gmailWidget places exactly one widget, so the first id belongs to it.
		int id = TestHost.allWidgetIds()[0];
		MessageViewerActivity viewer = open(MessageViewerActivity.class, tap(id, R.id.widget_list_msg1_center));
		// The HTML body is passed to loadDataWithBaseURL unchanged.
		assertEquals("<p>Hi <b>there</b></p>", shadowOf((WebView) viewer.findViewById(R.id.message_content)).getLastLoadDataWithBaseURL().data);
		assertEquals("Ann <ann@example.com>", text(viewer, R.id.from));
		assertEquals("Hello", text(viewer, R.id.subject));
		TextView attachments = (TextView) viewer.findViewById(R.id.attachments);
		assertTrue(attachments.isShown());
		// Attachment names are listed one per line with a bullet, under a heading.
		assertEquals("Attachments:\n• plan.pdf\n• photo.jpg", attachments.getText().toString());

		setWidget(id, "archive_instead_of_delete", 1);
		viewer = open(MessageViewerActivity.class, tap(id, R.id.widget_list_msg1_center));
		// Position 0 is the only message; its id is used for the label check below.
		long msg = MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, 0).getId();
		viewer.findViewById(R.id.delete).performClick();
		// The labels list comes back empty, so ^u is dropped along with ^i.
		assertEquals("archived: out of the inbox, not in the trash", "[]", gmail.getLabels(msg).toString());
	}

	// ---- the message action panel

	@Test
	public void messagePanelListsTheSmsActionsAndEachRowDoesIt() throws Exception {
		int id = smsWidget();
		// The right part of a row opens that message's action panel.
		Intent panel = tap(id, R.id.widget_list_msg1_right);
		assertEquals(MessageActionsActivity.class.getName(), panel.getComponent().getClassName());
		// An SMS offers these five actions, in this order.
		assertEquals("[Mark as read, Delete, Reply, Share, Call]", labels(open(MessageActionsActivity.class, panel)));

		// choose opens a new panel on every call, so each action below starts from a newly created
		// panel and nothing carries over from an earlier row.
		assertTrue(choose(panel, "Mark as read").isFinishing());
		// Runs posted work before the flag is checked.
		TestHost.idle();
		assertEquals(1, smsRead("Are you coming?"));

		Intent reply = shadowOf(choose(panel, "Reply")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, reply.getAction());
		assertEquals("vnd.android-dir/mms-sms", reply.getType());
		// The reply address is the number as received, spaces included.
		assertEquals(ANN, reply.getStringExtra("address"));

		Intent share = shadowOf(choose(panel, "Share")).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the sender, then " / ", then the body.
		assertEquals(ANN + " / Are you coming?", share.getStringExtra(Intent.EXTRA_TEXT));

		Intent call = shadowOf(choose(panel, "Call")).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ANN, call.getDataString());

		// Delete does not delete at once: it starts the confirmation screen, which shows up on the
		// application after idling.
		choose(panel, "Delete");
		TestHost.idle();
		Intent confirm = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(DeletionConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(DeletionConfirmationActivity.INTENT_ACTION_DELETE, confirm.getAction());
	}

	@Test
	public void widgetPanelAddsTheEnabledServicesAndTheWholeListActions() throws Exception {
		int id = smsWidget();
		setWidget(id, "enable_facebook", 1);
		setWidget(id, "enable_twitter", 1);
		// The widget's messages-action button opens the panel for the whole list, not for one
		// message.
		Intent panel = tap(id, R.id.layout_btn_messages_action);
		assertEquals("[New SMS, Facebook: update status, Twitter: update status, Mark all as read, Delete all]",
				labels(open(MessageActionsActivity.class, panel)));

		assertEquals("vnd.android-dir/mms-sms", shadowOf(choose(panel, "New SMS")).getNextStartedActivity().getType());
		Intent writer = shadowOf(choose(panel, "Twitter: update status")).getNextStartedActivity();
		assertEquals(MessageWriterActivity.class.getName(), writer.getComponent().getClassName());
		assertEquals("ACTION_TW_UPDATE_STATUS", writer.getAction());
		// The message type travels as a serializable extra whose string form is TWITTER.
		assertEquals("TWITTER", writer.getSerializableExtra("msgType").toString());

		// mark all as read keeps the panel (and its progress) open until done
		Activity markAll = choose(panel, "Mark all as read");
		// waitFinished polls for up to 20 seconds until the panel closes itself from its worker
		// thread.
		assertTrue(waitFinished(markAll));
		assertEquals(1, smsRead("Are you coming?"));
		assertEquals(1, smsRead("Carl there"));

		choose(panel, "Delete all");
		TestHost.idle();
		Intent confirm = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(DeletionConfirmationActivity.INTENT_ACTION_DELETE_ALL, confirm.getAction());
		DeletionConfirmationActivity dialog = open(DeletionConfirmationActivity.class, confirm);
		// For delete-all, the dialog text names the whole widget.
		assertEquals("Delete all the messages of this widget?", text(dialog, R.id.deletion_confirmation));
		dialog.findViewById(R.id.common_ok).performClick();
		// The deletion ends on another thread, so the test waits for the dialog to close before
		// checking.
		assertTrue(waitFinished(dialog));
		assertEquals(-1, smsRead("Are you coming?"));
		assertEquals(-1, smsRead("Bob here"));
		assertEquals(-1, smsRead("Carl there"));
	}

	@Test
	public void gmailPanelRepliesToAllForwardsAndArchivesAfterConfirmation() throws Exception {
		GmailProviderStandIn gmail = gmailWidget();
		int id = TestHost.allWidgetIds()[0];
		Intent panel = tap(id, R.id.widget_list_msg1_right);
		// A Gmail message adds Archive, Reply all, Forward and Report spam, and drops Call.
		assertEquals("[Mark as read, Delete, Archive, Reply, Reply all, Forward, Report spam, Share]", labels(open(MessageActionsActivity.class, panel)));

		Intent replyAll = shadowOf(choose(panel, "Reply all")).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, replyAll.getAction());
		assertArrayEquals(new String[] { "ann@example.com" }, replyAll.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "bob@example.com", "carl@example.com" }, replyAll.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Re: Hello", replyAll.getStringExtra(Intent.EXTRA_SUBJECT));
		// The quoted original follows two blank lines and a dashed separator.
		assertTrue(replyAll.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n-----------------\n"));
		Intent forward = shadowOf(choose(panel, "Forward")).getNextStartedActivity();
		assertEquals("Hello", forward.getStringExtra(Intent.EXTRA_SUBJECT));
		// Forward keeps the subject as it is and leaves the recipients empty.
		assertEquals(null, forward.getStringArrayExtra(Intent.EXTRA_EMAIL));

		long msg = MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, 0).getId();
		choose(panel, "Report spam");
		TestHost.idle();
		// Report spam adds the ^s label at once, with no confirmation.
		assertTrue(gmail.getLabels(msg).contains("^s"));

		choose(panel, "Archive");
		TestHost.idle();
		Intent confirm = shadowOf(TestHost.app()).getNextStartedActivity();
		// Archive, like Delete, goes through the confirmation screen first.
		assertEquals(DeletionConfirmationActivity.INTENT_ACTION_ARCHIVE, confirm.getAction());
		DeletionConfirmationActivity dialog = open(DeletionConfirmationActivity.class, confirm);
		assertEquals("Archive this message?", text(dialog, R.id.deletion_confirmation));
		dialog.findViewById(R.id.common_ok).performClick();
		// Confirming removes the inbox label ^i.
		assertFalse(gmail.getLabels(msg).contains("^i"));
		assertTrue(dialog.isFinishing());
	}

	// ---- the writer

	@Test
	public void writerRepliesBySmsWithALengthCounter() throws Exception {
		int id = smsWidget();
		// With this setting, the SMS reply opens the app's own writer.
		setWidget(id, "sms_use_internal_writer", 1);
		Intent writerIntent = shadowOf(choose(tap(id, R.id.widget_list_msg1_right), "Reply")).getNextStartedActivity();
		// Even without the msgType extra, the writer works out from the message that this is an
		// SMS reply.
		Intent untyped = new Intent(writerIntent);
		untyped.removeExtra("msgType");
		assertEquals("Action: SMS reply to Ann Smith", text(open(MessageWriterActivity.class, untyped), R.id.msg_writer_action));
		MessageWriterActivity writer = open(MessageWriterActivity.class, writerIntent);
		assertEquals("Action: SMS reply to Ann Smith", text(writer, R.id.msg_writer_action));

		EditText message = (EditText) writer.findViewById(R.id.msg_writer_message);
		TextView counter = (TextView) writer.findViewById(R.id.msg_writer_message_length);
		// 160 characters show as 160 in dark green.
		message.setText(repeat("x", 160));
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("160", counter.getText().toString());
		assertEquals(writer.getColor(R.color.dark_green), counter.getCurrentTextColor());
		// "on my way, " is 11 characters long, so 20 copies make 220, shown in red.
		String text = repeat("on my way, ", 20);
		message.setText(text);
		assertEquals("220", counter.getText().toString());
		assertEquals(writer.getColor(R.color.red), counter.getCurrentTextColor());

		writer.findViewById(R.id.msg_writer_send).performClick();
		assertTrue(waitFinished(writer));
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());
		// The long text goes out as a multipart message: 220 characters are split into two parts.
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// The destination is the contact's number without spaces, not the spaced form in ANN.
		assertEquals("+33612345670", sent.getDestinationAddress());
		assertEquals(2, sent.getParts().size());
		// The sent box keeps the whole text in one row; the first row is the one checked.
		Cursor box = cr.query(Uri.parse("content://sms/sent"), new String[] { "body" }, null, null, null);
		try {
			assertTrue(box.moveToFirst());
			assertEquals(text, box.getString(0));
		} finally {
			box.close();
		}
	}

	@Test
	public void writerRetweetsWithTheTwitterCounter() throws Exception {
		TwitterStandIn.install();
		TwitterStandIn.reset();
		// TwitterStandIn accepts the app's own consumer key and secret and issues a token pair for
		// the user me.
		TwitterStandIn.registerApp(TwitterApi.CONSUMER_KEY, TwitterApi.CONSUMER_SECRET);
		String[] token = TwitterStandIn.accessToken(TwitterApi.CONSUMER_KEY, "me");
		Application.getInstance(TestHost.app());
		// The token and secret are saved in the app's Twitter preferences, and commit writes them.
		Application.mPrefs.setToken(token[0]);
		Application.mPrefs.setTokenSecret(token[1]);
		Application.mPrefs.commit();
		// The tweet contains a double space, which comes back as a single space in the prefilled
		// retweet below.
		TwitterStandIn.addTweet("bob", "@me lunch  at noon?", now - MIN);
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		TestHost.fireAlarms();
		// the web fetch runs on its own thread, then asks for the rebuild that lists the tweet
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds, running the services every 50 ms, until the widget lists a
		// message.
		while (MessagesListerDb.getMsgCount(TestHost.app(), id) == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			TestHost.runServices();
		}

		Intent panel = tap(id, R.id.widget_list_msg1_right);
		assertEquals("[Mark as read, Delete, Twitter: reply, Twitter: retweet, Twitter: direct message, Share]",
				labels(open(MessageActionsActivity.class, panel)));
		MessageWriterActivity writer = open(MessageWriterActivity.class, shadowOf(choose(panel, "Twitter: retweet")).getNextStartedActivity());
		assertEquals("Action: Retweet", text(writer, R.id.msg_writer_action));
		EditText message = (EditText) writer.findViewById(R.id.msg_writer_message);
		// The prefill is "RT @", the author, the text and " // ": 30 characters here.
		assertEquals("RT @bob @me lunch at noon? // ", message.getText().toString());
		TextView counter = (TextView) writer.findViewById(R.id.msg_writer_message_length);
		// 30 prefilled characters plus 111 appended make 141, shown in red.
		message.append(repeat("!", 111));
		assertEquals("141", counter.getText().toString());
		assertEquals(writer.getColor(R.color.red), counter.getCurrentTextColor());
		message.setText("RT @bob lunch at noon? // yes");
		// The shorter text turns the counter dark green again.
		assertEquals(writer.getColor(R.color.dark_green), counter.getCurrentTextColor());

		writer.findViewById(R.id.msg_writer_send).performClick();
		assertTrue(waitFinished(writer));
		List<TwitterStandIn.Status> statuses = TwitterStandIn.statuses();
		// The new status is the last in the server's list and is posted as me.
		assertEquals("me", statuses.get(statuses.size() - 1).user.screenName);
		assertEquals("RT @bob lunch at noon? // yes", statuses.get(statuses.size() - 1).text);
	}

	@Test
	public void screensOpenWithoutADataUri() throws Exception {
		// The key of the newest SMS on a fresh SMS widget.
		String key = MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), smsWidget(), 0).getIdKey();
		// started with the message key alone, each screen opens
		assertFalse(open(MessageViewerActivity.class, new Intent(TestHost.app(), MessageViewerActivity.class).putExtra("msgIdKey", key)).isFinishing());
		Intent panel = new Intent(TestHost.app(), MessageActionsActivity.class).putExtra("msgIdKey", key);
		// Without a data uri the panel still opens, but it lists no rows.
		assertEquals("[]", labels(open(MessageActionsActivity.class, panel)));
		Intent status = new Intent(TestHost.app(), MessageWriterActivity.class).setAction("ACTION_TW_UPDATE_STATUS").putExtra("msgIdKey", key);
		// Neither the viewer nor the status writer closes itself for lack of a uri.
		assertFalse(open(MessageWriterActivity.class, status).isFinishing());
	}

	// ---- the main action panel and the deletion confirmation

	@Test
	public void mainPanelLaunchesTheConfiguredAppsRefreshesAndReopensTheConfiguration() throws Exception {
		int id = smsWidget();
		// A package with a launcher activity, which the panel can start as the configured SMS app.
		ComponentName smsApp = new ComponentName("com.example.sms", "com.example.sms.Conversations");
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = smsApp.getPackageName();
		shadowOf(TestHost.app().getPackageManager()).installPackage(pkg);
		shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(smsApp);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(smsApp, launcher);
		// sms_application names only the package; the Open row below launches that package's
		// launcher activity.
		setWidget(id, "sms_application", smsApp.getPackageName());

		Intent panel = tap(id, R.id.layout_btn_launch);
		assertEquals(MainActionsActivity.class.getName(), panel.getComponent().getClassName());
		// The main panel lists the two app launchers, then refresh and configure.
		assertEquals("[Open MMS/SMS, Open Call Log, Refresh the widget, Configure the widget]", labels(open(MainActionsActivity.class, panel)));

		Activity a = choose(panel, "Open MMS/SMS");
		assertEquals(smsApp, shadowOf(a).getNextStartedActivity().getComponent());
		assertTrue(a.isFinishing());
		// The call log is opened by its content type.
		assertEquals("vnd.android.cursor.dir/calls", shadowOf(choose(panel, "Open Call Log")).getNextStartedActivity().getType());

		choose(panel, "Refresh the widget");
		TestHost.idle();
		// Refresh starts UpdateService for a full rebuild of this widget, identified by the widget
		// uri.
		Intent refresh = shadowOf(TestHost.app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), refresh.getComponent().getClassName());
		assertEquals("org.elvivio.pure_messenger.ACTION_FULL_REBUILD", refresh.getAction());
		assertEquals(widgetUri(id), refresh.getDataString());

		Intent configure = shadowOf(choose(panel, "Configure the widget")).getNextStartedActivity();
		assertEquals(ConfigureActivity.class.getName(), configure.getComponent().getClassName());
		// Configure reopens the configuration screen for the same widget uri.
		assertEquals(widgetUri(id), configure.getDataString());
	}

	@Test
	public void deletionConfirmationDeletesOnOkAndNothingOnCancel() throws Exception {
		int id = smsWidget();
		// The second row is "Bob here".
		choose(tap(id, R.id.widget_list_msg2_right), "Delete");
		TestHost.idle();
		Intent confirm = shadowOf(TestHost.app()).getNextStartedActivity();
		DeletionConfirmationActivity dialog = open(DeletionConfirmationActivity.class, confirm);
		assertEquals("Delete this message?", text(dialog, R.id.deletion_confirmation));
		// Cancel closes the dialog and leaves the SMS in place and unread.
		dialog.findViewById(R.id.common_cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(0, smsRead("Bob here"));

		// The same intent opens a new dialog for the second try.
		dialog = open(DeletionConfirmationActivity.class, confirm);
		dialog.findViewById(R.id.common_ok).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(-1, smsRead("Bob here"));
		// Only the chosen message is deleted.
		assertEquals(0, smsRead("Are you coming?"));
	}

	// ---- helpers

	/** Three unread SMS (Ann, a contact with a picture, then two unknown numbers), on a list widget placed and filled. */
	private int smsWidget() throws Exception {
		// A contact with a solid 64×64 photo, stored with the same digits as ANN but without
		// spaces.
		ContactsStandIn.addContact(cr, "Ann Smith", "+33612345670", null, StandInImages.solidPng(64, 64, PHOTO & 0xFFFFFF));
		// One, two and three minutes old, so the list holds them newest first at positions 0, 1
		// and 2.
		sms(ANN, "Are you coming?", now - 1 * MIN);
		sms("+33698765432", "Bob here", now - 2 * MIN);
		sms("+33655555555", "Carl there", now - 3 * MIN);
		// Firing the alarms after placing the widget fills its list.
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		TestHost.fireAlarms();
		return id;
	}

	/** A Gmail account with one unread inbox mail (two attachments, two people in copy) on a list widget with Gmail on. */
	private GmailProviderStandIn gmailWidget() throws Exception {
		GmailProviderStandIn gmail = GmailProviderStandIn.register();
		// An account of type com.google under the address the message is sent to.
		shadowOf(AccountManager.get(TestHost.app())).addAccount(new Account("me@gmail.com", "com.google"));
		// The message copies two other people, has two attachments and carries the labels ^i and
		// ^u.
		gmail.addMessage("me@gmail.com", 0, "\"Ann\" <ann@example.com>", "me@gmail.com", "bob@example.com, \"Carl\" <carl@example.com>",
				"Hello", "<p>Hi <b>there</b></p>", now - MIN, new String[] { "plan.pdf", "photo.jpg" }, "^i", "^u");
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		// Gmail is switched on in the widget's row; the configuration-end action then goes to the
		// update service, runServices runs it, and fireAlarms refreshes the list.
		setWidget(id, "enable_gmail", 1);
		TestHost.app().startService(new Intent(TestHost.app(), UpdateService.class).setAction(UpdateService.ACTION_CONFIGURATION_END)
				.setData(Uri.parse(widgetUri(id))));
		TestHost.runServices();
		TestHost.fireAlarms();
		return gmail;
	}

	/**
	 * Inserted without a read column; smsRead gives 0 for these rows.
	 */
	private void sms(String address, String body, long date) {
		ContentValues sms = new ContentValues();
		sms.put("address", address);
		sms.put("body", body);
		sms.put("date", date);
		cr.insert(Uri.parse("content://sms/inbox"), sms);
	}

	/** The read flag of the SMS with that body, -1 when it is gone. */
	private int smsRead(String body) {
		// Queries all boxes by exact body; if several rows match, only the first one counts.
		Cursor c = cr.query(Uri.parse("content://sms"), new String[] { "read" }, "body = ?", new String[] { body }, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	private static String widgetUri(int id) {
		return "content://org.elvivio.pure_messenger/appwidgets/" + id;
	}

	private void setWidget(int id, String column, Object value) {
		ContentValues cv = new ContentValues();
		// Values are stored as strings, so 1 becomes "1"; exactly one row must change, so a wrong
		// id or column fails here.
		cv.put(column, String.valueOf(value));
		assertEquals(1, cr.update(Uri.parse(widgetUri(id)), cv, null, null));
	}

	/** Taps a view of the widget; returns the activity that the tap started (directly or through the app's receiver). */
	private static Intent tap(int id, int viewId) {
		// Drains the activities started earlier, so the one returned belongs to this tap.
		while (shadowOf(TestHost.app()).getNextStartedActivity() != null) {
		}
		TestHost.widgetView(id).findViewById(viewId).performClick();
		// Idling lets a tap that goes through the app's receiver start its activity.
		TestHost.idle();
		Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Fails early when the intent targets a different screen than the one being built.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String labels(ListActivity panel) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < panel.getListAdapter().getCount(); i++) {
			// Each row's label is the toString of its adapter item.
			labels.add(panel.getListAdapter().getItem(i).toString());
		}
		return labels.toString();
	}

	/** Opens a fresh panel from that intent and taps the row with that label. */
	@SuppressWarnings("unchecked")
	private static ListActivity choose(Intent panel, String label) throws Exception {
		// The class comes from the intent, so the same helper serves both kinds of panel.
		ListActivity a = open((Class<ListActivity>) Class.forName(panel.getComponent().getClassName()), panel);
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			if (a.getListAdapter().getItem(i).toString().equals(label)) {
				// Clicks by position with no row view; the position is also passed as the id.
				a.getListView().performItemClick(null, i, i);
				return a;
			}
		}
		throw new AssertionError("no row " + label + " in " + labels(a));
	}

	/** Waits for a screen that closes itself from a worker thread. */
	private static boolean waitFinished(Activity a) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for up to 20 seconds.
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// A short pause and an idle let work the screen posted while closing, such as a toast, run
		// before the caller checks.
		Thread.sleep(50);
		TestHost.idle();
		return a.isFinishing();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String shown(MessageViewerActivity viewer) {
		// Text of the last loadDataWithBaseURL call, so it reflects the message shown now.
		return shadowOf((WebView) viewer.findViewById(R.id.message_content)).getLastLoadDataWithBaseURL().data;
	}

	private static String repeat(String s, int n) {
		// Builds n NUL characters and replaces each with s: repeat("ab", 3) is "ababab", and n = 0
		// gives "".
		return new String(new char[n]).replace("\0", s);
	}
}

package org.elvivio.pure_messenger.Providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.elvivio.pure_messenger.DeletionConfirmationActivity;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.MsgList4x2AppWidget;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.pure_messenger.WidgetRequestReceiver;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgSubType;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageWriterActivity;
import org.elvivio.stubs.phone.CallLogStandIn;
import org.elvivio.stubs.phone.ContactsStandIn;
import org.elvivio.stubs.phone.SmsServiceStandIn;
import org.elvivio.stubs.phone.TelephonyStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * SMS, MMS and calls as the widget gets them from the phone's providers (the stand-ins of stubs/), and what its
 * actions write back to them: listing through UpdateService and MessagesLister, contact names and pictures through
 * PeopleUtils and the image cache, mark as read / delete through the widget's receiver and MessagesListerDb, and a
 * reply through MessageWriterActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneProvidersTest {
	/**
	 * Milliseconds; the listing window is 3 days, as the 4-day-old items left out and the SMS kept
	 * at 3 days minus one hour show.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	/**
	 * ANN is given a contact in some tests and BOB never is, so BOB's messages show the bare
	 * number.
	 */
	private static final String ANN = "+33612345678";
	private static final String BOB = "+33698765432";
	/**
	 * Colour Ann's contact photo is filled with; the tests read the centre pixel of the shown or
	 * cached picture to prove it came from the contacts.
	 */
	private static final int PHOTO_COLOR = 0xFF2050C0;

	private ContentResolver cr;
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

	@Test
	public void inboxSmsAndMmsOfTheDaysWindowAreListedWithTheContactsNameAndPicture() throws Exception {
		ContactsStandIn.addContact(cr, "Ann Smith", ANN, null, png(PHOTO_COLOR, 48, 48));
		sms(ANN, "Lunch at 1 <ok>?", now - 5 * MINUTE, 0);
		sms(BOB, "Your parcel is on its way", now - 50 * MINUTE, 1);
		sms(ANN, "Old news", now - 4 * DAY, 0);
		mms(ANN, now - 20 * MINUTE, "Photos from Sunday", "See you\nsoon", png(Color.RED, 400, 400));
		mms(ANN, now - 5 * DAY, "Old photos", null, null);

		int id = placeWidget();

		List<Message> shown = listed(id);
		// Three of five, since the 4-day-old SMS and the 5-day-old MMS fall outside the window;
		// newest first: SMS at 5 min, MMS at 20 min, Bob's SMS at 50 min.
		assertEquals(3, shown.size());
		Message sms = shown.get(0);
		assertEquals(MsgType.MMS_SMS, sms.getMsgType());
		assertEquals(MsgSubType.SMS, sms.getSubType());
		assertEquals("Ann Smith", sms.getFromText());
		assertEquals(ANN, sms.getFromData());
		// The SMS text is HTML-escaped and wrapped in html tags, so <ok> becomes &lt;ok&gt;.
		assertEquals("<html>Lunch at 1 &lt;ok&gt;?</html>", sms.getBody());
		assertTrue(sms.isUnread());
		assertNotNull(sms.getContactLookupUri());

		Message mms = shown.get(1);
		assertEquals(MsgSubType.MMS, mms.getSubType());
		assertEquals("Ann Smith", mms.getFromText());
		assertEquals(ANN, mms.getFromData());
		// The MMS date was stored in seconds, hence one second of tolerance.
		assertEquals(now - 20 * MINUTE, mms.getDate().getTime(), 1000);
		assertTrue(mms.getBody(), mms.getBody().contains("Photos from Sunday"));
		// The newline of the part kept in a file is dropped in the body.
		assertTrue(mms.getBody(), mms.getBody().contains("See yousoon"));
		// The picture part is embedded as a base64 JPEG data URI although it was stored as PNG.
		assertTrue(mms.getBody(), mms.getBody().matches("<html>.*<img src=\"data:image/jpeg;base64,[A-Za-z0-9+/=\\s]+\" /></html>"));
		assertTrue(mms.isUnread());

		Message unknown = shown.get(2);
		assertEquals(BOB, unknown.getFromText());
		// Bob's SMS was inserted with read 1, and with no contact it has no image key.
		assertFalse(unknown.isUnread());
		assertNull(unknown.getContactImgMngrKey());

		// The widget's first row shows Ann's photo from the contacts, through the image cache.
		ImageView picture = (ImageView) TestHost.widgetView(id).findViewById(R.id.widget_list_msg1_contact_img);
		Bitmap shownPhoto = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(PHOTO_COLOR, shownPhoto.getPixel(shownPhoto.getWidth() / 2, shownPhoto.getHeight() / 2));
		assertTrue(TestHost.shownTexts(TestHost.widgetView(id)).contains("Ann Smith"));
	}

	@Test
	public void smsAndMmsFollowTheWidgetsSettings() throws Exception {
		sms(ANN, "unread text", now - 5 * MINUTE, 0);
		sms(BOB, "read text", now - 10 * MINUTE, 1);
		// Unread, and one hour inside the 3 days window before any clock fix.
		sms(BOB, "near the edge", now - 3 * DAY + 60 * MINUTE, 0);
		mms(ANN, now - 20 * MINUTE, "an mms", null, null);
		int id = placeWidget();
		// At first everything is inside the window, read messages included.
		assertEquals(4, listed(id).size());

		// Only unread ones, and no SMS: only the MMS is left.
		ContentValues settings = new ContentValues();
		settings.put("only_unread", 1);
		settings.put("enable_sms", 0);
		reconfigure(id, settings);
		// only_unread drops the read SMS and enable_sms 0 drops the other two.
		assertEquals("[MMS]", subTypes(listed(id)));

		// SMS back, and the clock fix of -2 h moves every SMS and MMS date back: the one near the edge
		// falls out of the days window.
		settings.put("enable_sms", 1);
		// Minus two hours in ms: the near-edge SMS moves to 3 days and one hour back and is
		// dropped; only_unread is still 1, so the read SMS stays out.
		settings.put("sms_timestamp_fix", -2 * 60 * MINUTE);
		reconfigure(id, settings);
		List<Message> shown = listed(id);
		assertEquals("[SMS, MMS]", subTypes(shown));
		// The fix is applied exactly: 5 minutes back becomes 2 h 5 min back.
		assertEquals(now - 5 * MINUTE - 2 * 60 * MINUTE, shown.get(0).getDate().getTime());

		// MMS off, read ones again.
		settings.put("only_unread", 0);
		settings.put("enable_mms", 0);
		reconfigure(id, settings);
		// The unread and the read SMS; the near-edge one stays out under the fix.
		assertEquals("[SMS, SMS]", subTypes(listed(id)));
	}

	@Test
	public void callsAreListedByTypeAndHiddenOnesLeftOut() throws Exception {
		ContactsStandIn.addContact(cr, "Ann Smith", ANN, null, png(PHOTO_COLOR, 120, 60));
		// Types 1, 2 and 3 come out below as incoming, outgoing and missed; neither the type-4
		// call nor the 4-day-old one is among the three listed.
		call(ANN, now - 10 * MINUTE, 1, 1);
		call(BOB, now - 20 * MINUTE, 2, 1);
		// The number "-2" is shown as a private number.
		long missed = call("-2", now - 30 * MINUTE, 3, 1);
		call(BOB, now - 40 * MINUTE, 4, 1);
		call(ANN, now - 4 * DAY, 3, 1);
		int id = placeWidget();

		List<Message> shown = listed(id);
		assertEquals(3, shown.size());
		Message incoming = shown.get(0);
		assertEquals(MsgType.CALL, incoming.getMsgType());
		assertEquals(string(R.string.call_incoming), incoming.getSubject());
		assertEquals("Ann Smith", incoming.getFromText());
		assertEquals(MessageFormat.format(string(R.string.call_incoming_body), ANN), incoming.getBody());
		assertTrue(incoming.isUnread());
		// A contact with a photo gives the message a key into the image cache.
		assertNotNull(incoming.getContactImgMngrKey());
		Bitmap photo = UpdateService.getImageManager(TestHost.app()).get(incoming.getContactImgMngrKey());
		assertEquals(PHOTO_COLOR, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
		// the thumbnail keeps the photo's own proportions
		assertEquals("60x30", photo.getWidth() + "x" + photo.getHeight());

		Message outgoing = shown.get(1);
		assertEquals(string(R.string.call_outgoing), outgoing.getSubject());
		assertEquals(BOB, outgoing.getFromText());
		assertEquals(MessageFormat.format(string(R.string.call_outgoing_body), BOB), outgoing.getBody());
		assertFalse("an outgoing call is never unread", outgoing.isUnread());

		Message hidden = shown.get(2);
		assertEquals(string(R.string.call_missed), hidden.getSubject());
		assertEquals(string(R.string.call_private), hidden.getFromText());
		assertEquals(string(R.string.call_private_phone_number), hidden.getFromData());
		assertTrue(hidden.isUnread());

		// The widget's delete button on the missed call, confirmed: the call is hidden, not taken out of the call log.
		TestHost.app().sendBroadcast(widgetAction(WidgetRequestReceiver.BROADCASTED_ACTION_DELETE, id, hidden));
		TestHost.idle();
		Intent confirm = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(DeletionConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
		ActivityController<DeletionConfirmationActivity> dialog = Robolectric.buildActivity(DeletionConfirmationActivity.class, confirm).setup();
		dialog.get().findViewById(R.id.common_ok).performClick();
		// The alarm rebuilds the list: the call log row is still there (count 1), but the missed
		// call is no longer listed.
		TestHost.fireAlarms();
		assertEquals(1, count(ContentUris.withAppendedId(CallLogStandIn.CALLS_URI, missed), null));
		assertEquals("[" + string(R.string.call_incoming) + ", " + string(R.string.call_outgoing) + "]", subjects(listed(id)));

		// Outgoing calls switched off in the settings.
		ContentValues settings = new ContentValues();
		settings.put("show_calls_outgoing", 0);
		reconfigure(id, settings);
		assertEquals("[" + string(R.string.call_incoming) + "]", subjects(listed(id)));
	}

	@Test
	public void markAsReadAndDeleteChangeThePhonesRows() throws Exception {
		long smsId = sms(ANN, "text", now - 5 * MINUTE, 0);
		long mmsId = mms(BOB, now - 10 * MINUTE, "mms text", null, png(Color.GREEN, 20, 20));
		long callId = call(BOB, now - 20 * MINUTE, 3, 1);
		long otherSmsId = sms(BOB, "other text", now - 30 * MINUTE, 0);
		int id = placeWidget();
		List<Message> shown = listed(id);
		assertEquals(4, shown.size());

		// The widget's mark-as-read button on the SMS.
		TestHost.app().sendBroadcast(widgetAction(WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_READ, id, shown.get(0)));
		TestHost.idle();
		// Only the SMS changed; the MMS is still unread.
		assertEquals(1, count(Uri.parse("content://sms/" + smsId), "read = 1"));
		assertEquals(1, count(Uri.parse("content://mms/" + mmsId), "read = 0"));

		// "Mark all as read": the MMS and the call too.
		MessagesListerDb.markAllMessagesAsRead(TestHost.app(), widgetUri(id));
		assertEquals(1, count(Uri.parse("content://mms/" + mmsId), "read = 1"));
		// Calls are marked read through their new column, set to 0.
		assertEquals(1, count(ContentUris.withAppendedId(CallLogStandIn.CALLS_URI, callId), "new = 0"));
		assertEquals(1, count(Uri.parse("content://sms/" + otherSmsId), "read = 1"));
		// The rebuild reads the phone's rows again, so every listed message is now read.
		TestHost.fireAlarms();
		for (Message msg : listed(id)) {
			assertFalse(msg.getIdKey(), msg.isUnread());
		}

		// Delete without confirmation: the SMS and the MMS (with its parts) leave the phone, then the widget.
		ContentValues settings = new ContentValues();
		// With confirmation off, delete acts at once.
		settings.put("should_confirm_important_action", 0);
		cr.update(widgetUri(id), settings, null, null);
		// Listed again after the settings change; by date, index 0 and 1 are still the SMS and the
		// MMS.
		shown = listed(id);
		TestHost.app().sendBroadcast(widgetAction(WidgetRequestReceiver.BROADCASTED_ACTION_DELETE, id, shown.get(0)));
		TestHost.app().sendBroadcast(widgetAction(WidgetRequestReceiver.BROADCASTED_ACTION_DELETE, id, shown.get(1)));
		TestHost.idle();
		assertEquals(0, count(Uri.parse("content://sms/" + smsId), null));
		assertEquals(0, count(Uri.parse("content://mms/" + mmsId), null));
		// The MMS's part rows, found by mid, are removed with it.
		assertEquals(0, count(Uri.parse("content://mms/part"), "mid = " + mmsId));
		assertEquals(1, count(Uri.parse("content://sms/" + otherSmsId), null));
		TestHost.fireAlarms();
		// Left: the missed call, whose sub type is NONE, and the other SMS.
		assertEquals("[NONE, SMS]", subTypes(listed(id)));
	}

	@Test
	public void aReplyIsSentAndRecordedInTheSentBox() throws Exception {
		SmsServiceStandIn.register();
		ContactsStandIn.addContact(cr, "Ann Smith", ANN, null, null);
		long smsId = sms(ANN, "Are you coming?", now - 5 * MINUTE, 0);
		int id = placeWidget();
		Message original = listed(id).get(0);

		// The action panel's "Reply" opens the writer for the message.
		Intent reply = new Intent(TestHost.app(), MessageWriterActivity.class)
				.setData(Uri.parse(widgetUri(id) + "/0")).setAction("ACTION_REPLY")
				.putExtra("msgIdKey", original.getIdKey()).putExtra("msgType", MsgType.MMS_SMS);
		MessageWriterActivity writer = Robolectric.buildActivity(MessageWriterActivity.class, reply).setup().get();
		StringBuilder text = new StringBuilder();
		// Thirty sentences of about 25 characters each, far more than fits in one SMS, so the text
		// has to be sent in parts.
		for (int i = 0; i < 30; i++) {
			text.append("part of a long answer ").append(i).append(". ");
		}
		((EditText) writer.findViewById(R.id.msg_writer_message)).setText(text);
		writer.findViewById(R.id.msg_writer_send).performClick();

		// The writer sends from its own thread, then closes.
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the writer's thread to finish the activity.
		while (!writer.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		TestHost.idle();
		assertTrue(writer.isFinishing());

		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(ANN, sms.getDestinationAddress());
		assertTrue(sms.getParts().size() > 1);
		// Joined back, the parts give the exact text.
		assertEquals(text.toString(), join(sms.getParts()));
		Cursor sent = cr.query(Uri.parse("content://sms/sent"), new String[] { "address", "body", "type", "read", "thread_id", "date" }, null, null, null);
		Cursor received = cr.query(Uri.parse("content://sms/" + smsId), new String[] { "thread_id" }, null, null, null);
		try {
			assertEquals(1, sent.getCount());
			sent.moveToFirst();
			received.moveToFirst();
			assertEquals(ANN, sent.getString(0));
			assertEquals(text.toString(), sent.getString(1));
			assertEquals(2, sent.getInt(2));
			assertEquals(1, sent.getInt(3));
			assertEquals("the reply joins the conversation of the message", received.getLong(0), sent.getLong(4));
			// Dated at sending time, within a minute.
			assertTrue(Math.abs(sent.getLong(5) - System.currentTimeMillis()) < 60000);
		} finally {
			sent.close();
			received.close();
		}
	}

	// ---- the phone and the widget

	private int placeWidget() throws Exception {
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		// The alarms fill the list of the newly configured widget.
		TestHost.fireAlarms();
		return id;
	}

	private static Uri widgetUri(int id) {
		// The widget's row in the app's provider; the tests update its columns directly.
		return Uri.parse("content://org.elvivio.pure_messenger/appwidgets/" + id);
	}

	/** Changes the widget's settings as its configuration screen does, then lets the update run. */
	private void reconfigure(int id, ContentValues settings) throws Exception {
		cr.update(widgetUri(id), settings, null, null);
		TestHost.app().startService(new Intent(TestHost.app(), UpdateService.class)
				.setAction(UpdateService.ACTION_CONFIGURATION_END).setData(widgetUri(id)));
		// The service run applies the new settings; firing the alarms then lists the messages
		// again.
		TestHost.runServices();
		TestHost.fireAlarms();
	}

	/** The broadcast a widget button sends for one message. */
	private static Intent widgetAction(String action, int id, Message msg) {
		// The "/0" suffix and the msgIdKey extra name the message as a widget button's intent
		// does; the receiver finds the message by its id key.
		return new Intent(TestHost.app(), WidgetRequestReceiver.class).setAction(action)
				.setData(Uri.parse(widgetUri(id) + "/0")).putExtra("msgIdKey", msg.getIdKey());
	}

	private static List<Message> listed(int id) {
		List<Message> all = new ArrayList<Message>();
		// Count first, then one lookup per position, which gives the list in the widget's order.
		int n = MessagesListerDb.getMsgCount(TestHost.app(), id);
		for (int i = 0; i < n; i++) {
			all.add(MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, i));
		}
		return all;
	}

	private static String subTypes(List<Message> msgs) {
		List<MsgSubType> types = new ArrayList<MsgSubType>();
		for (Message msg : msgs) {
			types.add(msg.getSubType());
		}
		return types.toString();
	}

	private static String subjects(List<Message> msgs) {
		List<String> subjects = new ArrayList<String>();
		for (Message msg : msgs) {
			subjects.add(msg.getSubject());
		}
		return subjects.toString();
	}

	private long sms(String address, String body, long date, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		// SMS dates are in milliseconds, unlike the MMS ones in mms().
		v.put("date", date);
		v.put("read", read);
		return ContentUris.parseId(cr.insert(Uri.parse("content://sms/inbox"), v));
	}

	/** An inbox MMS: a text part kept inline, one kept in a file, and a picture, each left out when null. */
	private long mms(String from, long date, String text, String fileText, byte[] picture) throws Exception {
		ContentValues v = new ContentValues();
		// MMS dates are stored in seconds, so the milliseconds are lost; the tests compare them
		// with one second of tolerance.
		v.put("date", date / 1000);
		Uri m = cr.insert(Uri.parse("content://mms/inbox"), v);
		ContentValues addr = new ContentValues();
		addr.put("address", from);
		addr.put("type", 137);
		// The sender's row; the listing takes From from it and not from the recipient row added
		// next.
		cr.insert(Uri.withAppendedPath(m, "addr"), addr);
		// a received MMS also lists its recipient, the phone's own number
		addr.put("address", "+33600000000");
		addr.put("type", 151);
		cr.insert(Uri.withAppendedPath(m, "addr"), addr);
		if (text != null) {
			ContentValues part = new ContentValues();
			part.put("ct", "text/plain");
			part.put("text", text);
			cr.insert(Uri.withAppendedPath(m, "part"), part);
		}
		if (fileText != null) {
			filePart(m, "text/plain", fileText.getBytes("UTF-8"));
		}
		if (picture != null) {
			filePart(m, "image/png", picture);
		}
		return ContentUris.parseId(m);
	}

	private void filePart(Uri mms, String type, byte[] content) throws Exception {
		ContentValues part = new ContentValues();
		part.put("ct", type);
		// The part row is inserted first, and its returned URI is then opened to write the
		// content.
		OutputStream out = cr.openOutputStream(cr.insert(Uri.withAppendedPath(mms, "part"), part));
		out.write(content);
		out.close();
	}

	/**
	 * The date is in ms; isNew fills the new column that mark all as read sets to 0.
	 */
	private long call(String number, long date, int type, int isNew) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("date", date);
		v.put("type", type);
		v.put("new", isNew);
		return ContentUris.parseId(cr.insert(CallLogStandIn.CALLS_URI, v));
	}

	/**
	 * Rows of uri matching selection, all rows when it is null; the cursor is closed even when
	 * counting throws.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = cr.query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * A solid-colour PNG of the given size, used as contact photo or MMS picture; e.g. 120x60
	 * checks that the 60x30 thumbnail keeps the 2:1 proportions.
	 */
	private static byte[] png(int color, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String string(int resId) {
		return TestHost.app().getString(resId);
	}

	/**
	 * Concatenates with no separator, so the result equals the typed text only if the parts add
	 * nothing between them.
	 */
	private static String join(List<String> parts) {
		StringBuilder all = new StringBuilder();
		for (String part : parts) {
			all.append(part);
		}
		return all.toString();
	}
}

package org.elvivio.pure_messenger.Providers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.DeletionConfirmationActivity;
import org.elvivio.pure_messenger.MsgList4x3AppWidget;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageActions.MessageActionsActivity;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageWriterActivity;
import org.elvivio.pure_messenger.Prefs.PrefsFacebook;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookMessagesLister;
import org.elvivio.stubs.web.FacebookGraphStandIn;

/**
 * Facebook through the widget: the web refresh (WebUpdateService, FacebookMessagesLister) brings the Graph stand-in's
 * news feed, wall, inbox and notifications into facebook_msgs and onto the widget; the action panel and the writer
 * mark read, delete, like, comment, post on a wall and update the status through FacebookClientHelper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.AndroidHttpRequest.class, instrumentedPackages = "com.facebook")
public class FacebookTest {
	/**
	 * One minute in milliseconds; post and comment dates are built as now minus multiples of it,
	 * e.g. now - 5 * 60 * MIN is five hours back.
	 */
	private static final long MIN = 60 * 1000L;
	private static final long ME = 100, ALICE = 200, BOB = 300;

	/**
	 * The SDK opens every Graph connection in chunked streaming mode. Android's HTTP stack sends a GET all the same;
	 * the JVM's refuses it (it wants a body). This opens the connection as the SDK does, without that mode.
	 */
	@Implements(value = com.facebook.Request.class, isInAndroidSdk = false)
	public static class AndroidHttpRequest {
		@Implementation
		protected static HttpURLConnection createConnection(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// getUserAgent is called by reflection so the header is the one the SDK itself would
			// send.
			connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(com.facebook.Request.class, "getUserAgent"));
			// Locale.toString gives the underscore form, e.g. en_US.
			connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
			return connection;
		}
	}

	/**
	 * Set once per test in setUp; every seeded date is an offset from it, so the assertions can
	 * rebuild the exact formatted dates.
	 */
	private long now;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		// ME is the user the session belongs to: its name is the right side of the wall row's
		// "Alice Doe > Me Myself", and everything written through the app carries its id as
		// "from".
		FacebookGraphStandIn.install(ME, "Me Myself");
		FacebookGraphStandIn.addUser(ALICE, "Alice Doe");
		FacebookGraphStandIn.addUser(BOB, "Bob Roe");
		// the SDK keeps its session and the first test's context (for its token cache) in static fields; the
		// lister its lists: start each test with none, as a new process would
		ReflectionHelpers.setStaticField(com.facebook.Session.class, "activeSession", null);
		ReflectionHelpers.setStaticField(com.facebook.Session.class, "staticContext", null);
		// With both lists empty the lister starts with nothing, so facebook_msgs is the only thing
		// a test carries between refreshes; readAndDeletedStayAcrossRefreshAndRestart clears them
		// again mid-test to act as a new process.
		FacebookMessagesLister.msgList.clear();
		FacebookMessagesLister.currentMsgListId.clear();
		now = System.currentTimeMillis();
	}

	/** Signed in by an older version of the app: its token is still in PrefsFacebook. */
	private static void signInLegacy() {
		PrefsFacebook prefs = new PrefsFacebook(TestHost.app());
		prefs.setToken("legacy-token");
		// The token must be committed for the refresh to find it; the first test then checks it is
		// gone once the session has opened from it.
		prefs.commit();
	}

	/** Signed in through the SDK: its token cache holds a token with these permissions. */
	private static void signInCached(String... permissions) {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "cached-token");
		// Expiry an hour ahead and last refresh now, so the cached token is still valid when the
		// session opens it.
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600 * 1000L);
		TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		// Only the listed permissions are granted; statusUpdateNeedsPublishPermission relies on
		// this to make the writer ask for the publish ones.
		TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
		// The status test calls this a second time to grant the publish permissions before its
		// second attempt.
		new SharedPreferencesTokenCachingStrategy(TestHost.app()).save(token);
	}

	/** Fires the app's alarms (full rebuild, web polling), waits for WebUpdateService's thread, runs what it started. */
	private static void refresh() throws Exception {
		// Firing the alarms starts WebUpdateService's worker thread; the test holds no reference
		// to it, so the scan below finds it by a stack frame in WebUpdateService.run.
		TestHost.fireAlarms();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("org.elvivio.pure_messenger.WebUpdateService") && e.getMethodName().equals("run")) {
					// Waits at most a minute for each matching thread; break only leaves the frame
					// loop, so the remaining threads are still scanned.
					t.join(60000);
					break;
				}
			}
		}
		// Runs the services the worker queued, so the widget is rebuilt from the stored rows
		// before any assertion.
		TestHost.runServices();
	}

	/** facebook_msgs rows by their message id (the last part of the Graph id). */
	private static Map<Long, ContentValues> storedRows() {
		Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
		// Null projection and selection: every column of every row, hidden rows included.
		Cursor c = TestHost.app().getContentResolver().query(AppWidgetDatabase.AppWidgets.CONTENT_FBMSG_URI, null, null, null, null);
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			// Keyed by _id, which holds the message id; msgId turns a Graph id into the same key.
			rows.put(row.getAsLong("_id"), row);
		}
		c.close();
		return rows;
	}

	private static long msgId(String graphId) {
		// Takes what follows the last underscore, e.g. "200_7" gives 7; an id without an
		// underscore is parsed whole, since lastIndexOf returns -1 and substring starts at 0, and
		// a non-numeric tail throws NumberFormatException.
		return Long.parseLong(graphId.substring(graphId.lastIndexOf('_') + 1));
	}

	/**
	 * All texts the widget's view shows, as TestHost joins them; used both in the assertions and
	 * as their failure message.
	 */
	private static String shown(int widgetId) {
		return TestHost.shownTexts(TestHost.widgetView(widgetId));
	}

	/** Taps the action-panel side of the widget row that shows this text; returns the panel it opens. */
	private static MessageActionsActivity openPanel(int widgetId, String text) {
		View widget = TestHost.widgetView(widgetId);
		// Rows widget_list_msg1 to widget_list_msg5 are looked up by resource name, since their
		// ids are built from the index.
		for (int i = 1; i <= 5; i++) {
			View row = widget.findViewById(TestHost.app().getResources().getIdentifier("widget_list_msg" + i, "id", TestHost.app().getPackageName()));
			if (row != null && TestHost.shownTexts(row).contains(text)) {
				// The row's _right part is the one that opens the action panel; idle() lets the
				// click's work complete before the started intent is read.
				widget.findViewById(TestHost.app().getResources().getIdentifier("widget_list_msg" + i + "_right", "id", TestHost.app().getPackageName())).performClick();
				TestHost.idle();
				Intent panel = shadowOf(TestHost.app()).getNextStartedActivity();
				assertEquals(MessageActionsActivity.class.getName(), panel.getComponent().getClassName());
				// The panel is built from the intent the app started, so it gets the same message
				// key the widget row sent.
				return Robolectric.buildActivity(MessageActionsActivity.class, panel).setup().get();
			}
		}
		// Reached when none of rows 1 to 5 shows the text, e.g. for a hidden message; the message
		// lists what is shown instead.
		throw new AssertionError("no widget row shows " + text + ":\n" + shown(widgetId));
	}

	/** Taps the widget's messages button; returns the panel it opens. */
	private static MessageActionsActivity openMessagesPanel(int widgetId) {
		// The messages button is not tied to one message, so its panel offers widget-wide actions
		// such as the status update.
		TestHost.widgetView(widgetId).findViewById(R.id.layout_btn_messages_action).performClick();
		TestHost.idle();
		Intent panel = shadowOf(TestHost.app()).getNextStartedActivity();
		return Robolectric.buildActivity(MessageActionsActivity.class, panel).setup().get();
	}

	/** Picks the panel's row of this label; returns the activity it starts, or null. */
	private static Intent choose(MessageActionsActivity panel, int label) {
		ListView list = panel.getListView();
		String wanted = panel.getString(label);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter row is inflated on a throwaway parent just to read its action_name
			// label, independent of what the ListView has laid out.
			View row = list.getAdapter().getView(i, null, new FrameLayout(panel));
			if (wanted.equals(((TextView) row.findViewById(R.id.action_name)).getText().toString())) {
				// Clicks by position through the ListView's shadow, as a tap on that row would.
				shadowOf(list).performItemClick(i);
				TestHost.idle();
				// Null when the action does its work without starting an activity, as mark as read
				// and like do.
				return shadowOf(TestHost.app()).getNextStartedActivity();
			}
		}
		throw new AssertionError("no panel row " + wanted);
	}

	/** Types the text in the writer the panel started and presses Send; waits until the writer's thread is done. */
	private static MessageWriterActivity write(Intent writer, String text) throws InterruptedException {
		assertEquals(MessageWriterActivity.class.getName(), writer.getComponent().getClassName());
		MessageWriterActivity activity = Robolectric.buildActivity(MessageWriterActivity.class, writer).setup().get();
		// Drains the activities the writer started for result during setup, so the peek after Send
		// only sees one that Send started.
		while (shadowOf(activity).getNextStartedActivityForResult() != null) {
			// the starts before this one
		}
		((TextView) activity.findViewById(R.id.msg_writer_message)).setText(text);
		// Send works on the writer's own thread, so the loop below polls with sleeps instead of
		// idling the main looper.
		activity.findViewById(R.id.msg_writer_send).performClick();
		// The wait ends when the writer finishes, when it starts an activity for result (the SDK
		// login screen when a permission is missing), or after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!activity.isFinishing() && shadowOf(activity).peekNextStartedActivityForResult() == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Runs what the writer's thread posted back to the main thread, such as the sent toast.
		TestHost.idle();
		return activity;
	}

	/**
	 * Must format as the app does for comment dates, so the body assertions can search for the
	 * exact text of, e.g., a comment from 30 minutes back.
	 */
	private static String date(long time) {
		return DateUtils.formatDateTime(TestHost.app(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}

	@Test
	public void webRefreshBringsFeedWallInboxAndNotificationsToTheWidget() throws Exception {
		// Legacy sign-in: the refresh opens the SDK session from the PrefsFacebook token.
		signInLegacy();
		// Four sources: Alice's post on her own wall (news feed) with two comments, her post on
		// ME's wall, Bob's inbox thread and a notification.
		String feed = FacebookGraphStandIn.addPost(ALICE, ALICE, "Alice at the beach", now - 5 * 60 * MIN);
		FacebookGraphStandIn.addComment(feed, BOB, "Nice view", now - 30 * MIN);
		FacebookGraphStandIn.addComment(feed, ME, "Enjoy", now - 20 * MIN);
		String wall = FacebookGraphStandIn.addPost(ALICE, ME, "Happy birthday", now - 8 * MIN);
		String inbox = FacebookGraphStandIn.addInboxThread(BOB, "Dinner", "At eight?", now - 6 * MIN);
		String notif = FacebookGraphStandIn.addNotification(ALICE, "Alice commented on your photo", "http://www.facebook.com/photo.php?fbid=7", now - 4 * MIN);

		int widget = TestHost.placeConfiguredWidget(MsgList4x3AppWidget.class);
		refresh();

		// the legacy token opened the session once and is gone from the prefs
		assertNull(new PrefsFacebook(TestHost.app()).getToken());
		String texts = shown(widget);
		assertTrue(texts, texts.contains("Alice commented on your photo"));
		assertTrue(texts, texts.contains("Dinner"));
		// A wall post shows as poster > wall owner.
		assertTrue(texts, texts.contains("Alice Doe > Me Myself"));
		assertTrue(texts, texts.contains("Alice at the beach"));

		Map<Long, ContentValues> rows = storedRows();
		// One row per post, thread or notification; the comments are folded into their post's body
		// and are not rows of their own.
		assertEquals(4, rows.size());
		ContentValues feedRow = rows.get(msgId(feed));
		assertEquals(TestHost.app().getString(R.string.fb_news_feed), feedRow.getAsString("subject"));
		assertEquals(String.valueOf(ALICE), feedRow.getAsString("from_data"));
		assertEquals(2, (int) feedRow.getAsInteger("comments_count"));
		// comments_url is the mobile story page, built from the poster's id and the message id.
		assertEquals("http://m.facebook.com/story.php?id=" + ALICE + "&story_fbid=" + msgId(feed), feedRow.getAsString("comments_url"));
		assertEquals("http://graph.facebook.com/" + ALICE + "/picture", feedRow.getAsString("contact_picture_url"));
		// The refresh also put the poster's picture into the image cache, keyed by that URL.
		assertNotNull(UpdateService.getImageManager(TestHost.app()).get(feedRow.getAsString("contact_picture_url")));
		// each comment carries its own date, not the post's
		String body = feedRow.getAsString("body");
		assertTrue(body, body.contains("<b>Bob Roe</b> Nice view <small>(" + date(now - 30 * MIN) + ")</small>"));
		assertTrue(body, body.contains("<b>Me Myself</b> Enjoy <small>(" + date(now - 20 * MIN) + ")</small>"));
		// The post is five hours old; its date must not appear among the comment dates.
		assertFalse(body, body.contains(date(now - 5 * 60 * MIN)));
		assertEquals(TestHost.app().getString(R.string.fb_wall), rows.get(msgId(wall)).getAsString("subject"));
		assertEquals("Alice Doe > Me Myself", rows.get(msgId(wall)).getAsString("from_txt"));
		assertEquals(TestHost.app().getString(R.string.fb_inbox), rows.get(msgId(inbox)).getAsString("subject"));
		ContentValues notifRow = rows.get(msgId(notif));
		assertEquals(TestHost.app().getString(R.string.fb_notifications), notifRow.getAsString("subject"));
		// The notification's own link with www replaced by m, the mobile site being used under the
		// default web style.
		assertEquals("http://m.facebook.com/photo.php?fbid=7", notifRow.getAsString("comments_url"));
		// Every new row starts unread and visible.
		for (ContentValues row : rows.values()) {
			assertEquals(1, (int) row.getAsInteger("unread"));
			assertEquals(0, (int) row.getAsInteger("hidden"));
		}
	}

	@Test
	public void prefsChooseWhatTheRefreshFetches() throws Exception {
		signInLegacy();
		PrefsFacebook prefs = new PrefsFacebook(TestHost.app());
		prefs.setRetrieveNewsFeed(false);
		prefs.setRetrieveInbox(false);
		// Web style 1 makes comments_url point at the full site, as the assertions at the end
		// show.
		prefs.setWebStyle(1);
		prefs.commit();
		// feed is Alice on her own wall, seen only through the news feed; wall and link are posts
		// on ME's wall; app is a link post with an application name; the inbox thread is turned
		// off by the prefs.
		String feed = FacebookGraphStandIn.addPost(ALICE, ALICE, "only in the news feed", now - 9 * MIN);
		String wall = FacebookGraphStandIn.addPost(BOB, ME, "on my wall", now - 8 * MIN);
		String app = FacebookGraphStandIn.addLinkPost(ME, ME, "My score", "http://game.example/score", "Game", now - 7 * MIN);
		String link = FacebookGraphStandIn.addLinkPost(ALICE, ME, "A good read", "http://news.example/1", null, now - 5 * MIN);
		String inbox = FacebookGraphStandIn.addInboxThread(BOB, "Dinner", "At eight?", now - 6 * MIN);
		String notif = FacebookGraphStandIn.addNotification(ALICE, "Alice tagged you", "http://www.facebook.com/photo.php?fbid=9", now - 4 * MIN);

		TestHost.placeConfiguredWidget(MsgList4x3AppWidget.class);
		refresh();

		Map<Long, ContentValues> rows = storedRows();
		assertFalse(rows.containsKey(msgId(feed)));
		assertFalse(rows.containsKey(msgId(inbox)));
		// an application's item is shown only when the prefs allow it
		assertFalse(rows.containsKey(msgId(app)));
		// Left: wall, link and the notification.
		assertEquals(3, rows.size());
		assertTrue(rows.get(msgId(link)).getAsString("body").contains("A good read"));
		// the full site: the profile of the wall the post stands on, the notification's own link
		assertEquals("http://www.facebook.com/profile.php?id=" + ME, rows.get(msgId(wall)).getAsString("comments_url"));
		assertEquals("http://www.facebook.com/photo.php?fbid=9", rows.get(msgId(notif)).getAsString("comments_url"));
	}

	@Test
	public void readAndDeletedStayAcrossRefreshAndRestart() throws Exception {
		signInLegacy();
		String first = FacebookGraphStandIn.addPost(ALICE, ALICE, "first post", now - 9 * MIN);
		String second = FacebookGraphStandIn.addPost(BOB, BOB, "second post", now - 8 * MIN);
		int widget = TestHost.placeConfiguredWidget(MsgList4x3AppWidget.class);
		refresh();

		// Mark as read starts no activity; the row's unread column drops to 0 at once.
		choose(openPanel(widget, "first post"), R.string.message_action_mark_as_read);
		assertEquals(0, (int) storedRows().get(msgId(first)).getAsInteger("unread"));
		Intent confirm = choose(openPanel(widget, "second post"), R.string.message_action_delete);
		assertEquals(DeletionConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
		// Confirming hides the row rather than deleting it, so a later refresh cannot bring it
		// back as new.
		Robolectric.buildActivity(DeletionConfirmationActivity.class, confirm).setup().get().findViewById(R.id.common_ok).performClick();
		assertEquals(1, (int) storedRows().get(msgId(second)).getAsInteger("hidden"));

		// a later refresh (the session now comes from the SDK's cache) brings news, keeps what the user did
		String third = FacebookGraphStandIn.addPost(ALICE, ALICE, "third post", now - 1 * MIN);
		// A new comment on the read post checks that a refresh updates its count without making it
		// unread again.
		FacebookGraphStandIn.addComment(first, BOB, "a comment", now);
		refresh();
		Map<Long, ContentValues> rows = storedRows();
		// first, second (still stored, but hidden) and third.
		assertEquals(3, rows.size());
		assertEquals(0, (int) rows.get(msgId(first)).getAsInteger("unread"));
		assertEquals(1, (int) rows.get(msgId(first)).getAsInteger("comments_count"));
		assertEquals(1, (int) rows.get(msgId(second)).getAsInteger("hidden"));
		assertEquals(1, (int) rows.get(msgId(third)).getAsInteger("unread"));
		String texts = shown(widget);
		assertTrue(texts, texts.contains("third post") && texts.contains("first post"));
		assertFalse(texts, texts.contains("second post"));

		// a new process reads the messages back from facebook_msgs
		FacebookMessagesLister.msgList.clear();
		FacebookMessagesLister.currentMsgListId.clear();
		// Rebuilds the widget for the Facebook type from the database alone, the lister's lists
		// being empty.
		TestHost.app().startService(new Intent(TestHost.app(), UpdateService.class).setAction(UpdateService.ACTION_DATABASE_CHANGE)
				.setType(Message.MsgType.FACEBOOK.toString()));
		TestHost.runServices();
		// The rebuilt widget shows exactly what it showed before the restart.
		assertEquals(texts, shown(widget));
		// and the post keeps its Graph id: a like reaches it
		choose(openPanel(widget, "third post"), R.string.message_action_fb_like_this);
		assertEquals(1, FacebookGraphStandIn.get(third).getInt("likes"));
	}

	@Test
	public void likeCommentAndWallPostReachTheGraph() throws Exception {
		signInLegacy();
		String post = FacebookGraphStandIn.addPost(ALICE, ALICE, "Alice at the beach", now - 5 * MIN);
		int widget = TestHost.placeConfiguredWidget(MsgList4x3AppWidget.class);
		refresh();

		choose(openPanel(widget, "Alice at the beach"), R.string.message_action_fb_like_this);
		assertEquals(1, FacebookGraphStandIn.get(post).getInt("likes"));

		// Comment opens the writer; its text lands in the post's comments data with ME as author.
		write(choose(openPanel(widget, "Alice at the beach"), R.string.message_action_fb_comment_this), "Lucky you");
		JSONArray comments = FacebookGraphStandIn.get(post).getJSONObject("comments").getJSONArray("data");
		assertEquals(1, comments.length());
		assertEquals("Lucky you", comments.getJSONObject(0).getString("message"));
		assertEquals(String.valueOf(ME), comments.getJSONObject(0).getJSONObject("from").getString("id"));

		write(choose(openPanel(widget, "Alice at the beach"), R.string.message_action_fb_post_wall), "See you soon");
		List<JSONObject> onAliceWall = FacebookGraphStandIn.wall(ALICE);
		// Alice's wall now holds her original post first and the new one second.
		assertEquals(2, onAliceWall.size());
		assertEquals("See you soon", onAliceWall.get(1).getString("message"));
		assertEquals(String.valueOf(ME), onAliceWall.get(1).getJSONObject("from").getString("id"));
		// The writer toasts common_sent after a successful post.
		assertEquals(TestHost.app().getString(R.string.common_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusUpdateNeedsPublishPermission() throws Exception {
		// Only read_stream: enough to list messages, not to publish.
		signInCached("read_stream");
		int widget = TestHost.placeConfiguredWidget(MsgList4x3AppWidget.class);
		// Facebook is ticked in the configuration
		ContentValues enable = new ContentValues();
		enable.put("enable_facebook", 1);
		// The widget row is updated directly, as saving the configuration would.
		TestHost.app().getContentResolver().update(ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, widget), enable, null, null);

		// without the publish permissions the writer asks for them (the SDK's login screen) and sends nothing yet
		MessageWriterActivity writer = write(choose(openMessagesPanel(widget), R.string.message_action_fb_update_status), "Off to work");
		Intent login = shadowOf(writer).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(writer.isFinishing());
		assertTrue(FacebookGraphStandIn.wall(ME).isEmpty());

		// Publish permissions cached before the new panel and writer are built, so the second
		// attempt can post.
		signInCached("read_stream", "publish_stream", "publish_actions", "manage_notifications");
		write(choose(openMessagesPanel(widget), R.string.message_action_fb_update_status), "Off to work");
		// Exactly one status on ME's wall: the first attempt sent nothing.
		List<JSONObject> mine = FacebookGraphStandIn.wall(ME);
		assertEquals(1, mine.size());
		assertEquals("Off to work", mine.get(0).getString("message"));
	}
}

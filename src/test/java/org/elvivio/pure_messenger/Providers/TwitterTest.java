/*
 * Runs the Twitter provider end to end under Robolectric. Each test signs in by writing tokens
 * into the static Application preferences and seeds TwitterStandIn with tweets and DMs. It then
 * places a list widget through ConfigureActivity and waits for the background web fetch before
 * checking what the widget shows, what the store holds or what TwitterStandIn received. Widget
 * actions go through WidgetRequestReceiver broadcasts and sending goes through
 * MessageWriterActivity, so each assertion follows the app's own path. The helpers keep the needed
 * order: save the configuration, idle the looper, run the started services, then refresh, which
 * waits for any WebUpdateService thread both before and after firing the alarms.
 */
package org.elvivio.pure_messenger.Providers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.ConfigureActivity;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.MsgList4x4AppWidget;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.pure_messenger.WidgetRequestReceiver;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.MessageActions.MessageActionsList.ActionType;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageWriterActivity;
import org.elvivio.pure_messenger.Providers.Twitter.Application;
import org.elvivio.pure_messenger.Providers.Twitter.Preferences;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterApi;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterDb;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterLoginActivity;
import org.elvivio.stubs.web.TwitterStandIn;

/**
 * Twitter through the app's own paths: the web fetch (WebUpdateService) into the widget list, mark as read and delete
 * from the widget, status updates and DMs from the writer, and the sign-in from the configuration screen. Twitter is
 * the stand-in on api.twitter.com.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	/**
	 * Both are milliseconds, so seeded times sit relative to now; now - 5 * MIN is five minutes
	 * earlier.
	 */
	private static final long MIN = 60 * 1000L;
	private static final long DAY = 24 * 60 * MIN;

	/**
	 * Captured once in setUp; every seeded time counts back from it, so the order between items is
	 * fixed however long the test runs.
	 */
	private long now;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		TwitterStandIn.install();
		// Reset after install clears items and tokens an earlier test left behind; registerApp
		// then accepts the app's consumer key and secret, which signIn and the login flow both
		// rely on.
		TwitterStandIn.reset();
		TwitterStandIn.registerApp(TwitterApi.CONSUMER_KEY, TwitterApi.CONSUMER_SECRET);
		now = System.currentTimeMillis();
	}

	@Test
	public void fetchedTweetsAndDmsReachTheWidgetList() throws Exception {
		signIn("me");
		// The & and angle brackets must reach the widget exactly as typed, as the contains check
		// on the same text asserts.
		TwitterStandIn.Status tweet = TwitterStandIn.addTweet("bob", "fish & <chips>", now - 5 * MIN);
		TwitterStandIn.addDm("carol", "me", "secret plan", now - 4 * MIN);
		TwitterStandIn.addDm("me", "dave", "my answer", now - 3 * MIN);

		int id = placeTwitterWidget();

		String shown = TestHost.shownTexts(TestHost.widgetView(id));
		// Three items were seeded, so the count after the slash is 3; a star before a sender marks
		// an unread item.
		assertTrue(shown, shown.startsWith("1/3 "));
		assertTrue(shown, shown.contains("★ bob\n"));
		assertTrue(shown, shown.contains("fish & <chips>\n"));
		assertTrue(shown, shown.contains("★ carol\n"));
		assertTrue(shown, shown.contains("secret plan\n"));
		// a sent DM is listed under its recipient
		assertTrue(shown, shown.contains("dave\n"));
		assertTrue(shown, shown.contains("my answer\n"));

		Message msg = widgetMessage(id, "bob");
		assertEquals(tweet.id, msg.getId());
		assertEquals(Message.MsgSubType.TWITTER_TWEET, msg.getSubType());
		assertEquals(Message.MsgSubType.TWITTER_DM, widgetMessage(id, "carol").getSubType());
		// The fetch downloads senders' profile images, so the image manager already holds bob's
		// under the address TwitterStandIn gave him.
		assertNotNull(UpdateService.getImageManager(TestHost.app()).get(tweet.user.profileImageUrl()));
	}

	@Test
	public void fetchFollowsTheTwitterSettings() throws Exception {
		signIn("me");
		TwitterStandIn.addTweet("bob", "plain tweet", now - 6 * MIN);
		TwitterStandIn.Status news = TwitterStandIn.addTweet("dave", "original news", now - 5 * MIN);
		TwitterStandIn.addRetweet("bob", news, now - 4 * MIN);
		TwitterStandIn.addTweet("carol", "hey @me", now - 3 * MIN);
		TwitterStandIn.addDm("carol", "me", "dm text", now - 2 * MIN);
		// Twenty days old, so the fetch leaves it out, as the final check on "stale" asserts.
		TwitterStandIn.addTweet("erin", "stale tweet", now - 20 * DAY);

		// mentions only
		int id = placeTwitterWidget(R.id.conf_tw_show_tweets, R.id.conf_tw_show_dm);
		// Unchecking tweets and DMs, which are on by default, leaves only the mention, so the
		// count is 1/1.
		String shown = TestHost.shownTexts(TestHost.widgetView(id));
		assertTrue(shown, shown.startsWith("1/1 "));
		assertTrue(shown, shown.contains("hey @me\n"));

		// then the timeline and DMs too, without retweets
		ActivityController<ConfigureActivity> conf = configure(id);
		// Each click toggles a box: tweets and DMs go back on and retweets go off. The expected
		// four are the plain tweet, the original news, the mention and the DM; neither the retweet
		// nor the stale tweet appears.
		click(conf, R.id.conf_tw_show_tweets, R.id.conf_tw_show_dm, R.id.conf_tw_show_retweets);
		conf.get().findViewById(R.id.conf_save_and_exit).performClick();
		// Saving stores the new settings; refresh then fetches again with them.
		refresh();
		shown = TestHost.shownTexts(TestHost.widgetView(id));
		assertTrue(shown, shown.startsWith("1/4 "));
		assertTrue(shown, shown.contains("dm text\n") && shown.contains("plain tweet\n") && shown.contains("original news\n"));
		assertFalse(shown, shown.contains("RT @dave"));
		assertFalse(shown, shown.contains("stale"));
	}

	@Test
	public void markAsReadAndDeleteChangeTheStore() throws Exception {
		signIn("me");
		TwitterStandIn.Status tweet = TwitterStandIn.addTweet("bob", "read me", now - 5 * MIN);
		TwitterStandIn.DirectMessage dm = TwitterStandIn.addDm("carol", "me", "delete me", now - 4 * MIN);
		TwitterStandIn.Status later = TwitterStandIn.addTweet("erin", "gone later", now - 3 * MIN);
		// The confirm-important-action box is toggled from its default before saving; the delete
		// request below is then expected to hide the DM at once.
		int id = placeTwitterWidget(R.id.conf_should_confirm_important_action);

		widgetRequest(id, "bob", WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_READ);
		widgetRequest(id, "carol", WidgetRequestReceiver.BROADCASTED_ACTION_DELETE);
		// storeFlag returns -1 for a missing row, so 0 and 1 also prove that both rows still exist
		// after mark as read and delete.
		assertEquals(0, storeFlag(TwitterDb.TABLE_TWEETS, tweet.id, TwitterDb.UNREAD));
		assertEquals(1, storeFlag(TwitterDb.TABLE_DMS, dm.id, TwitterDb.HIDDEN));

		// the next fetch keeps those flags, and the widget follows the store
		refresh();
		assertEquals(0, storeFlag(TwitterDb.TABLE_TWEETS, tweet.id, TwitterDb.UNREAD));
		assertEquals(1, storeFlag(TwitterDb.TABLE_DMS, dm.id, TwitterDb.HIDDEN));
		String shown = TestHost.shownTexts(TestHost.widgetView(id));
		// "\nbob\n" with no star shows bob's tweet is now read, while erin keeps the star.
		assertTrue(shown, shown.contains("\nbob\n") && shown.contains("★ erin\n"));
		assertFalse(shown, shown.contains("delete me"));

		// an item the store no longer has (no row changed) leaves the widget's list
		Application.mDb.getWritableDatabase().delete(TwitterDb.TABLE_TWEETS, TwitterDb.ID + " = ?", new String[] { Long.toString(later.id) });
		widgetRequest(id, "erin", WidgetRequestReceiver.BROADCASTED_ACTION_MARK_AS_READ);
		assertNull(widgetMessage(id, "erin"));
	}

	@Test
	public void writerSendsStatusUpdatesAndDms() throws Exception {
		signIn("me");
		TwitterStandIn.addTweet("bob", "lunch at noon?", now - 5 * MIN);
		int id = placeTwitterWidget();
		// A successful send ends with a toast of this resource string.
		String sent = TestHost.app().getString(R.string.common_sent);

		write(id, ActionType.ACTION_TW_UPDATE_STATUS, "going out");
		assertEquals(sent, ShadowToast.getTextOfLatestToast());
		// Reply and DM act on the message at position 0, bob's tweet. The reply's "@bob " is
		// prefilled before the typed "yes", giving "@bob yes", and the DM goes to bob.
		write(id, ActionType.ACTION_TW_REPLY, "yes");
		write(id, ActionType.ACTION_TW_DIRECT_MESSAGE, "at the usual place");
		assertEquals(sent, ShadowToast.getTextOfLatestToast());

		// Index 0 is bob's seeded tweet; 1 and 2 are the posted update and the reply, in the order
		// they were sent.
		List<TwitterStandIn.Status> statuses = TwitterStandIn.statuses();
		assertEquals(3, statuses.size());
		assertEquals("me", statuses.get(1).user.screenName);
		assertEquals("going out", statuses.get(1).text);
		assertEquals("@bob yes", statuses.get(2).text);
		List<TwitterStandIn.DirectMessage> dms = TwitterStandIn.directMessages();
		assertEquals(1, dms.size());
		assertEquals("me", dms.get(0).sender.screenName);
		assertEquals("bob", dms.get(0).recipient.screenName);
		assertEquals("at the usual place", dms.get(0).text);

		// Twitter refuses a status over 140 characters: nothing is posted and the writer says so
		write(id, ActionType.ACTION_TW_UPDATE_STATUS, new String(new char[141]).replace('\0', 'x'));
		assertEquals(TestHost.app().getString(R.string.widget_toast_message_send_failure), ShadowToast.getTextOfLatestToast());
		assertEquals(3, TwitterStandIn.statuses().size());
	}

	@Test
	public void signInStoresTokenAndSecret() throws Exception {
		ActivityController<ConfigureActivity> conf = TestHost.placeWidget(MsgList4x4AppWidget.class);
		click(conf, R.id.conf_twitter_enable);
		// Enabling Twitter starts TwitterLoginActivity for a result. The same intent builds the
		// login activity and later carries its result back to ConfigureActivity.
		Intent request = shadowOf(conf.get()).getNextStartedActivityForResult().intent;
		ActivityController<TwitterLoginActivity> login = Robolectric.buildActivity(TwitterLoginActivity.class, request).setup();
		WebView web = login.get().findViewById(R.id.webview);
		String page = signInPage(web);

		// authorize answers the sign-in page as alice and returns the callback address. The
		// WebViewClient must claim it by returning true and then finish the login.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterStandIn.authorize(page, "alice")));
		ShadowActivity result = finished(login.get());
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		// Hands the login's outcome to ConfigureActivity, which then shows the checkbox checked.
		shadowOf(conf.get()).receiveResult(request, result.getResultCode(), result.getResultIntent());
		assertTrue(((CheckBox) conf.get().findViewById(R.id.conf_twitter_enable)).isChecked());

		// the stored token and secret sign alice's requests
		new TwitterApi(new Preferences(TestHost.app())).update("signed in");
		TwitterStandIn.Status status = TwitterStandIn.statuses().get(0);
		assertEquals("alice", status.user.screenName);
		assertEquals("signed in", status.text);
	}

	@Test
	public void signInLeftOrDeniedStoresNothing() throws Exception {
		ActivityController<ConfigureActivity> conf = TestHost.placeWidget(MsgList4x4AppWidget.class);
		CheckBox enable = conf.get().findViewById(R.id.conf_twitter_enable);

		// left with the finish button
		click(conf, R.id.conf_twitter_enable);
		Intent request = shadowOf(conf.get()).getNextStartedActivityForResult().intent;
		ActivityController<TwitterLoginActivity> login = Robolectric.buildActivity(TwitterLoginActivity.class, request).setup();
		signInPage(login.get().findViewById(R.id.webview));
		login.get().findViewById(R.id.finish_button).performClick();
		ShadowActivity result = finished(login.get());
		assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
		shadowOf(conf.get()).receiveResult(request, result.getResultCode(), result.getResultIntent());
		// A cancelled result leaves Twitter unchecked.
		assertFalse(enable.isChecked());

		// denied on Twitter's sign-in page
		click(conf, R.id.conf_twitter_enable);
		request = shadowOf(conf.get()).getNextStartedActivityForResult().intent;
		login = Robolectric.buildActivity(TwitterLoginActivity.class, request).setup();
		WebView web = login.get().findViewById(R.id.webview);
		// deny returns where the page's Cancel leads. It must start with the callback URL for the
		// WebViewClient to intercept it.
		String denied = deny(signInPage(web));
		assertTrue(denied, denied.startsWith(TwitterApi.CALLBACK_URL));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, denied));
		result = finished(login.get());
		assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
		// Empty token and secret show that the denial stored nothing.
		assertEquals("", Application.mPrefs.getToken());
		assertEquals("", Application.mPrefs.getTokenSecret());
	}

	// ---- helpers ----

	private static void signIn(String screenName) {
		// accessToken issues a pair for that screen name under the app's consumer key: index 0 is
		// the token and index 1 is the secret.
		String[] token = TwitterStandIn.accessToken(TwitterApi.CONSUMER_KEY, screenName);
		// Called first so that Application's static mPrefs is set up before it is written below.
		Application.getInstance(TestHost.app());
		Application.mPrefs.setToken(token[0]);
		Application.mPrefs.setTokenSecret(token[1]);
		// Committed so that Preferences created later, and the fetch, read the token.
		Application.mPrefs.commit();
	}

	/** Places a list widget (Twitter is on by default once signed in), toggling these checkboxes first, and lets it fetch. */
	private static int placeTwitterWidget(int... toggle) throws Exception {
		ActivityController<ConfigureActivity> conf = TestHost.placeWidget(MsgList4x4AppWidget.class);
		click(conf, toggle);
		conf.get().findViewById(R.id.conf_save_and_exit).performClick();
		// Idling runs the work the save posted. runServices starts the services it queued, and
		// refresh waits for the fetch they begin.
		TestHost.idle();
		TestHost.runServices();
		refresh();
		// The widget id comes from the configure intent that TestHost.placeWidget built; it is 0
		// if absent.
		return conf.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}

	/**
	 * Reopens ConfigureActivity for an existing widget id through the full activity lifecycle, so
	 * its checkboxes show the saved settings.
	 */
	private static ActivityController<ConfigureActivity> configure(int id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(TestHost.app(), ConfigureActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
	}

	/**
	 * Clicks the views in the given order, then idles once so the work the handlers posted runs;
	 * with no ids it only idles.
	 */
	private static void click(ActivityController<? extends Activity> activity, int... ids) {
		for (int viewId : ids) {
			activity.get().findViewById(viewId).performClick();
		}
		TestHost.idle();
	}

	/** Fires the app's alarms (rebuild, web polling) and waits for the web fetch and the rebuild it announces. */
	private static void refresh() throws Exception {
		// The first wait lets a fetch already running end before the alarms fire. The second wait
		// collects the fetch the alarms start and the services that fetch queues.
		finishWebUpdate();
		TestHost.fireAlarms();
		finishWebUpdate();
	}

	/** WebUpdateService fetches on its own thread after its widget loop: waits for it, then runs the services it started. */
	private static void finishWebUpdate() throws InterruptedException {
		// Finds WebUpdateService by scanning every thread's stack for its run method. The break
		// leaves only the inner loop, and the outer loop repeats until one whole pass finds none,
		// because a finishing fetch may start another. Each join waits at most 60 seconds.
		boolean found;
		do {
			Thread.sleep(50);
			found = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().equals("org.elvivio.pure_messenger.WebUpdateService") && e.getMethodName().equals("run")) {
						t.join(60000);
						found = true;
						break;
					}
				}
			}
		} while (found);
		// Runs the services the fetch queued, such as the rebuild it announces.
		TestHost.runServices();
	}

	private static Uri widgetUri(int id) {
		return Uri.withAppendedPath(AppWidgetDatabase.AppWidgets.CONTENT_URI, Integer.toString(id));
	}

	/**
	 * Returns the first widget position whose sender text equals from, scanning 0 up to the count,
	 * or -1 when none matches.
	 */
	private static int position(int id, String from) {
		for (int pos = 0; pos < MessagesListerDb.getMsgCount(TestHost.app(), id); pos++) {
			Message msg = MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, pos);
			if (msg != null && from.equals(msg.getFromText())) {
				return pos;
			}
		}
		return -1;
	}

	private static Message widgetMessage(int id, String from) {
		int pos = position(id, from);
		// Null when the sender is not listed, which is how the erin check sees the removal.
		return pos < 0 ? null : MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, pos);
	}

	/** The request the action panel sends to WidgetRequestReceiver for the message from that sender. */
	private static void widgetRequest(int id, String from, String action) throws Exception {
		int pos = position(id, from);
		// The data is the widget's row URI plus the position, and msgIdKey names the message, the
		// same pair the action panel sends.
		TestHost.app().sendBroadcast(new Intent(TestHost.app(), WidgetRequestReceiver.class).setAction(action)
				.setData(Uri.withAppendedPath(widgetUri(id), Integer.toString(pos)))
				.putExtra("msgIdKey", MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, pos).getIdKey()));
		TestHost.idle();
		TestHost.runServices();
	}

	/**
	 * Reads one integer column of the row with that ID, or -1 when no row matches; the cursor is
	 * closed either way.
	 */
	private static int storeFlag(String table, long id, String column) {
		Cursor c = Application.mDb.getReadableDatabase().query(table, new String[] { column }, TwitterDb.ID + " = ?",
				new String[] { Long.toString(id) }, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/** The writer as the action panel starts it on the first message, with text typed after what it prefills, then Send. */
	private static void write(int id, ActionType action, String text) throws Exception {
		// Always takes position 0, so replies and DMs address whoever is listed first.
		Message msg = MessagesListerDb.getMsgFromMsgPosition(TestHost.app(), id, 0);
		Intent intent = new Intent(TestHost.app(), MessageWriterActivity.class).setAction(action.name())
				.setData(Uri.withAppendedPath(widgetUri(id), "0")).putExtra("msgIdKey", msg.getIdKey())
				.putExtra("msgType", MsgType.TWITTER);
		MessageWriterActivity writer = Robolectric.buildActivity(MessageWriterActivity.class, intent).setup().get();
		((EditText) writer.findViewById(R.id.msg_writer_message)).append(text);
		writer.findViewById(R.id.msg_writer_send).performClick();
		// Waits until the writer finishes after Send, so the toast and the post are done before
		// the assertions.
		finished(writer);
	}

	/** Waits (running the main looper) until the login activity has loaded the sign-in page; returns its address. */
	private static String signInPage(final WebView web) throws Exception {
		// Polls the WebView's last loaded address; null means nothing has loaded yet, so await
		// keeps waiting.
		String url = await(new Callable<String>() {
			public String call() {
				return shadowOf(web).getLastLoadedUrl();
			}
		});
		assertTrue(url, url.startsWith(TwitterApi.AUTHORIZE_URL));
		return url;
	}

	/** Presses Cancel on the stand-in's sign-in page; returns the address it leads to. */
	private static String deny(String page) throws Exception {
		// The request token is taken from the page address and posted back with deny=Cancel.
		String token = Uri.parse(page).getQueryParameter("oauth_token");
		HttpURLConnection conn = (HttpURLConnection) new URL("https://api.twitter.com/oauth/authorize").openConnection();
		// Redirects stay off so the 302 and its Location header remain readable instead of being
		// followed.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.getOutputStream().write(("oauth_token=" + Uri.encode(token) + "&deny=Cancel").getBytes(StandardCharsets.UTF_8));
		assertEquals(302, conn.getResponseCode());
		return conn.getHeaderField("Location");
	}

	private static ShadowActivity finished(final Activity activity) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// null while not finishing keeps await polling.
				return activity.isFinishing() ? Boolean.TRUE : null;
			}
		});
		// Idling after finishing lets the result code and intent be set before the shadow is read.
		TestHost.idle();
		return shadowOf(activity);
	}

	/**
	 * Calls what until it returns non-null, sleeping 20 ms and idling the main looper between
	 * tries so posted work can progress. It fails with "timed out" after 30 seconds.
	 */
	private static <T> T await(Callable<T> what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		T value;
		while ((value = what.call()) == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			TestHost.idle();
		}
		return value;
	}
}

package org.elvivio.pure_messenger.Providers;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.elvivio.pure_messenger.MsgList4x2AppWidget;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.pure_messenger.Prefs.PrefsFacebook;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookMessagesLister;
import org.elvivio.stubs.web.FacebookGraphStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.AndroidHttpRequest.class, instrumentedPackages = "com.facebook")
public class FacebookTest {
	/**
	 * The SDK opens every Graph connection in chunked streaming mode. Android's HTTP stack sends a GET so all the same,
	 * the JVM's refuses it (it wants a body). This opens the connection as the SDK does, without that mode.
	 */
	@Implements(value = com.facebook.Request.class, isInAndroidSdk = false)
	public static class AndroidHttpRequest {
		@Implementation
		protected static HttpURLConnection createConnection(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(com.facebook.Request.class, "getUserAgent"));
			connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
			return connection;
		}
	}

	private static final long MIN = 60 * 1000L;

	@Before
	public void setUp() throws Exception {
		TestHost.install();
		FacebookGraphStandIn.install(100, "Me Myself");
		FacebookGraphStandIn.addUser(200, "Alice Doe");
	}

	private static void finishWebUpdate() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("org.elvivio.pure_messenger.WebUpdateService") && e.getMethodName().equals("run")) {
					t.join(60000);
					break;
				}
			}
		}
		TestHost.runServices();
	}

	@Test
	public void explore() throws Exception {
		long now = System.currentTimeMillis();
		PrefsFacebook prefs = new PrefsFacebook(TestHost.app());
		prefs.setToken("legacy-token");
		prefs.commit();
		FacebookGraphStandIn.addPost(200, 200, "alice feed post", now - 10 * MIN);
		FacebookGraphStandIn.addPost(200, 100, "alice on my wall", now - 8 * MIN);
		FacebookGraphStandIn.addInboxThread(200, "Hello", "inbox text", now - 6 * MIN);
		FacebookGraphStandIn.addNotification(200, "Alice likes your post", "http://www.facebook.com/x", now - 4 * MIN);
		new org.elvivio.pure_messenger.Providers.Facebook.FacebookClientHelper(TestHost.app());
		com.facebook.Response r = com.facebook.Request.newGraphPathRequest(com.facebook.Session.getActiveSession(), "me/home", null).executeAndWait();
		System.out.println("RESP " + r + " err=" + r.getError());
		if (r.getError() != null && r.getError().getException() != null) r.getError().getException().printStackTrace(System.out);
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		finishWebUpdate();
		TestHost.fireAlarms();
		finishWebUpdate();
		System.out.println("MSGLIST " + FacebookMessagesLister.msgList.size());
		System.out.println("TEXTS:\n" + TestHost.shownTexts(TestHost.widgetView(id)));
	}
}

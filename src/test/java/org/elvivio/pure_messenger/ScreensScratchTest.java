package org.elvivio.pure_messenger;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.pure_messenger.MessageActions.MessageActionsActivity;
import org.elvivio.stubs.gmail.GmailProviderStandIn;
import org.elvivio.stubs.phone.TelephonyStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreensScratchTest {
	@Test
	public void explore() throws Exception {
		TestHost.install();
		TelephonyStandIn.register();
		GmailProviderStandIn gmail = GmailProviderStandIn.register();
		shadowOf(AccountManager.get(TestHost.app())).addAccount(new Account("me@gmail.com", "com.google"));
		ContentResolver cr = TestHost.app().getContentResolver();
		long now = System.currentTimeMillis();
		long gid = gmail.addMessage("me@gmail.com", 0, "\"Ann\" <ann@example.com>", "me@gmail.com", "bob@example.com", "Hello", "<p>Hi <b>there</b></p>", now - 1000, new String[] {"a.pdf"}, "^i", "^u");
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		Uri w = Uri.parse("content://org.elvivio.pure_messenger/appwidgets/" + id);
		ContentValues cv = new ContentValues();
		cv.put("enable_gmail", 1); cv.put("archive_instead_of_delete", 1);
		System.out.println("UPD " + cr.update(w, cv, null, null));
		TestHost.app().startService(new Intent(TestHost.app(), UpdateService.class).setAction("org.elvivio.pure_messenger.ACTION_CONFIGURATION_END").setData(w));
		TestHost.runServices();
		TestHost.fireAlarms();
		System.out.println("KEYS " + MessagesListerDb.getKeys(TestHost.app(), id, null, true, false));
		Activity a;
		while ((a = null) == null && shadowOf(TestHost.app()).getNextStartedActivity() != null) {}
		View v = TestHost.widgetView(id);
		v.findViewById(R.id.widget_list_msg1_center).performClick(); TestHost.idle();
		Intent vi = shadowOf(TestHost.app()).getNextStartedActivity();
		System.out.println("VI " + vi + " " + vi.getExtras());
		MessageViewerActivity mva = Robolectric.buildActivity(MessageViewerActivity.class, vi).setup().get();
		WebView wv = mva.findViewById(R.id.message_content);
		System.out.println("WEB " + shadowOf(wv).getLastLoadDataWithBaseURL().data);
		System.out.println("TEXTS " + TestHost.shownTexts(mva.getWindow().getDecorView()));
		v.findViewById(R.id.widget_list_msg1_right).performClick(); TestHost.idle();
		Intent pi = shadowOf(TestHost.app()).getNextStartedActivity();
		System.out.println("PI " + pi + " " + pi.getExtras());
		MessageActionsActivity maa = Robolectric.buildActivity(MessageActionsActivity.class, pi).setup().get();
		ListView lv = maa.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("ROW " + lv.getAdapter().getItem(i));
		System.out.println("LABELS " + gmail.getLabels(gid));
	}
}

/*
 * Renders one widget the way a launcher would and reports on it as a runnable demo, not an
 * assertion test. start picks the provider class from the widget property and enables it if its
 * size is hidden. It then installs the test host, fills the phone's providers with sample
 * messages, places the widget with its default configuration and fires pending alarms so the
 * widget gets filled. show prints the widget's texts, adding the scrollable rows for list widgets,
 * and savePicture draws the result to a PNG. tap optionally clicks one named view and prints
 * either the activity it opened or the refreshed widget. The phone data is set up before the
 * widget is placed.
 */
package org.elvivio.pure_messenger;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.elvivio.WidgetSizesHider.WidgetSizeHiderActivity;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.stubs.email.AquaMailStandIn;
import org.elvivio.stubs.gmail.GmailProviderStandIn;
import org.elvivio.stubs.phone.CallLogStandIn;
import org.elvivio.stubs.phone.ContactsStandIn;
import org.elvivio.stubs.phone.TelephonyStandIn;
import org.elvivio.stubs.web.DownloadsStandIn;
import org.elvivio.stubs.web.SkinsStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The start: plays the home screen. It sets up the phone (permissions, the stand-ins of stubs/ with a few messages of
 * each kind), places a widget of the provider named by -Dwidget as a launcher does, saves its default configuration,
 * lets the services run, then prints what the widget shows and saves a picture of it to target/home-screen.png.
 * -Dclick=<view id name> then taps that view of the widget and prints what it started or how the widget changed.
 *
 *   mvn -q test -Dtest=HomeScreen -Dwidget=MsgList4x2AppWidget [-Dclick=layout_btn_next2_msg]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.LauncherWidgets.class)
public class HomeScreen {
	/**
	 * One minute in milliseconds, used to date the sample items relative to now.
	 */
	private static final long MINUTE = 60 * 1000L;

	@Test
	public void start() throws Exception {
		String widget = System.getProperty("widget", "MsgList4x2AppWidget");
		String click = System.getProperty("click", "");
		// The widget name is resolved as a class in this test's package; an unknown name fails
		// with ClassNotFoundException.
		Class<?> provider = Class.forName(getClass().getPackage().getName() + "." + widget);
		ComponentName component = new ComponentName(TestHost.app(), provider);
		PackageManager pm = TestHost.app().getPackageManager();
		// Enables the provider only when its manifest entry is disabled and nothing has enabled it
		// at run time; MATCH_DISABLED_COMPONENTS lets getReceiverInfo find the entry even while it
		// is disabled.
		if (!pm.getReceiverInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled
				&& pm.getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			// the 5x5 sizes are hidden on a phone-sized screen: the configuration's widget sizes screen shows them
			System.out.println("== " + widget + " is hidden on this screen size; showing it as the widget sizes screen does");
			WidgetSizeHiderActivity.enableWidgets(TestHost.app(), new Class[] { provider });
		}
		TestHost.install();
		setUpPhone();

		// Returns the new widget id; fireAlarms then runs the scheduled updates that fill the
		// widget before it is read.
		int id = TestHost.placeConfiguredWidget(provider);
		TestHost.fireAlarms();
		System.out.println("== " + widget + " (widget " + id + ")");
		View shown = show(id);
		// The picture goes to the folder in the buildDirectory property, target by default.
		savePicture(shown, new File(System.getProperty("buildDirectory", "target"), "home-screen.png"));

		if (!click.isEmpty()) {
			tap(id, shown, click);
		}
	}

	/** The phone: a contact, SMS and MMS, calls, a Gmail account with mail, AquaMail with mail, the web. */
	private static void setUpPhone() throws Exception {
		ContentResolver cr = TestHost.app().getContentResolver();
		// All sample dates count back from this single instant, so the items are 5 to 50 minutes
		// old and always list in the same order.
		long now = System.currentTimeMillis();
		TelephonyStandIn.register();
		CallLogStandIn.register();
		ContactsStandIn.register();
		ContactsStandIn.addContact(cr, "Ann Smith", "+33612345678", "ann@example.com", null);

		ContentValues sms = new ContentValues();
		sms.put("address", "+33612345678");
		sms.put("body", "Are we still on for lunch?");
		sms.put("date", now - 5 * MINUTE);
		cr.insert(Uri.parse("content://sms/inbox"), sms);
		// The same values object is reused: address, body and date are overwritten and read=1 is
		// added, so the first SMS carries no read column and the second is read.
		sms.put("address", "+33698765432");
		sms.put("body", "Your parcel is on its way");
		sms.put("date", now - 50 * MINUTE);
		sms.put("read", 1);
		cr.insert(Uri.parse("content://sms/inbox"), sms);
		ContentValues mms = new ContentValues();
		// MMS dates are stored in seconds, not milliseconds: now minus 20 minutes, divided by
		// 1000.
		mms.put("date", (now - 20 * MINUTE) / 1000);
		// The MMS's own uri is kept so that its address row and text part can be added under its
		// addr and part sub-paths.
		Uri m = cr.insert(Uri.parse("content://mms/inbox"), mms);
		ContentValues from = new ContentValues();
		from.put("address", "+33612345678");
		from.put("type", 137);
		cr.insert(Uri.withAppendedPath(m, "addr"), from);
		ContentValues text = new ContentValues();
		text.put("ct", "text/plain");
		text.put("text", "Photos from Sunday");
		cr.insert(Uri.withAppendedPath(m, "part"), text);

		ContentValues call = new ContentValues();
		call.put("number", "+33612345678");
		call.put("date", now - 10 * MINUTE);
		call.put("type", 3);
		call.put("new", 1);
		cr.insert(CallLogStandIn.CALLS_URI, call);

		GmailProviderStandIn gmail = GmailProviderStandIn.register();
		// The account's address is the one the message below is added to.
		shadowOf(AccountManager.get(TestHost.app())).addAccount(new Account("me@gmail.com", GmailProviderStandIn.ACCOUNT_TYPE));
		// The message has no attachments (an empty array), carries the labels ^i and ^u, and is 30
		// minutes old.
		gmail.addMessage("me@gmail.com", 0, "\"Bob Martin\" <bob@example.com>", "me@gmail.com", "", "Meeting notes",
				"<p>Here are the notes of today's meeting.</p>", now - 30 * MINUTE, new String[0], "^i", "^u");

		// A package under that mail app's name is installed before its provider is registered and
		// given one account with one message.
		PackageInfo aquaMail = new PackageInfo();
		aquaMail.packageName = "org.kman.AquaMail";
		shadowOf(TestHost.app().getPackageManager()).installPackage(aquaMail);
		AquaMailStandIn aqua = AquaMailStandIn.register();
		aqua.addMessage(aqua.addAccount("Work"), "Carol White", "carol@example.com", "Quarterly report",
				"<p>The report is attached.</p>", now - 40 * MINUTE, true, true);

		SkinsStandIn.install();
		DownloadsStandIn.install();
		// Points the skins manager's alternate server at SkinsStandIn's host, so skin requests are
		// answered inside the test.
		PmeWidgetSkinManagerPropertiesSkm.getInstance().setSERVER_ADDRESS_ALTERNATE("http://" + SkinsStandIn.HOST + "/skins_manager/");
		// Runs the work that was posted while the data was being inserted.
		TestHost.idle();
	}

	/** Prints the widget's texts, row by row, and returns the view to draw. */
	private static View show(int id) {
		View view = TestHost.widgetView(id);
		System.out.print(TestHost.shownTexts(view));
		// Only scroll-list widgets need the extra rows; other widget types are drawn as they are.
		if (WidgetTypeGetter.getInstance().get(TestHost.app(), id) != WidgetTypeGetter.eWidgetType.SCROLL_LIST) {
			return view;
		}
		// the launcher fills the scrollable list from the app's RemoteViewsFactory, below the widget's bar
		LinearLayout list = new LinearLayout(TestHost.app());
		list.setOrientation(LinearLayout.VERTICAL);
		// A view can have only one parent, so it is detached before being added to the column.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		list.addView(view);
		List<View> rows = TestHost.scrollableRows(id);
		// Rows are numbered from 1 in the printout and stacked under the bar in the same order.
		for (int i = 0; i < rows.size(); i++) {
			System.out.println("-- row " + (i + 1));
			System.out.print(TestHost.shownTexts(rows.get(i)));
			list.addView(rows.get(i));
		}
		return list;
	}

	private static void savePicture(View view, File file) throws Exception {
		// The density is cut to an int before multiplying: at 1.5 the width is 1 × 320 = 320 px,
		// and at 2.0 it is 640 px.
		int width = 320 * (int) TestHost.app().getResources().getDisplayMetrics().density;
		// Exact width and unspecified height, so the view takes the height its content needs.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// At least one pixel high, because Bitmap.createBitmap rejects a height of zero.
		view.layout(0, 0, view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()));
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The dark grey background shows through any transparent parts of the widget.
		canvas.drawColor(Color.DKGRAY);
		view.draw(canvas);
		// Creates the output folder if it does not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== picture: " + file.getPath());
	}

	/** Taps a view of the widget, then prints the screen that opened, or the widget as it is now. */
	private static void tap(int id, View shown, String viewName) {
		// getIdentifier returns 0 for an unknown name, which is handled the same way as a view
		// that this widget lacks.
		int viewId = TestHost.app().getResources().getIdentifier(viewName, "id", TestHost.app().getPackageName());
		View target = viewId == 0 ? null : TestHost.widgetView(id).findViewById(viewId);
		if (target == null) {
			System.out.println("== no view " + viewName + " on this widget");
			return;
		}
		System.out.println("== tap " + viewName);
		while (shadowOf(TestHost.app()).getNextStartedActivity() != null) {
			// what opened before the tap (the configuration's first help page) is not the tap's
		}
		target.performClick();
		// Idling and then running the services lets a tap that goes through a receiver or service
		// reach the activity it starts.
		TestHost.idle();
		TestHost.runServices();
		Intent started = shadowOf(TestHost.app()).getNextStartedActivity();
		// Only the app's own activities are built and printed; an intent for another package is
		// just printed as it is.
		if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(TestHost.app().getPackageName())) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				// setup() brings the activity to resumed, and idle then runs whatever work it
				// posted.
				Activity activity = Robolectric.buildActivity(screen, started).setup().get();
				TestHost.idle();
				System.out.println("== opened " + screen.getSimpleName());
				System.out.print(TestHost.shownTexts(activity.getWindow().getDecorView()));
				printList(activity.getWindow().getDecorView());
			} catch (ClassNotFoundException e) {
				// Wraps the checked exception so that tap needs no throws clause.
				throw new IllegalStateException(e);
			}
		} else if (started != null) {
			System.out.println("== started " + started);
		} else {
			System.out.println("== the widget now shows");
			show(id);
		}
	}

	/** The rows of a screen's list (action panels), which a ListView only lays out when drawn. */
	private static void printList(View view) {
		if (view instanceof android.widget.ListView) {
			android.widget.ListAdapter adapter = ((android.widget.ListView) view).getAdapter();
			// Each row is built fresh from the adapter with no recycled view; a null adapter
			// prints nothing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				System.out.print("- " + TestHost.shownTexts(adapter.getView(i, null, (ViewGroup) view)));
			}
		} else if (view instanceof ViewGroup) {
			// Searches depth first, so every ListView on the screen is printed in view order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printList(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

/*
 * Drives ConfigureActivity under Robolectric in the two ways it opens: TestHost.placeWidget starts
 * it for a new widget id carried as EXTRA_APPWIDGET_ID, and reconfigure starts it with the content
 * URI of a stored widget row. Each test clicks controls and then closes the screen with Save &
 * Exit, BACK or an import. It then reads the widget's row through the content resolver with
 * assertRow, and looks for the ACTION_CONFIGURATION_END start of UpdateService among the services
 * started. Tests that need only the starts made after a given step clear the started services
 * first, because configurationEnd scans all of them.
 */
package org.elvivio.pure_messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.elvivio.ColorPicker.ColorDialog;
import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.pure_messenger.Prefs.PrefsHasReadInfoPanel;
import org.elvivio.stubs.email.AquaMailStandIn;
import org.elvivio.stubs.gmail.GmailProviderStandIn;
import org.elvivio.stubs.phone.TelephonyStandIn;

/**
 * The configuration screen as the launcher (new widget) and the widget's "Configure" action (stored widget) open it:
 * what Save & Exit stores and starts, the controls that act at once, export / import, the one-time help, the menu,
 * BACK, and the warning about another widget's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {
	/**
	 * Action of the UpdateService start that configurationEnd looks for; it is compared with
	 * equals against each started service's action.
	 */
	private static final String ACTION_CONFIGURATION_END = "org.elvivio.pure_messenger.ACTION_CONFIGURATION_END";

	/**
	 * Resolver of the TestHost application, set afresh in setUp and shared by rowOrNull,
	 * assertRow, count and the direct row updates in the tests.
	 */
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		// Must run before TestHost.app() is used below, since the resolver and the help preference
		// are both taken from it.
		TestHost.install();
		cr = TestHost.app().getContentResolver();
		// the one-time help has its own test; elsewhere it is read already
		PrefsHasReadInfoPanel help = new PrefsHasReadInfoPanel(TestHost.app());
		// Committed here so the flag is stored before any test opens the screen;
		// helpOpensUntilReadToItsEnd sets it back to false itself.
		help.setHasReadInfoPanel(true);
		help.commit();
	}

	@Test
	public void newWidgetSavesItsDefaultsAndIsDrawn() {
		// A readable Gmail provider plus a com.google account give the Gmail block an address, and
		// keep its warning hidden.
		GmailProviderStandIn.register();
		shadowOf(AccountManager.get(TestHost.app())).addAccount(new Account("me@gmail.com", "com.google"));
		// Picking AquaMail as the e-mail default needs both its provider with an account and an
		// installed package named org.kman.AquaMail.
		AquaMailStandIn.register().addAccount("Work");
		installApp("org.kman.AquaMail");

		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		ConfigureActivity activity = controller.get();
		int id = widgetId(controller);
		// Until a save the result stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(View.GONE, activity.findViewById(R.id.conf_warning_gmail_provider).getVisibility());

		activity.findViewById(R.id.conf_save_and_exit).performClick();
		// Lets the work posted by the click run before the result, the row and the service start
		// are checked.
		TestHost.idle();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result must carry back the same widget id the screen was started with.
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The service start carries the widget's row URI as its data.
		assertEquals(widgetUri(id), configurationEnd().getData());

		// Values are compared as strings, except update_freq, whose decimal form makes assertRow
		// compare it as a float; gmail_address is the account added above.
		assertRow(id, "configured=1", "lastUpdated=-1", "update_freq=3.0", "search_days=3", "message_count_limit=10",
				"enable_sms=1", "enable_mms=1", "enable_calls=1", "enable_gmail=1", "gmail_address=me@gmail.com",
				// AquaMail installed: e-mail on through it, its unified inbox chosen for the first account
				"enable_pop=1", "email_provider=4",
				"email_address_uuid=" + AquaMailStandIn.UNIFIED_INBOX_ID, "email_address_uuid2=",
				// a list widget: white text, page scrolling; US locale: month first, 12-hour clock
				"main_text_color=-1", "list_view_page_scroll=1", "date_format=%EEE, %MMMM %d", "time_format=h:mmAA",
				"enable_widget_notifications=0");

		// Saving alone draws nothing: the widget view appears only once the started services are
		// run.
		assertNull(TestHost.widgetView(id));
		TestHost.runServices();
		assertNotNull(TestHost.widgetView(id));
	}

	@Test
	public void classicWidgetDefaultsFollowTypeLocaleAndBrand() {
		// The French locale and the samsung brand are the inputs whose effect on the defaults is
		// checked after the save.
		RuntimeEnvironment.setQualifiers("fr-rFR");
		ShadowBuild.setBrand("samsung");

		// Msg4x2AppWidget is not a list widget, so its defaults differ from the
		// MsgList4x2AppWidget ones in the first test.
		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(Msg4x2AppWidget.class);
		ConfigureActivity activity = controller.get();
		int id = widgetId(controller);
		// no Gmail provider readable: warned and unchecked, and checking it again does not hold
		assertEquals(View.VISIBLE, activity.findViewById(R.id.conf_warning_gmail_provider).getVisibility());
		CheckBox gmail = (CheckBox) activity.findViewById(R.id.conf_gmail_enable);
		assertFalse(gmail.isChecked());
		// While no Gmail provider can be read, the click is undone at once.
		gmail.performClick();
		assertFalse(gmail.isChecked());
		assertEquals(activity.getString(R.string.common_disabled), text(activity, R.id.conf_gmail_status));
		saveAndExit(activity);

		// -16777216 is 0xFF000000 as a signed int, opaque black, where the list widget stores -1
		// for white; no account was added, so the stored address is only the part from the @ on.
		assertRow(id, "main_text_color=-16777216", "date_format=%EEE, %d %MMMM", "time_format=k:mm",
				"force_small_widget=1", "list_view_page_scroll=0", "enable_gmail=0", "gmail_address=@gmail.com",
				"enable_pop=0");
	}

	@Test
	public void storedWidgetIsReopenedIntoTheControlsAndUpdated() {
		// placeConfiguredWidget leaves a stored row for the id; the row is then changed straight
		// through the resolver, so the screen must show these values rather than its defaults.
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		// 0xFF123456 as its signed decimal string, a colour that is not one of the spinner's
		// entries.
		String custom = String.valueOf(0xFF123456);
		ContentValues stored = new ContentValues();
		stored.put("enable_sms", 0);
		stored.put("search_days", 7);
		stored.put("update_freq", 12.0f);
		stored.put("date_format", "%yyyy-%MM-%dd");
		stored.put("gmail_address", "work@gmail.com");
		stored.put("main_text_color", custom);
		// A limit of 0 checks how the screen reads a stored limit it cannot show as is.
		stored.put("message_count_limit", 0);
		// Exactly one row must change, which shows that widgetUri addresses this widget's row.
		assertEquals(1, cr.update(widgetUri(id), stored, null, null));
		// Cleared so configurationEnd below can only find the start caused by this save.
		shadowOf(TestHost.app()).clearStartedServices();

		// reconfigure passes the row URI as the intent's data instead of a widget id extra.
		ConfigureActivity activity = reconfigure(id).get();
		// Only SMS was turned off, so the shared SMS/MMS block still reads enabled.
		assertFalse(((CheckBox) activity.findViewById(R.id.conf_sms_enable)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.conf_mms_enable)).isChecked());
		assertEquals(activity.getString(R.string.common_enabled), text(activity, R.id.conf_mms_sms_status));
		// selectedRaw maps the spinner position to the raw array, so "7" is the entry whose raw
		// value is 7, not the seventh position.
		assertEquals("7", selectedRaw(activity, R.id.conf_spinner_search_days, R.array.searchDaysRaw));
		assertEquals("12.0", selectedRaw(activity, R.id.conf_spinner_update_freq, R.array.updateFreqRaw));
		assertEquals("%yyyy-%MM-%dd", selectedRaw(activity, R.id.conf_spinner_date_format, R.array.dateFormatRaw));
		// a colour of the picker shows as the "keep" entry
		assertEquals("", selectedRaw(activity, R.id.conf_spinner_text_color, R.array.textColorRaw));
		assertEquals("work@gmail.com", text(activity, R.id.conf_gmail_address1));

		// Calls start enabled, so one click turns them off; every untouched value must survive the
		// save.
		activity.findViewById(R.id.conf_calls_enable).performClick();
		select(activity, R.id.conf_spinner_search_days, R.array.searchDaysRaw, "1");
		saveAndExit(activity);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(widgetUri(id), configurationEnd().getData());
		// Untouched columns keep their stored values, and the custom colour is still there.
		assertRow(id, "enable_calls=0", "search_days=1", "enable_sms=0", "update_freq=12.0",
				"date_format=%yyyy-%MM-%dd", "main_text_color=" + custom,
				// a stored limit of 0 is read as 50
				"message_count_limit=50");
		// The save updated the existing row instead of inserting another one with the same _id.
		Cursor all = cr.query(AppWidgetDatabase.AppWidgets.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
		assertEquals(1, all.getCount());
		all.close();
	}

	@Test
	public void colourDialogSetsTheTextColour() {
		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		ConfigureActivity activity = controller.get();
		int id = widgetId(controller);

		// The button opens a ColorDialog, which is the latest alert dialog shown.
		activity.findViewById(R.id.conf_button_text_color).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog instanceof ColorDialog);
		EditText hex = (EditText) dialog.findViewById(R.id.hex);
		// it opens on the current colour, white for a list widget
		assertEquals("#FFFFFF", hex.getText().toString());
		// Typing the hex value and confirming sets the colour: #336699 with full alpha is
		// 0xFF336699, stored as its signed decimal.
		hex.setText("#336699");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		saveAndExit(activity);
		assertRow(id, "main_text_color=" + 0xFF336699);

		// reopened and saved again, the picked colour is kept
		saveAndExit(reconfigure(id).get());
		// A colour outside the spinner shows as the keep entry when reopened, and saving with keep
		// must not overwrite it.
		assertRow(id, "main_text_color=" + 0xFF336699);
	}

	@Test
	public void providerBlockCollapsesAndShowsItsStatus() {
		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		ConfigureActivity activity = controller.get();
		int id = widgetId(controller);
		// Each provider block starts collapsed, and each click on its header toggles the details.
		View calls = activity.findViewById(R.id.conf_calls_layout);
		assertEquals(View.GONE, calls.getVisibility());
		activity.findViewById(R.id.conf_calls).performClick();
		assertEquals(View.VISIBLE, calls.getVisibility());
		activity.findViewById(R.id.conf_calls).performClick();
		assertEquals(View.GONE, calls.getVisibility());

		// The status lines use the shared enabled and disabled strings.
		String enabled = activity.getString(R.string.common_enabled);
		String disabled = activity.getString(R.string.common_disabled);
		assertEquals(enabled, text(activity, R.id.conf_calls_status));
		activity.findViewById(R.id.conf_calls_enable).performClick();
		assertEquals(disabled, text(activity, R.id.conf_calls_status));
		// SMS and MMS share one block: it stays enabled while either is on
		activity.findViewById(R.id.conf_sms_enable).performClick();
		assertEquals(enabled, text(activity, R.id.conf_mms_sms_status));
		activity.findViewById(R.id.conf_mms_enable).performClick();
		assertEquals(disabled, text(activity, R.id.conf_mms_sms_status));
		saveAndExit(activity);

		// The status line only mirrors the boxes; the stored flags come from the boxes themselves.
		assertRow(id, "enable_calls=0", "enable_sms=0", "enable_mms=0");
	}

	@Test
	public void timestampFixDialogStoresHoursAndTakesAnEmptyFieldAsCancel() {
		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		ConfigureActivity activity = controller.get();
		int id = widgetId(controller);
		// an empty field is taken as Cancel is
		activity.findViewById(R.id.conf_mms_sms_timestamp_fix).performClick();
		// Confirming with the field left empty must store nothing and close the dialog, so later
		// clicks can open fresh ones.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		// Of the two clicks, the dialog of the second is the latest one and is the one filled in.
		activity.findViewById(R.id.conf_mms_sms_timestamp_fix).performClick();
		activity.findViewById(R.id.conf_mms_sms_timestamp_fix).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("2");
		// The typed value is read as hours when confirmed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		saveAndExit(activity);
		// Two hours stored in milliseconds: 2 × 3600 × 1000 = 7200000.
		assertRow(id, "sms_timestamp_fix=7200000");
	}

	@Test
	public void notificationProvidersAndRingtonesAreStored() {
		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		ConfigureActivity activity = controller.get();
		int id = widgetId(controller);
		// Turns on widget notifications and vibration for the first notification; no other widget
		// notifies, so no warning opens.
		activity.findViewById(R.id.conf_enable_widget_notif).performClick();
		activity.findViewById(R.id.conf_notif_vibrate_1).performClick();

		// second notification: SMS/MMS and calls
		activity.findViewById(R.id.conf_notif_provider_2).performClick();
		// The provider list's item index is also the bit that index sets in the stored mask.
		AlertDialog providers = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(providers).getItems();
		assertEquals(activity.getString(R.string.conf_sms), items[1].toString());
		assertEquals(activity.getString(R.string.conf_calls), items[5].toString());
		// Picking items 1 (SMS) and 5 (calls) gives the mask (1 << 1) | (1 << 5) = 2 + 32 = 34.
		shadowOf(providers).clickOnItem(1);
		shadowOf(providers).clickOnItem(5);
		providers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();

		// Any content URI serves as the picked sound; it is only passed back through the picker
		// result and stored as text.
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		// A ringtone button starts the system ringtone picker for a result, asking for
		// notification sounds.
		activity.findViewById(R.id.conf_notif_rigntone_1).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		// Delivers the picked URI back the way the picker returns it.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		// silence for the second one; a cancelled picker keeps what was chosen
		activity.findViewById(R.id.conf_notif_rigntone_2).performClick();
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// An OK result with no picked URI means silence, stored as an empty string.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		activity.findViewById(R.id.conf_notif_rigntone_1).performClick();
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// The picker opens on the sound already chosen for this notification.
		assertEquals(sound, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		saveAndExit(activity);

		// The first provider selection was never touched, so it stays at SELECTION_ALL.
		assertRow(id, "enable_widget_notifications=1", "on_notification_vibrate=1",
				"notification_provider=" + ProvidersSelectionManager.SELECTION_ALL,
				"notification_provider_2=" + ((1 << 1) | (1 << 5)), "on_notification_ringtone=" + sound,
				"on_notification_ringtone_2=");
	}

	@Test
	public void exportedConfigurationIsImportedIntoAnotherWidget() {
		int first = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		ConfigureActivity activity = reconfigure(first).get();
		activity.findViewById(R.id.conf_calls_enable).performClick();
		select(activity, R.id.conf_spinner_search_days, R.array.searchDaysRaw, "14");
		select(activity, R.id.conf_spinner_update_freq, R.array.updateFreqRaw, "0.5");
		// Export first asks for a name, prefilled from the widget id and the widget type.
		activity.findViewById(R.id.conf_btn_settings_manager_export).performClick();
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		// For example widget 5 would give 5_MsgList4x2.
		String name = first + "_MsgList4x2";
		assertEquals(name, ((EditText) shadowOf(naming).getView()).getText().toString());
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		// The toast is the string resource with {0} replaced by the archive name.
		assertEquals(activity.getString(R.string.settings_manager_exported_as).replace("{0}", name), ShadowToast.getTextOfLatestToast());
		// Runs the started services before the import lists the archives.
		TestHost.runServices();

		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		int second = widgetId(controller);
		// Import opens a list of saved archives, which must contain the exported name.
		controller.get().findViewById(R.id.conf_btn_settings_manager_import).performClick();
		AlertDialog archives = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> names = Arrays.asList(shadowOf(archives).getItems());
		assertTrue(names.toString(), names.contains(name));
		// Cleared so configurationEnd finds the start made by the import, not by the earlier
		// export.
		shadowOf(TestHost.app()).clearStartedServices();
		// Choosing an archive writes it into the new widget and finishes the screen without Save &
		// Exit.
		shadowOf(archives).clickOnItem(names.indexOf(name));
		TestHost.idle();

		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertEquals(widgetUri(second), configurationEnd().getData());
		// _id equals the new widget's id, so the imported values land in its own row instead of
		// carrying the first widget's id.
		assertRow(second, "_id=" + second, "enable_calls=0", "search_days=14", "update_freq=0.5", "configured=1");
	}

	@Test
	public void hideLauncherIconDisablesInfoActivityOnly() {
		PackageManager pm = TestHost.app().getPackageManager();
		ComponentName info = new ComponentName(TestHost.app(), InfoActivity.class);
		// launcherActivities lists the package's MAIN/LAUNCHER activities, which is where the
		// launcher icon comes from.
		assertTrue(launcherActivities().contains(InfoActivity.class.getName()));

		ConfigureActivity activity = TestHost.placeWidget(MsgList4x2AppWidget.class).get();
		CheckBox hide = (CheckBox) activity.findViewById(R.id.conf_hide_launcher_icon);
		assertFalse(hide.isChecked());
		hide.performClick();
		// at once, not on save; the help stays reachable
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(info));
		assertFalse(launcherActivities().contains(InfoActivity.class.getName()));
		// With the icon hidden, the info line still opens HelpActivity.
		activity.findViewById(R.id.conf_tv_show_infos).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName());

		// the next configuration shows the box checked; unchecking brings the icon back
		hide = (CheckBox) TestHost.placeWidget(MsgList4x2AppWidget.class).get().findViewById(R.id.conf_hide_launcher_icon);
		assertTrue(hide.isChecked());
		hide.performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(info));
		assertTrue(launcherActivities().contains(InfoActivity.class.getName()));
	}

	@Test
	public void helpOpensUntilReadToItsEnd() {
		// Marks the help as unread so the next configuration starts HelpActivity.
		PrefsHasReadInfoPanel read = new PrefsHasReadInfoPanel(TestHost.app());
		read.setHasReadInfoPanel(false);
		read.commit();

		// first configuration: the help opens; left on its second page it stays unread
		TestHost.placeWidget(MsgList4x2AppWidget.class);
		// openedHelp builds HelpActivity from the start the configuration screen made.
		HelpActivity help = openedHelp();
		help.findViewById(R.id.info_next).performClick();
		// A BACK down and up after one Next leaves the help on its second page, which must not
		// count as read.
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
		assertFalse(new PrefsHasReadInfoPanel(TestHost.app()).getHasReadInfoPanel());

		// second: opens again; paged to its last page it is read
		TestHost.placeWidget(MsgList4x2AppWidget.class);
		help = openedHelp();
		Button next = (Button) help.findViewById(R.id.info_next);
		// Counts pages until Next shows the done text; the bound of 50 stops the loop if it never
		// does.
		int pages = 1;
		while (!next.getText().toString().equals(help.getString(R.string.info_done))) {
			next.performClick();
			pages++;
			assertTrue(pages < 50);
		}
		// More than two pages, so the earlier stop on the second page really was before the end.
		assertTrue(pages > 2);
		// The flag is set on reaching the last page, before done is clicked.
		assertTrue(new PrefsHasReadInfoPanel(TestHost.app()).getHasReadInfoPanel());
		next.performClick();
		assertTrue(help.isFinishing());

		// third: no help
		shadowOf(TestHost.app()).clearNextStartedActivities();
		TestHost.placeWidget(MsgList4x2AppWidget.class);
		assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
	}

	@Test
	public void menuPurgesMessagesAndImageCache() throws Exception {
		// TelephonyStandIn is registered so the inserted SMS is there to read when the alarms fire
		// and fill the message table.
		TelephonyStandIn.register();
		ContentValues sms = new ContentValues();
		sms.put("address", "+33612345678");
		sms.put("body", "Hello");
		sms.put("date", System.currentTimeMillis());
		cr.insert(Uri.parse("content://sms/inbox"), sms);
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		TestHost.fireAlarms();
		assertTrue(count(AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI) > 0);
		ContentValues hidden = new ContentValues();
		// A hidden call row with _id 42 gives the second table something for the purge to remove.
		hidden.put("_id", "42");
		cr.insert(AppWidgetDatabase.AppWidgets.CONTENT_HIDDEN_CALLS_URI, hidden);
		assertEquals(1, count(AppWidgetDatabase.AppWidgets.CONTENT_HIDDEN_CALLS_URI));

		// put writes the bitmap to a file under getImageCachePath named by getKeyFromUrl, which
		// the checks below look at.
		ImageManager cache = UpdateService.getImageManager(TestHost.app());
		cache.put("http://example.com/ann.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		File picture = new File(cache.getImageCachePath() + cache.getKeyFromUrl("http://example.com/ann.png"));
		assertTrue(picture.exists());

		// the version line opens the menu
		ConfigureActivity activity = reconfigure(id).get();
		activity.findViewById(R.id.conf_pure_version).performClick();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Items are found by title, so a changed title fails in menuItem with an AssertionError.
		shadowOf(activity).clickMenuItem(menuItem(menu, "purge message database").getItemId());
		// The message purge empties both the message and hidden-call tables but leaves the cached
		// image file.
		assertEquals(0, count(AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI));
		assertEquals(0, count(AppWidgetDatabase.AppWidgets.CONTENT_HIDDEN_CALLS_URI));
		assertTrue(picture.exists());

		shadowOf(activity).clickMenuItem(menuItem(menu, "purge image cache").getItemId());
		// The image purge removes both the file and what get returns for the URL.
		assertFalse(picture.exists());
		assertNull(cache.get("http://example.com/ann.png"));
		// the widget's configuration is left as it was
		assertRow(id, "configured=1");
	}

	@Test
	public void backOffersExitWithoutSaving() {
		ActivityController<ConfigureActivity> controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		ConfigureActivity activity = controller.get();
		int id = widgetId(controller);
		// Cleared so a null configurationEnd proves that Exit started nothing.
		shadowOf(TestHost.app()).clearStartedServices();
		pressBack(activity);
		// BACK alone only opens the choice dialog; the screen keeps running.
		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.conf_exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The negative button exits without saving: result canceled, no row and no service start.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestHost.idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(rowOrNull(id));
		assertNull(configurationEnd());

		// the other choice saves and exits
		controller = TestHost.placeWidget(MsgList4x2AppWidget.class);
		activity = controller.get();
		id = widgetId(controller);
		pressBack(activity);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.conf_btn_save_exit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The positive button does what Save & Exit does.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertRow(id, "configured=1");
		assertEquals(widgetUri(id), configurationEnd().getData());
	}

	@Test
	public void anyOtherWidgetWithNotificationsBringsTheWarning() {
		// Two stored widgets; only the second is then given notifications.
		int quiet = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		int notifying = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		ContentValues on = new ContentValues();
		on.put("enable_widget_notifications", 1);
		cr.update(widgetUri(notifying), on, null, null);

		// the widget notifying is not the first other row
		ConfigureActivity activity = TestHost.placeWidget(MsgList4x2AppWidget.class).get();
		// Counts the dialogs shown so far, so the warning shows up as one more.
		int shown = ShadowDialog.getShownDialogs().size();
		activity.findViewById(R.id.conf_enable_widget_notif).performClick();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.conf_multi_widget_notifications_warning), shadowOf(warning).getMessage().toString());
		// "disable theirs"
		warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestHost.idle();
		// The other widget only has its notifications switched off; its row stays.
		assertRow(notifying, "enable_widget_notifications=0");
		assertRow(quiet, "configured=1");

		// none notifies now: no warning
		activity.findViewById(R.id.conf_enable_widget_notif).performClick();
		// Off and on again; with no other widget notifying, no dialog is added.
		activity.findViewById(R.id.conf_enable_widget_notif).performClick();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

		// "delete their configurations"
		cr.update(widgetUri(notifying), on, null, null);
		activity.findViewById(R.id.conf_enable_widget_notif).performClick();
		// The positive button deletes the rows of every other widget, including the quiet one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertNull(rowOrNull(quiet));
		assertNull(rowOrNull(notifying));
	}

	// ---------------------------------------------------------------------------------------------

	private static int widgetId(ActivityController<ConfigureActivity> controller) {
		// The id the screen was started with; 0 if the extra is absent.
		return controller.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}

	private static Uri widgetUri(int id) {
		// Row URI of one widget: the provider's appwidgets path with the id appended.
		return Uri.parse("content://org.elvivio.pure_messenger/appwidgets/" + id);
	}

	/** Opens the configuration of a stored widget as the widget's "Configure" action does. */
	private static ActivityController<ConfigureActivity> reconfigure(int id) {
		Intent configure = new Intent();
		configure.setClassName(TestHost.app().getPackageName(), ConfigureActivity.class.getName());
		configure.setData(widgetUri(id));
		// The same flags the widget's Configure action uses; setup takes the activity through
		// creation up to resumed and visible.
		configure.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return Robolectric.buildActivity(ConfigureActivity.class, configure).setup();
	}

	private static void saveAndExit(ConfigureActivity activity) {
		activity.findViewById(R.id.conf_save_and_exit).performClick();
		// Every save must end the screen; the test fails here if the click left it open.
		TestHost.idle();
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// Only the key-down is sent, and callers rely on the screen reacting to that alone.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestHost.idle();
	}

	/** The ACTION_CONFIGURATION_END start of UpdateService among the services started, or null. */
	private static Intent configurationEnd() {
		Intent found = null;
		// Scans every service started so far, so callers clear the list when an earlier start must
		// not count; with several matches the last one wins.
		for (Intent intent : shadowOf(TestHost.app()).getAllStartedServices()) {
			if (ACTION_CONFIGURATION_END.equals(intent.getAction())) {
				// Any start with this action must target UpdateService.
				assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
				found = intent;
			}
		}
		return found;
	}

	private ContentValues rowOrNull(int id) {
		Cursor c = cr.query(widgetUri(id), null, null, null, null);
		try {
			// A missing row gives null, which lets tests assert that a configuration was deleted
			// or never written.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			ContentValues values = new ContentValues();
			// Copies every column as the cursor reports it, so assertRow compares values in their
			// stored form.
			DatabaseUtils.cursorRowToContentValues(c, values);
			return values;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Checks columns of the widget's row, each given as "column=value" (a decimal value is compared as a number). */
	private void assertRow(int id, String... columns) {
		ContentValues values = rowOrNull(id);
		assertNotNull("no row for widget " + id, values);
		for (String column : columns) {
			// Splits at the first '=', so a value may itself contain '='; a column without '='
			// throws from substring.
			String name = column.substring(0, column.indexOf('='));
			String expected = column.substring(name.length() + 1);
			// Only the digits.digits form, such as 3.0 or 0.5, is compared as a float; -1 or
			// 7200000 compare as strings, and an empty expected value needs an empty stored
			// string, not null.
			if (expected.matches("\\d+\\.\\d+")) {
				assertEquals(name, Float.parseFloat(expected), values.getAsFloat(name), 0f);
			} else {
				assertEquals(name, expected, values.getAsString(name));
			}
		}
	}

	private int count(Uri uri) {
		Cursor c = cr.query(uri, null, null, null, null);
		// Assumes the provider answers with a cursor; a null one throws here.
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String selectedRaw(Activity activity, int spinnerId, int rawArrayId) {
		int position = ((Spinner) activity.findViewById(spinnerId)).getSelectedItemPosition();
		// The spinner position indexes the raw array, so both must list their entries in the same
		// order.
		return activity.getResources().getStringArray(rawArrayId)[position];
	}

	/** Chooses the entry of this raw value, as the user does in the drop-down. */
	private static void select(Activity activity, int spinnerId, int rawArrayId, String raw) {
		// indexOf gives -1 for a value missing from the array, and the assertion then names that
		// value.
		int position = Arrays.asList(activity.getResources().getStringArray(rawArrayId)).indexOf(raw);
		assertTrue(raw, position >= 0);
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Lets the selection listener run before the next step.
		TestHost.idle();
	}

	private static MenuItem menuItem(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares against the CharSequence title, which need not be a String.
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static HelpActivity openedHelp() {
		// Takes the next started activity, so an earlier unrelated start would be taken instead
		// and fail the class check.
		Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
	}

	private static List<String> launcherActivities() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestHost.app().getPackageName());
		List<String> names = new ArrayList<String>();
		// Flags 0 is plain resolution; a disabled component is left out, which the hide-icon test
		// relies on.
		for (ResolveInfo info : TestHost.app().getPackageManager().queryIntentActivities(main, 0)) {
			names.add(info.activityInfo.name);
		}
		return names;
	}

	private static void installApp(String packageName) {
		// A bare PackageInfo with only its package name is enough to have the package manager
		// report it as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(TestHost.app().getPackageManager()).installPackage(info);
	}
}

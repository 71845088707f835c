/*
 * Robolectric tests that run the configuration screen and the skin screen from start to finish
 * against TestHost and SkinsStandIn. Each test places a widget, reaches the skin screen through
 * the configuration's skin button, and checks the results in three places: the widget's row in the
 * appwidgets provider, the rows shown in the skin list, and the centre pixels of the redrawn
 * widget view. setUp aims the main skin server address at SkinsStandIn and the alternate at
 * NOT_SERVING, and tests swap the two to choose which server answers. Background downloads are
 * awaited by polling the progress dialog, and services run only when TestHost.runServices is
 * called.
 */
package org.elvivio.WidgetSkinsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm3;
import org.elvivio.WidgetSkinsManagerParams.WidgetProperties;
import org.elvivio.WidgetSkinsManagerParams.WidgetSkinManagerProperties;
import org.elvivio.pure_messenger.ConfigureActivity;
import org.elvivio.pure_messenger.MsgList4x2AppWidget;
import org.elvivio.pure_messenger.TestHost;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.pure_messenger.WidgetRequestReceiver;
import org.elvivio.stubs.web.SkinsStandIn;

/**
 * The skin manager as the configuration opens it: the list of the skin server's skins, installing and selecting a
 * skin for a widget, the default look, Done redrawing the widget with the skin, and the move of an old skin folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinManagerTest {
	/**
	 * The app name under which SkinsStandIn keeps its skins. skinColor and iconColor use it to
	 * give the colours each skin should produce.
	 */
	private static final String APP = SkinsStandIn.APP;
	// this machine, where the web stand-in answers 404 to an unknown host: never the fixed IP of the settings
	private static final String NOT_SERVING = "http://127.0.0.1/skins_manager/";

	private Application app;
	/**
	 * Tests change the addresses on this object, so setUp sets both again before every test.
	 */
	private PmeWidgetSkinManagerPropertiesSkm3 props;

	@Before
	public void setUp() throws Exception {
		app = TestHost.app();
		TestHost.install();
		SkinsStandIn.install();
		props = PmeWidgetSkinManagerPropertiesSkm.getInstance();
		// Sets the main address back to the SERVER_ADDRESS field's value, undoing tests that
		// pointed it at NOT_SERVING.
		props.setSERVER_ADDRESS(props.SERVER_ADDRESS);
		props.setSERVER_ADDRESS_ALTERNATE(NOT_SERVING);
	}

	@Test
	public void skinButtonSavesWidgetAndOpensSkinScreenForIt() {
		ActivityController<ConfigureActivity> configure = TestHost.placeWidget(MsgList4x2AppWidget.class);
		int id = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		Intent skins = pressSkinButton(configure);

		// Pressing the skin button ends the configuration and saves the widget as configured, so
		// the skin screen works on a stored widget row.
		assertTrue(configure.get().isFinishing());
		assertEquals("1", rowValue(widgetUri(id), "configured"));
		assertEquals(SkinManagerActivity.class.getName(), skins.getComponent().getClassName());
		assertEquals(widgetUri(id), skins.getData());
		// The skin screen gets its settings as two serialized extras. The server addresses and
		// skin folder must match props.
		WidgetProperties widget = (WidgetProperties) skins.getSerializableExtra("WidgetProperties");
		assertEquals(UpdateService.ACTION_CONFIGURATION_END, widget.getActionBroadcastAtConfigEnd());
		assertEquals(widgetUri(id).toString(), widget.getMainDbUri());
		WidgetSkinManagerProperties settings = (WidgetSkinManagerProperties) skins.getSerializableExtra("WidgetSkinManagerProperties");
		assertEquals(props.getSERVER_ADDRESS(), settings.getSERVER_ADDRESS());
		assertEquals(NOT_SERVING, settings.getSERVER_ADDRESS_ALTERNATE());
		assertEquals(props.getSKIN_FOLDER_ON_SD(), settings.getSKIN_FOLDER_ON_SD());
	}

	@Test
	public void skinScreenListsServerSkinsWithPreviews() {
		SkinManagerActivity screen = openSkinScreen(pressSkinButton(TestHost.placeWidget(MsgList4x2AppWidget.class)));

		// The first row is the default entry, shown as applied because a new widget has no
		// background. The three server skins follow, none installed. Each row gives its title and
		// its status, each followed by a newline.
		assertEquals(app.getString(R.string.skm_type_official) + "\n" + status(R.string.skm_install_status_applied)
				+ "Ocean\n" + status(R.string.skm_install_status_not_installed)
				+ "Forest\n" + status(R.string.skm_install_status_not_installed)
				+ "Sunset\n" + status(R.string.skm_install_status_not_installed), shownRows(screen));
		View ocean = row(screen, "Ocean");
		// The preview has to show the colour SkinsStandIn gives Ocean, read at the picture's
		// centre.
		assertEquals(SkinsStandIn.skinColor(APP, "Ocean"), colour(((BitmapDrawable) ((ImageView) ocean.findViewById(R.id.icon_preview)).getDrawable()).getBitmap()));
		// Downloading the list also keeps it as a file in the skin folder.
		assertTrue(new File(SkinHelper.getSkinFolder(app, props), props.getSKIN_LIST_FILENAME()).isFile());
	}

	@Test
	public void installThenSelectSkinsTheRedrawnWidget() {
		ActivityController<ConfigureActivity> configure = TestHost.placeWidget(MsgList4x2AppWidget.class);
		int id = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		SkinManagerActivity screen = openSkinScreen(pressSkinButton(configure));

		// The first tap on a skin that is not installed only installs it, so the background stays
		// "". The second tap selects it.
		tap(screen, "Ocean");
		assertEquals(app.getString(R.string.skm_dwnld_done), ShadowToast.getTextOfLatestToast());
		assertEquals("Ocean\n" + status(R.string.skm_install_status_installed), TestHost.shownTexts(row(screen, "Ocean")));
		assertEquals("", rowValue(widgetUri(id), "background"));
		tap(screen, "Ocean");
		assertEquals("Ocean", rowValue(widgetUri(id), "background"));
		assertEquals("Ocean\n" + status(R.string.skm_install_status_applied), TestHost.shownTexts(row(screen, "Ocean")));

		// Done only sends a broadcast. idle and runServices let it reach UpdateService, which
		// redraws the widget.
		screen.findViewById(R.id.skm_btn_done).performClick();
		TestHost.idle();
		TestHost.runServices();

		View widget = TestHost.widgetView(id);
		assertEquals(SkinsStandIn.skinColor(APP, "Ocean"), colour(shownBackground(id)));
		assertEquals(SkinsStandIn.iconColor(APP, "Ocean"), colour(imageOf(widget, R.id.img_btn_launch)));
		// Ocean has no icon for this button: the app's own
		assertEquals(colour(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_app_msg)), colour(imageOf(widget, R.id.img_btn_messages_action)));
	}

	@Test
	public void selectingDefaultClearsTheSkin() throws Exception {
		// Here the skin is installed through SkinManager and written to the row directly, without
		// the skin screen.
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		SkinManager skins = new SkinManager(app, props);
		assertTrue(skins.downloadSkinList());
		assertTrue(skins.installSkin(skins.getSkinList().get(0)));
		setRowValue(id, "background", "Ocean");
		redraw(id);
		assertEquals(SkinsStandIn.skinColor(APP, "Ocean"), colour(shownBackground(id)));

		// reconfiguration, as the widget's panel opens it
		SkinManagerActivity screen = openSkinScreen(pressSkinButton(Robolectric.buildActivity(ConfigureActivity.class, new Intent().setData(widgetUri(id))).setup()));
		assertEquals("Ocean\n" + status(R.string.skm_install_status_applied), TestHost.shownTexts(row(screen, "Ocean")));
		// Tapping the default row clears the background and sets Ocean back to installed.
		tap(screen, app.getString(R.string.skm_type_official));
		assertEquals("", rowValue(widgetUri(id), "background"));
		assertEquals("Ocean\n" + status(R.string.skm_install_status_installed), TestHost.shownTexts(row(screen, "Ocean")));
		screen.findViewById(R.id.skm_btn_done).performClick();
		TestHost.idle();
		TestHost.runServices();

		int defaultColour = colour(BitmapFactory.decodeResource(app.getResources(), R.drawable.background_list));
		assertEquals(defaultColour, colour(shownBackground(id)));
		assertEquals(colour(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_app_launch)), colour(imageOf(TestHost.widgetView(id), R.id.img_btn_launch)));
	}

	@Test
	public void doneHandsConfigurationEndToUpdateService() {
		ActivityController<ConfigureActivity> configure = TestHost.placeWidget(MsgList4x2AppWidget.class);
		int id = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		SkinManagerActivity screen = openSkinScreen(pressSkinButton(configure));
		// Services started while opening are run and the broadcasts cleared, so index 0 below is
		// the broadcast sent by Done.
		TestHost.runServices();
		shadowOf(app).clearBroadcastIntents();

		screen.findViewById(R.id.skm_btn_done).performClick();
		assertTrue(screen.isFinishing());
		// Done sends ACTION_CONFIGURATION_END explicitly to WidgetRequestReceiver. After idle,
		// that receiver has started UpdateService with the widget's URI as data.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(UpdateService.ACTION_CONFIGURATION_END, sent.getAction());
		assertEquals(WidgetRequestReceiver.class.getName(), sent.getComponent().getClassName());
		TestHost.idle();

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals(UpdateService.ACTION_CONFIGURATION_END, service.getAction());
		assertEquals(widgetUri(id), service.getData());
	}

	@Test
	public void configurationMovesOldSkinFolderUnlessCurrentOneExists() throws Exception {
		// The old layout keeps skins under "." plus the package name on external storage. Placing
		// a widget moves them into the current skin folder.
		File root = new File(Environment.getExternalStorageDirectory(), "." + app.getPackageName());
		File oldSkin = new File(root, "skins/Ocean/" + SkinHelper.SKIN_BACKGROUND_FILENAME);
		writePicture(oldSkin, SkinsStandIn.skinColor(APP, "Ocean"));

		TestHost.placeWidget(MsgList4x2AppWidget.class);
		assertFalse(oldSkin.exists());
		assertTrue(SkinHelper.isSkinInstalled(app, props, "Ocean"));

		// both layouts present: the current folder is kept as it is, the old one stays
		File otherOld = new File(root, "skins/Forest/" + SkinHelper.SKIN_BACKGROUND_FILENAME);
		writePicture(otherOld, SkinsStandIn.skinColor(APP, "Forest"));
		TestHost.placeWidget(MsgList4x2AppWidget.class);
		assertTrue(otherOld.isFile());
		// The current folder already exists, holding Ocean, so Forest is left in the old place and
		// not installed.
		assertFalse(SkinHelper.isSkinInstalled(app, props, "Forest"));
		assertTrue(SkinHelper.isSkinInstalled(app, props, "Ocean"));
	}

	@Test
	public void skinListComesFromAlternateServerAndIsKept() {
		// The main address does not serve and the alternate points at SkinsStandIn.HOST, so the 3
		// listed skins can only come from the alternate.
		props.setSERVER_ADDRESS(NOT_SERVING);
		props.setSERVER_ADDRESS_ALTERNATE("http://" + SkinsStandIn.HOST + "/skins_manager");
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		SkinManagerActivity screen = openSkinScreen(reconfigureSkins(id));
		// shownCount leaves out the default row.
		assertEquals(3, shownCount(screen));
		screen.finish();

		// kept list while no server answers; asking again fails and keeps it
		props.setSERVER_ADDRESS_ALTERNATE(NOT_SERVING);
		// Night exists only on the server. With neither address answering, the kept list of 3
		// still shows, and updating it fails.
		SkinsStandIn.addSkin(APP, "Night", 0x101010);
		screen = openSkinScreen(reconfigureSkins(id));
		assertEquals(3, shownCount(screen));
		// The toast record is reset so the assertion reads only the toast of this click.
		ShadowToast.reset();
		screen.findViewById(R.id.skm_btn_update_list).performClick();
		waitForTask();
		assertEquals(app.getString(R.string.skm_dwnld_failure), ShadowToast.getTextOfLatestToast());
		assertEquals(3, shownCount(screen));
		screen.finish();

		// the list is not asked for again on opening, only on request
		props.setSERVER_ADDRESS(props.SERVER_ADDRESS);
		screen = openSkinScreen(reconfigureSkins(id));
		assertEquals(3, shownCount(screen));
		// Only the explicit update fetches the list again, now from the restored main address, and
		// Night appears.
		screen.findViewById(R.id.skm_btn_update_list).performClick();
		waitForTask();
		assertEquals("Night\n" + status(R.string.skm_install_status_not_installed), TestHost.shownTexts(row(screen, "Night")));
	}

	@Test
	public void failedInstallKeepsNoSkinAndSelectsNothing() {
		int id = TestHost.placeConfiguredWidget(MsgList4x2AppWidget.class);
		// The list is downloaded once while the main address serves, so Forest is listed. Then the
		// main address stops serving, and installing Forest fails.
		assertTrue(new SkinManager(app, props).downloadSkinList());
		props.setSERVER_ADDRESS(NOT_SERVING);
		SkinManagerActivity screen = openSkinScreen(reconfigureSkins(id));

		tap(screen, "Forest");
		assertEquals(app.getString(R.string.skm_dwnld_failure), ShadowToast.getTextOfLatestToast());
		// A failed install leaves no partial folder behind.
		assertFalse(new File(SkinHelper.getSkinFolder(app, props), "Forest").exists());
		// A second tap on a skin that is still not installed does not select it. The background
		// stays "".
		tap(screen, "Forest");
		assertEquals("", rowValue(widgetUri(id), "background"));
		assertEquals("Forest\n" + status(R.string.skm_install_status_not_installed), TestHost.shownTexts(row(screen, "Forest")));
	}

	private static Uri widgetUri(int id) {
		// The same form as the data of the skin screen intent and of the UpdateService intent,
		// which lets the assertions compare them.
		return Uri.parse("content://org.elvivio.pure_messenger/appwidgets/" + id);
	}

	/** Presses the configuration's skin button; returns the intent of the screen it starts. */
	private Intent pressSkinButton(ActivityController<ConfigureActivity> configure) {
		configure.get().findViewById(R.id.conf_skin_download_btn).performClick();
		TestHost.idle();
		// getNextStartedActivity takes the intent off the queue, so each press returns the
		// activity that press started.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	private Intent reconfigureSkins(int id) {
		// Opens the configuration with the widget's URI as data instead of the widget id extra.
		return pressSkinButton(Robolectric.buildActivity(ConfigureActivity.class, new Intent().setData(widgetUri(id))).setup());
	}

	private static SkinManagerActivity openSkinScreen(Intent intent) {
		SkinManagerActivity screen = Robolectric.buildActivity(SkinManagerActivity.class, intent).setup().get();
		// Opening may start a list download, so the screen is returned only after its progress
		// dialog closes.
		waitForTask();
		return screen;
	}

	/** Waits until the screen's progress dialog (list or install download) is gone. */
	private static void waitForTask() {
		// Polls every 20 ms for up to 30 s, running the main looper each time so the task's result
		// reaches the screen. Only the dialog that is latest at the start is watched. An interrupt
		// stops the wait, and the assertion then decides.
		long end = System.currentTimeMillis() + 30000;
		Dialog progress = ShadowDialog.getLatestDialog();
		while (progress != null && progress.isShowing() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
			TestHost.idle();
		}
		assertTrue(progress == null || !progress.isShowing());
	}

	private String status(int resId) {
		return app.getString(resId) + "\n";
	}

	private static String shownRows(SkinManagerActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.skm_skin_list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(TestHost.shownTexts(list.getAdapter().getView(i, null, list)));
		}
		return rows.toString();
	}

	private static int shownCount(SkinManagerActivity screen) {
		// Minus one for the default row.
		return ((ListView) screen.findViewById(R.id.skm_skin_list)).getAdapter().getCount() - 1;
	}

	private static int position(SkinManagerActivity screen, String title) {
		ListView list = (ListView) screen.findViewById(R.id.skm_skin_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Rows are found by the exact text of R.id.toptext, taking the first match. With no
			// match an AssertionError is thrown.
			if (title.equals(((TextView) row.findViewById(R.id.toptext)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static View row(SkinManagerActivity screen, String title) {
		ListView list = (ListView) screen.findViewById(R.id.skm_skin_list);
		// A new view is built for the position, so rows that are not laid out on screen can still
		// be checked.
		return list.getAdapter().getView(position(screen, title), null, list);
	}

	/** Taps a row of the list as the user does, and waits for the install it may start. */
	private static void tap(SkinManagerActivity screen, String title) {
		ListView list = (ListView) screen.findViewById(R.id.skm_skin_list);
		int position = position(screen, title);
		ListAdapter adapter = list.getAdapter();
		// performItemClick calls the list's item click listener as a real tap would.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		waitForTask();
	}

	private String rowValue(Uri uri, String column) {
		Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null);
		try {
			// Fails when the widget has no row.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	private void setRowValue(int id, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		app.getContentResolver().update(widgetUri(id), values, null, null);
	}

	/** Redraws a widget as the end of a configuration does. */
	private void redraw(int id) {
		// Starts UpdateService directly with the action and data that Done's broadcast leads to.
		app.startService(new Intent(app, UpdateService.class).setAction(UpdateService.ACTION_CONFIGURATION_END).setData(widgetUri(id)));
		TestHost.runServices();
	}

	/** The background the widget shows (its view loads it from the Uri the app gave). */
	private static Bitmap shownBackground(int id) {
		return imageOf(TestHost.widgetView(id), R.id.widget_background);
	}

	private static Bitmap imageOf(View widget, int viewId) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(viewId)).getDrawable()).getBitmap();
	}

	private static int colour(Bitmap bitmap) {
		// The centre pixel with alpha masked off, so it compares with the 0xRRGGBB colours
		// SkinsStandIn gives.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
	}

	private static void writePicture(File file, int colour) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Alpha is forced to opaque and PNG keeps every pixel exact, so reading the picture back
		// gives the same RGB.
		picture.eraseColor(0xFF000000 | colour);
		FileOutputStream out = new FileOutputStream(file);
		try {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}

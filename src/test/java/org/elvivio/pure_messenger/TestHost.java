/*
 * Plays the launcher and the phone around the app under Robolectric. install() nulls
 * UpdateService's static observers, receivers and image cache, grants the requested permissions
 * and registers every APPWIDGET_UPDATE receiver of the package as an installed provider, so
 * placeWidget can bind ids to it. runServices drains the service starts the app queued into one
 * cached ServiceController per class, and after each start it polls UpdateService's static
 * sThreadRunning flag and idles the main looper. fireAlarms, widgetView, scrollableRows and
 * shownTexts read back what the app drew. SERVICES is static and shared, and install clears it, so
 * each test that calls install first gets new service instances.
 */
package org.elvivio.pure_messenger;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.elvivio.pure_messenger.Scrollable.ScrollableWidgetService;

/**
 * The host's part for tests and the start: what a launcher and the phone do around the app. It grants the
 * manifest's permissions as an install would, places a widget of a provider as a launcher does (bind, APPWIDGET_UPDATE,
 * then its configure activity), runs the services the app starts, fires its alarms, and reads what a widget shows.
 */
public final class TestHost {
	/**
	 * A launcher applies a widget's RemoteViews on its own main thread. Robolectric applies them on the
	 * caller's, and UpdateService's worker has no Looper for the scrollable list's adapter.
	 */
	@Implements(AppWidgetManager.class)
	public static class LauncherWidgets extends ShadowAppWidgetManager {
		@Implementation
		@Override
		protected void updateAppWidget(final int appWidgetId, final RemoteViews views) {
			// On the main thread the views are applied at once. From any other thread they are
			// posted to the main looper, so the widget's view changes only when idle() or
			// runServices drains that looper.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.updateAppWidget(appWidgetId, views);
			} else {
				new Handler(Looper.getMainLooper()).post(() -> LauncherWidgets.super.updateAppWidget(appWidgetId, views));
			}
		}
	}

	/**
	 * Keyed by the service's class name. runServices reuses the controller, so a service created
	 * once keeps its instance fields across later starts, as a running service does.
	 */
	private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<String, ServiceController<? extends Service>>();

	private TestHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants every permission the manifest asks for, and lets this host bind widgets. */
	public static void install() throws Exception {
		// Dropping the controllers makes the next runServices create each service anew.
		SERVICES.clear();
		// A new phone: UpdateService's observers, receivers and image cache kept from an earlier test belong to that test.
		for (java.lang.reflect.Field field : UpdateService.class.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && (android.database.ContentObserver.class.isAssignableFrom(field.getType())
					|| android.content.BroadcastReceiver.class.isAssignableFrom(field.getType())
					|| org.elvivio.ImagesCache.ImageManager.class.isAssignableFrom(field.getType()))) {
				field.setAccessible(true);
				// Only static fields of those three types are reset. Other static state of
				// UpdateService, such as sThreadRunning, is left as it is.
				field.set(null, null);
			}
		}
		PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
		// requestedPermissions is null when the manifest asks for none, so grantPermissions is
		// called only with a real list.
		if (info.requestedPermissions != null) {
			shadowOf(app()).grantPermissions(info.requestedPermissions);
		}
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// This lets bindAppWidgetIdIfAllowed in placeWidget bind its ids.
		widgets.setAllowedToBindAppWidgets(true);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName());
		// GET_META_DATA is needed so that loadXmlMetaData in providerInfo finds each receiver's
		// appwidget-provider XML.
		List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
		for (ResolveInfo receiver : receivers) {
			widgets.addInstalledProvider(providerInfo(receiver.activityInfo));
		}
	}

	/**
	 * Builds the provider info a launcher reads from the receiver's meta-data: the minimum sizes
	 * in pixels, the initial layout and the configure activity. The receiver must carry that
	 * meta-data.
	 */
	private static AppWidgetProviderInfo providerInfo(ActivityInfo receiver) throws Exception {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(receiver.packageName, receiver.name);
		XmlResourceParser xml = receiver.loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips the document start up to the first element, the provider element whose attributes
		// are read below.
		while (xml.next() != XmlResourceParser.START_TAG) {
		}
		float density = app().getResources().getDisplayMetrics().density;
		String ns = "http://schemas.android.com/apk/res/android";
		// Letters are stripped from the dimension, so "250dp" parses as 250. It is then scaled by
		// density and truncated: at density 1.5 it gives 375 pixels.
		info.minWidth = (int) (Float.parseFloat(xml.getAttributeValue(ns, "minWidth").replaceAll("[a-z]", "")) * density);
		info.minHeight = (int) (Float.parseFloat(xml.getAttributeValue(ns, "minHeight").replaceAll("[a-z]", "")) * density);
		// This is 0 when the attribute is missing.
		info.initialLayout = xml.getAttributeResourceValue(ns, "initialLayout", 0);
		String configure = xml.getAttributeValue(ns, "configure");
		// A provider without a configure attribute keeps a null configure. Otherwise the class
		// name is paired with the receiver's package.
		if (configure != null) {
			info.configure = new ComponentName(receiver.packageName, configure);
		}
		return info;
	}

	/** Places a widget of this provider: bind, APPWIDGET_UPDATE, then its configuration screen, as a launcher does. */
	public static ActivityController<ConfigureActivity> placeWidget(Class<?> provider) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// The new id is one past the highest id any of the package's providers holds, starting at
		// 1. With widgets 1 and 3 bound, the next id is 4.
		int id = 1;
		for (int existing : allWidgetIds()) {
			id = Math.max(id, existing + 1);
		}
		manager.bindAppWidgetIdIfAllowed(id, new ComponentName(app(), provider));
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app(), provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// Runs the update broadcast's receiver before the configure activity opens, the order a
		// launcher uses.
		idle();
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(new ComponentName(app(), ConfigureActivity.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup() takes the activity through create, start, resume and visible, so callers can
		// click its views at once.
		return Robolectric.buildActivity(ConfigureActivity.class, configure).setup();
	}

	/** Places a widget, saves its default configuration with Save & Exit, and lets the services run. Returns its id. */
	public static int placeConfiguredWidget(Class<?> provider) {
		ActivityController<ConfigureActivity> configure = placeWidget(provider);
		// The id is read back from the launch intent placeWidget built.
		int id = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		configure.get().findViewById(R.id.conf_save_and_exit).performClick();
		// The click may queue main-looper work and service starts. idle runs the first and
		// runServices the second.
		idle();
		runServices();
		return id;
	}

	/**
	 * Concatenates the bound ids of every update receiver in the package, growing the array by
	 * copying. The result is empty when nothing is bound.
	 */
	public static int[] allWidgetIds() {
		int[] ids = new int[0];
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName());
		for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(update, 0)) {
			int[] more = widgets.getAppWidgetIds(new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
			int[] all = new int[ids.length + more.length];
			System.arraycopy(ids, 0, all, 0, ids.length);
			System.arraycopy(more, 0, all, ids.length, more.length);
			ids = all;
		}
		return ids;
	}

	/** Runs the main looper's pending work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service start the app asked for, one service instance per class, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		ShadowApplication shadowApp = shadowOf(app());
		Intent intent;
		// startId counts up within one call only and starts again at 1 on the next call.
		int startId = 1;
		// The loop runs until the queue is empty, so services started while another one runs are
		// handled in the same call.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = SERVICES.get(name);
			try {
				if (controller == null) {
					// A service is created once per class, with the first intent it receives.
					// Later starts reuse that controller.
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					SERVICES.put(name, controller);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// withIntent swaps in this start's intent before onStartCommand runs.
			controller.withIntent(intent).startCommand(0, startId++);
			// Waiting for the worker and then idling lets the widget updates it posted through
			// LauncherWidgets appear before the next start is handled.
			waitForUpdateWorker();
			idle();
		}
	}

	/** Waits until UpdateService's worker thread has emptied its command queue. */
	public static void waitForUpdateWorker() {
		// Gives up after 60 seconds and returns with the worker possibly still running. An
		// interrupt also ends the wait.
		long end = System.currentTimeMillis() + 60000;
		while (workerRunning() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			// Idling inside the loop lets main-looper posts from the worker run while it is still
			// busy.
			idle();
		}
	}

	private static boolean workerRunning() {
		try {
			// The static flag is read by reflection on every poll. A renamed or missing field
			// fails with IllegalStateException.
			java.lang.reflect.Field running = UpdateService.class.getDeclaredField("sThreadRunning");
			running.setAccessible(true);
			return running.getBoolean(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Fires every alarm the app set (the delayed updates, the web polling), then runs the services they start. */
	public static void fireAlarms() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
			((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
			// send() delivers the alarm's intent. Service starts it queues are picked up by
			// runServices below.
			alarm.operation.send();
		}
		idle();
		runServices();
	}

	/** The widget's view as the launcher shows it, or null before the app drew it. */
	public static View widgetView(int appWidgetId) {
		// Returns null when no update has been applied for that id yet. Views posted from the
		// worker show up only after the main looper idles.
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(appWidgetId);
	}

	/**
	 * The rows of a scrollable widget's list as the launcher shows them: the launcher asks the app's
	 * RemoteViewsService for the list's factory and applies each row it gives.
	 */
	public static List<View> scrollableRows(int appWidgetId) {
		// A new service and factory are built on every call with only the widget id extra, so the
		// rows reflect the database at the moment of the call.
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		RemoteViewsService service = Robolectric.buildService(ScrollableWidgetService.class, intent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		factory.onCreate();
		// This is called before getCount, as a launcher does after creating the factory.
		factory.onDataSetChanged();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < factory.getCount(); i++) {
			// Each row's RemoteViews is applied under a throwaway FrameLayout parent, which gives
			// a real view tree that shownTexts can walk.
			rows.add(factory.getViewAt(i).apply(app(), new FrameLayout(app())));
		}
		factory.onDestroy();
		return rows;
	}

	/** The texts the widget shows, in layout order, shown views only. */
	public static String shownTexts(View view) {
		StringBuilder out = new StringBuilder();
		collectTexts(view, out);
		return out.toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A view that is not VISIBLE hides its whole subtree, so its children are never visited.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts add nothing. Every other text ends with a newline, so tests can match
			// whole lines such as "1/5\n".
			if (text != null && text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		// A view is checked as a TextView and also as a ViewGroup. Children are walked depth
		// first, in child order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}
}

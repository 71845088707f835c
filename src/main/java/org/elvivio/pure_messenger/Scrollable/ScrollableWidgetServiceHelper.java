/*
 * Wires up and refreshes the scrollable list of a home-screen widget. init points the list view at
 * ScrollableWidgetService and sets one broadcast template for item clicks. refresh asks
 * AppWidgetManager to reload the list data of every widget sharing the given widget's provider
 * class. Callers share one instance from getInstance; it holds no other state.
 */
package org.elvivio.pure_messenger.Scrollable;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.elvivio.pure_messenger.R;

@SuppressLint("NewApi")
public class ScrollableWidgetServiceHelper {

	private static final String TAG   = "ScrollableWidgetServiceHelper";
	private static final boolean LOGD = false;
	
	static ScrollableWidgetServiceHelper instance = null;
	
	public static ScrollableWidgetServiceHelper getInstance() {
		if (instance == null) {
			instance = new ScrollableWidgetServiceHelper();
		}
		return instance;
	}
	
	
	public void init(Context context, Class<?> widgetClass, RemoteViews views, int appWidgetId, String clickAction) {
				
		// Set adapter
		Intent intent = new Intent(context, ScrollableWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent's own URI form into its data makes intents for different widget ids
		// unequal, since intent matching ignores extras, so each widget gets its own adapter.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(appWidgetId, R.id.widget_layout_scrollable_list_sdk11, intent);

        // Intent for on click view action
        Intent onClickIntent = new Intent(context, widgetClass);
        onClickIntent.setAction(clickAction);
        onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // The data set above keeps one pending intent per widget; FLAG_UPDATE_CURRENT replaces the
        // extras of an existing match.
        PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.widget_layout_scrollable_list_sdk11, onClickPendingIntent);
	
	}
	
	
	public void refresh(Context ctx, int appWidgetId) {
		
		String providerClassName = null;
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		// An id with no provider info returns without notifying anything.
		if (info != null) {
			providerClassName = info.provider.getClassName();
		} else {
			return;
		}
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
		ComponentName cn = new ComponentName(ctx, providerClassName);
			
			
		// Notifies every widget of that provider class, not only appWidgetId, so all their lists
		// reload.
		mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widget_layout_scrollable_list_sdk11);
				
	}
	
	
	
	
}

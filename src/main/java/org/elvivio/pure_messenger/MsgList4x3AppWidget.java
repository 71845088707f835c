package org.elvivio.pure_messenger;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.WidgetSkinsManagerParams.SkinWidgetSize;

/**
 * Provider for the 4x3 list widget. It hands update work to UpdateService, removes database rows
 * for deleted instances, and builds the RemoteViews for one instance.
 */
public class MsgList4x3AppWidget extends AppWidgetProvider
{
    private static final String TAG = "MsgList4x3AppWidget";
    private static final boolean LOG = true;

    // Nb of messages to draw depending on the orientation
    private static final int NB_MSGS_PORTRAIT  = 5;
    /**
     * Both counts go straight to LayoutListFiller. The layout itself is always widget_list_4x3,
     * whatever these values are.
     */
    private static final int NB_MSGS_LANDSCAPE = 3;

    // Max widget size
    private static final int WIDGET_WIDHT  = 320;
    private static final int WIDGET_HEIGHT = 300;

    /**
     * Called in response to the ACTION_APPWIDGET_UPDATE broadcast when this AppWidget provider is being asked
     * to provide RemoteViews for a set of AppWidgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Check if there are no specific appwidget so we trigger the update of all the appwidgets id by using these ones
        if(appWidgetIds == null)
        {
            // Get all ids
            ComponentName thisWidget = new ComponentName(context, MsgList4x3AppWidget.class);
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        }

        // To prevent any ANR timeouts, we perform the update in a service
        Intent updateIntent = new Intent(context, UpdateService.class);
        // The intent carries no widget ids, so UpdateService decides which instances to refresh.
        // The broadcast returns as soon as the service is started.
        context.startService(updateIntent);
    }

    /**
     * Called in response to the ACTION_APPWIDGET_DELETED broadcast when one or more AppWidgets have been deleted.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // When an instance of your AppWidget is deleted, this
        // gets broadcast from the AppWidgetManager. We override
        // the deleted action to also delete the widget
        // from the database.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            // Defaulting to INVALID_APPWIDGET_ID means a broadcast without an id fails the check
            // below, so no row is deleted.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                // This action never reaches super.onReceive, so onDeleted runs once per broadcast,
                // through this path only.
                onDeleted(context, new int[] { appWidgetId });
            }
        } else
        {
            // Otherwise invoke default behavior
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appwidgetIds)
    {
        // Content resolver used to access database
        ContentResolver resolver = context.getContentResolver();

        // Each id maps to one row URI, CONTENT_URI/<id>; for example, id 42 deletes
        // CONTENT_URI/42. An empty array deletes nothing.
        for (int appWidgetId : appwidgetIds)
        {
            if(LOG) Log.d(TAG, "Deleting appWidgetId=" + appWidgetId);

            // Delete the widget from the database.
            Uri widget = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI,appWidgetId);
            resolver.delete(widget, null, null);
        }
    }

    /**
     * Creates an appropriately inflated RemoteViews object for the supplied resource
     * and binds various properties to it.
     */
    public static RemoteViews buildUpdate(Context context, Uri appWidgetUri, MessagesLister msgLister, int messageNumber, boolean regenerateBackground)
    {
        // The layout is always widget_list_4x3. appWidgetUri is read here only when
        // regenerateBackground is true.
        if(LOG) Log.d(TAG, "Building widget update");

        RemoteViews views = null;
        boolean widgetFilled = false;

        // Get display infos
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Get the expected width and height
        int curWidth  = display.getWidth();
        int curHeight = display.getHeight();

        // Account for orientation
        if(display.getOrientation() % 2 == 1)
        {
            // Swap to get the current screen orientation
            curHeight = display.getWidth();
            // Both values are read back from the display, so the order of these two assignments
            // does not matter. At rotation 1 or 3, a display reporting 480x800 gives curWidth 800
            // and curHeight 480.
            curWidth = display.getHeight();
        }

        // Build an update that holds the updated widget contents
        views = new RemoteViews(context.getPackageName(), R.layout.widget_list_4x3);

        // regenerate background
        if(regenerateBackground == true)
        {
            // The widget id is parsed from the last path segment of appWidgetUri. The URI must end
            // in a numeric id, or parseInt throws NumberFormatException.
            if(LOG) Log.d(TAG, "regenerateBackground");

            // Get widget id
            int appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());

            // Get default background for that size
            int defaultBkgRessource = SkinWidgetSize.getDefaultBackgroundRessourceFromType(SkinWidgetSize.WidgetSizeType.SIZE_4x3_LIST);

            // Get screen scale
            float scale = context.getResources().getDisplayMetrics().density;
            // Density is dpi divided by 160, so a 240 dpi screen gives 1.5 and the nine-patch is
            // scaled to match.
            if(LOG) Log.d(TAG, "scale = " + scale);

            // re-paint background using the skin style
            SkinHelper.generateNinePatchBackground(context, PmeWidgetSkinManagerPropertiesSkm.getInstance(), appWidgetUri, appWidgetId, defaultBkgRessource, scale);

            // Set a temporary background during repainting
            views.setImageViewResource(R.id.widget_background, R.drawable.app_icon);
        }

        // Fill the widget view
        LayoutListFiller layoutFiller = new LayoutListFiller(context, views, appWidgetUri, NB_MSGS_PORTRAIT, NB_MSGS_LANDSCAPE, false);
        layoutFiller.fillLayout(msgLister, messageNumber);
        widgetFilled = true;

        // If not, switch to empty/error layout
        if(widgetFilled == false)
        {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
            views.setTextViewText(R.id.loading, context.getResources().getString(R.string.widget_error));
        }
        return views; 
    } 
}

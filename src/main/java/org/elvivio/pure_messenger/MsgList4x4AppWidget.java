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
 * Provider for the 4x4 list widget. It picks the 6- or 8-message layout from the size calculator's
 * result and the screen orientation.
 */
public class MsgList4x4AppWidget extends AppWidgetProvider
{
    private static final String TAG = "MsgList4x4AppWidget";
    private static final boolean LOG = true;

    // Nb of messages to draw depending on the orientation
    private static final int NB_MSGS_PORTRAIT  = 6;
    /**
     * These are base counts for WidgetSizeCalulatorList. The counts it reports back decide the
     * layout and the number of rows filled.
     */
    private static final int NB_MSGS_LANDSCAPE = 4;

    // Max widget size
    private static final int WIDGET_WIDHT  = 320;
    /**
     * The calculator takes height before width, so WIDGET_HEIGHT is passed first.
     */
    private static final int WIDGET_HEIGHT = 400;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Check if there are no specific appwidget so we trigger the update of all the appwidgets id by using these ones
        if(appWidgetIds == null)
        {
            // Get all ids
            ComponentName thisWidget = new ComponentName(context, MsgList4x4AppWidget.class);
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        }

        // To prevent any ANR timeouts, we perform the update in a service
        Intent updateIntent = new Intent(context, UpdateService.class);
        // The intent carries no widget ids, so UpdateService decides which instances to refresh.
        context.startService(updateIntent);
    }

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
                // This action never reaches super.onReceive, so onDeleted runs once per broadcast.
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

        // Each id maps to the row URI CONTENT_URI/<id>. An empty array deletes nothing.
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
    public static RemoteViews buildUpdate(Context context, Uri appWidgetUri, MessagesLister msgLister, int messageNumber, boolean regenerateBackground, boolean forceSmall)
    {
        if(LOG) Log.d(TAG, "Building widget update");

        RemoteViews views = null;
        boolean widgetFilled = false;

        // Get display infos
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The rotation index (0 to 3) is read once and used both for the calculator and for the
        // layout choice below. Only 0 counts as portrait; 1, 2 and 3 all take the landscape
        // branch.
        int orientation = display.getOrientation();

        // Get the expected width and height
        int curWidth  = display.getWidth();
        int curHeight = display.getHeight();

        // Account for orientation
        if(display.getOrientation() % 2 == 1)
        {
            // Swap to get the current screen orientation
            curHeight = display.getWidth();
            // At rotation 1 or 3, a display reporting 480x800 gives curWidth 800 and curHeight
            // 480.
            curWidth = display.getHeight();
        }

        // Build an update that holds the updated widget contents

        // Calculate widget size (6 msg) OR (8 msg) size and display this one which is the most appropriate for the screen actual size.
        WidgetSizeCalulatorList sizeCalculator = new WidgetSizeCalulatorList(context, WIDGET_HEIGHT, WIDGET_WIDHT, orientation, curWidth, curHeight, NB_MSGS_PORTRAIT, NB_MSGS_LANDSCAPE, forceSmall);

        // Different layout depending on orientation
        if(orientation == 0)
        {
            // In portrait the calculator's count must be 6 or 8, because any other value selects
            // no layout here.
            if(sizeCalculator.getNbMessagesPortrait() == 6)
            {
                // Display the 6 msgs layout for the widget.
                views = new RemoteViews(context.getPackageName(), R.layout.widget_list_4x4_6msgs);
            }
            else if(sizeCalculator.getNbMessagesPortrait() == 8)
            {
                // Display the 8 msgs layout for the widget.
                views = new RemoteViews(context.getPackageName(), R.layout.widget_list_4x4_8msgs);
            }
        }
        else // landscape
        {
            // Display the 8 msgs layout for the widget.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_list_4x4_8msgs);
        }

        // regenerate background
        if(regenerateBackground == true)
        {
            // The widget id comes from the last path segment of appWidgetUri, which must be
            // numeric or parseInt throws NumberFormatException.
            if(LOG) Log.d(TAG, "regenerateBackground");

            // Get widget id
            int appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());

            // Get default background for that size
            int defaultBkgRessource = SkinWidgetSize.getDefaultBackgroundRessourceFromType(SkinWidgetSize.WidgetSizeType.SIZE_4x4_LIST);

            // Get screen scale
            float scale = context.getResources().getDisplayMetrics().density;
            // Density is dpi divided by 160; for example, 240 dpi gives 1.5.
            if(LOG) Log.d(TAG, "scale = " + scale);

            // re-paint background using the skin style
            SkinHelper.generateNinePatchBackground(context, PmeWidgetSkinManagerPropertiesSkm.getInstance(), appWidgetUri, appWidgetId, defaultBkgRessource, scale);

            // Set a temporary background during repainting
            views.setImageViewResource(R.id.widget_background, R.drawable.app_icon);
        }

        // Fill the widget view
        LayoutListFiller layoutFiller = new LayoutListFiller(context, views, appWidgetUri, sizeCalculator.getNbMessagesPortrait(), sizeCalculator.getNbMessagesLand(), false);

        // Row counts come from the calculator rather than the constants, so the number of rows
        // filled follows the layout picked above.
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

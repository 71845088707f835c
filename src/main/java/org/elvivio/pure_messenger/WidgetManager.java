/*
 * Static helpers that a home-screen widget provider hands its work to. Update requests start
 * UpdateService, and incoming broadcasts are sent either to deletion or to the scrollable-list
 * handlers. buildUpdate assembles the RemoteViews for one widget from its content URI, and
 * deletion removes each widget's row through the ContentResolver. filterWidgetSizes enables the
 * two 5x5 widget classes when the screen width, measured as at rotation 0 or 180, is at least 600
 * pixels.
 */
package org.elvivio.pure_messenger;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import org.elvivio.WidgetSizesHider.WidgetSizeHiderActivity;
import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.WidgetSkinsManagerParams.SkinWidgetSize;
import org.elvivio.pure_messenger.Scrollable.ScrollableListViewManager;
import org.elvivio.pure_messenger.Scrollable.ScrollableWidgetServiceHelper;
import org.elvivio.utils.UtilsSdkVersion;

public class WidgetManager {

    /**
     * Suffix appended to the package name to form the click action; buildUpdate registers it with
     * the scrollable list and onReceive matches it, so both sides get the same string.
     */
    public static String CLICK_ACTION_EXTENSION = ".SCROLLABLE_ITEM_CLICK";
    private static String TAG = "WidgetManager";
    private static final boolean LOG = true;

    /**
     * method used when onUpdate() used on the WidgetProvider
     *
     * @param TAG
     * @param context
     * @param appWidgetManager
     * @param appWidgetIds
     * @param widgetClass
     */
    public static void onUpdate(String TAG, Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Class<?> widgetClass)
    {
        // A null id array is replaced by every id currently bound to widgetClass's provider.
        if (appWidgetIds == null)
        {
            ComponentName thisWidget = new ComponentName(context, widgetClass);
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        }

        // One start of UpdateService covers all widgets; no ids are put in the intent.
        context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * method called on the onReceive method
     *
     * @param TAG
     * @param context
     * @param intent
     * @return True if the intent have been managed by the onReceive()
     */
    public static boolean onReceive(String TAG, Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, "------------------"+action);

        // Starts true so each matched branch reports the intent as handled, including the empty
        // finish branch and the error-logging one; only the last else clears it.
        boolean handled = true;

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            // A missing id extra yields INVALID_APPWIDGET_ID, and then nothing is deleted.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId !=  AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                onDeleted(TAG, context, new int[] { appWidgetId });
            }
        }
        else
        if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY"))
        {
            // The receiving context's class name is passed on so the list manager knows which
            // provider became ready.
            ScrollableListViewManager.onAppWidgetReady( context, intent, context.getClass().getName() );
        }
        else
        if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_FINISH"))
        {
            /* widget was removed from homescreen */
        }
        else
        if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK"))
        {
            /* SCROLLABLE CLICK !!! */
            ScrollableListViewManager.onViewClick(context, intent);
        }
        else
        if (action.equals(context.getPackageName() + CLICK_ACTION_EXTENSION))
        {
            // Clicks carrying the package-specific action from the API 11 list go to the same
            // handler as the hpp view click.
            ScrollableListViewManager.onViewClick(context, intent);
        }
        else
        if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR"))
        {
            String errorMessage = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE");

            // String.valueOf logs "null" instead of throwing when the error extra is absent.
            if (LOG) Log.d(TAG, String.valueOf(errorMessage));
        }
        else
        {
            handled = false;
        }

        return handled;
    }

    /**
     * called from onReceive(), this method manage appWidgetID removing.
     *
     * @param context
     * @param appWidgetIds
     */
    public static void onDeleted(String TAG, Context context, int[] appWidgetIds)
    {
        final ContentResolver resolver = context.getContentResolver();

        for (int appWidgetId : appWidgetIds)
        {
            if (LOG) Log.d(TAG, "Deleting appWidgetId="+appWidgetId);

            // Each id becomes a row URI, e.g. id 42 gives CONTENT_URI with /42 appended, and that
            // row is deleted.
            Uri deleteWidget = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
            resolver.delete(deleteWidget, null, null);
        }
    }


    /**
    *
    * @param context
    * @param widgetUri
    * @return A filled RemoteView to apply to our widget
    */
    
    public static RemoteViews buildUpdate(String TAG, Context context, Uri widgetUri, MessagesLister msgLister, boolean regenerateBackground, boolean isScrollable, int widgetLayoutRessource, SkinWidgetSize.WidgetSizeType wst, int ColumnsCount, int RowsCount, Class<?> widgetClass)
    {
        Log.d(TAG, "Building widget update");
        // The widget id is the URI's last path segment; a non-numeric segment throws
        // NumberFormatException.
        final int appWidgetId = Integer.parseInt(widgetUri.getLastPathSegment());
        final RemoteViews views = new RemoteViews(context.getPackageName(), widgetLayoutRessource);
        
        /* is it a Scrollable Widget ? */
        if (UtilsSdkVersion.getInstance().getVersion() >= 11) 
        {
        	// From API 11 the list's visibility follows isScrollable; below 11 the layout's own
        	// visibility is left unchanged.
        	if (isScrollable)
        	{
        		/* let s configure the scrollabel widget so he know all the variables he must know */
        		ScrollableWidgetServiceHelper.getInstance().init(context, widgetClass, views, appWidgetId, context.getPackageName()+CLICK_ACTION_EXTENSION);
        		
        		views.setViewVisibility(R.id.widget_layout_scrollable_list_sdk11, View.VISIBLE);
        		
        	}
        	else
        	{
        		views.setViewVisibility(R.id.widget_layout_scrollable_list_sdk11, View.GONE);
        	}
        }

        if (regenerateBackground)
        {
        	Log.d(TAG, "regenerateBackground");
        	
        	// The default nine-patch for this size type and the display density are passed to
        	// SkinHelper, which generates the background for this widget id.
        	final int defaultNinePatchRessource = SkinWidgetSize.getDefaultBackgroundRessourceFromType(wst);

        	final float scale = context.getResources().getDisplayMetrics().density;
        	
            Log.d(TAG, "scale = "+scale);
            
        	SkinHelper.generateNinePatchBackground(context, PmeWidgetSkinManagerPropertiesSkm.getInstance(), widgetUri, appWidgetId, defaultNinePatchRessource, scale);
        	
                // After generation, the background view is pointed at the app icon resource.
                views.setImageViewResource(R.id.widget_background, R.drawable.app_icon);
        }

        boolean widgetFilled = true;
                
        // LayoutListFiller writes the lister's messages straight into views, which are then
        // returned.
        final LayoutListFiller clf = new LayoutListFiller(context, views, widgetUri, 0, 0, true);
        clf.fillLayout(msgLister);
        
        if (!widgetFilled)
        {
        	// The error result reuses the loading layout, with its text replaced by the
        	// widget_error string.
        	final RemoteViews views_error = new RemoteViews(context.getPackageName(), R.layout.widget_loading);

        	final String error_message = context.getResources().getString(R.string.widget_error);
        	views_error.setTextViewText(R.id.loading, error_message);
        	
        	return views_error;
        }

        return views;
    }

    /**
     * The trailing comments give each ratio column's index in this projection, so reading by index
     * depends on this order.
     */
    static String[] PROJECTION_APPWIDGETS = new String[] {
        "widget_land_height_ratio", // 0
        "widget_land_width_ratio", // 1
        "widget_port_height_ratio", // 2
        "widget_port_width_ratio", // 3
    };

    /**
     * we will enable the 5x5 widget sizes only if we are a tablet
     *
     * @param context
     */
    @SuppressWarnings("deprecation")
    public static void filterWidgetSizes(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Rotation is 0 to 3, and odd values mean 90 or 270 degrees, so height is used instead; an
        // 800x480 screen at rotation 1 gives 480, below 600, and the 5x5 sizes stay off.
        int currentRotation = display.getOrientation();
        int screen_width = display.getWidth();
        if (currentRotation % 2 == 1)
            screen_width = display.getHeight();
        
        //only enable huge size if we are a tablet ...
        if (screen_width >= 600)
        {
        	@SuppressWarnings("rawtypes")
			Class[] classes_to_enable;
        	        	
        	// The standard and hpp 5x5 providers are enabled together.
        	classes_to_enable = new Class[]{ MsgList5x5AppWidget.class, MsgListHpp5x5AppWidget.class };

    		WidgetSizeHiderActivity.enableWidgets(context, classes_to_enable);
        	
    		Log.d(TAG, "filterWidgetSizes : enabled 5x5 ... (width = "+screen_width+")");
        }
        else
        {
    		Log.d(TAG, "filterWidgetSizes : do not enabled 5x5 ... (width = "+screen_width+")");
        }
    }    
}

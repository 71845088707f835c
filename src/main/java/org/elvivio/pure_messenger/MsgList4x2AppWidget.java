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

public class MsgList4x2AppWidget extends AppWidgetProvider {
	
	// log or not
    private static final boolean LOG = true;
	// the log tag
    private static final String TAG = "MsgList4x2AppWidget";
	
	// widget size
	private static final int WIDGET_WIDHT = 320;

	// widget height
	private static final int WIDGET_HEIGHT = 200;

    private static final int NB_MSGS_PORTRAIT = 3;
	private static final int NB_MSGS_LANDSCAPE = 2;

    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MsgList4x2AppWidget.class));
        }
        context.startService(new Intent(context, UpdateService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	final String action = intent.getAction();
    	if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
    		final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
    				AppWidgetManager.INVALID_APPWIDGET_ID);
    		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
    			this.onDeleted(context, new int[] { appWidgetId });
    		}
    	} else {
    		super.onReceive(context, intent);
    	}
    	
        
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    	final ContentResolver resolver = context.getContentResolver();
    	for(int appWidgetId: appWidgetIds){
    		if (LOG) Log.d(TAG, "Deleting appWidgetId=" + appWidgetId);
    		final Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
    		resolver.delete(appWidgetUri, null, null);
    	}
    }

    
    /*
     *  1 - generate the background
     *  2 - fill all the lines / texts ...
     */
    public static RemoteViews buildUpdate(Context context, Uri appWidgetUri, MessagesLister msgLister, int messageNumber, boolean shouldRedrawAll) {
        if (LOG) Log.d(TAG, "Building widget update");

        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();
        if (d.getOrientation() % 2 == 1) {
            width = d.getWidth();
            height = d.getHeight();
        }

        // get the layout for the App Widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list_4x2);
        
       
        if(shouldRedrawAll){
            if (LOG) Log.d(TAG, "regenerateBackground");
        	// build the widget skin
        	int appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());
        	
        	int defaultSkinBackground = SkinWidgetSize.getDefaultBackgroundRessourceFromType(SkinWidgetSize.WidgetSizeType.SIZE_4x2_LIST);
        	float scale = context.getResources().getDisplayMetrics().density;
        	if(LOG) Log.d(TAG, "scale = " + scale);
        	
        	SkinHelper.generateNinePatchBackground(context, PmeWidgetSkinManagerPropertiesSkm.getInstance(), appWidgetUri, appWidgetId, defaultSkinBackground, scale);
        	views.setImageViewResource(R.id.widget_background, R.drawable.app_icon);
        }

        LayoutListFiller clf = new LayoutListFiller(context, views, appWidgetUri, NB_MSGS_PORTRAIT, NB_MSGS_LANDSCAPE, false);
        clf.fillLayout(msgLister , messageNumber);
        boolean widgetFilled = true;
        if(!widgetFilled){
        	views = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
        	views.setTextViewText(R.id.loading, context.getResources().getString(R.string.widget_error));
        }
        
        return views;
    }
    
    
    
}

package org.elvivio.pure_messenger;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.WidgetSkinsManagerParams.SkinWidgetSize;

public class Msg4x3AppWidget extends AppWidgetProvider {
	
	// log or not
    private static final boolean LOG = false;
	// the log tag
    private static final String TAG = "Msg4x3AppWidget";
    
    private static final int NB_MAX_VISIBLE_DAYS = 8;
	
	// widget size
	private static final int WIDGET_WIDHT = 320;
	// the textview width
	private static final int WIDGET_TEXTVIEW_WIDHT = 300;
	// widget height
	private static final int WIDGET_HEIGHT = 300;
	
	private static final int WIDGET_HEADER_LINE_SIZE = 36;
	private static final int WIDGET_DAY_LINE_SIZE = 28;
	private static final int WIDGET_EVENT_LINE_SIZE = 16;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Msg4x3AppWidget.class));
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
    		final Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
    		resolver.delete(appWidgetUri, null, null);
    	}
    }

    
    /*
     *  1 - generate the background
     *  2 - fill all the lines / texts ...
     */
    public static RemoteViews buildUpdate(Context context, Uri appWidgetUri, MessagesLister msgLister, int messageNumber, boolean shouldRedrawAll) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x3);
        
        Resources res = context.getResources();
        if(shouldRedrawAll){
        	// build the widget skin
        	int appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());
        	
        	int defaultSkinBackground = SkinWidgetSize.getDefaultBackgroundRessourceFromType(SkinWidgetSize.WidgetSizeType.SIZE_4x3);
        	float scale = context.getResources().getDisplayMetrics().density;
        	Log.d(TAG, "scale = " + scale);
        	
        	SkinHelper.generateNinePatchBackground(context, PmeWidgetSkinManagerPropertiesSkm.getInstance(), appWidgetUri, appWidgetId, defaultSkinBackground, scale);
        	views.setImageViewResource(R.id.widget_background, R.drawable.app_icon);
        }

        	 LayoutNormalFiller clf = new LayoutNormalFiller(context, views, appWidgetUri, NB_MAX_VISIBLE_DAYS, WIDGET_WIDHT, WIDGET_TEXTVIEW_WIDHT, WIDGET_HEIGHT, WIDGET_HEADER_LINE_SIZE, WIDGET_DAY_LINE_SIZE, WIDGET_EVENT_LINE_SIZE, SkinWidgetSize.WidgetSizeType.SIZE_4x3);
          	boolean widgetFilled = clf.fillLayout(msgLister, messageNumber);
          	if(!widgetFilled){
          		views = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
          		views.setTextViewText(R.id.loading, res.getString(R.string.widget_error));
          	}
        
        return views;
    }
    
    
    
}

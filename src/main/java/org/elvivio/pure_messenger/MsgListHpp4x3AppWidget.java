/*
 * Provides the 4x3 list home-screen widget by forwarding its lifecycle callbacks and the static
 * buildUpdate to WidgetManager. This provider and the other list providers built on WidgetManager
 * in this document differ only in log tag, maximum size, size type and class literal. The layout
 * resource and the literal true passed to buildUpdate are the same for each of them.
 */
package org.elvivio.pure_messenger;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.elvivio.WidgetSkinsManagerParams.SkinWidgetSize;

public class MsgListHpp4x3AppWidget extends AppWidgetProvider
{
    private static final String TAG = "MsgListHpp4x3AppWidget";

    // Max widget size
    private static final int WIDGET_WIDHT  = 320;
    private static final int WIDGET_HEIGHT = 300;

    /**
     * Selects the 4x3 list size type for the shared builder.
     */
    private static final SkinWidgetSize.WidgetSizeType wst = SkinWidgetSize.WidgetSizeType.SIZE_4x3_LIST;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        WidgetManager.onUpdate(TAG, context, appWidgetManager, appWidgetIds, MsgListHpp4x3AppWidget.class);
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        boolean wasProcessed = WidgetManager.onReceive(TAG, context, intent);
        // Unhandled broadcasts fall through to AppWidgetProvider, which routes standard widget
        // actions to onUpdate and onDeleted.
        if(wasProcessed == false)
        {
            // Otherwise invoke default behavior
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appwidgetIds)
    {
        WidgetManager.onDeleted(TAG, context, appwidgetIds);
    }

    public static RemoteViews buildUpdate(Context context, Uri appWidgetUri, MessagesLister msgLister, boolean regenerateBackground)
    {
        // Builds from the shared widget_list_hpp layout, with the 320 by 300 maximum size and the
        // 4x3 size type as the only per-size inputs.
        return WidgetManager.buildUpdate(TAG, context, appWidgetUri, msgLister, regenerateBackground, true, R.layout.widget_list_hpp, wst, WIDGET_WIDHT, WIDGET_HEIGHT, MsgListHpp4x3AppWidget.class);
    }
}

/*
 * Maps a widget id to its layout kind from the provider class the platform has registered for that
 * id. get compares that class name with the MsgList provider classes: the plain list sizes give
 * LIST, the Hpp sizes give SCROLL_LIST, and an unbound id or any other provider gives CLASSIC.
 */
package org.elvivio.pure_messenger;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class WidgetTypeGetter {
	enum eWidgetType {
		CLASSIC,
		LIST,
		SCROLL_LIST;
	}
	
	//--------------------
	// Singleton
	static WidgetTypeGetter instance;
	
	/**
	 * Created on the first call; the object holds no state, so every caller shares one instance.
	 */
	public static WidgetTypeGetter getInstance() {
		if (instance == null) {
			instance = new WidgetTypeGetter();
		}
		
		return instance;
	}
	
	//--------------------
	// methods
	public eWidgetType get(Context ctx, int mAppWidgetId) {
		eWidgetType mWidgetType = eWidgetType.CLASSIC;
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		// getAppWidgetInfo returns null for an id that is not bound, which leaves the CLASSIC
		// default.
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
		
		if (info != null) {
			String providerName = info.provider.getClassName();
			if (providerName.equals(MsgList4x1AppWidget.class.getName())) {
				mWidgetType = eWidgetType.LIST;
			} else if (providerName.equals(MsgList4x2AppWidget.class.getName())) {
				mWidgetType = eWidgetType.LIST;
			} else if (providerName.equals(MsgList4x3AppWidget.class.getName())) {
				mWidgetType = eWidgetType.LIST;
			} else if (providerName.equals(MsgList4x4AppWidget.class.getName())) {
				mWidgetType = eWidgetType.LIST;
			} else if (providerName.equals(MsgList5x5AppWidget.class.getName())) {
				mWidgetType = eWidgetType.LIST;
			} else if (providerName.equals(MsgListHpp4x2AppWidget.class.getName())) {
				mWidgetType = eWidgetType.SCROLL_LIST;
			} else if (providerName.equals(MsgListHpp4x3AppWidget.class.getName())) {
				mWidgetType = eWidgetType.SCROLL_LIST;
			} else if (providerName.equals(MsgListHpp4x4AppWidget.class.getName())) {
				mWidgetType = eWidgetType.SCROLL_LIST;
			} else if (providerName.equals(MsgListHpp5x5AppWidget.class.getName())) {
				mWidgetType = eWidgetType.SCROLL_LIST;
			}
		}
		
		return mWidgetType;
	}
}

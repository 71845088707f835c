/*
 * Hands the widget host a StackRemoteViewsFactory built with the application context and the
 * intent that requested it.
 */
package org.elvivio.pure_messenger.Scrollable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class ScrollableWidgetService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
	}
	
	
}

package org.elvivio.pure_messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.text.MessageFormat;

import org.elvivio.pure_messenger.Prefs.PrefsMain;

public class MessagesNotificationManager {
	
	private static final boolean LOGD = true;
	private static final String TAG = "UpdateService";
	
	private static NotificationManager sNotificationManager;
	
	public MessagesNotificationManager(NotificationManager systemNotifMngr) {
		sNotificationManager = systemNotifMngr;
	}
	
    private void notify(Context ctx, PendingIntent intent, int notificationId, int notifyIconId, 
    		String tickerText, String title, String text,
    		int unreadCount, boolean withSound, boolean mEnableOnNotificationVibrate, String mNotificationRingtone)
    {
        Notification notification = new Notification(notifyIconId, tickerText, System.currentTimeMillis());
        notification = new Notification.Builder(ctx).setSmallIcon(notifyIconId).setTicker(tickerText).setWhen(notification.when).setContentTitle(title).setContentText(text).setContentIntent(intent).build();
        
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.MAGENTA;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 5000;
        notification.number = unreadCount;

        new PrefsMain(ctx);

        if (withSound) {
        	 // no ringtone chosen : use the default sound
        	 if (mNotificationRingtone == null) {
                 notification.defaults |= Notification.DEFAULT_SOUND;
             } else {
                 notification.sound = Uri.parse(mNotificationRingtone);
             }
             if (mEnableOnNotificationVibrate) {
            	 notification.defaults |=   Notification.DEFAULT_VIBRATE;
             }
        }
        sNotificationManager.notify(notificationId, notification);
    }

	/**
     * Updates the notification message in the status bar.
     * 
     * @param appWidgetUri the widget URI
     * @param newMsgsCount the number of new messages to notify the user about
     * @param unreadMsgsCount the number of unread messages
     */
    void sendNotification(Context ctx, Uri appWidgetUri, Uri widgetDbUri, int notificationId,
    		boolean mEnableOnNotificationVibrate, String mNotificationRingtone, int newMsgsCount, int unreadMsgsCount) {
        // populate the values
        boolean withSound = false;
        if(newMsgsCount > 0) withSound = true;
        
        // reset
        if(newMsgsCount > 0) cancelNotification(notificationId);
        
        // default values used with unread messages
        String title = ctx.getString(R.string.new_messages_updates);
        String text = ctx.getString(R.string.x_new_messages);
        text = MessageFormat.format(text, newMsgsCount, unreadMsgsCount);

        if (LOGD) Log.d(TAG, "sendNotification : nb new messages " + newMsgsCount + " / nb unread : " +unreadMsgsCount+  " / withSound = " + withSound);
        
        // intent triggered when clicking the notification
        Intent appIntent = new Intent();
        appIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
        appIntent.setAction("org.elvivio.pure_messenger.BROADCASTED_ACTION_SHOW_LAST_MESSAGE");
        appIntent.setData(appWidgetUri);
        PendingIntent pending = PendingIntent.getBroadcast(ctx, 0 /* no requestCode */, appIntent, 0 /* no flags */);
        
        notify(ctx, pending, notificationId, R.drawable.app_icon_notif, text, title, text, unreadMsgsCount, withSound, mEnableOnNotificationVibrate, mNotificationRingtone);
        
    }
    
    /**
     * Cancels the status bar notification.
     */
    public static void cancelNotification(int notificationId) {
        if (sNotificationManager != null) {
            sNotificationManager.cancel(notificationId);
        }
    }
    
    
}

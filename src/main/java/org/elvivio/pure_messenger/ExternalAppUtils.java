/*
 * Builds the Intent that opens a message in an external app chosen from the widget's settings. The
 * constructor reads the per-app settings once from the widget's row in the content provider.
 * prepare then branches on the message type, reading each setting as a package name optionally
 * followed by a comma and a class name. It returns an explicit or action-based Intent, or null
 * when a social-network app setting is empty.
 */
package org.elvivio.pure_messenger;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSms;
import org.elvivio.utils.Utils;

public class ExternalAppUtils {
    private static final String TAG = "ExternalAppUtils";
    
    private static final String[] PROJECTION_APPWIDGETS = new String[] {
            "gmail_address",
    		"time_format",
    		"sms_application",
    		"gmail_application",
    		"facebook_application",
    		"use_internal_viewer",
            "email_address_uuid3",
    		"twitter_application",
			"sms_direct_conv_opening"
            
    };
    
	private String smsAppToLaunch;
	private String gmailAppToLaunch;
	private String facebookAppToLaunch;
	private String twitterAppToLaunch;
	private boolean smsDirectConvOpening;
	
    /**
     * Reads only the first row. If the query returns null or no rows, the app fields stay null and
     * direct conversation opening stays false, so prepare falls through to other branches.
     */
    public ExternalAppUtils(Context ctx, Uri appWidgetUri) 
    {
        ContentResolver resolver = ctx.getContentResolver();

        Cursor cursor = null;
        try {
        	cursor = resolver.query(appWidgetUri,PROJECTION_APPWIDGETS, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{	
				smsAppToLaunch = cursor.getString(cursor.getColumnIndex("sms_application"));
				gmailAppToLaunch = cursor.getString(cursor.getColumnIndex("gmail_application"));
				facebookAppToLaunch = cursor.getString(cursor.getColumnIndex("facebook_application"));
				twitterAppToLaunch = cursor.getString(cursor.getColumnIndex("twitter_application"));
				// The flag is true only when the stored integer is exactly 1.
				smsDirectConvOpening = cursor.getInt(cursor.getColumnIndex("sms_direct_conv_opening")) == 1;
			}
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
		}
    }
    
	
    public Intent prepare(Context ctx, Message msg)
    {
		// class app
		Intent appIntent = new Intent();

		// get type of the message
		Message.MsgType msgType = msg.getMsgType();
		Message.MsgSubType msgSubType = msg.getSubType();

		if (msgType == Message.MsgType.GMAIL && gmailAppToLaunch != null && !gmailAppToLaunch.equals("")) 
		{
			// Only the package part before the first comma is used here, and the class name comes
			// from Utils.getExternalAppClassName. When that returns null, the Intent gets no
			// component but still carries the account and label extras.
			String[] appIntentString = gmailAppToLaunch.split(",");
			String appToLaunch = appIntentString[0];
			String appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);
			
			//specify the class
			if (appClassName != null && appToLaunch != null)
			{
				appIntent.setClassName(appToLaunch, appClassName);
			}
			
			// add extra for defining gmail account and label
			appIntent.putExtra("account", msg.getAccountName());
			appIntent.putExtra("label", "^i");
			
		} 
		else if (msgType == Message.MsgType.MMS_SMS && smsAppToLaunch != null && !smsAppToLaunch.equals("")) 
		{
			String[] appIntentString = smsAppToLaunch.split(",");
			String appToLaunch = appIntentString[0];
			
			// The thread lookup by sender address runs only when direct opening is on. A result of
			// 0 or less makes the code fall back to launching the app's class.
			long threadId = 0;
			if (smsDirectConvOpening)
			{
				threadId = MmsSms.findThreadIdFromAddress(ctx, msg.getFromData());
			}
			
			if (smsDirectConvOpening && threadId > 0)
			{
				appIntent.setAction("android.intent.action.VIEW");
				
				// Two exact settings values get a thread URI plus a thread_id extra. Any other app
				// gets the sender address under three extra keys.
				if (smsAppToLaunch.equals("com.handcent.nextsms") || smsAppToLaunch.equals("com.android.mms,com.android.mms.ui.MessageTabActivity")) 
				{
					appIntent.setData(Uri.withAppendedPath(MmsSms.THREAD_ID_CONTENT_URI, String.valueOf(threadId)) );
					appIntent.putExtra("thread_id", threadId);
					appIntent.setType("vnd.android-dir/mms-sms");
				} 
				else
				{
					appIntent.putExtra("recipients", msg.getFromData());
					appIntent.putExtra("recipient", msg.getFromData());
					appIntent.putExtra("address", msg.getFromData());
					appIntent.setType("vnd.android-dir/mms-sms");
				}
				
				Log.d("ExternalAppUtils", "threadId = " + threadId + " / recipients = " + msg.getFromData() + " / data = " + appIntent.getDataString());
			}
			else
			{
				String appClassName = "";
				// For a setting like package,class with exactly two parts, the class is taken as
				// given; otherwise it is resolved from the package.
				if (appIntentString.length == 2)
				{
					appClassName = appIntentString[1]; //class name given after the package name
				}
				else
				{
					appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);
				}
				if (appClassName != null && appToLaunch != null)
				{
					appIntent.setClassName(appToLaunch, appClassName);
				}
			}
		}
		else if (msgType == Message.MsgType.FACEBOOK && facebookAppToLaunch != null)
		{
			// An empty setting here returns null, so callers of prepare must handle null. An empty
			// GMAIL or SMS setting instead yields a plain empty Intent through the final return.
			if (facebookAppToLaunch.equals(""))
			{
				appIntent = null;
			}
			else 
			{
				String[] appIntentString = facebookAppToLaunch.split(",");
				String appToLaunch = appIntentString[0];
				String appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);
				
				//specify the class
				if (appClassName != null && appToLaunch != null)
				{
					appIntent.setClassName(appToLaunch, appClassName);
				}
			}
		}
		else if (msgType == Message.MsgType.TWITTER && twitterAppToLaunch != null)
		{
			if (twitterAppToLaunch.equals(""))
			{
				appIntent  = null;
			}
			else 
			{
				String[] appIntentString = twitterAppToLaunch.split(",");
				String appToLaunch = appIntentString[0];
				String appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);
				
				//specify the class
				if (appClassName != null && appToLaunch != null)
				{
					appIntent.setClassName(appToLaunch, appClassName);
				}
			}
		}
		else if (msgType == Message.MsgType.EMAIL)
		{
			// Email subtypes map to fixed package and activity names, except the stock subtype,
			// which resolves its class from the package.
			if (msgSubType == Message.MsgSubType.K9FP_EMAIL)
			{
				appIntent.setClassName("org.elvivio.k9ForPureWidget", "org.elvivio.k9ForPureWidget.activity.Accounts");
				appIntent.putExtra("initialFolder", "inbox");
			}
			else if (msgSubType == Message.MsgSubType.AQUAMAIL_EMAIL)
			{
				appIntent.setClassName("org.kman.AquaMail","org.kman.AquaMail.ui.AccountListActivity");
			}
			else if (msgSubType == Message.MsgSubType.STOCK_EMAIL)
			{
				String appToLaunch = "com.android.email";
				String appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);
				
				//specify the class
				appIntent.setClassName(appToLaunch, appClassName);
			}
			else if (msgSubType == Message.MsgSubType.AQUAMAIL_EMAIL)
			{
				appIntent.setAction(Intent.ACTION_VIEW);
				appIntent.setData(Uri.parse(msg.getViewUri()));
			}
		}
		else if (msgType == Message.MsgType.CALL)
		{
			appIntent.setAction(Intent.ACTION_CALL_BUTTON);
		}
		
		// Message types with no matching branch, or whose setting is null, get an Intent with no
		// component, action or data.
		return appIntent;
    }
}

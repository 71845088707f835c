/*
 * Routes mark-as-read and hide requests for a Twitter message to the matching database call by its
 * subtype. Each returns that call's result, or -1 when the subtype is neither tweet nor DM.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.elvivio.pure_messenger.DataModel.Message.MsgSubType;

public class Twitter {
	
	/** TAG for logcat **/
	static final private String TAG = "Twitter";	
	
	static public int MESSAGE_MAX_SIZE = 140;

	static public int markAsRead(Context ctx, Uri appWidgetUri, long msgId_p, MsgSubType subType_p) {
				
		// Called before Application.mDb is read; its return value is not used.
		Application.getInstance(ctx);
		int ret=-1;
		if(subType_p.equals(MsgSubType.TWITTER_TWEET)){
			Log.d(TAG, ">>>>>>>>>> mark tweet "+msgId_p+" as read");
			ret = Application.mDb.markTweetRead(msgId_p);
		} else if(subType_p.equals(MsgSubType.TWITTER_DM)){
			Log.d(TAG, ">>>>>>>>>> mark DM "+msgId_p+" as read");
			ret = Application.mDb.markDmRead(msgId_p);
		} else {
			Log.d(TAG, ">>>>>>>>>> mark as read - error invalid subtype");
		}
		
		return ret;
	}

	/**
	 * Hides the message in the local database.
	 */
	static public int delete(Context ctx, Uri appWidgetUri, long msgId_p, MsgSubType subType_p) {
		
		// Same dispatch as markAsRead; a null subType_p throws NullPointerException at the first
		// equals call.
		Application.getInstance(ctx);
		int ret=-1;
		if(subType_p.equals(MsgSubType.TWITTER_TWEET)){
			Log.d(TAG, ">>>>>>>>>> hide tweet "+msgId_p+" as read");
			ret = Application.mDb.hideTweet(msgId_p);
		} else if(subType_p.equals(MsgSubType.TWITTER_DM)){
			Log.d(TAG, ">>>>>>>>>> hide DM "+msgId_p+" as read");
			ret = Application.mDb.hideDm(msgId_p);
		} else {
			Log.d(TAG, ">>>>>>>>>> hide - error invalid subtype");
		}
		
		return ret;
	}

}

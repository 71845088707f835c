/*
 * Holds the Twitter provider's preferences, tweet store and API client in static fields that the
 * whole process shares. getInstance builds them again when it first runs and whenever it is given
 * another application context. reloadParams renews only the preferences and the client and leaves
 * the store as it is.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.content.Context;
import android.util.Log;

/**
 * Twitter's state for the whole app: its preferences (mPrefs), its store of fetched tweets and
 * DMs (mDb) and its web API client (mApi). getInstance sets them up once per application.
 */
public class Application {

	/** TAG for logcat **/
	static final private String TAG = "TwitterApplication";

	/**
	 * The instance is rebuilt for another application context. The static fields, though, hold
	 * whatever the latest build set up.
	 */
	static private Application sInstance = null;

	static public Preferences mPrefs = null;
	static public TwitterDb mDb = null;
	static public TwitterApi mApi = null;

	private Context mCtx;

	private Application(Context ctx) {
		mCtx = ctx;
		// The static store can outlive a former instance, so it is closed before the new one
		// replaces it.
		if(mDb != null) {
			mDb.close();
		}
		mDb = new TwitterDb(ctx);
		reloadParams(ctx);
	}

	static public synchronized Application getInstance(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		// One state per application context.
		if(sInstance == null || sInstance.mCtx != appCtx) {
			sInstance = new Application(appCtx);
		}
		return sInstance;
	}

	/**
	 * Reads the preferences again and makes the API client over them, e.g. after a settings
	 * import. Changes staged on the former mPrefs and not committed are dropped.
	 */
	public void reloadParams(Context ctx) {
		Log.d(TAG, "reload params");
		Context appCtx = ctx.getApplicationContext();
		mPrefs = new Preferences(appCtx);
		// The client reads tokens from the Preferences it is given. That is why it is built again
		// whenever mPrefs is replaced.
		mApi = new TwitterApi(mPrefs);
	}
}

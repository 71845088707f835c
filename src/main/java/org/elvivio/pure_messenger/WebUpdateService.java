/*
 * Background service that walks a shared queue of widget ids, reads each widget's settings row
 * from the widget content provider, decides which widgets are due, then fetches Facebook and/or
 * Twitter messages from the web and schedules its own next wake-up with AlarmManager. Callers
 * enqueue ids through requestUpdate or forceUpdate, and onStart enqueues every widget of the
 * listed provider classes and starts at most one worker thread, guarded by sLock and
 * sThreadRunning. The worker in run drains the queue, folding per-widget settings into run-wide
 * values such as the largest search days, the earliest next check time and which networks are
 * enabled. Its finally block then does the fetches, notifies UpdateService of database changes,
 * sets or cancels the alarm and stops the service. A 15-minute backup alarm is set before the loop
 * so the service starts again if the thread dies, and it is replaced or cancelled at the end.
 */
package org.elvivio.pure_messenger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Prefs.PrefsFacebook;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookMessagesLister;
import org.elvivio.pure_messenger.Providers.Twitter.Application;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterWebRetriever;

/**
 * Update Service
 */
public class WebUpdateService extends Service implements Runnable {
	private static final String TAG = "PMeWebUpdateService";

	private static final boolean LOGD = false;

	/**
	 * Columns requested for one widget row, each read by name with getColumnIndex, so their order
	 * here does not matter; a name the provider lacks gives index -1, the read throws, and the
	 * per-widget catch logs it.
	 */
	private static final String[] PROJECTION_APPWIDGETS = new String[] {
		"update_freq",
		"polling_start_time",
		"polling_end_time",
		"configured",
		"message_count_limit",
		"lastUpdated",
		"search_days",
		"only_unread",
		"enable_facebook",
		"enable_twitter"
	};

	/**
	 * Overwritten by each widget's update_freq in run, so after the loop it holds the value of the
	 * last row read.
	 */
	private long update_interval = 10800000; // in milliseconds : here its 3heurs
	private long pollingStartTime = 0;
	private long pollingEndTime = 0;
	/**
	 * Largest search_days seen across widgets; it is only ever raised, and it is passed to both
	 * web retrievers.
	 */
	private int mNbSearchDays = 0;
	// Counts, per widget, how many times it was found not configured
	private static HashMap<Integer, Integer> hashMapInvalidWidgets = new HashMap<Integer, Integer>();
	private static final double TEST_SPEED_MULTIPLIER = 1.0f; // Use this to
																// accelerate
																// program in
																// debug mode
	private static final long UPDATE_THROTTLE = 10 * 60 * 1000; // 10 min
	/**
	 * Set true by onStart; while it is true, every configured widget read by run counts as due
	 * regardless of lastUpdated.
	 */
	private boolean mIsUpdateServiceFirstStart;

	/**
	 * Lock used to keep access serialized to {@link #sAppWidgetIds} and
	 * {@link #sThreadRunning}.
	 */
	private static Object sLock = new Object();
	/**
	 * Cleared only inside hasMoreUpdates when the queue is found empty, so that check and
	 * onStart's check-and-set both happen under sLock.
	 */
	private static boolean sThreadRunning = false;

	/**
	 * Compared with each widget id in run and reset to -1 once that widget is handled; -1 matches
	 * no widget.
	 */
	private static int sForceUpdateForWidgetId = -1; // widget ID to force update even if time to update is not reached...

	/**
	 * FIFO of widget ids waiting for the worker; duplicates are kept, so an id enqueued twice is
	 * read twice.
	 */
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	/**
	 * Only appends under sLock and starts no thread, so the ids wait for a running worker or the
	 * next onStart.
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	/**
	 * Enqueues every placed instance of each listed widget provider class; a class with no
	 * instances adds nothing.
	 */
	public static void forceUpdate(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds;

		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, Msg4x2AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, Msg4x3AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, Msg4x4AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgList4x1AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgList4x2AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgList4x3AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgList4x4AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgList5x5AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgListHpp4x2AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgListHpp4x3AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgListHpp4x4AppWidget.class));
		requestUpdate(appWidgetIds);
		appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, MsgListHpp5x5AppWidget.class));
		requestUpdate(appWidgetIds);
	}

	/**
	 * Testing emptiness and clearing sThreadRunning in one locked block means an id added after
	 * this returns false is picked up by a new thread from onStart rather than left in the queue.
	 */
	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean hasMoreUpdates = !sAppWidgetIds.isEmpty();
			if (!hasMoreUpdates) {
				sThreadRunning = false;
			}
			return hasMoreUpdates;
		}
	}

	/**
	 * Returns 0 on an empty queue instead of unboxing a null from poll.
	 */
	private static int getNextUpdate() {
		synchronized (sLock) {
			return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Same as the four-argument form with a null data Uri.
	 */
	public static void armTimerForDelayedUpdate(Context c, String action, int seconds) {
		armTimerForDelayedUpdate(c, action, null, seconds);
	}

	/**
	 * Arm a timer to launch an update after given seconds
	 * 
	 * @param c
	 *            context
	 * @param action
	 *            : different actions can fire this alarm, see UpdateService.java
	 * @param uri
	 * @param seconds
	 */
	public static void armTimerForDelayedUpdate(Context c, String action, Uri uri, int seconds) {
		// Be sure the alarm is now armed
		long t = System.currentTimeMillis();
		// PendingIntents match on action, data and component, so the cancel below removes only a
		// prior alarm armed with the same action and Uri before the new one is set.
		Intent updateIntent = new Intent(action);
		updateIntent.setClass(c, WebUpdateService.class);
		updateIntent.setData(uri);
		PendingIntent pendingIntent = PendingIntent.getService(c, 0, updateIntent, 0);
		AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE) ;
		alarmManager.cancel(pendingIntent);
		// The 1000L multiplier widens to long before multiplying; for example, 600 seconds arms
		// the alarm at t + 600000 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, t + seconds * 1000L, pendingIntent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		mIsUpdateServiceFirstStart = true;
		
		// Each start re-enqueues all widgets, whatever the intent's action or data.
		forceUpdate(this);

		// Check-and-set under sLock keeps a single worker; a running worker still sees the ids
		// just enqueued because its loop asks hasMoreUpdates again.
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "Processing thread started");
		ContentResolver resolver = getContentResolver();
		long t = System.currentTimeMillis();
		long updateFeedWhen = 0;
		Cursor c = null;
		boolean needsUpdate = false;
		boolean oneWidgetConfigured = false;
		boolean oneWidgetForPeriodUpdateConfigured = false;
		boolean oneWidgetFacebookActivated = false;
		boolean oneWidgetTwitterActivated = false;
		boolean configured;
		int widgetId = 0;
		int nb_max_msg = 50;
		boolean enableFacebook = false;
		boolean enableTwitter = false;

		Intent updateIntent;
		PendingIntent pendingIntent;
		AlarmManager alarmManager;
		
		// First fire a alarm in 15min in case this thread crash
		//  We use a backup timer, cancelled in case of succes or needs change (see down)
		updateIntent = new Intent();
		// No action, no data and request code 0, the same intent rebuilt at the end of run and in
		// cancelBackupTimer, so those later calls replace or cancel this backup alarm.
		updateIntent.setClass(this, WebUpdateService.class);
		pendingIntent = PendingIntent.getService(this, 0, updateIntent, 0);
		alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, t + 15 * 60 * 1000, pendingIntent);

		try {
			while (hasMoreUpdates()) {
				// The per-widget values are reset below, so a failed query leaves configured false
				// and the widget is skipped.
				widgetId = getNextUpdate();

				Uri widgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, widgetId);
				c = null;
				configured = false;
				needsUpdate = false;
				long lastUpdated = 0;
				try {
					c = resolver.query(widgetUri, PROJECTION_APPWIDGETS, null, null, null);
					
					if (c != null) {
						if (c.moveToFirst()) {
							configured = c.getInt(c.getColumnIndex("configured")) == 1;
							if (configured) {
								oneWidgetConfigured = true;
							}
							// update_freq is in hours; for example, 0.5 gives 0.5 * 3600 * 1000 =
							// 1800000 ms, and 0 turns off periodic scheduling for this widget
							// below.
							update_interval = (long) (TEST_SPEED_MULTIPLIER * c.getFloat(c.getColumnIndex("update_freq")) * 3600 * 1000);
							// The polling bounds are hour-of-day values, later passed as the hour
							// field of Time.set.
							pollingStartTime = (long) c.getFloat(c.getColumnIndex("polling_start_time"));
							pollingEndTime = (long) c.getFloat(c.getColumnIndex("polling_end_time"));
							lastUpdated = c.getLong(c.getColumnIndex("lastUpdated"));
							// The millisecond difference is truncated by integer division before
							// it becomes a float; the value only feeds the log line.
							float lastUpdateSinceMin = (t - lastUpdated) / 60000;
							enableFacebook = c.getInt(c.getColumnIndex("enable_facebook")) == 1;
							enableTwitter = c.getInt(c.getColumnIndex("enable_twitter")) == 1;
							// Collect search days from widget using biggest
							// value
							int nbSearchDays = c.getInt(c.getColumnIndex("search_days"));
							// Collect max number messages to retrieve from
							// widget
							nb_max_msg = c.getInt(c.getColumnIndex("message_count_limit"));
							// search days keep the maximum over widgets, whereas nb_max_msg just
							// keeps the value of the last row read.
							if (nbSearchDays > mNbSearchDays) {
								mNbSearchDays = nbSearchDays;
							}

							Log.d(TAG, widgetId + " : delta since last forecast update is " + lastUpdateSinceMin + " min / update_period is " + (update_interval / (60 * 1000.0f)) + " min");

							long currentTime = System.currentTimeMillis();
							// Update widget if :
							// - an update is forced for it or this is the first start
							// OR
							// - the update interval has been reached
							if (sForceUpdateForWidgetId == widgetId || mIsUpdateServiceFirstStart) {
								// A forced or first-start widget is due now; otherwise it is due
								// once lastUpdated plus its interval is past, e.g. a 10:00 update
								// with a 3 h interval is due after 13:00.
								needsUpdate = true;
							} else if (lastUpdated + update_interval < currentTime) {
								needsUpdate = true;
							} 

							// These flags are set even for rows that then fail the configured
							// check; the fetch at the end also requires oneWidgetConfigured.
							if (!oneWidgetFacebookActivated && enableFacebook) {
								oneWidgetFacebookActivated = true;
							}

							if (!oneWidgetTwitterActivated && enableTwitter) {
								oneWidgetTwitterActivated = true;
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, widgetId + " : not able to read DB data",e);
					e.printStackTrace();
				} finally {
					if (c != null) {
						c.close();
					}
				}

				// An unconfigured widget, including one whose row is missing or unreadable, only
				// bumps its counter and adds no next check time.
				if (!configured) {
					int nbInvalidConfig = 0;
					if (hashMapInvalidWidgets.containsKey(widgetId)) {
						nbInvalidConfig = hashMapInvalidWidgets.get(widgetId);
					}
					hashMapInvalidWidgets.put(widgetId, ++nbInvalidConfig);
					continue;
				}

				if (needsUpdate) {
					// Resetting to -1 makes the forced update apply only once.
					if (sForceUpdateForWidgetId == widgetId) {
						sForceUpdateForWidgetId = -1; // Be sure again the next widget will be processed
					}
				}

				// Only widgets with a positive interval add a next check time; if none does, no
				// periodic alarm is set at the end.
				if (update_interval > 0) {
					//
					// Here we plan the next update by putting the date of the
					// next update
					// The earliest one over all widgets is kept
					//
					oneWidgetForPeriodUpdateConfigured = true;

					Time nextPeriodicalUpdate = new Time();
					if (needsUpdate) {
						// A due widget plans from now, shaped by its polling window, while a
						// widget that is not due keeps lastUpdated plus its interval.
						nextPeriodicalUpdate.setToNow();
						
						// Both bounds fall on today's date at the stored hour, with zero minutes
						// and seconds.
						Time pollingStartTimeTime = new Time();
						pollingStartTimeTime.set(0, 0, (int) pollingStartTime, nextPeriodicalUpdate.monthDay, nextPeriodicalUpdate.month, nextPeriodicalUpdate.year);
						Time pollingEndTimeTime = new Time();
						pollingEndTimeTime.set(0, 0, (int) pollingEndTime, nextPeriodicalUpdate.monthDay, nextPeriodicalUpdate.month, nextPeriodicalUpdate.year);
						boolean currentlyInPollingPeriod = false;
						boolean nextUpdateInPollingPeriod = false;
						// Start below end means the window lies within one day; e.g. with 8 to 20,
						// at 19:00 with a 3 h interval, now is inside but the next update at 22:00
						// is not.
						if (pollingStartTime < pollingEndTime) {
							if (System.currentTimeMillis() > pollingStartTimeTime.toMillis(true) && System.currentTimeMillis() < pollingEndTimeTime.toMillis(true)) {
									currentlyInPollingPeriod = true;					
							}
							if (System.currentTimeMillis() + update_interval > pollingStartTimeTime.toMillis(true) && System.currentTimeMillis() + update_interval < pollingEndTimeTime.toMillis(true)) {
									nextUpdateInPollingPeriod = true;
							}
						} else if (pollingStartTime > pollingEndTime) {	// Crossing midnight
							// For a window such as 22 to 6: after today's 06:00 the end moves to
							// tomorrow 06:00, so 23:00 lies inside; before it, e.g. at 02:00, the
							// start moves back to yesterday 22:00.
							if (System.currentTimeMillis() > pollingEndTimeTime.toMillis(true)) {
								pollingEndTimeTime.set(pollingEndTimeTime.toMillis(true) + 24*3600*1000);
							} else {
								pollingStartTimeTime.set(pollingStartTimeTime.toMillis(true) - 24*3600*1000);
							}
							
							if (System.currentTimeMillis() > pollingStartTimeTime.toMillis(true) && System.currentTimeMillis() < pollingEndTimeTime.toMillis(true)) {
									currentlyInPollingPeriod = true;					
							}
							if (System.currentTimeMillis() + update_interval > pollingStartTimeTime.toMillis(true) && System.currentTimeMillis() + update_interval < pollingEndTimeTime.toMillis(true)) {
									nextUpdateInPollingPeriod = true;
							}
						} 
						Log.d(TAG, "current time = "+ new Date(nextPeriodicalUpdate.toMillis(true)));
						Log.d(TAG, "polling period : start = "+ new Date(pollingStartTimeTime.toMillis(true))+ " / end = "+ new Date(pollingEndTimeTime.toMillis(true)));
						Log.d(TAG, "currentlyInPollingPeriod = "+ currentlyInPollingPeriod + " / nextUpdateInPollingPeriod = "+ nextUpdateInPollingPeriod);

						// Without a polling period (start == end) the update
						// is planned using the update period only
						if (pollingStartTime < pollingEndTime || pollingStartTime > pollingEndTime) {
							// update is planned using the update period if the
							// next update time is in the polling period

							if (!nextUpdateInPollingPeriod) {
								// When the next periodic time falls outside the window, the update
								// waits for the window start, moved a day on if it has passed; in
								// the 8 to 20 example at 19:00 this is tomorrow 08:00.
								if (System.currentTimeMillis() > pollingStartTimeTime.toMillis(true) ) {
									pollingStartTimeTime.set(pollingStartTimeTime.toMillis(true) + 24*3600*1000);
									Log.d(TAG, "start period for that day passed -> startPolling set to next day "+ new Date(pollingStartTimeTime.toMillis(true)));
								}
								// This assigns the Time object itself, so later reads of
								// nextPeriodicalUpdate see pollingStartTimeTime.
								nextPeriodicalUpdate = pollingStartTimeTime;
								Log.d(TAG, "next update set at polling period start "+ new Date(pollingStartTimeTime.toMillis(true)));
							} else {
								nextPeriodicalUpdate.set(System.currentTimeMillis() + update_interval);
								Log.d(TAG, "next update set with polling period");
							}
							Log.d(TAG, "next refresh time = "+ new Date(nextPeriodicalUpdate.toMillis(true)));
						} else {
							// Start equal to end means there is no window, so the next update is
							// now plus the interval.
							nextPeriodicalUpdate.set(System.currentTimeMillis() + update_interval);
						}
					} else {
						nextPeriodicalUpdate.set(lastUpdated + update_interval);
					}
					long nextChecktime = nextPeriodicalUpdate.toMillis(true);
					long checkNow = System.currentTimeMillis();
					// Any planned time earlier than ten minutes from now is pushed to now +
					// UPDATE_THROTTLE; for example, a time 2 minutes away becomes 10 minutes away.
					if (nextChecktime < checkNow + UPDATE_THROTTLE) {
						nextChecktime = checkNow + UPDATE_THROTTLE;
					}
					// 0 means no time is set yet; otherwise the earliest time over all widgets
					// wins, so a single alarm serves them all.
					if (nextChecktime < updateFeedWhen || updateFeedWhen == 0) {
						updateFeedWhen = nextChecktime;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Error during update, rearm timer for update in 15 minutes");
			e.printStackTrace();
		} finally {
			// Runs even after an exception in the loop, using the flags and times gathered so far;
			// fetching needs a configured widget and an enabled network.
			if (oneWidgetConfigured && (oneWidgetFacebookActivated || oneWidgetTwitterActivated)) {
				//*************************************
				// Retrieve Facebook message from Web
				//*************************************
				if (oneWidgetFacebookActivated) {
					try {
						final FacebookMessagesLister facebookList = new FacebookMessagesLister();

						PrefsFacebook facebookPrefs = new PrefsFacebook(this);
						boolean useGraphApi = facebookPrefs.isShowFeedElemFromApps();
						boolean showWall = facebookPrefs.isRetrieveNewsFeed();
						boolean showPages = facebookPrefs.isRetrieveWallPosts();
						boolean showYou = facebookPrefs.isRetrieveInbox();
						boolean showNotifications = facebookPrefs.isRetrieveNotifications();
						int webStyle = facebookPrefs.getWebStyle();

						boolean isSucess = facebookList.rebuildListFromWeb(this, false, mNbSearchDays, true,
								showWall, useGraphApi, showPages, showYou, showNotifications, webStyle);
						// UpdateService hears of the change only when the rebuild reports success;
						// an exception is printed and does not stop the Twitter fetch or the alarm
						// scheduling.
						if (isSucess) {
							Intent serviceIntent = new Intent(this, UpdateService.class);
							serviceIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
							serviceIntent.setType(Message.MsgType.FACEBOOK.toString());
							startService(serviceIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//*************************************
				// Retrieve Twitter message from Web
				//*************************************
				if (oneWidgetTwitterActivated ) {
					// The Twitter notification follows any retrieveMessages call that returns
					// without throwing and is sent through UpdateService.getContext().
					try {
						Application.getInstance(this);
						TwitterWebRetriever tr = new TwitterWebRetriever(mNbSearchDays);
						tr.retrieveMessages(this,nb_max_msg);

						Intent serviceIntent = new Intent(UpdateService.getContext(), UpdateService.class);
						serviceIntent.setAction("org.elvivio.pure_messenger.DATABASE_CHANGE");
						serviceIntent.setType(Message.MsgType.TWITTER.toString());
						UpdateService.getContext().startService(serviceIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				//
				// Here we arm a alarm to fire the widget in X hours or minutes
				//
				if (oneWidgetForPeriodUpdateConfigured) {
					t = System.currentTimeMillis();
					// if next update time is in the past
					if (updateFeedWhen < t) {
						// This also covers an updateFeedWhen still at 0 or passed during the
						// fetches, giving an alarm 15 minutes ahead.
						updateFeedWhen = t + 15 * 60 * 1000; // Used if next update time is in past (should not be but
															// who knows :-/)
					}
					// Integer division to whole minutes, used only in the log line.
					float updateTimeSinceMin = (updateFeedWhen - t) / 60000;
					Log.d(TAG, ">>>> Requesting next update at " + updateFeedWhen + ", in " + updateTimeSinceMin + " min <<<<");

					updateIntent = new Intent();
					updateIntent.setClass(this, WebUpdateService.class);
					pendingIntent = PendingIntent.getService(this, 0, updateIntent, 0);
					alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
					// Cancelling the matching intent first makes the computed alarm replace the
					// backup one.
					alarmManager.cancel(pendingIntent);
					alarmManager.set(AlarmManager.RTC_WAKEUP, updateFeedWhen, pendingIntent);
				} else {
					Log.d(TAG, ">>>> no widget configured for periodic update ... no timer ! <<<<");
					// Cancel the alarm!
					cancelBackupTimer(alarmManager);
				}
			} else {
				// With no configured widget on an enabled network, nothing is fetched and the
				// backup alarm is removed, so this service sets no further wake-up.
				cancelBackupTimer(alarmManager);
			}

			// Sits in finally, so every exit from run stops the service.
			stopSelf();
		}
	}
	private void cancelBackupTimer(AlarmManager alarmManager) {
		// Cancel the alarm!
		Intent updateIntent = new Intent();
		// Rebuilds the same action-less PendingIntent that run uses, so the cancel matches the
		// backup or periodic alarm.
		updateIntent.setClass(this, WebUpdateService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, updateIntent, 0);
		AlarmManager alarmManager2 = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		alarmManager2.cancel(pendingIntent);
		Log.d(TAG, "backup alarm canceled");
	}
}

/*
 * Keeps the app's home-screen message widgets current as a started Android service. onStart turns
 * each incoming intent into one or more PendingCommand objects in a static queue and, when no
 * worker is marked running, starts a thread that executes run(). run takes the commands in order,
 * reads each target widget's row from the widget content provider, rebuilds message lists, posts
 * or cancels notifications and pushes new RemoteViews. initObservers registers content observers
 * and broadcast receivers for the sources that configured widgets enable. The static sLock,
 * sThreadRunning and sServiceThreadStatus coordinate workers, and an AlarmManager alarm that sends
 * ACTION_RESTART resets them if a single command runs for more than ten minutes.
 */
package org.elvivio.pure_messenger;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.Prefs.PrefsMain;
import org.elvivio.pure_messenger.Providers.Calls.CallsObserver;
import org.elvivio.pure_messenger.Providers.Email.aquamail.AquaEventsReceiver;
import org.elvivio.pure_messenger.Providers.Email.emailConnector.EmailConnectorEventsReceiver;
import org.elvivio.pure_messenger.Providers.Email.k9ForPure.K9EventsReceiver;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookMessagesLister;
import org.elvivio.pure_messenger.Providers.Gmail.Gmail;
import org.elvivio.pure_messenger.Providers.Gmail.GmailObserver;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSms;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSmsObserver;
import org.elvivio.pure_messenger.Scrollable.ScrollableListViewManager;
import org.elvivio.utils.Utils;
import org.elvivio.utils.UtilsSdkVersion;

/**
 * Implements Runnable so new Thread(this) in onStart runs run() against this service instance,
 * using its content resolver, its toastMessage handler and its context.
 */
public class UpdateService extends Service implements Runnable {
    private static final String TAG = "PMeUpdateService";
    private static final boolean LOGD = false;

    /**
     * Boolean extra read from ACTION_UPDATE_ALL and ACTION_DATABASE_CHANGE intents; true sets
     * showToastDuringRebuild, so run shows a toast before and after that command.
     */
    public static final String EXTRA_ACTION_SHOW_TOAST_DURING_REFRESH = "org.elvivio.pure_messenger.EXTRA_ACTION_NOTIFY_IF_NEW";

    /**
     * Bundle key shared by getMessage, which stores the toast text, and the handler created in
     * onStart, which reads it back.
     */
    private static final String EXTRA_TOAST_MESSAGE = "EXTRA_TOAST_MESSAGE";
    /**
     * Created in onStart on the main thread before any worker is started, so run can post toasts
     * from its own thread; each onStart replaces it, and run uses whichever instance the field
     * holds when it sends.
     */
    private Handler toastMessage;

    //commands
    public static final String ACTION_UPDATE_ALL = "org.elvivio.pure_messenger.UPDATE_ALL";
    /**
     * Queues a full list rebuild followed by a web fetch; it is also scheduled 15 seconds after a
     * start that has no action.
     */
    public static final String ACTION_FULL_REBUILD = "org.elvivio.pure_messenger.ACTION_FULL_REBUILD";
    /**
     * Sent by the backup alarm from armBackupUpdateTimer; onStart resets the worker state on it
     * and then, since startThread stays true, starts a new worker.
     */
    public static final String ACTION_RESTART = "org.elvivio.pure_messenger.ACTION_RESTART";
    /**
     * Sent by onCreate to this same service when the stored version code differs from the
     * installed one.
     */
    public static final String ACTION_APP_UPDATE = "org.elvivio.pure_messenger.ACTION_APP_UPDATE";
    /**
     * Handled for the one widget named in the intent data: observers are re-evaluated and the
     * widget is redrawn, rebuilt and fetched from the web. onVersionUpgrade sends it for every
     * placed widget when moving to 2240.
     */
    public static final String ACTION_CONFIGURATION_END = "org.elvivio.pure_messenger.ACTION_CONFIGURATION_END";
    /**
     * Rebuilds every widget's list; the intent's type field may name a single MsgType to limit the
     * rebuild to that type.
     */
    public static final String ACTION_DATABASE_CHANGE = "org.elvivio.pure_messenger.DATABASE_CHANGE";

    /**
     * Provider classes of every widget size. getWidgetIdList collects IDs from each one, and run
     * chooses the buildUpdate call by comparing the widget's provider class name against these
     * classes, so a class added here also needs a branch there or its widgets receive no
     * RemoteViews.
     */
    private static Class<?>[] widgetClassList = new Class<?>[]{
            Msg4x2AppWidget.class,
            Msg4x3AppWidget.class,
            Msg4x4AppWidget.class,
            MsgList4x1AppWidget.class,
            MsgList4x2AppWidget.class,
            MsgList4x3AppWidget.class,
            MsgList4x4AppWidget.class,
            MsgList5x5AppWidget.class,
            MsgListHpp4x2AppWidget.class,
            MsgListHpp4x3AppWidget.class,
            MsgListHpp4x4AppWidget.class,
            MsgListHpp5x5AppWidget.class
    };
    private static final boolean NEW_GMAIL_REFRESH = false;
    /**
     * Observers and receivers are static so they outlive a service instance and are registered
     * once; null means not registered, and initObservers sets each back to null after
     * unregistering it.
     */
    private static CallsObserver mCallsObserver;
    /**
     * Handlers are built with the service instance on the main thread; each observer delivers
     * onChange through the handler given to its constructor.
     */
    private Handler handlerCallsObserver = new Handler();
    private static MmsSmsObserver mMmsSmsObserver;
    private Handler handlerSmsObserver = new Handler();
    private static GmailObserver mGmailObserver;
    private Handler handlerGmailObserver = new Handler();
    private static K9EventsReceiver sK9EventReceiver;
    private static AquaEventsReceiver sAquaEventReceiver;
    private static EmailConnectorEventsReceiver sEmailConnectorEventReceiver;
    /**
     * Version code cached on the first onStart and used only in the log line there; zero means it
     * has not been read yet.
     */
    private static int version = 0;

    /**
     * Platform API level cached by getApiLevel; -1 means not computed yet. onStart reads the field
     * directly, which works because onCreate calls getApiLevel first.
     */
    public static int sApiLevel = -1;

    /**
     * Lifecycle of the worker: onStart sets IN_PROGRESS when it starts one, while ENDED is set
     * when a worker leaves with no successor, by onDestroy and by ACTION_RESTART. onStart treats
     * ENDED as a sign to clear sThreadRunning.
     */
    static enum eThreadStatus {
        NOT_STARTED, IN_PROGRESS, ENDED
    }

    ;
    public static UpdateService.eThreadStatus sServiceThreadStatus = UpdateService.eThreadStatus.NOT_STARTED;

    /**
     * Created on the first low-memory callback only, so getLMMemStatus returns null until then.
     */
    private static AndroidLowMemoryStatus mLMMemStatus = null;
    /**
     * Built in onCreate around the system NotificationManager; run sends and cancels the
     * new-message notifications through it.
     */
    private static MessagesNotificationManager sMsgNotifManager = null;
    private NotificationManager mNotifManager;

    /**
     * Read in onCreate for version tracking, in onStart for the foreground option and in
     * initObservers for the switch that disables the Gmail observer.
     */
    private PrefsMain mPrefs;
    /**
     * Shared image cache, created lazily by getImageManager.
     */
    private static ImageManager mImageManager;

    /**
     * Returns the shared array itself, so a caller that changes it also changes what
     * getWidgetIdList collects and what the redraw dispatch can match.
     */
    public static Class<?>[] getWidgetClassList() {
        return widgetClassList;
    }

    /**
     * Application context stored in onCreate; getContext and onLowMemory read it, so both see null
     * before the first onCreate.
     */
    private static Context mCtx = null;

    /**
     * Lazily creates one ImageManager; the context of the first call is used, and the ctx argument
     * of later calls is ignored.
     */
    public static ImageManager getImageManager(Context ctx) {
        if (mImageManager == null)
            mImageManager = new ImageManager(ctx, false);

        return mImageManager;
    }

    /**
     * Records the low-memory moment through AndroidLowMemoryStatus and arms the ACTION_RESTART
     * alarm ten minutes ahead, so ACTION_RESTART reaches the service then unless a worker cancels
     * that same alarm first.
     */
    @Override
    public void onLowMemory() {
        Log.d(TAG, ">>> Low memory <<<");

        if (mLMMemStatus == null)
            mLMMemStatus = new AndroidLowMemoryStatus();

        mLMMemStatus.setNow(mCtx);

        armBackupUpdateTimer(10);
    }

    public static AndroidLowMemoryStatus getLMMemStatus() {
        return mLMMemStatus;
    }

    /**
     * What run does for each widget of a command: BUILD_MEM_MSG_LIST rebuilds the list, handles
     * notifications and redraws; BUILD_DB_MSG_LIST_FROM_WEB only starts WebUpdateService for
     * widgets with Facebook or Twitter; REDRAW_ALL redraws with shouldRedrawAll set; REDRAW
     * redraws with the current list.
     */
    static enum eCommand {
        BUILD_MEM_MSG_LIST,
        BUILD_DB_MSG_LIST_FROM_WEB,
        REDRAW_ALL, REDRAW;
    }

    static enum eCommandStatus {
        PENDING,
        PROCESSING
    }

    /**
     * Queues a REDRAW for the given IDs but starts no worker; the command runs when the current
     * worker reaches it or when the next onStart starts one.
     */
    public static void requestWidgetsUpdate(int appWidgetId[]) {
        PendingCommand cmd = new PendingCommand();
        cmd.eCommand = eCommand.REDRAW;
        cmd.widgetIdList = appWidgetId;
        queuePendingCommand(cmd);
    }

    /**
     * Acts only on scroll-list widgets below API 11: CREATE attaches the list view through
     * ScrollableListViewManager.onAppWidgetReady, and DESTROY_AND_RECREATE releases it first. NONE
     * attaches nothing, although every redraw of a scroll-list widget still calls refreshListView.
     */
    static enum eScrollableRefreshType {
        NONE,
        CREATE,
        DESTROY_AND_RECREATE;
    }

    /**
     * One unit of queued work. run iterates widgetIdList without a null check, so every queued
     * command needs one; msgType is read only for BUILD_MEM_MSG_LIST, and showToastDuringRebuild
     * wraps the whole command in start and end toasts.
     */
    public static class PendingCommand {
        public eCommand eCommand;
        public eCommandStatus eCommandStatus;
        public int[] widgetIdList;
        public boolean showToastDuringRebuild = false;
        public MsgType[] msgType;
        eScrollableRefreshType scrollableRefreshType = eScrollableRefreshType.NONE;

        /**
         * Log text only; for example a REDRAW for widgets 3 and 7 gives "REDRAW / 3, 7, ".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();

            sb.append(eCommand);
            if (widgetIdList != null) {
                sb.append(" / ");
                for (int widgetId : widgetIdList) {
                    sb.append(widgetId + ", ");
                }
            }
            if (msgType != null) {
                sb.append(" / ");
                for (MsgType type : msgType) {
                    sb.append(type + ", ");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Joins two int arrays. When either is empty the other is returned as is rather than copied: a
     * = [] and b = [5, 7] returns b itself, while a = [5] and b = [9] gives a new array [5, 9].
     */
    private static int[] concat(int[] a, int[] b) {
        int aLen = a.length;
        int bLen = b.length;

        if (aLen == 0)
            return b;
        if (bLen == 0)
            return a;

        // The component type of a is int, so Array.newInstance yields an int[] of length aLen +
        // bLen.
        @SuppressWarnings("unchecked")
        int[] c = (int[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * Gathers the IDs of all placed widgets, grouped by provider class in widgetClassList order,
     * by appending each class's getAppWidgetIds result; returns an empty array when no widget is
     * placed.
     */
    public static int[] getWidgetIdList(Context ctx) {
        int appWidgetId[] = new int[0];
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

        for (Class<?> cls : widgetClassList) {
            ComponentName thisAppWidget = new ComponentName(ctx, cls);
            int[] appWidgetIdsList = appWidgetManager.getAppWidgetIds(thisAppWidget);

            appWidgetId = concat(appWidgetId, appWidgetIdsList);
        }

        return appWidgetId;
    }

    /**
     * FIFO of pending work shared by onStart, requestWidgetsUpdate and the worker. It is created
     * by onCreate or lazily by queuePendingCommand; the head stays in place while it is processed
     * and is removed only after all its widgets are done.
     */
    static Queue<PendingCommand> sPendingCommandsQueue = null;
    /**
     * Static flag that suppresses notifications during BUILD_MEM_MSG_LIST; set by starts without
     * an action and by CONFIGURATION_END, APP_UPDATE and unknown actions, and cleared when a
     * worker finishes.
     */
    private static boolean mIsUpdateServiceFirstStart = false;
    /**
     * Monitor guarding sThreadRunning and the queue checks; onDestroy and ACTION_RESTART replace
     * it with a new object.
     */
    private static Object sLock = new Object();
    /**
     * True while a worker is processing; set in onStart under sLock before the thread starts and
     * cleared by hasMorePendingCommands when the queue is empty.
     */
    private static boolean sThreadRunning = false;

    /**
     * Checks for work and, when there is none, clears sThreadRunning inside the same lock. onStart
     * adds its command before taking sLock, so either this check sees that command or onStart then
     * finds sThreadRunning false and starts another worker; a command queued by onStart is never
     * left without a worker.
     */
    private static boolean hasMorePendingCommands() {
        synchronized (UpdateService.sLock) {
            boolean hasMore = !UpdateService.sPendingCommandsQueue.isEmpty();

            if (!hasMore)
                UpdateService.sThreadRunning = false;

            return hasMore;
        }
    }

    /**
     * Returns the head without removing it, or null on an empty queue, so the command still counts
     * as queued while run processes it.
     */
    private static PendingCommand getNextPendingCommand() {
        synchronized (UpdateService.sLock) {
            if (UpdateService.sPendingCommandsQueue.peek() == null)
                return null;
            else
                return UpdateService.sPendingCommandsQueue.element();
        }
    }

    /**
     * Drops the head once run has finished with it or when its processing threw; returns null if
     * the queue is already empty.
     */
    private static PendingCommand removeHeadPendingCommand() {
        synchronized (UpdateService.sLock) {
            if (UpdateService.sPendingCommandsQueue.peek() == null)
                return null;
            else
                return UpdateService.sPendingCommandsQueue.remove();
        }
    }

    /**
     * Reports whether any BUILD_MEM_MSG_LIST command is queued, including the one run is
     * processing, because that head stays queued; returns false when the queue is missing or
     * empty.
     */
    public static boolean isUpdateInPendingCommandsQueue() {
        synchronized (sLock) {
            if (UpdateService.sPendingCommandsQueue == null) {
                Log.d(TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 1)");
                return false;
            }
            if (UpdateService.sPendingCommandsQueue.isEmpty()) {
                Log.d(TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 2)");
                return false;
            }
            // Scans a snapshot array rather than the live queue that other threads may be adding
            // to.
            PendingCommand cmd[] = UpdateService.sPendingCommandsQueue
                    .toArray(new PendingCommand[0]);
            if (cmd.length == 0) {
                Log.d(TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 3)");
                return false;
            }
            for (PendingCommand cmdTmp : cmd) {
                if (cmdTmp.eCommand == eCommand.BUILD_MEM_MSG_LIST) {
                    Log.d(TAG, "BUILD_MEM_MSG_LIST eCommand already in queue");
                    return true;
                }
            }

            Log.d(TAG, "BUILD_MEM_MSG_LIST eCommand NOT in queue (step 4)");
            return false;
        }
    }

    /**
     * Wraps toast text in a Message for toastMessage; Message.obtain reuses pooled instances.
     */
    private Message getMessage(String str) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();

        bundle.putString(EXTRA_TOAST_MESSAGE, str);
        msg.setData(bundle);

        return msg;
    }

    /**
     * Runs once per service instance, before its first onStart: sets up shared state, handles a
     * version change, then registers observers for the currently configured widgets.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        super.onCreate();

        // The application context lives as long as the process, so the static field stays usable
        // through getContext after this service is destroyed.
        mCtx = this.getApplicationContext();

        mNotifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        sMsgNotifManager = new MessagesNotificationManager(mNotifManager);

        // Kept across service instances: a queue left by an earlier instance, or filled by
        // queuePendingCommand before now, is reused.
        if (UpdateService.sPendingCommandsQueue == null)
            UpdateService.sPendingCommandsQueue = new ConcurrentLinkedQueue<PendingCommand>();

        mPrefs = new PrefsMain(this);

        // Must come before any onStart, since startForegroundCompat and stopForegroundCompat rely
        // on the methods found here; getApiLevel likewise fills sApiLevel for onStart's API check.
        serviceForegroundCreate();
        getApiLevel();

        //
        // Version upgrade handling
        //
        int prevVersion = -1;
        int newVersion = -1;
        boolean versionChanged = false;

        // Compares the version code stored in preferences with the installed one. On any
        // difference onVersionUpgrade runs first, and then the new code is saved, so the upgrade
        // steps run once per change. A NameNotFoundException leaves versionChanged false.
        try {
            prevVersion = mPrefs.getLastAppCodeVersion();
            newVersion = getApplication().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
            if (prevVersion != newVersion) {
                onVersionUpgrade(prevVersion, newVersion);

                mPrefs.setLastAppCodeVersion(newVersion);
                mPrefs.commit();

                versionChanged = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // After an upgrade the service sends ACTION_APP_UPDATE to itself, which re-registers
        // observers and redraws and rebuilds every widget; it also refreshes the scrollable-list
        // bitmaps and the launcher cache.
        if (versionChanged) {
            Intent intent = new Intent(UpdateService.this, UpdateService.class);
            intent.setAction(UpdateService.ACTION_APP_UPDATE);
            startService(intent);

            ScrollableListViewManager.prepareScrollableBitmaps(this);
            ScrollableListViewManager.clearLauncherCache(this);
        }

        // Registers only what configured widgets need; ACTION_CONFIGURATION_END and
        // ACTION_APP_UPDATE call it again when widgets change.
        initObservers(false);
    }


    /**
     * Unregisters every observer and receiver, resets the worker state and arms the ACTION_RESTART
     * alarm five minutes ahead, so the service is started again later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        initObservers(true);

        // Same reset as ACTION_RESTART: marking the worker ENDED and not running lets the next
        // onStart start a fresh worker.
        UpdateService.sServiceThreadStatus = UpdateService.eThreadStatus.ENDED;
        UpdateService.sThreadRunning = false;
        UpdateService.sLock = new Object();

        armBackupUpdateTimer(5);
        serviceForegroundDestroy();
    }

    /**
     * Parses Build.VERSION.SDK once and caches it; if parsing throws, the level stays at the
     * fallback 2. For example, "8" gives 8.
     */
    public static int getApiLevel() {
        if (sApiLevel < 0) {
            sApiLevel = 2;
            try {
                sApiLevel = Integer.parseInt(android.os.Build.VERSION.SDK);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.d(TAG, "apiLevel = " + sApiLevel);
            Log.d(TAG, "MODEL = " + Build.MODEL);
            Log.d(TAG, "DEVICE = " + Build.DEVICE);
        }

        return sApiLevel;
    }

    /**
     * Static flag that is true while a worker is inside run, from its start until its finally
     * block; read through isUpdateInProgress.
     */
    private static boolean updateInProgress = false;

    public static boolean isUpdateInProgress() {
        return updateInProgress;
    }

    /**
     * Schedules the intent for this service delayInSeconds later with a wake-up RTC alarm; for
     * example, 5 gives now + 5000 ms. Cancelling first replaces an earlier alarm for an equal
     * intent, so repeated calls postpone rather than stack, while intents with different actions
     * keep separate alarms.
     */
    public static void armTimerForDelayedUpdate(Context ctx, Intent intent, int delayInSeconds) {
        long currentTime = System.currentTimeMillis();

        intent.setClass(ctx, UpdateService.class);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentTime + (delayInSeconds * 1000L), pendingIntent);
    }

    /**
     * Starts the service with the given action and data; onStart reads the widget ID from the last
     * path segment of the data, so a URI ending in /42 targets widget 42.
     */
    public static void wakeup(Context ctx, Uri uri, String action) {
        Intent intent = new Intent(ctx, UpdateService.class);
        intent.setAction(action);
        intent.setData(uri);
        ctx.startService(intent);
    }

    /**
     * Forwards to each registered observer and skips those that are not registered.
     */
    public static void setExpectDatabaseUpdate() {
        if (mGmailObserver != null) mGmailObserver.setExpectUpdate();
        if (mMmsSmsObserver != null) mMmsSmsObserver.setExpectUpdate();
        if (mCallsObserver != null) mCallsObserver.setExpectUpdate();
    }

    /**
     * Works out which sources any configured widget enables, then registers each needed observer
     * or receiver once and unregisters those that no widget needs. Passing disableAll as true
     * unregisters everything, as onDestroy does.
     */
    private void initObservers(boolean disableAll) {
        Log.d(TAG, ">>> enable/disable receivers and observers");

        int[] appWidgetList = getWidgetIdList(this);
        boolean enableGmailObserver = false;
        boolean enableMmsSmsObserver = false;
        boolean enableCallsObserver = false;
        boolean enableEmailK9 = false;
        boolean enableEmailAqua = false;
        boolean enableEmailEC = false;

        // Overwritten by each configured widget the loop reads, so the Gmail registration below
        // uses the addresses of the last such widget.
        String[] gmailAddress = new String[3];

        // A widget whose row cannot be read, or whose configured column is not 1, adds nothing; an
        // exception is printed and the loop goes on.
        for (int appWidgetId : appWidgetList) {
            Uri uri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);
            try {
                boolean configured = false;
                boolean enableGmail = false;
                boolean enableSms = false;
                boolean enableMms = false;
                boolean enableCalls = false;
                boolean enablePop = false;
                String emailProvider = "";

                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("configured")) == 1)
                        configured = true;

                    if (configured) {
                        if (cursor.getInt(cursor.getColumnIndex("enable_gmail")) == 1)
                            enableGmail = true;
                        if (cursor.getInt(cursor.getColumnIndex("enable_sms")) == 1)
                            enableSms = true;
                        if (cursor.getInt(cursor.getColumnIndex("enable_mms")) == 1)
                            enableMms = true;
                        if (cursor.getInt(cursor.getColumnIndex("enable_calls")) == 1)
                            enableCalls = true;
                        if (cursor.getInt(cursor.getColumnIndex("enable_pop")) == 1)
                            enablePop = true;

                        emailProvider = cursor.getString(cursor.getColumnIndex("email_provider"));

                        gmailAddress[0] = cursor.getString(cursor.getColumnIndex("gmail_address"));
                        gmailAddress[1] = cursor.getString(cursor.getColumnIndex("gmail_address2"));
                        gmailAddress[2] = cursor.getString(cursor.getColumnIndex("gmail_address3"));

                        // The Gmail observer also stays off when the preference that disables it
                        // is set.
                        if (enableGmail && !mPrefs.getDisableGmailObserver())
                            enableGmailObserver = true;

                        // SMS and MMS share one observer on the conversations URI.
                        if (enableSms || enableMms)
                            enableMmsSmsObserver = true;

                        if (enableCalls)
                            enableCallsObserver = true;

                        // email_provider picks at most one receiver per widget: "1" enables
                        // K9EventsReceiver, "2" EmailConnectorEventsReceiver and "4"
                        // AquaEventsReceiver; other values enable none.
                        if (enablePop && emailProvider.equals("1"))
                            enableEmailK9 = true;

                        if (enablePop && emailProvider.equals("2"))
                            enableEmailEC = true;

                        if (enablePop && emailProvider.equals("4"))
                            enableEmailAqua = true;
                    }
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        {
            //
            // K9-fp observer
            //
            if (enableEmailK9 && !disableAll) {
                // Each receiver block follows the same pattern: register when needed and not yet
                // registered; otherwise unregister if registered, ignoring failures from
                // unregisterReceiver and clearing the field either way.
                IntentFilter directedIntentFilter = new IntentFilter("org.elvivio.k9ForPureWidget.intent.action.REFRESH_OBSERVER");

                if (sK9EventReceiver == null) {
                    sK9EventReceiver = new K9EventsReceiver();
                    registerReceiver(sK9EventReceiver, directedIntentFilter);

                    Log.d(TAG, "K9FP intent receiver registered");
                } else {
                    Log.d(TAG, "K9FP intent receiver ALREADY registered");
                }
            } else {
                if (sK9EventReceiver != null) {
                    Log.d(TAG, "K9FP intent receiver unregistered");
                    try {
                        unregisterReceiver(sK9EventReceiver);
                    } catch (Exception ex) {
                        Log.d(TAG, ">>> error during unregistering");
                    }
                    sK9EventReceiver = null;
                }
            }

            //
            // Aqua Mail observer
            //
            if (enableEmailAqua && !disableAll) {
                // Aqua Mail events arrive as two actions, new notification and cleared
                // notification, and both are handled by one receiver.
                IntentFilter filter = new IntentFilter();
                filter.addAction("org.kman.AquaMail.NEW_NOTIFICATION");
                filter.addAction("org.kman.AquaMail.CLEARED_NOTIFICATION");

                if (sAquaEventReceiver == null) {
                    sAquaEventReceiver = new AquaEventsReceiver();
                    registerReceiver(sAquaEventReceiver, filter);

                    Log.d(TAG, "Aqua intent receiver registered");
                } else {
                    Log.d(TAG, "Aqua intent receiver ALREADY registered");
                }
            } else {
                if (sAquaEventReceiver != null) {
                    Log.d(TAG, "Aqua intent receiver unregistered");
                    try {
                        unregisterReceiver(sAquaEventReceiver);
                    } catch (Exception ex) {
                        Log.d(TAG, ">>> error during unregistering");
                    }
                    sAquaEventReceiver = null;
                }
            }

            //
            // Email connector observer
            //
            if (enableEmailEC && !disableAll) {
                IntentFilter directedIntentFilter = new IntentFilter("org.elvivio.emailConnector.intent.action.REFRESH_OBSERVER");

                if (sEmailConnectorEventReceiver == null) {
                    sEmailConnectorEventReceiver = new EmailConnectorEventsReceiver();
                    registerReceiver(sEmailConnectorEventReceiver, directedIntentFilter);

                    Log.d(TAG, "Email Connector intent receiver registered");
                } else {
                    Log.d(TAG, "Email Connector intent receiver ALREADY registered");
                }
            } else {
                if (sEmailConnectorEventReceiver != null) {
                    Log.d(TAG, "Email Connector intent receiver unregistered");
                    try {
                        unregisterReceiver(sEmailConnectorEventReceiver);
                    } catch (Exception ex) {
                        Log.d(TAG, ">>> error during unregistering");
                    }
                    sEmailConnectorEventReceiver = null;
                }
            }

            //
            // Gmail observer
            //
            if (enableGmailObserver && !disableAll) {
                if (mGmailObserver == null) {
                    try {
                        mGmailObserver = new GmailObserver(handlerGmailObserver);

                        // Below API 11 a single registration on Gmail.getMessageUri("") is used.
                        if (UtilsSdkVersion.getInstance().getVersion() < 11) {
                            Uri uri = Gmail.getMessageUri("");
                            getContentResolver().registerContentObserver(uri, false, mGmailObserver);
                        } else {
                            // from API 11 on, observe the message URI of each configured account
                            for (int i = 0; i < 3; i++) {
                                if (gmailAddress[i] == null || gmailAddress[i].equals(""))
                                    continue;

                                Uri uri = Gmail.getMessageUri(gmailAddress[i]);
                                getContentResolver().registerContentObserver(uri, false, mGmailObserver);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Log.d(TAG, "GmailObserver registered");
                }
            } else {
                if (mGmailObserver != null) {
                    getContentResolver().unregisterContentObserver(mGmailObserver);
                    handlerGmailObserver = null;
                    mGmailObserver = null;

                    Log.d(TAG, "GmailObserver unregistered");
                }
            }


            //
            // SMS / MMS observer
            //
            if (enableMmsSmsObserver && !disableAll) {
                if (mMmsSmsObserver == null) {
                    mMmsSmsObserver = new MmsSmsObserver(handlerSmsObserver);
                    try {
                        // With notifyForDescendants false, changes notified on URIs below this one
                        // do not reach the observer.
                        getContentResolver().registerContentObserver(MmsSms.CONTENT_CONVERSATIONS_URI, false, mMmsSmsObserver);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Log.d(TAG, "MmsSmsObserver registered");
                }
            } else {
                if (mMmsSmsObserver != null) {
                    getContentResolver().unregisterContentObserver(mMmsSmsObserver);
                    handlerSmsObserver = null;
                    mMmsSmsObserver = null;

                    Log.d(TAG, "MmsSmsObserver unregistered");
                }
            }

            //
            // calls observer
            //
            if (enableCallsObserver && !disableAll) {
                if (mCallsObserver == null) {
                    mCallsObserver = new CallsObserver(handlerCallsObserver);
                    try {
                        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, mCallsObserver);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Log.d(TAG, "CallsObserver registered");
                } else {
                    if (disableAll)
                        getContentResolver().unregisterContentObserver(mCallsObserver);
                }
            } else {
                if (mCallsObserver != null) {
                    getContentResolver().unregisterContentObserver(mCallsObserver);
                    handlerCallsObserver = null;
                    mCallsObserver = null;

                    Log.d(TAG, "CallsObserver unregistered");
                }
            }
        }
    }

    /**
     * Handles each start request on the main thread: optionally enters the foreground, resolves
     * the target widget and its stored scroll position, queues the commands for the action, saves
     * the new position, and starts a worker unless one is running. A start with no action only
     * schedules alarms.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.d(TAG, "onStart");

        // A null intent is replaced by an empty one, which then takes the no-action branch.
        if (intent == null) intent = new Intent();
        boolean startThread = true;

        if (UpdateService.version == 0)
            try {
                UpdateService.version = getApplication().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        Log.d(TAG, ">>> Pure messenger (" + UpdateService.version + ") <<<");

        // Foreground mode needs API 5 or later; on every start the preference chooses between
        // posting the ongoing notification under SERVICE_FOREGROUND_NOTIFICATION_ID and removing
        // it.
        if (UpdateService.sApiLevel >= 5) {
            if (mPrefs.getForceInForeground()) {
                // Put the service in a foreground state, so it won't be killed by the system
                Notification n = new Notification();
                n.icon = R.drawable.app_icon_notif_foregroud;
                n.contentView = new RemoteViews(getPackageName(), R.layout.notification);

                n.flags |= Notification.FLAG_ONGOING_EVENT;

                Intent notificationIntent = new Intent(this, UpdateService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                n.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                startForegroundCompat(SERVICE_FOREGROUND_NOTIFICATION_ID, n);
            } else {
                stopForegroundCompat(SERVICE_FOREGROUND_NOTIFICATION_ID);
            }
        }

        // Created here on the main thread, so messages sent from the worker are handled on the
        // main thread, where Toast can be shown.
        toastMessage = new Handler() {
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String str = b.getString(EXTRA_TOAST_MESSAGE);
                Toast.makeText(UpdateService.this, str, Toast.LENGTH_LONG).show();
            }
        };

        // Defaults used when the intent names no widget: position 0, step 1 and ID -1, which fails
        // every appWidgetId > 0 check below.
        int msgTopPosition = 0;
        int scrollSize = 1;
        int appWidgetId = -1;

        if (intent.getData() != null) {
            try {
                // The widget ID is the last path segment of the intent data; a non-numeric segment
                // is logged and the ID stays -1.
                appWidgetId = Integer.parseInt(intent.getData().getLastPathSegment());
            } catch (Exception ex) {
                Log.d(TAG, "invalid widget ID : " + intent.getData() + " / action = " + intent.getAction());
            }
        }

        Uri uri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();

        // Only a real widget ID reads scroll_position and the page step; the step extra depends on
        // screen orientation and defaults to 1.
        if (appWidgetId > 0) {
            try {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    msgTopPosition = cursor.getInt(cursor.getColumnIndex("scroll_position"));
                }
                if (cursor != null) cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (Utils.isDisplayInPortrait(this))
                scrollSize = intent.getIntExtra(LayoutListFiller.EXTRA_PAGE_SCROLL_SIZE_IN_PORTRAIT, 1);
            else
                scrollSize = intent.getIntExtra(LayoutListFiller.EXTRA_PAGE_SCROLL_SIZE_IN_LANDSCAPE, 1);

            // A widget with no stored messages gets a BUILD_MEM_MSG_LIST with toasts, queued ahead
            // of the action's own command.
            if (MessagesListerDb.getMsgCount(this, appWidgetId) == 0) {
                PendingCommand cmd = new PendingCommand();
                cmd.eCommand = eCommand.BUILD_MEM_MSG_LIST;
                cmd.widgetIdList = new int[]{appWidgetId};
                cmd.msgType = MessagesLister.sMsgTypeListAll;
                cmd.showToastDuringRebuild = true;
                queuePendingCommand(cmd);

                Log.d(TAG, "will notify is new message");
            }
        }

        int nbMessages = 0;

        // This count is the one the navigation branches below wrap against.
        nbMessages = MessagesListerDb.getMsgCount(this, appWidgetId);
        if (appWidgetId > 0)
            Log.d(TAG, nbMessages + " msgs found for widget : " + appWidgetId);

        // Without an action no worker is started here. Alarms send ACTION_UPDATE_ALL after 5 s and
        // ACTION_FULL_REBUILD after 15 s, and mIsUpdateServiceFirstStart keeps notifications off
        // until a worker finishes.
        if (intent.getAction() == null) {
            // started without action: schedule delayed updates
            startThread = false;
            mIsUpdateServiceFirstStart = true;
            armTimerForDelayedUpdate(this, new Intent(UpdateService.ACTION_UPDATE_ALL), 5);
            armTimerForDelayedUpdate(this, new Intent(UpdateService.ACTION_FULL_REBUILD), 15);
        } else if (ACTION_UPDATE_ALL.equals(intent.getAction())) {
            // Redraw only: the one widget when the data names it, otherwise all placed widgets.
            PendingCommand cmd = new PendingCommand();

            cmd.eCommand = eCommand.REDRAW;
            if (appWidgetId > 0)
                cmd.widgetIdList = new int[]{appWidgetId};
            else
                cmd.widgetIdList = getWidgetIdList(this);

            if (intent.getExtras() != null)
                if (intent.getExtras().getBoolean(EXTRA_ACTION_SHOW_TOAST_DURING_REFRESH, false)) {
                    cmd.showToastDuringRebuild = true;
                    Log.d(TAG, "will notify is new message");
                }

            queuePendingCommand(cmd);
        } else if (ACTION_DATABASE_CHANGE.equals(intent.getAction())) {
            Log.d(TAG, "Requested ACTION_DATABASE_CHANGE action");

            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.BUILD_MEM_MSG_LIST;
            cmd.widgetIdList = getWidgetIdList(this);

            //
            // Select witch message type we updated
            //

            if (intent.getType() != null) {
                // The intent's MIME type field carries a MsgType name. The six listed types limit
                // the rebuild to that type, while other MsgType values and a missing type rebuild
                // all types.
                MsgType msgRebuildType = MsgType.valueOf(intent.getType());

                if (msgRebuildType == null) {
                    cmd.msgType = MessagesLister.sMsgTypeListAll;
                } else if (msgRebuildType.equals(MsgType.GMAIL)) {
                    cmd.msgType = new MsgType[]{MsgType.GMAIL};
                } else if (msgRebuildType.equals(MsgType.EMAIL)) {
                    cmd.msgType = new MsgType[]{MsgType.EMAIL};
                } else if (msgRebuildType.equals(MsgType.MMS_SMS)) {
                    cmd.msgType = new MsgType[]{MsgType.MMS_SMS};
                } else if (msgRebuildType.equals(MsgType.CALL)) {
                    cmd.msgType = new MsgType[]{MsgType.CALL};
                } else if (msgRebuildType.equals(MsgType.FACEBOOK)) {
                    cmd.msgType = new MsgType[]{MsgType.FACEBOOK};
                } else if (msgRebuildType.equals(MsgType.TWITTER)) {
                    cmd.msgType = new MsgType[]{MsgType.TWITTER};
                } else {
                    cmd.msgType = MessagesLister.sMsgTypeListAll;
                }
            } else {
                cmd.msgType = MessagesLister.sMsgTypeListAll;
            }

            if (intent.getExtras() != null)
                if (intent.getExtras().getBoolean(EXTRA_ACTION_SHOW_TOAST_DURING_REFRESH, false)) {
                    cmd.showToastDuringRebuild = true;
                    Log.d(TAG, "will notify is new message");
                }

            queuePendingCommand(cmd);
        } else if (ACTION_FULL_REBUILD.equals(intent.getAction())) {
            Log.d(TAG, "Requested ACTION_FULL_REBUILD action");

            // Two commands run in queue order. First the list is rebuilt and, for scroll lists
            // below API 11, the list view is attached (CREATE); then WebUpdateService is started
            // for widgets with Facebook or Twitter.
            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.BUILD_MEM_MSG_LIST;
            if (appWidgetId > 0)
                cmd.widgetIdList = new int[]{appWidgetId};
            else
                cmd.widgetIdList = getWidgetIdList(this);
            cmd.msgType = MessagesLister.sMsgTypeListAll;
            cmd.scrollableRefreshType = eScrollableRefreshType.CREATE;
            queuePendingCommand(cmd);

            PendingCommand cmd2 = new PendingCommand();
            cmd2.eCommand = eCommand.BUILD_DB_MSG_LIST_FROM_WEB;
            if (appWidgetId > 0)
                cmd2.widgetIdList = new int[]{appWidgetId};
            else
                cmd2.widgetIdList = getWidgetIdList(this);
            queuePendingCommand(cmd2);
        } else if ("org.elvivio.pure_messenger.ACTION_SHOW_NEXT_MSG".equals(intent.getAction())) {
            // Moves forward one page and wraps to the start: with 10 messages, position 8 and step
            // 3, the new position is 11, which is at least 10, so it becomes 0.
            if (nbMessages > 0) {
                msgTopPosition += scrollSize;
                if (msgTopPosition >= nbMessages)
                    msgTopPosition = 0;
            } else
                msgTopPosition = 0;

            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.REDRAW;
            cmd.widgetIdList = new int[]{appWidgetId};

            queuePendingCommand(cmd);
        } else if ("org.elvivio.pure_messenger.ACTION_SHOW_PREV_MSG".equals(intent.getAction())) {
            // Moves back one page with wrap-around; adding nbMessages keeps Java's signed
            // remainder in range. Position 1, step 3 and 10 messages give (-2 % 10 + 10) % 10 = 8.
            // With no messages the position is 0.
            if (nbMessages > 0)
                msgTopPosition = ((msgTopPosition - scrollSize) % nbMessages + nbMessages) % nbMessages;
            else
                msgTopPosition = 0;

            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.REDRAW;
            cmd.widgetIdList = new int[]{appWidgetId};
            queuePendingCommand(cmd);
        } else if ("org.elvivio.pure_messenger.ACTION_SHOW_NEXT_UNERAD_MSG".equals(intent.getAction())) {
            // Jumps to the next unread message that MessagesListerDb finds from the current
            // position; an empty list resets the position to 0.
            msgTopPosition = MessagesListerDb.getNextUnreadMsg(this, appWidgetId, msgTopPosition);

            if (nbMessages == 0)
                msgTopPosition = 0;

            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.REDRAW;
            cmd.widgetIdList = new int[]{appWidgetId};
            queuePendingCommand(cmd);
        } else if ("org.elvivio.pure_messenger.ACTION_SHOW_FIRST_MSG".equals(intent.getAction())) {


            // Goes back to the top. An empty widget gets its list built, which also redraws it;
            // otherwise the widget is only redrawn. Both cases use CREATE for scroll lists.
            msgTopPosition = 0;

            PendingCommand cmd = new PendingCommand();
            if (nbMessages == 0) {
                cmd.eCommand = eCommand.BUILD_MEM_MSG_LIST;
                cmd.widgetIdList = new int[]{appWidgetId};
                cmd.msgType = MessagesLister.sMsgTypeListAll;
                cmd.scrollableRefreshType = eScrollableRefreshType.CREATE;
            } else {
                cmd.eCommand = eCommand.REDRAW;
                cmd.widgetIdList = new int[]{appWidgetId};
                cmd.scrollableRefreshType = eScrollableRefreshType.CREATE;
            }

            queuePendingCommand(cmd);
        } else if (ACTION_CONFIGURATION_END.equals(intent.getAction())) {
            // Re-evaluates observers, because the newly configured widget may enable other
            // sources, and prepares the scrollable bitmaps.
            initObservers(false);
            ScrollableListViewManager.prepareScrollableBitmaps(this);

            msgTopPosition = 0;
            mIsUpdateServiceFirstStart = true;

            // Queue order sets the processing order: a full redraw first, then a rebuild with
            // toasts that releases and re-creates a scroll list view, then the web fetch.
            PendingCommand cmd2 = new PendingCommand();
            cmd2.eCommand = eCommand.REDRAW_ALL;
            cmd2.widgetIdList = new int[]{appWidgetId};
            queuePendingCommand(cmd2);

            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.BUILD_MEM_MSG_LIST;
            cmd.widgetIdList = new int[]{appWidgetId};
            cmd.msgType = MessagesLister.sMsgTypeListAll;
            cmd.scrollableRefreshType = eScrollableRefreshType.DESTROY_AND_RECREATE;
            cmd.showToastDuringRebuild = true;
            queuePendingCommand(cmd);

            PendingCommand cmd3 = new PendingCommand();
            cmd3.eCommand = eCommand.BUILD_DB_MSG_LIST_FROM_WEB;
            cmd3.widgetIdList = new int[]{appWidgetId};
            queuePendingCommand(cmd3);
        } else if (ACTION_APP_UPDATE.equals(intent.getAction())) {
            Log.d(TAG, "Requested ACTION_APP_UPDATE action");

            // Same steps as ACTION_CONFIGURATION_END, but for every placed widget and without the
            // web fetch.
            initObservers(false);
            ScrollableListViewManager.prepareScrollableBitmaps(this);

            msgTopPosition = 0;
            mIsUpdateServiceFirstStart = true;

            PendingCommand cmd2 = new PendingCommand();
            cmd2.eCommand = eCommand.REDRAW_ALL;
            cmd2.widgetIdList = getWidgetIdList(this);
            queuePendingCommand(cmd2);

            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.BUILD_MEM_MSG_LIST;
            cmd.widgetIdList = getWidgetIdList(this);
            cmd.msgType = MessagesLister.sMsgTypeListAll;
            cmd.scrollableRefreshType = eScrollableRefreshType.DESTROY_AND_RECREATE;
            cmd.showToastDuringRebuild = true;
            queuePendingCommand(cmd);
        } else if (ACTION_RESTART.equals(intent.getAction())) {
            // Reset sent by the backup alarm: the worker is marked ended and not running, and the
            // lock is replaced. startThread is still true, so the check at the end starts a new
            // worker for whatever is queued.
            sServiceThreadStatus = eThreadStatus.ENDED;
            sThreadRunning = false;
            sLock = new Object();
        } else {
            // Any other action, including one passed to wakeup, rebuilds the named widget's list,
            // with notifications suppressed until a worker finishes.
            mIsUpdateServiceFirstStart = true;
            PendingCommand cmd = new PendingCommand();
            cmd.eCommand = eCommand.BUILD_MEM_MSG_LIST;
            cmd.widgetIdList = new int[]{appWidgetId};
            cmd.msgType = MessagesLister.sMsgTypeListAll;
            cmd.scrollableRefreshType = eScrollableRefreshType.DESTROY_AND_RECREATE;
            queuePendingCommand(cmd);
        }

        // Stores the position computed above; run reads scroll_position from this row when it
        // redraws, which is how the navigation actions take effect.
        if (appWidgetId > 0) {
            ContentValues values = new ContentValues();
            values.put("scroll_position", msgTopPosition);

            getContentResolver().update(uri, values, null, null);
        }

        synchronized (UpdateService.sLock) {
            Log.d(TAG, "shouldStartThread = " + startThread);
            Log.d(TAG, "sServiceThreadStatus = " + UpdateService.sServiceThreadStatus);
            Log.d(TAG, "sThreadRunning = " + UpdateService.sThreadRunning);

            // The two assignments leave sThreadRunning false whenever the status is ENDED, so a
            // worker is started below even if the flag was left set.
            if (UpdateService.sServiceThreadStatus == eThreadStatus.ENDED) {
                UpdateService.sThreadRunning = true;
                UpdateService.sThreadRunning = false;
                Log.d(TAG, "**** force sThreadRunning = " + UpdateService.sThreadRunning);
            }
        }

        // The check and the set happen under sLock, paired with hasMorePendingCommands clearing
        // the flag under the same lock, so a worker is launched only when none is marked running.
        if (startThread) {
            synchronized (UpdateService.sLock) {
                if (!UpdateService.sThreadRunning) {
                    UpdateService.sThreadRunning = true;
                    UpdateService.sServiceThreadStatus = eThreadStatus.IN_PROGRESS;
                    new Thread(this).start();
                }
            }
        }
    }

    /**
     * Adds a command to the tail, creating the queue if no onCreate has done so yet; it is static
     * so requestWidgetsUpdate can use it without a service instance.
     */
    private static void queuePendingCommand(PendingCommand cmd) {
        if (UpdateService.sPendingCommandsQueue == null)
            UpdateService.sPendingCommandsQueue = new ConcurrentLinkedQueue<PendingCommand>();

        if (!UpdateService.sPendingCommandsQueue.contains(cmd)) {
            UpdateService.sPendingCommandsQueue.add(cmd);
            Log.d(TAG, ">>> eCommand added to the queue : " + cmd.toString());
        } else
            Log.d(TAG, ">>> eCommand already in the queue : " + cmd.toString());
    }

    /**
     * Worker thread body. Takes queued commands one at a time, applies each to every widget ID it
     * lists, and marks the thread ENDED when the queue is empty or an exception leaves the loop,
     * unless a newer worker has started by then.
     */
    public void run() {
        Log.d(TAG, "Processing thread started");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ContentResolver cr = getContentResolver();

        PendingCommand cmd = null;

        sServiceThreadStatus = eThreadStatus.IN_PROGRESS;
        Log.d(TAG, "sServiceThreadStatus = " + sServiceThreadStatus);

        // Set for the whole run so isUpdateInProgress reports true; the finally block clears it.
        updateInProgress = true;
        // The Gmail observer gets setLastSync here at the start and again in the finally block.
        if (mGmailObserver != null)
            mGmailObserver.setLastSync();

        try {
            while (hasMorePendingCommands()) {
                // Re-armed for each command and cancelled after it, so if one command takes more
                // than ten minutes, ACTION_RESTART arrives and onStart starts a new worker.
                armBackupUpdateTimer(10);

                MessagesLister msgLister = null;
                cmd = getNextPendingCommand();
                Log.d(TAG, ">>> processing eCommand : " + cmd.toString());
                // The start toast is posted to the main thread; the matching end toast follows
                // once all widgets are done.
                if (cmd.showToastDuringRebuild)
                    toastMessage.sendMessage(getMessage(getString(R.string.widget_toast_rebuild_message_database_start)));

                int[] reqWidgetIdList = cmd.widgetIdList;
                // Each widget is handled on its own, and its row is re-read for every command, so
                // settings changed since the command was queued are used.
                for (int appWidgetId : reqWidgetIdList) {
                    Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, appWidgetId);

                    Cursor cursor = null;
                    boolean shouldRedraw = false;
                    boolean shouldRedrawAll = false;

                    boolean configured = false;
                    // These defaults apply when the row is missing; configured then stays false
                    // and the widget is skipped below.
                    boolean enableCalls = true;
                    boolean enableGmail = false;
                    boolean enableSms = false;
                    boolean enableMms = false;
                    boolean enablePop = false;
                    boolean enableFacebook = false;
                    boolean enableTwitter = false;
                    boolean displayOnlyUnread = false;
                    boolean showOnlyLastTwitsFromEachUser = false;

                    int messageScrollPosition = 0;

                    String[] emailAddress = new String[3];
                    String[] googleAccountNickName = new String[3];

                    int onNotificationVibrate1 = 0;
                    int onNotificationVibrate2 = 0;
                    String ringtoneUri1 = null;
                    String ringtoneUri2 = null;
                    int enableWidgetNotifications = 0;
                    int notifProvider1 = 0;
                    int notifProvider2 = 0;
                    int messageCountLimit = 0;
                    String emailProvider = "";
                    boolean forceSmallWidget = false;

                    try {
                        // A failure while reading is logged, and processing goes on with whatever
                        // was read before it.
                        cursor = cr.query(appWidgetUri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());
                            // A new MessagesLister is built for each widget; it carries the
                            // widget's search days and count limit into rebuildMsgList and
                            // buildUpdate.
                            msgLister = new MessagesLister(this, appWidgetId);

                            if (cursor.getInt(cursor.getColumnIndex("configured")) == 1)
                                configured = true;
                            if (cursor.getInt(cursor.getColumnIndex("enable_gmail")) == 1)
                                enableGmail = true;
                            if (cursor.getInt(cursor.getColumnIndex("enable_sms")) == 1)
                                enableSms = true;
                            if (cursor.getInt(cursor.getColumnIndex("enable_mms")) == 1)
                                enableMms = true;
                            if (cursor.getInt(cursor.getColumnIndex("enable_pop")) == 1)
                                enablePop = true;
                            if (cursor.getInt(cursor.getColumnIndex("enable_facebook")) == 1)
                                enableFacebook = true;
                            if (cursor.getInt(cursor.getColumnIndex("enable_twitter")) == 1)
                                enableTwitter = true;
                            if (cursor.getInt(cursor.getColumnIndex("enable_calls")) == 1)
                                enableCalls = true;
                            else
                                enableCalls = false;

                            emailAddress[0] = cursor.getString(cursor.getColumnIndex("email_address"));
                            emailAddress[1] = cursor.getString(cursor.getColumnIndex("email_address2"));
                            emailAddress[2] = cursor.getString(cursor.getColumnIndex("email_address3"));

                            googleAccountNickName[0] = cursor.getString(cursor.getColumnIndex("gmail_address"));
                            googleAccountNickName[1] = cursor.getString(cursor.getColumnIndex("gmail_address2"));
                            googleAccountNickName[2] = cursor.getString(cursor.getColumnIndex("gmail_address3"));


                            emailProvider = cursor.getString(cursor.getColumnIndex("email_provider"));

                            messageScrollPosition = cursor.getInt(cursor.getColumnIndex("scroll_position"));

                            if (cursor.getInt(cursor.getColumnIndex("only_unread")) == 1)
                                displayOnlyUnread = true;

                            if (cursor.getInt(cursor.getColumnIndex("show_only_last_message_from_each_user")) == 1)
                                showOnlyLastTwitsFromEachUser = true;

                            int searchDays = cursor.getInt(cursor.getColumnIndex("search_days"));
                            enableWidgetNotifications = cursor.getInt(cursor.getColumnIndex("enable_widget_notifications"));
                            onNotificationVibrate1 = cursor.getInt(cursor.getColumnIndex("on_notification_vibrate"));
                            ringtoneUri1 = cursor.getString(cursor.getColumnIndex("on_notification_ringtone"));
                            notifProvider1 = cursor.getInt(cursor.getColumnIndex("notification_provider"));
                            onNotificationVibrate2 = cursor.getInt(cursor.getColumnIndex("on_notification_vibrate_2"));
                            ringtoneUri2 = cursor.getString(cursor.getColumnIndex("on_notification_ringtone_2"));
                            notifProvider2 = cursor.getInt(cursor.getColumnIndex("notification_provider_2"));
                            // A stored limit of 0 means 50 messages.
                            messageCountLimit = cursor.getInt(cursor.getColumnIndex("message_count_limit"));
                            if (messageCountLimit == 0)
                                messageCountLimit = 50;

                            if (cursor.getInt(cursor.getColumnIndex("force_small_widget")) == 1)
                                forceSmallWidget = true;

                            msgLister.setNbDaysSearch(searchDays);
                            msgLister.setMessageCountLimit(messageCountLimit);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, appWidgetId + " : not able to read DB data", e);
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    // Unconfigured widgets and widgets without a row get no rebuild, notification
                    // or redraw.
                    if (configured) {
                        // Web sources are handled by WebUpdateService, which is started once for
                        // each widget that enables Facebook or Twitter; no redraw follows here.
                        if (cmd.eCommand == eCommand.BUILD_DB_MSG_LIST_FROM_WEB) {
                            if (enableFacebook || enableTwitter) {
                                Intent serviceIntent = new Intent(this, WebUpdateService.class);
                                startService(serviceIntent);

                                Log.d(TAG, appWidgetId + " : >>> start web update service <<<");
                            }
                        } else if (cmd.eCommand == eCommand.BUILD_MEM_MSG_LIST) {
                            Log.d(TAG, appWidgetId + " : recreate message list (cmd = "
                                    + cmd.toString()
                                    + " / enableTwitter = "
                                    + enableTwitter + ")");

                            // Rebuilds only the types in cmd.msgType; SMS and MMS are passed as a
                            // single flag.
                            msgLister.rebuildMsgList(
                                    getApplicationContext(),
                                    appWidgetUri,
                                    cmd.msgType,
                                    enableGmail,
                                    enableCalls,
                                    (enableSms || enableMms),
                                    enablePop,
                                    enableFacebook,
                                    enableTwitter,
                                    displayOnlyUnread,
                                    showOnlyLastTwitsFromEachUser,
                                    emailProvider,
                                    emailAddress,
                                    googleAccountNickName);

                            // Two notification slots, each with its own provider selection,
                            // vibrate flag and ringtone; an empty selection turns that slot off.
                            ProvidersSelectionManager notifPm1 = new ProvidersSelectionManager(notifProvider1);
                            ProvidersSelectionManager notifPm2 = new ProvidersSelectionManager(notifProvider2);
                            MsgType[] mt1 = notifPm1.getProvidersMsgTypesSelected();
                            MsgType[] mt2 = notifPm2.getProvidersMsgTypesSelected();

                            int newAndUnreadMsg = 0;
                            int newAndUnreadMsg2 = 0;

                            // Notification handling is skipped while mIsUpdateServiceFirstStart is
                            // set, so rebuilds queued by starts that set it do not notify.
                            if (!mIsUpdateServiceFirstStart) {
                                int previousUnreadCount = MessagesListerDb.getPreviousUnreadCount(appWidgetId);

                                int currentUnreadCount = MessagesListerDb.getUnreadCount(this, appWidgetId, null);

                                int verifyWidgetId = appWidgetId;

                                // Notifications are sent and the stored counts updated only when
                                // enable_widget_notifications equals 1; otherwise the previous
                                // unread count stays as it was.
                                if (enableWidgetNotifications == 1) {
                                    // The new-and-unread count covers only this slot's message
                                    // types; a positive count is passed with the current unread
                                    // count to sendNotification.
                                    if (mt1.length > 0) {
                                        newAndUnreadMsg = MessagesListerDb.getNewAndUnreadMessageCount(this, appWidgetId, mt1);
                                        Log.d(TAG, "newMsgsCount1 = " + newAndUnreadMsg);
                                        if (newAndUnreadMsg > 0) {
                                            sMsgNotifManager.sendNotification(this, appWidgetUri, appWidgetUri, verifyWidgetId, onNotificationVibrate1 == 1, ringtoneUri1, newAndUnreadMsg, currentUnreadCount);
                                        }
                                    }

                                    if (mt2.length > 0) {
                                        newAndUnreadMsg2 = MessagesListerDb.getNewAndUnreadMessageCount(this, appWidgetId, mt2);
                                        Log.d(TAG, "newMsgsCount2 = " + newAndUnreadMsg2);
                                        if (newAndUnreadMsg2 > 0) {
                                            sMsgNotifManager.sendNotification(this, appWidgetUri, appWidgetUri, verifyWidgetId, onNotificationVibrate2 == 1, ringtoneUri2, newAndUnreadMsg2, currentUnreadCount);
                                        }
                                    }

                                    // With nothing new in either slot, the notification is
                                    // cancelled only when the unread count dropped, for example
                                    // from 5 to 3; at 3 and 3 it stays.
                                    if ((newAndUnreadMsg == 0) && (newAndUnreadMsg2 == 0)) {
                                        if (currentUnreadCount < previousUnreadCount) {
                                            MessagesNotificationManager.cancelNotification(verifyWidgetId);
                                            Log.d(TAG, "cancelNotification...");
                                        }
                                    }

                                    // Saving the current unread count and resetting the
                                    // new-message count makes the next rebuild compare against,
                                    // and count from, this point.
                                    MessagesListerDb.setPreviousUnreadCount(appWidgetId, currentUnreadCount);
                                    MessagesListerDb.resetNewMessageCount(this, appWidgetId);
                                }
                            }

                            // A rebuild is followed by a redraw of the same widget.
                            shouldRedraw = true;

                        } else if (cmd.eCommand == eCommand.REDRAW_ALL) {
                            shouldRedrawAll = true;
                        } else if (cmd.eCommand == eCommand.REDRAW) {
                            shouldRedraw = true;
                        }

                        if (shouldRedrawAll || shouldRedraw) {
                            try {
                                // A null provider info skips the redraw for that widget; otherwise
                                // its provider class name selects the builder below.
                                AppWidgetProviderInfo awpi = appWidgetManager.getAppWidgetInfo(appWidgetId);
                                if (awpi != null) {
                                    String awpc = awpi.provider.getClassName();

                                    RemoteViews views = null;

                                    // A stored position past the end is wrapped and written back;
                                    // for example, position 12 with 5 messages becomes 2, and with
                                    // no messages it becomes 0.
                                    int nbMessages = MessagesListerDb.getMsgCount(this, appWidgetId);
                                    if (messageScrollPosition >= nbMessages) {
                                        if (nbMessages > 0)
                                            messageScrollPosition = messageScrollPosition % nbMessages;
                                        else
                                            messageScrollPosition = 0;

                                        ContentValues values = new ContentValues();
                                        values.put("scroll_position", messageScrollPosition);

                                        getContentResolver().update(appWidgetUri, values, null, null);

                                        Log.d(TAG, "reqMessageNumber too high");
                                    }

                                    Log.d(TAG, ">> create remote view ...");
                                    // Hpp widgets take no scroll position, and the 4x4 and 5x5
                                    // lists also take forceSmallWidget. A provider class that no
                                    // branch matches leaves views null, so nothing is pushed.
                                    if (awpc.equals(Msg4x2AppWidget.class.getName()))
                                        views = Msg4x2AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll);
                                    else if (awpc.equals(Msg4x3AppWidget.class.getName()))
                                        views = Msg4x3AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll);
                                    else if (awpc.equals(Msg4x4AppWidget.class.getName()))
                                        views = Msg4x4AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll);
                                    else if (awpc.equals(MsgList4x1AppWidget.class.getName()))
                                        views = MsgList4x1AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll);
                                    else if (awpc.equals(MsgList4x2AppWidget.class.getName()))
                                        views = MsgList4x2AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll);
                                    else if (awpc.equals(MsgList4x3AppWidget.class.getName()))
                                        views = MsgList4x3AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll);
                                    else if (awpc.equals(MsgList4x4AppWidget.class.getName()))
                                        views = MsgList4x4AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll, forceSmallWidget);
                                    else if (awpc.equals(MsgList5x5AppWidget.class.getName()))
                                        views = MsgList5x5AppWidget.buildUpdate(this, appWidgetUri, msgLister, messageScrollPosition, shouldRedrawAll, forceSmallWidget);
                                    else if (awpc.equals(MsgListHpp4x2AppWidget.class.getName()))
                                        views = MsgListHpp4x2AppWidget.buildUpdate(this, appWidgetUri, msgLister, shouldRedrawAll);
                                    else if (awpc.equals(MsgListHpp4x3AppWidget.class.getName()))
                                        views = MsgListHpp4x3AppWidget.buildUpdate(this, appWidgetUri, msgLister, shouldRedrawAll);
                                    else if (awpc.equals(MsgListHpp4x4AppWidget.class.getName()))
                                        views = MsgListHpp4x4AppWidget.buildUpdate(this, appWidgetUri, msgLister, shouldRedrawAll);
                                    else if (awpc.equals(MsgListHpp5x5AppWidget.class.getName()))
                                        views = MsgListHpp5x5AppWidget.buildUpdate(this, appWidgetUri, msgLister, shouldRedrawAll);

                                    Log.d(TAG, ">> remote view creation finished");

                                    if (views != null)
                                        appWidgetManager.updateAppWidget(appWidgetId, views);

                                    // force Scrollable list view update
                                    WidgetTypeGetter.eWidgetType mWidgetType = WidgetTypeGetter.getInstance().get(this, appWidgetId);
                                    // For scroll-list widgets below API 11 the list view is
                                    // attached for CREATE, and released first for
                                    // DESTROY_AND_RECREATE; at any API level refreshListView then
                                    // updates it.
                                    if (mWidgetType == WidgetTypeGetter.eWidgetType.SCROLL_LIST) {
                                        if (UtilsSdkVersion.getInstance().getVersion() < 11) {
                                            if ((cmd.scrollableRefreshType == eScrollableRefreshType.CREATE) ||
                                                    (cmd.scrollableRefreshType == eScrollableRefreshType.DESTROY_AND_RECREATE)) {
                                                Log.d(TAG, ">> force Scrollable widget redraw");
                                                Intent i = new Intent();
                                                i.putExtra("appWidgetId", appWidgetId);
                                                if (cmd.scrollableRefreshType == eScrollableRefreshType.DESTROY_AND_RECREATE) {
                                                    ScrollableListViewManager.releaseListview(this, i);
                                                }
                                                ScrollableListViewManager.onAppWidgetReady(this, i, null);
                                            }
                                        }
                                        // force update ...
                                        ScrollableListViewManager.refreshListView(this, appWidgetId);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.d(TAG, appWidgetId + " : problem during buildUpdate");
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                // The end toast is sent after every widget, even if some failed inside their own
                // try blocks.
                if (cmd.showToastDuringRebuild)
                    toastMessage.sendMessage(getMessage(getString(R.string.widget_toast_rebuild_message_database_end)));

                // Removing the head only now keeps the command queued, and visible to
                // isUpdateInPendingCommandsQueue, for as long as it is processed.
                removeHeadPendingCommand();

                // Cancels the ten-minute alarm armed for this command.
                cancelBackupUpdateTimer();
            }
        } catch (Exception ex) {
            Log.d(TAG, "error during update");
            ex.printStackTrace();
            // The failed command is dropped, so the next worker does not stop on it again, and
            // the next start may run that worker.
            removeHeadPendingCommand();
            synchronized (UpdateService.sLock) {
                UpdateService.sThreadRunning = false;
            }
        } finally {
            // Runs on both normal and failed exits: it clears the alarm, the first-start flag and
            // updateInProgress, so notifications resume on the next rebuild.
            if (mGmailObserver != null)
                mGmailObserver.setLastSync();
            cancelBackupUpdateTimer();
            mIsUpdateServiceFirstStart = false;
            updateInProgress = false;
        }

        // A worker started once this one had cleared sThreadRunning keeps its IN_PROGRESS status.
        synchronized (UpdateService.sLock) {
            if (!UpdateService.sThreadRunning)
                UpdateService.sServiceThreadStatus = eThreadStatus.ENDED;
        }
        Log.d(TAG, "sServiceThreadStatus = " + sServiceThreadStatus);
        Log.d(TAG, ">>>> service processing end");
    }

    /**
     * Schedules ACTION_RESTART for this service delayInMinutes later; for example, 10 gives now +
     * 600000 ms. The PendingIntent equals the one built in cancelBackupUpdateTimer, so the cancel
     * here replaces any earlier alarm and that method can clear it.
     */
    private void armBackupUpdateTimer(int delayInMinutes) {
        Intent backupIntent = new Intent(ACTION_RESTART);
        backupIntent.setClass(this, UpdateService.class);

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, backupIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + delayInMinutes * 60000L,
                pendingIntent);
    }

    private void cancelBackupUpdateTimer() {
        Intent backupIntent = new Intent(ACTION_RESTART);
        backupIntent.setClass(this, UpdateService.class);

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, backupIntent, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Binding is not supported; the service is only started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Plain startService through this service's context.
     */
    public void manualStart(Intent intent) {
        startService(intent);
    }

    /**
     * Returns the application context stored by onCreate, which is null before the first onCreate.
     */
    public static Context getContext() {
        return mCtx;
    }

    /**
     * Filled by serviceForegroundCreate; null when the platform lacks these methods, in which case
     * the compat wrappers use NotificationManager instead.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused for each reflective call, laid out as in the signatures below.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    /**
     * Notification ID that onStart passes to the foreground wrappers.
     */
    public static final int SERVICE_FOREGROUND_NOTIFICATION_ID = 10000;

    private static final Class[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[]{
            boolean.class};

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;

            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke startForeground", e);
            }

            Log.w(TAG, "startForegroundCompat ok");

            return;
        }

        // Fall back on the old API.
        mNotifManager.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            // stopForeground(true) also removes the notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to invoke stopForeground", e);
            }

            Log.w(TAG, "stopForegroundCompat ok");

            return;
        }

        // Fall back on the old API.
        mNotifManager.cancel(id);
    }

    /**
     * Looks up startForeground / stopForeground by reflection; called from onCreate().
     */
    public void serviceForegroundCreate() {
        // Sets mNotifManager again, because the compat fallbacks need it.
        mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // getMethod finds public methods inherited from Service; if either one is missing,
            // both fields are null, so the two wrappers fall back together.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
    }

    /**
     * Called from onDestroy().
     */
    public void serviceForegroundDestroy() {
        stopForegroundCompat(R.string.foreground_service_started);
    }


    /**
     * Called when the app version code changed.
     */
    public void onVersionUpgrade(int prevVersion, int newVersion) {
        // Runs from onCreate, before the new version code is saved.
        Log.d(TAG, "onVersionUpgrade " + newVersion);

        // The steps are chosen by the exact new version code, with prevVersion guarding the data
        // changes; a version code that is not listed does nothing.
        switch (newVersion) {
            // Clears all stored messages and the Facebook list.
            case 200:
            case 201:
                MessagesListerDb.removeAllMsg(this);
                new FacebookMessagesLister().clearList(this);
                break;

            // Moving to 2240 upgrades the widget data only when coming from an older code. Every
            // placed widget then gets ACTION_CONFIGURATION_END with its ID as the last path
            // segment, so each one is reconfigured through onStart.
            case 2240:

                if (prevVersion < 2240)
                    AppWidgetDatabase.upgradeToVersionData50(getApplicationContext());

                int[] appWidgetList = getWidgetIdList(this);
                for (int appWidgetId : appWidgetList) {
                    Intent startupIntent = new Intent(this, UpdateService.class);
                    startupIntent.setAction(UpdateService.ACTION_CONFIGURATION_END);
                    startupIntent.setData(AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendPath(Integer.toString(appWidgetId)).build());

                    startService(startupIntent);
                }

                break;
            // The data upgrade and the revision panel flag apply only when coming from a code
            // above 2000 and below 2260; for example, 2250 qualifies, while 2260 and 1900 do not.
            case 2260:
            case 2261:
            case 2270:
            case 2280:
            case 2290:
            case 2300:
                if (prevVersion > 2000 && prevVersion < 2260) {
                    AppWidgetDatabase.upgradeToVersionData52(getApplicationContext());
                    PrefsMain mPrefs = new PrefsMain(getApplicationContext());
                    mPrefs.setShouldShowRevisionPanel(true);
                    mPrefs.commit();
                }
                break;

            // Widget sizes are filtered only when coming from a code below 2530.
            case 2530:
            case 2540:
            case 2550:
            case 2560:
            case 2570:
            case 2580:
                if (prevVersion < 2530) {
                    WidgetManager.filterWidgetSizes(getApplicationContext());
                }

                break;

            default:
                break;
        }

    }

}

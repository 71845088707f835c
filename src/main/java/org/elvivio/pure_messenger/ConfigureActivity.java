/*
 * Drives the configuration screen of one home-screen message widget. onCreate resolves the widget
 * id, loads that widget's row from the AppWidgetDatabase content provider or fills defaults for a
 * new widget, and copies the values into four tabs of spinners and checkboxes. User changes arrive
 * through onClick, onItemSelected, the color dialog callback and onActivityResult; these write the
 * m* fields, though some settings go straight to shared preference objects instead.
 * saveConfiguration writes the fields back as one row, commits the preferences and exports a copy
 * of the settings. saveAllAndExit or the skin button then hand control to UpdateService or the
 * skin manager. Facebook login runs through a Session status callback and its own request code,
 * while Twitter login comes back as an activity result.
 */
package org.elvivio.pure_messenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.elvivio.ColorPicker.ColorDialog;
import org.elvivio.WidgetConfigureActivityTabCreator.ConfigureActivityTabCreator;
import org.elvivio.WidgetSettingsManager.WidgetSettingsManager;
import org.elvivio.WidgetSizesHider.WidgetSizeHiderActivity;
import org.elvivio.WidgetSkinsManager.SkinManager;
import org.elvivio.WidgetSkinsManager.SkinManagerActivity;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.WidgetSkinsManagerParams.SkinWidgetSize;
import org.elvivio.WidgetSkinsManagerParams.WidgetProperties;
import org.elvivio.pure_messenger.ConnectorInstaller.ConnectorInstallerActivity;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Prefs.PrefsFacebook;
import org.elvivio.pure_messenger.Prefs.PrefsHasReadInfoPanel;
import org.elvivio.pure_messenger.Prefs.PrefsMain;
import org.elvivio.pure_messenger.Providers.Calls.CallsMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.EmailAccount;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Email.aquamail.AquaProvider;
import org.elvivio.pure_messenger.Providers.Email.emailConnector.EmailConnector;
import org.elvivio.pure_messenger.Providers.Email.enhancedEmail.EnhancedEmail;
import org.elvivio.pure_messenger.Providers.Email.k9ForPure.K9FP;
import org.elvivio.pure_messenger.Providers.Email.k9ForPure.K9FPProps;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookClientHelper;
import org.elvivio.pure_messenger.Providers.Facebook.FacebookMessagesLister;
import org.elvivio.pure_messenger.Providers.Gmail.Gmail;
import org.elvivio.pure_messenger.Providers.Gmail.GmailLabels;
import org.elvivio.pure_messenger.Providers.MmsSms.MmsSmsMessagesLister;
import org.elvivio.pure_messenger.Providers.Twitter.Application;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterLoginActivity;
import org.elvivio.pure_messenger.Providers.Twitter.TwitterMessagesLister;
import org.elvivio.pure_messenger.Scrollable.ScrollableListViewManager;
import org.elvivio.utils.UtilsApplicationChecker;
import org.elvivio.utils.UtilsSdkVersion;

/**
 * Acts as the click, spinner-selection and color-picker listener for every control it wires, and
 * dispatches on the view id, so each new control needs both a listener registration in onCreate
 * and a case in the matching switch.
 */
public class ConfigureActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ColorDialog.OnClickListener
{
    public static final String TAG = "ConfigureActivity";
    private static final boolean LOGD = true;
    /**
     * Read only by createTabView; when false, the tab image view is left without a resource.
     */
    private static final boolean ENABLED_TABS_IMAGES = true;
    /**
     * Order value passed to every options-menu item, so the items all share one order value and
     * differ only in the order they are added.
     */
    private static final int PRIORITY = 0;

    /**
     * Options menu item ids, offset from Menu.FIRST and matched in onOptionsItemSelected; the menu
     * is opened by tapping the version text.
     */
    private static final int MENU_PURGE_MESSAGES = Menu.FIRST;
    private static final int MENU_PURGE_IMAGE_CACHE = Menu.FIRST + 1;
    private static final int MENU_KILL_OLD_WIDGET_CONFIG = Menu.FIRST + 2;
    private static final int MENU_DISABLE_OTHER_NOTIFICATIONS = Menu.FIRST + 3;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult, so they must stay
     * distinct. REQUEST_CODE_CONF_FB_LOGGING is also given to the Facebook OpenRequest so that the
     * login result arrives here.
     */
    private static final int REQUEST_CODE_CONF_FACEBOOK = 42357;
    private static final int REQUEST_CODE_CONF_TWITTER = 42358;
    private static final int REQUEST_CODE_CONF_SET_RINGTONE_1 = 42359;
    private static final int REQUEST_CODE_CONF_SET_RINGTONE_2 = 42360;
    private static final int REQUEST_CODE_CONF_EMAIL_CONNECTOR = 42370;
    private static final int REQUEST_CODE_CONF_FB_LOGGING = 42371;

    /**
     * Layout variant of the widget being configured, fetched from WidgetTypeGetter in onCreate; it
     * decides which options are hidden.
     */
    public WidgetTypeGetter.eWidgetType mWidgetType;

    /**
     * Refresh frequency as the float parsed from the chosen updateFreqRaw entry; stored in the
     * update_freq column.
     */
    float mUpdateFreq = 0;
    private int mArrayTextColor;
    private int mArrayTextColorRaw;
    private String mBackgroundName = "";
    /**
     * Main text color held as the decimal string of an ARGB int, the form written to
     * main_text_color and parsed back by the color button.
     */
    private String mTextColor = "" + Color.WHITE;
    /**
     * Id of the widget being configured; it stays INVALID_APPWIDGET_ID when neither the intent
     * extra nor the data URI yields one, which makes onCreate finish at once.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private SkinManager skm = null;

    /**
     * True when the id came from the data URI of an existing row; it selects update over insert in
     * saveConfiguration and skips the new-widget defaults.
     */
    private boolean widgetReconfiguration = false;

    /**
     * Row URI of this widget. It is set to the intent data before each save and replaced by the
     * insert result for a new widget; export and import address the row through it.
     */
    private Uri mWidgetDbUri;

    /**
     * Static so that the static receiveGmailAccounts can fill them; they are valid only after
     * onCreate has looked them up.
     */
    private static EditText mTextGmailAddress1;
    private static EditText mTextGmailAddress2;
    private static EditText mTextGmailAddress3;

    /**
     * Gmail addresses loaded from the row or the device accounts; at save time the lowercased text
     * of the boxes is written instead.
     */
    private static String mGmailAddress1 = "";
    private static String mGmailAddress2 = "";
    private static String mGmailAddress3 = "";

    /**
     * Selected email accounts as address and uuid pairs, filled from the row or by onItemSelected
     * when an account spinner changes.
     */
    private String mEmailAddress1 = "";
    private String mEmailAddressUuid1 = "";
    private String mEmailAddress2 = "";
    private String mEmailAddressUuid2 = "";
    private String mEmailAddress3 = "";
    private String mEmailAddressUuid3 = "";
    /**
     * Raw email provider code taken from emailProviderRaw; onCreate maps the codes "1", "2" and
     * "4" to provider types.
     */
    private String mEmailProvider = "4";

    private String mTimeFormat = "";
    private String mDateFormat = "";

    /**
     * Raw values of the app spinners; a null read from the row is replaced by an empty string in
     * onCreate before they are matched.
     */
    private String mAppMmsSms = "";
    private String mAppGmail = "";

    private String mAppFacebook = "";
    private String mGmailArchive = "";
    private String mAppTwitter = "";

    private int mFacebookWebStyle = 0;

    /**
     * Toggle fields hold 0 or 1, the integer form stored in the row; checkboxes are set from "==
     * 1" and written back through getEnableStatus.
     */
    private int mEnableSms = 1;
    private int mEnableMms = 1;
    private int mEnableCalls = 1;
    private int mEnableGmail = 1;
    private int mEnableEmail = 0;
    private int mEnableFacebook = 0;
    private int mEnableTwitter = 0;
    private int mShowCallsIncoming = 1;
    private int mShowCallsOutgoing = 1;
    private int mShowCallsMissed = 1;
    private int mShowContactPicture = 1;
    private int mSearchDays = 3;
    private int mShowDeleteButton = 1;
    private int mShowReplyButton = 1;
    private int mShowMarkButton = 1;
    private int mEnableRemoveBlankLines = 1;
    private int mShowMsgDate = 0;
    private int mShowOnlyUnread = 0;
    private int mShowOnlyLastMessageFromEachUser = 0;
    private int mUseInternalViewer = 1;
    private int mInternalViewerMarkAsRead = 1;
    private int mSmsUseInternalWriter = 0;
    private int mSmsDirectConvOpening = 0;
    /**
     * Time shift in milliseconds applied to SMS and MMS timestamps; 0 means off, and any other
     * value shows the checkbox as checked.
     */
    private long mMmsSmsTimestampFix = 0;
    private int mListViewPageScroll = 0;
    private int mShouldConfirmImportantAction = 1;
    private int mInactivityToFirst = 1;
    private int mTextSize = 0;
    /**
     * Message limit chosen in the spinner; a stored 0 is turned into 50 when a row is loaded.
     */
    private int mMessageCountLimit = 10;
    private int mPollingStartTime = 8;
    private int mPollingEndTime = 0;
    private int mListMessageViewType = 0;
    private int mForceSmallWidget = 0;

    private int mEnableOnNotificationVibrate1 = 0;
    private int mEnableOnNotificationVibrate2 = 0;
    private int mEnableOnNotificationVibrate3 = 0;
    private int mEnableWidgetNotif = 0;
    /**
     * Ringtone URIs as strings, starting at the system default ringtone; an empty string records a
     * picker result that had no URI.
     */
    private String mNotificationRingtone1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    private String mNotificationRingtone2 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    private String mNotificationRingtone3 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    /**
     * Provider selections for the two notification slots and the internal viewer, edited through
     * ProvidersSelectionManager dialogs; slot 1 starts with all providers and slot 2 with none.
     */
    private int mNotificationProvider1 = ProvidersSelectionManager.SELECTION_ALL;
    private int mNotificationProvider2 = ProvidersSelectionManager.SELECTION_NONE;
    private int mInternalViewerProvider = ProvidersSelectionManager.SELECTION_ALL;
    private int mQuickFilterMode = 2;

    /**
     * Size ratios are only carried through: they are read from the row and written back unchanged,
     * and are 1.0 for a new widget.
     */
    private float mWidgetPortHeightRatio = 1.0F;
    private float mWidgetPortWidthRatio = 1.0F;
    private float mWidgetLandHeightRatio = 1.0F;
    private float mWidgetLandWidthRatio = 1.0F;

    FacebookClientHelper fbClient = null;
    private PrefsMain mPrefs = null;

    private Spinner spinnerUpdateFreq;
    private Spinner spinnerTextColor;
    private Spinner spinnerTextSize;
    private Spinner spinnerDateFormat;
    private Spinner spinnerTimeFormat;
    private Spinner spinnerSearchDays;
    private Spinner spinnerEmailAccount1;
    private Spinner spinnerEmailAccount2;
    private Spinner spinnerEmailAccount3;
    private Spinner spinnerEmailProvider;
    private Spinner spinnerPollingStartTime;
    private Spinner spinnerPollingEndTime;
    private Spinner spinnerListMessageViewType;
    private Spinner spinnerQuickFilter;

    private Spinner spinnerMessageCountLimit;
    private Spinner spinnerMmsSmsApp;
    private Spinner spinnerGmailApp;
    private Spinner spinnerFacebookApp;
    private Spinner spinnerTwitterApp;
    private Spinner spinnerGmailArchive;
    private Spinner spinnerFacebookWebStyle;

    /**
     * Provider type derived from mEmailProvider; it selects which connector lists the accounts.
     */
    EmailProvider mEmailProviderType = null;
    /**
     * Accounts last fetched by initEmailAccountList. The account spinners show them in this order,
     * and onItemSelected looks the chosen title up here.
     */
    ArrayList<EmailAccount> mEmailAccountsList = null;
    /**
     * Adapters for the three account spinners; they are built empty and refilled by
     * initEmailAccountSpinner.
     */
    ArrayAdapter<CharSequence> mAdapterEmailAccount1 = null;
    ArrayAdapter<CharSequence> mAdapterEmailAccount2 = null;
    ArrayAdapter<CharSequence> mAdapterEmailAccount3 = null;
    ArrayAdapter<CharSequence> mAdapterEmailProvider = null;

    /**
     * Shared by the three provider dialogs. Each dialog creates a new manager before it is shown,
     * and its OK button reads the manager back.
     */
    ProvidersSelectionManager providerSel = null;

    /**
     * Checkboxes with this class as click listener; onClick copies each one's state into the
     * matching field or preference.
     */
    private CheckBox mChbxEnableGmail;
    private CheckBox mChbxEnableEmail;
    private CheckBox mChbxEnableFacebook;
    private CheckBox mChbxEnableTwitter;
    private CheckBox mChbxEnableSms;
    private CheckBox mChbxEnableMms;
    private CheckBox mChbxEnableCalls;
    private CheckBox mChbxShowCallsIncoming;
    private CheckBox mChbxShowCallsOutgoing;
    private CheckBox mChbxShowCallsMissed;
    private CheckBox mChbxShowContactPicture;
    private CheckBox mChbxShowReplyButton;
    private CheckBox mChbxShowDeleteButton;
    private CheckBox mChbxShowMarkButton;
    private CheckBox mChbxRemoveBlankLines;
    private CheckBox mChbxShowMsgDate;
    private CheckBox mChbxShowOnlyUnread;
    private CheckBox mChbxShowOnlyLastMessageFromEachUser;
    private CheckBox mChbxInternalViewer;
    private CheckBox mChbxInternalViewerAutoMarkAsRead;
    private CheckBox mChbxHideLauncherIcon;
    private CheckBox mChbxListViewPageScroll;
    private CheckBox mChbxShouldConfirmImportantAction;
    private CheckBox mChbxInactivityToFirst;
    private CheckBox mChbxSmsUseInternalWriter;
    private CheckBox mChbxSmsDirectConvOpening;
    private CheckBox mChbxSmsTimestampFix;
    private CheckBox mChbxEnableWidgetNotif;
    private CheckBox mChbxEnableNotifVibrate1;
    private CheckBox mChbxEnableNotifVibrate2;
    private CheckBox mChbxDisableGmailObserver;
    private CheckBox mChbxTwShowTweets;
    private CheckBox mChbxTwShowRetweets;
    private CheckBox mChbxTwShowMentions;
    private CheckBox mChbxTwShowDm;
    private CheckBox mChbxForceInForeground;
    private CheckBox mChbxForceSmallWidget;
    private CheckBox mChbxForceFacebookFullLogin;
    private CheckBox mChbxFBShowFeedElemWithoutMess;
    private CheckBox mChbxFBRetrieveNewsFeed;
    private CheckBox mChbxFBRetrieveWallPosts;
    private CheckBox mChbxFBRetrieveInbox;
    private CheckBox mChbxFBRetrieveNotifications;

    /**
     * The two save buttons, enabled together through setActionEnabled.
     */
    private Button mBtnSaveAndExit;
    private Button mBtnSaveAndSkin;

    private TabHost tabHost;
    /**
     * Twitter application singleton obtained in onCreate; its static mPrefs and mDb hold the
     * Twitter token and messages.
     */
    private Application twitterApp;

    /////////////////////////////
    // CallBacks Facebook start
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    /**
     * Set just before openForRead in onClick and cleared once the session opens, so a CLOSED state
     * only counts as a failed login while an attempt is pending.
     */
    private boolean isFacebookLoggingInProgress = false;
    /**
     * Receives each Facebook session state change for the login started in onClick. An opened
     * session is checked for the user_posts read permission and asks for it when missing. A closed
     * or failed session during a pending login turns the Facebook option back off.
     */
    private class SessionStatusCallback implements Session.StatusCallback
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>> FB state : " + state);

            // OPENED_TOKEN_UPDATED is handled like OPENED, so a session that gains an extra
            // permission also ends up here.
            if (session.getState().equals(SessionState.OPENED) || session.getState().equals(SessionState.OPENED_TOKEN_UPDATED))
            {
                try
                {
                    // Permissions the session must hold beyond those asked for at login; because
                    // containsAll is used, a new request is made only when one of them is missing.
                    List<String> READING_PERMISSIONS = new ArrayList<String>();
                    READING_PERMISSIONS.add("user_posts");
                    List<String> permissions = session.getPermissions();
                    Log.d(TAG, "needed permissions : " + permissions);
                    if (!permissions.containsAll(READING_PERMISSIONS))
                    {
                        Log.d(TAG, "requests permissions : " + permissions);
                        session.requestNewReadPermissions(new Session.NewPermissionsRequest(ConfigureActivity.this, READING_PERMISSIONS));
                        // Runs alongside the permission request rather than after it; on
                        // completion it only shows the success toast and does not read the
                        // response.
                        Request.executeGraphPathRequestAsync(session, "me/friends/?access_token=" + session.getAccessToken() + "&fields=id,name,hometown", new Request.Callback()
                        {
                            @Override
                            public void onCompleted(Response response)
                            {
                                Toast.makeText(ConfigureActivity.this, MessageFormat.format(getString(R.string.fb_auth), "success"), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else
                    {
                        Toast.makeText(ConfigureActivity.this, MessageFormat.format(getString(R.string.fb_auth), "success"), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Cleared on both paths of the opened branch, including after a caught exception.
                isFacebookLoggingInProgress = false;
            }
            else if(isFacebookLoggingInProgress && (session.getState().equals(SessionState.CLOSED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)))
            {
                // Reached only while a login attempt is pending; the checkbox and field are reset
                // so the widget is saved with Facebook off.
                Toast.makeText(ConfigureActivity.this, MessageFormat.format(getString(R.string.fb_auth), "failed"), Toast.LENGTH_LONG).show();

                CheckBox chbx = (CheckBox) findViewById(R.id.conf_facebook_enable);
                chbx.setChecked(false);
                mEnableFacebook = 0;
            }
        }
    }
    // CallBacks Facebook end
    /////////////////////////////

    protected void setActionEnabled(boolean isEnabled)
    {
        // Enables or disables both save buttons together.
        mBtnSaveAndExit.setEnabled(isEnabled);
        mBtnSaveAndSkin.setEnabled(isEnabled);
    }

    /**
     * Maps a spinner position to the entry at the same index of a raw string array, so each
     * displayed array and its raw array must share length and order; a position beyond the raw
     * array throws ArrayIndexOutOfBoundsException.
     */
    public String getRawValueForSpinnerSelection(int rawDataRessourceId, int spinnerSelPosition)
    {
        String[] rawDataArray = getResources().getStringArray(rawDataRessourceId);

        return rawDataArray[spinnerSelPosition];
    }

    /**
     * Looks up a spinner, gives it an adapter over the string array and registers this class for
     * selections; the first parameter is not read. onCreate repeats these steps inline for each
     * spinner.
     */
    private Spinner initSpinner(ConfigureActivity configureActivity, int spinnerResId, int arrayResId)
    {
        Spinner spinner = (Spinner) findViewById(spinnerResId);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayResId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        return spinner;
    }

    /**
     * Selects the first raw entry equal to dataToSelect and returns it. With no match, it selects
     * defaultSelection and returns that entry, so the caller's field is normalized to a listed
     * value. For example, an update frequency of 0 is passed as "0.0" by Float.toString, and
     * unless a raw entry reads exactly "0.0", index 3 is selected and its raw value returned. A
     * null dataToSelect throws NullPointerException.
     */
    public String setSpinnerSelectionFromRaw(Spinner spinner, int rawDataRessourceId, String dataToSelect, int defaultSelection)
    {
        boolean found = false;
        String[] rawDataArray = getResources().getStringArray(rawDataRessourceId);

        for (int i = 0; i < rawDataArray.length; i++)
        {
            if (dataToSelect.equals(rawDataArray[i]))
            {
                spinner.setSelection(i);
                found = true;
                break;
            }
        }

        if (!found)
        {
            spinner.setSelection(defaultSelection);
            dataToSelect = rawDataArray[defaultSelection];
        }

        return dataToSelect;
    }

    /**
     * Inflates a tab indicator with a label and, when ENABLED_TABS_IMAGES holds, an image.
     */
    private static View createTabView(final Context context, final String text, int imgRes)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_background, null);
        TextView tv = (TextView) view.findViewById(R.id.tabText);
        tv.setText(text);

        if (ENABLED_TABS_IMAGES)
        {
            ImageView iv = (ImageView) view.findViewById(R.id.tabImg);
            iv.setImageResource(imgRes);
        }

        return view;
    }

    /**
     * Builds the screen, resolves which widget is configured, loads its settings and mirrors them
     * into the controls. The steps run in this order: tabs, preferences, widget id, hiding of
     * options by widget type, listener wiring, the CANCELED result, row loading or defaults,
     * spinner and checkbox selection, email account lookup, and finally warning dialogs and
     * provider status texts.
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.configure);

        ////////////////////////////////////
        // Tabs Initialization - start
        ////////////////////////////////////

        tabHost = (TabHost) this.findViewById(R.id.th_set_menu_tabhost);
        // setup is required before tabs are added when the TabHost is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();

        // Each tab shows a section that already exists in the configure layout; the factory just
        // returns that view by id.
        TabHost.TabSpec tsProviders = tabHost.newTabSpec("TAB_TAG_1");
        ConfigureActivityTabCreator.initTabIndicator(this, tsProviders, null, getString(R.string.conf_tab_providers), R.drawable.icon_x_config_providers, R.layout.tab_background, R.id.tabText, R.id.tabImg);
        tsProviders.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return findViewById(R.id.conf_glo_section_providers);
            }
        });
        tabHost.addTab(tsProviders);

        TabHost.TabSpec tsBehavior = tabHost.newTabSpec("TAB_TAG_2");
        ConfigureActivityTabCreator.initTabIndicator(this, tsBehavior, null, getString(R.string.conf_tab_behvior), R.drawable.icon_x_config_behavior, R.layout.tab_background, R.id.tabText, R.id.tabImg);
        tsBehavior.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return findViewById(R.id.conf_glo_section_behavior);
            }
        });
        tabHost.addTab(tsBehavior);

        TabHost.TabSpec tsDisplay = tabHost.newTabSpec("TAB_TAG_3");
        ConfigureActivityTabCreator.initTabIndicator(this, tsDisplay, null, getString(R.string.conf_tab_display), R.drawable.icon_x_config_display, R.layout.tab_background, R.id.tabText, R.id.tabImg);
        tsDisplay.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return findViewById(R.id.conf_glo_section_display);
            }
        });
        tabHost.addTab(tsDisplay);

        TabHost.TabSpec tsSystem = tabHost.newTabSpec("TAB_TAG_4");
        ConfigureActivityTabCreator.initTabIndicator(this, tsSystem, null, getString(R.string.conf_tab_system), R.drawable.icon_x_config_system, R.layout.tab_background, R.id.tabText, R.id.tabImg);
        tsSystem.setContent(new TabHost.TabContentFactory()
        {
            @Override
            public View createTabContent(String tag)
            {
                return findViewById(R.id.conf_glo_section_system);
            }
        });
        tabHost.addTab(tsSystem);

        // customise tabs height
        float scale = getResources().getDisplayMetrics().density;
        // Sets each tab to 70 density-independent pixels, so at density 2.0 a tab is 140 pixels
        // high; a child without layout params throws, and that is caught per tab.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
        {
            try
            {
                tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (70 * scale);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        tabHost.setCurrentTab(0);

        TextView pureVersionTxt = (TextView) findViewById(R.id.conf_pure_version);

        // Tapping the version text is how the options menu is opened on this screen.
        pureVersionTxt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openOptionsMenu();
            }
        });

        try
        {
            // Reads this app's own package info; a NameNotFoundException shows "unknown" instead.
            PackageInfo packageInfo = getApplication().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            pureVersionTxt.setText("Version " + packageInfo.versionName + " / " + packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            pureVersionTxt.setText("unknown");
            e.printStackTrace();
        }

        ////////////////////////////////////
        // Tabs initialization - end
        ////////////////////////////////////

        mPrefs = new PrefsMain(this);

        // Obtained early because the new-widget defaults further down read Application.mPrefs for
        // the Twitter token.
        twitterApp = Application.getInstance(this);

        // renameOldSkinDirectory runs each time the screen opens, before any skin work.
        skm = new SkinManager(this, PmeWidgetSkinManagerPropertiesSkm.getInstance());
        skm.renameOldSkinDirectory();

        widgetReconfiguration = false;
        // A fresh placement passes the id as an extra. A reconfiguration passes a data URI whose
        // last path segment is the id, so a URI ending in /17 gives 17.
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            try
            {
                // A missing data URI or a non-numeric last segment throws and is caught, which
                // leaves the id invalid.
                mAppWidgetId = Integer.parseInt(getIntent().getData().getLastPathSegment());
                widgetReconfiguration = true;
                // Placed after the parse because setConfigureResult puts mAppWidgetId into the
                // result.
                setConfigureResult(RESULT_OK);
            }
            catch (Exception e)
            {
                Log.d(TAG, "impossible to get widget previous configuration");
            }
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            // No result has been set on this path, since the only earlier call follows a
            // successful parse, so finish returns the activity default RESULT_CANCELED.
            finish();
        }
        else
        {
            // The widget type is read before any view is hidden, because all of the hiding below
            // depends on it.
            mWidgetType = WidgetTypeGetter.getInstance().get(this, mAppWidgetId);

            // global Spinners
            mArrayTextColorRaw = R.array.textColorRaw;
            // Kept in fields because onItemSelected reads the raw color array through
            // mArrayTextColorRaw.
            mArrayTextColor = R.array.textColor;

            boolean showScrollWarning = false;
            // LIST widgets default to page scrolling and hide the per-message buttons, the date,
            // the view type and the quick filter options.
            if (mWidgetType == WidgetTypeGetter.eWidgetType.LIST)
            {
                // Only a default: a reconfigured widget overwrites it from its row.
                mListViewPageScroll = 1;

                findViewById(R.id.conf_show_reply_button).setVisibility(View.GONE);
                findViewById(R.id.conf_show_delete_button).setVisibility(View.GONE);
                findViewById(R.id.conf_show_mark_button).setVisibility(View.GONE);
                findViewById(R.id.conf_show_reply_button).setVisibility(View.GONE);

                findViewById(R.id.conf_show_messages_date).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_title_list_message_view_type).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_list_message_view_type).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_quick_filter_title).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_quick_filter).setVisibility(View.GONE);
            }
            else if (mWidgetType == WidgetTypeGetter.eWidgetType.SCROLL_LIST)
            {
                // Below SDK version 11, the scroll widget shows a warning view and arms the
                // launcher check further down.
                if (UtilsSdkVersion.getInstance().getVersion() < 11)
                {
                    showScrollWarning = true;
                }

                // warning
                if (UtilsSdkVersion.getInstance().getVersion() < 11)
                {
                    findViewById(R.id.conf_warning_hpp).setVisibility(View.VISIBLE);
                }
                else
                {
                    findViewById(R.id.conf_warning_hpp).setVisibility(View.GONE);
                }

                findViewById(R.id.conf_list_view_page_scroll).setVisibility(View.GONE);
                findViewById(R.id.conf_inactivity_to_first).setVisibility(View.GONE);
                findViewById(R.id.conf_show_reply_button).setVisibility(View.GONE);
                findViewById(R.id.conf_show_delete_button).setVisibility(View.GONE);
                findViewById(R.id.conf_show_mark_button).setVisibility(View.GONE);
                findViewById(R.id.conf_show_reply_button).setVisibility(View.GONE);
                findViewById(R.id.conf_show_messages_date).setVisibility(View.GONE);
            }
            else if (mWidgetType == WidgetTypeGetter.eWidgetType.CLASSIC)
            {
                // CLASSIC widgets hide page scrolling, the view type and the quick filter.
                findViewById(R.id.conf_list_view_page_scroll).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_title_list_message_view_type).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_list_message_view_type).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_quick_filter_title).setVisibility(View.GONE);
                findViewById(R.id.conf_spinner_quick_filter).setVisibility(View.GONE);
            }

            // The launcher check runs only for a new placement, not when an existing widget is
            // reconfigured.
            if (showScrollWarning && !widgetReconfiguration)
            {
                // Collects whether any of the listed launcher packages is installed; a single
                // match is enough to skip the warning.
                boolean isLauncherOk = false;
                isLauncherOk |= isApplicationInstalled("com.fede.launcher"); // fede
                isLauncherOk |= isApplicationInstalled("org.adw.launcher"); // adw
                isLauncherOk |= isApplicationInstalled("org.adwfreak.launcher"); // adwfreak
                isLauncherOk |= isApplicationInstalled("com.mo.android.livehome");
                isLauncherOk |= isApplicationInstalled("com.gau.go.launcherex");


                if (!(isLauncherOk | (UtilsSdkVersion.getInstance().getVersion() >= 11)))
                {
                    // The warning text joins two string resources, and the dialog offers only an
                    // OK button.
                    String messageText = getString(R.string.conf_warning_launcher);
                    messageText += getString(R.string.conf_pb_alt_launcher);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.common_warning);
                    builder.setMessage(messageText);
                    builder.setNegativeButton(getString(R.string.common_ok), null);
                    builder.show();
                }
            }

            // Both save buttons go to onClick, which saves and then either exits or opens the skin
            // manager.
            mBtnSaveAndExit = (Button) findViewById(R.id.conf_save_and_exit);
            mBtnSaveAndSkin = (Button) findViewById(R.id.conf_skin_download_btn);
            mBtnSaveAndExit.setOnClickListener(this);
            mBtnSaveAndSkin.setOnClickListener(this);

            // Each spinner gets an adapter over its display array; the matching raw array, read
            // later by position, holds the stored value.
            spinnerUpdateFreq = (Spinner) findViewById(R.id.conf_spinner_update_freq);
            ArrayAdapter<CharSequence> adapterUpdateFreq = ArrayAdapter.createFromResource(this, R.array.updateFreq, android.R.layout.simple_spinner_item);
            adapterUpdateFreq.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUpdateFreq.setAdapter(adapterUpdateFreq);
            spinnerUpdateFreq.setOnItemSelectedListener(this);

            spinnerTextColor = (Spinner) findViewById(R.id.conf_spinner_text_color);
            // Uses mArrayTextColor, the display array paired with mArrayTextColorRaw.
            ArrayAdapter<CharSequence> adapterTextColor = ArrayAdapter.createFromResource(this, mArrayTextColor, android.R.layout.simple_spinner_item);
            adapterTextColor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTextColor.setAdapter(adapterTextColor);
            spinnerTextColor.setOnItemSelectedListener(this);

            spinnerDateFormat = (Spinner) findViewById(R.id.conf_spinner_date_format);
            ArrayAdapter<CharSequence> adapterDateFormat = ArrayAdapter.createFromResource(this, R.array.dateFormat, android.R.layout.simple_spinner_item);
            adapterDateFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerDateFormat.setAdapter(adapterDateFormat);
            spinnerDateFormat.setOnItemSelectedListener(this);

            spinnerTimeFormat = (Spinner) findViewById(R.id.conf_spinner_time_format);
            ArrayAdapter<CharSequence> adapterTimeFormat = ArrayAdapter.createFromResource(this, R.array.timeFormat, android.R.layout.simple_spinner_item);
            adapterTimeFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTimeFormat.setAdapter(adapterTimeFormat);
            spinnerTimeFormat.setOnItemSelectedListener(this);

            spinnerSearchDays = (Spinner) findViewById(R.id.conf_spinner_search_days);
            ArrayAdapter<CharSequence> adapterSearchDays = ArrayAdapter.createFromResource(this, R.array.searchDays, android.R.layout.simple_spinner_item);
            adapterSearchDays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSearchDays.setAdapter(adapterSearchDays);
            spinnerSearchDays.setOnItemSelectedListener(this);

            spinnerMmsSmsApp = (Spinner) findViewById(R.id.conf_spinner_mms_sms_app);
            ArrayAdapter<CharSequence> adapterSmsApp = ArrayAdapter.createFromResource(this, R.array.smsApp, android.R.layout.simple_spinner_item);
            adapterSmsApp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerMmsSmsApp.setAdapter(adapterSmsApp);
            spinnerMmsSmsApp.setOnItemSelectedListener(this);

            spinnerGmailApp = (Spinner) findViewById(R.id.conf_spinner_gmail_app);
            ArrayAdapter<CharSequence> adapterGmailApp = ArrayAdapter.createFromResource(this, R.array.gmailApp, android.R.layout.simple_spinner_item);
            adapterGmailApp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGmailApp.setAdapter(adapterGmailApp);
            spinnerGmailApp.setOnItemSelectedListener(this);

            spinnerGmailArchive = (Spinner) findViewById(R.id.conf_spinner_gmail_archive);
            ArrayAdapter<CharSequence> adapterGmailArchive = ArrayAdapter.createFromResource(this, R.array.gmailArchive, android.R.layout.simple_spinner_item);
            adapterGmailArchive.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerGmailArchive.setAdapter(adapterGmailArchive);
            spinnerGmailArchive.setOnItemSelectedListener(this);

            spinnerEmailAccount1 = (Spinner) findViewById(R.id.conf_spinner_email_account1);
            // Account spinners start empty; their entries come from the email provider through
            // initEmailAccountSpinner.
            mAdapterEmailAccount1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            mAdapterEmailAccount1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEmailAccount1.setAdapter(mAdapterEmailAccount1);
            spinnerEmailAccount1.setOnItemSelectedListener(this);

            spinnerEmailAccount2 = (Spinner) findViewById(R.id.conf_spinner_email_account2);
            mAdapterEmailAccount2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            mAdapterEmailAccount2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEmailAccount2.setAdapter(mAdapterEmailAccount2);
            spinnerEmailAccount2.setOnItemSelectedListener(this);

            spinnerEmailAccount3 = (Spinner) findViewById(R.id.conf_spinner_email_account3);
            mAdapterEmailAccount3 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
            mAdapterEmailAccount3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEmailAccount3.setAdapter(mAdapterEmailAccount3);
            spinnerEmailAccount3.setOnItemSelectedListener(this);

            spinnerEmailProvider = (Spinner) findViewById(R.id.conf_spinner_email_provider);
            ArrayAdapter<CharSequence> adapterEmailProvider = ArrayAdapter.createFromResource(this, R.array.emailProvider, android.R.layout.simple_spinner_item);
            adapterEmailProvider.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEmailProvider.setAdapter(adapterEmailProvider);
            spinnerEmailProvider.setOnItemSelectedListener(this);

            spinnerFacebookApp = (Spinner) findViewById(R.id.conf_spinner_facebook_app);
            ArrayAdapter<CharSequence> adapterFacebookApp = ArrayAdapter.createFromResource(this, R.array.facebookApp, android.R.layout.simple_spinner_item);
            adapterFacebookApp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerFacebookApp.setAdapter(adapterFacebookApp);
            spinnerFacebookApp.setOnItemSelectedListener(this);

            spinnerTwitterApp = (Spinner) findViewById(R.id.conf_spinner_twitter_app);
            ArrayAdapter<CharSequence> adapterTwitterApp = ArrayAdapter.createFromResource(this, R.array.twitterApp, android.R.layout.simple_spinner_item);
            adapterTwitterApp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTwitterApp.setAdapter(adapterTwitterApp);
            spinnerTwitterApp.setOnItemSelectedListener(this);

            spinnerFacebookWebStyle = (Spinner) findViewById(R.id.conf_spinner_facebook_web_style);
            ArrayAdapter<CharSequence> adapterFacebookWebStyle = ArrayAdapter.createFromResource(this, R.array.facebookFacebookWebStyle, android.R.layout.simple_spinner_item);
            adapterFacebookWebStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerFacebookWebStyle.setAdapter(adapterFacebookWebStyle);
            spinnerFacebookWebStyle.setOnItemSelectedListener(this);

            spinnerTextSize = (Spinner) findViewById(R.id.conf_spinner_text_size);
            ArrayAdapter<CharSequence> adapterTextSize = ArrayAdapter.createFromResource(this, R.array.textSize, android.R.layout.simple_spinner_item);
            adapterTextSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTextSize.setAdapter(adapterTextSize);
            spinnerTextSize.setOnItemSelectedListener(this);

            spinnerMessageCountLimit = (Spinner) findViewById(R.id.conf_spinner_message_count_limit);
            ArrayAdapter<CharSequence> adapterMessageCountLimit = ArrayAdapter.createFromResource(this, R.array.messageCountLimit, android.R.layout.simple_spinner_item);
            adapterMessageCountLimit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerMessageCountLimit.setAdapter(adapterMessageCountLimit);
            spinnerMessageCountLimit.setOnItemSelectedListener(this);

            spinnerPollingStartTime = (Spinner) findViewById(R.id.conf_spinner_polling_start_time);
            ArrayAdapter<CharSequence> adapterPollingStartTime = ArrayAdapter.createFromResource(this, R.array.pollingTime, android.R.layout.simple_spinner_item);
            adapterPollingStartTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPollingStartTime.setAdapter(adapterPollingStartTime);
            spinnerPollingStartTime.setOnItemSelectedListener(this);

            spinnerPollingEndTime = (Spinner) findViewById(R.id.conf_spinner_polling_end_time);
            // The start and end spinners share the pollingTime arrays, so both map positions
            // through pollingTimeRaw.
            ArrayAdapter<CharSequence> adapterPollingEndTime = ArrayAdapter.createFromResource(this, R.array.pollingTime, android.R.layout.simple_spinner_item);
            adapterPollingEndTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPollingEndTime.setAdapter(adapterPollingEndTime);
            spinnerPollingEndTime.setOnItemSelectedListener(this);

            spinnerListMessageViewType = (Spinner) findViewById(R.id.conf_spinner_list_message_view_type);
            ArrayAdapter<CharSequence> adapterListMessageViewType = ArrayAdapter.createFromResource(this, R.array.listMessageViewType, android.R.layout.simple_spinner_item);
            adapterListMessageViewType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerListMessageViewType.setAdapter(adapterListMessageViewType);
            spinnerListMessageViewType.setOnItemSelectedListener(this);

            spinnerQuickFilter = (Spinner) findViewById(R.id.conf_spinner_quick_filter);
            ArrayAdapter<CharSequence> adapterQuickFilter = ArrayAdapter.createFromResource(this, R.array.quickFilter, android.R.layout.simple_spinner_item);
            adapterQuickFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerQuickFilter.setAdapter(adapterQuickFilter);
            spinnerQuickFilter.setOnItemSelectedListener(this);

            // Checkbox clicks go to onClick; the boxes are set from the loaded values further
            // down, after every lookup here is done.
            mChbxEnableGmail = (CheckBox) findViewById(R.id.conf_gmail_enable);
            mChbxEnableGmail.setOnClickListener(this);

            mChbxEnableEmail = (CheckBox) findViewById(R.id.conf_email_enable);
            mChbxEnableEmail.setOnClickListener(this);

            mChbxEnableSms = (CheckBox) findViewById(R.id.conf_sms_enable);
            mChbxEnableSms.setOnClickListener(this);

            mChbxEnableMms = (CheckBox) findViewById(R.id.conf_mms_enable);
            mChbxEnableMms.setOnClickListener(this);

            mChbxEnableCalls = (CheckBox) findViewById(R.id.conf_calls_enable);
            mChbxEnableCalls.setOnClickListener(this);

            mChbxShowCallsIncoming = (CheckBox) findViewById(R.id.conf_show_calls_incoming);
            mChbxShowCallsIncoming.setOnClickListener(this);

            mChbxShowCallsOutgoing = (CheckBox) findViewById(R.id.conf_show_calls_outgoing);
            mChbxShowCallsOutgoing.setOnClickListener(this);

            mChbxShowCallsMissed = (CheckBox) findViewById(R.id.conf_show_calls_missed);
            mChbxShowCallsMissed.setOnClickListener(this);

            mChbxShowContactPicture = (CheckBox) findViewById(R.id.conf_show_contact_picture);
            mChbxShowContactPicture.setOnClickListener(this);

            mChbxShowReplyButton = (CheckBox) findViewById(R.id.conf_show_reply_button);
            mChbxShowReplyButton.setOnClickListener(this);

            mChbxShowDeleteButton = (CheckBox) findViewById(R.id.conf_show_delete_button);
            mChbxShowDeleteButton.setOnClickListener(this);

            mChbxShowMarkButton = (CheckBox) findViewById(R.id.conf_show_mark_button);
            mChbxShowMarkButton.setOnClickListener(this);

            mChbxRemoveBlankLines = (CheckBox) findViewById(R.id.conf_enable_remove_blank_lines);
            mChbxRemoveBlankLines.setOnClickListener(this);

            mChbxShowMsgDate = (CheckBox) findViewById(R.id.conf_show_messages_date);
            mChbxShowMsgDate.setOnClickListener(this);

            mChbxShowOnlyUnread = (CheckBox) findViewById(R.id.conf_show_only_unread);
            mChbxShowOnlyUnread.setOnClickListener(this);

            mChbxShowOnlyLastMessageFromEachUser = (CheckBox) findViewById(R.id.conf_show_only_last_message_from_each_user);
            mChbxShowOnlyLastMessageFromEachUser.setOnClickListener(this);

            mChbxEnableFacebook = (CheckBox) findViewById(R.id.conf_facebook_enable);
            mChbxEnableFacebook.setOnClickListener(this);

            mChbxFBShowFeedElemWithoutMess = (CheckBox) findViewById(R.id.conf_facebook_show_fewm);
            mChbxFBShowFeedElemWithoutMess.setOnClickListener(this);

            mChbxFBRetrieveNewsFeed = (CheckBox) findViewById(R.id.conf_facebook_show_news_feed);
            mChbxFBRetrieveNewsFeed.setOnClickListener(this);

            mChbxFBRetrieveWallPosts = (CheckBox) findViewById(R.id.conf_facebook_show_wall_posts);
            mChbxFBRetrieveWallPosts.setOnClickListener(this);

            mChbxFBRetrieveInbox = (CheckBox) findViewById(R.id.conf_facebook_show_inbox);
            mChbxFBRetrieveInbox.setOnClickListener(this);

            mChbxFBRetrieveNotifications = (CheckBox) findViewById(R.id.conf_facebook_show_notifications);
            mChbxFBRetrieveNotifications.setOnClickListener(this);

            mChbxEnableTwitter = (CheckBox) findViewById(R.id.conf_twitter_enable);
            mChbxEnableTwitter.setOnClickListener(this);

            mChbxEnableWidgetNotif = (CheckBox) findViewById(R.id.conf_enable_widget_notif);
            mChbxEnableWidgetNotif.setOnClickListener(this);

            mChbxEnableNotifVibrate1 = (CheckBox) findViewById(R.id.conf_notif_vibrate_1);
            mChbxEnableNotifVibrate1.setOnClickListener(this);

            mChbxEnableNotifVibrate2 = (CheckBox) findViewById(R.id.conf_notif_vibrate_2);
            mChbxEnableNotifVibrate2.setOnClickListener(this);

            mChbxDisableGmailObserver = (CheckBox) findViewById(R.id.conf_disable_gmail_observer);
            mChbxDisableGmailObserver.setOnClickListener(this);

            mChbxInternalViewer = (CheckBox) findViewById(R.id.conf_use_internal_viewer);
            mChbxInternalViewer.setOnClickListener(this);

            mChbxInternalViewerAutoMarkAsRead = (CheckBox) findViewById(R.id.conf_internal_viewer_mark_as_read);
            mChbxInternalViewerAutoMarkAsRead.setOnClickListener(this);

            mChbxHideLauncherIcon = (CheckBox) findViewById(R.id.conf_hide_launcher_icon);
            mChbxHideLauncherIcon.setOnClickListener(this);

            mChbxListViewPageScroll = (CheckBox) findViewById(R.id.conf_list_view_page_scroll);
            mChbxListViewPageScroll.setOnClickListener(this);

            mChbxShouldConfirmImportantAction = (CheckBox) findViewById(R.id.conf_should_confirm_important_action);
            mChbxShouldConfirmImportantAction.setOnClickListener(this);

            mChbxInactivityToFirst = (CheckBox) findViewById(R.id.conf_inactivity_to_first);
            mChbxInactivityToFirst.setOnClickListener(this);

            mChbxSmsUseInternalWriter = (CheckBox) findViewById(R.id.conf_sms_use_internal_writer);
            mChbxSmsUseInternalWriter.setOnClickListener(this);

            mChbxSmsDirectConvOpening = (CheckBox) findViewById(R.id.conf_mms_sms_direct_conv_opening);
            mChbxSmsDirectConvOpening.setOnClickListener(this);

            mChbxSmsTimestampFix = (CheckBox) findViewById(R.id.conf_mms_sms_timestamp_fix);
            mChbxSmsTimestampFix.setOnClickListener(this);

            mChbxTwShowTweets = (CheckBox) findViewById(R.id.conf_tw_show_tweets);
            mChbxTwShowTweets.setOnClickListener(this);

            mChbxTwShowRetweets = (CheckBox) findViewById(R.id.conf_tw_show_retweets);
            mChbxTwShowRetweets.setOnClickListener(this);

            mChbxTwShowMentions = (CheckBox) findViewById(R.id.conf_tw_show_mentions);
            mChbxTwShowMentions.setOnClickListener(this);

            mChbxTwShowDm = (CheckBox) findViewById(R.id.conf_tw_show_dm);
            mChbxTwShowDm.setOnClickListener(this);

            mChbxForceInForeground = (CheckBox) findViewById(R.id.conf_force_in_foreground);
            mChbxForceInForeground.setOnClickListener(this);

            mChbxForceSmallWidget = (CheckBox) findViewById(R.id.conf_force_small_widget);
            mChbxForceSmallWidget.setOnClickListener(this);

            mChbxForceFacebookFullLogin = (CheckBox) findViewById(R.id.conf_force_full_facebook_login);
            mChbxForceFacebookFullLogin.setOnClickListener(this);

            // Rows and buttons without a field are wired by id only, and onClick tells them apart
            // with getId.
            findViewById(R.id.conf_notif_rigntone_1).setOnClickListener(this);
            findViewById(R.id.conf_notif_rigntone_2).setOnClickListener(this);
            findViewById(R.id.conf_notif_provider_1).setOnClickListener(this);
            findViewById(R.id.conf_notif_provider_2).setOnClickListener(this);
            findViewById(R.id.conf_tv_show_infos).setOnClickListener(this);
            findViewById(R.id.conf_gmail).setOnClickListener(this);
            findViewById(R.id.conf_email).setOnClickListener(this);
            findViewById(R.id.conf_mms_sms).setOnClickListener(this);
            findViewById(R.id.conf_twitter).setOnClickListener(this);
            findViewById(R.id.conf_facebook).setOnClickListener(this);
            findViewById(R.id.conf_calls).setOnClickListener(this);
            findViewById(R.id.conf_button_text_color).setOnClickListener(this);

            findViewById(R.id.conf_internal_viewer_provider).setOnClickListener(this);

            // Set the result to CANCELED. This will cause the widget host to
            // cancel out of the widget placement if they press the back button.
            setConfigureResult(RESULT_CANCELED);

            if (widgetReconfiguration)
            {
                // For a reconfiguration, the intent data is the widget's row URI and is queried
                // directly.
                final Uri widgetDbUri = getIntent().getData();
                final ContentResolver resolver = getContentResolver();

                Cursor cursor = null;
                try
                {
                    cursor = resolver.query(widgetDbUri, null, null, null, null);

                    // An empty cursor leaves every field at its default, and the finally block
                    // closes the cursor even if a column read throws.
                    if (cursor != null && cursor.moveToFirst())
                    {
                        mUpdateFreq = cursor.getFloat(cursor.getColumnIndex("update_freq"));
                        mBackgroundName = cursor.getString(cursor.getColumnIndex("background"));
                        mTextColor = cursor.getString(cursor.getColumnIndex("main_text_color"));
                        mDateFormat = cursor.getString(cursor.getColumnIndex("date_format"));
                        mTimeFormat = cursor.getString(cursor.getColumnIndex("time_format"));
                        mEnableGmail = cursor.getInt(cursor.getColumnIndex("enable_gmail"));
                        mEnableEmail = cursor.getInt(cursor.getColumnIndex("enable_pop"));
                        mEnableSms = cursor.getInt(cursor.getColumnIndex("enable_sms"));
                        mEnableMms = cursor.getInt(cursor.getColumnIndex("enable_mms"));
                        mEnableCalls = cursor.getInt(cursor.getColumnIndex("enable_calls"));
                        mShowCallsIncoming = cursor.getInt(cursor.getColumnIndex("show_calls_incoming"));
                        mShowCallsOutgoing = cursor.getInt(cursor.getColumnIndex("show_calls_outgoing"));
                        mShowCallsMissed = cursor.getInt(cursor.getColumnIndex("show_calls_missed"));
                        mEnableFacebook = cursor.getInt(cursor.getColumnIndex("enable_facebook"));
                        mShowContactPicture = cursor.getInt(cursor.getColumnIndex("show_contact_picture"));
                        mSearchDays = cursor.getInt(cursor.getColumnIndex("search_days"));
                        mShowReplyButton = cursor.getInt(cursor.getColumnIndex("show_reply_button"));
                        mShowDeleteButton = cursor.getInt(cursor.getColumnIndex("show_delete_button"));
                        mShowMarkButton = cursor.getInt(cursor.getColumnIndex("show_mark_button"));
                        // These text columns may be null; nulls in the app columns are reset to
                        // empty strings after this block.
                        mAppMmsSms = cursor.getString(cursor.getColumnIndex("sms_application"));
                        mEnableRemoveBlankLines = cursor.getInt(cursor.getColumnIndex("remove_blank_lines"));
                        mShowMsgDate = cursor.getInt(cursor.getColumnIndex("msg_show_date_time"));
                        mShowOnlyUnread = cursor.getInt(cursor.getColumnIndex("only_unread"));
                        mShowOnlyLastMessageFromEachUser = cursor.getInt(cursor.getColumnIndex("show_only_last_message_from_each_user"));
                        mGmailArchive = cursor.getString(cursor.getColumnIndex("archive_instead_of_delete"));
                        mAppFacebook = cursor.getString(cursor.getColumnIndex("facebook_application"));
                        mAppGmail = cursor.getString(cursor.getColumnIndex("gmail_application"));
                        mUseInternalViewer = cursor.getInt(cursor.getColumnIndex("use_internal_viewer"));
                        mEnableTwitter = cursor.getInt(cursor.getColumnIndex("enable_twitter"));
                        mAppTwitter = cursor.getString(cursor.getColumnIndex("twitter_application"));
                        mGmailAddress1 = cursor.getString(cursor.getColumnIndex("gmail_address"));
                        mGmailAddress2 = cursor.getString(cursor.getColumnIndex("gmail_address2"));
                        mGmailAddress3 = cursor.getString(cursor.getColumnIndex("gmail_address3"));
                        mEmailAddress1 = cursor.getString(cursor.getColumnIndex("email_address"));
                        mEmailAddress2 = cursor.getString(cursor.getColumnIndex("email_address2"));
                        mEmailAddress3 = cursor.getString(cursor.getColumnIndex("email_address3"));
                        mEmailAddressUuid1 = cursor.getString(cursor.getColumnIndex("email_address_uuid"));
                        mEmailAddressUuid2 = cursor.getString(cursor.getColumnIndex("email_address_uuid2"));
                        mEmailAddressUuid3 = cursor.getString(cursor.getColumnIndex("email_address_uuid3"));
                        mEmailProvider = cursor.getString(cursor.getColumnIndex("email_provider"));
                        mInternalViewerMarkAsRead = cursor.getInt(cursor.getColumnIndex("internal_viewer_mark_as_read"));
                        mSmsUseInternalWriter = cursor.getInt(cursor.getColumnIndex("sms_use_internal_writer"));
                        mSmsDirectConvOpening = cursor.getInt(cursor.getColumnIndex("sms_direct_conv_opening"));
                        // Read as a long because the value is in milliseconds.
                        mMmsSmsTimestampFix = cursor.getLong(cursor.getColumnIndex("sms_timestamp_fix"));
                        mListViewPageScroll = cursor.getInt(cursor.getColumnIndex("list_view_page_scroll"));
                        mShouldConfirmImportantAction = cursor.getInt(cursor.getColumnIndex("should_confirm_important_action"));
                        mInactivityToFirst = cursor.getInt(cursor.getColumnIndex("enable_inactivity_to_first"));
                        mTextSize = cursor.getInt(cursor.getColumnIndex("text_size"));
                        mMessageCountLimit = cursor.getInt(cursor.getColumnIndex("message_count_limit"));
                        mPollingStartTime = cursor.getInt(cursor.getColumnIndex("polling_start_time"));
                        mPollingEndTime = cursor.getInt(cursor.getColumnIndex("polling_end_time"));
                        mEnableWidgetNotif = cursor.getInt(cursor.getColumnIndex("enable_widget_notifications"));
                        mEnableOnNotificationVibrate1 = cursor.getInt(cursor.getColumnIndex("on_notification_vibrate"));
                        mNotificationRingtone1 = cursor.getString(cursor.getColumnIndex("on_notification_ringtone"));
                        mNotificationProvider1 = cursor.getInt(cursor.getColumnIndex("notification_provider"));
                        mEnableOnNotificationVibrate2 = cursor.getInt(cursor.getColumnIndex("on_notification_vibrate_2"));
                        mNotificationRingtone2 = cursor.getString(cursor.getColumnIndex("on_notification_ringtone_2"));
                        mNotificationProvider2 = cursor.getInt(cursor.getColumnIndex("notification_provider_2"));
                        mInternalViewerProvider = cursor.getInt(cursor.getColumnIndex("internal_viewer_provider"));
                        mListMessageViewType = cursor.getInt(cursor.getColumnIndex("list_message_view_type"));

                        //widget size
                        mForceSmallWidget = cursor.getInt(cursor.getColumnIndex("force_small_widget"));

                        mQuickFilterMode = cursor.getInt(cursor.getColumnIndex("quick_filter_mode"));

                        // getColumnIndexOrThrow makes a missing ratio column raise
                        // IllegalArgumentException here; the cursor is still closed by the finally
                        // block.
                        mWidgetPortHeightRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("widget_port_height_ratio"));
                        mWidgetPortWidthRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("widget_port_width_ratio"));
                        mWidgetLandHeightRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("widget_land_height_ratio"));
                        mWidgetLandWidthRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("widget_land_width_ratio"));

                        // A stored limit of 0 becomes 50 before the spinner match below.
                        if (mMessageCountLimit == 0)
                            mMessageCountLimit = 50;
                    }

                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
            else
            {
                // A new widget on a device whose Build.BRAND contains this string starts with the
                // small widget option on.
                if (Build.BRAND.toLowerCase().contains("samsung"))
                {
                    mForceSmallWidget = 1;
                }
                
                // classic widget gets dark text by default
                if(mWidgetType == WidgetTypeGetter.eWidgetType.CLASSIC)
                {
                	// Color.BLACK, 0xFF000000, is stored as "-16777216", in the same signed decimal form as
                	// the other stored colors.
                	mTextColor = "" + Color.BLACK;
			    }
            }

            // update non saved params that need late init :
            if (mAppMmsSms == null)
            {
                // setSpinnerSelectionFromRaw calls equals on the value it is given, so these
                // values must not reach it as null.
                mAppMmsSms = "";
            }
            if (mAppGmail == null)
            {
                mAppGmail = "";
            }
            if (mAppFacebook == null)
            {
                mAppFacebook = "";
            }
            if (mGmailArchive == null)
            {
                mGmailArchive = "";
            }
            if (mAppTwitter == null)
            {
                mAppTwitter = "";
            }

            // Localization
            Locale locale = getApplicationContext().getApplicationContext().getResources().getConfiguration().locale;
            // Only a new widget gets locale-based formats; a reconfigured one keeps the formats
            // from its row.
            if (!widgetReconfiguration)
            {
                // The UK, US and Canada locales get one date and time format pair, and every other
                // locale gets the other; Locale.equals compares the whole locale, so only exact
                // matches of these three count.
                if (locale.equals(Locale.UK) || locale.equals(Locale.US) || locale.equals(Locale.CANADA))
                {
                    mDateFormat = "%EEE, %MMMM %d";
                    mTimeFormat = "h:mmAA";
                }
                else
                {
                    mDateFormat = "%EEE, %d %MMMM";
                    mTimeFormat = "k:mm";
                }

                // Up to three device Gmail accounts prefill the address fields. With no account,
                // the first field gets a placeholder domain and the others stay empty.
                ArrayList<String> accountList = Gmail.getAccounts(this);

                if (accountList != null && accountList.size() > 0)
                {
                    mGmailAddress1 = accountList.get(0);
                }
                else
                {
                    mGmailAddress1 = "@gmail.com";
                }

                if (accountList != null && accountList.size() > 1)
                {
                    mGmailAddress2 = accountList.get(1);
                }
                else
                {
                    mGmailAddress2 = "";
                }

                if (accountList != null && accountList.size() > 2)
                {
                    mGmailAddress3 = accountList.get(2);
                }
                else
                {
                    mGmailAddress3 = "";
                }

                // A new widget turns email on when one of two connector packages is installed,
                // with the first test taking precedence; otherwise email stays off.
                if (UtilsApplicationChecker.isInstalled(this, "org.kman.AquaMail"))
                {
                    mEnableEmail = 1; // by default enabled if AquaMail present
                    mEmailProvider = "4";
                }
                else if (UtilsApplicationChecker.isInstalled(this, "org.elvivio.k9ForPureWidget"))
                {
                    mEnableEmail = 1; // by default enabled if K9 present
                    mEmailProvider = "1";
                }

                if (!Application.mPrefs.getToken().equals(""))
                {
                    mEnableTwitter = 1; // by default enabled if a twitter token is present
                }

                PrefsFacebook fbPrefs = new PrefsFacebook(this);

                if (fbPrefs.getToken() != null)
                {
                    mEnableFacebook = 1; // by default enabled if token present
                }

                // try to find the installed app in rank order
                mAppTwitter = configureDefaultApp(R.array.twitterAppRaw, mAppTwitter, "twitter app");
                // configureDefaultApp searches only when the value is empty, which is always the
                // case for a new widget at this point.
                mAppFacebook = configureDefaultApp(R.array.facebookAppRaw, mAppFacebook, "facebook app");

            }

            // try to select the app for item
            PrefsFacebook fbPrefs = new PrefsFacebook(this);
            // Each value is matched against its raw array, the spinner is moved to it, and the
            // field is replaced by the returned raw entry. Numbers are converted to strings for
            // the match and parsed back, and the last argument is the fallback index.
            mUpdateFreq = Float.parseFloat(setSpinnerSelectionFromRaw(spinnerUpdateFreq, R.array.updateFreqRaw, Float.toString(mUpdateFreq), 3));
            mTimeFormat = setSpinnerSelectionFromRaw(spinnerTimeFormat, R.array.timeFormatRaw, mTimeFormat, 0);
            mDateFormat = setSpinnerSelectionFromRaw(spinnerDateFormat, R.array.dateFormatRaw, mDateFormat, 0);
            mSearchDays = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerSearchDays, R.array.searchDaysRaw, Integer.toString(mSearchDays), 2));
            mAppMmsSms = setSpinnerSelectionFromRaw(spinnerMmsSmsApp, R.array.smsAppRaw, mAppMmsSms, 0);
            mAppGmail = setSpinnerSelectionFromRaw(spinnerGmailApp, R.array.gmailAppRaw, mAppGmail, 0);
            mGmailArchive = setSpinnerSelectionFromRaw(spinnerGmailArchive, R.array.gmailArchiveRaw, mGmailArchive, 0);
            mAppFacebook = setSpinnerSelectionFromRaw(spinnerFacebookApp, R.array.facebookAppRaw, mAppFacebook, 0);
            mAppTwitter = setSpinnerSelectionFromRaw(spinnerTwitterApp, R.array.twitterAppRaw, mAppTwitter, 0);
            // The web style lives in PrefsFacebook rather than in the widget row, so it is read
            // from there; onItemSelected later compares against the same preference.
            mFacebookWebStyle = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerFacebookWebStyle, R.array.facebookFacebookWebStyleRaw, Integer.toString(new PrefsFacebook(this).getWebStyle()), 0));
            mEmailProvider = setSpinnerSelectionFromRaw(spinnerEmailProvider, R.array.emailProviderRaw, mEmailProvider, 0);
            mTextSize = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerTextSize, R.array.textSizeRaw, Integer.toString(mTextSize), 0));
            // Index 1 is used when the limit is not found in messageCountLimitRaw.
            mMessageCountLimit = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerMessageCountLimit, R.array.messageCountLimitRaw, Integer.toString(mMessageCountLimit), 1));
            mPollingStartTime = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerPollingStartTime, R.array.pollingTimeRaw, Integer.toString(mPollingStartTime), 0));
            mPollingEndTime = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerPollingEndTime, R.array.pollingTimeRaw, Integer.toString(mPollingEndTime), 0));
            mListMessageViewType = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerListMessageViewType, R.array.listMessageViewTypeRaw, Integer.toString(mListMessageViewType), 0));
            mQuickFilterMode = Integer.parseInt(setSpinnerSelectionFromRaw(spinnerQuickFilter, R.array.quickFilterRaw, Integer.toString(mQuickFilterMode), 0));

            String oldTextColor = mTextColor;
            // The returned raw value is not stored, so a color that is not listed keeps its value
            // in mTextColor while the spinner falls back to index 0.
            setSpinnerSelectionFromRaw(spinnerTextColor, R.array.textColorRaw, mTextColor, 0);
            if(!oldTextColor.equals(mTextColor) && oldTextColor != null && ! oldTextColor.equals(""))
            {
                // keep a custom color that is not part of the dropdown list
                mTextColor = oldTextColor;
            }

            // selection checkbox
            mChbxEnableGmail.setChecked((mEnableGmail == 1));
            mChbxEnableEmail.setChecked((mEnableEmail == 1));
            mChbxEnableSms.setChecked((mEnableSms == 1));
            mChbxEnableMms.setChecked((mEnableMms == 1));
            mChbxEnableCalls.setChecked((mEnableCalls == 1));
            mChbxShowCallsIncoming.setChecked((mShowCallsIncoming == 1));
            mChbxShowCallsOutgoing.setChecked((mShowCallsOutgoing == 1));
            mChbxShowCallsMissed.setChecked((mShowCallsMissed == 1));
            mChbxShowContactPicture.setChecked((mShowContactPicture == 1));
            mChbxShowDeleteButton.setChecked((mShowDeleteButton == 1));
            mChbxShowReplyButton.setChecked((mShowReplyButton == 1));
            mChbxShowMarkButton.setChecked((mShowMarkButton == 1));
            mChbxRemoveBlankLines.setChecked((mEnableRemoveBlankLines == 1));
            mChbxShowMsgDate.setChecked((mShowMsgDate == 1));
            mChbxShowOnlyUnread.setChecked((mShowOnlyUnread == 1));
            mChbxShowOnlyLastMessageFromEachUser.setChecked((mShowOnlyLastMessageFromEachUser == 1));
            mChbxEnableFacebook.setChecked((mEnableFacebook == 1));
            mChbxInternalViewer.setChecked((mUseInternalViewer == 1));
            mChbxEnableTwitter.setChecked((mEnableTwitter == 1));
            mChbxEnableWidgetNotif.setChecked((mEnableWidgetNotif == 1));
            mChbxEnableNotifVibrate1.setChecked((mEnableOnNotificationVibrate1 == 1));
            mChbxEnableNotifVibrate2.setChecked((mEnableOnNotificationVibrate2 == 1));
            // This and the other preference-backed boxes read shared preferences rather than the
            // widget row, so they show the same state for every widget.
            mChbxDisableGmailObserver.setChecked(mPrefs.getDisableGmailObserver());
            mChbxInternalViewerAutoMarkAsRead.setChecked((mInternalViewerMarkAsRead == 1));
            mChbxListViewPageScroll.setChecked((mListViewPageScroll == 1));
            mChbxShouldConfirmImportantAction.setChecked((mShouldConfirmImportantAction == 1));
            mChbxInactivityToFirst.setChecked((mInactivityToFirst == 1));
            mChbxSmsUseInternalWriter.setChecked((mSmsUseInternalWriter == 1));
            mChbxSmsDirectConvOpening.setChecked((mSmsDirectConvOpening == 1));
            // Checked for any non-zero shift, including a negative one.
            mChbxSmsTimestampFix.setChecked((mMmsSmsTimestampFix != 0));

            // Twitter content switches come from Application.mPrefs and are committed by
            // saveConfiguration.
            mChbxTwShowTweets.setChecked(Application.mPrefs.getShowTweets());
            mChbxTwShowRetweets.setChecked(Application.mPrefs.getShowRetweets());
            mChbxTwShowMentions.setChecked(Application.mPrefs.getShowMentions());
            mChbxTwShowDm.setChecked(Application.mPrefs.getShowDm());

            mChbxForceInForeground.setChecked(mPrefs.getForceInForeground());
            mChbxForceSmallWidget.setChecked(mForceSmallWidget == 1);

            // Facebook content switches come from PrefsFacebook, which onClick commits right away
            // on each change.
            mChbxFBShowFeedElemWithoutMess.setChecked(fbPrefs.isShowFeedElemFromApps());
            mChbxFBRetrieveNewsFeed.setChecked(fbPrefs.isRetrieveNewsFeed());
            mChbxFBRetrieveWallPosts.setChecked(fbPrefs.isRetrieveWallPosts());
            mChbxFBRetrieveInbox.setChecked(fbPrefs.isRetrieveInbox());
            mChbxFBRetrieveNotifications.setChecked(fbPrefs.isRetrieveNotifications());

            mChbxForceFacebookFullLogin.setChecked(mPrefs.getForceFullFacebookLogin());

            ////////////////////////////////
            // update the text boxes
            ////////////////////////////////
            mTextGmailAddress1 = (EditText) findViewById(R.id.conf_gmail_address1);
            // The static text boxes are assigned here, which is what receiveGmailAccounts relies
            // on.
            mTextGmailAddress1.setText(mGmailAddress1);
            mTextGmailAddress2 = (EditText) findViewById(R.id.conf_gmail_address2);
            mTextGmailAddress2.setText(mGmailAddress2);
            mTextGmailAddress3 = (EditText) findViewById(R.id.conf_gmail_address3);
            mTextGmailAddress3.setText(mGmailAddress3);


            // Only the codes "1", "2" and "4" map to a provider type here. Any other code leaves
            // mEmailProviderType null, initEmailAccountList then returns false, and the account
            // spinners stay empty.
            if (mEmailProvider.equals("1"))
            {
                mEmailProviderType = EmailProvider.K9_FP;
                if (mEnableEmail == 1)
                {
                    // With email on and the K9_FP type, a failed version check shows a warning
                    // panel.
                    boolean isVersionOk = K9FPProps.checkK9Version(this);
                    if (!isVersionOk)
                    {
                        K9FPProps.showWarningPanelK9(this);
                    }
                }

            }
            else if (mEmailProvider.equals("2"))
            {
                mEmailProviderType = EmailProvider.EMAIL_CONNECTOR;
            }
            else if (mEmailProvider.equals("4"))
            {
                mEmailProviderType = EmailProvider.AQUA_MAIL;
            }

            // Email setup runs only when email is enabled. It checks that the provider's package
            // is present and holds its read permission, then fills the three account spinners.
            if (mEnableEmail == 1)
            {
                boolean appPresent = false;
                boolean autoSelect = false;
                
                // When reconfiguring, a null stored address makes the condition throw, and the
                // catch then leaves autoSelect false.
                try
                {
                	// if we're reconfiguring the widget, and it's configured, let him choose his own accounts
                	// else load default account
                	if(!(widgetReconfiguration && (!mEmailAddress1.equals("") || !mEmailAddress2.equals("") || !mEmailAddress3.equals(""))))
                	{
                		autoSelect = true;
                	}
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
                

                // Starting at PERMISSION_DENIED, a provider type not handled below
                // never counts as granted. appPresent also stays false for it, so no permission
                // alert is shown either.
                int perm = PackageManager.PERMISSION_DENIED;
                if (mEmailProviderType == EmailProvider.K9_FP)
                {
                    appPresent = isApplicationInstalled("org.elvivio.k9ForPureWidget");
                    perm = checkCallingOrSelfPermission("org.elvivio.k9ForPureWidget.permission.READ_MESSAGES");
                }
                else if (mEmailProviderType == EmailProvider.EMAIL_CONNECTOR)
                {
                    appPresent = isApplicationInstalled("org.elvivio.emailConnector");
                    perm = checkCallingOrSelfPermission("org.elvivio.emailForPureWidget.permission.READ_MESSAGES");
                }
                else if (mEmailProviderType == EmailProvider.ENHANCED_EMAIL)
                {
                    appPresent = isApplicationInstalled("com.qs.enhancedemail");
                    perm = checkCallingOrSelfPermission("com.qs.enhancedemail.permission.ACCESS_PROVIDER");
                }
                else if (mEmailProviderType == EmailProvider.AQUA_MAIL)
                {
                    appPresent = isApplicationInstalled("org.kman.AquaMail");
                    perm = checkCallingOrSelfPermission("org.kman.AquaMail.datax.READ_MESSAGES");
                }

                // A present package without its permission gets an alert but stays enabled; an
                // absent package turns email off just below.
                if (appPresent)
                {
                    if (perm != PackageManager.PERMISSION_GRANTED)
                    {
                        displayAlertTaskPermission();
                    }
                }

                if (!appPresent)
                {
                    mEnableEmail = 0;
                }

                // The account list is fetched even if email was just turned off, and the spinners
                // are filled whenever the provider type is one that initEmailAccountList handles.
                boolean ret = initEmailAccountList(mEmailProviderType);

                if (ret)
                {
                    // Spinner n (0, 1 or 2) passes n as the account number, so auto-selection puts
                    // the n-th listed account in the n-th spinner when that account is marked for
                    // it.
                    initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount1, mEmailAddressUuid1, mEmailAddress1, spinnerEmailAccount1, autoSelect, 0);
                    initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount2, mEmailAddressUuid2, mEmailAddress2, spinnerEmailAccount2, autoSelect, 1);
                    initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount3, mEmailAddressUuid3, mEmailAddress3, spinnerEmailAccount3, autoSelect, 2);
                }
            }

            // Each time the screen opens, a dialog is shown if UpdateService reports that it ran
            // low on memory.
            if (UpdateService.getLMMemStatus() != null && UpdateService.getLMMemStatus().wasOnLowMemory())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.common_warning);
                builder.setMessage(R.string.conf_low_memory);
                builder.setPositiveButton(R.string.common_ok, null);
                builder.show();
            }

            // The launcher icon counts as hidden when the InfoActivity component is disabled;
            // onClick toggles that same component.
            final ComponentName receiver = new ComponentName(getApplicationContext(), InfoActivity.class);
            final PackageManager pm = getPackageManager();
            mChbxHideLauncherIcon.setChecked(pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            findViewById(R.id.conf_btn_hide_widgets_sizes).setOnClickListener(this);

            findViewById(R.id.conf_btn_email_connector).setOnClickListener(this);

            // Runs after the address boxes have their text, since it tests the first box; it runs
            // again further down, before the status texts.
            disabledGmailProviderIfProtected();

            initImportExportButton();

            // LIST widgets also hide the text size control.
            if (mWidgetType == WidgetTypeGetter.eWidgetType.LIST)
            {
                spinnerTextSize.setVisibility(View.GONE);
                findViewById(R.id.conf_tv_text_size).setVisibility(View.GONE);
            }

            // The help screen opens automatically until PrefsHasReadInfoPanel records that it was
            // read; a failed start shows a toast instead.
            if (!new PrefsHasReadInfoPanel(this).getHasReadInfoPanel())
            {
                try
                {
                    Intent helpIntent = new Intent(this, HelpActivity.class);
                    startActivity(helpIntent);
                }
                catch(Exception e)
                {
                    Toast.makeText(this, R.string.widget_toast_error_activity, Toast.LENGTH_LONG).show();
                }
            }

            // The changes panel is shown once: the flag is cleared and committed right after.
            if (mPrefs.getShouldShowRevisionPanel())
            {
                new AlertDialog.Builder(this).setTitle(R.string.common_evolutions).setMessage(getString(R.string.evo_v2260)).setPositiveButton(getString(R.string.common_ok), null).show();

                mPrefs.setShouldShowRevisionPanel(false);
                mPrefs.commit();
            }

            // check if last version installed
            if (mEmailProvider.equals("2"))
            {
                // With provider code "2", an installed but outdated connector offers to open the
                // installer, whose result refreshes the account spinners in onActivityResult.
                if (ConnectorInstallerActivity.isInstalled(this))
                {
                    if (ConnectorInstallerActivity.isLastVersionInstalled(this))
                    {
                        Log.d(TAG, "last version of email connector is installed");
                    }
                    else
                    {
                        Log.d(TAG, "last version of email connector is NOT installed");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.common_evolutions).setMessage(getString(R.string.warning_email_connector_last_version));
                        builder.setNegativeButton(R.string.common_cancel, null);
                        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Intent eciIntent = new Intent(ConfigureActivity.this, ConnectorInstallerActivity.class);
                                startActivityForResult(eciIntent, REQUEST_CODE_CONF_EMAIL_CONNECTOR);
                            }

                        });
                        builder.show();
                    }
                }
                else
                {
                    Log.d(TAG, "email connector NOT installed");
                }
            }

            disabledGmailProviderIfProtected();
            // The status texts reflect the fields after all the checks above, so a provider turned
            // off by a check shows as disabled; SMS and MMS share one status.
            setProviderStatus(R.id.conf_gmail_status, mEnableGmail == 1);
            setProviderStatus(R.id.conf_email_status, mEnableEmail == 1);
            setProviderStatus(R.id.conf_mms_sms_status, mEnableMms == 1 || mEnableSms == 1);
            setProviderStatus(R.id.conf_calls_status, mEnableCalls == 1);
            setProviderStatus(R.id.conf_facebook_status, mEnableFacebook == 1);
            setProviderStatus(R.id.conf_twitter_status, mEnableTwitter == 1);
        }
    }

    /**
     * Two-argument form; it offers no market search button.
     */
    private boolean checkApplicationPresence(String configString, String packageName)
    {
        return checkApplicationPresence(configString, packageName, false, false);
    }

    /**
     * Returns whether the package is installed and shows a warning dialog when it is not; a name
     * without a dot counts as no package and returns false without a dialog. When no launch intent
     * exists, getApplicationEnabledSetting throws for an unknown package, and that exception is
     * what marks the package missing.
     */
    @SuppressWarnings("deprecation")
    private boolean checkApplicationPresence(String configString, String packageName, boolean searchOnMarket, boolean taskProviderInstall)
    {
        Intent pppPresence = null;
        boolean isInstalled = true;
        if (packageName.contains("."))
        {
            try
            {
                pppPresence = getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
            }
            catch (Exception e1)
            {
                isInstalled = false;
            }

            // A package without a launcher activity can still be installed, so a missing launch
            // intent alone does not fail the check.
            if (pppPresence == null)
            {
                try
                {
                    getApplication().getPackageManager().getApplicationEnabledSetting(packageName);
                }
                catch (Exception e1)
                {
                    isInstalled = false;
                }
            }

            if (!isInstalled)
            {
                String messageText = String.format(getString(R.string.conf_warning_application_selected), configString);

                AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.common_warning).setMessage(messageText).setPositiveButton(getString(R.string.common_ignore), null);

                // The optional button opens a market search for the package name.
                if (searchOnMarket)
                {
                    DialogInterface.OnClickListener search = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://market.android.com/search?q=pname:" + packageName));
                            startActivity(intent);
                        }
                    };
                    alert.setNegativeButton(R.string.conf_search_application_market, search);
                }

                alert.show();
            }
        }
        else
        {
            isInstalled = false;
        }

        return isInstalled;
    }
    
    /**
     * Checks whether the Gmail content provider for the first address can be read; if not, it
     * shows a warning and turns Gmail off, overriding the checkbox. An empty first text box skips
     * the check. The field mGmailAddress1, not the typed text, selects the GmailLabels instance.
     */
    private void disabledGmailProviderIfProtected()
    {
        if(!mTextGmailAddress1.getText().toString().equals(""))
        {
		    // reset drops cached state so the accessibility test below queries the provider again.
		    GmailLabels.getInstance(getContentResolver(), mGmailAddress1).reset();
	        mGmailProviderOk = GmailLabels.getInstance(getContentResolver(), mGmailAddress1).isContentProviderAccessible();
	
	        if(!mGmailProviderOk)
	        {
	            findViewById(R.id.conf_warning_gmail_provider).setVisibility(View.VISIBLE);
	            mChbxEnableGmail.setChecked(false);
	            mEnableGmail = 0;
	        }
        }
    }

    /**
     * Result of the last Gmail provider check; it starts true, so an unchecked state counts as
     * accessible.
     */
    private boolean mGmailProviderOk = true;

    /**
     * Shows the enabled or disabled string in the given status view.
     */
    private void setProviderStatus(int confStatus, boolean enabled)
    {
        TextView tvStatus = (TextView) findViewById(confStatus);

        if (enabled)
        {
            tvStatus.setText(getString(R.string.common_enabled));
        }
        else
        {
            tvStatus.setText(getString(R.string.common_disabled));
        }
    }

    /**
     * Fetches the account list for the provider type into mEmailAccountsList. Returns false for
     * null or an unhandled type, leaving the previous list in place, and true otherwise, whatever
     * the fetched list holds.
     */
    private boolean initEmailAccountList(EmailProvider ep)
    {
        boolean result = false;

        if (ep != null)
        {
            if (ep.equals(EmailProvider.K9_FP))
            {
                mEmailAccountsList = K9FP.getEmailAccounts(this, ep);
            }
            else if (ep.equals(EmailProvider.EMAIL_CONNECTOR))
            {

                mEmailAccountsList = EmailConnector.getEmailAccounts(this, ep);
            }
            else if (ep.equals(EmailProvider.ENHANCED_EMAIL))
            {
                mEmailAccountsList = EnhancedEmail.getEmailAccounts(this, ep);
            }
            else if (ep.equals(EmailProvider.AQUA_MAIL))
            {
                mEmailAccountsList = AquaProvider.getEmailAccounts(this, ep);
            }
            else
            {
                return result;
            }

            result = true;
        }

        return result;
    }

    /**
     * Fills one account spinner with the account titles plus a trailing "--- none ---" entry, and
     * selects one entry. selectionIndex starts at the list size, which becomes the index of the
     * none entry once it is added, so with 2 accounts the titles take 0 and 1 and none is 2.
     * Returns true when at least one account was listed.
     */
    private boolean initEmailAccountSpinner(ArrayList<EmailAccount> emailAccounts, ArrayAdapter<CharSequence> adapter, String emailAddressUuid, String emailAddress, Spinner spinner, boolean autoSelect, int emailAccountNumber)
    {
        boolean isStatusOk = false;
        int selectionIndex = emailAccounts.size();

        adapter.clear();

        if (emailAccounts.size() > 0)
        {
            adapter.clear();
            for (int i = 0; i < emailAccounts.size(); i++)
            {
                EmailAccount account = emailAccounts.get(i);
                String accountTitle;

                // The title is the description when present, otherwise the address; onItemSelected
                // later matches the chosen title only against descriptions.
                if (account.getDescription() != null)
                {
                    accountTitle = (account.getDescription());
                }
                else
                {
                    accountTitle = (account.getEmail());
                }

                adapter.add(accountTitle);

                // When autoSelect holds and the account is marked for it, the account is chosen
                // only for the spinner whose number equals its index; otherwise the stored uuid
                // decides, or the address for an account without a uuid. A later match overrides
                // an earlier one.
                if(autoSelect && account.isAutoSelect())
                {
                    if(emailAccountNumber == i)
                    {
                        selectionIndex = i;
                    }
                }
                else
                {
                    if (account.getUuid() != null)
                    {
                        if ((account.getUuid()).equals(emailAddressUuid))
                        {
                            selectionIndex = i;
                        }
                    }
                    else
                    {
                        // accounts without uuid are matched by address
                        if ((account.getEmail()).equals(emailAddress))
                        {
                            selectionIndex = i;
                        }
                    }
                }

                isStatusOk = true;
            }
        }

        adapter.add("--- none ---");

        // The adapter holds every entry by now, including the none entry, so any index computed
        // above is valid.
        spinner.setSelection(selectionIndex);

        adapter.notifyDataSetChanged();

        return isStatusOk;
    }

    /**
     * Color picker callback; only the text color button is handled. The int is stored as its
     * decimal string, so opaque red 0xFFFF0000 becomes "-65536".
     */
    @Override
    public void onClick(Object tag, int color)
    {
        Log.d(TAG, "color seleted = " + color);

        if (tag.equals(R.id.conf_button_text_color))
        {
            mTextColor = Integer.toString(color);
        }
    }

    /**
     * Central click handler for every control registered in onCreate. Section headers fold their
     * detail layouts, enable boxes update a field and the matching status text, and some cases
     * write shared preferences directly instead of fields.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.conf_gmail:
                LinearLayout conf_gmail = (LinearLayout) findViewById(R.id.conf_gmail_layout);
                // Header rows fold and unfold their section on each tap.
                conf_gmail.setVisibility(conf_gmail.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.conf_gmail_enable:
                mEnableGmail = getEnableStatus((CheckBox) v);
                // An enabled Gmail is checked again against its content provider and may be
                // switched back off before the status text is set.
                disabledGmailProviderIfProtected();
                setProviderStatus(R.id.conf_gmail_status, mEnableGmail == 1);
                break;

            case R.id.conf_email:
                LinearLayout conf_email = (LinearLayout) findViewById(R.id.conf_email_layout);
                conf_email.setVisibility(conf_email.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.conf_tv_show_infos:
                Intent intent = new Intent();
                intent.setClass(this, HelpActivity.class);
                this.startActivity(intent);
                break;

            case R.id.conf_email_enable:
                mEnableEmail = getEnableStatus((CheckBox) v);

                // The titles now shown are copied into the address fields before the spinners are
                // rebuilt, so initEmailAccountSpinner can try to select them again.
                mEmailAddress1 = (String) spinnerEmailAccount1.getSelectedItem();
                mEmailAddress2 = (String) spinnerEmailAccount2.getSelectedItem();
                mEmailAddress3 = (String) spinnerEmailAccount3.getSelectedItem();

                boolean isStatusOk = true;
                if (mEnableEmail == 1)
                {
                    if (mEmailProviderType == EmailProvider.K9_FP)
                    {
                        checkApplicationPresence("K9 For Pure", "org.elvivio.k9ForPureWidget", true);

                        boolean isVersionOk = K9FPProps.checkK9Version(this);
                        if (!isVersionOk)
                        {
                            K9FPProps.showWarningPanelK9(this);
                        }
                    }
                    else if (mEmailProviderType == EmailProvider.EMAIL_CONNECTOR)
                    {
                        boolean appPresent = isApplicationInstalled("org.elvivio.emailConnector");
                        if (!appPresent)
                        {
                            showEmailConnectorInstallProposal();
                        }
                    }
                    else if (mEmailProviderType == EmailProvider.ENHANCED_EMAIL)
                    {
                        boolean appPresent = isApplicationInstalled("com.qs.enhancedemail");
                        if (!appPresent)
                        {
                            showEmailConnectorInstallProposal();
                        }
                    }
                    else if (mEmailProviderType == EmailProvider.AQUA_MAIL)
                    {
                        isApplicationInstalled("org.kman.AquaMail");
                    }

                    // The same package and permission test as in onCreate: a missing permission
                    // shows an alert, and a missing package turns email off.
                    boolean appPresent = false;
                    int perm = PackageManager.PERMISSION_DENIED;
                    if (mEmailProviderType == EmailProvider.K9_FP)
                    {
                        appPresent = isApplicationInstalled("org.elvivio.k9ForPureWidget");
                        perm = checkCallingOrSelfPermission("org.elvivio.k9ForPureWidget.permission.READ_MESSAGES");
                    }
                    else if (mEmailProviderType == EmailProvider.EMAIL_CONNECTOR)
                    {
                        appPresent = isApplicationInstalled("org.elvivio.emailConnector");
                        perm = checkCallingOrSelfPermission("org.elvivio.emailForPureWidget.permission.READ_MESSAGES");
                    }
                    else if (mEmailProviderType == EmailProvider.ENHANCED_EMAIL)
                    {
                        appPresent = isApplicationInstalled("com.qs.enhancedemail");
                        perm = checkCallingOrSelfPermission("com.qs.enhancedemail.permission.ACCESS_PROVIDER");
                    }
                    else if (mEmailProviderType == EmailProvider.AQUA_MAIL)
                    {
                        appPresent = isApplicationInstalled("org.kman.AquaMail");
                        perm = checkCallingOrSelfPermission("org.kman.AquaMail.datax.READ_MESSAGES");
                    }

                    // alert the user if the app is present but the permission was not granted
                    if (appPresent)
                    {
                        if (perm != PackageManager.PERMISSION_GRANTED)
                        {
                            displayAlertTaskPermission();
                        }
                    }

                    if (!appPresent)
                    {
                        mEnableEmail = 0;
                    }

                    isStatusOk = initEmailAccountList(mEmailProviderType);

                    if (isStatusOk)
                    {
                        // autoSelect is always true here, unlike in onCreate, where a reconfigured
                        // widget with stored addresses keeps its choices.
                        initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount1, mEmailAddressUuid1, mEmailAddress1, spinnerEmailAccount1, true, 0);
                        initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount2, mEmailAddressUuid2, mEmailAddress2, spinnerEmailAccount2, true, 1);
                        initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount3, mEmailAddressUuid3, mEmailAddress3, spinnerEmailAccount3, true, 2);
                    }
                }

                // When the account lookup returns false, the box is unchecked and email turned
                // off.
                if (!isStatusOk)
                {
                    mEnableEmail = 0;
                    mChbxEnableEmail.setChecked(false);
                }

                setProviderStatus(R.id.conf_email_status, mEnableEmail == 1);
                break;

            case R.id.conf_mms_sms:
                LinearLayout conf_sms = (LinearLayout) findViewById(R.id.conf_mms_sms_layout);
                conf_sms.setVisibility(conf_sms.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.conf_sms_enable:
                mEnableSms = getEnableStatus((CheckBox) v);
                // SMS and MMS share one status line, shown as enabled when either is on.
                setProviderStatus(R.id.conf_mms_sms_status, mEnableMms == 1 || mEnableSms == 1);
                break;
            case R.id.conf_mms_enable:
                mEnableMms = getEnableStatus((CheckBox) v);
                setProviderStatus(R.id.conf_mms_sms_status, mEnableMms == 1 || mEnableSms == 1);
                break;

            case R.id.conf_sms_use_internal_writer:
                mSmsUseInternalWriter = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_mms_sms_direct_conv_opening:
                mSmsDirectConvOpening = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_mms_sms_timestamp_fix:
                // Enabling asks for the shift in hours; disabling sets it back to 0 at once.
                final boolean enable = (getEnableStatus((CheckBox) v) == 1) ? true : false;

                if (enable)
                {
                    // The dialog's value is in hours and becomes milliseconds: 2 gives 2 * 3600000
                    // = 7200000, and -1 gives -3600000. A text that is not an int keeps the value, as Cancel does.
                    final EditText input = new EditText(this);

                    new AlertDialog.Builder(this).setTitle(R.string.conf_mms_sms_timestamp_fix).setMessage(getString(R.string.conf_mms_sms_timestamp_fix_value)).setView(input)

                            .setNegativeButton(getString(R.string.common_cancel), null)

                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // value is entered in hours
                                    try
                                    {
                                        // The L suffix makes the product a long, so large hour
                                        // values do not overflow an int.
                                        mMmsSmsTimestampFix = (Integer.parseInt(input.getText().toString())) * 3600000L;
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            })

                            .show();
                }
                else
                {
                    mMmsSmsTimestampFix = 0;
                }

                break;

            case R.id.conf_calls:
                LinearLayout conf_calls = (LinearLayout) findViewById(R.id.conf_calls_layout);
                conf_calls.setVisibility(conf_calls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.conf_calls_enable:
                mEnableCalls = getEnableStatus((CheckBox) v);
                setProviderStatus(R.id.conf_calls_status, mEnableCalls == 1);
                break;

            case R.id.conf_show_calls_outgoing:
                mShowCallsOutgoing = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_calls_incoming:
                mShowCallsIncoming = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_calls_missed:
                mShowCallsMissed = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_facebook:
                LinearLayout conf_facebook = (LinearLayout) findViewById(R.id.conf_facebook_layout);
                conf_facebook.setVisibility(conf_facebook.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.conf_facebook_enable:
                mEnableFacebook = getEnableStatus((CheckBox) v);
                // Enabling starts a Facebook login unless an active session is already open or
                // opening; disabling offers to delete data.
                if (mEnableFacebook == 1)
                {
                    // Adds developer error logging in the Facebook SDK.
                    Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);

                    // start Facebook Login
                    Session session = Session.getActiveSession();

                    // A new login starts only from a missing, closed, failed or just-created
                    // session; an opened or opening session is left as it is.
                    if (session == null || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED) || session.getState().equals(SessionState.CREATED))
                    {
                        // A cached token is tried first, then a fresh session.
                        session = Session.openActiveSessionFromCache(this);

                        if (session == null) session = new Session(this);

                        Session.setActiveSession(session);

                        // A session that is neither opened nor closed is opened for reading with
                        // the permissions listed here; its activity result returns through
                        // REQUEST_CODE_CONF_FB_LOGGING and its state changes through
                        // statusCallback.
                        if (!session.isOpened() && !session.isClosed())
                        {
                            isFacebookLoggingInProgress = true;
                            Session.OpenRequest openReq = new Session.OpenRequest(this);
                            openReq.setRequestCode(REQUEST_CODE_CONF_FB_LOGGING);
                            openReq.setCallback(statusCallback);
                            openReq.setPermissions(Arrays.asList("read_stream", "read_mailbox", "user_posts"));
                            session.openForRead(openReq);
                        }
                        else
                        {
                            Session.openActiveSession(this, true, statusCallback);
                        }
                    }
                }
                else
                {
                    // The dialog shown on disabling maps the positive "no" button to
                    // deleteMessages and the negative "yes" button to deleteAll.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.common_warning).setMessage(R.string.conf_delete_settings);

                    DialogInterface.OnClickListener deleteAll = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // remove from local db instance
                            FacebookMessagesLister fml = new FacebookMessagesLister();
                            // Both choices clear stored and listed Facebook messages; deleteAll
                            // also drops the saved token and closes the session with its token
                            // data.
                            fml.clearDatabase(ConfigureActivity.this);
                            fml.clearList(ConfigureActivity.this);

                            PrefsFacebook fbPrefs = new PrefsFacebook(ConfigureActivity.this);
                            fbPrefs.setToken(null);
                            fbPrefs.commit();

                            // logout
                            try
                            {
                                Session session = Session.getActiveSession();
                                if (session != null)
                                {
                                    if (!session.isClosed())
                                    {
                                        session.closeAndClearTokenInformation();
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                    };

                    DialogInterface.OnClickListener deleteMessages = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            FacebookMessagesLister fml = new FacebookMessagesLister();
                            fml.clearDatabase(ConfigureActivity.this);
                            fml.clearList(ConfigureActivity.this);
                        }
                    };

                    alert.setPositiveButton(R.string.common_no, deleteMessages);
                    alert.setNegativeButton(R.string.common_yes, deleteAll);
                    alert.show();
                }

                // The status text shows the requested state at once, before the asynchronous login
                // finishes.
                setProviderStatus(R.id.conf_facebook_status, mEnableFacebook == 1);
                break;
            case R.id.conf_facebook_show_fewm:
                // Each Facebook content switch is committed to PrefsFacebook at once; turning one
                // off also deletes that subtype's stored messages for this widget and clears the
                // Facebook list.
                boolean checked = (getEnableStatus((CheckBox) v) == 1) ? true : false;
                PrefsFacebook fbPrefs = new PrefsFacebook(this);
                fbPrefs.setShowFeedElemFromApps(checked);
                fbPrefs.commit();

                if (!checked)
                {
                    MessagesListerDb.removeMsgFromType(this, mAppWidgetId, Message.MsgType.FACEBOOK, Message.MsgSubType.FACEBOOK_FEED);
                    MessagesListerDb.removeMsgFromType(this, mAppWidgetId, Message.MsgType.FACEBOOK, Message.MsgSubType.FACEBOOK_WALL);
                    new FacebookMessagesLister().clearList(this);
                }
                break;
            case R.id.conf_facebook_show_news_feed:
                checked = (getEnableStatus((CheckBox) v) == 1) ? true : false;
                fbPrefs = new PrefsFacebook(this);
                fbPrefs.setRetrieveNewsFeed(checked);
                fbPrefs.commit();
                if (!checked)
                {
                    MessagesListerDb.removeMsgFromType(this, mAppWidgetId, Message.MsgType.FACEBOOK, Message.MsgSubType.FACEBOOK_FEED);
                    new FacebookMessagesLister().clearList(this);
                }
                break;
            case R.id.conf_facebook_show_wall_posts:
                checked = (getEnableStatus((CheckBox) v) == 1) ? true : false;
                fbPrefs = new PrefsFacebook(this);
                fbPrefs.setRetrieveWallPosts(checked);
                fbPrefs.commit();
                if (!checked)
                {
                    MessagesListerDb.removeMsgFromType(this, mAppWidgetId, Message.MsgType.FACEBOOK, Message.MsgSubType.FACEBOOK_WALL);
                    new FacebookMessagesLister().clearList(this);
                }
                break;
            case R.id.conf_facebook_show_inbox:
                checked = (getEnableStatus((CheckBox) v) == 1) ? true : false;
                fbPrefs = new PrefsFacebook(this);
                fbPrefs.setRetrieveInbox(checked);
                fbPrefs.commit();
                if (!checked)
                {
                    MessagesListerDb.removeMsgFromType(this, mAppWidgetId, Message.MsgType.FACEBOOK, Message.MsgSubType.FACEBOOK_INBOX);
                    new FacebookMessagesLister().clearList(this);
                }
                break;
            case R.id.conf_facebook_show_notifications:
                checked = (getEnableStatus((CheckBox) v) == 1) ? true : false;
                fbPrefs = new PrefsFacebook(this);
                fbPrefs.setRetrieveNotifications(checked);
                fbPrefs.commit();
                if (!checked)
                {
                    MessagesListerDb.removeMsgFromType(this, mAppWidgetId, Message.MsgType.FACEBOOK, Message.MsgSubType.FACEBOOK_NOTIFICATION);
                    new FacebookMessagesLister().clearList(this);
                }
                break;

            case R.id.conf_twitter:
                LinearLayout conf_twitter = (LinearLayout) findViewById(R.id.conf_twitter_layout);
                conf_twitter.setVisibility(conf_twitter.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            case R.id.conf_twitter_enable:
                mEnableTwitter = getEnableStatus((CheckBox) v);
                if (mEnableTwitter == 1)
                {
                    // The login activity opens only when both token and secret are empty;
                    // otherwise, enabling reuses the stored credentials.
                    if (twitterApp != null && Application.mPrefs != null && Application.mPrefs.getToken().equals("") && Application.mPrefs.getTokenSecret().equals(""))
                    {
                        Intent confTwitterIntent = new Intent(this, TwitterLoginActivity.class);
                        startActivityForResult(confTwitterIntent, REQUEST_CODE_CONF_TWITTER);
                    }
                }
                else
                {
                    // Disabling asks whether to delete data. deleteAll clears the Twitter
                    // database, resets its preferences and clears the list, while deleteMessages
                    // keeps the preferences.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.common_warning).setMessage(R.string.conf_delete_settings).setPositiveButton(getString(R.string.common_no), null);

                    DialogInterface.OnClickListener deleteAll = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Application.mDb.clearData();
                            Application.mPrefs.reset();
                            new TwitterMessagesLister().clearList(ConfigureActivity.this);
                        }
                    };

                    DialogInterface.OnClickListener deleteMessages = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Application.mDb.clearData();
                            new TwitterMessagesLister().clearList(ConfigureActivity.this);
                        }
                    };

                    // These calls set the mapping the dialog uses: positive "no" runs
                    // deleteMessages and negative "yes" runs deleteAll.
                    alert.setPositiveButton(R.string.common_no, deleteMessages);
                    alert.setNegativeButton(R.string.common_yes, deleteAll);
                    alert.show();
                }
                setProviderStatus(R.id.conf_twitter_status, mEnableTwitter == 1);
                break;

            case R.id.conf_tw_show_tweets:
                // The Twitter switches are written to Application.mPrefs now and committed in
                // saveConfiguration.
                Application.mPrefs.setShowTweets((getEnableStatus((CheckBox) v) == 1) ? true : false);
                break;
            case R.id.conf_tw_show_retweets:
                Application.mPrefs.setShowRetweets((getEnableStatus((CheckBox) v) == 1) ? true : false);
                break;
            case R.id.conf_tw_show_mentions:
                Application.mPrefs.setShowMentions((getEnableStatus((CheckBox) v) == 1) ? true : false);
                break;
            case R.id.conf_tw_show_dm:
                Application.mPrefs.setShowDm((getEnableStatus((CheckBox) v) == 1) ? true : false);
                break;

            case R.id.conf_show_only_unread:
                mShowOnlyUnread = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_only_last_message_from_each_user:
                mShowOnlyLastMessageFromEachUser = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_use_internal_viewer:
                mUseInternalViewer = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_internal_viewer_provider:
            {
                // The dialog edits the boolean array in place and writes the field only on OK, so
                // Cancel leaves mInternalViewerProvider unchanged.
                providerSel = new ProvidersSelectionManager(mInternalViewerProvider);
                CharSequence[] items = providerSel.getProviderStringsArray(getApplicationContext());
                final boolean[] result = providerSel.getSelectionTab();

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(R.string.conf_select_providers);
                builder1.setMultiChoiceItems(items, result, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        result[which] = isChecked;
                    }
                });

                builder1.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        providerSel.setSelection(result);

                        for (boolean resB : result)
                        {
                            System.out.println("providerSel : resB = " + resB);
                        }

                        mInternalViewerProvider = providerSel.getSelection();
                    }
                });

                AlertDialog alert1 = builder1.create();
                alert1.show();

                break;
            }

            case R.id.conf_internal_viewer_mark_as_read:
                mInternalViewerMarkAsRead = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_enable_widget_notif:
                // After the change, if any other widget has notifications on, a dialog offers to
                // delete the other widgets' rows, to turn their notifications off, or to keep
                // everything.
                mEnableWidgetNotif = getEnableStatus((CheckBox) v);

                // we check if we need to kill old widget config
                if (checkNotificationStatus())
                {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setTitle(R.string.common_warning);
                    builder1.setMessage(R.string.conf_multi_widget_notifications_warning);
                    builder1.setPositiveButton(R.string.conf_multi_widget_notifications_kill, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            killOldWidgetsConfig();
                        }
                    });

                    builder1.setNeutralButton(R.string.conf_multi_widget_notifications_disable, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            disableOtherNotification();
                        }
                    });

                    builder1.setNegativeButton(R.string.conf_multi_widget_notifications_keep, null);
                    builder1.create().show();
                }

                break;

            case R.id.conf_notif_provider_1:
            case R.id.conf_notif_provider_2:
                // The pressed id is captured so the OK handler writes the matching slot.
                final int providerId = v.getId();

                if (providerId == R.id.conf_notif_provider_1)
                {
                    providerSel = new ProvidersSelectionManager(mNotificationProvider1);
                }
                else if (providerId == R.id.conf_notif_provider_2)
                {
                    providerSel = new ProvidersSelectionManager(mNotificationProvider2);
                }

                CharSequence[] items = providerSel.getProviderStringsArray(getApplicationContext());
                final boolean[] result = providerSel.getSelectionTab();

                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(R.string.conf_select_providers);
                builder1.setMultiChoiceItems(items, result, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        result[which] = isChecked;
                    }
                });

                builder1.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        providerSel.setSelection(result);

                        for (boolean resB : result)
                        {
                            System.out.println("providerSel : resB = " + resB);
                        }

                        if (providerId == R.id.conf_notif_provider_1)
                        {
                            mNotificationProvider1 = providerSel.getSelection();
                        }
                        else if (providerId == R.id.conf_notif_provider_2)
                        {
                            mNotificationProvider2 = providerSel.getSelection();
                        }
                    }
                });

                AlertDialog alert1 = builder1.create();
                alert1.show();

                break;

            case R.id.conf_notif_rigntone_1:
            case R.id.conf_notif_rigntone_2:

                final int ringtoneButtonId = v.getId();

                // The picker is asked for notification sounds with a Default entry, with the
                // current URI preselected when one exists; the result arrives in onActivityResult
                // under the slot's request code.
                final Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

                if (ringtoneButtonId == R.id.conf_notif_rigntone_1)
                {
                    if (mNotificationRingtone1 != null)
                    {
                        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mNotificationRingtone1));
                    }

                    startActivityForResult(ringtonePickerIntent, REQUEST_CODE_CONF_SET_RINGTONE_1);
                }
                else if (ringtoneButtonId == R.id.conf_notif_rigntone_2)
                {
                    if (mNotificationRingtone2 != null)
                    {
                        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mNotificationRingtone2));
                    }

                    startActivityForResult(ringtonePickerIntent, REQUEST_CODE_CONF_SET_RINGTONE_2);
                }

                break;

            case R.id.conf_notif_vibrate_1:
                mEnableOnNotificationVibrate1 = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_notif_vibrate_2:
                mEnableOnNotificationVibrate2 = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_list_view_page_scroll:
                mListViewPageScroll = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_inactivity_to_first:
                mInactivityToFirst = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_should_confirm_important_action:
                mShouldConfirmImportantAction = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_messages_date:
                mShowMsgDate = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_contact_picture:
                mShowContactPicture = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_reply_button:
                mShowReplyButton = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_delete_button:
                mShowDeleteButton = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_show_mark_button:
                mShowMarkButton = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_enable_remove_blank_lines:
                mEnableRemoveBlankLines = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_button_text_color:
                // The color dialog starts from the current color, or white when none is stored; a
                // non-numeric stored color throws NumberFormatException.
                int color = Color.WHITE;

                if (!mTextColor.equals(""))
                {
                    color = Integer.parseInt(mTextColor);
                }

                boolean useAlpha = false;

                // No alpha channel is offered, and the button id is the tag that the callback
                // checks.
                ColorDialog colorDiag = new ColorDialog(this, useAlpha, R.id.conf_button_text_color, color, this, R.drawable.color_picker_wheel);
                colorDiag.show();
                break;

            case R.id.conf_disable_gmail_observer:
                // Written to PrefsMain now and committed in saveConfiguration.
                mPrefs.setDisableGmailObserver((getEnableStatus((CheckBox) v) == 1) ? true : false);
                break;

            case R.id.conf_force_small_widget:
                mForceSmallWidget = getEnableStatus((CheckBox) v);
                break;

            case R.id.conf_force_full_facebook_login:
                mPrefs.setForceFullFacebookLogin((getEnableStatus((CheckBox) v) == 1) ? true : false);
                break;

            case R.id.conf_hide_launcher_icon:
                // Disables or enables the InfoActivity component; DONT_KILL_APP keeps the running
                // process alive while the setting changes.
                boolean hide = (getEnableStatus((CheckBox) v) == 1) ? true : false;

                final ComponentName receiver = new ComponentName(getApplicationContext(), InfoActivity.class);
                final PackageManager pm = getPackageManager();

                if (hide)
                {
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                else
                {
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
                break;

            case R.id.conf_force_in_foreground:
                mPrefs.setForceInForeground((getEnableStatus((CheckBox) v) == 1) ? true : false);
                break;

            case R.id.conf_btn_email_connector:
                Intent eciIntent = new Intent(this, ConnectorInstallerActivity.class);
                eciIntent.putExtra(ConnectorInstallerActivity.EXTRA_APP_TO_INSTALL, ConnectorInstallerActivity.EXTRA_APP_TO_INSTALL_EC);
                startActivityForResult(eciIntent, REQUEST_CODE_CONF_EMAIL_CONNECTOR);
                break;

            case R.id.conf_btn_hide_widgets_sizes:
                // get the list of available widgets to be set
                Intent wsh = new Intent(this, WidgetSizeHiderActivity.class);

                // The hider activity receives the class names of all widget classes known to
                // UpdateService as a string list extra.
                ArrayList<String> widgetClassListStr = new ArrayList<String>();

                for (Class c : UpdateService.getWidgetClassList())
                {
                    widgetClassListStr.add(c.getName());
                }

                wsh.putStringArrayListExtra("widgetClassList", widgetClassListStr);
                startActivity(wsh);
                break;

            case R.id.conf_save_and_exit:
                saveAllAndExit();
                break;

            case R.id.conf_skin_download_btn:
                // Saves first, so the skin manager reads the current row through the URIs passed
                // in WidgetProperties.
                saveConfiguration();

                Uri appWidgetUri;
                // A new widget has no intent data, so its row URI is built from CONTENT_URI plus
                // the id; id 17 gives CONTENT_URI/17.
                if (getIntent().getData() != null)
                {
                    appWidgetUri = getIntent().getData();
                }
                else
                {
                    appWidgetUri = Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/" + mAppWidgetId);
                }

                WidgetProperties pwp = new WidgetProperties();
                // The skin manager is given the configuration-end action name; UpdateService is
                // not started here, unlike in saveAllAndExit.
                pwp.setActionBroadcastAtConfigEnd("org.elvivio.pure_messenger.ACTION_CONFIGURATION_END");
                pwp.setBackgroundDefaultResId(SkinWidgetSize.getDefaultBackgroundRessourceFromType(SkinWidgetSize.WidgetSizeType.SIZE_4x2));
                pwp.setMainDbUri(appWidgetUri.toString());
                pwp.setDataTypesDbUri(AppWidgetDatabase.AppWidgets.CONTENT_WIDGET_DATA_TYPES_URI.toString());

                Intent skma = new Intent(this, SkinManagerActivity.class);
                skma.setData(appWidgetUri);
                skma.putExtra("WidgetProperties", pwp);
                skma.putExtra("WidgetSkinManagerProperties", PmeWidgetSkinManagerPropertiesSkm.getInstance());
                startActivity(skma);

                // This activity ends at once, leaving the skin manager in front.
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Offers to open the connector installer; its result refreshes the account spinners in
     * onActivityResult.
     */
    private void showEmailConnectorInstallProposal()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.common_warning).setMessage(R.string.conf_email_connector_warning);

        alert.setNegativeButton(R.string.common_cancel, null);

        // open the connector installer
        alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Intent eciIntent = new Intent(ConfigureActivity.this, ConnectorInstallerActivity.class);
                startActivityForResult(eciIntent, REQUEST_CODE_CONF_EMAIL_CONNECTOR);
            }
        });

        alert.show();
    }

    /**
     * Tells the user that the provider's read permission is missing.
     */
    private void displayAlertTaskPermission()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.conf_warning_task_provider_install_order_title);
        alert.setMessage(getResources().getString(R.string.conf_warning_task_provider_install_order));
        alert.setPositiveButton(R.string.common_ok, null);
        alert.setIcon(R.drawable.ic_dialog_menu_generic);
        alert.show();
    }

    /**
     * True when any other widget's row has notifications enabled. A failed query counts
     * as false.
     */
    private boolean checkNotificationStatus()
    {
        int[] widgetIdList = UpdateService.getWidgetIdList(this);
        Arrays.sort(widgetIdList); // put the list in the right order
        boolean otherWidgetsEnableWidgetNotif = false;

        final ContentResolver resolver = getContentResolver();

        try
        {
            // look at the configuration of the other widgets
            Cursor cursor = resolver.query(AppWidgetDatabase.AppWidgets.CONTENT_URI, null, "_id<>" + mAppWidgetId, null, null);

            // Every other row is visited, and a single row with the value 1 is enough for true.
            while (cursor != null && cursor.moveToNext())
            {
                int widgetId = cursor.getInt(cursor.getColumnIndex("_id"));
                int enableWidgetNotif = cursor.getInt(cursor.getColumnIndex("enable_widget_notifications"));

                System.out.println("[" + widgetId + "] is widget notif enabled = " + enableWidgetNotif);

                if (enableWidgetNotif == 1)
                {
                    otherWidgetsEnableWidgetNotif = true;
                }
            }
            if (cursor != null) cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return otherWidgetsEnableWidgetNotif;
    }

    /**
     * Saves, then starts UpdateService with the configuration-end action and the widget row URI,
     * then closes the screen.
     */
    private void saveAllAndExit()
    {
        saveConfiguration();

        Uri appWidgetUri;
        if (getIntent().getData() != null)
        {
            appWidgetUri = getIntent().getData();
        }
        else
        {
            appWidgetUri = Uri.parse(AppWidgetDatabase.AppWidgets.CONTENT_URI + "/" + mAppWidgetId);
        }

        Intent intent = new Intent(this, UpdateService.class);
        intent.setAction("org.elvivio.pure_messenger.ACTION_CONFIGURATION_END");
        intent.setData(appWidgetUri);
        startService(intent);

        finish();
    }

    /**
     * Maps a checkbox to the 0 or 1 stored in the row; the short widens to int in the fields.
     */
    private short getEnableStatus(CheckBox chbx)
    {
        return chbx.isChecked() ? (short) 1 : (short) 0;
    }

    /**
     * Writes every field as one row of the widget table, commits both preference sets, exports a
     * copy of the settings and sets RESULT_OK for the widget host. A new widget is inserted and
     * the returned URI is kept in mWidgetDbUri; a reconfigured one is updated through the intent's
     * data URI. Each call for a new widget goes through insert again.
     */
    private void saveConfiguration()
    {
        final ContentValues values = new ContentValues();
        values.put("_id", mAppWidgetId);
        values.put("update_freq", mUpdateFreq);
        values.put("main_text_color", mTextColor);
        // lastUpdated -1 and configured 1 are written on every save.
        values.put("lastUpdated", -1);
        values.put("configured", 1);
        values.put("background", mBackgroundName);
        // The addresses come from the text boxes rather than the fields, and are lowercased before
        // storing.
        values.put("gmail_address", (mTextGmailAddress1.getText().toString()).toLowerCase());
        values.put("gmail_address2", (mTextGmailAddress2.getText().toString()).toLowerCase());
        values.put("gmail_address3", (mTextGmailAddress3.getText().toString()).toLowerCase());
        values.put("date_format", mDateFormat);
        values.put("time_format", mTimeFormat);
        values.put("enable_gmail", mEnableGmail);
        values.put("enable_pop", mEnableEmail);
        values.put("enable_sms", mEnableSms);
        values.put("enable_mms", mEnableMms);
        values.put("show_contact_picture", mShowContactPicture);
        values.put("search_days", mSearchDays);
        values.put("show_reply_button", mShowReplyButton);
        values.put("show_delete_button", mShowDeleteButton);
        values.put("show_mark_button", mShowMarkButton);
        values.put("sms_application", mAppMmsSms);
        values.put("gmail_application", mAppGmail);
        values.put("remove_blank_lines", mEnableRemoveBlankLines);
        values.put("msg_show_date_time", mShowMsgDate);
        values.put("only_unread", mShowOnlyUnread);
        values.put("show_only_last_message_from_each_user", mShowOnlyLastMessageFromEachUser);
        values.put("enable_facebook", mEnableFacebook);
        values.put("archive_instead_of_delete", mGmailArchive);
        values.put("facebook_application", mAppFacebook);
        values.put("twitter_application", mAppTwitter);
        values.put("use_internal_viewer", mUseInternalViewer);
        values.put("internal_viewer_provider", mInternalViewerProvider);
        values.put("enable_twitter", mEnableTwitter);
        values.put("email_provider", mEmailProvider);
        values.put("email_address", mEmailAddress1);
        values.put("email_address_uuid", mEmailAddressUuid1);
        values.put("email_address2", mEmailAddress2);
        values.put("email_address_uuid2", mEmailAddressUuid2);
        values.put("email_address3", mEmailAddress3);
        values.put("email_address_uuid3", mEmailAddressUuid3);
        values.put("internal_viewer_mark_as_read", mInternalViewerMarkAsRead);
        values.put("sms_use_internal_writer", mSmsUseInternalWriter);
        values.put("sms_direct_conv_opening", mSmsDirectConvOpening);
        values.put("sms_timestamp_fix", mMmsSmsTimestampFix);
        values.put("list_view_page_scroll", mListViewPageScroll);
        values.put("should_confirm_important_action", mShouldConfirmImportantAction);
        values.put("enable_inactivity_to_first", mInactivityToFirst);
        values.put("text_size", mTextSize);
        values.put("message_count_limit", mMessageCountLimit);
        values.put("polling_start_time", mPollingStartTime);
        values.put("polling_end_time", mPollingEndTime);

        // calls
        values.put("enable_calls", mEnableCalls);
        values.put("show_calls_incoming", mShowCallsIncoming);
        values.put("show_calls_outgoing", mShowCallsOutgoing);
        values.put("show_calls_missed", mShowCallsMissed);

        // notification
        values.put("enable_widget_notifications", mEnableWidgetNotif);

        values.put("notification_provider", mNotificationProvider1);
        values.put("on_notification_vibrate", mEnableOnNotificationVibrate1);
        values.put("on_notification_ringtone", mNotificationRingtone1);

        values.put("notification_provider_2", mNotificationProvider2);
        values.put("on_notification_vibrate_2", mEnableOnNotificationVibrate2);
        values.put("on_notification_ringtone_2", mNotificationRingtone2);

        values.put("quick_filter_mode", mQuickFilterMode);
        // The quick filter status is reset to 0 on every save.
        values.put("quick_filter_status", 0);

        values.put("list_message_view_type", mListMessageViewType);

        values.put("force_small_widget", mForceSmallWidget);

        // Written back exactly as loaded, since nothing on this screen edits them.
        values.put("widget_port_height_ratio", mWidgetPortHeightRatio);
        values.put("widget_port_width_ratio", mWidgetPortWidthRatio);
        values.put("widget_land_height_ratio", mWidgetLandHeightRatio);
        values.put("widget_land_width_ratio", mWidgetLandWidthRatio);

        final ContentResolver resolver = getContentResolver();

        // Set before the branch, so a reconfiguration updates the URI it was opened with.
        mWidgetDbUri = getIntent().getData();

        if (!widgetReconfiguration)
        {
            mWidgetDbUri = resolver.insert(AppWidgetDatabase.AppWidgets.CONTENT_URI, values);
        }
        else
        {
            resolver.update(mWidgetDbUri, values, null, null);
        }

        // Commits PrefsMain and the Twitter preferences, where onClick only set values.
        mPrefs.commit();

        Application.mPrefs.commit();

        // export the configuration
        exportConfiguration(null);

        // RESULT_OK replaces the CANCELED result set in onCreate.
        setConfigureResult(RESULT_OK);
    }

    /**
     * Spinner selection handler: it maps the selected position through the raw array that belongs
     * to the spinner and stores the result, and some cases also check or purge data. It can also
     * run for selections set from code in onCreate, where the values already match.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3)
    {
        switch (parent.getId())
        {
            case R.id.conf_spinner_gmail_app:
                mAppGmail = getRawValueForSpinnerSelection(R.array.gmailAppRaw, parent.getSelectedItemPosition());
                break;

            case R.id.conf_spinner_gmail_archive:
                mGmailArchive = getRawValueForSpinnerSelection(R.array.gmailArchiveRaw, parent.getSelectedItemPosition());
                break;

            case R.id.conf_spinner_email_provider:
                // The previous code is kept so that the account spinners are rebuilt only when the
                // provider really changes.
                String prevEmailProvider = mEmailProvider;
                mEmailProvider = getRawValueForSpinnerSelection(R.array.emailProviderRaw, parent.getSelectedItemPosition());

                // Unlike onCreate, this case takes the type from
                // EmailMessagesLister.getProviderFromStr.
                mEmailProviderType = EmailMessagesLister.getProviderFromStr(mEmailProvider);

                // Choosing code "2" without the connector installed offers the installer.
                if (mEmailProvider.equals("2"))
                {
                    boolean appPresent = isApplicationInstalled("org.elvivio.emailConnector");
                    if (!appPresent)
                    {
                        showEmailConnectorInstallProposal();
                    }
                }

                mEmailAddress1 = (String) spinnerEmailAccount1.getSelectedItem();
                mEmailAddress2 = (String) spinnerEmailAccount2.getSelectedItem();
                mEmailAddress3 = (String) spinnerEmailAccount3.getSelectedItem();

                boolean isStatusOk = true;
                if (mEnableEmail == 1)
                {
                    if (!mEmailProvider.equals(prevEmailProvider))
                    {
                        isStatusOk = initEmailAccountList(mEmailProviderType);

                        if (isStatusOk)
                        {
                            initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount1, mEmailAddressUuid1, mEmailAddress1, spinnerEmailAccount1, true, 0);
                            initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount2, mEmailAddressUuid2, mEmailAddress2, spinnerEmailAccount2, true, 1);
                            initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount3, mEmailAddressUuid3, mEmailAddress3, spinnerEmailAccount3, true, 2);
                        }
                    }
                }

                if (!isStatusOk)
                {
                    mEnableEmail = 0;
                    mChbxEnableEmail.setChecked(false);
                }

                break;

            case R.id.conf_spinner_email_account1:
                mEmailAddress1 = "";
                mEmailAddressUuid1 = "";

                // The chosen title is looked up among account descriptions only; an account with a
                // null description, or the none entry, leaves address and uuid empty. With
                // duplicate descriptions, the last match wins.
                for (EmailAccount emailAccount : mEmailAccountsList)
                {
                    if (emailAccount.getDescription() != null)
                    {
                        if (emailAccount.getDescription().equals(spinnerEmailAccount1.getSelectedItem()))
                        {
                            mEmailAddress1 = emailAccount.getEmail();
                            mEmailAddressUuid1 = emailAccount.getUuid();

                            Log.d(TAG, "email account 1 set from description : " + mEmailAddress1 + " (" + emailAccount.getDescription() + ")");
                            Log.d(TAG, "email account 1 : uuid = " + mEmailAddressUuid1 + " / mEmailAddress1 = " + mEmailAddress1);
                        }
                    }
                }
                break;

            case R.id.conf_spinner_email_account2:
                mEmailAddress2 = "";
                mEmailAddressUuid2 = "";

                for (EmailAccount emailAccount : mEmailAccountsList)
                {
                    if (emailAccount.getDescription() != null)
                    {
                        if (emailAccount.getDescription().equals(spinnerEmailAccount2.getSelectedItem()))
                        {
                            mEmailAddress2 = emailAccount.getEmail();
                            mEmailAddressUuid2 = emailAccount.getUuid();

                            Log.d(TAG, "email account 2 set from description : " + mEmailAddress2 + " (" + emailAccount.getDescription() + ")");
                            Log.d(TAG, "email account 2 : uuid = " + mEmailAddressUuid2 + " / mEmailAddress2 = " + mEmailAddress2);
                        }
                    }
                }
                break;

            case R.id.conf_spinner_email_account3:
                mEmailAddress3 = "";
                mEmailAddressUuid3 = "";

                for (EmailAccount emailAccount : mEmailAccountsList)
                {
                    if (emailAccount.getDescription() != null)
                    {
                        if (emailAccount.getDescription().equals(spinnerEmailAccount3.getSelectedItem()))
                        {
                            mEmailAddress3 = emailAccount.getEmail();
                            mEmailAddressUuid3 = emailAccount.getUuid();

                            Log.d(TAG, "email account 3 set from description : " + mEmailAddress3 + " (" + emailAccount.getDescription() + ")");
                            Log.d(TAG, "email account 3 uuid : " + mEmailAddressUuid3);
                        }
                    }
                }
                break;

            case R.id.conf_spinner_mms_sms_app:
                mAppMmsSms = getRawValueForSpinnerSelection(R.array.smsAppRaw, parent.getSelectedItemPosition());
                // Only the part before the first comma is checked as a package name; an empty
                // value has no dot and passes without a dialog in this three-argument check.
                checkApplicationPresence(getString(R.string.conf_sms), mAppMmsSms.split(",")[0], true);
                break;

            case R.id.conf_spinner_facebook_app:
                mAppFacebook = getRawValueForSpinnerSelection(R.array.facebookAppRaw, parent.getSelectedItemPosition());

                // An empty value is not checked at all.
                if (!mAppFacebook.equals(""))
                {
                    checkApplicationPresence(getString(R.string.conf_facebook), mAppFacebook.split(",")[0], true);
                }
                break;

            case R.id.conf_spinner_facebook_web_style:
                int webStyleInt = Integer.parseInt(getRawValueForSpinnerSelection(R.array.facebookFacebookWebStyleRaw, parent.getSelectedItemPosition()));
                PrefsFacebook fbPrefs = new PrefsFacebook(this);

                // Changing the web style commits it and purges all stored messages; reselecting
                // the same style, as the initial selection from onCreate does, changes nothing.
                if (fbPrefs.getWebStyle() != webStyleInt)
                {
                    fbPrefs.setWebStyle(webStyleInt);
                    fbPrefs.commit();
                    purgeAllMessages();
                }
                break;

            case R.id.conf_spinner_twitter_app:
                mAppTwitter = getRawValueForSpinnerSelection(R.array.twitterAppRaw, parent.getSelectedItemPosition());
                if (!mAppTwitter.equals(""))
                {
                    checkApplicationPresence(getString(R.string.conf_twitter), mAppTwitter.split(",")[0], true);
                }
                break;

            case R.id.conf_spinner_update_freq:
                String value = getRawValueForSpinnerSelection(R.array.updateFreqRaw, parent.getSelectedItemPosition());
                try
                {
                    mUpdateFreq = Float.parseFloat(value);
                }
                catch (Exception e)
                {
                    // A raw value that does not parse falls back to 3.
                    mUpdateFreq = 3;
                }
                break;

            case R.id.conf_spinner_polling_start_time:
                value = getRawValueForSpinnerSelection(R.array.pollingTimeRaw, parent.getSelectedItemPosition());
                // Parsed without a guard, so these raw arrays must hold integers.
                mPollingStartTime = Integer.parseInt(value);
                break;

            case R.id.conf_spinner_polling_end_time:
                value = getRawValueForSpinnerSelection(R.array.pollingTimeRaw, parent.getSelectedItemPosition());
                mPollingEndTime = Integer.parseInt(value);
                break;

            case R.id.conf_spinner_search_days:
                value = getRawValueForSpinnerSelection(R.array.searchDaysRaw, parent.getSelectedItemPosition());
                mSearchDays = Integer.parseInt(value);
                break;

            case R.id.conf_spinner_message_count_limit:
                value = getRawValueForSpinnerSelection(R.array.messageCountLimitRaw, parent.getSelectedItemPosition());
                mMessageCountLimit = Integer.parseInt(value);
                break;

            case R.id.conf_spinner_quick_filter:
                value = getRawValueForSpinnerSelection(R.array.quickFilterRaw, parent.getSelectedItemPosition());
                mQuickFilterMode = Integer.parseInt(value);
                break;

            case R.id.conf_spinner_date_format:
                value = getRawValueForSpinnerSelection(R.array.dateFormatRaw, parent.getSelectedItemPosition());
                mDateFormat = value;
                break;

            case R.id.conf_spinner_time_format:
                value = getRawValueForSpinnerSelection(R.array.timeFormatRaw, parent.getSelectedItemPosition());
                mTimeFormat = value;
                break;

            case R.id.conf_spinner_list_message_view_type:
                value = getRawValueForSpinnerSelection(R.array.listMessageViewTypeRaw, parent.getSelectedItemPosition());
                mListMessageViewType = Integer.parseInt(value);
                break;


            case R.id.conf_spinner_text_size:
                value = getRawValueForSpinnerSelection(R.array.textSizeRaw, parent.getSelectedItemPosition());
                mTextSize = Integer.parseInt(value);
                break;

            case R.id.conf_spinner_text_color:
                value = getRawValueForSpinnerSelection(mArrayTextColorRaw, parent.getSelectedItemPosition());
                // An empty raw entry leaves mTextColor as it is, so a color chosen in the color
                // dialog survives this selection.
                if (!value.equals(""))
                {
                    mTextColor = value;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {
    }

    /**
     * Every result carries the widget id under EXTRA_APPWIDGET_ID, as the widget host requires.
     */
    public void setConfigureResult(int resultCode)
    {
        final Intent data = new Intent();
        data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(resultCode, data);
    }

    /**
     * Routes the results of the activities this screen starts, keyed by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_CONF_FACEBOOK)
        {
        }
        else if (requestCode == REQUEST_CODE_CONF_TWITTER)
        {
            // A successful login enables Twitter; a cancelled one keeps it enabled only if both
            // token and secret are already stored.
            if (resultCode == RESULT_OK)
            {
                mEnableTwitter = 1;
                mChbxEnableTwitter.setChecked((mEnableTwitter == 1) ? true : false);
            }
            else if (resultCode == RESULT_CANCELED)
            {
                if (twitterApp != null && Application.mPrefs != null && !Application.mPrefs.getToken().equals("") && !Application.mPrefs.getTokenSecret().equals(""))
                {
                    mEnableTwitter = 1;
                }
                else
                {
                    mEnableTwitter = 0;
                }
                mChbxEnableTwitter.setChecked((mEnableTwitter == 1) ? true : false);
            }
        }
        else if (requestCode == REQUEST_CODE_CONF_SET_RINGTONE_1)
        {
            if (resultCode == RESULT_OK)
            {
                // A null picked URI, as returned for the silent choice, is stored as an empty
                // string; a cancelled picker changes nothing.
                final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (uri != null)
                {
                    mNotificationRingtone1 = uri.toString();
                }
                else
                {
                    mNotificationRingtone1 = "";
                }
            }
        }
        else if (requestCode == REQUEST_CODE_CONF_SET_RINGTONE_2)
        {
            if (resultCode == RESULT_OK)
            {
                final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                if (uri != null)
                {
                    mNotificationRingtone2 = uri.toString();
                }
                else
                {
                    mNotificationRingtone2 = "";
                }
            }
        }
        else if (requestCode == REQUEST_CODE_CONF_EMAIL_CONNECTOR)
        {
            // After the installer returns OK, the account list is fetched again and the spinners
            // are refilled with autoSelect on.
            if (resultCode == RESULT_OK)
            {
                boolean autoSelect = true;
                if (mEnableEmail == 1)
                {
                    boolean ret = initEmailAccountList(mEmailProviderType);
                    if (ret)
                    {
                        initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount1, mEmailAddressUuid1, mEmailAddress1, spinnerEmailAccount1, autoSelect, 0);
                        initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount2, mEmailAddressUuid2, mEmailAddress2, spinnerEmailAccount2, autoSelect, 1);
                        initEmailAccountSpinner(mEmailAccountsList, mAdapterEmailAccount3, mEmailAddressUuid3, mEmailAddress3, spinnerEmailAccount3, autoSelect, 2);
                    }
                }
            }
        }
        else if (requestCode == REQUEST_CODE_CONF_FB_LOGGING)
        {
            Session session = Session.getActiveSession();

            // The result must reach the session first, so that its state is current for the check
            // below.
            session.onActivityResult(this, requestCode, resultCode, data);

            Log.d(TAG, ">>>>>>>>>>> onActivityResult = REQUEST_CODE_CONF_FB_LOGGING : " + session.getState());
            if (session.isOpened())
            {
                Toast.makeText(this, MessageFormat.format(getString(R.string.fb_auth), "success"), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, MessageFormat.format(getString(R.string.fb_auth), "error"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static entry point for delivering Gmail account names: up to three names fill the fields and
     * text boxes in order, extra names are ignored, and an empty array changes nothing. The text
     * boxes must already have been set by onCreate.
     */
    public static void receiveGmailAccounts(String[] accounts)
    {
        if (accounts.length > 0)
        {
            mGmailAddress1 = accounts[0];
            mTextGmailAddress1.setText(mGmailAddress1);
        }

        if (accounts.length > 1)
        {
            mGmailAddress2 = accounts[1];
            mTextGmailAddress2.setText(mGmailAddress2);
        }

        if (accounts.length > 2)
        {
            mGmailAddress3 = accounts[2];
            mTextGmailAddress3.setText(mGmailAddress3);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds four items with fixed English titles.
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_PURGE_MESSAGES, PRIORITY, "purge message database").setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_PURGE_IMAGE_CACHE, PRIORITY, "purge image cache").setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_KILL_OLD_WIDGET_CONFIG, PRIORITY, "kill old widget config").setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_DISABLE_OTHER_NOTIFICATIONS, PRIORITY, "disable other widgets notif").setIcon(android.R.drawable.ic_menu_delete);

        return true;
    }

    /**
     * Exports the widget row and three shared preference sets under the given file name; a null
     * name is passed on to WidgetSettingsManager and no toast appears. Each export step catches
     * its own exceptions, so a failed row export does not stop the preference export.
     */
    void exportConfiguration(String filename)
    {
        WidgetSettingsManager wsm = new WidgetSettingsManager();

        try
        {
            wsm.exportSettings(this, mAppWidgetId, mWidgetDbUri, new AppWidgetDatabaseAccess(), filename);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // These three preference set names must match those passed to importSharedSettings.
            new WidgetSettingsManager().exportSharedSettings(this, mAppWidgetId, "org.elvivio.pure_messenger.Providers.Twitter", filename);
            new WidgetSettingsManager().exportSharedSettings(this, mAppWidgetId, "org.elvivio.pure_messenger.facebook", filename);
            new WidgetSettingsManager().exportSharedSettings(this, mAppWidgetId, "org.elvivio.pure_messenger", filename);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (filename != null)
        {
            Toast.makeText(this, MessageFormat.format(getString(R.string.settings_manager_exported_as), filename), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes all stored messages and clears the Facebook, SMS and MMS, and Twitter lists as well
     * as the hidden calls.
     */
    public void purgeAllMessages()
    {
        MessagesListerDb.removeAllMsg(this);
        new FacebookMessagesLister().clearList(this);
        new MmsSmsMessagesLister().clearList();
        new TwitterMessagesLister().clearList(this);
        new CallsMessagesLister().clearHiddenCalls(this);
    }

    void initImportExportButton()
    {
        findViewById(R.id.conf_btn_settings_manager_export).setOnClickListener(settingsManagerButtonClick);
        findViewById(R.id.conf_btn_settings_manager_import).setOnClickListener(settingsManagerButtonClick);
    }

    /**
     * Handles the export and import buttons. Export saves first and asks for a file name. Import
     * saves and exports first, then lists the archived settings and applies the chosen one.
     */
    final View.OnClickListener settingsManagerButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.conf_btn_settings_manager_export:
                    saveConfiguration();

                    WidgetSettingsManager wsm = new WidgetSettingsManager();
                    AlertDialog.Builder alert = new AlertDialog.Builder(ConfigureActivity.this);

                    final EditText input = new EditText(ConfigureActivity.this);
                    // The default name joins the widget id and its type with an underscore, so
                    // widget 17 starts with "17_".
                    input.setText(mAppWidgetId + "_" + wsm.getWidgetType(ConfigureActivity.this, ConfigureActivity.this.mAppWidgetId));
                    alert.setView(input);

                    alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            try
                            {
                                String filename = input.getText().toString();

                                exportConfiguration(filename);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });

                    alert.setNegativeButton(R.string.common_cancel, null);

                    alert.show();

                    break;

                case R.id.conf_btn_settings_manager_import:
                    // The current settings are saved, committed and exported before the import
                    // overwrites them.
                    saveConfiguration();
                    mPrefs.commit();

                    String filename = null;

                    exportConfiguration(filename);

                    final WidgetSettingsManager wsm2 = new WidgetSettingsManager();

                    final CharSequence[] items = wsm2.getArchivedSettings(ConfigureActivity.this);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(ConfigureActivity.this);

                    builder.setTitle(R.string.settings_manager_select_import);
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int item)
                        {
                            String filename = (String) items[item];

                            // The import writes into this widget's row through mWidgetDbUri, which
                            // the saveConfiguration call above has just set.
                            wsm2.importSettings(ConfigureActivity.this, mAppWidgetId, mWidgetDbUri, filename, false, new AppWidgetDatabaseAccess());
                            try
                            {
                                wsm2.importSharedSettings(ConfigureActivity.this, "org.elvivio.pure_messenger.Providers.Twitter", filename);
                                wsm2.importSharedSettings(ConfigureActivity.this, "org.elvivio.pure_messenger.facebook", filename);
                                wsm2.importSharedSettings(ConfigureActivity.this, "org.elvivio.pure_messenger", filename);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            try
                            {
                                // Twitter reloads its parameters so that the imported Twitter
                                // preferences take effect.
                                twitterApp.reloadParams(ConfigureActivity.this);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            Toast.makeText(ConfigureActivity.this, getString(R.string.settings_manager_imported), Toast.LENGTH_LONG).show();

                            // Starts the update service for this widget with a row URI built from
                            // the id, then closes the screen without loading the imported row into
                            // the controls.
                            Intent intent = new Intent(ConfigureActivity.this, UpdateService.class);
                            intent.setAction("org.elvivio.pure_messenger.ACTION_CONFIGURATION_END");
                            intent.setData(AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendPath(Integer.toString(mAppWidgetId)).build());
                            startService(intent);

                            finish();
                        }
                    });

                    AlertDialog alert2 = builder.create();
                    alert2.show();

                    break;
            }

        }
    };

    //////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns false for every item, handled ones included.
        switch (item.getItemId())
        {
            case MENU_PURGE_MESSAGES:
                purgeAllMessages();
                break;
            case MENU_PURGE_IMAGE_CACHE:
                // Clears the image cache and the launcher cache used by the scroll widgets.
                UpdateService.getImageManager(this).clear();
                ScrollableListViewManager.clearLauncherCache(this);
                break;

            case MENU_KILL_OLD_WIDGET_CONFIG:
                killOldWidgetsConfig();
                break;

            case MENU_DISABLE_OTHER_NOTIFICATIONS:
                disableOtherNotification();
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Deletes the rows of every widget id that UpdateService lists, except this widget's.
     */
    private void killOldWidgetsConfig()
    {
        int[] widgetIdList = UpdateService.getWidgetIdList(this);

        for (int i = 0; i < widgetIdList.length; i++)
        {
            int widgetId = widgetIdList[i];

            if (mAppWidgetId != widgetId)
            {
                Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, widgetId);

                getContentResolver().delete(appWidgetUri, null, null);

                System.out.println("kill widget config : " + (widgetId));
            }
        }
    }

    /**
     * Sets enable_widget_notifications to 0 in the row of every other listed widget, leaving the
     * other columns as they are.
     */
    private void disableOtherNotification()
    {
        int[] widgetIdList = UpdateService.getWidgetIdList(this);

        for (int i = 0; i < widgetIdList.length; i++)
        {
            int widgetId = widgetIdList[i];

            if (mAppWidgetId != widgetId)
            {
                Uri appWidgetUri = ContentUris.withAppendedId(AppWidgetDatabase.AppWidgets.CONTENT_URI, widgetId);
                final ContentValues cv = new ContentValues();
                cv.put("_id", widgetId);
                cv.put("enable_widget_notifications", 0);
                getContentResolver().update(appWidgetUri, cv, null, null);

                System.out.println("disable other widget notifications : " + (widgetId));
            }
        }

    }

    /**
     * Three-argument form, used by the spinners: only a launch intent counts as installed, and a
     * name without a dot returns true without a dialog.
     */
    private boolean checkApplicationPresence(String configString, String packageName, boolean searchOnMarket)
    {
        Intent pppPresence = null;
        boolean isInstalled = true;
        if (packageName.contains("."))
        {
            try
            {
                pppPresence = getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
            }
            catch (Exception e1)
            {
                isInstalled = false;
            }

            if (pppPresence == null)
            {
                isInstalled = false;
            }

            if (!isInstalled)
            {
                String messageText = String.format(getString(R.string.conf_warning_application_selected), configString);

                AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.common_warning).setMessage(messageText).setPositiveButton(getString(R.string.common_ignore), null);

                if (searchOnMarket)
                {
                    DialogInterface.OnClickListener search = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://market.android.com/search?q=pname:" + packageName));
                            startActivity(intent);
                        }
                    };
                    alert.setNegativeButton(R.string.conf_search_application_market, search);
                }

                alert.show();
            }
        }

        return isInstalled;
    }

    /**
     * Returns whether package info exists for the name; a name without a dot returns true without
     * a lookup. Only the presence of the info is used, not the activities it lists.
     */
    private boolean isApplicationInstalled(String packageName)
    {
        PackageInfo pppPresence = null;
        boolean isInstalled = true;
        if (packageName.contains("."))
        {
            try
            {
                pppPresence = getApplication().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            }
            catch (Exception e1)
            {
                isInstalled = false;
            }

            if (pppPresence == null)
            {
                isInstalled = false;
            }
        }

        return isInstalled;
    }

    /**
     * When currentSelection is empty, returns the first entry of the raw array whose package is
     * installed; otherwise returns currentSelection unchanged. The empty selection fails the first
     * package lookup and stays empty, so the loop takes the first installed entry and only logs
     * later hits; with none installed, the result is empty.
     */
    private String configureDefaultApp(int arrayId, String currentSelection, String appName)
    {
        String[] rawDataArray = getResources().getStringArray(arrayId);

        Log.d(TAG, "app search " + appName + " : " + currentSelection + " >> current selection");

        if (currentSelection.equals(""))
        {
            try
            {
                getApplication().getPackageManager().getPackageInfo(currentSelection, 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.d(TAG, "app search " + appName + " : " + currentSelection + " >> current selection is invalid >> reset");
                currentSelection = "";
            }


            for (String testApp : rawDataArray)
            {
                try
                {
                    getApplication().getPackageManager().getPackageInfo(testApp, 0);
                    Log.d(TAG, "app search " + appName + " : " + testApp + " >> found");

                    if (currentSelection.equals(""))
                    {
                        currentSelection = testApp;
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.d(TAG, "app search : " + testApp + " >> not found");
                }
            }

            Log.d(TAG, "app search " + appName + " : " + currentSelection + " >> new selection");
            return currentSelection;
        }
        else
        {
            return currentSelection;
        }
    }

    /**
     * Back shows a save-or-exit dialog instead of closing: Exit finishes without saving, and the
     * other button runs saveAllAndExit. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            new AlertDialog.Builder(this).setTitle(R.string.common_warning).setMessage(getString(R.string.conf_warning_save_exit))

                    .setNegativeButton(getString(R.string.conf_exit), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finish();
                }
            })

                    .setPositiveButton(getString(R.string.conf_btn_save_exit), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            saveAllAndExit();
                        }
                    }).show();

            consumed = false; // block event, we close after the dialog validation
        }
        else
        {
            consumed = super.onKeyDown(keyCode, event); // try to pass the event to other elements of the chain
        }
        return consumed;
    }

    /**
     * Logs the Base64 SHA digest of each certificate this package is signed with; any failure is
     * ignored.
     */
    @SuppressLint("NewApi")
    public void showAndroidDebugKey()
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo("org.elvivio.pure_messenger", PackageManager.GET_SIGNATURES);

            for (Signature signatures : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatures.toByteArray());

                Log.d(TAG, "debug key = " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (Exception e)
        {

        }
    }
}

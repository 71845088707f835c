/*
 * Builds the contents of one message-list widget instance into a RemoteViews object. fillLayout
 * reads that instance's settings row through its content URI and binds the panel buttons (launch,
 * message actions, refresh, quick filter, previous/next, first message) to PendingIntents. It then
 * sets the background and the message counter and, when not in scroll mode, calls fillOneMsgLayout
 * once per visible row. fillOneMsgLayout loads the message at one list position from
 * MessagesListerDb and fills that row's icon, contact picture, title, sender, body, date and tap
 * targets. The widget id that fillLayout parses into mAppWidgetId is read by fillOneMsgLayout, so
 * fillLayout must run first. The RemoteViews given to the constructor is only modified here, never
 * applied.
 */
package org.elvivio.pure_messenger;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Date;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.utils.Utils;

/**
 * Class that fill de layout corresponding the params of the widget id
 */
public class LayoutListFiller {

	private static final String TAG = "LayoutFiller";
    private static final boolean LOGD = false;
	
	/**
	 * Character limit passed to UtilsMessagePreview when building the body preview for each row.
	 */
	private static final int MAX_MSG_BODY_SIZE = 500;
	
	/**
	 * Intent extra keys that carry the page sizes on the previous/next broadcasts; they are public
	 * so the receiving side can read the same keys.
	 */
	public static String EXTRA_PAGE_SCROLL_SIZE_IN_PORTRAIT = "page_scroll_size_in_portrait";
	public static String EXTRA_PAGE_SCROLL_SIZE_IN_LANDSCAPE = "page_scroll_size_in_landscape";

	// list all the fields needed in the AppWidget configuration table
	private static final String[] PROJECTION_APPWIDGETS = new String[] {
            "background", // 0
            "main_text_color", // 1
            "gmail_address", // 2
            "time_format", // 3
            "date_format", // 4
            "show_contact_picture", // 5
            "sms_application", // 6
            "gmail_application", // 7
            "time_format", // 8
            "date_format", // 9
            "archive_instead_of_delete", // 10
            "facebook_application", // 11
            "use_internal_viewer", // 12
            "internal_viewer_provider", // 13
            "email_address_uuid3", // 14
            "twitter_application", // 15
            "list_view_page_scroll", // 16
            "enable_inactivity_to_first", // 17
            "email_provider", // 18
            "only_unread", // 19
            "quick_filter_mode", // 20
            "email_address_uuid", // 21
            "email_address_uuid2", // 22
            "email_address_uuid3", // 23
            "gmail_address", // 24
            "gmail_address2", // 25
            "gmail_address3", // 26
            };
	
	/**
	 * Image-cache key whose cached file is shown when a message's own contact picture file is not
	 * found.
	 */
	static final String UNKNOW_CONTACT_KEY = "UNKNOW_CONTACT_KEY";
	
    /**
     * Set once by the constructor and then only read; every view change in this class goes into
     * the views object.
     */
    private Context ctx;
    private RemoteViews views;
    private Uri appWidgetUri;
    /**
     * Widget id parsed from the last segment of appWidgetUri in fillLayout; fillOneMsgLayout uses
     * it to query messages, so it is 0 until fillLayout has run.
     */
    private int mAppWidgetId;
    /**
     * Image cache fetched again at the start of each fillLayout call and used for message-type
     * icons.
     */
    private ImageManager mIm;
    /**
     * Number of rows filled in list mode; together with nbMsgLandscape it is also sent as the page
     * size when page scrolling is enabled.
     */
    private int nbMsgPortrait;
    private int nbMsgLandscape;
    /**
     * In scroll mode the refresh and quick-filter buttons may be shown, the counter has no
     * position part, and no rows are filled or previous/next buttons bound here.
     */
    private boolean isInScrollMode;
    /**
     * Position and type of the row filled most recently by fillOneMsgLayout; an empty row sets the
     * type to NONE but leaves the number unchanged.
     */
    private int currentMsgNumber;
    private Message.MsgType currentMsgType;

    /**
     * Constructor
     * @param ctx
     * @param views
     * @param appWidgetUri
     * @param isInScrollMode
     */
	public LayoutListFiller(Context ctx, RemoteViews views, Uri appWidgetUri, int nbMsgPortrait, int nbMsgLandscape, boolean isInScrollMode)
	{
        // Only stores its arguments; no query or view change happens until fillLayout is called.
        this.ctx = ctx;
        this.views = views;
        this.appWidgetUri = appWidgetUri;
        this.nbMsgPortrait = nbMsgPortrait;
        this.nbMsgLandscape = nbMsgLandscape;
        this.isInScrollMode = isInScrollMode;
    }

    public boolean fillLayout(MessagesLister msgLister) {

        // Fills the layout starting at the first message position.
        return fillLayout(msgLister, 0);
    }

    /**
     * Fill all the layout with the corresponding params, set actions
     * @param msgLister
     * @param requestedMessageNumber
     * @return
     */
    public boolean fillLayout(MessagesLister msgLister, int requestedMessageNumber) {

        // The settings row is read first, because every later step depends on it: the skin and
        // background name for every icon, the text colour, the formats, the viewer choice and the
        // paging flags. The widget id parsed after the buttons are bound is then needed by both
        // the counter queries and the row filling. Returns the result of the last fillOneMsgLayout
        // call, or false in scroll mode or when nbMsgPortrait is 0.
        boolean c_ret = false;

        // These defaults stay in effect when the query returns no row: white text, no contact
        // pictures, external apps for opening messages, no paging, return to first on inactivity,
        // and a null email provider.
        String bkgrndTypeStr = "";

        boolean isCustomBkgrnd = false;

        Cursor cursor = null;

        int txtColor = Color.WHITE;

        boolean showContactPic = false;

        String timeFmt = "";
        String dateFmt = "";

        boolean useInternalViewer = false;

        boolean listViewPaging = false;
        boolean inactivityToFirst = true;

        EmailProvider emailProvider = null;

        boolean showOnlyUnread = false;

        String[] emailAccountsUuidStr = new String[3];
        String[] gmailAddressStr = new String[3];

        int nbEmailAccount = 0;
        int nbGmailAccount = 0;

        int internalViewerProvider = ProvidersSelectionManager.SELECTION_ALL;
        int quickFilterMode= 0;

        String emailProviderStr;

        ContentResolver resolver = ctx.getContentResolver();

        // The image cache is kept in the field so that fillOneMsgLayout can resolve cached
        // message-type icons.
        mIm = UpdateService.getImageManager(ctx);

        try
        {
            //query into the database to retreive the params for the current widget id.
            cursor = resolver.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);

            // fill all widget params
            if (cursor != null && cursor.moveToFirst()) {
                // bkgrnd
                bkgrndTypeStr = cursor.getString(cursor.getColumnIndex("background"));

                // main txt color
                txtColor = Integer.parseInt(cursor.getString(cursor.getColumnIndex("main_text_color")));

                // A non-empty background name marks a custom skin; both values are passed to every
                // SkinHelper icon lookup below.
                if (bkgrndTypeStr.equals(""))
                    isCustomBkgrnd = false;
                else
                    isCustomBkgrnd = true;

                // contact pic
                if (cursor.getInt(cursor.getColumnIndex("show_contact_picture")) == 1)
                    showContactPic = true;
                else
                    showContactPic = false;

                // time format
                timeFmt = cursor.getString(cursor.getColumnIndex("time_format"));

                // date format
                dateFmt = cursor.getString(cursor.getColumnIndex("date_format"));

                // internal msg viewer
                if (cursor.getInt(cursor.getColumnIndex("use_internal_viewer")) == 1)
                    useInternalViewer = true;
                else
                    useInternalViewer = false;
                // Bit selection of providers, decoded by ProvidersSelectionManager in
                // fillOneMsgLayout, that restricts which message types open in the internal
                // viewer; SELECTION_ALL means no restriction.
                internalViewerProvider = cursor.getInt(cursor.getColumnIndex("internal_viewer_provider"));

                // list paging
                if (cursor.getInt(cursor.getColumnIndex("list_view_page_scroll")) == 1)
                    listViewPaging = true;
                else
                    listViewPaging = false;

                // only unread
                if (cursor.getInt(cursor.getColumnIndex("only_unread")) == 1)
                    showOnlyUnread = true;
                else
                    showOnlyUnread = false;
                // Any non-zero mode makes the quick-filter button appear, but only in scroll mode.
                quickFilterMode = cursor.getInt(cursor.getColumnIndex("quick_filter_mode"));

                //inactivity to first
                if (cursor.getInt(cursor.getColumnIndex("enable_inactivity_to_first")) == 1)
                    inactivityToFirst = true;
                else
                    inactivityToFirst = false;

                //--------------------------
                // Emails accounts management.
                emailProviderStr = cursor.getString(cursor.getColumnIndex("email_provider"));

                // Up to three configured accounts of each kind are read; a slot holding an empty
                // string counts as unused.
                emailAccountsUuidStr[0] = cursor.getString(cursor.getColumnIndex("email_address_uuid"));
                emailAccountsUuidStr[1] = cursor.getString(cursor.getColumnIndex("email_address_uuid2"));
                emailAccountsUuidStr[2] = cursor.getString(cursor.getColumnIndex("email_address_uuid3"));

                gmailAddressStr[0] = cursor.getString(cursor.getColumnIndex("gmail_address"));
                gmailAddressStr[1] = cursor.getString(cursor.getColumnIndex("gmail_address2"));
                gmailAddressStr[2] = cursor.getString(cursor.getColumnIndex("gmail_address3"));

                // fill the number of email and gmail accounts
                try {

                    // Counts filled slots, for example "a", "" and "b" give 2. A null slot throws
                    // inside equals, and the catch below then leaves that count, and any count not
                    // yet assigned, at 0. The counts are passed on to choose per-account
                    // message-type icons.
                    nbEmailAccount = (emailAccountsUuidStr[0].equals("") ? 0 : 1)
                            + (emailAccountsUuidStr[1].equals("") ? 0 : 1)
                            + (emailAccountsUuidStr[2].equals("") ? 0 : 1);
                    nbGmailAccount = (gmailAddressStr[0].equals("") ? 0 : 1)
                            + (gmailAddressStr[1].equals("") ? 0 : 1)
                            + (gmailAddressStr[2].equals("") ? 0 : 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Get the current email provider
                emailProvider = EmailMessagesLister.getProviderFromStr(emailProviderStr);
            }
        }
        finally {

            // Runs even when parsing a column throws, so the cursor is closed on every exit path.
            if (cursor != null ) {
                cursor.close();
            }

        }

        //-----------------------------------------------
        // Panel buttons management

        //launch app
        Intent appLauncherIntent = new Intent();
        // An explicit class name targets this package's activity; the widget URI as data tells it
        // which instance was tapped.
        appLauncherIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.MainActions.MainActionsActivity.class.getName());
        appLauncherIntent.setData(appWidgetUri);
        // Needed because the activity is started from a PendingIntent outside any activity task.
        appLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PendingIntents are matched by component, action and data but not by extras, so
        // FLAG_UPDATE_CURRENT with request code 0 reuses and updates an existing matching intent.
        PendingIntent appLauncherIntentPending = PendingIntent.getActivity(ctx, 0, appLauncherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setImageViewBitmap(R.id.img_btn_launch, SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), isCustomBkgrnd, bkgrndTypeStr, R.drawable.ic_app_launch, false));
        views.setOnClickPendingIntent(R.id.layout_btn_launch, appLauncherIntentPending);

        //message to others
        Intent messageBtnIntent = new Intent();
        messageBtnIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.MessageActions.MessageActionsActivity.class.getName());
        // The message position is appended to the widget URI, for example position 0 gives
        // .../<widgetId>/0, which also keeps this intent distinct from others with the same
        // component.
        messageBtnIntent.setData(appWidgetUri.buildUpon().appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
        // These flags choose which action groups the actions screen offers: only super and generic
        // actions here, while a row's action panel requests the opposite set.
        messageBtnIntent.putExtra("showMarkAsRead", false);
        messageBtnIntent.putExtra("showDeleteOrArchive", false);
        messageBtnIntent.putExtra("showContextual", false);
        messageBtnIntent.putExtra("showSuperActions", true);
        messageBtnIntent.putExtra("showGeneric", true);
        messageBtnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent messageBtnIntentPending = PendingIntent.getActivity(ctx, 0, messageBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setImageViewBitmap(R.id.img_btn_messages_action, SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), isCustomBkgrnd, bkgrndTypeStr, R.drawable.ic_app_msg, false));
        views.setOnClickPendingIntent(R.id.layout_btn_messages_action, messageBtnIntentPending);

        //Refresh button
        if (isInScrollMode)
        {
            Intent refreshBtnIntent = new Intent();
            refreshBtnIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
            refreshBtnIntent.setAction("org.elvivio.pure_messenger.ACTION_REFRESH");
            refreshBtnIntent.setData(appWidgetUri);
            // May be null when no settings row was found.
            refreshBtnIntent.putExtra("emailProvider", emailProvider);
            PendingIntent refreshBtnIntentPending = PendingIntent.getBroadcast(ctx, 0, refreshBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setImageViewBitmap(R.id.img_btn_refresh, SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), isCustomBkgrnd, bkgrndTypeStr, R.drawable.ic_app_refresh, false));
            views.setOnClickPendingIntent(R.id.layout_btn_refresh, refreshBtnIntentPending);
            // Visibility is set in both branches so the button's state follows the current mode
            // rather than any earlier layout.
            views.setViewVisibility(R.id.layout_btn_refresh, View.VISIBLE);
        }
        else
        {
            views.setViewVisibility(R.id.layout_btn_refresh, View.GONE);
        }

        //Quick filter
        if ((isInScrollMode)&&(quickFilterMode != 0))
        {
            Intent filterBtnIntent = new Intent();
            filterBtnIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
            filterBtnIntent.setAction("org.elvivio.pure_messenger.QUICK_FILTER_CHANGE");
            filterBtnIntent.setData(appWidgetUri);

            PendingIntent filterBtnIntentPending = PendingIntent.getBroadcast(ctx, 0, filterBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setImageViewBitmap(R.id.img_btn_quick_filter, SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), isCustomBkgrnd, bkgrndTypeStr, R.drawable.ic_app_filter, false));
            views.setOnClickPendingIntent(R.id.layout_btn_quick_filter, filterBtnIntentPending);
            views.setViewVisibility(R.id.layout_btn_quick_filter, View.VISIBLE);
        }
        else
        {
            views.setViewVisibility(R.id.layout_btn_quick_filter, View.GONE);
        }

        //--------------------------------------------------
        // Background
        mAppWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());

        // The background is a nine-patch image stored per widget id, so each instance can carry
        // its own skin.
        views.setImageViewUri(R.id.widget_background, SkinHelper.getNinePatchBitmapUriFromInternalMemory(ctx, mAppWidgetId));

        //--------------------------------------------------
        // previous - next actions, services and receivers
        if (! isInScrollMode)
        {
            // Previous/next buttons are bound only in list mode, where rows are stepped through by
            // these broadcasts.
            Intent prevMsgIntent = new Intent();
            prevMsgIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
            prevMsgIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_PREV_MSG");
            prevMsgIntent.setData(appWidgetUri);
            // Lets the receiver decide whether inactivity should return the list to the first
            // message.
            prevMsgIntent.putExtra("extra_inactivity_go_to_first_msg", inactivityToFirst);
            // With paging on, both orientation page sizes are sent so the receiver can move by a
            // full page instead of by one message; without them the extras are simply absent.
            if (listViewPaging) {
                prevMsgIntent.putExtra(EXTRA_PAGE_SCROLL_SIZE_IN_PORTRAIT, nbMsgPortrait);
                prevMsgIntent.putExtra(EXTRA_PAGE_SCROLL_SIZE_IN_LANDSCAPE, nbMsgLandscape);
            }
            PendingIntent prevMsgPending = PendingIntent.getBroadcast(ctx, 0, prevMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.layout_btn_prev2_msg, prevMsgPending);
            views.setImageViewBitmap(R.id.img_btn_prev2_msg, SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), isCustomBkgrnd, bkgrndTypeStr, R.drawable.ic_arrow_up, false));

            Intent nextMsgIntent = new Intent();
            nextMsgIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
            nextMsgIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_NEXT_MSG");
            nextMsgIntent.setData(appWidgetUri);
            nextMsgIntent.putExtra("extra_inactivity_go_to_first_msg", inactivityToFirst);
            if (listViewPaging) {
                nextMsgIntent.putExtra(EXTRA_PAGE_SCROLL_SIZE_IN_PORTRAIT, nbMsgPortrait);
                nextMsgIntent.putExtra(EXTRA_PAGE_SCROLL_SIZE_IN_LANDSCAPE, nbMsgLandscape);
            }
            PendingIntent nextMsgPending = PendingIntent.getBroadcast(ctx, 0, nextMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.layout_btn_next2_msg, nextMsgPending);
            views.setImageViewBitmap(R.id.img_btn_next2_msg, SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), isCustomBkgrnd, bkgrndTypeStr, R.drawable.ic_arrow_down, false));

        }

        //--------------------------------------------------
        // First message buttons

        Intent firstMsgIntent = new Intent();
        // Tapping the counter sends a broadcast that jumps back to the first message.
        firstMsgIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
        firstMsgIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_FIRST_MSG");
        firstMsgIntent.setData(appWidgetUri);
        PendingIntent firstMsgIntentPending = PendingIntent.getBroadcast(ctx, 0, firstMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_msg_counter, firstMsgIntentPending);

        //--------------------------------------------------
        // Messages counter and unread counter
        int nMsg = MessagesListerDb.getMsgCount(ctx, mAppWidgetId);
        // Both counts come from the message store for this widget id, independent of the cursor
        // above.
        int nUnread = MessagesListerDb.getUnreadCount(ctx, mAppWidgetId, null);
        String messageCntStr;

        if (isInScrollMode)
        {
            // When only unread messages are listed, every counted message is unread, so the unread
            // count is not shown in brackets.
            if (showOnlyUnread)
            {
                messageCntStr = Integer.toString(nMsg);
            }
            else
            {
                // For example 12 messages with 3 unread give "12 (3)"; with 0 unread just "12".
                if ((nMsg > 0)&&(nUnread > 0))
                {
                    messageCntStr = Integer.toString(nMsg)+ " ("+Integer.toString(nUnread)+")";
                }
                else
                {
                    messageCntStr = Integer.toString(nMsg);
                }
            }
            views.setTextViewText(R.id.message_count, messageCntStr);
            views.setTextColor(R.id.message_count, txtColor);
        }
        else
        {
            // The counter shows the 1-based position of the first row over the total, for example
            // position 4 of 10 with 2 unread gives "5/10 (2)", or "5/10" when only unread are
            // listed or none are unread; an empty list gives "0/0".
            if (nMsg > 0)
            {
                if (nUnread > 0)
                {
                    if (showOnlyUnread)
                    {
                        messageCntStr = Integer.toString(requestedMessageNumber + 1) + "/" +nMsg;
                    }
                    else
                    {
                        messageCntStr = Integer.toString(requestedMessageNumber + 1) + "/" + nMsg + " (" + nUnread + ")";
                    }
                }
                else
                {
                    messageCntStr = Integer.toString(requestedMessageNumber + 1) + "/" +nMsg;
                }
            }
            else
            {
                messageCntStr = "0/0";
            }

            views.setTextViewText(R.id.message_count, messageCntStr);
            views.setTextColor(R.id.message_count, txtColor);

            //--------------------------------------------------
            // Fill all the message layout
            for (int iMsg = 1; iMsg <= nbMsgPortrait ; iMsg++)
            {
                // Each call overwrites c_ret, so the value returned reflects only the last row.
                c_ret = fillOneMsgLayout(requestedMessageNumber + iMsg - 1, iMsg, isCustomBkgrnd, bkgrndTypeStr, timeFmt,dateFmt,showContactPic, txtColor, useInternalViewer, internalViewerProvider, nbEmailAccount, nbGmailAccount);
            }
        }

        return c_ret;
    }

    /**
     * Fill one message in the messages list panel
     * @param requestedMessageNumber
     * @param iLayout
     * @param isCustomBkgrnd
     * @param bkgrndTypeStr
     * @param timeFmt
     * @param dateFmt
     * @param showContactPic
     * @param txtColor
     * @param useInternalViewer
     * @param nbEmailAccount
     * @param nbGmailAccount
     * @return
     */
    public boolean fillOneMsgLayout(int requestedMessageNumber, int iLayout, boolean isCustomBkgrnd, String bkgrndTypeStr, String timeFmt, String dateFmt, boolean showContactPic, int txtColor, boolean useInternalViewer, int internalViewerProvider, int nbEmailAccount, int nbGmailAccount) {

        // Always true in this method; the empty-row case is signalled by currentMsgType becoming
        // NONE rather than by the return value.
        boolean c_ret = true;

        Resources res = ctx.getResources();

        // Returns null when no message exists at that position, which sends control to the
        // empty-row branch at the end.
        Message msg = MessagesListerDb.getMsgFromMsgPosition(ctx, mAppWidgetId, requestedMessageNumber);

        if (msg != null) {

            // Show a the current layout
            int iLayoutId = res.getIdentifier("widget_list_msg" + iLayout, "id", ctx.getPackageName());
            // Row views are found by names built from the row index, for example row 2 uses
            // widget_list_msg2, widget_list_msg2_title and so on; getIdentifier returns 0 when no
            // such id exists.
            views.setViewVisibility(iLayoutId, View.VISIBLE);

            //msg app type icon
            iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_msg_type", "id", ctx.getPackageName());
            int resIdIconMessageType = MessageUtils.getIconResIdFromMsgType(msg.getMsgType(), msg.getAccountNo(), nbEmailAccount, nbGmailAccount);
            // A non-negative resource id shows the icon; for a negative id the icon is hidden only
            // when the type is NONE, and otherwise its visibility is left as it was.
            if (resIdIconMessageType >= 0) {

                views.setViewVisibility(iLayoutId, View.VISIBLE);

                // ignore iresource, and load the icon from the picture cache
                int iconResId = MessageUtils.getIconResIdFromMsgType(msg.getMsgType(), msg.getAccountNo(), nbEmailAccount, nbGmailAccount);
                // The cache key combines the type icon with the attachment type, so the cached
                // image can differ for messages of the same type.
                String iconKey = Message.getIconKey(ctx, iconResId, msg.getAttachmentType());

                String imgFilePath = mIm.getImageCachePath() + mIm.getKeyFromUrl(iconKey);

                File file = new File(imgFilePath);

                // The cached file is used directly by path; until it exists the placeholder
                // drawable is shown.
                if (file.exists())
                    views.setImageViewUri(iLayoutId, Uri.parse(imgFilePath));
                else
                    views.setImageViewResource(iLayoutId, R.drawable.icon_refresh); // icone de refresh qui veut dire "chargement en cours"
            }
            else if (msg.getMsgType() == MsgType.NONE) {
                views.setViewVisibility(iLayoutId, View.GONE);
            }

            //contact picture
            iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_contact_img", "id", ctx.getPackageName());

            // Contact pictures are read from the same image cache as the type icons.
            if (showContactPic)
            {
                // Load from the picture cache
                views.setViewVisibility(iLayoutId, View.VISIBLE);
                String fileImgName = null;

                ImageManager im = UpdateService.getImageManager(ctx);

                if (msg.getContactImgMngrKey() != null)
                {
                    // When the message has no image key, fileImgName stays null and string
                    // concatenation appends the text "null" to the cache path.
                    fileImgName =  im.getKeyFromUrl(msg.getContactImgMngrKey());
                }

                String fullFilePath = im.getImageCachePath() + fileImgName;

                File file = new File(fullFilePath);

                // If no file is found at that path, the generic unknown-contact image from the
                // cache is shown instead.
                if (file.exists())
                {
                    views.setImageViewUri(iLayoutId, Uri.parse(fullFilePath));
                }
                else
                {
                    // get the unknow people picture
                    views.setImageViewUri(iLayoutId, Uri.parse(im.getImageCachePath() + im.getKeyFromUrl(UNKNOW_CONTACT_KEY)));
                }

                // Put action on this contact picture
                if (msg.getContactLookupUri() != null)
                {
                    // With a contact lookup URI, tapping the picture opens that contact through a
                    // generic VIEW intent.
                    Intent intentPerson = new Intent(Intent.ACTION_VIEW);
                    intentPerson.setData(msg.getContactLookupUri());
                    PendingIntent intentPersonPending = PendingIntent.getActivity(ctx, 0, intentPerson, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(iLayoutId, intentPersonPending);
                }
                else
                {
                    // Without a contact, tapping sends a broadcast that shows a message for the
                    // unknown sender.
                    Intent intentPerson = new Intent();
                    intentPerson.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
                    intentPerson.setAction("org.elvivio.pure_messenger.ACTION_SHOW_UNKNOW_PEOPLE_TOAST");
                    PendingIntent intentPersonPending = PendingIntent.getBroadcast(ctx, 0, intentPerson, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(iLayoutId, intentPersonPending);
                }
            }
            else
            {
                views.setViewVisibility(iLayoutId, View.GONE);
            }

            // msg title
            msg.getSubject();

            boolean showFromLine = false;

            // Facebook, Twitter and SMS/MMS messages use the sender as their title, since these
            // types are shown by sender; all other types show the subject.
            if (msg.getMsgType().equals(MsgType.FACEBOOK))
                showFromLine = true;
            else if (msg.getMsgType().equals(MsgType.TWITTER))
                showFromLine = true;
            else if (msg.getMsgType().equals(MsgType.MMS_SMS))
                showFromLine = true;

            iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_title", "id", ctx.getPackageName());


            if (showFromLine)
            {
                String fromStr = msg.getFrom();

                // Unread messages get a star character prefixed to their title.
                if (msg.isUnread())
                    fromStr = "\u2605 " + fromStr; //add stars to lately received message

                views.setTextViewText(iLayoutId, fromStr);
                views.setTextColor(iLayoutId, txtColor);
            }
            else
            {
                String subjectStr = msg.getSubject();

                if (msg.isUnread())
                    subjectStr = "\u2605 " + subjectStr; //add stars to lately received message

                views.setTextViewText(iLayoutId, subjectStr);
                views.setTextColor(iLayoutId, txtColor);
            }

            // The preview is computed once and placed in whichever body view the branch below
            // shows.
            String shortMsgBody = UtilsMessagePreview.get(msg.getMsgType(), msg.getBody(), MAX_MSG_BODY_SIZE, false);

            //msg from and msg body
            if (showFromLine) {

                iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_from", "id", ctx.getPackageName());
                views.setViewVisibility(iLayoutId, View.GONE);

                iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_body", "id", ctx.getPackageName());
                views.setViewVisibility(iLayoutId, View.GONE);

                iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_body_long", "id", ctx.getPackageName());
                views.setTextViewText(iLayoutId, shortMsgBody);
                views.setViewVisibility(iLayoutId, View.VISIBLE);
                views.setTextColor(iLayoutId, txtColor);
            }
            else {
                iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_from", "id", ctx.getPackageName());
                views.setTextViewText(iLayoutId, msg.getFrom());
                views.setTextColor(iLayoutId, txtColor);
                views.setViewVisibility(iLayoutId, View.VISIBLE);

                iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_body", "id", ctx.getPackageName());
                views.setTextViewText(iLayoutId, shortMsgBody);
                views.setViewVisibility(iLayoutId, View.VISIBLE);
                views.setTextColor(iLayoutId, txtColor);

                iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_body_long", "id", ctx.getPackageName());
                views.setViewVisibility(iLayoutId, View.GONE);
            }

            //msg date
            iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_msg_date", "id", ctx.getPackageName());

            String dateTimeStr;
            // is the msg is not for the current day, show the date, then just time
            Date currentDayDate = new Date(System.currentTimeMillis());

            // Compares calendar year, month and day in the default time zone: a message from today
            // shows only its time (timeFmt), any other day shows a short date (dateFmt).
            if ((msg.getDate().getYear() == currentDayDate.getYear())&&(msg.getDate().getMonth() == currentDayDate.getMonth())&&(msg.getDate().getDate() == currentDayDate.getDate()))
                dateTimeStr = Utils.getTimeString(timeFmt, msg.getDate()).toString();
            else
                dateTimeStr = Utils.getShortDateString(dateFmt, msg.getDate()).toString();

            views.setTextViewText(iLayoutId, dateTimeStr);
            views.setTextColor(iLayoutId, txtColor);

            //Actions on preview panel
            Intent appIntent = new Intent();

            // Decides whether a tap opens the internal viewer. With the internal viewer off, the
            // external app is used. With it on and SELECTION_ALL, every type opens internally.
            // With it on and a restricted selection, only the selected types do, for example an
            // SMS opens internally only if SMS types are among the selected ones.
            boolean intPrevFlag = true;

            if ((useInternalViewer)&&(internalViewerProvider != ProvidersSelectionManager.SELECTION_ALL))
            {
                intPrevFlag = false;

                ProvidersSelectionManager internalViewerProviderSel = new ProvidersSelectionManager(internalViewerProvider);

                MsgType internalViewerForcedProviders[] = internalViewerProviderSel.getProvidersMsgTypesSelected();
                internalViewerProviderSel.getSelectionTab();

                for(MsgType msgType : internalViewerForcedProviders)
                {
                    if (msgType == msg.getMsgType())
                        intPrevFlag = true;
                }
            }

            PendingIntent appPending;

            if ((!useInternalViewer)||(!intPrevFlag))
            {
                // The external path is a broadcast to the receiver, which resolves the message
                // from the position in the URI and the msgIdKey extra.
                appIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
                appIntent.setAction("org.elvivio.pure_messenger.BROADCASTED_ACTION_OPEN_EXTERNAL_APP");
                appIntent.setData(appWidgetUri.buildUpon().appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
                appIntent.putExtra("msgIdKey", msg.getIdKey());
                appPending = PendingIntent.getBroadcast(ctx, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                // The internal path starts the viewer activity directly and also passes the
                // message type.
                appIntent.setClassName(ctx.getPackageName(), MessageViewerActivity.class.getName());
                appIntent.setData(appWidgetUri.buildUpon().appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
                appIntent.putExtra("msgIdKey", msg.getIdKey());
                appIntent.putExtra("msgType", msg.getMsgType());
                appPending = PendingIntent.getActivity(ctx, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            }

            // Only the centre area of the row opens the message; the right area opens the action
            // panel.
            iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_center", "id", ctx.getPackageName());
            views.setOnClickPendingIntent(iLayoutId, appPending);

            //action panel
            iLayoutId = res.getIdentifier("widget_list_msg" + iLayout + "_right", "id", ctx.getPackageName());

            Intent msgActionIntent = new Intent();
            msgActionIntent.setClassName(ctx.getPackageName(), org.elvivio.pure_messenger.WidgetRequestReceiver.class.getName());
            msgActionIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_ACTION_PANEL");
            msgActionIntent.setData(appWidgetUri.buildUpon().appendEncodedPath(Integer.toString(requestedMessageNumber)).build());

            // Requests the per-message action groups (mark as read, delete or archive, contextual)
            // and leaves out the super and generic ones used by the panel button.
            msgActionIntent.putExtra("showMarkAsRead", true);
            msgActionIntent.putExtra("showDeleteOrArchive", true);
            msgActionIntent.putExtra("showContextual", true);
            msgActionIntent.putExtra("showSuperActions", false);
            msgActionIntent.putExtra("showGeneric", false);
            msgActionIntent.putExtra("msgIdKey", msg.getIdKey());

            // FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this position's URI
            // and creates a new one, so the msgIdKey extra always belongs to the message now in
            // this row.
            PendingIntent msgActionPending = PendingIntent.getBroadcast(ctx, 0, msgActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(iLayoutId, msgActionPending);

            // Read back through getCurrentMessageNumber and getCurrentMsgType; in list mode they
            // describe the last row filled.
            currentMsgNumber = requestedMessageNumber;
            currentMsgType = msg.getMsgType();
        }
        else {

            int iLayoutId = res.getIdentifier("widget_list_msg" + iLayout, "id", ctx.getPackageName());
            // INVISIBLE hides the row but keeps its space, so the layout of the rows above does
            // not shift.
            views.setViewVisibility(iLayoutId, View.INVISIBLE);
            currentMsgType = MsgType.NONE;
        }

        return c_ret;
    }

    /**
     * Position last stored by fillOneMsgLayout, or 0 before any row has been filled.
     */
    public int getCurrentMessageNumber() {
        return currentMsgNumber;
    }

    /**
     * NONE after an empty row, and null before fillOneMsgLayout has run.
     */
    public MsgType getCurrentMsgType() { return currentMsgType; }
}

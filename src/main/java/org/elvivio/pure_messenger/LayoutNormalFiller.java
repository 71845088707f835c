/*
 * Fills a home-screen widget's RemoteViews with one message from that widget's list, styled and
 * wired from the widget's stored configuration. fillLayout first reads the configuration row
 * behind appWidgetUri into local variables. It then counts unread messages, loads the message at
 * the requested position, and sets colors, icons, texts and click PendingIntents on the shared
 * views object. Most click targets broadcast to WidgetRequestReceiver with the widget URI as data,
 * often extended by the message position. The number and type of the message last shown are kept
 * in fields, so callers can read them after fillLayout returns.
 */
package org.elvivio.pure_messenger;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.WidgetSkinsManagerParams.SkinWidgetSize;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.MainActions.MainActionsActivity;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.utils.Utils;

// --------------------------------------------------------------------------

public class LayoutNormalFiller
{
    private static final boolean LOGD = false;
    private static final String  TAG  = "LayoutFiller";

    // Extra Keys for inactivity to the first msg
    public static final String                   EXTRA_INACTIVITY_GO_TO_FIRST_MSG = "extra_inactivity_go_to_first_msg";

    /**
     * Context used for the content resolver, the package name, the image manager and every
     * PendingIntent built in fillLayout.
     */
    private Context                              ctx;

    /**
     * Views that fillLayout only records changes on; nothing here sends them to the widget host,
     * so the caller decides when they are applied.
     */
    private RemoteViews                          views;

    /**
     * Content URI of the widget's configuration row. Its last path segment must be the numeric
     * widget id, and it is also the base for per-message URIs such as widgetUri/4.
     */
    private Uri                                  appWidgetUri;

    /**
     * Position last filled by fillLayout. It is left unchanged when no message is found, so it
     * keeps its previous value, which is 0 before any successful fill.
     */
    private int                                  currentMsgNumber;
    /**
     * Type of the message last filled, or MsgType.NONE after an empty fill; it is null until
     * fillLayout has run.
     */
    private Message.MsgType                      currentMsgType;

    /**
     * Text width passed to Utils.cutText for the subject and sender. The wider value of 210
     * applies when the contact picture is hidden and its space is free.
     */
    private static final int                     TEXT_LAYOUT_WIDTH_WITH_CONTACT   = 165;
    private static final int                     TEXT_LAYOUT_WIDTH_WITHOUT_CONTACT = 210;
    /**
     * Font size and line limit passed to Utils.cutText for the subject; the float size is cast to
     * int at each call.
     */
    private static final float                   TEXT_SIZE_SUBJECT                 = 14;
    private static final int                     TEXT_MAX_LINES_SUBJECT            = 1;
    /**
     * The same pair for the sender line, one point smaller than the subject.
     */
    private static final float                   TEXT_SIZE_FROM                    = 13;
    private static final int                     TEXT_MAX_LINES_FROM               = 1;

    /**
     * Columns requested from the configuration row. Values are read back by column name, not by
     * position, so the index comments are only a reading aid and the order can change without
     * breaking the lookups.
     */
    private static final String[]                PROJECTION_APPWIDGETS            = new String[]
                                                                                  {
                                                                                          "background", // 0
                                                                                          "main_text_color", // 1
                                                                                          "time_format", // 2
                                                                                          "date_format", // 3
                                                                                          "background_transparency", // 4
                                                                                          "show_contact_picture", // 5
                                                                                          "show_reply_button", // 6
                                                                                          "show_delete_button", // 7
                                                                                          "show_mark_button", // 8
                                                                                          "msg_show_date_time", // 9
                                                                                          "use_internal_viewer", // 10
                                                                                          "internal_viewer_provider", // 11
                                                                                          "enable_inactivity_to_first", // 12
                                                                                          "text_size", // 13
                                                                                          "archive_instead_of_delete", // 14
                                                                                          "email_address_uuid", // 15
                                                                                          "email_address_uuid2", // 16
                                                                                          "email_address_uuid3", // 17
                                                                                          "gmail_address", // 18
                                                                                          "gmail_address2", // 19
                                                                                          "gmail_address3", // 20

                                                                                  };

    /**
     * Image cache fetched from UpdateService at the start of fillLayout; its cache path and key
     * mapping locate the message-type icon file on disk.
     */
    private ImageManager                         mIm;

    /**
     * Widget id parsed from appWidgetUri inside fillLayout to locate the skin background; it stays
     * 0 until then.
     */
    private int                                  mAppWidgetId                     = 0;

    // --------------------------------------------------------------------------

    public LayoutNormalFiller(
            final Context ctx,
            final RemoteViews views,
            final Uri appWidgetUri,
            final int nbMaxVisibleDays,
            final int widgetWidth,
            final int widgetTextviewWidth,
            final int widgetHeight,
            final int widgetHeaderLineSize,
            final int widgetDayLineSize,
            final int widgetEventLineSize,
            final SkinWidgetSize.WidgetSizeType widgetSizeType)
    {
        this.ctx = ctx;
        this.views = views;
        this.appWidgetUri = appWidgetUri;
    }

    // --------------------------------------------------------------------------

    public boolean fillLayout(final MessagesLister msgLister, int requestedMessageNumber)
    {
        // The defaults below stay in force when the configuration query returns null or no rows:
        // no skin, white text, every action button shown, no contact picture, no date line,
        // external viewer, return to the first message on inactivity enabled, normal text size and
        // no accounts.
        String skinName = "";
        boolean useBackground = false;
        Cursor cursor = null;
        int textColor = Color.WHITE;
        int textColorSemi = 00000000;
        int textLayoutSize = TEXT_LAYOUT_WIDTH_WITH_CONTACT;
        boolean showContactPicture = false;
        boolean showReplyButton = true;
        boolean showDeleteButton = true;
        boolean showMarkButton = true;
        String timeFormat = "";
        String dateFormat = "";
        boolean showMsgDate = false;
        boolean useInternalViewer = false;
        int internalViewerProvider = ProvidersSelectionManager.SELECTION_ALL;
        boolean enableInactivityToFirst = true;
        int textSizeType = 0;
        boolean mArchiveInsteadOfDelete = false;
        // Three slots each, one per uuid column and one per gmail column.
        String[] emailAccountsUuid = new String[3];
        String[] gmailAccounts = new String[3];
        int nbEmailAccounts = 0;
        int nbGmailAccounts = 0;

        // Resolver used for the configuration query against appWidgetUri.
        final ContentResolver resolver = ctx.getContentResolver();

        // Stored in mIm because the message-type icon lookup further down needs the cache path and
        // key mapping.
        mIm = UpdateService.getImageManager(ctx);

        try
        {
            // Query for current configuration of selected widget
            cursor = resolver.query(this.appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);

            // Only the first row is read; a null cursor or an empty result leaves every default
            // above untouched.
            if ((null != cursor) && cursor.moveToFirst())
            {
                skinName = cursor.getString(cursor.getColumnIndex("background"));
                // An empty skin name means no skin. useBackground and skinName go together to
                // SkinHelper for every skinned icon below.
                if (skinName.equals(""))
                {
                    useBackground = false;
                }
                else
                {
                    useBackground = true;
                }

                // The color is stored as the decimal text of a signed ARGB int, so opaque white is
                // "-1". Text that is not an int throws NumberFormatException out of fillLayout,
                // after the finally block has closed the cursor.
                textColor = Integer.parseInt(cursor.getString(cursor.getColumnIndex("main_text_color")));
                // AND-ing with 0x5affffff keeps red, green and blue and masks the alpha byte with
                // 0x5a. For opaque white 0xFFFFFFFF the result is 0x5AFFFFFF, about 35 percent
                // opaque, and it is used only for the date line.
                textColorSemi = (textColor & 0x5affffff);

                // Flag columns are stored as integers, and only the value 1 turns a flag on; 0, 2
                // or any other value turns it off.
                if (cursor.getInt(cursor.getColumnIndex("show_contact_picture")) == 1)
                {
                    showContactPicture = true;
                }
                else
                {
                    showContactPicture = false;
                }

                if (cursor.getInt(cursor.getColumnIndex("show_reply_button")) == 1)
                {
                    showReplyButton = true;
                }
                else
                {
                    showReplyButton = false;
                }

                if (cursor.getInt(cursor.getColumnIndex("show_delete_button")) == 1)
                {
                    showDeleteButton = true;
                }
                else
                {
                    showDeleteButton = false;
                }

                if (cursor.getInt(cursor.getColumnIndex("show_mark_button")) == 1)
                {
                    showMarkButton = true;
                }
                else
                {
                    showMarkButton = false;
                }

                // Format strings passed later to Utils.getDateString and Utils.getTimeString when
                // the date line is shown.
                timeFormat = cursor.getString(cursor.getColumnIndex("time_format"));
                dateFormat = cursor.getString(cursor.getColumnIndex("date_format"));

                if (cursor.getInt(cursor.getColumnIndex("msg_show_date_time")) == 1)
                {
                    showMsgDate = true;
                }
                else
                {
                    showMsgDate = false;
                }

                if (cursor.getInt(cursor.getColumnIndex("use_internal_viewer")) == 1)
                {
                    useInternalViewer = true;
                }
                else
                {
                    useInternalViewer = false;
                }

                // Selection code for ProvidersSelectionManager; SELECTION_ALL lets the internal
                // viewer open every message type.
                internalViewerProvider = cursor.getInt(cursor.getColumnIndex("internal_viewer_provider"));

                if (cursor.getInt(cursor.getColumnIndex("enable_inactivity_to_first")) == 1)
                {
                    enableInactivityToFirst = true;
                }
                else
                {
                    enableInactivityToFirst = false;
                }

                // Size code mapped later to a relative body text size: 1 gives 0.8, 2 gives 1.15,
                // 3 gives 1.3, and anything else gives 1.0.
                textSizeType = cursor.getInt(cursor.getColumnIndex("text_size"));

                // Read for every widget but used only for GMAIL messages, where it swaps the
                // delete action for archive.
                if (cursor.getInt(cursor.getColumnIndex("archive_instead_of_delete")) == 1)
                {
                    mArchiveInsteadOfDelete = true;
                }
                else
                {
                    mArchiveInsteadOfDelete = false;
                }

                // Three configured account slots per kind; an empty string marks an unused slot.
                emailAccountsUuid[0] = cursor.getString(cursor.getColumnIndex("email_address_uuid"));
                emailAccountsUuid[1] = cursor.getString(cursor.getColumnIndex("email_address_uuid2"));
                emailAccountsUuid[2] = cursor.getString(cursor.getColumnIndex("email_address_uuid3"));

                gmailAccounts[0] = cursor.getString(cursor.getColumnIndex("gmail_address"));
                gmailAccounts[1] = cursor.getString(cursor.getColumnIndex("gmail_address2"));
                gmailAccounts[2] = cursor.getString(cursor.getColumnIndex("gmail_address3"));

                // Each non-empty slot adds one, wherever it sits, so uuids "a", "", "b" give
                // nbEmailAccounts 2. Both counts are passed with the message's account number to
                // MessageUtils to choose the type icon.
                if (emailAccountsUuid[0].equals(""))
                {
                    nbEmailAccounts += 0;
                }
                else
                {
                    nbEmailAccounts += 1;
                }

                if (emailAccountsUuid[1].equals(""))
                {
                    nbEmailAccounts += 0;
                }
                else
                {
                    nbEmailAccounts += 1;
                }

                if (emailAccountsUuid[2].equals(""))
                {
                    nbEmailAccounts += 0;
                }
                else
                {
                    nbEmailAccounts += 1;
                }

                // The same count for the three gmail slots.
                if (gmailAccounts[0].equals(""))
                {
                    nbGmailAccounts += 0;
                }
                else
                {
                    nbGmailAccounts += 1;
                }

                if (gmailAccounts[1].equals(""))
                {
                    nbGmailAccounts += 0;
                }
                else
                {
                    nbGmailAccounts += 1;
                }

                if (gmailAccounts[2].equals(""))
                {
                    nbGmailAccounts += 0;
                }
                else
                {
                    nbGmailAccounts += 1;
                }

                // The text width follows the stored picture flag; it stays at 165 when no row was
                // read.
                if (showContactPicture)
                {
                    textLayoutSize = TEXT_LAYOUT_WIDTH_WITH_CONTACT;
                }
                else
                {
                    textLayoutSize = TEXT_LAYOUT_WIDTH_WITHOUT_CONTACT;
                }

            }
        }
        finally
        {
            // Closing in finally releases the cursor even when a parse above throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // Widget id taken from the URI's last segment, so a URI ending in /12 gives 12; a
        // non-numeric segment throws NumberFormatException.
        int appWidgetId = Integer.parseInt(this.appWidgetUri.getLastPathSegment());

        // ------------------------------------ Message
        // Fill the message part with data from the message
        // ++++++++++++++++++++++++++++++++++++
        // Unread messages number
        // ++++++++++++++++++++++++++++++++++++
        int msgUnreadCount = MessagesListerDb.getUnreadCount(ctx, appWidgetId, null);

        // The unread badge is shown only for a positive count. Otherwise the whole badge layout is
        // removed with GONE, which also frees its space.
        if (msgUnreadCount > 0)
        {
            views.setViewVisibility(R.id.layout_unread_messages, View.VISIBLE);

            // Fill message unread count
            views.setTextViewText(R.id.txt_unread_messages, Integer.toString(msgUnreadCount));

            // Unread indicator
            views.setImageViewBitmap(R.id.img_unread_messages, SkinHelper.getIconBitmapFromRessourceId(
                    ctx,
                    PmeWidgetSkinManagerPropertiesSkm.getInstance(),
                    useBackground,
                    skinName,
                    R.drawable.news_indicator,
                    false));
        }
        else
        {
            views.setViewVisibility(R.id.layout_unread_messages, View.GONE);
        }
        // ++++++++++++++++++++++++++++++++++++

        final Message msg = MessagesListerDb.getMsgFromMsgPosition(ctx, appWidgetId, requestedMessageNumber);

        // msg is null when MessagesListerDb returns nothing for the requested position. In that
        // case the app button gets no new click intent and the empty layout is filled at the end.
        if (null != msg)
        {
            // APP Intent
            final Intent appIntent = new Intent();
            PendingIntent appPending = null;
            // Starts true so that, with the internal viewer on and SELECTION_ALL configured, every
            // message type uses it.
            boolean useInternalViewerForThisMsgType = true;

            // Check if the internal viewer can be used for this msgType
            if (useInternalViewer)
            {
                // With a narrower selection the flag flips to false and returns to true only if
                // the message's type is among the selected ones. For example, a selection holding
                // only GMAIL keeps the internal viewer for GMAIL messages and sends every other
                // type to the external app.
                if (internalViewerProvider != ProvidersSelectionManager.SELECTION_ALL)
                {
                    useInternalViewerForThisMsgType = false;

                    ProvidersSelectionManager internalViewerProviderSel = new ProvidersSelectionManager(internalViewerProvider);

                    Message.MsgType[] msgTypes = internalViewerProviderSel.getProvidersMsgTypesSelected();

                    internalViewerProviderSel.getSelectionTab();

                    for (Message.MsgType msgType : msgTypes)
                    {
                        if (msgType == msg.getMsgType())
                            useInternalViewerForThisMsgType = true;
                    }

                }
            }

            // Internal viewer path: an activity opened with the message position in the URI and
            // the message key and type as extras. Otherwise a broadcast asks WidgetRequestReceiver
            // to open the external app for the message key.
            if (useInternalViewer && useInternalViewerForThisMsgType)
            {
                appIntent.setClassName(ctx.getPackageName(), MessageViewerActivity.class.getName());
                // Appending the position makes the data, and so the PendingIntent identity, differ
                // per message, e.g. widgetUri/3. Because every request code here is 0,
                // FLAG_UPDATE_CURRENT then only refreshes the extras of the intent for that same
                // position.
                appIntent.setData(appWidgetUri.buildUpon()
                        .appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
                appIntent.putExtra("msgIdKey", msg.getIdKey());
                appIntent.putExtra("msgType", msg.getMsgType());

                appPending = PendingIntent.getActivity(ctx, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                appIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
                appIntent.setAction("org.elvivio.pure_messenger.BROADCASTED_ACTION_OPEN_EXTERNAL_APP");
                appIntent.setData(appWidgetUri.buildUpon()
                        .appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
                appIntent.putExtra("msgIdKey", msg.getIdKey());

                appPending = PendingIntent.getBroadcast(ctx, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The whole message area is the click target for opening the message.
            views.setOnClickPendingIntent(R.id.layout_btn_app, appPending);
        }

        // -----------------------------------------------------------------------------------------
        // Skin Background
        // -----------------------------------------------------------------------------------------
        mAppWidgetId = Integer.parseInt(this.appWidgetUri.getLastPathSegment());

        // The background image comes from a nine-patch stored per widget id in internal memory,
        // not from skinName.
        views.setImageViewUri(R.id.widget_background, SkinHelper.getNinePatchBitmapUriFromInternalMemory(
                ctx,
                mAppWidgetId));

        // -----------------------------------------------------------------------------------------
        // Main Text Color
        // -----------------------------------------------------------------------------------------
        views.setTextColor(R.id.message_title, textColor);
        // Sender, body and counter share the configured color; only the date line uses the
        // semi-transparent variant.
        views.setTextColor(R.id.message_from, textColor);
        views.setTextColor(R.id.message_body, textColor);
        views.setTextColor(R.id.message_count, textColor);

        // -----------------------------------------------------------------------------------------
        // Previous Message Intent
        // -----------------------------------------------------------------------------------------
        final Intent prevMsgIntent = new Intent();
        // Navigation intents carry no message position; the receiver gets only the widget URI and
        // the inactivity flag.
        prevMsgIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
        prevMsgIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_PREV_MSG");
        prevMsgIntent.setData(this.appWidgetUri);
        prevMsgIntent.putExtra(EXTRA_INACTIVITY_GO_TO_FIRST_MSG, enableInactivityToFirst);

        // The bare widget URI gives one pending intent per widget and action. FLAG_UPDATE_CURRENT
        // refreshes the inactivity extra on the existing one.
        final PendingIntent prevMsgPending = PendingIntent.getBroadcast(ctx, 0, prevMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Both previous buttons share one PendingIntent, so they always send the same broadcast.
        views.setOnClickPendingIntent(R.id.layout_btn_prev_msg, prevMsgPending);
        views.setOnClickPendingIntent(R.id.layout_btn_prev2_msg, prevMsgPending);

        // -----------------------------------------------------------------------------------------
        // Next Message Intent
        // -----------------------------------------------------------------------------------------
        final Intent nextMsgIntent = new Intent();
        nextMsgIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
        nextMsgIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_NEXT_MSG");
        nextMsgIntent.setData(this.appWidgetUri);
        nextMsgIntent.putExtra(EXTRA_INACTIVITY_GO_TO_FIRST_MSG, enableInactivityToFirst);

        // The next action differs from the previous one, so this PendingIntent stays separate even
        // though both use the bare widget URI as data.
        final PendingIntent nextMsgPending = PendingIntent.getBroadcast(ctx, 0, nextMsgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Both next buttons share one PendingIntent, like the two previous buttons.
        views.setOnClickPendingIntent(R.id.layout_btn_next_msg, nextMsgPending);
        views.setOnClickPendingIntent(R.id.layout_btn_next2_msg, nextMsgPending);

        // -----------------------------------------------------------------------------------------
        // Next UNREAD Message Intent
        // -----------------------------------------------------------------------------------------
        final Intent nextUnreadIntent = new Intent();
        nextUnreadIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
        nextUnreadIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_NEXT_UNERAD_MSG");
        nextUnreadIntent.setData(this.appWidgetUri);
        nextUnreadIntent.putExtra(EXTRA_INACTIVITY_GO_TO_FIRST_MSG, enableInactivityToFirst);

        final PendingIntent nextUnreadMsgPending = PendingIntent.getBroadcast(ctx, 0, nextUnreadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the unread badge sends the next-unread broadcast for this widget, with the same
        // inactivity flag as the other navigation intents.
        views.setOnClickPendingIntent(R.id.btn_unread_messages, nextUnreadMsgPending);

        // -----------------------------------------------------------------------------------------
        // FIRST Message Intent
        // -----------------------------------------------------------------------------------------
        final Intent firstMsgIntent = new Intent();
        firstMsgIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
        firstMsgIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_FIRST_MSG");
        firstMsgIntent.setData(this.appWidgetUri);

        // With no flags, an existing matching PendingIntent is reused as it is, which suffices
        // here because this intent carries no extras to refresh.
        final PendingIntent firstMsgIntentPending = PendingIntent.getBroadcast(ctx, 0, firstMsgIntent, 0);
        // Tapping the message counter sends the first-message broadcast for this widget.
        views.setOnClickPendingIntent(R.id.btn_msg_counter, firstMsgIntentPending);

        // -----------------------------------------------------------------------------------------
        // Launch the main actions Intent
        // -----------------------------------------------------------------------------------------
        Intent appLauncherIntent = new Intent();
        appLauncherIntent.setClassName(ctx.getPackageName(), MainActionsActivity.class.getName());
        appLauncherIntent.setData(this.appWidgetUri);
        // An activity started from a widget click has no calling activity, so the new-task flag is
        // set on the launcher intent.
        appLauncherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent appLauncherIntentPending = PendingIntent.getActivity(ctx, 0, appLauncherIntent, 0);
        // The message-type icon doubles as the launcher for MainActionsActivity, scoped to this
        // widget by its URI.
        views.setOnClickPendingIntent(R.id.btn_msg_type, appLauncherIntentPending);

        // -----------------------------------------------------------------------------------------
        // Contact part
        // -----------------------------------------------------------------------------------------

        if (showContactPicture)
        {
            // The else branch uses INVISIBLE, which keeps the picture's space in the layout,
            // unlike GONE.
            views.setViewVisibility(R.id.layout_contact_image, View.VISIBLE);
        }
        else
        {
            views.setViewVisibility(R.id.layout_contact_image, View.INVISIBLE);
        }

        // The border icon is set whatever the flag says; the message branch below removes it with
        // GONE when pictures are off.
        views.setImageViewBitmap(R.id.img_contact_image_border, SkinHelper.getIconBitmapFromRessourceId(
                ctx,
                PmeWidgetSkinManagerPropertiesSkm.getInstance(),
                useBackground,
                skinName,
                R.drawable.contact_border,
                false));

        // Everything in this branch needs the message; the else branch at the end fills the
        // empty-list layout instead.
        if (null != msg)
        {
            // -----------------------------------------------------------------------------------------
            // Message icon type
            // -----------------------------------------------------------------------------------------
            if (MessageUtils
                    .getIconResIdFromMsgType(msg.getMsgType(), msg.getAccountNo(), nbEmailAccounts, nbGmailAccounts) >= 0)
            {
                // A non-negative resource id means the type has an icon. The id is looked up twice
                // with the same arguments, once for the test and once here.
                views.setViewVisibility(R.id.img_msg_type, View.VISIBLE);

                int iconId = MessageUtils.getIconResIdFromMsgType(
                        msg.getMsgType(),
                        msg.getAccountNo(),
                        nbEmailAccounts,
                        nbGmailAccounts);

                // The cache key depends on both the icon id and the attachment type, so one
                // message type can map to several cached files.
                String iconKey = Message.getIconKey(ctx, iconId, msg.getAttachmentType());

                // The full path is the cache directory followed by the file name mapped from the
                // key; the concatenation itself adds no separator.
                String imgFilePath = mIm.getImageCachePath()+mIm.getKeyFromUrl(iconKey);

                File f = new File(imgFilePath);

                // When the cached file is missing, a refresh icon is shown in its place.
                if(f.exists())
                {
                    views.setImageViewBitmap(R.id.img_msg_type, new BitmapDrawable(imgFilePath).getBitmap());
                }
                else
                {
                    views.setImageViewResource(R.id.img_msg_type, R.drawable.icon_refresh);
                }
            }
            // Unknown message type
            else if (msg.getMsgType() == MsgType.NONE)
            {
                // A negative id for NONE hides the icon; for any other type with a negative id,
                // the view keeps its earlier state.
                views.setViewVisibility(R.id.img_msg_type, View.GONE);
            }

            // -----------------------------------------------------------------------------------------
            // Reply Intent
            // -----------------------------------------------------------------------------------------
            if (showReplyButton)
            {
                // The reply button broadcasts an action-panel request carrying the per-position
                // URI and the message key.
                final Intent sendIntent = new Intent();
                sendIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
                sendIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_ACTION_PANEL");
                sendIntent.setData(appWidgetUri.buildUpon()
                        .appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
                sendIntent.putExtra("msgIdKey", msg.getIdKey());

                final PendingIntent replyPending = PendingIntent.getBroadcast(
                        ctx,
                        0,
                        sendIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.layout_btn_reply, replyPending);
                // The button is made visible here because an earlier fill may have hidden it with
                // GONE.
                views.setViewVisibility(R.id.layout_btn_reply, View.VISIBLE);

                views.setImageViewBitmap(R.id.img_btn_reply, SkinHelper.getIconBitmapFromRessourceId(
                        ctx,
                        PmeWidgetSkinManagerPropertiesSkm.getInstance(),
                        useBackground,
                        skinName,
                        R.drawable.ic_menu_reply,
                        false));
            }
            else
            {
                views.setViewVisibility(R.id.layout_btn_reply, View.GONE);
            }

            // -----------------------------------------------------------------------------------------
            // Delete Intent
            // -----------------------------------------------------------------------------------------
            if (showDeleteButton)
            {
                final Intent deleteIntent = new Intent();
                deleteIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
                // Archive is used only for GMAIL messages with the setting on. All other types,
                // and GMAIL with the setting off, use the delete action, and because the two
                // actions differ they get separate PendingIntents.
                if (msg.getMsgType().equals(MsgType.GMAIL) && mArchiveInsteadOfDelete)
                {
                    deleteIntent.setAction("org.elvivio.pure_messenger.BROADCASTED_ACTION_ARCHIVE");
                }
                else
                {
                    deleteIntent.setAction("org.elvivio.pure_messenger.ACTION_DELETE");
                }
                deleteIntent.setData(appWidgetUri.buildUpon()
                        .appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
                // The position is sent both in the URI and as an extra, together with the message
                // key.
                deleteIntent.putExtra("messageNumber", requestedMessageNumber);
                deleteIntent.putExtra("msgIdKey", msg.getIdKey());

                final PendingIntent deletePending = PendingIntent.getBroadcast(ctx, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.layout_btn_delete, deletePending);
                views.setViewVisibility(R.id.layout_btn_delete, View.VISIBLE);

                views.setImageViewBitmap(
                        R.id.img_btn_delete,
                        SkinHelper.getIconBitmapFromRessourceId(
                                ctx,
                                PmeWidgetSkinManagerPropertiesSkm.getInstance(),
                                useBackground,
                                skinName,
                                R.drawable.ic_menu_delete,
                                false));
            }
            else
            {
                views.setViewVisibility(R.id.layout_btn_delete, View.GONE);
            }

            // -----------------------------------------------------------------------------------------
            // Mark as read Intent
            // -----------------------------------------------------------------------------------------
            if (showMarkButton)
            {
                // Creating the mark as read PendingIntent
                Intent markAsReadIntent = new Intent();
                markAsReadIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
                // Mark-as-read is built like reply: a broadcast with the per-position URI and the
                // message key.
                markAsReadIntent.setAction("org.elvivio.pure_messenger.ACTION_MARK_AS_READ");
                markAsReadIntent.setData(appWidgetUri.buildUpon()
                        .appendEncodedPath(Integer.toString(requestedMessageNumber)).build());
                markAsReadIntent.putExtra("msgIdKey", msg.getIdKey());

                PendingIntent markAsReadPending = PendingIntent.getBroadcast(
                        ctx,
                        0,
                        markAsReadIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.layout_btn_mark, markAsReadPending);
                views.setViewVisibility(R.id.layout_btn_mark, View.VISIBLE);

                views.setImageViewBitmap(R.id.img_btn_mark, SkinHelper.getIconBitmapFromRessourceId(
                        ctx,
                        PmeWidgetSkinManagerPropertiesSkm.getInstance(),
                        useBackground,
                        skinName,
                        R.drawable.ic_menu_mark_as_read,
                        false));
            }
            else
            {
                views.setViewVisibility(R.id.layout_btn_mark, View.GONE);
            }

            // ---------------------------------------------------------------
            // Set thumb image behavior
            // ---------------------------------------------------------------
            if (showContactPicture)
            {
                // The picture is made visible explicitly because the branch without pictures
                // removes it with GONE.
                views.setViewVisibility(R.id.img_contact, View.VISIBLE);

                // A null key means no cached contact; then, as on a cache miss, the
                // unknown-contact icon is used.
                if (msg.getContactImgMngrKey() != null)
                {
                    // Get the cached contact thumb
                    Bitmap contactBitmap = UpdateService.getImageManager(ctx).get(msg.getContactImgMngrKey());

                    // A cache miss falls back to the skinned unknown-contact icon.
                    if (null != contactBitmap)
                    {
                        views.setImageViewBitmap(R.id.img_contact, contactBitmap);
                    }
                    else
                    {
                        views.setImageViewBitmap(R.id.img_contact, SkinHelper.getIconBitmapFromRessourceId(
                                ctx,
                                PmeWidgetSkinManagerPropertiesSkm.getInstance(),
                                useBackground,
                                skinName,
                                R.drawable.icon_unknow_contact,
                                false));

                    }
                }
                // Unknown contact
                else
                {
                    views.setImageViewBitmap(R.id.img_contact, SkinHelper.getIconBitmapFromRessourceId(
                            ctx,
                            PmeWidgetSkinManagerPropertiesSkm.getInstance(),
                            useBackground,
                            skinName,
                            R.drawable.icon_unknow_contact,
                            false));
                }

                // With a lookup URI, a tap opens the contact through ACTION_VIEW; without one, it
                // broadcasts a request for the unknown-person toast.
                if (null != msg.getContactLookupUri())
                {
                    // Create intent to run the Contact card
                    Intent intentPerson = new Intent(Intent.ACTION_VIEW);
                    intentPerson.setData(msg.getContactLookupUri());
                    // Wrap it in a PendingIntent
                    PendingIntent intentPersonPending = PendingIntent.getActivity(ctx, 0, intentPerson, PendingIntent.FLAG_UPDATE_CURRENT);
                    // And assign it to onClick
                    views.setOnClickPendingIntent(R.id.img_contact, intentPersonPending);
                }
                else
                {
                    final Intent intentPerson = new Intent();
                    intentPerson.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
                    intentPerson.setAction("org.elvivio.pure_messenger.ACTION_SHOW_UNKNOW_PEOPLE_TOAST");
                    // This intent has no data, so every widget shares one such PendingIntent.
                    final PendingIntent intentPersonPending = PendingIntent.getBroadcast(ctx, 0, intentPerson, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.img_contact, intentPersonPending);
                }
            }
            // "Auto-hide" the contact picture
            else
            {
                // Picture and border are removed with GONE, and the surrounding layout was already
                // made INVISIBLE above.
                views.setViewVisibility(R.id.img_contact, View.GONE);
                views.setViewVisibility(R.id.img_contact_image_border, View.GONE);
            }

            // -----------------------------------------------------------------------------------------
            // Message subject
            // -----------------------------------------------------------------------------------------
            String subjectStr = msg.getSubject();
            // Unread messages get a star and a space in front, added before trimming, so the star
            // counts toward the cut width.
            if (msg.isUnread())
            {
                subjectStr = "\u2605 " + subjectStr;
            }

            // Trimmed to one line at size 14 within a width of 165 or 210, depending on the
            // contact picture.
            String str = Utils.cutText(subjectStr, TEXT_MAX_LINES_SUBJECT, (int) TEXT_SIZE_SUBJECT, 1, textLayoutSize, true);
            views.setTextViewText(R.id.message_title, str);

            // -----------------------------------------------------------------------------------------
            // Message from / phone number
            // -----------------------------------------------------------------------------------------
            str = Utils.cutText(msg.getFrom(), TEXT_MAX_LINES_FROM, (int) TEXT_SIZE_FROM, 1, textLayoutSize, true);
            views.setTextViewText(R.id.message_from, str);

            // Maps the configured size code, so code 3 scales the body text to 130 percent.
            float textRelativeSize = 1.0f;
            if (textSizeType == 2)
                textRelativeSize = 1.15f;
            else if (textSizeType == 3)
                textRelativeSize = 1.3f;
            else if (textSizeType == 1)
                textRelativeSize = 0.8f;
            else
                textRelativeSize = 1.0f;

            // -----------------------------------------------------------------------------------------
            // Message body
            // -----------------------------------------------------------------------------------------
            String msgBody = UtilsMessagePreview.get(
                    msg.getMsgType(),
                    msg.getBody(),
                    2000,
                    true);

            SpannableString msgBodySpannedStr = new SpannableString(msgBody);
            // The span covers the whole body, so only the body is scaled; the subject and sender
            // keep their fixed sizes.
            msgBodySpannedStr.setSpan(new RelativeSizeSpan(textRelativeSize), 0, msgBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            views.setTextViewText(R.id.message_body, msgBodySpannedStr);

            // -----------------------------------------------------------------------------------------
            // Message date
            // -----------------------------------------------------------------------------------------
            if (showMsgDate)
            {
                // Date and time are formatted separately with the stored formats and joined by one
                // space.
                CharSequence strMsgTime = Utils.getDateString(dateFormat, msg.getDate()) + " " + Utils.getTimeString(timeFormat, msg.getDate());
                views.setTextViewText(R.id.message_time, strMsgTime);
                // The date line uses the alpha-reduced color computed from the main color.
                views.setTextColor(R.id.message_time, textColorSemi);
                views.setViewVisibility(R.id.message_time, View.VISIBLE);
            }
            else
            {
                views.setViewVisibility(R.id.message_time, View.GONE);
            }

            // -----------------------------------------------------------------------------------------
            // Message counter ie: 4/21
            // -----------------------------------------------------------------------------------------
            int msgCount = MessagesListerDb.getMsgCount(ctx, appWidgetId);
            // The position is zero-based, so position 3 in a list of 21 messages is shown as
            // "4/21".
            views.setTextViewText(R.id.message_count, (requestedMessageNumber + 1) + "/" + msgCount);
            // Stored only after a message was filled; callers read it back through
            // getCurrentMessageNumber.
            this.currentMsgNumber = requestedMessageNumber;
            this.currentMsgType = msg.getMsgType();
        }
        else
        {
            // -----------------------------------------------------------------------------------------
            // Default message subject
            // -----------------------------------------------------------------------------------------
            String str = Utils.cutText("No message", TEXT_MAX_LINES_SUBJECT, (int) TEXT_SIZE_SUBJECT, 1, textLayoutSize, true);
            // The placeholder title is trimmed the same way as a real subject.
            views.setTextViewText(R.id.message_title, str);
            views.setTextColor(R.id.message_title, textColor);

            // -----------------------------------------------------------------------------------------
            // Default Message from / phone number
            // -----------------------------------------------------------------------------------------
            str = Utils.cutText("", TEXT_MAX_LINES_FROM, (int) TEXT_SIZE_FROM, 1, textLayoutSize, true);
            views.setTextViewText(R.id.message_from, str);
            views.setTextColor(R.id.message_from, textColor);

            // -----------------------------------------------------------------------------------------
            // Default Message body
            // -----------------------------------------------------------------------------------------
            views.setTextViewText(R.id.message_body, "");
            views.setTextColor(R.id.message_body, textColor);

            // -----------------------------------------------------------------------------------------
            // Default Message counter ie: 0/0
            // -----------------------------------------------------------------------------------------
            views.setTextViewText(R.id.message_count, "0/0");
            views.setTextColor(R.id.message_count, textColor);

            // -----------------------------------------------------------------------------------------
            // Hide some elements
            // -----------------------------------------------------------------------------------------
            views.setViewVisibility(R.id.layout_contact_image, View.INVISIBLE);

            // The action buttons and the date line are removed because they need a message; the
            // contact block above only turns invisible, so it keeps its space.
            views.setViewVisibility(R.id.layout_btn_mark, View.GONE);
            views.setViewVisibility(R.id.layout_btn_delete, View.GONE);
            views.setViewVisibility(R.id.layout_btn_reply, View.GONE);
            views.setViewVisibility(R.id.message_time, View.GONE);

            // Only the type is reset here, so currentMsgNumber keeps the last filled position.
            this.currentMsgType = MsgType.NONE;
        }

        // Returns true on every path that completes; failures surface only as exceptions.
        return true;
    }

    // --------------------------------------------------------------------------

    public int getCurrentMessageNumber()
    {
        // Position stored by the last fillLayout call that found a message, or 0 if none has.
        return this.currentMsgNumber;
    }

    // --------------------------------------------------------------------------

    public Message.MsgType getCurrentMsgType()
    {
        // The type from the last fillLayout call: the message's type, NONE for an empty list, or
        // null before any call.
        return this.currentMsgType;
    }

    // --------------------------------------------------------------------------
}

// --------------------------------------------------------------------------

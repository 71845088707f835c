package org.elvivio.pure_messenger.MessageActions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.pure_messenger.DataModel.Message.MsgSubType;
import org.elvivio.pure_messenger.DataModel.Message.MsgType;
import org.elvivio.pure_messenger.R;

/**
 * <code>MessageActionsList</code> is a Message Action Model built from a widget and a skin.
 *         <p/>
 *         The list content depends on the message type and on the widget settings.
 *         Action types include:
 *         ACTION_MARK_AS_READ,
 *         ACTION_DELETE,
 *         ACTION_ARCHIVE,
 *         ACTION_NEW_EMAIL,
 *         ACTION_NEW_SMS,
 *         ACTION_REPLY,
 *         ACTION_CALL,
 *         ACTION_FB_UPDATE_STATUS
 *         ACTION_FB_PRIVATE_MESSAGE
 *         ACTION_FB_COMMENT_THIS,
 *         ACTION_FB_POST_TO_USER_WALL,
 *         ACTION_FB_LIKE_THIS
 */
public class MessageActionsList {
    /**
     * log
     */
    private static final String TAG = "MessageActionsList";

    /**
     * Enum Action
     */
    public enum ActionType {
        /**
         * mark currently selected message as read
         */
        ACTION_MARK_AS_READ,
        /**
         * mark currently selected message as starred
         */
        ACTION_MARK_AS_STARRED,
        /**
         * delete current message selected
         */
        ACTION_DELETE,
        /**
         * archive current message selected
         */
        ACTION_ARCHIVE,
        /**
         * open a new email compose form
         */
        ACTION_NEW_EMAIL,
        /**
         * open a new sms compose form
         */
        ACTION_NEW_SMS,
        /**
         * reply to current selected message
         */
        ACTION_REPLY,
        /**
         * call selected message
         */
        ACTION_CALL,
        /**
         * update facebook status
         */
        ACTION_FB_UPDATE_STATUS,
        /**
         * send a facebook private message
         */
        ACTION_FB_PRIVATE_MESSAGE,
        /**
         * comment message
         */
        ACTION_FB_COMMENT_THIS,
        /**
         * send a message on the current user's wall
         */
        ACTION_FB_POST_TO_USER_WALL,
        /**
         * like message
         */
        ACTION_FB_LIKE_THIS,
        /**
         * twitter -> update twitter status
         */
        ACTION_TW_UPDATE_STATUS,
        /**
         * retweet current selected tweet
         */
        ACTION_TW_RETWEET,
        /**
         * reply to sender
         */
        ACTION_TW_REPLY,
        /**
         * sent a twitter DM to the current selected contact
         */
        ACTION_TW_DIRECT_MESSAGE,
        /**
         * mark all currently viewed messages as read
         */
        ACTION_MARK_ALL_AS_READ,
        /**
         * delete all messages for the current filter
         */
        ACTION_DELETE_ALL,
        /**
         * mark as spam
         */
        ACTION_MARK_AS_SPAM,
        /**
         * update both facebook and twitter status
         */
        ACTION_FB_TW_UPDATE_STATUS,
        /**
         * forward current Message
         */
        ACTION_FORWARD,
        /**
         * direct share current Message
         */
        ACTION_SHARE,
        /**
         * reply to all
         */
        ACTION_REPLY_ALL,
    }

    /**
     * Projection used for the current AppWidget
     */
    private static final String[] PROJECTION_APPWIDGETS = {
            "enable_gmail",
            "enable_sms",
            "enable_mms",
            "enable_calls",
            "enable_mms",
            "enable_pop",
            "enable_pop",
            "enable_facebook",
            "background",
            "enable_twitter",
            "sms_use_internal_writer",
    };

    /**
     * Message Action List
     */
    ArrayList<MessageActionsRowModel> msgActionsList = new ArrayList<MessageActionsRowModel>();

    /**
     * Whether sms are written with the internal writer (widget setting)
     */
    private boolean mSmsUseInternalWriter = false;

    /**
     * Make a new Actions list
     *
     * @param ctx                         - the current context
     * @param configUri_p                 - The AppWidgetUri to extract settings from
     * @param msgType_p
     * @param msgSubType_p
     * @param addInConfigGenericActions_p - include generic actions
     * @param addInConfigSMSActions_p     - include actions specific to the current message
     * @param addInConfigReadMark_p       - add mark as read mark
     * @param addInConfigDelMark_p        - add delete mark
     * @param addInConfigSuperActions_p   - include super actions
     */
    public MessageActionsList(Context ctx, Uri configUri_p, MsgType msgType_p
            , MsgSubType msgSubType_p, boolean addInConfigGenericActions_p
            , boolean addInConfigSMSActions_p, boolean addInConfigReadMark_p
            , boolean addInConfigDelMark_p, boolean addInConfigSuperActions_p) {

        /**
         *
         * Get from the widget/preferences the display mode for thoses major states:
         * -isGmailActive
         * -isSMSActive
         * -isEMailActive
         * -isTwitterActive
         * -isFacebookActive
         * -isCallActive
         * -skin
         */
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;

        try {
            // Only the first row of the config query is read. A null cursor or an empty result
            // leaves the list empty and mSmsUseInternalWriter false, and then no super actions are
            // added either.
            c = configUri_p == null ? null : cr.query(configUri_p, PROJECTION_APPWIDGETS, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    /**
                     * Get from the widget/preferences the display mode for thoses major states:
                     */
                    int isGmailActive = c.getInt(c.getColumnIndex("enable_gmail"));
                    int isEMailActive = c.getInt(c.getColumnIndex("enable_pop"));
                    int isSMSActive = c.getInt(c.getColumnIndex("enable_sms"));
                    int isMMSActive = c.getInt(c.getColumnIndex("enable_mms"));
                    int isFacebookActive = c.getInt(c.getColumnIndex("enable_facebook"));
                    int isTwitterActive = c.getInt(c.getColumnIndex("enable_twitter"));
                    int isCallActive = c.getInt(c.getColumnIndex("enable_calls"));
                    String mSkin = c.getString(c.getColumnIndex("background"));
                    // Only the exact value 1 turns the internal writer on; 0, 2 or any other value
                    // leaves it off. The enable_* flags below are tested the same way against 1.
                    mSmsUseInternalWriter = (c.getInt(c.getColumnIndex("sms_use_internal_writer")) == 1);

                    /**
                     * Add the actions of the message's own type
                     */
                    if ((msgType_p == MsgType.EMAIL) || (msgType_p == MsgType.GMAIL)) {
                        // The message's own type is added first, so its actions lead the list.
                        // This is the only call that passes addInConfigSMSActions_p through; every
                        // other service section below gets false. Example: an MMS_SMS message with
                        // email and Facebook enabled and all flags true gives MARK_AS_READ,
                        // DELETE, NEW_SMS, REPLY, SHARE, CALL, then NEW_EMAIL, then
                        // FB_UPDATE_STATUS: eight rows.
                        addGmailEmailActions(ctx, mSkin, msgType_p, addInConfigGenericActions_p, addInConfigSMSActions_p, addInConfigReadMark_p, addInConfigDelMark_p);
                    } else if (msgType_p == MsgType.MMS_SMS) {
                        addSmsActions(ctx, mSkin, msgType_p, addInConfigGenericActions_p, addInConfigSMSActions_p, addInConfigReadMark_p, addInConfigDelMark_p);
                    } else if (msgType_p == MsgType.CALL) {
                        addCallsActions(ctx, mSkin, msgType_p, addInConfigGenericActions_p, addInConfigSMSActions_p, addInConfigReadMark_p, addInConfigDelMark_p);
                    } else if (msgType_p == MsgType.FACEBOOK) {
                        addFacebookActions(ctx, mSkin, msgType_p, msgSubType_p, addInConfigGenericActions_p, addInConfigSMSActions_p, addInConfigReadMark_p, addInConfigDelMark_p);
                    } else if (msgType_p == MsgType.TWITTER) {
                        addTwitterActions(ctx, mSkin, msgType_p, msgSubType_p, addInConfigGenericActions_p, addInConfigSMSActions_p, addInConfigReadMark_p, addInConfigDelMark_p);
                    }

                    /**
                     * Add Email actions?
                     */
                    if (((isGmailActive == 1) || (isEMailActive == 1)) && (msgType_p != MsgType.EMAIL) && (msgType_p != MsgType.GMAIL)) {
                        // Each service section skips the message's own type, so a section is never
                        // added twice. Item-specific actions are off here. The read and delete
                        // marks are still passed, but every add method also checks the message
                        // type, so in practice only the generic "new ..." or status-update action
                        // appears for another service.
                        addGmailEmailActions(ctx, mSkin, msgType_p, addInConfigGenericActions_p, false, addInConfigReadMark_p, addInConfigDelMark_p);
                    }

                    /**
                     * Add SMS/MMS actions?
                     */
                    if (((isSMSActive == 1) || (isMMSActive == 1)) && (msgType_p != MsgType.MMS_SMS)) {
                        addSmsActions(ctx, mSkin, msgType_p, addInConfigGenericActions_p, false, addInConfigReadMark_p, addInConfigDelMark_p);
                    }

                    /**
                     * Add Calls actions?
                     */
                    if ((isCallActive == 1) && (msgType_p != MsgType.CALL)) {
                        // addCallsActions keeps all its actions under the item-specific flag.
                        // Because false is passed here, this call never adds anything; enabling
                        // calls only affects the list when the message is itself a CALL.
                        addCallsActions(ctx, mSkin, msgType_p, addInConfigGenericActions_p, false, addInConfigReadMark_p, addInConfigDelMark_p);
                    }

                    /**
                     * Add Facebook actions?
                     */
                    if ((isFacebookActive == 1) && (msgType_p != MsgType.FACEBOOK)) {
                        addFacebookActions(ctx, mSkin, msgType_p, msgSubType_p, addInConfigGenericActions_p, false, addInConfigReadMark_p, addInConfigDelMark_p);
                    }

                    /**
                     * Add Twitter actions?
                     */
                    if ((isTwitterActive == 1) && (msgType_p != MsgType.TWITTER)) {
                        addTwitterActions(ctx, mSkin, msgType_p, msgSubType_p, addInConfigGenericActions_p, false, addInConfigReadMark_p, addInConfigDelMark_p);
                    }

                    /**
                     * Add Super actions?
                     */
                    if (addInConfigSuperActions_p) {
                        // Super actions come last, use the general icon, and do not depend on any
                        // enable_* flag. Like everything else, they are added only when a config
                        // row was found.
                        msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_MARK_ALL_AS_READ, ctx.getResources().getString(R.string.message_action_mark_all_as_read), R.drawable.icon_general, mSkin));
                        msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_DELETE_ALL, ctx.getResources().getString(R.string.message_action_delete_all), R.drawable.icon_general, mSkin));
                    }
                }
            }
        } finally {
            // The cursor is closed even when reading a column or building an action throws.
            if (c != null) c.close();
        }
    }

    /**
     * This is false unless the config row was read and sms_use_internal_writer was exactly 1.
     */
    public boolean getSmsUseInternalWriter() {
        return mSmsUseInternalWriter;
    }

    /**
     * <code>addTwitterActions</code> add specific twitter actions to the action list
     *
     * @param ctx
     * @param mSkin
     * @param myMsgType_p
     * @param addInConfigGenericActions_p
     * @param addInConfigItemSpecificActions_p
     * @param addInConfigReadMark_p
     * @param addInConfigDelMark_p
     */
    private void addTwitterActions(Context ctx, String mSkin, MsgType myMsgType_p, MsgSubType myMsgSubType_p, boolean addInConfigGenericActions_p, boolean addInConfigItemSpecificActions_p, boolean addInConfigReadMark_p, boolean addInConfigDelMark_p) {

        /**
         * Spécific post actions
         */
        if (addInConfigItemSpecificActions_p) {

            /**
             * Mark as read
             */
            if ((myMsgType_p == MsgType.TWITTER)) {
                // For Twitter, mark as read and delete depend only on the item-specific flag and
                // the TWITTER type. The read and delete mark parameters are not consulted here,
                // unlike for SMS, calls and email.
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_MARK_AS_READ, ctx.getResources().getString(R.string.message_action_mark_as_read), R.drawable.icon_twitter, mSkin));
            }

            /**
             * Delete
             */
            if ((myMsgType_p == MsgType.TWITTER)) {
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_DELETE, ctx.getResources().getString(R.string.message_action_delete), R.drawable.icon_twitter, mSkin));
            }
        }

        /**
         * Twitter status update
         */

        if (addInConfigGenericActions_p) {
            // Status update is a generic action, so it also appears when the message belongs to
            // another service and Twitter is enabled.
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_TW_UPDATE_STATUS, ctx.getResources().getString(R.string.message_action_tw_update_status), R.drawable.icon_twitter, mSkin));
        }

        /**
         * Specific tweet actions
         */
        if (addInConfigItemSpecificActions_p) {

            /**
             * Reply TW
             */
            if (myMsgSubType_p.equals(MsgSubType.TWITTER_TWEET)) {
                // Reply, retweet, direct message and share appear only for TWITTER_TWEET subtypes.
                // The subtype must not be null whenever item-specific actions are requested, or
                // equals throws.
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_TW_REPLY, ctx.getResources().getString(R.string.message_action_tw_reply), R.drawable.icon_twitter, mSkin));
            }

            /**
             * Retweet
             */
            if (myMsgSubType_p.equals(MsgSubType.TWITTER_TWEET)) {
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_TW_RETWEET, ctx.getResources().getString(R.string.message_action_tw_retweet), R.drawable.icon_twitter, mSkin));
            }

            /**
             * DM TW
             */
            if (myMsgSubType_p.equals(MsgSubType.TWITTER_TWEET)) {
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_TW_DIRECT_MESSAGE, ctx.getResources().getString(R.string.message_action_tw_send_direct_message), R.drawable.icon_twitter, mSkin));
            }

            /**
             * Share action
             */
            if (myMsgSubType_p.equals(MsgSubType.TWITTER_TWEET)) {
                // Share uses the common share icon rather than the Twitter icon, the same as in
                // every other section.
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_SHARE, ctx.getResources().getString(R.string.message_action_share), R.drawable.icon_share, mSkin));
            }
        }
    }

    /**
     * <code>addFacebookActions</code> add specific facebook actions to the action menu
     *
     * @param ctx
     * @param mSkin
     * @param myMsgType_p
     * @param addInConfigGenericActions_p
     * @param addInConfigItemSpecificActions_p
     * @param addInConfigReadMark_p
     * @param addInConfigDelMark_p
     */
    private void addFacebookActions(Context ctx, String mSkin, MsgType myMsgType_p, MsgSubType myMsgSubType_p, boolean addInConfigGenericActions_p, boolean addInConfigItemSpecificActions_p, boolean addInConfigReadMark_p, boolean addInConfigDelMark_p) {

        /**
         * Spécific post actions
         */
        if (addInConfigItemSpecificActions_p) {

            /**
             * Mark as read
             */
            if ((myMsgType_p == MsgType.FACEBOOK)) {
                // For Facebook, as for Twitter, mark as read and delete ignore the read and delete
                // mark parameters.
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_MARK_AS_READ, ctx.getResources().getString(R.string.message_action_mark_as_read), R.drawable.icon_facebook, mSkin));
            }

            /**
             * Delete
             */
            if ((myMsgType_p == MsgType.FACEBOOK)) {
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_DELETE, ctx.getResources().getString(R.string.message_action_delete), R.drawable.icon_facebook, mSkin));
            }
        }

        /**
         * Facebook status update
         */
        if (addInConfigGenericActions_p) {
            // Status update is generic, so it is also offered under another message type when
            // Facebook is enabled.
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_FB_UPDATE_STATUS, ctx.getResources().getString(R.string.message_action_fb_update_status), R.drawable.icon_facebook, mSkin));
        }

        /**
         * Specific post actions
         */
        if (addInConfigItemSpecificActions_p && (myMsgType_p == MsgType.FACEBOOK)) {

            /**
             * FB message action: post to wall
             */
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_FB_POST_TO_USER_WALL, ctx.getResources().getString(R.string.message_action_fb_post_wall), R.drawable.icon_facebook, mSkin));

            /**
             * FB Feed/friend wall actions, comment and like this
             */
            if (myMsgSubType_p.equals(MsgSubType.FACEBOOK_FEED) || myMsgSubType_p.equals(MsgSubType.FACEBOOK_WALL)) {
                // Post to wall is offered for every Facebook subtype, but comment, like and share
                // only for FACEBOOK_FEED and FACEBOOK_WALL. The subtype is dereferenced here, so
                // it must not be null for a Facebook message with item-specific actions on.
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_FB_COMMENT_THIS, ctx.getResources().getString(R.string.message_action_fb_comment_this), R.drawable.icon_facebook, mSkin));
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_FB_LIKE_THIS, ctx.getResources().getString(R.string.message_action_fb_like_this), R.drawable.icon_facebook, mSkin));
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_SHARE, ctx.getResources().getString(R.string.message_action_share), R.drawable.icon_share, mSkin));
            }
        }
    }

    /**
     * <code>addSmsActions</code> add specific sms actions to the current actions list
     *
     * @param ctx
     * @param mSkin
     * @param myMsgType_p
     * @param addInConfigGenericActions_p
     * @param addInConfigItemSpecificActions_p
     * @param addInConfigReadMark_p
     * @param addInConfigDelMark_p
     */
    private void addSmsActions(Context ctx, String mSkin, MsgType myMsgType_p, boolean addInConfigGenericActions_p, boolean addInConfigItemSpecificActions_p, boolean addInConfigReadMark_p, boolean addInConfigDelMark_p) {

        /**
         * Spécific post actions: Mark as Read?
         */
        if ((myMsgType_p == MsgType.MMS_SMS) && (addInConfigReadMark_p == true)) {
            // The SMS read and delete marks follow their own parameters and not the item-specific
            // flag, so they can appear even when addInConfigSMSActions_p is false, but only for an
            // MMS_SMS message.
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_MARK_AS_READ, ctx.getResources().getString(R.string.message_action_mark_as_read), R.drawable.icon_sms, mSkin));
        }

        /**
         * Spécific post actions: Delete?
         */
        if ((myMsgType_p == MsgType.MMS_SMS) && (addInConfigDelMark_p == true)) {
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_DELETE, ctx.getResources().getString(R.string.message_action_delete), R.drawable.icon_sms, mSkin));
        }

        /**
         * Sms generic actions
         */
        if (addInConfigGenericActions_p) {
            // New SMS is the only SMS action added when another message type has SMS or MMS
            // enabled.
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_NEW_SMS, ctx.getResources().getString(R.string.message_action_new_sms), R.drawable.icon_sms, mSkin));
        }

        /**
         * Sms specific actions actions: Reply, Share, Call Back
         */
        if (addInConfigItemSpecificActions_p && (myMsgType_p == MsgType.MMS_SMS)) {
            // Reply, share and call back are added together and in this order. Call back uses the
            // call icon, not the SMS icon.
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_REPLY, ctx.getResources().getString(R.string.message_action_reply), R.drawable.icon_sms, mSkin));
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_SHARE, ctx.getResources().getString(R.string.message_action_share), R.drawable.icon_share, mSkin));
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_CALL, ctx.getResources().getString(R.string.message_action_call), R.drawable.icon_call, mSkin));
        }
    }

    /**
     * <code>addCallsActions</code> add specific calls actions to the action list
     *
     * @param ctx
     * @param mSkin
     * @param myMsgType_p
     * @param addInConfigGenericActions_p
     * @param addInConfigItemSpecificActions_p
     * @param addInConfigReadMark_p
     * @param addInConfigDelMark_p
     */
    private void addCallsActions(Context ctx, String mSkin, MsgType myMsgType_p, boolean addInConfigGenericActions_p, boolean addInConfigItemSpecificActions_p, boolean addInConfigReadMark_p, boolean addInConfigDelMark_p) {

        if (addInConfigItemSpecificActions_p) {

            /**
             * For a call, mark as read and delete when requested
             */
            if ((myMsgType_p == MsgType.CALL) && (addInConfigReadMark_p == true)) {
                // For calls, the read and delete marks need both the item-specific flag and their
                // own mark parameter.
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_MARK_AS_READ, ctx.getResources().getString(R.string.message_action_mark_as_read), R.drawable.icon_call, mSkin));
            }

            if ((myMsgType_p == MsgType.CALL) && (addInConfigDelMark_p == true)) {
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_DELETE, ctx.getResources().getString(R.string.message_action_delete), R.drawable.icon_call, mSkin));
            }

            /**
             * Call Back Action
             */
            if ((myMsgType_p == MsgType.CALL)) {
                // Call back, share and reply are added in this order, the reverse of the SMS
                // section. Reply keeps the SMS icon.
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_CALL, ctx.getResources().getString(R.string.message_action_call), R.drawable.icon_call, mSkin));
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_SHARE, ctx.getResources().getString(R.string.message_action_share), R.drawable.icon_share, mSkin));
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_REPLY, ctx.getResources().getString(R.string.message_action_reply), R.drawable.icon_sms, mSkin));
            }
        }
    }

    /**
     * <code>addGmailEmailActions</code> add specific Gmail/Email actions to the action list
     *
     * @param ctx
     * @param mSkin
     * @param myMsgType_p
     * @param addInConfigGenericActions_p
     * @param addInConfigItemSpecificActions_p
     * @param addInConfigReadMark_p
     * @param addInConfigDelMark_p
     */
    private void addGmailEmailActions(Context ctx, String mSkin, MsgType myMsgType_p, boolean addInConfigGenericActions_p, boolean addInConfigItemSpecificActions_p, boolean addInConfigReadMark_p, boolean addInConfigDelMark_p) {
        /**
         * Local vars
         */
        int localResIconId = R.drawable.icon_email;

        /**
         * Select icon
         */
        if (addInConfigItemSpecificActions_p && myMsgType_p.equals(MsgType.GMAIL))
            localResIconId = R.drawable.icon_gmail;

        /**
         * Spécific post actions: Mark as Read?
         */
        if ((addInConfigReadMark_p == true) && ((myMsgType_p == MsgType.EMAIL) || (myMsgType_p == MsgType.GMAIL))) {
            // The Gmail icon is used only for a GMAIL message with item-specific actions on.
            // Otherwise, including a GMAIL message with that flag off, every email row, these
            // marks included, shows the generic email icon. Archive and spam are offered only for
            // GMAIL, while delete, reply, reply all, forward and share are offered for both EMAIL
            // and GMAIL.
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_MARK_AS_READ, ctx.getResources().getString(R.string.message_action_mark_as_read), localResIconId, mSkin));
        }

        /**
         * Spécific post actions: Delete?
         */
        if (addInConfigDelMark_p) {

            /**
             * Mark as Deleted
             */
            if ((myMsgType_p == MsgType.EMAIL) || (myMsgType_p == MsgType.GMAIL))
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_DELETE, ctx.getResources().getString(R.string.message_action_delete), localResIconId, mSkin));

            /**
             * Archive message
             */
            if (myMsgType_p == MsgType.GMAIL)
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_ARCHIVE, ctx.getResources().getString(R.string.message_action_archive), localResIconId, mSkin));
        }

        /**
         * Email generic actions
         */
        if (addInConfigGenericActions_p)
            msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_NEW_EMAIL, ctx.getResources().getString(R.string.message_action_new_email), localResIconId, mSkin));

        /**
         * Email specific actions
         */
        if (addInConfigItemSpecificActions_p) {

            /**
             * Reply
             */
            if ((myMsgType_p == MsgType.EMAIL) || (myMsgType_p == MsgType.GMAIL))
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_REPLY, ctx.getResources().getString(R.string.message_action_reply), localResIconId, mSkin));

            /**
             * Reply All
             */
            if ((myMsgType_p == MsgType.EMAIL) || (myMsgType_p == MsgType.GMAIL))
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_REPLY_ALL, ctx.getResources().getString(R.string.message_action_reply_all), localResIconId, mSkin));

            /**
             * Forward
             */
            if ((myMsgType_p == MsgType.EMAIL) || (myMsgType_p == MsgType.GMAIL))
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_FORWARD, ctx.getResources().getString(R.string.message_action_forward), localResIconId, mSkin));

            /**
             * Mark as Spam
             */
            if (myMsgType_p == MsgType.GMAIL)
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_MARK_AS_SPAM, ctx.getResources().getString(R.string.message_action_spam), localResIconId, mSkin));

            /**
             * Share
             */
            if ((myMsgType_p == MsgType.EMAIL) || (myMsgType_p == MsgType.GMAIL))
                msgActionsList.add(new MessageActionsRowModel(ActionType.ACTION_SHARE, ctx.getResources().getString(R.string.message_action_share), R.drawable.icon_share, mSkin));
        }
    }

    /**
     * @return the actions list
     */
    public ArrayList<MessageActionsRowModel> getList() {

        // The internal list itself is returned, so any change a caller makes to it changes this
        // object's actions.
        return msgActionsList;
    }


    /**
     * Class <code>MessageActionsRowModel </code> is a simple action model used in the actions list
     */
    class MessageActionsRowModel {
        /**
         * Action name
         */
        private String name;

        /**
         * Default icon resource id, use getIcon to get an icon resolved from the skin
         */
        private int iconResId;

        /**
         * The name of the current widget skin, used to retrieve the icon
         */
        private String skinName;

        /**
         * The action type
         */
        private ActionType action;

        /**
         * Create a MessageActionsRowModel
         *
         * @param action_p    - The action type
         * @param name_p      - the name of the action
         * @param iconResId_p - the default icon drawable id
         * @param skinName_p  - the name of the current skin (used to retrieve the icon)
         */
        MessageActionsRowModel(ActionType action_p, String name_p, int iconResId_p, String skinName_p) {
            // The row keeps the skin name it was built with. getIcon ignores it and uses the skin
            // passed in by the caller.
            name = name_p;
            iconResId = iconResId_p;
            skinName = skinName_p;
            action = action_p;
        }

        /**
         * Return the name of the action
         */
        @Override
        public String toString() {
            // The label doubles as the string form of the row, so anything that converts the row
            // to text shows the action name.
            return name;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return the skin name
         */
        public String getSkinName() {
            return skinName;
        }

        /**
         * @return the action
         */
        public ActionType getAction() {
            return action;
        }

        /**
         * Return a bitmap of the icon from skin/resources
         *
         * @param ctx             - the current activity context
         * @param currentLocSkin_p - the current skin name
         * @return a Bitmap
         */
        public Bitmap getIcon(Context ctx, String currentLocSkin_p) {
            // A null or empty skin name turns skinning off, and the icon is loaded with the
            // default resource id alone.
            boolean isSkinEnabled_p = true;

            // No skin when the skin name is empty
            if ((currentLocSkin_p == null) || (currentLocSkin_p.equals("")))
                isSkinEnabled_p = false;

            // Load the icon from the skin or the resources
            return SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), isSkinEnabled_p, currentLocSkin_p, iconResId, false);
        }

        /**
         * @return the icon resource id
         */
        public int getIconId() {
            // This is the unskinned default id. Use getIcon for the icon resolved from the skin.
            return iconResId;
        }
    }
}

/*
 * Collects the package name, activity, intent actions and content URIs used to reach AquaMail, all
 * derived from APP_BASE_NAME. checkK9Version reports true for any context, and showWarningPanelK9
 * has an empty body.
 */
package org.elvivio.pure_messenger.Providers.Email.aquamail;

import android.content.Context;
import android.net.Uri;

/**
 * URIs and other properties for the AquaMail Email application logic
 */
public class AquaAppProps {

    /**
     * External broadcast message for notification refresh
     */
    public static final String EXTERNAL_BROADCAST_REFRESH_NEW_NOTIFICATION = "org.kman.AquaMail.NEW_NOTIFICATION";
    /**
     * Broadcast action sent when AquaMail clears a notification.
     */
    public static final String EXTERNAL_BROADCAST_REFRESH_CLEARED_NOTIFICATION = "org.kman.AquaMail.CLEARED_NOTIFICATION";
    public static final String APP_BASE_NAME = "org.kman.AquaMail";
    public static final String APP_CONV_ACTIVITY = APP_BASE_NAME + ".ui.AccountListActivity";
    public static final String APP_CLASS_NAME = APP_BASE_NAME;
    /**
     * Sync request action, paired with the smart-folder URI below as its data.
     */
    public static final String EXTERNAL_BROADCAST_REFRESH_ACTION = APP_BASE_NAME + ".datax.ACCOUNT_ACTION_SYNC";
    public static final Uri EXTERNAL_BROADCAST_REFRESH_ACTION_URI = Uri.parse("content://" + APP_BASE_NAME + ".data/global/smart");
    public static final String ACTION_MARK_AS_READ = "org.kman.AquaMail.datax.MESSAGE_ACTION_MARK_READ";
    public static final String ACTION_DELETE = "org.kman.AquaMail.datax.MESSAGE_ACTION_DELETE";

    public static final boolean ENABLE_VERSION_CHECKING = false;
    /**
     * CONTENT_PROVIDER_URI and CONTENT_URI parse the same string, so they are equal.
     */
    public static final Uri CONTENT_PROVIDER_URI = Uri.parse("content://" + APP_BASE_NAME + ".datax");
    public static final Uri CONTENT_URI = Uri.parse("content://" + APP_BASE_NAME + ".datax");
    /**
     * Base URI for message rows; the trailing slash matters when paths are appended to it.
     */
    public static final Uri CONTENT_MESSAGES_URI = Uri.parse("content://" + APP_BASE_NAME + ".datax.messages/");
    public static final Uri CONTENT_ACCOUNTS_URI = Uri.parse("content://" + APP_BASE_NAME + ".datax.accounts/accounts");

    /**
     * The context is ignored, so callers always proceed as though the version check passed.
     */
    public static boolean checkK9Version(Context ctx) {
        return true;
    }

    public static void showWarningPanelK9(Context ctx) {

    }





    public static String getWarningToastMessage(Context mCtx) {
        return "";
    }
}

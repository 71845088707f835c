/*
 * Builds the content-provider URIs that the connector classes query, update and delete against,
 * all under one content authority, and holds the package, activity and broadcast action names used
 * for the connector. The URI helpers append the account UUID and message id as already-encoded
 * path segments, so these values go into the path without escaping.
 */
package org.elvivio.pure_messenger.Providers.Email.emailConnector;

import android.content.Context;
import android.net.Uri;

public class EmailConnectorProps
{
    public static final boolean ENABLE_VERSION_CHECKING = false;

    public static final Uri CONTENT_PROVIDER_URI = Uri.parse("content://org.elvivio.emailConnector.messageprovider");
    public static final Uri CONTENT_URI = Uri.parse("content://org.elvivio.emailConnector.messageprovider");
    /**
     * Because this path already ends in a slash, the account segment appended later adds no second
     * separator.
     */
    public static final Uri CONTENT_MESSAGES_URI = CONTENT_URI.buildUpon().appendEncodedPath("inbox_messages/").build();
    public static final Uri CONTENT_MESSAGE_URI = CONTENT_URI.buildUpon().appendEncodedPath("inbox_message/").build();
    public static final Uri CONTENT_ACCOUNTS_URI = CONTENT_URI.buildUpon().appendEncodedPath("accounts").build();
    public static final Uri CONTENT_FOLDERS_URI = CONTENT_URI.buildUpon().appendEncodedPath("folders").build();

    public static final String APP_CONV_ACTIVITY = "org.elvivio.emailConnector.activity.Accounts";
    public static final String APP_BASE_NAME_VANILLA = "com.android.email";
    public static final String APP_BASE_NAME_VANILLA_ASOP = "com.google.android.email";
    public static final String APP_BASE_NAME_HTC = "com.htc.android.mail";

    public static final String APP_BASE_NAME = "org.elvivio.emailConnector";
    public static final String APP_CLASS_NAME = "org.elvivio.emailConnector";
    public static final String EXTERNAL_BROADCAST_REFRESH_OBSERVER_ACTION = "org.elvivio.emailConnector.intent.action.REFRESH_OBSERVER";

    public static final String K9_REQ_VERSION = "3.390-109";

    public EmailConnectorProps()
    {

    }

    public static boolean checkVersion(Context ctx)
    {
        return true;
    }

    public Uri getMessagesUriForAccount(String uuidAccount)
    {
        // Example: account "abc" gives a URI whose path is inbox_messages/abc.
        return CONTENT_MESSAGES_URI.buildUpon().appendEncodedPath(uuidAccount).build();
    }

    public Uri getFoldersUriForAccount(String uuidAccount)
    {
        // Same pattern as the messages URI, giving the path folders/abc for account "abc".
        return CONTENT_FOLDERS_URI.buildUpon().appendEncodedPath(uuidAccount).build();
    }

    public Uri getMessageUriFromAccount(String uuidAccount, String msgUid)
    {
        // Example: account "abc" and message "42" give the path inbox_message/abc/42; the singular
        // segment separates single-message access from the list path.
        return CONTENT_MESSAGE_URI.buildUpon().appendEncodedPath(uuidAccount).appendEncodedPath(msgUid).build();
    }

    public Uri getAccountsUri()
    {
        // Returns the shared constant, so every call yields the same Uri instance.
        return CONTENT_ACCOUNTS_URI;
    }

    public static String getWarningToastMessage(Context ctx)
    {
        return "";
    }

    public static void showWarningPanel(Context ctx)
    {
    }

}

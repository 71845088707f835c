/*
 * Holds the external mail provider's package and action names and builds the content URIs the
 * email classes query. All URIs derive from one provider authority. Account and message ids are
 * appended as already-encoded path segments.
 */
package org.elvivio.pure_messenger.Providers.Email.enhancedEmail;

import android.content.Context;
import android.net.Uri;

public class EnhancedEmailProps
{
    // Enhanced Email
	public static final String APP_BASE_NAME = "com.qs.enhancedemail";
	public static final String APP_CLASS_NAME = "com.qs.enhancedemail";

    public static final String APP_CONV_ACTIVITY = "com.qs.enhancedemail.activity.Accounts";
    public static final String K9_REQ_VERSION = "3.390-109";
    public static final boolean ENABLE_VERSION_CHECKING = false;
    /**
     * The action name is built on the package name.
     */
    public static final String EXTERNAL_BROADCAST_REFRESH_OBSERVER_ACTION = APP_BASE_NAME + ".intent.action.REFRESH_OBSERVER";

    public static final Uri CONTENT_PROVIDER_URI = Uri.parse("content://" + APP_CLASS_NAME + ".provider");
	public static final Uri CONTENT_URI = Uri.parse("content://" + APP_CLASS_NAME + ".provider");

public static final Uri CONTENT_MESSAGES_URI = CONTENT_URI.buildUpon().appendEncodedPath("message").build();
public static final Uri CONTENT_MESSAGE_URI = CONTENT_URI.buildUpon().appendEncodedPath("body/message/").build();
public static final Uri CONTENT_ACCOUNTS_URI = CONTENT_URI.buildUpon().appendEncodedPath("account").build();
public static final Uri CONTENT_FOLDERS_URI = CONTENT_URI.buildUpon().appendEncodedPath("mailbox").build();

/**
 * Always reports a compatible version, so callers relying on it never show a warning.
 */
public static boolean checkVersion(Context ctx)
{
    return true;
}

public static void showWarningPanel(Context ctx)
{
}

public static String getWarningToastMessage(Context ctx)
{
    return "";
}

/**
 * The uuid is ignored: every account gets the same messages URI, so rebuildList's query is
 * filtered only by date.
 */
public Uri getMessagesUriForAccount(String uuidAccount)
{
    return CONTENT_MESSAGES_URI;
}

public Uri getFoldersUriForAccount(String uuidAccount)
{
    // Unlike the messages URI, the folders URI is per account, with the uuid appended.
    return CONTENT_FOLDERS_URI.buildUpon().appendEncodedPath(uuidAccount).build();
}

public Uri getMessageUriFromAccount(String uuidAccount, String extDbMsgId)
{
    return CONTENT_MESSAGE_URI.buildUpon().appendEncodedPath(uuidAccount).appendEncodedPath(extDbMsgId).build();
}

public Uri getAccountsUri()
{
    return CONTENT_ACCOUNTS_URI;
}

}

/*
 * Builds the content URIs used to read accounts, folders and messages for an email provider, and
 * holds shared label and intent extra key constants. Every getter returns null unless the provider
 * given at construction equals K9_FP, so callers must handle null for any other provider.
 */
package org.elvivio.pure_messenger.Providers.Email.k9ForPure;

import android.net.Uri;

import org.elvivio.pure_messenger.Providers.Email.EmailProvider;

public class K9Props
{
    public static final CharSequence READ_LABEL = "SEEN";
    public static final CharSequence DELETED_LABEL = "DELETED";

    public static final String EXTRA_EXTERNAL_ACCOUNT = "externalAccount";
    public static final String EXTRA_INITIAL_FOLDER = "initialFolder";

    private EmailProvider ep;

    public K9Props(final EmailProvider ep) {
        this.ep = ep;
    }

    public Uri getMessagesUriForAccount(final String uuidAccount) {
        Uri res = null;

        if (ep.equals(EmailProvider.K9_FP)) {
            // appendEncodedPath adds the uuid without escaping, so it must already be a valid path
            // segment; the result is the messages URI followed by /uuid.
            res = K9FPProps.CONTENT_MESSAGES_URI.buildUpon().appendEncodedPath(uuidAccount).build();
        }

        return res;
    }

    public Uri getFoldersUriForAccount(final String uuidAccount) {
        Uri res = null;

        if (ep.equals(EmailProvider.K9_FP)) {
            res = K9FPProps.CONTENT_FOLDERS_URI.buildUpon().appendEncodedPath(uuidAccount).build();
        }

        return res;
    }

    public Uri getMessageUriFromAccount(final String uuidAccount, final String extDbMsgId) {
        Uri res = null;

        if (ep.equals(EmailProvider.K9_FP)) {
            // Appends two segments in order: the account uuid, then the message id.
            res = K9FPProps.CONTENT_MESSAGE_URI.buildUpon().appendEncodedPath(uuidAccount).appendEncodedPath(extDbMsgId).build();
        }

        return res;
    }

    public Uri getAccountsUri() {
        Uri res = null;

        if (ep.equals(EmailProvider.K9_FP)) {
            res = K9FPProps.CONTENT_ACCOUNTS_URI;
        }

        return res;
    }
}

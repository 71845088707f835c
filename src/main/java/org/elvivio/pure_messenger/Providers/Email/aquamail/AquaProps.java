/*
 * Maps an EmailProvider and an account id to the mail provider's content URIs for the account
 * list, an account's message list and a single message. Each URI getter returns null unless the
 * provider is EmailProvider.AQUA_MAIL, and getFoldersUriForAccount returns null for every input.
 */
package org.elvivio.pure_messenger.Providers.Email.aquamail;

import android.net.Uri;

import org.elvivio.pure_messenger.Providers.Email.EmailProvider;

public class AquaProps
{
    public static final String EXTRA_EXTERNAL_ACCOUNT = "externalAccount";
    public static final String EXTRA_INITIAL_FOLDER = "initialFolder";
    public static final CharSequence READ_LABEL = "SEEN";
    public static final CharSequence DELETED_LABEL = "DELETED";
    private EmailProvider ep;

    public  AquaProps(EmailProvider provider)
    {
        ep = provider;
    }

    public Uri getMessagesUriForAccount(String uuidAccount)
    {
        if(ep.equals(EmailProvider.AQUA_MAIL))
        {
            // Account id "100" is the unified inbox and maps to the smart list path. Any other id
            // gives account/<id>/list; for example, "3" gives .../account/3/list.
            if(uuidAccount.equals("100"))
                return AquaAppProps.CONTENT_MESSAGES_URI.buildUpon().appendEncodedPath("smart/").appendEncodedPath("list").build();
            else
                return AquaAppProps.CONTENT_MESSAGES_URI.buildUpon().appendEncodedPath("account/").appendEncodedPath(uuidAccount).appendEncodedPath("list").build();
        }

        return null;
    }

    public Uri getFoldersUriForAccount(String uuidAccount)
    {
        return null;
    }

    public Uri getMessageUriFromAccount(String uuidAccount,String  extDbMsgId)
    {
        if(ep.equals(EmailProvider.AQUA_MAIL))
        {
            // The account id plays no part; only the message id is appended.
            return AquaAppProps.CONTENT_MESSAGES_URI.buildUpon().appendEncodedPath("message").appendEncodedPath(extDbMsgId).build();
        }

        return null;
    }

    public Uri getAccountsUri()
    {
        if(ep.equals(EmailProvider.AQUA_MAIL))
        {
            return AquaAppProps.CONTENT_ACCOUNTS_URI;
        }

        return null;
    }
}

/*
 * Wraps one provider-specific email lister and forwards list, read, delete and HTML calls to it.
 * The lister is picked either from the "email_provider" code stored for an app widget, read
 * through the widget URI and mapped by getProviderFromStr, or from an EmailProvider passed in
 * directly. Only the second constructor records the provider and account UUID; the first leaves
 * them null and empty. When no lister could be picked, each forwarding method logs an error and
 * does nothing or returns null.
 */
package org.elvivio.pure_messenger.Providers.Email;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Providers.Email.aquamail.AquaMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.emailConnector.EmailConnectorMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.enhancedEmail.EnhancedEmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.k9ForPure.K9MessagesLister;

public class EmailMessagesLister {
    private final static String TAG = "EmailMessagesLister";
    private static final boolean LOGD = false;

    private static final String[] PROJECTION_APPWIDGETS = new String[] {
            "email_provider"
    };

    /**
     * Stays null when the provider is unknown or the widget lookup fails, which is the case every
     * forwarding method checks for.
     */
    EmailMessagesListerGeneric emailLister = null;
    String accountUuid = "";
    EmailProvider emailProvider = null;

    public EmailMessagesLister(Context ctx, Uri appWidgetUri, String accountUuid) {
        //----- Get the email provider kind of this widget from DB -------
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = null;
        try {
            // No selection is given, so only the first row returned for the widget URI is used
            // below.
            c = cr.query(
                    appWidgetUri,
                    PROJECTION_APPWIDGETS,
                    null,
                    null,
                    null
            );

            if (c != null) {

                if (c.moveToFirst()) {
                    // A null code makes getProviderFromStr throw, and the catch below absorbs it,
                    // leaving emailLister null.
                    String emailProviderStr = c.getString(c.getColumnIndex("email_provider"));
                    EmailProvider ep = getProviderFromStr(emailProviderStr);
                    // Code "3" (ENHANCED_EMAIL) has no branch here, so a widget stored with it
                    // gets no lister from this constructor.
                    if (EmailProvider.K9_FP.equals(ep)) {
                        emailLister = new K9MessagesLister(ep);
                    } else if (EmailProvider.EMAIL_CONNECTOR.equals(ep)) {
                        emailLister = new EmailConnectorMessagesLister(ep);
                    } else if (EmailProvider.AQUA_MAIL.equals(ep)) {
                        emailLister = new AquaMessagesLister(ep);
                    }
                }
            }
            if (c != null) c.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EmailMessagesLister(EmailProvider emailProvider, String accountUuid) {
        this.emailProvider = emailProvider;
        // emailProvider must be non-null, since equals is called on it directly.
        if (emailProvider.equals(EmailProvider.K9_FP)) {
            emailLister = new K9MessagesLister(emailProvider);
        } else if (emailProvider.equals(EmailProvider.EMAIL_CONNECTOR)) {
            emailLister = new EmailConnectorMessagesLister(emailProvider);
        } else if (emailProvider.equals(EmailProvider.ENHANCED_EMAIL)) {
            emailLister = new EnhancedEmailMessagesLister(emailProvider);
        } else if (emailProvider.equals(EmailProvider.AQUA_MAIL)) {
            emailLister = new AquaMessagesLister(emailProvider);
        }
        this.accountUuid = accountUuid;
    }

    public void clearList() {
        if (emailLister != null) {
            emailLister.clearList();
        } else {
            Log.e(TAG, ">>>>> invalid emailLister");
        }
    }

    public void rebuildList(Context ctx, String uuidAccount, boolean needPerson, int nbDays, int nbMaxMsgs, boolean removeBlankLines, int accountNo) {
        if (emailLister != null) {
            emailLister.rebuildList(ctx, uuidAccount, needPerson, nbDays, nbMaxMsgs, removeBlankLines, accountNo);
        } else {
            Log.e(TAG, ">>>>> invalid emailLister");
        }
    }

    /**
     * Callers must handle null, which is returned when no lister was chosen.
     */
    public ArrayList<Message> getMsgList() {
        if (emailLister != null) {
            return emailLister.getMsgList();
        } else {
            Log.e(TAG, ">>>>> invalid emailLister");
            return null;
        }
    }

    public void markAsRead(Context context, Uri appWidgetUri, String accountUuid, String extDbMsgId, String msgViewUri) {
        if (emailLister != null) {
            emailLister.markAsRead(context, appWidgetUri, accountUuid, extDbMsgId, msgViewUri);
        } else {
            Log.e(TAG, ">>>>> invalid emailLister");
        }
    }

    public void delete(Context context, Uri widgetAppUri, String accountUuid, String extDbMsgId, String msgViewUri) {
        if (emailLister != null) {
            emailLister.delete(context, widgetAppUri, accountUuid, extDbMsgId, msgViewUri);
        } else {
            Log.e(TAG, ">>>>> invalid emailLister");
        }
    }

    public String getHtmlMessage(Context ctx, String accountUuid, String extDbMsgId) {
        if (emailLister != null) {
            return emailLister.getHtmlMessage(ctx, accountUuid, extDbMsgId);
        } else {
            Log.e(TAG, ">>>>> invalid emailLister");
            return null;
        }
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public EmailProvider getEmailProvider() {
        return emailProvider;
    }


    /**
     * Maps the stored codes "1" to "4" onto the enum in declaration order, e.g. "2" gives
     * EMAIL_CONNECTOR. Any other string gives null, and a null argument throws.
     */
    public static EmailProvider getProviderFromStr(String emailProviderStr) {
        EmailProvider ep = null;
        if (emailProviderStr.equals("1")) {
            ep = EmailProvider.K9_FP;
        } else if (emailProviderStr.equals("2")) {
            ep = EmailProvider.EMAIL_CONNECTOR;
        } else if (emailProviderStr.equals("3")) {
            ep = EmailProvider.ENHANCED_EMAIL;
        } else if (emailProviderStr.equals("4")) {
            ep = EmailProvider.AQUA_MAIL;
        }
        return ep;
    }

}

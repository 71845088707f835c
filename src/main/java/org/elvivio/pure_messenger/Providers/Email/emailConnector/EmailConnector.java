/*
 * Queries the connector's accounts content provider and turns each cursor row into an
 * EmailAccount, reading the address, description and UUID from columns 0, 1 and 2 by position. The
 * outcome of the latest call is left in the static sStatus field, so a caller gets both the list
 * and a status: OK, PERMISSION_DENIAL for a SecurityException, or OTHER_PROBLEM for any other
 * failure.
 */
package org.elvivio.pure_messenger.Providers.Email.emailConnector;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.elvivio.pure_messenger.Providers.Email.EmailAccount;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Email.EmailReaderStatus;

public class EmailConnector
{
    private static final String TAG = "EmailConnector";
    private static final boolean LOGD = false;
    
    /**
     * Reset to OK at the start of each getEmailAccounts call and changed only by its catch blocks;
     * being static, it is shared by all callers and reflects only the most recent call.
     */
    public static EmailReaderStatus sStatus;

    /**
     * Read e-mail accounts from the Email Connector content provider
     */
    public static ArrayList<EmailAccount> getEmailAccounts(Context ctx, EmailProvider ep)
    {
        // On a failure part way through, the accounts read so far are still returned, so a partial
        // list can come back together with an error status.
        ArrayList<EmailAccount> accountsList = new ArrayList<EmailAccount>();

        sStatus = EmailReaderStatus.OK;
        Cursor cursorAccounts = null;
        try
        {
            ContentResolver cr = ctx.getContentResolver();
            cursorAccounts = cr.query(new EmailConnectorProps().getAccountsUri(), null, null, null, null);

            // A null cursor skips the loop, giving an empty list with status OK.
            while (cursorAccounts != null && cursorAccounts.moveToNext())
            {
                EmailAccount ea = new EmailAccount();
                ea.setEmail(cursorAccounts.getString(0));

                // A failure reading the description is only logged; the account is still added
                // without a description.
                Exception descriptionError = null;
                try
                {
                    ea.setDescription(cursorAccounts.getString(1));
                }
                catch (Exception e)
                {
                    descriptionError = e;
                }
                if (descriptionError != null)
                    descriptionError.printStackTrace();

                // the UUID column may be absent
                try
                {
                    ea.setUuid(cursorAccounts.getString(2));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                accountsList.add(ea);
            }

            if (cursorAccounts != null)
                cursorAccounts.close();

        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            sStatus = EmailReaderStatus.PERMISSION_DENIAL;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sStatus = EmailReaderStatus.OTHER_PROBLEM;
            if (cursorAccounts != null)
                cursorAccounts.close();
        }

        return accountsList;
    }
}

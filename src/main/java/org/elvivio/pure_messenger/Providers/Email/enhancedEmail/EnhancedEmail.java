/*
 * Reads the mail accounts exposed by an external content provider and turns each row into an
 * EmailAccount. The static sStatus records whether the read succeeded, so callers check it after
 * getEmailAccounts returns. The returned list alone does not show a failure: after a permission
 * error or any other error, the method still returns the accounts collected before the failure.
 */
package org.elvivio.pure_messenger.Providers.Email.enhancedEmail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.elvivio.pure_messenger.Providers.Email.EmailAccount;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Email.EmailReaderStatus;

public class EnhancedEmail
{
    private final static String TAG = "EnhancedEmail";
    private final static boolean LOGD = false;

    /**
     * Outcome of the latest getEmailAccounts call. It is reset to OK at the start of each call, so
     * it only describes the most recent one.
     */
    public static EmailReaderStatus sStatus;


    public static ArrayList<EmailAccount> getEmailAccounts(Context ctx, EmailProvider ep)
    {
        ArrayList<EmailAccount> accountsList = new ArrayList<EmailAccount>();

        sStatus = EmailReaderStatus.OK;
        Cursor cursorAccounts = null;
        try
        {
            /* Accounts */
            String uuid;
            ContentResolver contentResolver = ctx.getContentResolver();
            // Columns are read by position, not by name: 0 is the uuid, 1 the description, 2 the
            // address.
            cursorAccounts = contentResolver.query(new EnhancedEmailProps().getAccountsUri(), null, null, null, null);
            while(cursorAccounts != null && cursorAccounts.moveToNext())
            {
                EmailAccount ea = new EmailAccount();

                uuid = cursorAccounts.getString(0);
                ea.setUuid(uuid);

                Exception exp = null;
                // A failure reading the description or the address is printed and skipped, so the
                // account is still added with that field unset.
                try
                {
                    String acName = cursorAccounts.getString(1);
                    ea.setDescription(acName);
                }
                catch (Exception e)
                {
                    exp = e;
                }
                if(exp != null)
                {
                    exp.printStackTrace();
                }

                try
                {
                    String address = cursorAccounts.getString(2);
                    ea.setEmail(address);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                accountsList.add(ea);
            }
            if(cursorAccounts != null)
                cursorAccounts.close();
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
            // SecurityException is caught before the general catch, so a missing read permission
            // is reported separately from other failures.
            sStatus = EmailReaderStatus.PERMISSION_DENIAL;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sStatus = EmailReaderStatus.OTHER_PROBLEM;
            if(cursorAccounts != null)
                cursorAccounts.close();
        }

        return accountsList;
    }

}

/*
 * Lists the mail provider's accounts as EmailAccount objects and records the outcome of the last
 * listing in the static sStatus. MessageColumns holds the column names that AquaMessagesLister
 * reads from message rows. getEmailAccounts reads each account row's id and description and notes
 * whether the unified inbox id 100 is present. If it is, auto-select is turned off for every other
 * account.
 */
package org.elvivio.pure_messenger.Providers.Email.aquamail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.ListIterator;

import org.elvivio.pure_messenger.Providers.Email.EmailAccount;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Email.EmailReaderStatus;

public class AquaProvider
{
    private static final String TAG = "AquaProvider";
    private static final boolean LOGD = false;
    private static final int UNIFIED_INBOX_UUID = 100;
    /**
     * Reset to OK at the start of each getEmailAccounts call, and set to PERMISSION_DENIAL or
     * OTHER_PROBLEM when the listing throws. Read it after the call, since the returned list alone
     * does not show a failure.
     */
    public static EmailReaderStatus sStatus;

    public static interface MessageColumns
    {
        String SIMPLE_ID  = "_id";
        String SUBJECT    = "header_subject";
        String BODY       = "body_text";
        String PREVIEW    = "preview";
        String SENDER     = "header_from";
        String DATE       = "header_when";
        String UNREAD_FLAG = "is_unread";
        String HEADER_CC  = "header_cc";
        String ATTACHMENT = "has_attachments";
        String VIEW_URI   = "view_uri";
        String CONTENT_URI = "content_uri";
        String MAIN_CONTENT = "main_content";
        String MAIN_MIME_TYPE = "main_mime_type";
    }

    public static ArrayList<EmailAccount> getEmailAccounts(Context ctx, EmailProvider ep)
    {
        sStatus = EmailReaderStatus.OK;

        ArrayList<EmailAccount> accountsList = new ArrayList<>();
        Cursor cursorAquaAccounts = null;

        try
        {
            ContentResolver crAquaAccounts = ctx.getContentResolver();

            cursorAquaAccounts = crAquaAccounts.query(new AquaProps(ep).getAccountsUri(), null, null, null, null);

            boolean unifiedFound = false;

            // Column 0 is read as the account id and column 1 as the description; the email is set
            // to a fixed placeholder.
            while(cursorAquaAccounts != null && cursorAquaAccounts.moveToNext())
            {
                EmailAccount ea = new EmailAccount();

                int uuid      = 0;

                try
                {
                    String uuidStr = cursorAquaAccounts.getString(0);
                    ea.setUuid(uuidStr);
                    // A non-numeric id is still stored as text, but parsing fails and uuid stays
                    // 0, so that account cannot count as the unified inbox.
                    uuid = Integer.parseInt(uuidStr);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    String desc = cursorAquaAccounts.getString(1);
                    ea.setDescription(desc);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                ea.setEmail("unknow@unknow.com");

                if(uuid == UNIFIED_INBOX_UUID)
                    unifiedFound = true;

                accountsList.add(ea);
            }

            // if the unified inbox has been found, only it stays auto-selected
            if(unifiedFound)
            {
                ListIterator li = accountsList.listIterator();
                while(li.hasNext())
                {
                    EmailAccount ea = (EmailAccount)li.next();
                    // The stored ID is compared as text, so a non-numeric ID is simply not the
                    // unified inbox.
                    if(!Integer.toString(UNIFIED_INBOX_UUID).equals(ea.getUuid()))
                        ea.setAutoSelect(false);
                }
            }

            if(cursorAquaAccounts != null)
                cursorAquaAccounts.close();
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
            sStatus = EmailReaderStatus.PERMISSION_DENIAL;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sStatus = EmailReaderStatus.OTHER_PROBLEM;
            if(cursorAquaAccounts != null)
                cursorAquaAccounts.close();
        }

        // The list is empty when the query returns no cursor, and sStatus then stays OK.
        return accountsList;
    }
}

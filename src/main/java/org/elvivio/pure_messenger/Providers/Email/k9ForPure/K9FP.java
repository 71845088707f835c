/*
 * Reads the email accounts exposed by a content provider into EmailAccount objects.
 * getEmailAccounts queries the accounts URI that K9Props builds for the given provider and maps
 * columns 0, 1 and 2 of each row to email, description and uuid. It records the outcome in the
 * static sStatus, which callers read after the call because the returned list alone does not tell
 * a failure from an empty account set.
 */
package org.elvivio.pure_messenger.Providers.Email.k9ForPure;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.elvivio.pure_messenger.Providers.Email.EmailAccount;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.Providers.Email.EmailReaderStatus;

public class K9FP
{
	private static final String TAG = "K9FP";

    private static final boolean LOGD = false;

	// status of the last accounts read
    public static EmailReaderStatus sStatus;

	/**
	 * Column names for message queries; the account query here reads its columns by position
	 * instead.
	 */
	public interface MessageColumns {
		String FOLDER_ID = "folder_id";
		String READ_FLAG = "read_flag";
		String SUBJECT = "subject";
		String DATE = "date";
		String FLAGS = "flags";
		String ATTACHMENT = "attachment";
		String PREVIEW = "preview";
		String SENDER = "sender";
        String SENDER_ADDRESS = "sender_address";
		String BODY = "body";
		String SIMPLE_ID = "simple_id";
	}

	public static ArrayList<EmailAccount> getEmailAccounts(Context context, EmailProvider ep)
	{
		ArrayList<EmailAccount> accountsList = new ArrayList<EmailAccount>();
		// Reset on every call so sStatus reflects only this read.
		sStatus = EmailReaderStatus.OK;
		Cursor cursor = null;

		try {
			ContentResolver resolver = context.getContentResolver();

			cursor = resolver.query(new K9Props(ep).getAccountsUri(), null, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				EmailAccount ea = new EmailAccount();

				// Not guarded like the next two columns: a failure here ends the whole read with
				// OTHER_PROBLEM, and only the accounts already added are returned.
				ea.setEmail(cursor.getString(0));

				// A failure reading the description or uuid is logged, and the account is still
				// added without that field.
				try {
					ea.setDescription(cursor.getString(1));
				} catch (Exception e) {
					e.printStackTrace();
				}

                try {
                    ea.setUuid(cursor.getString(2));
                } catch (Exception e) {
                    e.printStackTrace();
                }

				accountsList.add(ea);
			}

			if (cursor != null)
				cursor.close();
		} catch (SecurityException e) {
			e.printStackTrace();
			sStatus = EmailReaderStatus.PERMISSION_DENIAL;
		} catch (Exception e) {
            e.printStackTrace();
            sStatus = EmailReaderStatus.OTHER_PROBLEM;
            if (cursor != null)
                cursor.close();
        }

		return accountsList;
	}
}

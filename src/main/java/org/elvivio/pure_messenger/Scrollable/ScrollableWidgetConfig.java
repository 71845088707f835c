/*
 * Loads one widget's display settings from that widget's row in the app widget database. The
 * constructor does all the work: it queries the columns in PROJECTION_WIDGET_CONFIG and reads the
 * first row by column name into public fields. It then counts the non-empty account slots. If no
 * row comes back, the declared defaults stay. ScrollableMessageProvider builds one per query and
 * passes the fields to loadNewMessages.
 */
package org.elvivio.pure_messenger.Scrollable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class ScrollableWidgetConfig {
	private static final String TAG = "ScrollableWidgetConfig";

	/**
	 * Columns are read back by name with getColumnIndex, so the numbers beside the entries only
	 * mark array positions, and entries the constructor never reads are still requested.
	 */
	private static final String[] PROJECTION_WIDGET_CONFIG = new String[] {
        "background",                 // 0
        "main_text_color",  			// 1
        "gmail_address",              // 2
        "time_format",                // 3
        "date_format",                // 4
        "show_contact_picture",       // 5
        "sms_application",            // 6
        "gmail_application",          // 7
        "time_format",                // 8
        "date_format",                // 9
        "archive_instead_of_delete",  // 10
        "facebook_application",       // 11
        "use_internal_viewer",		// 12
        "email_address_uuid3",		// 13
        "twitter_application",		// 14
        "list_view_page_scroll",		// 15
        "enable_inactivity_to_first",	// 16
        "text_size",					// 17
        "main_text_color",			// 18
        "list_message_view_type",		// 19
        "email_address_uuid",			// 20
        "email_address_uuid2",		// 21
        "email_address_uuid3",		// 22
        "gmail_address",				// 23
        "gmail_address2",				// 24
        "gmail_address3",				// 25
        "quick_filter_mode",          // 26
        "quick_filter_status",        // 27

    };

	// Time format (shown under each contact)
	public String timeFormat = "";
	/**
	 * Used for dates of messages not received today; timeFormat is used for today's.
	 */
	public String dateFormat = "";

	// Show contact picture ?
	public boolean showContactPicture = true;

	// Text font size
	public int textSize = 0;

	// Text color
	public int textColor = android.graphics.Color.BLACK;;

	// Message type viewer
	public int listMessageViewType = 0;

	// Email accounts uuids table
	public String[] emailAccountsUuid = new String[3];

	// Gmail accounts table
	public String[] gmailAccounts = new String[3];

	// Number of activated email accounts
	public int nbEmailAccounts = 0;

	// Number of activated gmail accounts
	public int nbGmailAccounts = 0;

    // Quick filter mode
    public int quickFilterMode = 0;

    // Quick filter value
    public int quickFilterStatus = 0;


	/**
	 * Reads the widget row at appWidgetUri and fills the public fields; with no row, or a null
	 * cursor, every field keeps its declared default, such as black text with contact pictures
	 * shown.
	 */
	public ScrollableWidgetConfig(Context ctx, Uri appWidgetUri) {

		ContentResolver resolver = ctx.getContentResolver();

		Log.d(TAG,"config loading - start");

		// Query the AppWidget database in order to get the config
		Cursor cursorWidgetConfDb = null;
		try {

			cursorWidgetConfDb = resolver.query(appWidgetUri,
											PROJECTION_WIDGET_CONFIG,
											null,
											null,
											null);

			// Only the first row is read.
			if ((cursorWidgetConfDb != null) && cursorWidgetConfDb.moveToFirst()) {

				// TIME_FORMAT (ordinal index = 3)
				timeFormat = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("time_format"));

				// DATE_FORMAT (ordinal index = 4)
				dateFormat = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("date_format"));

				// SHOW_CONTACT_PICTURE (ordinal index = 5)
				showContactPicture = cursorWidgetConfDb.getInt(cursorWidgetConfDb.getColumnIndex("show_contact_picture")) == 1;

				// TEXT_SIZE (ordinal index = 17)
				textSize = cursorWidgetConfDb.getInt(cursorWidgetConfDb.getColumnIndex("text_size"));

				// TEXT COLOR (ordinal index = 18)
				textColor = cursorWidgetConfDb.getInt(cursorWidgetConfDb.getColumnIndex("main_text_color"));

				// LIST_MESSAGE_VIEW_TYPE (ordinal index = 19)
				listMessageViewType = cursorWidgetConfDb.getInt(cursorWidgetConfDb.getColumnIndex("list_message_view_type"));

				// EMAIL_ADDRESS_UUIDs (ordinal index = 20,21,22)
				emailAccountsUuid[0] = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("email_address_uuid"));
				emailAccountsUuid[1] = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("email_address_uuid2"));
				emailAccountsUuid[2] = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("email_address_uuid3"));

				// GMAIL ADDRESSes (ordinal index = 23,24,25)
				gmailAccounts[0] = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("gmail_address"));
				gmailAccounts[1] = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("gmail_address2"));
				gmailAccounts[2] = cursorWidgetConfDb.getString(cursorWidgetConfDb.getColumnIndex("gmail_address3"));

				// Compute the number of email accounts
				if (!emailAccountsUuid[0].equals("") ) { nbEmailAccounts++; }
				// Each non-empty slot counts once wherever it sits, e.g. slots a, empty, c give 2;
				// the counts start at zero for every new instance.
				if (!emailAccountsUuid[1].equals("") ) { nbEmailAccounts++; }
				if (!emailAccountsUuid[2].equals("") ) { nbEmailAccounts++; }

				// Compute the number of gmail accounts
				if (!gmailAccounts[0].equals("") ) { nbGmailAccounts++; }
				if (!gmailAccounts[1].equals("") ) { nbGmailAccounts++; }
				if (!gmailAccounts[2].equals("") ) { nbGmailAccounts++; }

                // QUICK_FILTER_MODE
                quickFilterMode = cursorWidgetConfDb.getInt(cursorWidgetConfDb.getColumnIndex("quick_filter_mode"));
                // QUICK_FILTER_STATUS
                quickFilterStatus = cursorWidgetConfDb.getInt(cursorWidgetConfDb.getColumnIndex("quick_filter_status"));

			}
		} finally {
			// The cursor is closed even if reading a column throws; the exception still
			// propagates, and ScrollableMessageProvider.query does not catch it.
			if (cursorWidgetConfDb != null) {
				cursorWidgetConfDb.close();
			}
		}

        Log.d(TAG,"config loading - end");
	}
}

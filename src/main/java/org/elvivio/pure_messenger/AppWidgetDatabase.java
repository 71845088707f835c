/*
 * Stores widget settings and cached message rows in a local SQLite database and serves them
 * through a ContentProvider under one authority. The static UriMatcher turns each incoming URI
 * into a match code. query, insert, update, delete and getType each switch on that code to pick a
 * table and, for item URIs, build an _id condition from the second path segment. DatabaseHelper
 * owns the schema: onCreate builds all four tables from the column constants, and onUpgrade walks
 * step by step from the stored version to DATABASE_VERSION inside one transaction. Two static
 * methods rewrite existing widget rows through the ContentResolver, so their reads and writes pass
 * through this provider's own query and update paths.
 */
package org.elvivio.pure_messenger;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * The only instance field is the DatabaseHelper created in onCreate, and every CRUD method opens
 * the database through it, so all provider state lives in the SQLite file rather than in memory.
 */
public class AppWidgetDatabase extends ContentProvider {

	private static final String TAG = "AppWidgetDatabase";
	private static final boolean LOGD = false;
	
	/**
	 * Every content URI below is built from this string, and the matcher registers its patterns
	 * under it. If it changes, a resolver only reaches this provider when the provider is
	 * registered under the same authority.
	 */
	public static final String AUTHORITY = "org.elvivio.pure_messenger";
	
	// Accessor for fetching "appwidgets" definitions
	public static class AppWidgets implements BaseColumns, AppWidgetsColumns {

		// Flag to indicate that this appwidget is a backup (no real ID) 
		public static final int BACKUP_APPWIDGET_ID = 999999;
		
		// Pre-built Uris for common actions if the item is generic or already knows its ID
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/appwidgets");
		/**
		 * Collection URI for facebook_msgs; insert appends the new row id to it to form the item
		 * URI it returns.
		 */
		public static final Uri CONTENT_FBMSG_URI = Uri.parse("content://"+AUTHORITY+"/facebook_msgs");
		/**
		 * Any single segment after this path matches MAIN_MSGS_ID, because that pattern uses '*'.
		 * Item lookups therefore compare the segment as text, not as a number.
		 */
		public static final Uri CONTENT_MAIN_MSGS_URI = Uri.parse("content://"+AUTHORITY+"/main_msgs");
		/**
		 * Like main_msgs, item URIs under this path match with '*', so the segment after
		 * hidden_calls is used as a text key.
		 */
		public static final Uri CONTENT_HIDDEN_CALLS_URI = Uri.parse("content://"+AUTHORITY+"/hidden_calls");
		/**
		 * Expands to appwidgets/999999. The '#' pattern matches that as APPWIDGETS_ID, so the
		 * backup row is read, updated and deleted exactly like a widget row whose _id equals
		 * BACKUP_APPWIDGET_ID.
		 */
		public static final Uri CONTENT_BACKUP_URI = Uri.parse("content://"+AUTHORITY+"/appwidgets/"+BACKUP_APPWIDGET_ID);
		
		// ContentProvider mime types
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/appwidget";
		/**
		 * Item types pair with the collection types above: getType returns the dir form for a bare
		 * table path and the item form when an id segment follows.
		 */
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/appwidget";
		public static final String CONTENT_FBMSG_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/facebook_msg";
		public static final String CONTENT_ITEM_FBMSG_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/facebook_msg";
		public static final String CONTENT_MAINMSG_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/main_msg";
		public static final String CONTENT_ITEM_MAINMSG_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/main_msg";
		/**
		 * hidden_calls has only an item type here, and getType returns it for HIDDEN_CALLS_ID.
		 */
		public static final String CONTENT_ITEM_HIDDENCALL_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/hidden_call";

		// just a view to use 'types'
		public static final Uri CONTENT_WIDGET_DATA_TYPES_URI = CONTENT_URI.buildUpon().appendPath("types").build();
}

	
	// Fields specific to facebook msgs
	public interface FacebookMsgColumns
	{
		/**
		 * Same text as BaseColumns._ID, so the item conditions written as "_id=" in query, update
		 * and delete apply to this table as well.
		 */
		public static final String _ID = "_id";
		public static final Integer TYPE_FEED = 0;
		
		public static final String FROM_TXT = "from_txt";   // text
		public static final String FROM_DATA = "from_data"; // technical data
		/**
		 * The Java name SUBTYPE maps to the SQL column "type", so code that reads by column name
		 * must use the string, not the constant's name.
		 */
		public static final String SUBTYPE = "type"; // android type
		public static final String SUBJECT = "subject"; // android subject
		public static final String BODY = "body"; // android body
		public static final String BODY_IMG = "body_img"; // body image
		public static final String TIME = "time"; 
		public static final String CONTACT_PICTURE_URL = "contact_picture_url"; // nullable
		public static final String UNREAD = "unread"; // 0=no, 1=yes
		public static final String EXTDB_MSG_TXT_ID = "extdb_msg_txt_id";
		public static final String HIDDEN = "hidden";
		public static final String COMMENTS_URL = "comments_url";
		public static final String COMMENTS_COUNT = "comments_count";
	}
	
	// Fields about a call msg
	public interface CallMsgColumns
	{
		/**
		 * The sole column of hidden_calls, declared STRING PRIMARY KEY. The HIDDEN_CALLS_ID paths
		 * in query and update match it against the URI segment as an escaped or bound string.
		 */
		public static final String _ID = "_id";
	}
	
	// Fields of the main messages
	public interface MainMsgColumns
	{
		public static final String _ID = "_id";
		/**
		 * Several widget ids are kept together in this one text column of a message row, rather
		 * than in a separate table.
		 */
		public static final String WIDGET_IDS = "widget_ids"; 
		public static final String EXTDB_MSG_ID = "extdb_msg_id"; 
		public static final String EXTDB_CONV_ID = "extdb_conv_id"; 
		public static final String FROM_TXT = "from_txt";   // text
		public static final String FROM_DATA = "from_data"; // technical data
		public static final String CC_ADDRESSES_FOR_REPLY = "cc_addresses_for_reply";
		public static final String TYPE = "type"; // Sms, Mms, Email, Fb 
		public static final String SUB_TYPE = "sub_type"; // for Sms : inbox / send
		public static final String SUBJECT = "subject"; 
		public static final String BODY = "body"; 
		public static final String DATE = "date"; 
		public static final String UNREAD = "unread"; // 0=no, 1=yes
		public static final String NEW = "new"; // 0=no, 1=yes (until digested by widget)
		public static final String HIDDEN = "hidden"; // 0=no, 1=yes
		public static final String ACCOUNT_NAME = "account_name"; // any name that represent the account linked to the message
		public static final String ACCOUNT_NO = "account_no"; // any ids that classify the account linked (emails)
		public static final String ACCOUNT_UUID = "account_uuid"; // any ids that classify the account linked (sms)
		public static final String PERSON = "person"; 
		public static final String PICTURE_URL = "picture_url"; 
		public static final String CONTACT_LOOKUP_URI = "contact_lookup_uri"; 
		public static final String EXTDB_MSG_TXT_ID = "extdb_msg_txt_id"; 
		public static final String CONTACT_IMG_MNGR_KEY = "contact_img_mngr_key";
		public static final String ATTACHEMENT = "attachement";
		public static final String ATTACHEMENT_DESC = "attachement_desc"; // Description of all the attachements
		/**
		 * Added to existing files by upgrade step 57 and created directly by createMainMsgTable.
		 */
		public static final String VIEW_URI = "view_uri"; // Used when trying to access the msg record using an URI
	}
	
	// Fields storing all widgets configuration
	public interface AppWidgetsColumns {
		/**
		 * Stored in the INTEGER ENABLE_* columns; upgradeToVersionData52 writes DISABLED into
		 * ENABLE_FACEBOOK for every widget row.
		 */
		public static final int DISABLED = 0;
		public static final int ENABLED = 1;
		
		// use to specific we never updated, or very old updated when we re did the update
		public static final int LAST_UPDATED_NONE = -1;
		
		public static final int CONFIGURED_TRUE = 1;
		public static final int SHOW_FALSE = 0;
		public static final int SHOW_TRUE = 1;
		
		/**
		 * Read with getString by upgradeToVersionData50, which tests it before recoloring a row's
		 * text.
		 */
		public static final String BACKGROUND = "background";
		public static final String BACKGROUND_TRANSPARENCY = "background_transparency";
		public static final String TIME_FORMAT = "time_format";
		public static final String DATE_FORMAT = "date_format";
		public static final String EMAIL_ADDRESS1 = "email_address";
		public static final String EMAIL_ADDRESS_UUID1 = "email_address_uuid";
		public static final String EMAIL_ADDRESS2 = "email_address2";
		public static final String EMAIL_ADDRESS_UUID2 = "email_address_uuid2";
		public static final String EMAIL_ADDRESS3 = "email_address3";
		public static final String EMAIL_ADDRESS_UUID3 = "email_address_uuid3";
		public static final String GMAIL_ADDRESS1 = "gmail_address";
		public static final String GMAIL_ADDRESS2 = "gmail_address2";
		public static final String GMAIL_ADDRESS3 = "gmail_address3";
		/**
		 * Declared STRING, yet upgradeToVersionData50 reads it with Integer.parseInt and writes
		 * back an int color. A value that is not a decimal integer makes that method throw and
		 * stop visiting rows.
		 */
		public static final String MAIN_TEXT_COLOR = "main_text_color";
		
		public static final String BACKGROUND_NINE_PATCH_CHUNCK = "background_nine_patch_chunck";
		public static final String CONFIGURED = "configured";
		/**
		 * Several Java names differ from their SQL column names (POLLING_FREQ is "update_freq",
		 * ENABLE_EMAIL is "enable_pop", EMAIL_ADDRESS1 is "email_address"). SQL text and cursors
		 * must use the string values.
		 */
		public static final String POLLING_FREQ = "update_freq";
		public static final String POLLING_START_TIME = "polling_start_time";
		public static final String POLLING_END_TIME = "polling_end_time";
		/**
		 * The column name is camel case. insert passes it as the null-column hack for appwidgets
		 * rows, so an empty ContentValues still produces a row, with lastUpdated set to NULL.
		 */
		public static final String LAST_UPDATED = "lastUpdated";
		public static final String NEXT_UPDATE = "nextUpdate";
		
		public static final String ENABLE_GMAIL = "enable_gmail";
		public static final String ENABLE_SMS = "enable_sms";
		public static final String ENABLE_MMS = "enable_mms";
		public static final String ENABLE_CALLS = "enable_calls";
		public static final String ENABLE_EMAIL = "enable_pop";
		public static final String ENABLE_FACEBOOK = "enable_facebook";
		public static final String ENABLE_TWITTER = "enable_twitter";
		public static final String ENABLE_WIDGET_NOTIFICATIONS = "enable_widget_notifications";
		
		public static final String SHOW_CALLS_INCOMING = "show_calls_incoming";
		public static final String SHOW_CALLS_OUTGOING = "show_calls_outgoing";
		public static final String SHOW_CALLS_MISSED = "show_calls_missed";
		
		public static final String SHOW_MSG_DATE_TIME = "msg_show_date_time";
		public static final String SHOW_ONLY_LAST_MESSAGE_FROM_EACH_USER = "show_only_last_message_from_each_user";
		public static final String ON_MSG_TAP_OPEN = "on_msg_tap_open";
		public static final String FORCE_SMALL_WIDGET = "force_small_widget"; // to force the small mode on big widgets
		
		/**
		 * Holds one of the five values 0 to 4 below. Upgrade step 42 adds the column with default
		 * 0, the CLASSIC value, for widgets that already exist.
		 */
		public static final String LIST_MESSAGE_VIEW_TYPE = "list_message_view_type";
		public static final int LIST_MESSAGE_VIEW_TYPE_CLASSIC = 0;  // Simple transition Emails -> Conv, Conv -> Msgs
		public static final int LIST_MESSAGE_VIEW_TYPE_COMPACT = 1; // Emails+Conv+Msgs are displayed "in-line" 
		public static final int LIST_MESSAGE_VIEW_TYPE_CLASSIC_NO_TITLE = 2; // Simple transition Emails -> Conv, Conv -> Msgs (NO TITLE ... for small widgets)
		public static final int LIST_MESSAGE_VIEW_TYPE_COMPACT_NO_TITLE = 3; // Emails+Conv+Msgs are displayed "in-line" (NO TITLE ... for small widgets)
		public static final int LIST_MESSAGE_VIEW_TYPE_COMPACT_TEXT = 4; // Emails+Conv+Msgs are displayed "in-line" group (NO ICONE - BIGGER TEXT)
		
		
		public static final String FILTER_MSG_TYPE = "filter_msg_type";
		public static final String REMOVE_BLANK_LINES = "remove_blank_lines";
		public static final String INTERNAL_VIEWER_MARK_AS_READ = "internal_viewer_mark_as_read";
		public static final String CLEAR_NOTIF = "clear_notif";
		
		public static final String TEXT_SIZE = "text_size"; // use to set the default text size (on emails)
		public static final String SCROLL_POSITION = "scroll_position"; // to keep the scroll position on next redraw
		public static final String LIST_VIEW_PAGE_SCROLL = "list_view_page_scroll";
		
		public static final String EMAIL_PROVIDER = "email_provider"; // Email provider used for opening the gmail title line

		public static final String ARCHIVE_INSTEAD_OF_DELETE = "archive_instead_of_delete";
		
		
		// Phone SMS App Provider type
		public static final String SMS_USE_INTERNAL_WRITER = "sms_use_internal_writer";
		public static final String SMS_TIMESTAMP_FIX = "sms_timestamp_fix";
		public static final String SMS_DIRECT_CONV_OPENING = "sms_direct_conv_opening";
		
		//////////////////////////////
		// Phone NOTIFICATION type \\
		public static final String NOTIFICATION_PROVIDER_1 = "notification_provider"; // bits meaning : 1:EventHandling - 2:JellyBeanPlus - 4:Dashclock - 8:SmsCatchup
		public static final String ON_NOTIFICATION_VIBRATE_1 = "on_notification_vibrate"; // type of vibrate 0:none - 1:Pattern1 - 2:Pattern2
		public static final String ON_NOTIFICATION_RINGTONE_1 = "on_notification_ringtone"; // Sound notification, null = none, else the ringtone given in URI
		
		// Backup Notification Provider Settings
		public static final String NOTIFICATION_PROVIDER_2 = "notification_provider_2"; // bits meaning : 1:EventHandling - 2:JellyBeanPlus - 4:Dashclock - 8:SmsCatchup
		public static final String ON_NOTIFICATION_VIBRATE_2 = "on_notification_vibrate_2"; // type of vibrate 0:none - 1:Pattern1 - 2:Pattern2
		public static final String ON_NOTIFICATION_RINGTONE_2 = "on_notification_ringtone_2"; // Sound notification, null = none, else the ringtone given in URI
		
		//////////////////////////////
		
		public static final String EMAIL_PROVIDER_K9_FP = "1"; // connect and use K9 FP data
		/**
		 * These identifiers are Strings, while the EMAIL_PROVIDER column is INTEGER (in onCreate,
		 * and default 0 in step 26). Under SQLite's integer affinity a value such as "2" written
		 * there is stored as the integer 2.
		 */
		public static final String EMAIL_PROVIDER_STOCK_EMAIL = "2"; // connect and use stock Email data
		public static final String EMAIL_PROVIDER_ENHANCED_EMAIL = "3"; // connect and use enhanced Email data
		public static final String EMAIL_PROVIDER_AQUA_MAIL = "4"; // connect and use AquaMail data
		
		/**
		 * Existing widgets get 50 here when upgrade step 34 adds the column; new rows take
		 * whatever the inserting caller supplies.
		 */
		public static final String MESSAGE_COUNT_LIMIT = "message_count_limit";
		public static final String SEARCH_DAYS = "search_days";
		
		public static final String NB_MAX_MESSAGES_PER_TYPE = "nb_max_messages_per_type";
		
		public static final String ONLY_UNREAD = "only_unread";

		public static final String SHOW_REPLY_BUTTON = "show_reply_button";
		public static final String SHOW_DELETE_BUTTON = "show_delete_button";
		public static final String SHOW_MARK_BUTTON = "show_mark_button";
		public static final String SHOW_COMPOSE_BUTTON = "show_compose_button";
		/**
		 * Upgrade step 56 adds both this column and QUICK_FILTER_STATUS with default 0, the value
		 * of QUICK_FILTER_MODE_DISABLED.
		 */
		public static final String QUICK_FILTER_MODE = "quick_filter_mode"; 
			public static final int QUICK_FILTER_MODE_DISABLED = 0; // no quick filter button at all
			public static final int QUICK_FILTER_MODE_MSG_TYPE = 1; // on/off filter on individual message type
			public static final int QUICK_FILTER_MODE_UNREAD = 2;   // on/off filter on unread message only (all type)
		
		public static final String QUICK_FILTER_STATUS = "quick_filter_status"; // actual filter status
		
		public static final String ENABLE_INACTIVITY_TO_FIRST = "enable_inactivity_to_first"; // true/false 
		
		/**
		 * The four ratio columns are FLOAT and default to 1.0 when upgrade step 49 adds them to an
		 * existing file.
		 */
		public static final String WIDGET_PORT_WIDTH_RATIO = "widget_port_width_ratio";
		public static final String WIDGET_PORT_HEIGHT_RATIO = "widget_port_height_ratio";
		public static final String WIDGET_LAND_WIDTH_RATIO = "widget_land_width_ratio";
		public static final String WIDGET_LAND_HEIGHT_RATIO = "widget_land_height_ratio";
		
		/**
		 * Upgrade step 53 gives existing rows ProvidersSelectionManager.SELECTION_ALL as the
		 * column default.
		 */
		public static final String INTERNAL_VIEWER_PROVIDER = "internal_viewer_provider";
		
		public static final String  SMS_APPLICATION = "sms_application"; // external application package to use
		public static final String  GMAIL_APPLICATION = "gmail_application"; // external gmail application package to use
		public static final String  TWITTER_APPLICATION = "twitter_application"; // external twitter application package to use
		public static final String  FACEBOOK_APPLICATION = "facebook_application"; // external facebook application package to use
		
		public static final String SHOULD_CONFIRM_IMPORTANT_ACTION = "should_confirm_important_action";
		
		public static final String USE_INTERNAL_VIEWER = "use_internal_viewer"; // if we should use internal viewer when possible ... 
		
		/**
		 * Last column in the onCreate table definition; upgrade step 58 adds it with default 1 for
		 * existing rows.
		 */
		public static final String SHOW_CONTACT_PICTURE = "show_contact_picture";
	}
	
	/**
	 * Table names also serve as URI path segments. The main_msgs and hidden_calls patterns are
	 * built from these constants, while the appwidgets and facebook_msgs patterns repeat the
	 * literal text, so renaming those two tables means editing both places.
	 */
	private static final String TABLE_APPWIDGETS = "appwidgets";
	private static final String TABLE_FACEBOOK_MSGS = "facebook_msgs";
	private static final String TABLE_MAIN_MSGS = "main_msgs";
	public static final String TABLE_HIDDEN_CALLS= "hidden_calls";
	
	
	/**
	 * Built once in the static initializer and shared by all provider methods. A URI that matches
	 * no pattern yields UriMatcher.NO_MATCH, which each switch sends to its default branch.
	 */
	private static final UriMatcher sUriMatcher;
	
	/**
	 * Match codes are used only to branch inside this class. They need only be distinct from one
	 * another and from NO_MATCH.
	 */
	private static final int APPWIDGETS = 101;
	private static final int APPWIDGETS_ID = 102;
	private static final int FACEBOOK_MSGS = 103;
	private static final int FACEBOOK_MSGS_ID = 104;
	private static final int APPWIDGETS_TYPES = 105; 
	private static final int MAIN_MSGS = 106;
	private static final int MAIN_MSGS_ID = 107;
	private static final int HIDDEN_CALLS = 108;
	private static final int HIDDEN_CALLS_ID= 109;
	

	
	static {
		// '#' accepts only a segment made of digits, so "appwidgets/types" cannot reach
		// APPWIDGETS_ID and always matches APPWIDGETS_TYPES. For example, appwidgets/12 yields
		// APPWIDGETS_ID and appwidgets/types yields APPWIDGETS_TYPES.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "appwidgets", APPWIDGETS);
		sUriMatcher.addURI(AUTHORITY, "appwidgets/#", APPWIDGETS_ID);
		sUriMatcher.addURI(AUTHORITY, "facebook_msgs", FACEBOOK_MSGS);
		sUriMatcher.addURI(AUTHORITY, "facebook_msgs/#", FACEBOOK_MSGS_ID);
		sUriMatcher.addURI(AUTHORITY, "appwidgets/types", APPWIDGETS_TYPES); // just one view   
		sUriMatcher.addURI(AUTHORITY, TABLE_MAIN_MSGS, MAIN_MSGS);
		// '*' accepts any one segment, so main_msgs/sms_42 matches MAIN_MSGS_ID with "sms_42" as
		// the key. A URI with an extra segment, such as main_msgs/a/b, matches neither pattern.
		sUriMatcher.addURI(AUTHORITY, TABLE_MAIN_MSGS + "/*", MAIN_MSGS_ID);
		sUriMatcher.addURI(AUTHORITY, TABLE_HIDDEN_CALLS, HIDDEN_CALLS);
		sUriMatcher.addURI(AUTHORITY, TABLE_HIDDEN_CALLS + "/*", HIDDEN_CALLS_ID);
	}

	
	/**
	 * SQLiteOpenHelper opens the file lazily on the first getReadableDatabase or
	 * getWritableDatabase call. It compares the version stored in the file with DATABASE_VERSION
	 * to choose between onCreate and onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * File name inside the application's database directory; all four tables share this one
		 * file.
		 */
		private static final String DATABASE_NAME = "database.db";
		 // Must be incremented every time a new tables in added
		private static final int DATABASE_VERSION = 58;
		
		/**
		 * A null cursor factory gives the default cursors. No database is opened until the
		 * provider first asks for one.
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}
		
		/**
		 * Runs only for a file with no stored version, then the helper records version 58, so none
		 * of the upgrade steps run on a freshly created file. Under SQLite's affinity rules,
		 * declared types such as STRING and LONG get NUMERIC affinity: a text value that reads as
		 * a number is stored as a number, while TEXT columns keep text exactly as given.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) { 
			// create the table
			db.execSQL("CREATE TABLE " + TABLE_APPWIDGETS + " ("
					+ AppWidgets._ID + " INTEGER PRIMARY KEY,"
					+ AppWidgetsColumns.POLLING_FREQ + " FLOAT,"
					+ AppWidgetsColumns.LAST_UPDATED + " INTEGER,"
					+ AppWidgetsColumns.NEXT_UPDATE + " INTEGER,"
                    + AppWidgetsColumns.CONFIGURED + " INTEGER, "
                    + AppWidgetsColumns.BACKGROUND + " STRING, "
                    + AppWidgetsColumns.BACKGROUND_NINE_PATCH_CHUNCK + " BLOB, "
                    + AppWidgetsColumns.WIDGET_PORT_WIDTH_RATIO + " FLOAT, "
					+ AppWidgetsColumns.WIDGET_PORT_HEIGHT_RATIO + " FLOAT, "
                    + AppWidgetsColumns.WIDGET_LAND_WIDTH_RATIO + " FLOAT, "
					+ AppWidgetsColumns.WIDGET_LAND_HEIGHT_RATIO + " FLOAT, "
                    + AppWidgetsColumns.MAIN_TEXT_COLOR + " STRING, "
                    + AppWidgetsColumns.GMAIL_ADDRESS1 + " STRING, "
					+ AppWidgetsColumns.GMAIL_ADDRESS2 + " STRING, "
					+ AppWidgetsColumns.GMAIL_ADDRESS3 + " STRING, "
					+ AppWidgetsColumns.EMAIL_ADDRESS1 + " STRING, "
					+ AppWidgetsColumns.EMAIL_ADDRESS2 + " STRING, "
					+ AppWidgetsColumns.EMAIL_ADDRESS3 + " STRING, "
					+ AppWidgetsColumns.DATE_FORMAT + " STRING, "
					+ AppWidgetsColumns.TIME_FORMAT + " STRING, "
					+ AppWidgetsColumns.BACKGROUND_TRANSPARENCY + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_GMAIL + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_SMS + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_MMS + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_CALLS + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_EMAIL + " INTEGER, "
					+ AppWidgetsColumns.SEARCH_DAYS + " INTEGER, "
					+ AppWidgetsColumns.NB_MAX_MESSAGES_PER_TYPE + " INTEGER, "
					+ AppWidgetsColumns.ONLY_UNREAD + " INTEGER, "
					+ AppWidgetsColumns.FILTER_MSG_TYPE + " INTEGER, "
					+ AppWidgetsColumns.SHOW_REPLY_BUTTON + " INTEGER, "
					+ AppWidgetsColumns.SHOW_DELETE_BUTTON + " INTEGER, "
					+ AppWidgetsColumns.SHOW_MARK_BUTTON + " INTEGER, "
					+ AppWidgetsColumns.SHOW_COMPOSE_BUTTON + " INTEGER, "
					+ AppWidgetsColumns.SHOW_MSG_DATE_TIME + " INTEGER, "
					+ AppWidgetsColumns.ON_MSG_TAP_OPEN + " INTEGER, "
					+ AppWidgetsColumns.SMS_APPLICATION + " STRING, "
					+ AppWidgetsColumns.GMAIL_APPLICATION + " STRING, "
					+ AppWidgetsColumns.CLEAR_NOTIF + " INTEGER, "
					+ AppWidgetsColumns.ARCHIVE_INSTEAD_OF_DELETE + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_FACEBOOK + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_TWITTER + " INTEGER, "
					+ AppWidgetsColumns.REMOVE_BLANK_LINES + " INTEGER, "
					+ AppWidgetsColumns.INTERNAL_VIEWER_MARK_AS_READ + " INTEGER, "
					+ AppWidgetsColumns.FACEBOOK_APPLICATION + " STRING, "
					+ AppWidgetsColumns.TWITTER_APPLICATION + " STRING, "
					+ AppWidgetsColumns.USE_INTERNAL_VIEWER + " INTEGER, "
					+ AppWidgetsColumns.INTERNAL_VIEWER_PROVIDER + " INTEGER, "
					+ AppWidgetsColumns.SMS_USE_INTERNAL_WRITER + " INTEGER, "
					+ AppWidgetsColumns.EMAIL_ADDRESS_UUID1 + " STRING, "
					+ AppWidgetsColumns.EMAIL_ADDRESS_UUID2 + " STRING, "
					+ AppWidgetsColumns.EMAIL_ADDRESS_UUID3 + " STRING, "
					+ AppWidgetsColumns.LIST_VIEW_PAGE_SCROLL + " INTEGER, "
					+ AppWidgetsColumns.ENABLE_INACTIVITY_TO_FIRST + " INTEGER, "
					+ AppWidgetsColumns.EMAIL_PROVIDER + " INTEGER, "
					+ AppWidgetsColumns.TEXT_SIZE + " INTEGER, "
					+ AppWidgetsColumns.SCROLL_POSITION + " INTEGER, "
					+ AppWidgetsColumns.MESSAGE_COUNT_LIMIT + " INTEGER, "
					+ AppWidgetsColumns.POLLING_START_TIME + " INTEGER, "
					+ AppWidgetsColumns.POLLING_END_TIME + " INTEGER, "
					+ AppWidgetsColumns.SHOW_ONLY_LAST_MESSAGE_FROM_EACH_USER + " INTEGER, "
					+ AppWidgetsColumns.SMS_DIRECT_CONV_OPENING + " INTEGER, "
					+ AppWidgetsColumns.SMS_TIMESTAMP_FIX + " INTEGER, "
					+ AppWidgetsColumns.SHOW_CALLS_INCOMING + " INTEGER, "
					+ AppWidgetsColumns.SHOW_CALLS_OUTGOING + " INTEGER, "
					+ AppWidgetsColumns.SHOW_CALLS_MISSED + " INTEGER, "
					+ AppWidgetsColumns.SHOULD_CONFIRM_IMPORTANT_ACTION + " INTEGER, "
                    + AppWidgetsColumns.ENABLE_WIDGET_NOTIFICATIONS + " INTEGER, "
                    + AppWidgetsColumns.ON_NOTIFICATION_VIBRATE_1 + " INTEGER, "
                    + AppWidgetsColumns.ON_NOTIFICATION_RINGTONE_1 + " STRING, "
                    + AppWidgetsColumns.NOTIFICATION_PROVIDER_1 + " INTEGER, "
                    + AppWidgetsColumns.ON_NOTIFICATION_VIBRATE_2 + " INTEGER, "
                    + AppWidgetsColumns.ON_NOTIFICATION_RINGTONE_2 + " STRING, "
                    + AppWidgetsColumns.NOTIFICATION_PROVIDER_2 + " INTEGER, "
                    + AppWidgetsColumns.LIST_MESSAGE_VIEW_TYPE + " INTEGER, "
                    + AppWidgetsColumns.QUICK_FILTER_MODE + " INTEGER, "
					+ AppWidgetsColumns.QUICK_FILTER_STATUS + " INTEGER, "
					+ AppWidgetsColumns.FORCE_SMALL_WIDGET + " INTEGER, "
					+ AppWidgetsColumns.SHOW_CONTACT_PICTURE + " INTEGER "
					+ ");");
			
			///////// FACEBOOKMSG TABLE ////////////////////////////////
			db.execSQL("CREATE TABLE " + TABLE_FACEBOOK_MSGS + " ("
					// missing type (photo/email/priv_msg/status)
					// missing status? (maybe the external_id handling will be enough)
					+ FacebookMsgColumns._ID + " LONG PRIMARY KEY, "
					+ FacebookMsgColumns.FROM_TXT + " STRING, "
					+ FacebookMsgColumns.FROM_DATA + " STRING, "
					+ FacebookMsgColumns.SUBTYPE + " INTEGER, "
					+ FacebookMsgColumns.SUBJECT + " STRING, "
					+ FacebookMsgColumns.BODY + " STRING, "
					+ FacebookMsgColumns.BODY_IMG + " BLOB, "
					+ FacebookMsgColumns.TIME + " LONG, "
					+ FacebookMsgColumns.CONTACT_PICTURE_URL + " STRING, "
					+ FacebookMsgColumns.UNREAD + " INTEGER, "
					+ FacebookMsgColumns.EXTDB_MSG_TXT_ID + " TEXT, "
					+ FacebookMsgColumns.HIDDEN + " INTEGER, "
					+ FacebookMsgColumns.COMMENTS_URL + " STRING, "
					+ FacebookMsgColumns.COMMENTS_COUNT + " INTEGER "
					+ ");");

			//////////////////////////////////////////////////////////////
			createMainMsgTable(db);
			// Each helper uses plain CREATE TABLE without IF NOT EXISTS, so these calls assume
			// none of the tables exist yet in this file.
			createHiddenCallsTable(db);
	
		}
		
		/**
		 * Also called by upgrade step 47, so a fresh file and an upgraded one get the same
		 * single-column table.
		 */
		public void createHiddenCallsTable(SQLiteDatabase db)
		{
			///////// HIDDEN CALLS TABLE ////////////////////////////////
			db.execSQL("CREATE TABLE " + TABLE_HIDDEN_CALLS + " ("
					+ CallMsgColumns._ID + " STRING PRIMARY KEY "
					+ ");");
			//////////////////////////////////////////////////////////////
		}
		
		/**
		 * Shared with upgrade steps 30 and 36. A column added here reaches new files directly, and
		 * step 36 recreates the table with it, but a file already past 36 needs its own ALTER step
		 * as well.
		 */
		public void createMainMsgTable(SQLiteDatabase db)
		{
			///////// MAINMSG TABLE ////////////////////////////////
			db.execSQL("CREATE TABLE " + TABLE_MAIN_MSGS + " ("
					+ MainMsgColumns._ID + " STRING PRIMARY KEY, "
					+ MainMsgColumns.WIDGET_IDS + " STRING, "
					+ MainMsgColumns.EXTDB_MSG_ID + " LONG, "
					+ MainMsgColumns.EXTDB_CONV_ID + " LONG, "
					+ MainMsgColumns.FROM_TXT + " TEXT, "
					+ MainMsgColumns.FROM_DATA + " TEXT, "
					+ MainMsgColumns.CC_ADDRESSES_FOR_REPLY + " TEXT, "
					+ MainMsgColumns.TYPE + " INTEGER, "
					+ MainMsgColumns.SUB_TYPE + " INTEGER, "
					+ MainMsgColumns.SUBJECT + " STRING, "
					+ MainMsgColumns.BODY + " TEXT, "
					+ MainMsgColumns.DATE + " LONG, "
					+ MainMsgColumns.UNREAD + " INTEGER, "
					+ MainMsgColumns.NEW + " INTEGER, "
					+ MainMsgColumns.HIDDEN + " INTEGER, "
					+ MainMsgColumns.ATTACHEMENT + " INTEGER, "
					+ MainMsgColumns.ATTACHEMENT_DESC + " STRING,"
					+ MainMsgColumns.ACCOUNT_NO + " INTEGER, "
					+ MainMsgColumns.ACCOUNT_NAME + " STRING, "
					+ MainMsgColumns.ACCOUNT_UUID + " STRING, "
					+ MainMsgColumns.VIEW_URI + " STRING, "
					+ MainMsgColumns.PERSON + " LONG, "
					+ MainMsgColumns.PICTURE_URL + " STRING, "
					+ MainMsgColumns.CONTACT_LOOKUP_URI + " STRING, "
					+ MainMsgColumns.EXTDB_MSG_TXT_ID + " TEXT, "
					+ MainMsgColumns.CONTACT_IMG_MNGR_KEY + " STRING "
					+ ");");
			//////////////////////////////////////////////////////////////
		}
		
		/**
		 * Example: a file at version 56 opened by this code runs the loop twice. upgradeVersion 56
		 * targets 57 and calls upgradeToVersion57, then 57 targets 58 and calls
		 * upgradeToVersion58. The transaction then commits if the flag is still true.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// downgrading recreates the widget table
			if (newVersion > oldVersion)
			{
				// Gate for the commit below. The loop condition also stops further steps once a
				// step returns false.
				boolean upgradeSuccess = true;
				
				db.beginTransaction(); // be sure to commit all DB update at once or cancel everything
				
				// stop at the first failed step
				for (int upgradeVersion = oldVersion; upgradeVersion < newVersion && upgradeSuccess ; upgradeVersion++)
				{
					// Logged before each step, so the log shows the target version being applied
					// even when a step swallows its own error.
					Log.d(TAG, "database update to version : " + (upgradeVersion + 1));
					
					// A target version with no branch in this chain leaves the flag unchanged, and
					// the loop moves on to the next version.
					if ( (upgradeVersion+1) == 17)
					{
						upgradeSuccess = upgradeToVersion17(db);
					}
					else if ( (upgradeVersion+1) == 18)
					{
						upgradeSuccess = upgradeToVersion18(db);
					}
					else if ( (upgradeVersion+1) == 19)
					{
						upgradeSuccess = upgradeToVersion19(db);
					}
					else if ( (upgradeVersion+1) == 20)
					{
						upgradeSuccess = upgradeToVersion20(db);
					}
					else if ( (upgradeVersion+1) == 21)
					{
						upgradeSuccess = upgradeToVersion21(db);
					}
					else if ( (upgradeVersion+1) == 22)
					{
						upgradeSuccess = upgradeToVersion22(db);
					}
					else if ( (upgradeVersion+1) == 23)
					{
						upgradeSuccess = upgradeToVersion23(db);
					}
					else if ( (upgradeVersion+1) == 24)
					{
						upgradeSuccess = upgradeToVersion24(db);
					}
					else if ( (upgradeVersion+1) == 25)
					{
						// Version 25 needs no schema change, so it is marked successful without
						// touching the database.
						upgradeSuccess = true;
					}
					else if ( (upgradeVersion+1) == 26)
					{
						upgradeSuccess = upgradeToVersion26(db);
					}
					else if ( (upgradeVersion+1) == 27)
					{
						upgradeSuccess = upgradeToVersion27(db);
					}
					else if ( (upgradeVersion+1) == 28)
					{
						upgradeSuccess = upgradeToVersion28(db);
					}
					else if ( (upgradeVersion+1) == 29)
					{
						upgradeSuccess = upgradeToVersion29(db);
					}
					else if ( (upgradeVersion+1) == 30)
					{
						upgradeSuccess = upgradeToVersion30(db);
					}
					else if ( (upgradeVersion+1) == 31)
					{
						upgradeSuccess = upgradeToVersion31(db);
					}
					else if ( (upgradeVersion+1) == 32)
					{
						upgradeSuccess = upgradeToVersion32(db);
					}
					else if ( (upgradeVersion+1) == 33)
					{
						upgradeSuccess = upgradeToVersion33(db);
					}
					else if ( (upgradeVersion+1) == 34)
					{
						upgradeSuccess = upgradeToVersion34(db);
					}
					else if ( (upgradeVersion+1) == 35)
					{
						upgradeSuccess = upgradeToVersion35(db);
					}
					else if ( (upgradeVersion+1) == 36)
					{
						upgradeSuccess = upgradeToVersion36(db);
					}
					else if ( (upgradeVersion+1) == 37)
					{
						upgradeSuccess = upgradeToVersion37(db);
					}
					else if ( (upgradeVersion+1) == 38)
					{
						upgradeSuccess = upgradeToVersion38(db);
					}
					else if ( (upgradeVersion+1) == 39)
					{
						upgradeSuccess = upgradeToVersion39(db);
					}
					else if ( (upgradeVersion+1) == 40)
					{
						upgradeSuccess = upgradeToVersion40(db);
					}
					else if ( (upgradeVersion+1) == 41)
					{
						upgradeSuccess = upgradeToVersion41(db);
					}					
					else if ( (upgradeVersion+1) == 42)
					{
						upgradeSuccess = upgradeToVersion42(db);
					}	
					
					else if ( (upgradeVersion+1) == 43)
					{
						upgradeSuccess = upgradeToVersion43(db);
					}	
					else if ( (upgradeVersion+1) == 44)
					{
						upgradeSuccess = upgradeToVersion44(db);
					}	
					else if ( (upgradeVersion+1) == 45)
					{
						upgradeSuccess = upgradeToVersion45(db);
					}	
					else if ( (upgradeVersion+1) == 46)
					{
						upgradeSuccess = upgradeToVersion46(db);
					}	
					else if ( (upgradeVersion+1) == 47)
					{
						upgradeSuccess = upgradeToVersion47(db);
					}	
					else if ( (upgradeVersion+1) == 48)
					{
						upgradeSuccess = upgradeToVersion48(db);
					}	
					else if ( (upgradeVersion+1) == 49)
					{
						upgradeSuccess = upgradeToVersion49(db);
					}	
					else if ( (upgradeVersion+1) == 50)
					{
						upgradeSuccess = upgradeToVersion50(db);
					}	
					else if ( (upgradeVersion+1) == 51)
					{
						upgradeSuccess = upgradeToVersion51(db);
					}
					else if ( (upgradeVersion+1) == 53)
					{
						upgradeSuccess = upgradeToVersion53(db);
					}	
					else if ( (upgradeVersion+1) == 54)
					{
						upgradeSuccess = upgradeToVersion54(db);
					}	
					else if ( (upgradeVersion+1) == 55)
					{
						upgradeSuccess = upgradeToVersion55(db);
					}		
					else if ( (upgradeVersion+1) == 56)
					{
						upgradeSuccess = upgradeToVersion56(db);
					}		
					else if ( (upgradeVersion+1) == 57)
					{
						upgradeSuccess = upgradeToVersion57(db);
					}
					else if ( (upgradeVersion+1) == 58)
					{
						// Raising DATABASE_VERSION to a new number requires a matching branch here
						// and, for a new column, the same column in the onCreate definition so
						// fresh files match upgraded ones.
						upgradeSuccess = upgradeToVersion58(db);
					}
				}
				
				// Every upgradeToVersion method returns true whenever it returns normally, so this
				// commit is skipped only if the flag was never set by a step.
				if (upgradeSuccess)
					db.setTransactionSuccessful();
				
				// Commits every ALTER made since beginTransaction if the transaction was marked
				// successful; otherwise all of them are rolled back together.
				db.endTransaction();
	
			}
			else
				destroy(db);
		}
		
		/**
		 * Drops only the appwidgets table, then reruns onCreate to build the schema; it reports
		 * true in every case where it returns.
		 */
		private boolean destroy(SQLiteDatabase db)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPWIDGETS);
			onCreate(db);
			return true;
		}
		
		/**
		 * ALTER TABLE ADD COLUMN throws when the column already exists. Catching the exception and
		 * still returning true lets a step run over a schema that already has the column, and most
		 * of the following steps follow this pattern.
		 */
		private boolean upgradeToVersion17(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_FACEBOOK_MSGS + " ADD COLUMN " + FacebookMsgColumns.TIME + " LONG");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion18(SQLiteDatabase db)
		{
			try 
			{
				// The DEFAULT clause fills the new column with 0 in every widget row already
				// stored; rows inserted later get 0 too unless a value is given.
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.USE_INTERNAL_VIEWER + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion19(SQLiteDatabase db)
		{
			try 
			{
				// All three statements share one try, so if UUID1 already exists the exception
				// skips the UUID2 and UUID3 statements as well.
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.EMAIL_ADDRESS_UUID1 + " STRING");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.EMAIL_ADDRESS_UUID2 + " STRING");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.EMAIL_ADDRESS_UUID3 + " STRING");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion20(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ENABLE_TWITTER + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion21(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.INTERNAL_VIEWER_MARK_AS_READ + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion22(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.LIST_VIEW_PAGE_SCROLL + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion23(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ENABLE_INACTIVITY_TO_FIRST + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		
		private boolean upgradeToVersion24(SQLiteDatabase db)
		{
			try 
			{
				// Existing message rows get HIDDEN 0 and UNREAD 1. Both statements sit in one try,
				// so a duplicate HIDDEN column also skips the UNREAD statement.
				db.execSQL("ALTER TABLE " + TABLE_FACEBOOK_MSGS + " ADD COLUMN " + FacebookMsgColumns.HIDDEN + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_FACEBOOK_MSGS + " ADD COLUMN " + FacebookMsgColumns.UNREAD + " INTEGER DEFAULT 1");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion26(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.EMAIL_PROVIDER + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion27(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.GMAIL_ADDRESS2 + " STRING");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.GMAIL_ADDRESS3 + " STRING");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion28(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.TEXT_SIZE + " STRING");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion29(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_FACEBOOK_MSGS + " ADD COLUMN " + FacebookMsgColumns.COMMENTS_URL + " STRING");
				db.execSQL("ALTER TABLE " + TABLE_FACEBOOK_MSGS + " ADD COLUMN " + FacebookMsgColumns.COMMENTS_COUNT + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion30(SQLiteDatabase db)
		{
			try 
			{
				// CREATE TABLE throws if main_msgs already exists; the catch turns that into a
				// successful step.
				createMainMsgTable(db);
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion31(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SCROLL_POSITION + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion32(SQLiteDatabase db)
		{
			try 
			{
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SMS_USE_INTERNAL_WRITER + " STRING");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion33(SQLiteDatabase db)
		{
			try 
			{
				// The column add and the removeAllMsg call share one try, so if the ALTER throws,
				// the removal through MessagesListerDb with UpdateService.getContext() is skipped
				// as well.
				db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.ACCOUNT_UUID + " STRING");
				
				// we delete all stored main msgs
				MessagesListerDb.removeAllMsg(UpdateService.getContext());
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion34(SQLiteDatabase db)
		{
			try 
			{
				// Existing widgets receive 50 through the DEFAULT clause.
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.MESSAGE_COUNT_LIMIT + " INTEGER DEFAULT 50");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;
		}
		
		private boolean upgradeToVersion35(SQLiteDatabase db)
		{
			try 
			{
				// Both polling window columns get their DEFAULT values in every existing widget
				// row; a duplicate START column skips the END statement.
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.POLLING_START_TIME + " INTEGER DEFAULT 8");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.POLLING_END_TIME + " INTEGER DEFAULT 0");
			} 
			catch (Exception e) 
			{
				// fail safe
			}			
			return true;	
		}
		
		private boolean upgradeToVersion36(SQLiteDatabase db)
		{
			try {
				// Dropping main_msgs discards every cached message row. The recreated table
				// already has every column of createMainMsgTable, so later main_msgs ALTER steps
				// (42, 45, 50, 51, 54, 55, 57) hit existing columns, and each wraps its main_msgs
				// ALTER in a try.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAIN_MSGS);
				createMainMsgTable(db);
			}
			catch(Exception e)
			{
				// fail safe
			}
			return true; 
		}
		
		private boolean upgradeToVersion37(SQLiteDatabase db)
		{
			try {
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SMS_DIRECT_CONV_OPENING + " INTEGER DEFAULT 0");
			}
			catch(Exception e)
			{
				// From this step on, failures are printed to the error stream instead of being
				// silently discarded, but the step still reports success.
				e.printStackTrace();
			}
			return true; 
		}
		
		private boolean upgradeToVersion38(SQLiteDatabase db)
		{
			try {
				// Four call columns are added in order with defaults 1, 0, 0, 1. If one fails, the
				// statements after it in this try are skipped.
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ENABLE_CALLS + " INTEGER DEFAULT 1");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SHOW_CALLS_INCOMING + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SHOW_CALLS_OUTGOING + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SHOW_CALLS_MISSED + " INTEGER DEFAULT 1");

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true; 
		}
		
		
		private boolean upgradeToVersion39(SQLiteDatabase db)
		{
			try {
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ON_NOTIFICATION_VIBRATE_1 + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ON_NOTIFICATION_RINGTONE_1 + " STRING");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true; 
		}
		
		
		private boolean upgradeToVersion40(SQLiteDatabase db)
		{
			try {
				// The default 255 has all of the low eight bits set, so every bit listed for this
				// column (1, 2, 4 and 8) starts on for existing widgets. The backup provider
				// column starts at 0.
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.NOTIFICATION_PROVIDER_1 + " INTEGER DEFAULT 255");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ON_NOTIFICATION_VIBRATE_2 + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ON_NOTIFICATION_RINGTONE_2 + " STRING");
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.NOTIFICATION_PROVIDER_2 + " INTEGER DEFAULT 0");

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true; 
		}
		
		
		private boolean upgradeToVersion41(SQLiteDatabase db)
		{
		   // Version 41 changes nothing in the schema; the step exists so the dispatch chain has a
		   // method for it.
		   return true;
		}
		
		
		private boolean upgradeToVersion42(SQLiteDatabase db)
		{
			try {
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.LIST_MESSAGE_VIEW_TYPE + " INTEGER DEFAULT 0");
			
				// The inner try keeps a duplicate main_msgs column from skipping the facebook_msgs
				// ALTER that follows, while a failure of the first ALTER still skips both.
				try {
					db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.EXTDB_MSG_TXT_ID + " TEXT");
				}
				catch(Exception e)
				{
					// column may already exist
				}

				db.execSQL("ALTER TABLE " + TABLE_FACEBOOK_MSGS + " ADD COLUMN " + FacebookMsgColumns.EXTDB_MSG_TXT_ID + " TEXT");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return true; 
		}
		
		private boolean upgradeToVersion43(SQLiteDatabase db)
		{
			try {
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SHOULD_CONFIRM_IMPORTANT_ACTION + " INTEGER DEFAULT 1");
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return true; 
		}
		
		private boolean upgradeToVersion44(SQLiteDatabase db)
		{
			try {
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SHOW_ONLY_LAST_MESSAGE_FROM_EACH_USER + " INTEGER DEFAULT 0");
			  } 
			catch (Exception e)
			  {
				 e.printStackTrace();
			  }
			
			return true; 
		}
		
		private boolean upgradeToVersion45(SQLiteDatabase db)
		{
		   try {
				db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.ACCOUNT_NO + " INTEGER DEFAULT 0");
			  } 
			catch (Exception e)
			  {
				 e.printStackTrace();
			  }
			return true; 
		}
		
		private boolean upgradeToVersion46(SQLiteDatabase db)
		{
		   try {
				db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SMS_TIMESTAMP_FIX + " INTEGER DEFAULT 0");
			  } 
			catch (Exception e)
			  {
				 e.printStackTrace();
			  }
			return true; 
		}

		
		private boolean upgradeToVersion47(SQLiteDatabase db)
		{
			try
			{
				// Adds the hidden_calls table to files created before it existed; CREATE TABLE
				// throws if it is already there, which the catch absorbs.
				createHiddenCallsTable(db);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return true;
		}
		
		
		private boolean upgradeToVersion48(SQLiteDatabase db)
		{
		   try 
	        {
			 // Existing widgets get 1 for widget notifications through the DEFAULT clause.
			 db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.ENABLE_WIDGET_NOTIFICATIONS + " INTEGER DEFAULT 1");			
			} 
		   catch (Exception e)
		     {
              e.printStackTrace();
			 }
			return true; 
		}
		
		private boolean upgradeToVersion49(SQLiteDatabase db)
		{
		   // No try surrounds these four ALTER statements, so a column that already exists throws
		   // out of onUpgrade instead of being absorbed.
		   db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_PORT_WIDTH_RATIO + " FLOAT DEFAULT 1.0");
		   db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_PORT_HEIGHT_RATIO + " FLOAT DEFAULT 1.0");
		   db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_LAND_WIDTH_RATIO + " FLOAT DEFAULT 1.0");
		   db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.WIDGET_LAND_HEIGHT_RATIO + " FLOAT DEFAULT 1.0");
		   return true; 
		}
		
		
		private boolean upgradeToVersion50(SQLiteDatabase db)
		{
		    try 
	        {
		     db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.ATTACHEMENT + " INTEGER DEFAULT 0");
	        } 
		    catch (Exception e)
		     {
              // column may already exist
			 }
			return true;
		}
		
		private boolean upgradeToVersion51(SQLiteDatabase db)
		{
		  // This statement has no try, so a duplicate FORCE_SMALL_WIDGET throws out of onUpgrade.
		  // The ATTACHEMENT add repeats step 50 and is inside a try, so a column already present
		  // there is ignored.
		  db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.FORCE_SMALL_WIDGET + " INTEGER DEFAULT 0");
		  
		  try 
	        {
		     db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.ATTACHEMENT + " INTEGER DEFAULT 0");
	        } 
		    catch (Exception e)
		     {
            // column may already exist
			 }
		  

		return true;
		}
		
		private boolean upgradeToVersion53(SQLiteDatabase db)
		{
		  // The constant is pasted into the SQL text, so its value must be something SQLite
		  // accepts as a literal default. Like step 56, this step has no try, so an error
		  // propagates.
		  db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.INTERNAL_VIEWER_PROVIDER + " INTEGER DEFAULT " + ProvidersSelectionManager.SELECTION_ALL);
			
		  return true;
		}
		
		private boolean upgradeToVersion54(SQLiteDatabase db)
		{
		  try 
	        {
		     db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.ATTACHEMENT_DESC + " STRING");
	        } 
		    catch (Exception e)
		     {
          // column may already exist
			 }
			
		  return true;
		}
		
		private boolean upgradeToVersion55(SQLiteDatabase db)
		{
		  try 
	        {
		     db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.CC_ADDRESSES_FOR_REPLY + " TEXT");
	        } 
		    catch (Exception e)
		     {
          // column may already exist
			 }
			
		  return true;
	   }
		
		private boolean upgradeToVersion56(SQLiteDatabase db)
		{
		  // Both columns default to 0 through the QUICK_FILTER_MODE_DISABLED constant. With no
		  // try, a duplicate column throws out of onUpgrade.
		  db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.QUICK_FILTER_MODE + " INTEGER DEFAULT " + AppWidgetsColumns.QUICK_FILTER_MODE_DISABLED);
		  db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.QUICK_FILTER_STATUS + " INTEGER DEFAULT " + AppWidgetsColumns.QUICK_FILTER_MODE_DISABLED);	
			
		  return true;
		}
		
		private boolean upgradeToVersion57(SQLiteDatabase db)
		{
		  try 
	        {
		     db.execSQL("ALTER TABLE " + TABLE_MAIN_MSGS + " ADD COLUMN " + MainMsgColumns.VIEW_URI + " STRING");
	        } 
		    catch (Exception e)
		     {
          // column may already exist
			 }	
			
		    return true;
		}
		
		private boolean upgradeToVersion58(SQLiteDatabase db)
		{
		  try 
	        {
		     // Existing widgets get 1 for the contact-picture setting through the DEFAULT clause.
		     db.execSQL("ALTER TABLE " + TABLE_APPWIDGETS + " ADD COLUMN " + AppWidgetsColumns.SHOW_CONTACT_PICTURE + " INTEGER DEFAULT 1");
	        } 
		    catch (Exception e)
		     {
          // column may already exist (databases created at version 57)
			 }	
			
		    return true;
		}
		
	}
	

	
	/**
	 * Set in onCreate and used by query, insert, update and delete to open the database.
	 */
	private DatabaseHelper mOpenHelper;
	
	/**
	 * Works through the ContentResolver rather than the helper, so the query and update pass
	 * through this provider's APPWIDGETS case. Each widget row is visited in cursor order.
	 */
	public static boolean upgradeToVersionData50(Context context)
	{
		Log.d(TAG, ">>> update database content to version 50");
		ContentResolver cr = context.getContentResolver();	
		Cursor c = null;
		try
		{
		  // Null projection, selection and sort order return every column of every widget row.
		  c = cr.query(AppWidgets.CONTENT_URI, null, null, null, null);
		
		  if (c != null)
             c.moveToFirst();
		
		  do
		  { 
			int id = c.getInt(c.getColumnIndex(AppWidgets._ID));	
			String bkg = c.getString(c.getColumnIndex(AppWidgetsColumns.BACKGROUND));
			// The text color is read as a string and parsed as an int; a value that is not a
			// decimal integer throws and ends the loop for the remaining rows.
			int color = Integer.parseInt(c.getString(c.getColumnIndex(AppWidgetsColumns.MAIN_TEXT_COLOR)));

			Log.d(TAG, id + " : textColor = " + color + " / skinName = " + bkg);
			
			// To force the white instead of black (from previous version)
			if (color == Color.BLACK)
			{
				// Example: a row with MAIN_TEXT_COLOR equal to Color.BLACK (-16777216) and an
				// empty BACKGROUND is rewritten with Color.WHITE (-1). A null BACKGROUND throws
				// here and ends the loop.
				if (bkg.equals("")){
					color = Color.WHITE;
					
					ContentValues values = new ContentValues();
			        values.put(AppWidgetsColumns.MAIN_TEXT_COLOR, color);
			        // The where clause is built from the int id, so it matches exactly that row
			        // through the APPWIDGETS update path.
			        String where = AppWidgets._ID + "=" + id;
			        cr.update(AppWidgets.CONTENT_URI, values, where, null);
			        Log.d(TAG, id + " : default skin update");
				}
				
			}		
		}
		while(c.moveToNext());
	 	}
	    catch (Exception e)
	     {
	       // when cursor is empty or null, reading it throws
		   Log.d(TAG, "no database access");
	 	 }
		
		// Placed after the catch so the cursor is closed whether the loop ended normally or by an
		// exception.
		if (c != null)
           c.close();
		
		// Returns true on every path, so a caller cannot tell from the result whether any row was
		// visited or changed.
		return true;
	}
	
	/**
	 * Visits every widget row through the resolver and writes DISABLED (0) into ENABLE_FACEBOOK
	 * for each one, one update per row.
	 */
	public static boolean upgradeToVersionData52(Context context)
	{
		Log.d(TAG, ">>> update database content to version 52");
		ContentResolver cr = context.getContentResolver();	
		Cursor c = null;
		try
		{
		  c = cr.query(AppWidgets.CONTENT_URI, null, null, null, null);
		
		  if (c != null)
             c.moveToFirst();
		
		  do
		  { 
			int id = c.getInt(c.getColumnIndex(AppWidgets._ID));	

			ContentValues values = new ContentValues();
		    values.put(AppWidgetsColumns.ENABLE_FACEBOOK, AppWidgetsColumns.DISABLED);
		    String where = AppWidgets._ID + "=" + id;
		    // Same pattern as upgradeToVersionData50: an id-based where clause sent through the
		    // APPWIDGETS update path.
		    cr.update(AppWidgets.CONTENT_URI, values, where, null);
		    Log.d(TAG, id + " : disable Facebook");

		}
		while(c.moveToNext());
	 	}
	    catch (Exception e)
	     {
	       // when cursor is empty or null, reading it throws
		   Log.d(TAG, "no database access");
	 	 }
		
		if (c != null)
           c.close();
		
		return true;
	}
	
	
	
	
	
	
	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The first call can trigger DatabaseHelper.onCreate or onUpgrade, so a schema error
		// surfaces from the first query rather than from provider creation.
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
	    final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    // A null limit adds no LIMIT clause, so every row that matches is returned.
	    final String limit = null;
	    switch (sUriMatcher.match(uri)) {
	        case APPWIDGETS_TYPES:
	      	  // sqlite_master is SQLite's schema catalog, so this view returns one row per table,
	      	  // index and other schema object rather than widget data.
	      	  qb.setTables("sqlite_master");
	      	  break;
	      	  
	    	case APPWIDGETS: {
	            qb.setTables(TABLE_APPWIDGETS);
	            break;
	        }
	    	case APPWIDGETS_ID: {
	    		// getPathSegments() for appwidgets/12 is ["appwidgets", "12"], so index 1 is the
	    		// id. The '#' pattern guarantees it is digits before it is concatenated.
	    		String appWidgetId = uri.getPathSegments().get(1);
	            qb.setTables(TABLE_APPWIDGETS);
	            qb.appendWhere("_id="+appWidgetId); 
	            break;
	        }
	    	
	    	case FACEBOOK_MSGS: {
	    		
	            qb.setTables(TABLE_FACEBOOK_MSGS);
	            break;
	        }
	    	case FACEBOOK_MSGS_ID: {
	    		String msgId = uri.getPathSegments().get(1);
	            qb.setTables(TABLE_FACEBOOK_MSGS);
	            qb.appendWhere("_id="+msgId); 
	            break;
	        }
	    	case MAIN_MSGS:
	    	{
	            qb.setTables(TABLE_MAIN_MSGS);
	            break;
	    	}	    
	    	
	    	case MAIN_MSGS_ID:
	    	{
	    		String appMsgId = uri.getPathSegments().get(1); 
	            qb.setTables(TABLE_MAIN_MSGS);
	            // appendWhereEscapeString quotes the segment as an SQL string literal. For
	            // example, O'Brien becomes 'O''Brien', so any text key compares as a string.
	            qb.appendWhere("_id = ");
	            qb.appendWhereEscapeString(appMsgId);
	            break;
	    	}    	
	    	
	    	case HIDDEN_CALLS:
	    	{
	            qb.setTables(TABLE_HIDDEN_CALLS);
	            break;
	    	}	    
	    	
	    	case HIDDEN_CALLS_ID:
	    	{
	    		String hiddenId = uri.getPathSegments().get(1); 
	            qb.setTables(TABLE_HIDDEN_CALLS);
	            qb.appendWhere("_id = ");
	            qb.appendWhereEscapeString(hiddenId);
	            break;
	    	}    	
	    	
	        default:
	        	break;
	    }
		
		// SQLiteQueryBuilder combines the item condition set by appendWhere with the caller's
		// selection using AND, so a caller's selection narrows an item lookup but cannot widen it.
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
	}


	@Override
	public String getType(Uri uri) {
	    // Collection and item MIME types come from the AppWidgets constants; each case returns
	    // directly, without opening the database.
	    switch (sUriMatcher.match(uri)) {
	    	case APPWIDGETS:
	    		return AppWidgets.CONTENT_TYPE;
	      	case APPWIDGETS_ID:
	      		return AppWidgets.CONTENT_ITEM_TYPE;
	      		
	      	case FACEBOOK_MSGS:
	      		return AppWidgets.CONTENT_FBMSG_TYPE;
	      	case FACEBOOK_MSGS_ID:
	      		return AppWidgets.CONTENT_ITEM_FBMSG_TYPE;
	      		
	      	case MAIN_MSGS:
	      		return AppWidgets.CONTENT_MAINMSG_TYPE;
	      	case MAIN_MSGS_ID:
	      		return AppWidgets.CONTENT_ITEM_MAINMSG_TYPE;	 
	      		
	      	case HIDDEN_CALLS_ID:
	      		return AppWidgets.CONTENT_ITEM_HIDDENCALL_TYPE;
	      		
	      	default:
	      		// Match codes with no case here, such as APPWIDGETS_TYPES and NO_MATCH, throw
	      		// IllegalStateException instead of returning null.
	      		throw new IllegalStateException();
	    }
	}


	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
	    // Stays null when SQLiteDatabase.insert reports failure with -1, so the caller receives
	    // null rather than an exception for a failed insert.
	    Uri insertedUri = null;
	    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

	    switch (sUriMatcher.match(uri)) 
	    {
	    	case APPWIDGETS: 
			{		 
	        	// appwidgets declares _ID as INTEGER PRIMARY KEY, which aliases the rowid. A row
	        	// inserted with _id 42 therefore returns .../appwidgets/42, which matches
	        	// APPWIDGETS_ID.
	        	long rowId = db.insert(TABLE_APPWIDGETS, AppWidgetsColumns.LAST_UPDATED, initialValues);
	
	        	if (rowId != -1) {
	        		insertedUri = ContentUris.withAppendedId(AppWidgets.CONTENT_URI, rowId);
	
	        	}

	        	break;
			}
	    	case FACEBOOK_MSGS: 
	    	{
	        	long rowId = db.insert(TABLE_FACEBOOK_MSGS, AppWidgetsColumns.LAST_UPDATED, initialValues);
	        	if (rowId != -1) {
	        		insertedUri = ContentUris.withAppendedId(AppWidgets.CONTENT_FBMSG_URI, rowId);
	        	}
	        	
	        	break;
			}
	    
	    	case MAIN_MSGS: 
	    	{
	        	// DATE is the null-column hack here, so an empty ContentValues still inserts a
	        	// row, with only date set to NULL.
	        	long rowId = db.insert(TABLE_MAIN_MSGS, MainMsgColumns.DATE, initialValues);
	        	if (rowId != -1) 
	        		insertedUri = ContentUris.withAppendedId(AppWidgets.CONTENT_MAIN_MSGS_URI, rowId);
	        	
	        	break;
	    	}
	    	
	    	case HIDDEN_CALLS: 
	    	{
	        	// With no null-column hack, an empty ContentValues cannot form a valid INSERT;
	        	// SQLiteDatabase.insert reports that as -1, and the method returns null.
	        	long rowId = db.insert(TABLE_HIDDEN_CALLS, null, initialValues);
	        	if (rowId != -1) 
	        		insertedUri = ContentUris.withAppendedId(AppWidgets.CONTENT_HIDDEN_CALLS_URI, rowId);
	        	
	        	break;
	    	}
	    	
	      default: {
	        // Item URIs and the types view are not valid insert targets and throw.
	        throw new UnsupportedOperationException();
	      }
	    }

	    return insertedUri;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	    int count = 0;
	    switch (sUriMatcher.match(uri)) {
	    	case APPWIDGETS: {
	        	// Collection deletes pass the caller's selection through unchanged; a null
	        	// selection deletes every row in the table.
	        	count = db.delete(TABLE_APPWIDGETS, selection, selectionArgs);
	        	break;
	    	}
	    	case APPWIDGETS_ID: 
	    	{
	        	// '#' guarantees digits, but a segment too long for a long makes parseLong throw
	        	// NumberFormatException before any row is touched.
	        	long appWidgetId = Long.parseLong(uri.getPathSegments().get(1));
	        	count = db.delete(TABLE_APPWIDGETS, "( "+ AppWidgets._ID + " = " + appWidgetId+" )", null);
	        	break;
	    	}
	    	case FACEBOOK_MSGS: {
	        	count = db.delete(TABLE_FACEBOOK_MSGS, selection, selectionArgs);
	        	break;
	    	}
	    	case FACEBOOK_MSGS_ID: 
	    	{
	        	long msgId = Long.parseLong(uri.getPathSegments().get(1));
	        	count = db.delete(TABLE_FACEBOOK_MSGS, "( "+ AppWidgets._ID + " = " + msgId+" )", null);
	        	break;
	    	}
	    	
	    	case MAIN_MSGS: {
	        	count = db.delete(TABLE_MAIN_MSGS, selection, selectionArgs);
	        	break;
	    	}
	    	
	    	case MAIN_MSGS_ID: 
	    	{
	        	String msgId = uri.getPathSegments().get(1);
	        	// The text key is bound as an argument rather than concatenated, so any segment
	        	// text compares as a literal string.
	        	count = db.delete(TABLE_MAIN_MSGS, "( "+ MainMsgColumns._ID + " = ? )", new String[] { msgId });
	        	break;
	    	}
	    	
	    	case HIDDEN_CALLS: {
	        	count = db.delete(TABLE_HIDDEN_CALLS, selection, selectionArgs);
	        	break;
	    	}
	    	
	    	
	      // Other match codes, including APPWIDGETS_TYPES and NO_MATCH, throw
	      // UnsupportedOperationException.
	      default: {
	        throw new UnsupportedOperationException();
	      }
	    }
	  
	    return count;
	}


	@Override
	 public int update(Uri uri, ContentValues values, String selection,
	     String[] selectionArgs) {
	    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	    int count = 0;
	    
	    switch (sUriMatcher.match(uri)) 
	    {
		    case APPWIDGETS: {
		        // As with delete, a null selection on a collection URI updates every row in the
		        // table with the given values.
		        count = db.update(TABLE_APPWIDGETS, values, selection, selectionArgs);
		        break;
		    }
		    case APPWIDGETS_ID: {
		        long appWidgetId = Long.parseLong(uri.getPathSegments().get(1));
		        // For item URIs the caller's selection and arguments are ignored; only the id from
		        // the path restricts the update.
		        count = db.update(TABLE_APPWIDGETS, values, AppWidgets._ID+"="+appWidgetId, null);
		        break;
		    }      	
	    	case FACEBOOK_MSGS: {
		        count = db.update(TABLE_FACEBOOK_MSGS, values, selection, selectionArgs);
		        break;
		    }
	    	case FACEBOOK_MSGS_ID: {
		        long msgId = Long.parseLong(uri.getPathSegments().get(1));
		        count = db.update(TABLE_FACEBOOK_MSGS, values, AppWidgets._ID+"="+msgId, null);
		        break;
		    }
	    	
	    	
	    	case MAIN_MSGS: {
		        count = db.update(TABLE_MAIN_MSGS, values, selection, selectionArgs);
		        break;
		    }
	    	
	    	
	    	case MAIN_MSGS_ID: {
	    		String msgId = uri.getPathSegments().get(1);
		        // The key from the '*' segment is bound as a string argument, so it matches the
		        // text _id exactly.
		        count = db.update(TABLE_MAIN_MSGS, values, MainMsgColumns._ID + " = ?", new String[] { msgId });
		        break;
		    }
	    	
	    	
	    	case HIDDEN_CALLS: {
		        count = db.update(TABLE_HIDDEN_CALLS, values, selection, selectionArgs);
		        break;
		    }
	    	
	    	
	    	case HIDDEN_CALLS_ID: {
	    		String hiddenId = uri.getPathSegments().get(1);
		        count = db.update(TABLE_HIDDEN_CALLS, values, CallMsgColumns._ID + " = ?", new String[] { hiddenId });
		        break;
		    }
	    	
	    	
		    // Match codes without a case here, such as APPWIDGETS_TYPES, throw
		    // UnsupportedOperationException.
		    default: {
		        throw new UnsupportedOperationException();
		    }
		}
	    
		// The number of rows SQLite reports as changed; 0 when the selection or id matched
		// nothing.
		return count;
	}
}

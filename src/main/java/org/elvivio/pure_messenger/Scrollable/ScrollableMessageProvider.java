/*
 * Serves the rows that a scrollable message widget lists. query takes the widget id from the last
 * path segment of a messages/<id> URI and loads that widget's settings through
 * ScrollableWidgetConfig. It passes them to loadNewMessages, which reads the widget's messages
 * newest first and turns each into a MatrixCursor row of HTML-wrapped strings and image cache
 * paths, in the caller's projection order. notifyDatabaseModification signals a change on that
 * same per-widget URI so observers requery; like loadNewMessages, it relies on the static context
 * that onCreate sets. Insert, update and delete change nothing.
 */
package org.elvivio.pure_messenger.Scrollable;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.MessageUtils;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.pure_messenger.UtilsMessagePreview;
import org.elvivio.utils.Utils;

public class ScrollableMessageProvider extends ContentProvider {
	/**
	 * Internal cache key used to store "unknow" image in image manager
	 */
	final static String UNKNOW_CONTACT_KEY="UNKNOW_CONTACT_KEY";


	private static final String TAG   = "ScrollableMessageProvider";
	private static final boolean LOGD = true;

	public static final String AUTHORITY = "org.elvivio.pure_messenger.messageprovider";

	/** The content:// style URL for this table */
    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);
    /**
     * Base of the per-widget message URIs: query receives them and notifyDatabaseModification
     * builds them by appending the widget id, e.g. widget 7 gives .../messages/7.
     */
    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("messages").build();

    private static final int URI_MESSAGES = 0;

    // The max size of the messages body in characters
    private static final int MAX_MSG_BODY_SIZE = 400;

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // The wildcard matches exactly one segment after messages, so messages/7 maps to
        // URI_MESSAGES while a deeper path such as messages/7/x gets NO_MATCH.
        URI_MATCHER.addURI(AUTHORITY, "messages/*", URI_MESSAGES);
    }

	/**
	 * Column names of the returned rows; each constant's toString is its own name, which is what a
	 * query projection must contain.
	 */
	public enum MessageProviderColumns{
		_id,
		fromText,
    	date,
    	subject,
    	body,
    	contact_img_bmp,
    	msg_type_img_bmp,
    	attached_row_data,
	}

	/**
	 * Every column in declaration order; a column left out of a caller's projection is not
	 * computed at all.
	 */
	public static final String[] PROJECTION_APPWIDGETS = new String[] {
		MessageProviderColumns._id.toString(),
		MessageProviderColumns.fromText.toString(),
		MessageProviderColumns.date.toString(),
		MessageProviderColumns.subject.toString(),
		MessageProviderColumns.body.toString(),
		MessageProviderColumns.contact_img_bmp.toString(),
		MessageProviderColumns.msg_type_img_bmp.toString(),
		MessageProviderColumns.attached_row_data.toString(),
    };




    /**
     * Static so that notifyDatabaseModification and the static loadNewMessages can reach a
     * Context; it stays null until onCreate has run.
     */
    private static Context ctx = null;
	@Override
    public boolean onCreate() {
		ctx = getContext();
        return false;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}


	/**
	 * Serves only messages/<widgetId> URIs; selection, selectionArgs and sortOrder are ignored
	 * because filtering and ordering come from the widget's stored config.
	 */
	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (LOGD) Log.d(TAG,"query");

		// Extract the widget ID from the URI
		List<String> segments = uri.getPathSegments();
		// The widget id in the last segment is reused to address the widget's config row, e.g.
		// .../messages/7 becomes AppWidgets.CONTENT_URI/7; loadNewMessages later parses the id
		// back out of this URI.
		Uri appWidgetUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(segments.get(segments.size()-1)).build();

		// Retrieve the widget config from AppWidget database
		ScrollableWidgetConfig config = new ScrollableWidgetConfig(getContext(), appWidgetUri);

		// Load the new content
        switch (URI_MATCHER.match(uri)) {
            case URI_MESSAGES: {
                long dt = System.currentTimeMillis();
                MatrixCursor mc = loadNewMessages(this, appWidgetUri,
						projection,
						config.dateFormat,
						config.timeFormat,
						config.showContactPicture,
						config.textSize,
						config.textColor,
						config.listMessageViewType,
						config.nbEmailAccounts,
						config.nbGmailAccounts,
						config.quickFilterMode,
						config.quickFilterStatus);
                if (LOGD) Log.d(TAG, "query data refreshed in " + (System.currentTimeMillis() - dt)+"ms");
                return mc;
            }
            default: {
                throw new IllegalStateException("Unrecognized URI:" + uri);
            }
        }
	}

	@Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

	/**
	 * Uses the same messages/<widgetId> form that query receives, so an observer registered on
	 * that URI is told to requery.
	 */
	public static void notifyDatabaseModification(int widgetId) {
		Uri widgetMessageUri = CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
		if (LOGD) Log.d(TAG,"notifyDatabaseModification -> UPDATE widgetMessageUri : " + widgetMessageUri);
		ctx.getContentResolver().notifyChange(widgetMessageUri, null);
	}


    /**
     * Builds one output row per message linked to appWidgetId, filling only the columns in
     * projection, in their order. textSize and textColor become HTML tags, listMessageViewType
     * decides where the unread star goes and how the date is styled, the account counts pick
     * icons, and the quick filter options narrow the SQL selection.
     */
    public static MatrixCursor loadNewMessages(ContentProvider provider, Uri appWidgetUri, String[] projection, String dateFormat, String timeFormat,
    										   boolean showContactPicture, int textSize, int textColor, int listMessageViewType, int nbEmailAccounts, int nbGmailAccounts,
    										   int quickFilterMode, int quickFilterStatus) {

    	ContentResolver resolver = provider.getContext().getContentResolver();

    	// The matrix cursor to fill
    	MatrixCursor ret = new MatrixCursor(projection);

    	// Check if we must use the subject or the from field as "unread" position
    	UnreadFlagPosition unreadFlagPosition = UnreadFlagPosition.SUBJECT;
    	// View types 2 and 3 mark unread messages on the sender line; every other type marks the
    	// subject.
    	if ((listMessageViewType  == 2) || (listMessageViewType == 3)) {
			unreadFlagPosition = UnreadFlagPosition.FROM;
		}

        // Check text size and compute HTML tags to apply
        String textSizeHtmlTagStart = "";
        String textSizeHtmlTagEnd = "";
        String textColorTagStart = "";
        String textColorTagEnd = "";
        // Size 1 wraps text in SMALL, sizes 2 and 3 in BIG, and any other value adds no size tag.
        if (textSize == 1) {
			textSizeHtmlTagStart = "<SMALL>";
			textSizeHtmlTagEnd = "</SMALL>";
		} else if ((textSize == 2) || (textSize == 3)) {
			textSizeHtmlTagStart = "<BIG>";
			textSizeHtmlTagEnd = "</BIG>";
		}

		// Check text color and compute HTML tags to apply
        if (textColor != Color.BLACK) {
            // toHexString gives eight digits for an opaque ARGB colour, and substring(2) drops the
            // alpha pair, e.g. 0xFFFF0000 gives ffff0000 and then ff0000.
            textColorTagStart = "<FONT COLOR=\"#" + Integer.toHexString(textColor).substring(2) + "\">";
            textColorTagEnd = "</FONT>";
            // The colour tag nests inside the size tag, so text reads BIG, FONT, text, closing
            // FONT, closing BIG; the colour-only pair is kept separately for the date column.
            textSizeHtmlTagStart += textColorTagStart;
            textSizeHtmlTagEnd =  textColorTagEnd + textSizeHtmlTagEnd;
        }


        // Get application Widget ID (int) from URI
    	int appWidgetId = Integer.parseInt(appWidgetUri.getLastPathSegment());

    	// Query the database
    	// Specific Requester ID
		String where = "(',' || widget_ids LIKE '%," + appWidgetId + ",%')" ;


        // Compute filter mode sql where clause addon
        if (quickFilterMode ==  2)  {
            // Mode 2 filters on unread only when the status is 1; mode 1 filters on message type
            // for any non-negative status; other modes add nothing.
            if (quickFilterStatus == 1) {
                where += " AND (unread = " + quickFilterStatus + ")";
            }
        } else if (quickFilterMode ==  1) {
            if (quickFilterStatus >=  0) {
                where += " AND (type = " + quickFilterStatus + ")";
            }
        }


		Cursor cursor = null;
	    try {
            // A comma is prepended to widget_ids, so the LIKE pattern only matches the id with a
            // comma on each side. For a stored list 3,17, widget 17 matches and widget 7 does not.
            // date DESC makes the newest message the first output row.
            cursor = resolver.query(AppWidgetDatabase.AppWidgets.CONTENT_MAIN_MSGS_URI,
                    				null,
                    				where,
                    				null,
                    				"date DESC");

	        // Fetch column indices
			int msgFromTextId = cursor.getColumnIndex("from_txt");
			int msgDateId = cursor.getColumnIndex("date");
			int msgIsUnreadId = cursor.getColumnIndex("unread");
			int msgContactImgMngrKeyId = cursor.getColumnIndex("contact_img_mngr_key");
			int msgBodyId = cursor.getColumnIndex("body");
			int msgSubjectId = cursor.getColumnIndex("subject");
			int msgTypeId = cursor.getColumnIndex("type");
			int msgKeyIdId = cursor.getColumnIndex("_id");
			int accountNoId = cursor.getColumnIndex("account_no");
			int msgAttachmentTypeId = cursor.getColumnIndex("attachement");

			// Each source row yields exactly one output row, in the same newest-first order.
			while ((cursor != null) && cursor.moveToNext()) {

				// Temporary object to fill in matrix cursor
				Object[] values = new Object[projection.length];

				// From
				String msgFromText = cursor.getString(msgFromTextId);

				// Date
				Date msgDate = new Date(cursor.getLong(msgDateId));

				// Unread
				boolean msgIsUnread = false;
				if (cursor.getInt(msgIsUnreadId) == 1) {
					msgIsUnread = true;
				}

				// Contact Picture key
				String msgContactImgMngrKey = cursor.getString(msgContactImgMngrKeyId);

				// Description
				String msgBody = cursor.getString(msgBodyId);

				// Title
				String msgSubject = cursor.getString(msgSubjectId);

				// Message type
				Message.MsgType msgType = Message.MsgType.values()[cursor.getInt(msgTypeId)];

				// Message key id
				String msgKeyId = cursor.getString(msgKeyIdId);

				// Account No
				int accountNo = cursor.getInt(accountNoId);

				// Attachment type
				Message.MsgAttachmentType msgAttachmentType = Message.MsgAttachmentType.values()[cursor.getInt(msgAttachmentTypeId)];

				// Get the image memory cache manager
				ImageManager im = UpdateService.getImageManager(ctx);

				// Now loop on requested fields in projection and fill the matrix cursor
                for (int index = 0, count = projection.length; index < count; index++) {

                    String column = projection[index];

                    // ID Column
                    if (MessageProviderColumns._id.toString().equals(column)) {
                        // The column's position in the projection is stored here, not the message
                        // key, e.g. _id requested first gives 0 on every row; the message key
                        // travels in attached_row_data.
                        values[index] = index;
                    }

                    // FROM
                    else if (MessageProviderColumns.fromText.toString().equals(column)) {
						if (msgIsUnread && (unreadFlagPosition == UnreadFlagPosition.FROM)) {
							// Unread messages get a star and a space before the text, inside the
							// same size and colour tags.
							values[index] = textSizeHtmlTagStart + "\u2605 " + msgFromText + textSizeHtmlTagEnd;
						} else {
							values[index] = textSizeHtmlTagStart + msgFromText + textSizeHtmlTagEnd;
						}
					}

					// DATE
					else if (MessageProviderColumns.date.toString().equals(column)) {

                        // Messages from today show the time, others the short date
                        Date currentDayDate = new Date(System.currentTimeMillis());
                        String dateText;
                        // Year, month and day are compared in the default time zone, so a message
                        // from earlier today shows its time and one from yesterday shows its short
                        // date.
                        if ((msgDate.getYear() == currentDayDate.getYear()) && (msgDate.getMonth() == currentDayDate.getMonth()) && (msgDate.getDate() == currentDayDate.getDate())) {
                            dateText = Utils.getTimeString(timeFormat, msgDate).toString();
                        } else {
                            dateText = Utils.getShortDateString(dateFormat, msgDate).toString();
                        }

                        // Add HTML tags to change text color
						if (listMessageViewType == 4) {
                            // View type 4 applies size and colour to the date; other types apply
                            // only the colour.
                            values[index] =  textSizeHtmlTagStart + dateText + textSizeHtmlTagEnd;
                        } else {
                            values[index] =  textColorTagStart + dateText + textColorTagEnd;
                        }

					}

					// SUBJECT
					else if (MessageProviderColumns.subject.toString().equals(column)) {
						if (msgIsUnread && (unreadFlagPosition == UnreadFlagPosition.SUBJECT)) {
							values[index] = textSizeHtmlTagStart + "\u2605 " + msgSubject + textSizeHtmlTagEnd;
						} else {
							values[index] = textSizeHtmlTagStart + msgSubject + textSizeHtmlTagEnd;
						}
					}

					// BODY
					else if (MessageProviderColumns.body.toString().equals(column)) {
						// The preview is limited to MAX_MSG_BODY_SIZE, 400 characters, before the
						// size and colour tags are added.
						String shortMsgBody = UtilsMessagePreview.get(msgType,
																	  msgBody,
																	  MAX_MSG_BODY_SIZE,
																	  false);
                        values[index] = textSizeHtmlTagStart + shortMsgBody + textSizeHtmlTagEnd;
                    }

					// CONTACT IMAGE AS BITMAP
					else if (MessageProviderColumns.contact_img_bmp.toString().equals(column)) {
						if (showContactPicture) {
							String fileImgName = null;
							if (msgContactImgMngrKey != null) {
								fileImgName = im.getKeyFromUrl(msgContactImgMngrKey);
							}
							String fullFilePath = im.getImageCachePath() + fileImgName;
							File fullFilePathFile = new File(fullFilePath);
	    					// When the key is null or its cached file does not exist, the path of
	    					// the image cached under UNKNOW_CONTACT_KEY is used instead; that
	    					// fallback path is not checked for existence.
	    					if (fullFilePathFile.exists()) {
	    						values[index] = fullFilePath;
	    					} else {
								values[index] = im.getImageCachePath() + im.getKeyFromUrl(UNKNOW_CONTACT_KEY);
							}
						} else {
							values[index] = null;
						}
	                }

					// MESSAGE TYPE DRAWABLE AS BITMAP
	    			else if (MessageProviderColumns.msg_type_img_bmp.toString().equals(column)) {
	    				// The icon depends on the message type, the message's account number and
	    				// how many email and Gmail accounts the widget has.
	    				int iconId = MessageUtils.getIconResIdFromMsgType(msgType, accountNo, nbEmailAccounts, nbGmailAccounts);
						String iconKey = Message.getIconKey(ctx, iconId, msgAttachmentType);
						values[index] = im.getImageCachePath() + im.getKeyFromUrl(iconKey);
	    			}

	    			// ATTACHED ROW ID
	    			else if (MessageProviderColumns.attached_row_data.toString().equals(column)) {
						values[index] = msgKeyId;
					}
					
                }

                // Add values to the matrix cursor
                ret.addRow(values);

			}

	    	if (LOGD) Log.d(TAG,"nb messages returned = " + cursor.getCount());

	    } catch (Exception e) {
	    	// A failure while reading is only printed; rows added before it are still returned.
	    	e.printStackTrace();
	    } finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }

	    // With no matching messages or an early failure, the returned cursor is simply empty.
	    return ret;

    }


}

/*
 * Drives a scrollable message list that a home screen launcher draws for each widget, by sending
 * it broadcast intents, and routes clicks on list items. onAppWidgetReady reads one widget's
 * display settings from the widget configuration content provider, picks the list and item
 * layouts, and broadcasts a start intent. That intent carries the per-widget message provider URI
 * from putProvider and the column-to-view mapping from putMapping. releaseListview broadcasts a
 * close, clearImageCache a cache clear, and clearLauncherCache sends clear, close and start for
 * each widget id in turn. onViewClick turns a clicked child view into an internal viewer, external
 * app, contact or action panel request; prepareScrollableBitmaps fills the image manager with
 * message type icons, and refreshListView chooses a refresh path by API level.
 */
package org.elvivio.pure_messenger.Scrollable;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.ExternalAppUtils;
import org.elvivio.pure_messenger.MessageUtils;
import org.elvivio.pure_messenger.MessageViewerWritter.MessageViewerActivity;
import org.elvivio.pure_messenger.MessagesListerDb;
import org.elvivio.pure_messenger.ProvidersSelectionManager;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.pure_messenger.WidgetRequestReceiver;
import org.elvivio.utils.UtilsSdkVersion;

public class ScrollableListViewManager
{
	private final static String TAG = "PmeScrollableListViewManager";


	// The columns we need from widget configuration table
	private final static String[] PROJECTION_WIDGET_CONFIG = new String[]
			{
					"main_text_color",
					"text_size",
					"show_contact_picture",
					"list_message_view_type",
			};


	/**
	 * Reads the widget's configuration row and broadcasts ACTION_SCROLL_WIDGET_START; it does
	 * nothing at all on API 11 or higher or when the intent is null.
	 */
	public static void onAppWidgetReady(Context ctx, Intent iReadyIntent, String layout_strID_as_String)
	{
		// Limited to API levels below 11
		if( UtilsSdkVersion.getInstance().getVersion() < 11 )
		{
			// A null intent is ignored silently, without a log line.
			if( iReadyIntent != null )
			{
				// The widget id comes from the intent extras, falling back to INVALID_APPWIDGET_ID
				// when the extra is absent.
				int appWidgetId = iReadyIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

				// A negative id is logged and the method returns before any query or broadcast.
				if( appWidgetId < 0 )
				{
					Log.d(TAG, "Cannot get app widget id from ready intent");
					return;
				}

				// The configuration row is addressed by appending the widget id to the widgets
				// table URI, so id 42 gives CONTENT_URI/42.
				Uri widgetUri =  AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();

				// Read database to get, user main text color and text size configured
				Cursor c = null;
				ContentResolver mContentResolver = ctx.getContentResolver();

				// Read database and retrieve : text color, text size, contact picture and list item view type
				int textColor = Color.WHITE;
				int textSize = 0;  // TODO : make a default constant
				boolean showContactPicture = true;
				int listMsgViewType = 0;
				// If the query returns no cursor or no row, the defaults above stay in force:
				// white text, size 0, contact picture shown and view type 0.
				try
				{
					c = mContentResolver.query(widgetUri, PROJECTION_WIDGET_CONFIG, null, null, null);
					if( c != null )
					{
						if( c.moveToFirst() )
						{
							// The color is stored as a string and parsed into an int ARGB value,
							// so the string "-1" gives Color.WHITE; a non-numeric value throws
							// NumberFormatException out of this method.
							textColor = Integer.parseInt( c.getString( c.getColumnIndex("main_text_color") ) );
							textSize = c.getInt( c.getColumnIndex("text_size") );
							// Only the stored value 1 turns the contact picture on; 0, 2 or any
							// other value turns it off.
							showContactPicture = (c.getInt( c.getColumnIndex("show_contact_picture")) == 1) ? true : false;
							listMsgViewType = c.getInt( c.getColumnIndex("list_message_view_type"));
						}
					}

				}
				finally
				{
					// The cursor is closed even when parsing a column throws.
					if( c != null )
						c.close();
				}


				// Launch ACTION_SCROLL_WIDGET_START on activ launcher
				Intent SW_LAUNCH = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");

				// Define the id of the appwidget this is populating
				SW_LAUNCH.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

				// Specify the id of the listview used in the app widget layout
				SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msgs_layout);
				// The launcher gets the ordinal of attached_row_data as a column index, so
				// reordering MessageProviderColumns changes which column it reads for item
				// actions.
				SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", ScrollableMessageProvider.MessageProviderColumns.attached_row_data.ordinal());
				SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", false);
				// Requery is disabled and the list opens at position 0, the top item.
				SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_POSITION", 0);

				// Define the skin for the scrollable list
				if( textColor != Color.WHITE )
					SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_list_hpp_listview_for_black_txt);
				else
					SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_list_hpp_listview_for_white_txt);

				// Define the view of list item
				if( listMsgViewType == 0 )
				{
					// Type 1
					if( showContactPicture == true )
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type1);
					else
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type1_without_contact);
				}
				else if( listMsgViewType == 1 )
				{
					// Type 2
					if( showContactPicture == true )
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type2);
					else
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type2_without_contact);
				}
				else if( listMsgViewType == 2 )
				{
					// Type 3
					if( showContactPicture == true )
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type3);
					else
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type3_without_contact);
				}
				else if( listMsgViewType == 3 )
				{
					// Type 4
					if( showContactPicture == true )
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type4);
					else
						SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type4_without_contact);
				}
				else if( listMsgViewType == 4 )
				{
					// Type 5
					// picture is always visible for this type
					SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.widget_list_msg_scroll_type5);
				}

				// Define data provider :
				putProvider(SW_LAUNCH, ScrollableMessageProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString());

				// Do mapping from database view id to layout view id
				putMapping(SW_LAUNCH, textSize );

				// Children of listview item are clickable
				SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", true);

				// Launch command to launcher app
				Log.d(TAG, "----- broadcast ACTION_SCROLL_WIDGET_START to Launcher");
				// The skin is the black-text list layout for any color other than white, and a
				// view type outside 0 to 4 leaves EXTRA_ITEM_LAYOUT_ID unset while the broadcast
				// is still sent.
				ctx.sendBroadcast(SW_LAUNCH);
			}
		}
	}


	/**
	 * Asks the launcher to drop its cached images for one widget; unlike the start and close
	 * methods, it sends the broadcast at any API level.
	 */
	public static void clearImageCache( Context ctx, int appWidgetId )
	{
		Intent in = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLEAR_IMAGE_CACHE");
		in.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Launch command to launcher app
		Log.d(TAG, "----- broadcast ACTION_SCROLL_WIDGET_CLEAR_IMAGE_CACHE to Launcher");
		ctx.sendBroadcast(in);
	}


	/**
	 * Add provider as uri
	 */
	public static void putProvider(Intent iSW_LAUNCH, String uri)
	{
		// A null intent is left untouched.
		if (iSW_LAUNCH != null)
		{
			// Selection, arguments and sort order are put as null extras, so no filter and no sort
			// order are passed to the launcher.
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = null;

			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", uri);
			// The cursor indices in putMapping and EXTRA_ITEM_ACTION_VIEW_URI_INDEX are
			// MessageProviderColumns ordinals, read against rows queried with this projection.
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", ScrollableMessageProvider.PROJECTION_APPWIDGETS);
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgs);
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
		}
	}


	/**
	 * Define the mapping of auto generate scrollable widget provider to layout file view identification
	 */
	public static void putMapping(Intent iSW_LAUNCH, int textSize)
	{
		// Builds four parallel arrays holding one entry per child view: layout id, view type,
		// cursor column index and clickable flag.
		if (iSW_LAUNCH != null)
		{
			int iIndex = 0;
			// howMany must match the number of entries filled below: eight post-increments move
			// iIndex from 0 to 8, and the ninth entry writes index 8 without incrementing.
			final int howMany = 9;
			int[] layoutIds = new int[howMany];
			int[] viewTypes = new int[howMany];
			int[] cursorIndexes = new int[howMany];
			boolean[] clickable = new boolean[howMany];

			// do mappings (view types: 104 = text view, 103 = image view, 99 = plain view)
			cursorIndexes[iIndex] = ScrollableMessageProvider.MessageProviderColumns.subject.ordinal();
			// Type 104 binds the subject column as text; the next three entries do the same for
			// sender, body and date.
			viewTypes[iIndex] = 104;
			layoutIds[iIndex] = R.id.widget_list_msg1_title;
			clickable[iIndex++] = false;

			cursorIndexes[iIndex] = ScrollableMessageProvider.MessageProviderColumns.fromText.ordinal();
			viewTypes[iIndex] = 104;
			layoutIds[iIndex] = R.id.widget_list_msg1_from;
			clickable[iIndex++] = false;

			cursorIndexes[iIndex] = ScrollableMessageProvider.MessageProviderColumns.body.ordinal();
			viewTypes[iIndex] = 104;
			layoutIds[iIndex] = R.id.widget_list_msg1_body;
			clickable[iIndex++] = false;

			cursorIndexes[iIndex] = ScrollableMessageProvider.MessageProviderColumns.date.ordinal();
			viewTypes[iIndex] = 104;
			layoutIds[iIndex] = R.id.widget_list_msg1_msg_date;
			clickable[iIndex++] = false;

			// The two bitmap columns use type 103 so the launcher sets them as images.
			cursorIndexes[iIndex] = ScrollableMessageProvider.MessageProviderColumns.msg_type_img_bmp.ordinal();
			viewTypes[iIndex] = 103;
			layoutIds[iIndex] = R.id.widget_list_msg1_msg_type;
			clickable[iIndex++] = false;

			cursorIndexes[iIndex] = ScrollableMessageProvider.MessageProviderColumns.contact_img_bmp.ordinal();
			viewTypes[iIndex] = 103;
			layoutIds[iIndex] = R.id.widget_list_msg1_contact_img;
			clickable[iIndex++] = false;

			// Index -1 with type 99 binds no data, so these views exist only to report clicks, and
			// their layout ids are the ones onViewClick compares EXTRA_VIEW_ID against.
			cursorIndexes[iIndex] = -1;
			viewTypes[iIndex] = 99;
			layoutIds[iIndex] = R.id.widget_list_msg1_center;
			clickable[iIndex++] = true;

			cursorIndexes[iIndex] = -1;
			viewTypes[iIndex] = 99;
			layoutIds[iIndex] = R.id.widget_list_msg1_right;
			clickable[iIndex++] = true;

			// The contact image view is mapped twice: once above as an image bound to
			// contact_img_bmp, and here as a clickable view that leads to the contact branch of
			// onViewClick.
			cursorIndexes[iIndex] = -1;
			viewTypes[iIndex] = 99;
			layoutIds[iIndex] = R.id.widget_list_msg1_contact_img;
			// The last entry does not increment iIndex, because index 8 is the final slot.
			clickable[iIndex] = true;

			// sets mappings objects
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", layoutIds);
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
			iSW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndexes);
		}
	}


	/**
	 * Broadcasts ACTION_SCROLL_WIDGET_CLOSE for one widget; it returns at once on API 11 or higher
	 * or when the intent is null.
	 */
	public static void releaseListview(Context ctx, Intent ReadyIntent)
	{
		// Limited to API levels below 11
		if (UtilsSdkVersion.getInstance().getVersion() >= 11)
			return;

		if( ReadyIntent != null )
		{
			// The id is read the same way as in onAppWidgetReady, and a negative id ends the
			// method with a log line.
			int appWidgetId = ReadyIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			if( appWidgetId < 0 )
			{
				Log.d(TAG, "Cannot get app widget id from ready intent");
				return;
			}

			// The data URI is built as CONTENT_URI_MESSAGES/<id>, the same form putProvider
			// received at start.
			Uri messagesUri =  ScrollableMessageProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
			String selectionUri = messagesUri.toString();

			// Launch ACTION_SCROLL_WIDGET_CLOSE on active launcher
			Intent SW_LAUNCH = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
			SW_LAUNCH.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			SW_LAUNCH.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", selectionUri);

			// Launch command to launcher app
			Log.d(TAG, "----- broadcast ACTION_SCROLL_WIDGET_CLOSE to Launcher");
			ctx.sendBroadcast(SW_LAUNCH);
		}
	}


	/**
	 * Decodes which item and which child view the launcher reports as clicked, then opens a
	 * viewer, a contact or the action panel.
	 */
	public static void onViewClick(Context ctx, Intent intent)
	{
		String itemKey = null;
		int itemPosition = -1;
		Bundle mExtras = intent.getExtras();
		if (mExtras != null)
		{
			// The launcher may send the item as a String key or an Integer position; the type
			// decides which of itemKey or itemPosition is filled, so Integer 3 gives position 3
			// with a null key, and the other value keeps its default.
			Class<? extends Object> objClass = mExtras.get("mobi.intuitit.android.hpp.EXTRA_ITEM_POS").getClass();
			if (objClass.equals(String.class))
				itemKey = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
			else if (objClass.equals(Integer.class))
				itemPosition = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);

			Log.d(TAG, "class = " + objClass.getName() + " / itemKey = " + itemKey + " / itemPosition = " + itemPosition);
		}

		// A missing view id gives -1, which matches none of the branches below, so nothing is
		// started.
		int viewId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);

		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		Log.d(TAG, "appWidgetId = " + appWidgetId);

		// Only ids above zero are handled; for any other id the click is dropped.
		if( appWidgetId > 0 )
		{
			Intent actionOnMsgIntent = new Intent();
			// result becomes true only in the center branch; only then is actionOnMsgIntent
			// started as an activity at the end.
			boolean result = false;

			{
				Uri appWidgetUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
				if (viewId == R.id.widget_list_msg1_center)
				{
					// Go to external app if not disabled by user or the provider is not included in internal viewer list selection
					boolean useInternalViewer = true;
					// These defaults hold when the configuration row is missing: internal viewer
					// on, with every provider selected.
					int internalViewerProviderSel = ProvidersSelectionManager.SELECTION_ALL;

					Cursor cursor = null;
					ContentResolver mContentResolver = ctx.getContentResolver();

					try
					{
						cursor = mContentResolver.query(appWidgetUri, new String[] {"use_internal_viewer", "internal_viewer_provider"}, null, null, null);

						if (cursor != null && cursor.moveToFirst())
						{
							useInternalViewer = (cursor.getInt(cursor.getColumnIndex("use_internal_viewer")) == 1) ? true : false;
							internalViewerProviderSel = cursor.getInt(cursor.getColumnIndex("internal_viewer_provider"));
						}
					}
					finally
					{
						if (cursor != null)
							cursor.close();
					}

					// externProvider ends true when the internal viewer should open: with the
					// viewer on and SELECTION_ALL it stays true, and with a narrower selection it
					// becomes true only when the message type is among the selected providers.
					boolean externProvider = true;
					if( useInternalViewer == true && internalViewerProviderSel != ProvidersSelectionManager.SELECTION_ALL )
					{
						externProvider = false;

						// Test on current message
						ProvidersSelectionManager internalViewerProviderSelInstance = new ProvidersSelectionManager(internalViewerProviderSel);
						// These are the message types chosen for the internal viewer.
						Message.MsgType[] providers = internalViewerProviderSelInstance.getProvidersMsgTypesSelected();

						// Get current message msg type
						Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(ctx, appWidgetId, itemPosition, itemKey);

						// Get current active tab from appwidget
						internalViewerProviderSelInstance.getSelectionTab();

						// A null message matches no type, so it falls through to the external app
						// path.
						for (Message.MsgType v : providers)
							if (msg != null && v == msg.getMsgType() )
								externProvider = true;
					}

					// With the internal viewer off, externProvider stays true but this test fails,
					// so the external path is taken.
					if( useInternalViewer == true && externProvider == true )
					{
						// The internal viewer receives widget/<id>/<position> as data plus the key
						// extra; position is -1 when the launcher sent a key.
						actionOnMsgIntent.setClassName(ctx.getPackageName(), MessageViewerActivity.class.getName());
						actionOnMsgIntent.setData(AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).appendEncodedPath(Integer.toString(itemPosition)).build());
						actionOnMsgIntent.putExtra("msgIdKey", itemKey);
					}
					else
					{
		                appWidgetUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();

		                // appWidgetDbId is appWidgetId parsed back from the last path segment, so
		                // both values are equal.
		                int appWidgetDbId =  Integer.parseInt(appWidgetUri.getLastPathSegment());

		                Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(ctx, appWidgetDbId, itemPosition, itemKey);
		                if( msg != null )
		                {
							// Use existing external replier app
							ExternalAppUtils external_apps = new ExternalAppUtils(ctx, appWidgetUri);
		                	// A null return from prepare is handled by the null check before
		                	// startActivity.
		                	actionOnMsgIntent = external_apps.prepare(ctx, msg);
		                }
					}

					result = true;
				}
				else if (viewId == R.id.widget_list_msg1_contact_img)
				{
					{
		                appWidgetUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();

		                int appWidgetDbId =  Integer.parseInt(appWidgetUri.getLastPathSegment());

		                Message msg = MessagesListerDb.getMsgFromMsgPositionOrKey(ctx, appWidgetDbId, itemPosition, itemKey);

		                // getPerson above zero marks a message linked to a contact; any other
		                // message ignores the click.
		                if( msg != null && msg.getPerson() > 0 )
		                {
							Uri contactUri = msg.getContactLookupUri();


							Intent intentPerson = new Intent(Intent.ACTION_VIEW);
							intentPerson.setData(contactUri);
							// NEW_TASK is set because the activity is started from a plain
							// Context.
							intentPerson.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(intentPerson);



		            	}
					}
				}
                else if (viewId == R.id.widget_list_msg1_right)
				{
					// The action panel request goes to WidgetRequestReceiver as a broadcast, with
					// flags choosing which action groups the panel shows.
					actionOnMsgIntent.setClassName(ctx.getPackageName(), WidgetRequestReceiver.class.getName());
					actionOnMsgIntent.setAction("org.elvivio.pure_messenger.ACTION_SHOW_ACTION_PANEL");
					actionOnMsgIntent.setData(appWidgetUri.buildUpon().appendEncodedPath(Integer.toString(itemPosition)).build());
					actionOnMsgIntent.putExtra("showMarkAsRead", true);
					actionOnMsgIntent.putExtra("showDeleteOrArchive", true);
					actionOnMsgIntent.putExtra("showContextual", true);
					actionOnMsgIntent.putExtra("showSuperActions", false);
					actionOnMsgIntent.putExtra("showGeneric", false);
					actionOnMsgIntent.putExtra("msgIdKey", itemKey);
					ctx.sendBroadcast(actionOnMsgIntent);


					// result stays false, so this intent is not started again as an activity
					// below.
					result = false;
				}
 			}



			if( result == true && actionOnMsgIntent != null )
			{
				// NEW_TASK lets the start work from a non-activity Context; any exception while
				// starting shows a toast instead of propagating.
				actionOnMsgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try
				{
					ctx.startActivity(actionOnMsgIntent);
				}
				catch (Exception e)
				{
					Toast.makeText(ctx, R.string.widget_toast_error_app, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Clear cache on launcher home screen
	 * @param ctx
	 */
	public static void clearLauncherCache(Context ctx)
	{
		// Handles every widget id in the list: clear images, close, then start again, so the
		// launcher rebuilds each list with settings re-read from the configuration table.
		int[] widgetIdList = UpdateService.getWidgetIdList(ctx);
		for (int i : widgetIdList)
		{
			// clear images cache widget on home screen
			ScrollableListViewManager.clearImageCache(ctx, i);

			// Update listview data from widget configuration database
			// We simulate widget ready to force refresh of listview instance on home screen
			Intent intent = new Intent();
			// The synthetic intent carries only the widget id, which is the only extra that
			// releaseListview and onAppWidgetReady read from it.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i);
			ScrollableListViewManager.releaseListview(ctx, intent);
			ScrollableListViewManager.onAppWidgetReady(ctx, intent, "");
		}
	}

	public static void prepareScrollableBitmaps( Context ctx )
	{
		// Fills the shared image manager with the unknown contact picture and every message type
		// icon, alone and combined with each attachment overlay.
		ImageManager im = UpdateService.getImageManager(ctx);
		// Contact for unknow
		im.put("UNKNOW_CONTACT_KEY", BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_unknow_contact), 60);

		// Msg type image
		for( int icon : MessageUtils.getIconResIdList() )
		{
			// The plain icon is stored under its NONE attachment key and is also the base for the
			// overlays.
			String key = Message.getIconKey(ctx, icon, Message.MsgAttachmentType.NONE);
			Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), icon);
			im.put(key, b);

			for( Message.MsgAttachmentType attachType : Message.MsgAttachmentType.values() )
			{
				// Attachment types whose bitmap resource is 0 or less get no combined icon.
				if( Message.getAttachmentBitmapRes(attachType) > 0 )
				{
					String iconWithAttachmentKey = Message.getIconKey(ctx, icon, attachType);
					// The combined bitmap has the icon's size and ARGB_8888 keeps transparency;
					// the overlay is drawn unscaled at the top left, so any larger overlay is
					// clipped.
					Bitmap bitmapMsgType = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas comboImage = new Canvas(bitmapMsgType);
					comboImage.drawBitmap(b, 0f, 0f, new Paint());
					comboImage.drawBitmap(BitmapFactory.decodeResource(ctx.getResources(), Message.getAttachmentBitmapRes(attachType)), 0f, 0f, new Paint());

					// Force clean bitmap
					File fileForce = new File(im.getImageCachePath() + im.getKeyFromUrl(iconWithAttachmentKey));
					if( fileForce.exists() )
						fileForce.delete();

					// Save and add to image manager
					im.put(iconWithAttachmentKey, bitmapMsgType);
				}
			}
		}
	}

	/**
	 * Below API 11 this notifies the launcher's data provider; from 11 upward it refreshes through
	 * the widget service helper.
	 */
	public static void refreshListView(Context ctx, int appWidgetId)
	{
		Log.d(TAG, "["+appWidgetId+"] refreshListView");
		if ( UtilsSdkVersion.getInstance().getVersion() < 11)
		{
			// If device is running below API 11, notify the launcher data provider
			ScrollableMessageProvider.notifyDatabaseModification(appWidgetId);
		}
		else
		{
			// API 11 or higher : refresh through the widget service
			ScrollableWidgetServiceHelper.getInstance().refresh(ctx, appWidgetId);
		}
	}
}

/*
 * Supplies the RemoteViews rows of one app widget's collection view. onDataSetChanged reads the
 * widget's configuration row to choose the item layout and queries the message provider for that
 * widget's rows, keeping the cursor in mCursor. getCount and getViewAt then read only from that
 * cursor, so they show the data of the last refresh. onDestroy closes the cursor. Each row's texts
 * are rendered from HTML, its pictures are decoded from cached files, and its three click areas
 * get a fill-in intent carrying the row key.
 */
package org.elvivio.pure_messenger.Scrollable;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.elvivio.pure_messenger.AppWidgetDatabase;
import org.elvivio.pure_messenger.R;

/**
 * Rows of the scrollable list (API 11 and up) of one widget. They come from
 * ScrollableMessageProvider, so they carry the same HTML tags and cached picture files as the
 * rows the hpp launchers get, and the item layout is picked as in
 * ScrollableListViewManager.onAppWidgetReady.
 */
@SuppressLint("NewApi")
public class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private static final String TAG   = "StackRemoteViewsFactory";
	/**
	 * A compile-time false, so every debug log guarded by it is left out.
	 */
	private static final boolean LOGD = false;

	private Context mContext;
	private int mAppWidgetId;
	private Cursor mCursor = null;
	/**
	 * Used until the first onDataSetChanged, so a row drawn before then gets the type1 layout with
	 * the contact picture.
	 */
	private int mItemLayoutId = R.layout.widget_list_msg_scroll_type1;

	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		// Without the extra, the id is INVALID_APPWIDGET_ID, and the URIs below are built with
		// that value.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		// rows are loaded by onDataSetChanged, which the list calls right after
	}

	/**
	 * Reloads the rows and the item layout. Called through the widget host, so the host's
	 * identity is dropped while reading our own providers (the message provider is guarded by
	 * a read permission the host may not hold).
	 */
	@Override
	public void onDataSetChanged() {
		if (LOGD) Log.d(TAG, "[" + mAppWidgetId + "] onDataSetChanged");

		// The token has to be restored in the finally block. Otherwise later binder calls on this
		// thread would keep running under this process's identity instead of the caller's.
		final long identityToken = Binder.clearCallingIdentity();
		try {
			// The widget id is added as the last path segment. Id 42 gives CONTENT_URI followed by
			// "/42".
			Uri appWidgetUri = AppWidgetDatabase.AppWidgets.CONTENT_URI.buildUpon().appendEncodedPath(Integer.toString(mAppWidgetId)).build();
			ScrollableWidgetConfig config = new ScrollableWidgetConfig(mContext, appWidgetUri);
			mItemLayoutId = getItemLayoutId(config.listMessageViewType, config.showContactPicture);

			// The old cursor is closed before the new query so it is not leaked.
			if (mCursor != null) {
				mCursor.close();
			}
			Uri messagesUri = ScrollableMessageProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(mAppWidgetId)).build();
			// A null result is allowed: getCount then reports no rows and getViewAt returns empty
			// rows.
			mCursor = mContext.getContentResolver().query(messagesUri, ScrollableMessageProvider.PROJECTION_APPWIDGETS, null, null, null);
		} finally {
			Binder.restoreCallingIdentity(identityToken);
		}
	}

	/**
	 * Same choice as ScrollableListViewManager.onAppWidgetReady: view type 0..3 with or without
	 * the contact picture, type 4 always with it.
	 */
	static int getItemLayoutId(int listMsgViewType, boolean showContactPicture) {
		// Types 1 to 3 map to layouts 2 to 4, and type 4 maps to layout 5. Type 0 and any value
		// outside 0..4 fall to the type1 layouts. For example, type 2 without the picture gives
		// widget_list_msg_scroll_type3_without_contact.
		switch (listMsgViewType) {
			case 1:
				return showContactPicture ? R.layout.widget_list_msg_scroll_type2 : R.layout.widget_list_msg_scroll_type2_without_contact;
			case 2:
				return showContactPicture ? R.layout.widget_list_msg_scroll_type3 : R.layout.widget_list_msg_scroll_type3_without_contact;
			case 3:
				return showContactPicture ? R.layout.widget_list_msg_scroll_type4 : R.layout.widget_list_msg_scroll_type4_without_contact;
			case 4:
				return R.layout.widget_list_msg_scroll_type5;
			default:
				return showContactPicture ? R.layout.widget_list_msg_scroll_type1 : R.layout.widget_list_msg_scroll_type1_without_contact;
		}
	}

	@Override
	public void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	public int getCount() {
		// A missing cursor counts as zero rows.
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), mItemLayoutId);

		// moveToPosition fails when position is past the rows of the current cursor. The row then
		// uses the current layout with no data set.
		if (mCursor == null || !mCursor.moveToPosition(position)) {
			return rv;
		}

		// texts (HTML size / colour tags and the unread star come from the provider)
		rv.setTextViewText(R.id.widget_list_msg1_title, Html.fromHtml(getColumn(ScrollableMessageProvider.MessageProviderColumns.subject)));
		rv.setTextViewText(R.id.widget_list_msg1_from, Html.fromHtml(getColumn(ScrollableMessageProvider.MessageProviderColumns.fromText)));
		rv.setTextViewText(R.id.widget_list_msg1_body, Html.fromHtml(getColumn(ScrollableMessageProvider.MessageProviderColumns.body)));
		rv.setTextViewText(R.id.widget_list_msg1_msg_date, Html.fromHtml(getColumn(ScrollableMessageProvider.MessageProviderColumns.date)));

		// pictures (paths of the image cache files)
		setImageFromFile(rv, R.id.widget_list_msg1_msg_type, mCursor.getString(ScrollableMessageProvider.MessageProviderColumns.msg_type_img_bmp.ordinal()));
		setImageFromFile(rv, R.id.widget_list_msg1_contact_img, mCursor.getString(ScrollableMessageProvider.MessageProviderColumns.contact_img_bmp.ordinal()));

		// clicks: the template of ScrollableWidgetServiceHelper.init brings them to the provider,
		// then to ScrollableListViewManager.onViewClick
		String msgKey = mCursor.getString(ScrollableMessageProvider.MessageProviderColumns.attached_row_data.ordinal());
		// All three areas carry the same row key. Only the view id extra tells the clicked area
		// apart.
		setFillInIntent(rv, R.id.widget_list_msg1_center, msgKey);
		setFillInIntent(rv, R.id.widget_list_msg1_contact_img, msgKey);
		setFillInIntent(rv, R.id.widget_list_msg1_right, msgKey);

		return rv;
	}

	/**
	 * Columns are read by enum ordinal, so the provider's column order has to match the order of
	 * MessageProviderColumns.
	 */
	private String getColumn(ScrollableMessageProvider.MessageProviderColumns column) {
		return mCursor.getString(column.ordinal());
	}

	private void setImageFromFile(RemoteViews rv, int viewId, String filePath) {
		if (filePath != null) {
			Bitmap bmp = BitmapFactory.decodeFile(filePath);
			if (bmp != null) {
				rv.setImageViewBitmap(viewId, bmp);
			}
		}
	}

	private void setFillInIntent(RemoteViews rv, int viewId, String msgKey) {
		Intent fillInIntent = new Intent();
		// The row key goes in the extra named EXTRA_ITEM_POS as it is, not a list position.
		fillInIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", msgKey);
		fillInIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", viewId);
		rv.setOnClickFillInIntent(viewId, fillInIntent);
	}

	@Override
	public RemoteViews getLoadingView() {
		// default loading view of the host
		return null;
	}

	/**
	 * One type per item layout: a configuration change swaps the layout between two refreshes.
	 */
	@Override
	public int getViewTypeCount() {
		// Counted from getItemLayoutId: types 1 to 4, each with and without the contact picture,
		// make 8 layouts, plus type5, for 9.
		return 9;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as id, so ids move when rows change. hasStableIds therefore reports
		// false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}

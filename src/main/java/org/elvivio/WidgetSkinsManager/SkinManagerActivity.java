/*
 * Shows one widget's skin choices and writes the chosen one back to that widget's row. onCreate
 * reads the widget Uri and both property objects from the launching intent, reads the applied skin
 * from the row, and fills SkinAdapter. The list always starts with the default entry, whose name
 * is the empty string, followed by whatever SkinManager holds. SkinListTask and InstallTask run
 * downloads off the main thread and refresh the list when they return. mAppliedSkin is the state
 * getView compares each entry against to mark the applied one, and selectSkin keeps it in step
 * with the database row.
 */
package org.elvivio.WidgetSkinsManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.elvivio.WidgetSkinsManagerParams.WidgetProperties;
import org.elvivio.WidgetSkinsManagerParams.WidgetSkinManagerProperties;

/**
 * Lets the user choose the skin of one widget (the intent's data Uri, a row of the app's widget
 * table). Lists the app's default look and the skins of the skin server, marks those installed and
 * the one applied. A tap on a skin not installed installs it, a tap on an installed one (or on the
 * default) writes its name ("" for the default) into the row's background column. Done sends the
 * configuration-end broadcast of WidgetProperties with the widget Uri to the app's
 * WidgetRequestReceiver, so that the widget is drawn again.
 *
 * Extras: "WidgetProperties" (WidgetProperties), "WidgetSkinManagerProperties"
 * (WidgetSkinManagerProperties).
 */
@SuppressWarnings("deprecation")
public class SkinManagerActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "SkinManagerActivity";
	/**
	 * While true, onCreate logs the widget Uri and the skin it read.
	 */
	private static final boolean LOGD = true;

	public static final String EXTRA_WIDGET_PROPERTIES = "WidgetProperties";
	public static final String EXTRA_WIDGET_SKIN_MANAGER_PROPERTIES = "WidgetSkinManagerProperties";

	// the app's receiver of the configuration-end broadcast, named so this library needs no import of the app
	private static final String RECEIVER_CLASS_NAME = "org.elvivio.pure_messenger.WidgetRequestReceiver";

	private static final String COLUMN_BACKGROUND = "background";
	private static final String DEFAULT_SKIN = "";

	private Uri mWidgetUri;
	private WidgetProperties mWidgetProps;
	private WidgetSkinManagerProperties mSkinProps;
	private SkinManager mSkinManager;
	private SkinAdapter mAdapter;
	/**
	 * Starts as the default, so a row whose background is null, or a query that yields no row,
	 * shows the default entry as applied.
	 */
	private String mAppliedSkin = DEFAULT_SKIN;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.skin_manager);

		mWidgetUri = getIntent().getData();
		// The launching intent must carry both extras. getView and the Done button read
		// mWidgetProps, while SkinManager and SkinHelper are given mSkinProps.
		mWidgetProps = (WidgetProperties) getIntent().getSerializableExtra(EXTRA_WIDGET_PROPERTIES);
		mSkinProps = (WidgetSkinManagerProperties) getIntent().getSerializableExtra(EXTRA_WIDGET_SKIN_MANAGER_PROPERTIES);
		mSkinManager = new SkinManager(this, mSkinProps);

		mAdapter = new SkinAdapter(this);
		ListView list = (ListView) findViewById(R.id.skm_skin_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		findViewById(R.id.skm_btn_update_list).setOnClickListener(this);
		findViewById(R.id.skm_btn_done).setOnClickListener(this);

		// Only the first row's background is read. A null cursor, an empty cursor or a null value
		// each leaves mAppliedSkin at the default.
		Cursor c = getContentResolver().query(mWidgetUri, new String[] { COLUMN_BACKGROUND }, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && c.getString(0) != null) {
				mAppliedSkin = c.getString(0);
			}
			c.close();
		}
		if (LOGD) Log.d(TAG, "widget " + mWidgetUri + " : skin '" + mAppliedSkin + "'");

		// Shows what SkinManager already holds before any download, so a list fetched earlier
		// appears at once.
		showSkinList();
		// the list is fetched once, then again on request
		if (mAdapter.getCount() == 1) {
			// A count of 1 means only the default entry was added, that is getSkinList gave no
			// skins, so the list is downloaded now.
			new SkinListTask().execute();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.skm_btn_update_list) {
			new SkinListTask().execute();
		} else if (v.getId() == R.id.skm_btn_done) {
			// The action comes from WidgetProperties. The component is set explicitly, so only the
			// named receiver in this package gets the broadcast, and the data Uri tells it which
			// widget to draw again.
			Intent intent = new Intent(mWidgetProps.getActionBroadcastAtConfigEnd());
			intent.setData(mWidgetUri);
			intent.setComponent(new ComponentName(getPackageName(), RECEIVER_CLASS_NAME));
			sendBroadcast(intent);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SkinManager.Skin skin = mAdapter.getItem(position);
		// The default needs no install. Any other skin is applied only when SkinHelper reports it
		// as installed.
		if (skin.name.equals(DEFAULT_SKIN) || SkinHelper.isSkinInstalled(this, mSkinProps, skin.name)) {
			selectSkin(skin.name);
		} else {
			// Installing does not apply the skin: InstallTask only refreshes the rows. The user
			// taps again to select it.
			new InstallTask().execute(skin);
		}
	}

	private void selectSkin(String skinName) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_BACKGROUND, skinName);
		// The row is written before mAppliedSkin changes. The redraw that follows then moves the
		// applied mark to the new entry.
		getContentResolver().update(mWidgetUri, values, null, null);
		mAppliedSkin = skinName;
		mAdapter.notifyDataSetChanged();
	}

	private void showSkinList() {
		SkinManager.Skin defaultSkin = new SkinManager.Skin();
		defaultSkin.name = DEFAULT_SKIN;

		// Clearing first keeps the default at position 0 and stops entries from doubling when the
		// list is shown again after a download.
		mAdapter.clear();
		mAdapter.add(defaultSkin);
		mAdapter.addAll(mSkinManager.getSkinList());
	}

	private class SkinAdapter extends ArrayAdapter<SkinManager.Skin> {
		SkinAdapter(Context ctx) {
			super(ctx, R.layout.skin_manager_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through convertView, so every field of the row is set on each call
			// and not only after inflation.
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.skin_manager_item, parent, false);
			}
			SkinManager.Skin skin = getItem(position);
			boolean isDefault = skin.name.equals(DEFAULT_SKIN);

			ImageView preview = (ImageView) v.findViewById(R.id.icon_preview);
			if (isDefault) {
				preview.setImageResource(mWidgetProps.getBackgroundDefaultResId());
			} else {
				// The preview of a server skin is decoded from the file SkinManager names for that
				// skin.
				preview.setImageBitmap(BitmapFactory.decodeFile(mSkinManager.getPreviewFile(skin.name).getPath()));
			}

			((TextView) v.findViewById(R.id.toptext)).setText(isDefault ? getString(R.string.skm_type_official) : skin.name);

			int status;
			// The applied check comes first, so the applied skin shows as applied rather than
			// installed. This includes the default when mAppliedSkin is empty.
			if (skin.name.equals(mAppliedSkin)) {
				status = R.string.skm_install_status_applied;
			} else if (isDefault || SkinHelper.isSkinInstalled(getContext(), mSkinProps, skin.name)) {
				status = R.string.skm_install_status_installed;
			} else {
				status = R.string.skm_install_status_not_installed;
			}
			((TextView) v.findViewById(R.id.installed)).setText(status);

			return v;
		}
	}

	/** Fetches the skin list and the previews, then shows them. */
	private class SkinListTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			// An indeterminate dialog shown on the main thread before the background work starts,
			// and dismissed in onPostExecute.
			mProgress = ProgressDialog.show(SkinManagerActivity.this, null, getString(R.string.skm_pb_download_list), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the main thread. The Boolean is SkinManager's success result.
			return mSkinManager.downloadSkinList();
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			mProgress.dismiss();
			if (!ok) {
				Toast.makeText(SkinManagerActivity.this, R.string.skm_dwnld_failure, Toast.LENGTH_LONG).show();
			}
			// The list is shown again even after a failure, so whatever SkinManager still holds is
			// displayed.
			showSkinList();
		}
	}

	/** Downloads a skin into the skin folder. */
	private class InstallTask extends AsyncTask<SkinManager.Skin, Void, Boolean> {
		private ProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			mProgress = ProgressDialog.show(SkinManagerActivity.this, null, getString(R.string.skm_pb_download), true);
		}

		@Override
		protected Boolean doInBackground(SkinManager.Skin... skins) {
			// Only the first skin passed is installed. onItemClick always executes the task with
			// exactly one skin.
			return mSkinManager.installSkin(skins[0]);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			mProgress.dismiss();
			Toast.makeText(SkinManagerActivity.this, ok ? R.string.skm_dwnld_done : R.string.skm_dwnld_failure, Toast.LENGTH_LONG).show();
			// Redraws the rows so the status text reads the new installed state from SkinHelper.
			mAdapter.notifyDataSetChanged();
		}
	}
}

/*
 * Shows a title-less panel listing the actions for one widget and runs the one the user taps. The
 * widget is named by the data URI of the starting intent. That URI is handed to MainActionsList,
 * whose row models feed AppListAdapter. A tap reads the model at that position back from the
 * adapter, starts its intent as an activity or sends it as a broadcast, and then closes the panel.
 */
package org.elvivio.pure_messenger.MainActions;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.elvivio.pure_messenger.R;

//Lists the actions available for a widget and runs the chosen one
public class MainActionsActivity extends ListActivity {
	public static final String TAG = "MainActionsActivity";
	private MainActionsList mActionsList;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The title feature must be requested before setContentView, because the window cannot
		// change features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_list_panel);

		TextView titleTv = (TextView) findViewById(R.id.dialog_ics_title_tv);
		titleTv.setText(R.string.main_actions_title);
		// Tapping the title closes the panel without running any action.
		titleTv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The widget URI picks the settings row that decides which actions appear.
		mActionsList = new MainActionsList(this, getIntent().getData());

		setListAdapter(new AppListAdapter(this, mActionsList.getList()));
	}

	private MainActionsList.MainActionsRowModel getModel(int position) {
		// The adapter holds the very list MainActionsList built, so a list position is also an
		// index into that list.
		return ((MainActionsList.MainActionsRowModel) getListAdapter().getItem(position));
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		MainActionsList.MainActionsRowModel model = getModel(position);

		if (model.getIntentType().equals(MainActionsList.IntentType.ACTIVITY)) {
			try {
				// A launch target may not resolve, for example when a package is not installed.
				// The failure is caught and shown as a toast instead of ending the activity.
				startActivity(model.getIntent());
			} catch (Exception e) {
				Toast.makeText(MainActionsActivity.this, R.string.widget_toast_error_activity, Toast.LENGTH_LONG).show();
			}
		} else if (model.getIntentType().equals(MainActionsList.IntentType.BROADCAST)) {
			sendBroadcast(model.getIntent());
		}
		// The panel closes after every tap, whether or not the launch succeeded.
		finish();
	}

	/**
	 * Caches the child views of a row and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewWrapper {
		ViewWrapper(View base) {
			this.base = base;
		}

		TextView getTextView() {
			if (tv == null) {
				tv = (TextView) base.findViewById(R.id.action_name);
			}
			return tv;
		}

		ImageView getImageView() {
			if (img == null) {
				img = (ImageView) base.findViewById(R.id.action_icon_preview);
			}
			return img;
		}

		View base = null;
		TextView tv = null;
		ImageView img = null;
	}

	class AppListAdapter extends ArrayAdapter {
		Activity context;

		@SuppressWarnings("unchecked")
		AppListAdapter(Activity context, ArrayList list) {
			super(context, R.layout.action_list_row, list);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			TextView tv = null;
			ImageView img = null;

			// A new row is inflated and given a wrapper as its tag. A recycled row reuses the
			// wrapper already in its tag.
			if (row == null) {
				LayoutInflater inflater = null;

				if (convertView == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				row = inflater.inflate(R.layout.action_list_row, null);

				ViewWrapper wrapper = new ViewWrapper(row);

				row.setTag(wrapper);

				tv = wrapper.getTextView();
				img = wrapper.getImageView();
			} else {
				ViewWrapper wrapper = (ViewWrapper) row.getTag();

				tv = wrapper.getTextView();
				img = wrapper.getImageView();
			}

			MainActionsList.MainActionsRowModel model = getModel(position);

			tv.setTag(new Integer(position));
			tv.setText(model.toString());

			img.setTag(new Integer(position));
			// The plain resource id is used here, so the skin-aware getIcon of the model plays no
			// part in this list.
			img.setImageResource(model.getIconId());

			return (row);
		}
	}
}

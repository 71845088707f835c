/*
 * Shows each provider class from the intent as a check box labelled with its receiver label,
 * ticked when its component is currently enabled. The ticks are kept in mEnabled, indexed like
 * mWidgetClassList, and are not applied until OK. OK writes an explicit enabled or disabled state
 * for every listed provider and closes the screen. Leaving any other way changes nothing.
 * enableWidgets is a static helper that turns providers back on without showing the screen.
 */
package org.elvivio.WidgetSizesHider;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

import org.elvivio.pure_messenger.R;

/**
 * Lets the user hide widget sizes from the launcher's widget list: one check box per
 * AppWidgetProvider named in the extra "widgetClassList"; OK enables the ticked providers'
 * components and disables the others.
 */
public class WidgetSizeHiderActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "WidgetSizeHiderActivity";
	private static final boolean LOGD = true;

	public static final String EXTRA_WIDGET_CLASS_LIST = "widgetClassList";

	private ArrayList<String> mWidgetClassList;
	/**
	 * mEnabled[i] is the pending choice for mWidgetClassList.get(i). Both are filled in onCreate
	 * and must stay the same length.
	 */
	private boolean[] mEnabled;

	/**
	 * Enables the components of the given providers (their sizes show in the widget list).
	 */
	@SuppressWarnings("rawtypes")
	public static void enableWidgets(Context ctx, Class[] providerClasses) {
		PackageManager pm = ctx.getPackageManager();
		// This method only ever enables. DONT_KILL_APP keeps the app's process running while the
		// setting changes.
		for (Class c : providerClasses) {
			if (LOGD) Log.d(TAG, "enable " + c.getName());
			pm.setComponentEnabledSetting(new ComponentName(ctx, c), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * True when the provider's component is enabled, by setting or, without one, by the manifest.
	 */
	private boolean isWidgetEnabled(PackageManager pm, ComponentName cn) {
		int state = pm.getComponentEnabledSetting(cn);
		// DEFAULT means no setting was made at run time, so the manifest's enabled flag decides.
		// GET_DISABLED_COMPONENTS lets the lookup find a receiver that the manifest disables.
		if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			try {
				return pm.getReceiverInfo(cn, PackageManager.GET_DISABLED_COMPONENTS).enabled;
			} catch (PackageManager.NameNotFoundException e) {
				// A class with no matching receiver is shown as disabled.
				return false;
			}
		}
		return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.widgets_sizes_hider);

		mWidgetClassList = getIntent().getStringArrayListExtra(EXTRA_WIDGET_CLASS_LIST);

		// one label per provider (the receiver's label in the manifest) and its current state
		final PackageManager pm = getPackageManager();
		ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
		mEnabled = new boolean[mWidgetClassList.size()];
		for (int i = 0; i < mWidgetClassList.size(); i++) {
			// ComponentName(Context, String) places the class in this app's package, so each entry
			// must be the full class name of one of this app's receivers.
			ComponentName cn = new ComponentName(this, mWidgetClassList.get(i));
			// The class name stays as the label when the receiver cannot be found.
			CharSequence label = mWidgetClassList.get(i);
			try {
				ActivityInfo info = pm.getReceiverInfo(cn, PackageManager.GET_DISABLED_COMPONENTS);
				label = info.loadLabel(pm);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(TAG, "no receiver " + cn);
			}
			labels.add(label);
			mEnabled[i] = isWidgetEnabled(pm, cn);
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.widgets_sizes_hider_row, R.id.check, labels) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					row = LayoutInflater.from(getContext()).inflate(R.layout.widgets_sizes_hider_row, parent, false);
				}
				CheckBox check = (CheckBox) row.findViewById(R.id.check);
				// Rows are recycled, and the old listener still writes to the position the row
				// showed before. It is removed before setChecked, or the change would land in the
				// wrong mEnabled entry.
				check.setOnCheckedChangeListener(null);
				check.setText(getItem(position));
				check.setChecked(mEnabled[position]);
				check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mEnabled[position] = isChecked;
					}
				});
				return row;
			}
		});

		Button btnOk = (Button) findViewById(R.id.widgets_sizes_hider_ok);
		btnOk.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.widgets_sizes_hider_ok) {
			PackageManager pm = getPackageManager();
			for (int i = 0; i < mWidgetClassList.size(); i++) {
				ComponentName cn = new ComponentName(this, mWidgetClassList.get(i));
				if (LOGD) Log.d(TAG, (mEnabled[i] ? "enable " : "disable ") + cn.getClassName());
				// Unchanged entries are written too, so after OK no listed provider is left at its
				// manifest default.
				pm.setComponentEnabledSetting(cn,
						mEnabled[i] ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
			finish();
		}
	}
}

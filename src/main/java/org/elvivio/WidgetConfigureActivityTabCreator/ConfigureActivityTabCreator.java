/*
 * Gives a TabHost tab a custom indicator view holding a label and an icon, in place of the stock
 * text-and-drawable indicator.
 */
package org.elvivio.WidgetConfigureActivityTabCreator;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Builds the indicator of one tab of a configuration screen from a small layout holding a text
 * and an image.
 */
public class ConfigureActivityTabCreator {

	/**
	 * Inflates indicatorLayoutResId, puts label into its textViewResId and the icon into its
	 * imageViewResId, and makes the result the indicator of tabSpec. An icon drawable, when given,
	 * is shown instead of iconResId.
	 */
	public static void initTabIndicator(final Activity activity, final TabHost.TabSpec tabSpec, final Drawable icon, final String label, final int iconResId, final int indicatorLayoutResId, final int textViewResId, final int imageViewResId) {
		// Inflated with no parent, so the root's layout_ attributes are not applied when the view
		// is created.
		View indicator = LayoutInflater.from(activity).inflate(indicatorLayoutResId, null);

		TextView tv = (TextView) indicator.findViewById(textViewResId);
		tv.setText(label);

		ImageView iv = (ImageView) indicator.findViewById(imageViewResId);
		if (icon != null) {
			iv.setImageDrawable(icon);
		} else {
			iv.setImageResource(iconResId);
		}

		tabSpec.setIndicator(indicator);
	}
}

/*
 * Stores one flag in its own private preferences file, recording whether the info panel has been
 * read; it defaults to false.
 */
package org.elvivio.pure_messenger.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHasReadInfoPanel
{
	public static final String FILENAME = "read_info_panel";
	public static final String PREF_WIDGET_HAS_READ = "hasRead";

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	public PrefsHasReadInfoPanel(Context c)
	{
		pref = c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public void commit()
	{
		editor.commit();
	}

	public void reset()
	{
		editor.remove(PREF_WIDGET_HAS_READ);
		editor.commit();
	}

	public boolean getHasReadInfoPanel()
	{
		return pref.getBoolean(PREF_WIDGET_HAS_READ, false);
	}

	/**
	 * Only stages the value, so getHasReadInfoPanel() keeps returning the stored value until
	 * commit() runs.
	 */
	public void setHasReadInfoPanel(boolean b)
	{
		editor.putBoolean(PREF_WIDGET_HAS_READ, b);
	}
}

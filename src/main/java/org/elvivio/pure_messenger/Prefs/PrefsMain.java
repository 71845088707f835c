/*
 * Holds app-wide settings in a private preferences file. Getters read the file directly, while
 * setters only stage on one shared editor, so a new value reaches getters only after commit() or
 * reset() writes it. It also keeps the last recorded app code version and flags for the revision
 * panel and a full Facebook login.
 */
package org.elvivio.pure_messenger.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsMain
{
	public static final String PREF_WIDGET = "org.elvivio.pure_messenger";
	public static final String PREF_WIDGET_VIBRATE_KEY = "vibrate";
	public static final String PREF_WIDGET_NOTIFICATION_KEY = "notification";
	public static final String PREF_WIDGET_DISABLE_GMAIL_OBSERVER = "enable_gmail_observer";
	public static final String PREF_WIDGET_FORCE_IN_FOREGROUND = "force_in_foreground";
	public static final String PREF_WIDGET_RINGTONE_KEY = "ringtone";
	// revision
	public static final String PREF_LAST_APP_CODE_VERSION = "last_app_code_version";
	private static final String PREF_SHOULD_SHOW_REVISION_PANEL = "should_show_revision_panel";
	private static final String PREF_FORCE_FULL_FACEBOOK_LOGIN = "force_full_facebook_login";

	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	public PrefsMain(Context c)
	{
		pref = c.getSharedPreferences(PREF_WIDGET, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public void commit()
	{
		editor.commit();
	}

	/**
	 * Removes only the vibrate and notification keys. Because it commits the shared editor, any
	 * values staged by setters are written too.
	 */
	public void reset()
	{
		editor.remove(PREF_WIDGET_VIBRATE_KEY);
		editor.remove(PREF_WIDGET_NOTIFICATION_KEY);
		editor.commit();
	}

	public boolean getDisableGmailObserver()
	{
		return pref.getBoolean(PREF_WIDGET_DISABLE_GMAIL_OBSERVER, false);
	}

	public void setDisableGmailObserver(boolean b)
	{
		editor.putBoolean(PREF_WIDGET_DISABLE_GMAIL_OBSERVER, b);
	}

	public boolean getForceInForeground()
	{
		return pref.getBoolean(PREF_WIDGET_FORCE_IN_FOREGROUND, false);
	}

	public void setForceInForeground(boolean b)
	{
		editor.putBoolean(PREF_WIDGET_FORCE_IN_FOREGROUND, b);
	}

	/**
	 * Returns 0 when no version has been recorded.
	 */
	public int getLastAppCodeVersion()
	{
		return pref.getInt(PREF_LAST_APP_CODE_VERSION, 0);
	}

	public void setLastAppCodeVersion(int value)
	{

		editor.putInt(PREF_LAST_APP_CODE_VERSION, value);
	}

	public void setShouldShowRevisionPanel(boolean b)
	{
		editor.putBoolean(PREF_SHOULD_SHOW_REVISION_PANEL, b);
	}

	public boolean getShouldShowRevisionPanel()
	{

		return pref.getBoolean(PREF_SHOULD_SHOW_REVISION_PANEL, false);
	}

	public void setForceFullFacebookLogin(boolean b)
	{
		editor.putBoolean(PREF_FORCE_FULL_FACEBOOK_LOGIN, b);
	}

	/**
	 * Defaults to true when the key is absent, unlike the other flags here, which default to
	 * false.
	 */
	public boolean getForceFullFacebookLogin()
	{

		return pref.getBoolean(PREF_FORCE_FULL_FACEBOOK_LOGIN, true);
	}

}

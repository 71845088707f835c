/*
 * Serializable holder with plain getters and setters and no checks. SkinManagerActivity reads only
 * the end-of-configuration action and the default background; the two Uri strings are not read by
 * that screen.
 */
package org.elvivio.WidgetSkinsManagerParams;

import java.io.Serializable;

/**
 * What the skin manager screen needs to know about the widget it skins: the broadcast action that
 * tells the app the configuration is over, the widget's default background and the Uris of the
 * app's widget table. Travels in an Intent, hence Serializable.
 */
public class WidgetProperties implements Serializable {
	/**
	 * A fixed serialVersionUID lets an instance written into the intent be read back as long as
	 * the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String actionBroadcastAtConfigEnd;
	/**
	 * An Android resource id, shown by SkinManagerActivity as the preview of the default entry.
	 */
	private int backgroundDefaultResId;
	private String mainDbUri;
	private String dataTypesDbUri;

	public String getActionBroadcastAtConfigEnd() {
		return actionBroadcastAtConfigEnd;
	}

	public void setActionBroadcastAtConfigEnd(String action) {
		actionBroadcastAtConfigEnd = action;
	}

	public int getBackgroundDefaultResId() {
		return backgroundDefaultResId;
	}

	public void setBackgroundDefaultResId(int resId) {
		backgroundDefaultResId = resId;
	}

	public String getMainDbUri() {
		return mainDbUri;
	}

	public void setMainDbUri(String uri) {
		mainDbUri = uri;
	}

	public String getDataTypesDbUri() {
		return dataTypesDbUri;
	}

	public void setDataTypesDbUri(String uri) {
		dataTypesDbUri = uri;
	}
}

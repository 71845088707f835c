/*
 * Static getInstance hands back the shared version-3 properties singleton, not an instance of this
 * class.
 */
package org.elvivio.WidgetSkinsManagerParams;

public class PmeWidgetSkinManagerPropertiesSkm extends WidgetSkinManagerProperties  {

	public static PmeWidgetSkinManagerPropertiesSkm3 getInstance() {

		return PmeWidgetSkinManagerPropertiesSkm3.getInstance();
	}

}

package org.elvivio.WidgetSkinsManager;

/**
 * Marks an app's skin manager settings class (a WidgetSkinManagerProperties subclass). The skin
 * code reads the settings through WidgetSkinManagerProperties, not through this interface.
 */
@Deprecated
public interface ISkinAppProperties {
}

package org.elvivio.pure_messenger.Providers.Facebook;

/**
 * Facebook view style (mobile/full).
 */

public class FacebookWebStyle {

    /**
     * Plain int constants; callers compare the values directly.
     */
    public static final int MOBILE = 0;
    public static final int FULL = 1;
}

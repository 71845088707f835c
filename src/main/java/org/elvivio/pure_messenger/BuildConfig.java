package org.elvivio.pure_messenger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

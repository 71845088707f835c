/*
 * Holds compile-time boolean switches, all false, named for fake-message tests and Facebook dumps
 * to the SD card.
 */
package org.elvivio.pure_messenger;

/**
 * Test/debug
 */
public class Test {
    public static final boolean TEST_FACEBOOK_FAKE_MSG       = false;
    public static final boolean FB_DUMP_INBOX_TO_SDCARD      = false;
    public static final boolean FB_DUMP_FEED_TO_SDCARD       = false;
    public static final boolean FB_DUMP_NOTIFICATIONS_TO_SDCARD = false;

    public static final boolean TEST_SMS_FAKE_MSG            = false;
    public static final boolean TEST_CALL_FAKE_MSG           = false;
}

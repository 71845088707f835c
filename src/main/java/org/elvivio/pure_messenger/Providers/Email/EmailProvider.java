/*
 * Email apps supported; codes "1" to "4" map here in order.
 */
package org.elvivio.pure_messenger.Providers.Email;

/**
 * Email provider enumeration
 */

public enum EmailProvider {
    K9_FP,
    EMAIL_CONNECTOR,
    ENHANCED_EMAIL,
    AQUA_MAIL
}

/*
 * Outcome of an email read: success, permission denied, or other failure.
 */
package org.elvivio.pure_messenger.Providers.Email;

public enum EmailReaderStatus {
    OK,
    PERMISSION_DENIAL,
    OTHER_PROBLEM
}

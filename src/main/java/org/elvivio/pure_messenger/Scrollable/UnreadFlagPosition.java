/*
 * Choice of which of two text columns, subject or sender, shows the unread star.
 */
package org.elvivio.pure_messenger.Scrollable;

/**
 * The list column that carries the unread star.
 */
public enum UnreadFlagPosition {
	SUBJECT,
	FROM
}

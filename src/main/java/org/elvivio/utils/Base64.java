/*
 * Encodes bytes as Base64 through android.util.Base64 with NO_WRAP, so the result has no line
 * breaks.
 */
package org.elvivio.utils;

public class Base64 {

	/**
	 * Base64 text of the bytes on one line, as a data URI needs it.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}

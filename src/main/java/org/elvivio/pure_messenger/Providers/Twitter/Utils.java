/*
 * Two static helpers used while building tweets: one undoes HTML escapes in text, and one parses
 * the created_at date.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for the text and dates found in Twitter's JSON answers.
 */
public class Utils {

	/** created_at format of Twitter's answers, e.g. "Wed Aug 27 13:08:45 +0000 2008" */
	static final public String DATE_TIME_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

	/**
	 * Twitter escapes &, < and > in the texts it returns; this gives the plain text back.
	 * &amp; is undone last so that "&amp;lt;" stays "&lt;".
	 */
	static public String decodeTwitterJson(String text) {
		// "&quot;" also becomes a double quote. Other entities, such as numeric ones, are left as
		// they are.
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	static public Date parseDateTime(String createdAt) throws ParseException {
		// A new formatter per call, SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
		// Locale.US makes English day and month names parse whatever the device language is. Any
		// other layout throws ParseException.
		return df.parse(createdAt);
	}
}

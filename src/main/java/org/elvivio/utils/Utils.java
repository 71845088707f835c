/*
 * Static helpers for the widget's display and its HTML. They fit text into a number of pixel-wide
 * lines, turn the widget's date and time formats into DateFormat patterns, decode URL-encoded
 * text, and build HTML message bodies with escaped text and clickable links. The class keeps no
 * state besides constants. cutText measures with fitCount's binary search, the three date getters
 * share toDateFormatPattern, and htmlifyFbString builds its text and comment parts with
 * htmlifyString.
 */
package org.elvivio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import org.elvivio.pure_messenger.Providers.Facebook.FacebookComments;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	private static final boolean LOGD = false;
	private static final String TAG = "Utils";

	/**
	 * A single ellipsis character. Its pixel width is reserved on a cut last line.
	 */
	private static final String ELLIPSIS = "\u2026";

	private static final Pattern URL_PATTERN = Pattern.compile("(https?://|www\\.)[^\\s<>\"]+");

	/**
	 * Cuts the text to what fits in maxLines lines of width pixels, drawn at textSize pixels in the
	 * given typeface style (Typeface.NORMAL, BOLD...). Lines break at spaces and at newlines; text
	 * left over after the last line is dropped, and with ellipsis the last line ends with "…".
	 */
	public static String cutText(String text, int maxLines, int textSize, int typefaceStyle, int width, boolean ellipsis) {
		if (text == null) return null;

		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.defaultFromStyle(typefaceStyle));

		StringBuilder result = new StringBuilder();
		int len = text.length();
		int pos = 0;
		// Each pass fills one output line from the text between pos and the next newline. The loop
		// stops early once the text runs out.
		for (int line = 0; line < maxLines && pos < len; line++) {
			int end = text.indexOf('\n', pos);
			if (end < 0) end = len;
			int fit = fitCount(paint, text, pos, end, width);

			if (line > 0) result.append('\n');

			if (line < maxLines - 1) {
				if (pos + fit < end) {
					// wrap at the last space that fits
					int space = text.lastIndexOf(' ', pos + fit);
					if (space > pos) fit = space - pos;
					if (fit == 0) fit = 1;
				}
				result.append(text, pos, pos + fit);
				pos += fit;
				// the space or newline the line broke at is not shown
				if (pos < len && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n')) pos++;
			} else if (pos + fit == len) {
				result.append(text, pos, len);
				pos = len;
			} else {
				if (ellipsis) {
					// The text is fitted again into the width minus the ellipsis, and trailing
					// spaces are trimmed, so the ellipsis sits right after the last word.
					fit = fitCount(paint, text, pos, end, width - paint.measureText(ELLIPSIS));
					result.append(text.substring(pos, pos + fit).trim()).append(ELLIPSIS);
				} else {
					result.append(text, pos, pos + fit);
				}
				pos = len;
			}
		}
		return result.toString();
	}

	/**
	 * Number of characters of text[start, end) that fit in width.
	 */
	private static int fitCount(Paint paint, String text, int start, int end, float width) {
		// Binary search over a count of 0 to end-start characters. It assumes the measured width
		// grows with the count. It returns 0 when not even one character fits, and uses about
		// log2(n) measureText calls.
		int low = 0;
		int high = end - start;
		while (low < high) {
			// Rounding mid up lets low = mid always make progress. For example, low 3 and high 4
			// test 4, so the loop cannot stall.
			int mid = (low + high + 1) / 2;
			if (paint.measureText(text, start, start + mid) <= width)
				low = mid;
			else
				high = mid - 1;
		}
		return low;
	}

	/**
	 * The date in the widget's date format (see toDateFormatPattern).
	 */
	public static CharSequence getDateString(String dateFormat, Date date) {
		return DateFormat.format(toDateFormatPattern(dateFormat, false), date);
	}

	/**
	 * The time in the widget's time format (see toDateFormatPattern).
	 */
	public static CharSequence getTimeString(String timeFormat, Date date) {
		return DateFormat.format(toDateFormatPattern(timeFormat, false), date);
	}

	/**
	 * The date in a short form of the widget's date format: without the day of the week and with
	 * the month name abbreviated.
	 */
	public static CharSequence getShortDateString(String dateFormat, Date date) {
		return DateFormat.format(toDateFormatPattern(dateFormat, true), date);
	}

	/**
	 * Turns a widget date/time format into an android.text.format.DateFormat pattern.
	 * A format with '%' marks its fields: each '%' is followed by a run of one DateFormat letter
	 * ("%EEE, %d %MMMM"), and all other characters are literal text. A format without '%' is
	 * already a DateFormat pattern ("h:mmAA", "k:mm").
	 * The short form drops the day-of-week field with the text after it (before it, when it is the
	 * last field) and abbreviates month names to three letters.
	 */
	private static String toDateFormatPattern(String format, boolean shortForm) {
		// With no '%' the format passes through unchanged, for example "k:mm".
		if (format.indexOf('%') < 0) return format;

		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<StringBuilder> literals = new ArrayList<StringBuilder>();
		// leading holds the text before the first field, and literals[f] the text after fields[f].
		// The two lists always have the same size.
		StringBuilder leading = new StringBuilder();
		StringBuilder literal = leading;

		int len = format.length();
		int i = 0;
		while (i < len) {
			char c = format.charAt(i);
			// A '%' as the last character has no letter after it, so it is kept as literal text.
			if (c == '%' && i + 1 < len) {
				char letter = format.charAt(i + 1);
				int end = i + 1;
				while (end < len && format.charAt(end) == letter) end++;
				fields.add(format.substring(i + 1, end));
				literal = new StringBuilder();
				literals.add(literal);
				i = end;
			} else {
				literal.append(c);
				i++;
			}
		}

		if (shortForm) {
			// Walking backwards means a removal never shifts an index still to be visited. Traced
			// for "%EEE, %d %MMMM": MMMM becomes MMM, then EEE is removed with its ", ", giving
			// "d' 'MMM".
			for (int f = fields.size() - 1; f >= 0; f--) {
				char letter = fields.get(f).charAt(0);
				if (letter == 'E' || letter == 'c') {
					// A trailing day of week takes away the separator before it. "%d %MMMM, %EEEE"
					// becomes "d' 'MMM".
					if (f == fields.size() - 1 && f > 0)
						literals.get(f - 1).setLength(0);
					fields.remove(f);
					literals.remove(f);
				} else if ((letter == 'M' || letter == 'L') && fields.get(f).length() > 3) {
					fields.set(f, fields.get(f).substring(0, 3));
				}
			}
		}

		// Literals are quoted so their letters are not read as pattern fields. ", " becomes "',
		// '".
		StringBuilder pattern = new StringBuilder(quote(leading.toString()));
		for (int f = 0; f < fields.size(); f++)
			pattern.append(fields.get(f)).append(quote(literals.get(f).toString()));
		return pattern.toString();
	}

	private static String quote(String literal) {
		if (literal.length() == 0) return "";
		// A single quote is doubled, as DateFormat patterns expect. "o'clock" becomes
		// "'o''clock'".
		return "'" + literal.replace("'", "''") + "'";
	}

	public static boolean isDisplayInPortrait(Context ctx) {
		// Only landscape returns false, so undefined orientation counts as portrait.
		return ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Class of the launcher activity of an installed package, or null if the package is not
	 * installed or has none.
	 */
	public static String getExternalAppClassName(Context ctx, String packageName) {
		// getLaunchIntentForPackage gives null both for a missing package and for one with no
		// launcher activity.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launch == null || launch.getComponent() == null) {
			if (LOGD) Log.d(TAG, "no launcher activity for " + packageName);
			return null;
		}
		return launch.getComponent().getClassName();
	}

	/**
	 * Decodes URL encoding: "+" is a space and "%xx" a byte of UTF-8 text. A '%' not followed by
	 * two hex digits is kept as it is.
	 */
	public static String fastUrlDecode(String s) {
		if (s == null) return null;
		// Without '%' or '+' the same string is returned, with no copy.
		if (s.indexOf('%') < 0 && s.indexOf('+') < 0) return s;

		// Runs of %xx bytes are buffered so multi-byte UTF-8 decodes as a whole. "%C3%A9" becomes
		// the bytes C3 A9, which decode to "é", where decoding each byte alone would not.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
		StringBuilder sb = new StringBuilder(s.length());
		int len = s.length();
		int i = 0;
		while (i < len) {
			char c = s.charAt(i);
			// A '%' needs two hex digits after it. "%zz" is kept as three plain characters.
			if (c == '%' && i + 2 < len && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				bytes.write((Character.digit(s.charAt(i + 1), 16) << 4) | Character.digit(s.charAt(i + 2), 16));
				i += 3;
				continue;
			}
			// Pending bytes are flushed before each plain character, so the output keeps the
			// input's order.
			flushBytes(bytes, sb);
			// Only a literal '+' turns into a space. "%2B" goes through the byte path and becomes
			// '+'.
			sb.append(c == '+' ? ' ' : c);
			i++;
		}
		flushBytes(bytes, sb);
		return sb.toString();
	}

	private static void flushBytes(ByteArrayOutputStream bytes, StringBuilder sb) {
		if (bytes.size() == 0) return;
		try {
			sb.append(bytes.toString("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not reached
			// in practice.
			throw new IllegalStateException(e);
		}
		// The buffer is emptied so the next run of bytes starts fresh.
		bytes.reset();
	}

	/**
	 * Plain text as HTML: special characters escaped, web addresses made into links, line breaks
	 * kept.
	 */
	public static String htmlifyString(String text) {
		if (text == null) return "";

		StringBuilder sb = new StringBuilder();
		Matcher m = URL_PATTERN.matcher(text);
		int last = 0;
		while (m.find()) {
			String url = m.group();
			String href = url.startsWith("www.") ? "http://" + url : url;
			// Text between links and the link texts are all escaped, so an '&' in a query string
			// becomes "&amp;".
			sb.append(TextUtils.htmlEncode(text.substring(last, m.start())));
			sb.append("<a href=\"").append(TextUtils.htmlEncode(href)).append("\">").append(TextUtils.htmlEncode(url)).append("</a>");
			last = m.end();
		}
		sb.append(TextUtils.htmlEncode(text.substring(last)));
		// htmlEncode leaves newlines alone, so they still exist here. "\r\n" is replaced first so
		// a CRLF gives one break and no stray "\r".
		return sb.toString().replace("\r\n", "<br/>").replace("\n", "<br/>");
	}

	/**
	 * The title in bold followed by one line per attachment name.
	 */
	public static String htmlifyAttachments(Context ctx, ArrayList<String> names, String title) {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>").append(TextUtils.htmlEncode(title)).append("</b>");
		for (String name : names)
			sb.append("<br/>&#8226; ").append(TextUtils.htmlEncode(name));
		return sb.toString();
	}

	/**
	 * HTML body of a Facebook item: the text, the picture mediaSrc linked to mediaHref, the
	 * comments (an entry without author, "...", stands for the comments not loaded and links to the
	 * web page) and the link webLink labelled commentTxt.
	 */
	public static String htmlifyFbString(Context ctx, String msg, String webLink, String commentTxt, String mediaSrc, String mediaHref, ArrayList<FacebookComments> comments) {
		StringBuilder sb = new StringBuilder();

		if (msg != null)
			sb.append(htmlifyString(msg));

		// The picture is added only for a non-empty src, and is wrapped in a link only when
		// mediaHref is non-empty too.
		if (mediaSrc != null && !mediaSrc.equals("")) {
			String img = "<img src=\"" + TextUtils.htmlEncode(mediaSrc) + "\"/>";
			if (sb.length() > 0) sb.append("<br/>");
			if (mediaHref != null && !mediaHref.equals(""))
				sb.append("<a href=\"").append(TextUtils.htmlEncode(mediaHref)).append("\">").append(img).append("</a>");
			else
				sb.append(img);
		}

		if (comments != null && comments.size() > 0) {
			// This break, plus the break that opens each comment, leaves one blank line between
			// the content and the comments.
			if (sb.length() > 0) sb.append("<br/>");
			for (FacebookComments comment : comments) {
				sb.append("<br/>");
				// The comment text is escaped by htmlifyString here, so it is appended below as it
				// is, without a second escape.
				String text = comment.comment == null ? "" : htmlifyString(comment.comment);
				if (comment.fromName == null) {
					if (webLink != null)
						sb.append("<a href=\"").append(TextUtils.htmlEncode(webLink)).append("\">").append(text).append("</a>");
					else
						sb.append(text);
				} else {
					sb.append("<b>").append(TextUtils.htmlEncode(comment.fromName)).append("</b> ").append(text);
					// Comments with an author need a non-null date. It is shown in the device's
					// format, with the month abbreviated.
					sb.append(" <small>(").append(TextUtils.htmlEncode(DateUtils.formatDateTime(ctx, comment.date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH))).append(")</small>");
				}
			}
		}

		// The footer link appears only when both webLink and a non-empty commentTxt are given.
		if (webLink != null && commentTxt != null && !commentTxt.equals("")) {
			if (sb.length() > 0) sb.append("<br/><br/>");
			sb.append("<a href=\"").append(TextUtils.htmlEncode(webLink)).append("\">").append(TextUtils.htmlEncode(commentTxt)).append("</a>");
		}

		return sb.toString();
	}
}

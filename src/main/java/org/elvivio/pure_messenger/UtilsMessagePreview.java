/*
 * Builds a short text preview of a message body. For SMS, Facebook, HTML-like email or when
 * forced, jsoup strips the markup down to links (plus br and p when page breaks are wanted), and
 * Html.fromHtml renders it as plain text. The result is then cut to a maximum length.
 */
package org.elvivio.pure_messenger;

import android.text.Html;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.elvivio.pure_messenger.DataModel.Message;

public class UtilsMessagePreview {

    /**
     * Same as the five-argument form with force turned off.
     */
    public static String get(Message.MsgType msgType, String msgBody, int maxStrLength, boolean withPageBreaks){
        return get(msgType, msgBody, maxStrLength, withPageBreaks, false);

    }

    public static String get(Message.MsgType msgType, String msgBody, int maxStrLength, boolean withPageBreaks, boolean force){
        Whitelist jsoupFilter = Whitelist.none()
                .addTags("a");

        if (withPageBreaks){
            jsoupFilter.addTags("br", "p");

        }

        if (msgType.equals(Message.MsgType.MMS_SMS) ||
                msgType.equals(Message.MsgType.FACEBOOK) ||
                (msgType.equals(Message.MsgType.EMAIL) && (msgBody.startsWith("<!--"))) ||
                force){

            msgBody = Html.fromHtml(Jsoup.clean(msgBody, jsoupFilter)).toString();
        }

        int len = msgBody.length();
        // maxStrLength must not be negative, or substring throws; a 120-character body with a
        // limit of 100 keeps characters 0 to 99.
        if (len > maxStrLength) {
            len = maxStrLength;
            msgBody = msgBody.substring(0, len);
        }

        return msgBody;
    }
}

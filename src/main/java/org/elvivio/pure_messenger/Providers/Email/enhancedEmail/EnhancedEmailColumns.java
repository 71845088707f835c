/*
 * Column names used to read message rows and message bodies from the external mail provider's
 * cursors.
 */
package org.elvivio.pure_messenger.Providers.Email.enhancedEmail;

public class EnhancedEmailColumns
{
    public class Message
    {
        public static final String _ID = "_id";
        /**
         * SENDER and SENDER_ADDRESS name the same column, so the sender text and the address read
         * by the lister hold the same value.
         */
        public static final String SENDER = "fromList";
        public static final String SENDER_ADDRESS = "fromList";
        public static final String SUBJECT = "subject";
        public static final String PREVIEW = "displayName";
        public static final String DATE = "timeStamp";
        public static final String ACCOUNT_ID = "accountKey";
        public static final String FOLDER_ID = "mailboxKey";
        public static final String READ_FLAG = "flagRead";
        public static final String FLAGS = "flags";
        public static final String ATTACHMENT_FLAG = "flagAttachment";
        public static final String SIMPLE_ID = "messageId";
    }

    public class Body
    {
        /**
         * Read by getHtmlMessage from the single-message body URI.
         */
        public static final String BODY = "htmlContent";
    }

}

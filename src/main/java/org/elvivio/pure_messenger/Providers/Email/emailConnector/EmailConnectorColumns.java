/*
 * Column names of the connector provider's message cursors, looked up with getColumnIndex by the
 * messages lister so reads do not depend on column order. Message holds the per-message columns of
 * the list query and Body the single column read when one message's full body is fetched.
 */
package org.elvivio.pure_messenger.Providers.Email.emailConnector;

public class EmailConnectorColumns
{
    public class Message
    {
        public static final String _ID                = "_id";
        public static final String ACCOUNT_ID         = "account_id";
        public static final String SIMPLE_ID          = "simple_id";

        public static final String FOLDER_ID          = "folder_id";
        public static final String SUBJECT            = "subject";
        public static final String DATE               = "date";
        public static final String SENDER_ADDRESS     = "sender_address";
        public static final String SENDER             = "sender";
        public static final String PREVIEW            = "preview";
        public static final String ATTACHMENT_FLAG    = "attachment_flag";
        public static final String READ_FLAG          = "read_flag";
        public static final String FLAGS              = "flags";
    }

    public class Body
    {
        public static final String BODY               = "body";
    }
}

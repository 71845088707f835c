/*
 * Declares the operations each provider-specific lister supplies and to which EmailMessagesLister
 * forwards its calls one-to-one. Messages are addressed by account UUID plus an external database
 * message id, and read and delete also receive the widget URI and a message view URI.
 */
package org.elvivio.pure_messenger.Providers.Email;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import org.elvivio.pure_messenger.DataModel.Message;

public abstract class EmailMessagesListerGeneric {

    public abstract void clearList();

    public abstract void rebuildList(Context ctx, String uuidAccount, boolean needPerson, int nbDays, int nbMaxMsgs, boolean removeBlankLines, int accountNo);

    public abstract ArrayList<Message> getMsgList();

    public abstract String getHtmlMessage(final Context ctx, final String accountUuid, final String extDbMsgId);

    public abstract void markAsRead(Context context, Uri appWidgetUri, String accountUuid, String extDbMsgId, String msgViewUri);

    public abstract void delete(Context context, Uri widgetAppUri, String accountUuid, String extDbMsgId, String msgViewUri);
}

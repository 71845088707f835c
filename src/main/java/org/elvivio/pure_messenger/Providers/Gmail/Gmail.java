/*
 * Wraps the Gmail provider's per-account Uris and turns message actions into label changes. Every
 * Uri builder starts from getMessageUri or the account path. archive, delete, markAsRead,
 * markAsStarred and markAsSpam each add and/or remove one canonical label on a single message
 * through addLabel and removeLabel, which print and swallow any failure. getAccounts lists the
 * names of the Google accounts known to AccountManager.
 */
package org.elvivio.pure_messenger.Providers.Gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * Access to the Gmail app's content provider (authority com.google.android.gm, read permission
 * com.google.android.gm.permission.READ_GMAIL). Paths are per account:
 * <ul>
 * <li><code>&lt;account&gt;/labels</code>: the account's labels (canonicalName, name).</li>
 * <li><code>&lt;account&gt;/messages</code>: the account's messages (columns of MessageColumns); the
 * query parameter <code>label</code> keeps the messages carrying that canonical label. The provider
 * notifies a change on this URI whenever mail arrives or a label changes.</li>
 * <li><code>&lt;account&gt;/messages/&lt;msgId&gt;</code>: one message.</li>
 * <li><code>&lt;account&gt;/messages/&lt;msgId&gt;/labels</code>: insert {canonicalName} adds a label,
 * delete on <code>.../labels/&lt;canonicalName&gt;</code> removes it.</li>
 * </ul>
 * Labels are per message, so the conversation id the callers pass is not needed to change them.
 */
public class Gmail
{
	private static final String TAG = "Gmail";
	private static final boolean LOGD = false;

	public static final String AUTHORITY = "com.google.android.gm";
	public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
	public static final String ACCOUNT_TYPE = "com.google";

	// canonical label names
	public static final String LABEL_INBOX = "^i";
	public static final String LABEL_UNREAD = "^u";
	public static final String LABEL_STARRED = "^t";
	public static final String LABEL_SPAM = "^s";
	/**
	 * Trash and spam are labels too. delete and markAsSpam each add one of them and also drop the
	 * inbox label.
	 */
	public static final String LABEL_TRASH = "^k";

	public static final String QUERY_PARAM_LABEL = "label";

	public static final class MessageColumns
	{
		public static final String ID = "_id";
		public static final String CONVERSATION = "conversation";
		public static final String FROM = "fromAddress";			// "Name" <address>
		public static final String TO = "toAddresses";				// RFC 822 list
		public static final String CC = "ccAddresses";				// RFC 822 list
		public static final String SUBJECT = "subject";
		public static final String BODY = "body";					// HTML
		public static final String DATE = "dateReceivedMs";
		public static final String LABELS = "labels";				// canonical names joined by ","
		public static final String ATTACHMENTS = "attachments";	// file names joined by "\n"
	}

	public static final class LabelColumns
	{
		public static final String CANONICAL_NAME = "canonicalName";
		public static final String NAME = "name";
	}

	/**
	 * Names of the Google accounts on the phone, empty when there is none.
	 */
	public static ArrayList<String> getAccounts(Context ctx)
	{
		ArrayList<String> accounts = new ArrayList<String>();

		try
		{
			// Any exception, such as a missing permission, leaves the list empty instead of
			// reaching the caller.
			Account[] googleAccounts = AccountManager.get(ctx).getAccountsByType(ACCOUNT_TYPE);
			for (Account account : googleAccounts)
				accounts.add(account.name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return accounts;
	}

	/**
	 * The account's messages; a change on it means new mail or changed labels.
	 */
	public static Uri getMessageUri(String account)
	{
		// appendPath encodes the account name as one path segment.
		return BASE_URI.buildUpon().appendPath(account).appendPath("messages").build();
	}

	public static Uri getLabelsUri(String account)
	{
		return BASE_URI.buildUpon().appendPath(account).appendPath("labels").build();
	}

	/**
	 * The account's messages that carry the given canonical label.
	 */
	public static Uri getLabelMessagesUri(String account, String canonicalName)
	{
		// The label goes in as the label query parameter; for example LABEL_UNREAD selects the
		// account's unread messages.
		return getMessageUri(account).buildUpon().appendQueryParameter(QUERY_PARAM_LABEL, canonicalName).build();
	}

	private static Uri getSingleMessageUri(String account, long msgId)
	{
		// The message id becomes one more path segment after messages.
		return getMessageUri(account).buildUpon().appendPath(Long.toString(msgId)).build();
	}

	/**
	 * HTML body of one message, "" when it cannot be read.
	 */
	public static String getHtmlMessage(Context ctx, String account, long convId, long msgId)
	{
		String message = "";
		Cursor cursor = null;

		try
		{
			// Only the body column is requested, so getString(0) reads it.
			cursor = ctx.getContentResolver().query(getSingleMessageUri(account, msgId), new String[] { MessageColumns.BODY }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				message = cursor.getString(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		// A null body from the provider also becomes empty, so callers never receive null.
		if (message == null)
			message = "";

		return message;
	}

	public static void archive(Context ctx, String account, long convId, long msgId)
	{
		// Archiving only removes the inbox label; the message keeps all its other labels.
		removeLabel(ctx, account, msgId, LABEL_INBOX);
	}

	public static void delete(Context ctx, String account, long convId, long msgId)
	{
		// The trash label is added before the inbox label is removed. Each call catches its own
		// failure, so the removal still runs when the insert fails.
		addLabel(ctx, account, msgId, LABEL_TRASH);
		removeLabel(ctx, account, msgId, LABEL_INBOX);
	}

	public static void markAsRead(Context ctx, String account, long convId, long msgId)
	{
		// The read state is simply the absence of the unread label.
		removeLabel(ctx, account, msgId, LABEL_UNREAD);
	}

	public static void markAsStarred(Context ctx, String account, long convId, long msgId)
	{
		addLabel(ctx, account, msgId, LABEL_STARRED);
	}

	public static void markAsSpam(Context ctx, String account, long convId, long msgId)
	{
		addLabel(ctx, account, msgId, LABEL_SPAM);
		removeLabel(ctx, account, msgId, LABEL_INBOX);
	}

	private static void addLabel(Context ctx, String account, long msgId, String canonicalName)
	{
		// The insert goes to the message's labels collection, with the canonical name as the only
		// value.
		Uri uri = getSingleMessageUri(account, msgId).buildUpon().appendPath("labels").build();
		if (LOGD) Log.d(TAG, "add label " + canonicalName + " >> " + uri);

		try
		{
			ContentValues values = new ContentValues();
			values.put(LabelColumns.CANONICAL_NAME, canonicalName);
			ctx.getContentResolver().insert(uri, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void removeLabel(Context ctx, String account, long msgId, String canonicalName)
	{
		// The label to remove is named in the path, so the delete needs no selection.
		Uri uri = getSingleMessageUri(account, msgId).buildUpon().appendPath("labels").appendPath(canonicalName).build();
		if (LOGD) Log.d(TAG, "remove label >> " + uri);

		try
		{
			ctx.getContentResolver().delete(uri, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

/*
 * Keeps one GmailLabels per account in a static map and reads that account's label names from the
 * Gmail provider the first time isContentProviderAccessible asks. The list is kept until reset()
 * drops it. getInstance must run before any read, because it supplies the resolver that loadLabels
 * queries.
 */
package org.elvivio.pure_messenger.Providers.Gmail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Labels of one Gmail account, read once from the Gmail provider and kept until reset().
 */
public class GmailLabels
{
	private static final String TAG = "GmailLabels";
	private static final boolean LOGD = false;

	private static final HashMap<String, GmailLabels> sInstances = new HashMap<String, GmailLabels>();

	private ContentResolver mContentResolver;
	private final String mAccount;
	private ArrayList<String> mCanonicalNames = null;	// null until read

	private GmailLabels(String account)
	{
		mAccount = account;
	}

	/**
	 * One instance per account; the resolver given last is the one used to read.
	 */
	public static synchronized GmailLabels getInstance(ContentResolver cr, String account)
	{
		// Accounts are matched by the exact string, so two spellings of one address make two
		// instances.
		GmailLabels labels = sInstances.get(account);
		if (labels == null)
		{
			labels = new GmailLabels(account);
			sInstances.put(account, labels);
		}
		// The resolver is swapped even on an existing instance, so a later read uses the newest
		// caller's resolver.
		labels.mContentResolver = cr;
		return labels;
	}

	public synchronized void reset()
	{
		mCanonicalNames = null;
	}

	/**
	 * False when the label query is refused (e.g. missing permission), answers null or no label.
	 */
	public synchronized boolean isContentProviderAccessible()
	{
		// A failed read leaves the list null, so each call retries. An empty answer stores an
		// empty list, which stays false with no retry until reset().
		if (mCanonicalNames == null)
			loadLabels();

		return mCanonicalNames != null && mCanonicalNames.size() > 0;
	}

	private void loadLabels()
	{
		Cursor cursor = null;

		try
		{
			// Only the canonical-name column is asked for, which is why getString(0) reads it.
			cursor = mContentResolver.query(Gmail.getLabelsUri(mAccount), new String[] { Gmail.LabelColumns.CANONICAL_NAME }, null, null, null);
			if (cursor != null)
			{
				ArrayList<String> canonicalNames = new ArrayList<String>();
				while (cursor.moveToNext())
					canonicalNames.add(cursor.getString(0));
				// The field is set only after every row is read, so an exception midway leaves it
				// null rather than partly filled.
				mCanonicalNames = canonicalNames;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "labels of " + mAccount + " not readable: " + e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		if (LOGD) Log.d(TAG, "labels of " + mAccount + " = " + mCanonicalNames);
	}
}

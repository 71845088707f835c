/*
 * Mirrors eight Facebook settings in plain fields, which initialize() loads from a private
 * preferences file when the object is built. Getters and setters touch only those fields. commit()
 * stages every field on one editor and writes them in a single commit, while reset() deletes the
 * stored keys. Because reset() leaves the fields alone, a caller must run initialize() afterwards
 * to see the defaults, or the next commit() writes the old values back.
 */
package org.elvivio.pure_messenger.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the Facebook settings in fields. Setters change only these fields; nothing is stored until
 * commit() writes them all to the "org.elvivio.pure_messenger.facebook" preferences file.
 */
public class PrefsFacebook
{
	public static final String	PREF								= "org.elvivio.pure_messenger.facebook";
	static final String			PREF_TOKEN							= "token";
	static final String			PREF_UID							= "uid";
	static final String			PREF_RETRIEVE_NEWS_FEED				= "retrieve_news_feed";
	static final String			PREF_RETRIEVE_WALL_POSTS			= "retrieve_wall_posts";
	static final String			PREF_RETRIEVE_INBOX					= "retrieve_inbox";
	static final String			PREF_RETRIEVE_NOTIFICATIONS			= "retrieve_notifications";
	static final String			PREF_SHOW_FEED_ELEM_FROM_APPS		= "show_feed_elem_from_apps";
	static final String			PREF_WEB_STYLE						= "web_style";

	String						token;
	String						uid;
	boolean						retrieve_news_feed;
	boolean						retrieve_wall_posts;
	boolean						retrieve_inbox;
	boolean						retrieve_notifications;
	boolean						show_feed_elem_from_apps;
	int							web_style;

	private SharedPreferences	pref;
	/**
	 * One editor, made in the constructor and reused by commit() and reset(), so changes staged by
	 * either are written together at the next commit.
	 */
	private SharedPreferences.Editor	editor;

	public PrefsFacebook(Context c)
	{
		pref = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		editor = pref.edit();
		initialize();
	}

	/**
	 * Reloads every field from the file, overwriting unsaved setter changes. Missing keys fall
	 * back to null token and uid, showing feed items from apps off, all four retrieve flags on,
	 * and web style 0.
	 */
	public void initialize()
	{
		token = pref.getString(PREF_TOKEN, null);
		uid = pref.getString(PREF_UID, null);
		show_feed_elem_from_apps = pref.getBoolean(PREF_SHOW_FEED_ELEM_FROM_APPS, false);
		retrieve_news_feed = pref.getBoolean(PREF_RETRIEVE_NEWS_FEED, true);
		retrieve_wall_posts = pref.getBoolean(PREF_RETRIEVE_WALL_POSTS, true);
		retrieve_inbox = pref.getBoolean(PREF_RETRIEVE_INBOX, true);
		retrieve_notifications = pref.getBoolean(PREF_RETRIEVE_NOTIFICATIONS, true);
		web_style = pref.getInt(PREF_WEB_STYLE, 0);
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public boolean isRetrieveNewsFeed()
	{
		return retrieve_news_feed;
	}

	public void setRetrieveNewsFeed(boolean retrieve_news_feed)
	{
		this.retrieve_news_feed = retrieve_news_feed;
	}

	public boolean isRetrieveWallPosts()
	{
		return retrieve_wall_posts;
	}

	public void setRetrieveWallPosts(boolean retrieve_wall_posts)
	{
		this.retrieve_wall_posts = retrieve_wall_posts;
	}

	public boolean isRetrieveInbox()
	{
		return retrieve_inbox;
	}

	public void setRetrieveInbox(boolean retrieve_inbox)
	{
		this.retrieve_inbox = retrieve_inbox;
	}

	public boolean isRetrieveNotifications()
	{
		return retrieve_notifications;
	}

	public void setRetrieveNotifications(boolean retrieve_notifications)
	{
		this.retrieve_notifications = retrieve_notifications;
	}

	public boolean isShowFeedElemFromApps()
	{
		return show_feed_elem_from_apps;
	}

	public void setShowFeedElemFromApps(boolean show_feed_elem_from_apps)
	{
		this.show_feed_elem_from_apps = show_feed_elem_from_apps;
	}

	/**
	 * Collapses any stored value to 0 or 1. For example, setWebStyle(5) makes this return 1, while
	 * commit() still writes 5.
	 */
	public int getWebStyle()
	{
		return web_style == 0 ? 0 : 1;
	}

	public void setWebStyle(int web_style)
	{
		this.web_style = web_style;
	}

	/**
	 * Writes all eight fields in one commit, null token or uid included, so the file then matches
	 * the fields.
	 */
	public void commit()
	{
		editor.putString(PREF_TOKEN, token);
		editor.putString(PREF_UID, uid);
		editor.putBoolean(PREF_SHOW_FEED_ELEM_FROM_APPS, show_feed_elem_from_apps);
		editor.putBoolean(PREF_RETRIEVE_NEWS_FEED, retrieve_news_feed);
		editor.putBoolean(PREF_RETRIEVE_WALL_POSTS, retrieve_wall_posts);
		editor.putBoolean(PREF_RETRIEVE_INBOX, retrieve_inbox);
		editor.putBoolean(PREF_RETRIEVE_NOTIFICATIONS, retrieve_notifications);
		editor.putInt(PREF_WEB_STYLE, web_style);
		editor.commit();
	}

	/**
	 * Removes the eight keys from the file, so the next initialize() yields the defaults.
	 */
	public void reset()
	{
		editor.remove(PREF_TOKEN);
		editor.remove(PREF_UID);
		editor.remove(PREF_SHOW_FEED_ELEM_FROM_APPS);
		editor.remove(PREF_RETRIEVE_NEWS_FEED);
		editor.remove(PREF_RETRIEVE_WALL_POSTS);
		editor.remove(PREF_RETRIEVE_INBOX);
		editor.remove(PREF_RETRIEVE_NOTIFICATIONS);
		editor.remove(PREF_WEB_STYLE);
		editor.commit();
	}
}

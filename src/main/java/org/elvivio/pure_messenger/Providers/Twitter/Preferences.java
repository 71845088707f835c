/*
 * Wraps the private shared-preferences file for the Twitter provider. Getters read stored values
 * with defaults, while setters only stage changes in one editor created at construction, so
 * nothing is saved until commit() or reset() runs. Token and secret default to an empty string,
 * every show flag defaults to true, and the API value defaults to null.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
	public static final String PREF_WIDGET = "org.elvivio.pure_messenger.Providers.Twitter"; 
	public static final String TOKEN_KEY = "token";
	public static final String TOKEN_SECRET_KEY = "token_secret";
	public static final String SHOW_TWEETS = "show_tweets";
	public static final String SHOW_MENTIONS = "show_mentions";
	public static final String SHOW_DM = "show_dm";
	public static final String SHOW_RETWEETS = "show_retweets";
	public static final String API_KEY = "api";
	public static final String API_OAUTH = "oauth";
	
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	
	public Preferences(Context pContext_p) {
		this.pref = pContext_p.getSharedPreferences(PREF_WIDGET, Context.MODE_PRIVATE);
		this.editor = this.pref.edit();
	}

	/**
	 * Writes every staged setter change at once; editor.commit() is synchronous and returns
	 * whether the write succeeded, which is dropped here.
	 */
	public void commit(){
		this.editor.commit();
	}
	
	/**
	 * Stages removal of the token, secret, show flags and API value, then commits, which also
	 * saves any setter changes still staged.
	 */
	public void reset(){
		this.editor.remove(TOKEN_KEY);
		this.editor.remove(TOKEN_SECRET_KEY);
		this.editor.remove(SHOW_TWEETS);
		this.editor.remove(SHOW_MENTIONS);
		this.editor.remove(SHOW_DM);
		this.editor.remove(SHOW_RETWEETS);
		this.editor.remove(API_KEY);
		this.editor.commit();
	}
	
	public String getToken() {
		return pref.getString(TOKEN_KEY, "");
	}

	public void setToken(String token) {
		editor.putString(TOKEN_KEY, token);
	}

	public String getTokenSecret() {
		return pref.getString(TOKEN_SECRET_KEY, "");
	}

	public void setTokenSecret(String tokenSecret) {
		editor.putString(TOKEN_SECRET_KEY, tokenSecret);
	}
	
	public boolean getShowDm() {
		return pref.getBoolean(SHOW_DM, true);
	}

	public void setShowDm(boolean state) {
		editor.putBoolean(SHOW_DM, state);
	}
	
	public boolean getShowTweets() {
		return pref.getBoolean(SHOW_TWEETS, true);
	}

	public void setShowTweets(boolean state) {
		editor.putBoolean(SHOW_TWEETS, state);
	}
	
	public boolean getShowRetweets() {
		return pref.getBoolean(SHOW_RETWEETS, true);
	}

	public void setShowRetweets(boolean state) {
		editor.putBoolean(SHOW_RETWEETS, state);
	}
	
	public boolean getShowMentions() {
		return pref.getBoolean(SHOW_MENTIONS, true);
	}

	public void setShowMentions(boolean state) {
		editor.putBoolean(SHOW_MENTIONS, state);
	}
	
	/**
	 * Returns null, not an empty string, when no API value was ever stored or after reset().
	 */
	public String getApi() {
		return pref.getString(API_KEY, null);
	}

	public void setApi(String api) {
		editor.putString(API_KEY, api);
	}
}

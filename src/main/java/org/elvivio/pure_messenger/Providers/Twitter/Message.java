/*
 * Plain holder for the fields shared by parsed Twitter messages, with createdAt in epoch
 * milliseconds.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

public class Message {
	public long id;
	public String text;
	public String screenName;
	public String userId;
	public String profileImageUrl;
	public long createdAt;
}

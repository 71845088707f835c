/*
 * Pairs a user's display name with a numeric uid; getUserInfo fills these, keyed by uid.
 */
package org.elvivio.pure_messenger.Providers.Facebook;

public class FacebookUser
{
	public String name;
	public long uid;
}

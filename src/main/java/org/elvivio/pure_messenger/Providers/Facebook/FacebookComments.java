/*
 * Holds one comment: the author name, fromData, the text, and a date that defaults to construction
 * time.
 */
package org.elvivio.pure_messenger.Providers.Facebook;

import java.util.Date;

public class FacebookComments
{
	public String fromName = null;
	public long fromData = 0;
	public String comment = null;
	public Date date = new Date();
}

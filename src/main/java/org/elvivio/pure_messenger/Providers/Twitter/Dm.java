/*
 * Turns one direct-message JSON object into a Dm, filling the inherited Message fields and
 * recording whether the user sent it. The other party's name, id and image come from the recipient
 * for sent messages and from the sender otherwise.
 */
package org.elvivio.pure_messenger.Providers.Twitter;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Dm extends Message {
	
	/** TAG for logcat **/
	static final private String TAG = "Dm";
	
	public boolean isSent;
	private boolean unread;
	private boolean hidden;

	public static Dm create(JSONObject dm, boolean isSent_p) throws JSONException {
		Dm d = new Dm();
		
		Date msgDate = null;		
		d.id = dm.getLong("id");
		d.text = Utils.decodeTwitterJson(dm.getString("text"));
		
		// A created_at that is missing or fails to parse is only printed here; the null check
		// below then stamps the message with the current time.
		try {
			msgDate = Utils.parseDateTime(dm.getString("created_at"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(msgDate==null) {
			msgDate = Calendar.getInstance().getTime();
		}
		
		d.createdAt = msgDate.getTime();		
		d.isSent = isSent_p;
		
		// for sent messages the other party is the recipient
		JSONObject sender;		
		if (d.isSent) {
			sender = dm.getJSONObject("recipient");
		} else {
			sender = dm.getJSONObject("sender");
		}
		
		d.screenName = Utils.decodeTwitterJson(sender.getString("screen_name"));
		d.userId = sender.getString("id");
		d.profileImageUrl = sender.getString("profile_image_url");
		d.unread = true;
		d.hidden = false;
		
		return d;
	}
}

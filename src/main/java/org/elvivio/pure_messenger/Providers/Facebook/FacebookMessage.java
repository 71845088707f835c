/*
 * Extends the shared Message model with Facebook-only data: a comment URL and count, a picture URL
 * and a target id. The two constructors pass their arguments straight to the Message constructors,
 * with or without a subtype. getOjectId derives an object id from the external database id.
 */
package org.elvivio.pure_messenger.Providers.Facebook;

import java.util.Date;

import org.elvivio.pure_messenger.DataModel.Message;

public class FacebookMessage extends Message
{
	// extra msg info
	String msgFbCommentUrl  = "";
    int msgFbCommentCount = 0;

    private String pictureUrl = "";

	/**
	 * Stays null until setTarget receives a usable id.
	 */
	private String target = null;

	/**
	 * This constructor omits the subtype; the next one passes it on as well.
	 */
	public FacebookMessage(long id,
						   String subject,
						   String from,
						   String fromId,
						   Date date,
						   String body,
						   MsgType typeP)
	{
		super(id, subject, from, fromId, date, body, typeP);
	}

	public FacebookMessage(long id,
                           String subject,
                           String from,
                           String fromId,
                           Date date,
                           String body,
                           MsgType typeP,
                           MsgSubType subTypeP)
    {
		super(id, subject, from, fromId, date, body, typeP, subTypeP);
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getMsgFbCommentUrl() {
        return msgFbCommentUrl;
    }

    public void setMsgFbCommentUrl(String msgFbCommentUrl) {
        this.msgFbCommentUrl = msgFbCommentUrl;
    }

    public int getMsgFbCommentCount() {
        return msgFbCommentCount;
    }

    public void setMsgFbCommentCount(int msgFbCommentCount) {
        this.msgFbCommentCount = msgFbCommentCount;
    }

	public void setBody(String bodyP)
	{
		super.setBody(bodyP);
	}

	public void setTarget(String msgTargetId)
	{
		// Null and "1" are ignored and keep the previous value, e.g. setTarget("1") after
		// setTarget("42") leaves 42.
		if (msgTargetId != null && ! msgTargetId.equals("1"))
			target = msgTargetId;
	}

	public String getTarget()
	{
		return target;
	}

	public String getOjectId() {
		// external id has the form PREFIX_ID
		String [] mStr = getExternalDbMsgStrId().split("_");

		// Returns the second segment only: 123_456 gives 456, a_b_c gives b, and an id with no
		// underscore throws ArrayIndexOutOfBoundsException.
		return mStr[1];
	}
}

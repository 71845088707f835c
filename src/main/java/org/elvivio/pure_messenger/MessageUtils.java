package org.elvivio.pure_messenger;

import org.elvivio.pure_messenger.DataModel.Message.MsgType;

public class MessageUtils
{
	/**
	 * Returns -1 for a null or unlisted type, and for a multi-account Email or Gmail message whose
	 * accountNo is outside 0..2. With one account or none, the plain icon is used whatever
	 * accountNo is. For example, nbGmailAccounts 2 with accountNo 1 gives icon_gmail_acc2.
	 */
	public static int getIconResIdFromMsgType(MsgType msgType, int accountNo, int nbEmailAccounts, int nbGmailAccounts)
	{
		int iconId = -1;
		
		if (msgType != null)
		{
			if (msgType.equals(MsgType.EMAIL)) // Email type here
			{
				if (nbEmailAccounts > 1) // In case we have more than one Email account
				{
					if (accountNo == 0)
						iconId = R.drawable.icon_email_acc1;
					else if (accountNo == 1)
						iconId = R.drawable.icon_email_acc2;
					else if (accountNo == 2)
						iconId = R.drawable.icon_email_acc3;
				}
				else
					iconId = R.drawable.icon_email;
			}
			else if (msgType.equals(MsgType.GMAIL)) // Gmail type here
			{
				if (nbGmailAccounts > 1) // In case we have more than one Gmail account
				{
					if (accountNo == 0)
						iconId = R.drawable.icon_gmail_acc1;
					else if (accountNo == 1)
						iconId = R.drawable.icon_gmail_acc2;
					else if (accountNo == 2)
						iconId = R.drawable.icon_gmail_acc3;
				}
				else
					iconId = R.drawable.icon_gmail;
			}
			else if (msgType.equals(MsgType.MMS_SMS)) // SMS type here
				iconId = R.drawable.icon_sms;
			else if (msgType.equals(MsgType.CALL)) // Call type here
				iconId = R.drawable.icon_call;
			else if (msgType.equals(MsgType.FACEBOOK)) // Facebook type here
				iconId = R.drawable.icon_facebook;
			else if (msgType.equals(MsgType.TWITTER)) // Twitter type here
				iconId = R.drawable.icon_twitter;
		}

		return iconId;
	}
	
	/**
	 * Gets the icon resource id list.
	 * 
	 * @return the icon resource id list
	 */
	public static int[] getIconResIdList()
	{
		// Holds every id that getIconResIdFromMsgType can return, so an icon added there belongs
		// here too.
		int[] icons = {	R.drawable.icon_email_acc1,
						R.drawable.icon_email_acc2,
						R.drawable.icon_email_acc3,
						R.drawable.icon_email,
						R.drawable.icon_gmail_acc1,
						R.drawable.icon_gmail_acc2,
						R.drawable.icon_gmail_acc3,
						R.drawable.icon_gmail,
						R.drawable.icon_sms,
						R.drawable.icon_call,
						R.drawable.icon_facebook,
						R.drawable.icon_twitter
						};
		return icons;
	}
}

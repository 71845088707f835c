/*
 * Collects recent inbox SMS and MMS from the system telephony providers into the public msgList as
 * Message objects. rebuildList runs one date-filtered query per enabled subtype and builds an HTML
 * body for each row. MMS bodies are assembled from part rows: text parts are escaped and
 * prepended, and image parts are shrunk, JPEG-encoded and appended as Base64 img tags. Each sender
 * is matched to a contact, whose name, lookup URI and cached photo are attached to the message.
 */
package org.elvivio.pure_messenger.Providers.MmsSms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.elvivio.ImagesCache.ImageManager;
import org.elvivio.PeopleUtils.PeopleUtilsApiLvl2orGreater;
import org.elvivio.PeopleUtils.PeopleUtilsApiLvl5orGreater;
import org.elvivio.PeopleUtils.Utils;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.UpdateService;
import org.elvivio.utils.Base64;

public class MmsSmsMessagesLister
{
	private static final boolean LOGD = false;
	/**
	 * Entries accumulate across rebuildList calls; only clearList removes them.
	 */
	public ArrayList<Message> msgList = new ArrayList<Message>();

	private final static String TAG = "MmsSmsMessagesLister";

	private static final String[] SMS_PROJECTION = new String[] {
		MmsSms.TextBasedMmsPartColumns.ID,
		MmsSms.TextBasedSmsColumns.ADDRESS,
		MmsSms.TextBasedSmsColumns.BODY,
		MmsSms.TextBasedSmsColumns.SUBJECT,
		MmsSms.TextBasedSmsColumns.PERSON,
		MmsSms.TextBasedSmsColumns.DATE,
		MmsSms.TextBasedSmsColumns.READ
	}; 

	private static final String[] MMS_PROJECTION = new String[] {
		MmsSms.TextBasedMmsPartColumns.ID,
		MmsSms.TextBasedSmsColumns.DATE,
		MmsSms.TextBasedSmsColumns.READ
	}; 

	public void clearList()
	{
		msgList.clear();
	}

	/**
	 * Lists the SMS / MMS messages of the inbox received during the last nbDays days
	 * and adds them to msgList.
	 *
	 * @param ctx Context
	 */
	public void rebuildList(Context ctx, boolean enableSms, boolean enableMms, int nbDays, long smsTimestampFix)
	{
		boolean isValid = false;
		ArrayList<Long> currentMsgListId = new ArrayList<Long>();

		
		// Only enabled subtypes are queried; with both flags false nothing is queried and msgList
		// is left unchanged.
		ArrayList<Message.MsgSubType> msgDataTypesToList = new ArrayList<Message.MsgSubType>();

		if(enableSms) msgDataTypesToList.add(Message.MsgSubType.SMS);
		if(enableMms) msgDataTypesToList.add(Message.MsgSubType.MMS);
		
		Message.MsgSubType[] msgDataTypeToListTab = msgDataTypesToList.toArray(new Message.MsgSubType[msgDataTypesToList.size()]);
		
		for(Message.MsgSubType msgSubType : msgDataTypeToListTab)
		{
			ContentResolver cr = ctx.getContentResolver(); 

			int nbMsg = 0;

			long minMsgTime = System.currentTimeMillis();
			// The cutoff is in epoch milliseconds: for nbDays = 2 it is now minus 172800000. The
			// long literal keeps the product in 64-bit arithmetic.
			minMsgTime = minMsgTime - (nbDays * 86400000L);

			// Build an URI  Filter by date (use different query format depending on the type, mms or sms)
			String dateFilter = null;
			String[] proj = null;
			Uri dbUri = null;
			if(msgSubType.equals(Message.MsgSubType.SMS))
			{
				dateFilter = "( " + MmsSms.TextBasedSmsColumns.DATE + " > " + minMsgTime + " )";
				proj = SMS_PROJECTION;
				dbUri = MmsSms.SMS_CONTENT_INBOX;
			}
			else
			{
				// The MMS date column holds seconds, so the cutoff is divided by 1000 to compare
				// in the same unit; the SMS filter compares milliseconds.
				dateFilter = "( " + MmsSms.TextBasedSmsColumns.DATE + " > " + minMsgTime/1000 + " )";
				proj = MMS_PROJECTION;
				dbUri = MmsSms.MMS_CONTENT_INBOX;
			}

			Cursor cursorMain = cr.query(dbUri, proj, dateFilter, null, null);

			final int NB_MAX_MESSAGES = 100;
			// nbMsg counts only messages actually added and restarts for each subtype, so each
			// subtype keeps at most 100; rows dropped by the later date check do not count.
			while(cursorMain != null && cursorMain.moveToNext() && nbMsg < NB_MAX_MESSAGES) 
			{
				String msgBody = "";
				String fromAddress = "";
				long person = 0;
				long dateMsg = 0;
				isValid = false;

				try
				{
					long id = cursorMain.getInt(cursorMain.getColumnIndex(MmsSms.TextBasedMmsPartColumns.ID));
					int read = cursorMain.getInt(cursorMain.getColumnIndex(MmsSms.TextBasedSmsColumns.READ));

					if(currentMsgListId.contains(new Long(id)) == false)
					{						
						if(msgSubType.equals(Message.MsgSubType.MMS))
						{
							// For MMS messages, search more sub messages (the text/jpg part) and merge all these parts to get the complete message
							String selectionPart = "mid=" + id;
							Uri uri = Uri.parse("content://mms/part");
							Cursor cursor = ctx.getContentResolver().query(uri, null, selectionPart, null, null);
							msgBody = "";

							if(cursor.moveToFirst())
							{
								do
								{
									String partId = cursor.getString(cursor.getColumnIndex(MmsSms.TextBasedMmsPartColumns.ID));
									String type = cursor.getString(cursor.getColumnIndex(MmsSms.TextBasedMmsPartColumns.CONTENT_TYPE));

									if("text/plain".equals(type))
									{
										// Text with a non-null _data is streamed by part id
										// through getMmsText; otherwise it is read inline from the
										// text column.
										String data = cursor.getString(cursor.getColumnIndex(MmsSms.TextBasedMmsPartColumns.DATA));

										if(data != null)
										{
											// Text is prepended while images are appended, so
											// parts [text A, image, text B] give the body B, then
											// A, then the img tag.
											msgBody = htmlEncodeText(getMmsText(ctx, partId)) + msgBody;
										}
										else
										{
											msgBody = htmlEncodeText(cursor.getString(cursor.getColumnIndex(MmsSms.TextBasedMmsPartColumns.TEXT))) + msgBody;
										}
									}
									else if ("image/jpeg".equals(type) || "image/bmp".equals(type) ||
											"image/gif".equals(type) || "image/jpg".equals(type) ||
											"image/png".equals(type))
									{
										msgBody += getMmsImageAsString(ctx, partId);
									}
								}
								while(cursor.moveToNext());

							}
							cursor.close();

							fromAddress = getMmsAddressNumber(ctx, (int)id);
							dateMsg = cursorMain.getLong(cursorMain.getColumnIndex(MmsSms.TextBasedSmsColumns.DATE));
							dateMsg *= 1000; // MMS dates are stored in seconds
							isValid = true;
						}
						else if(msgSubType.equals(Message.MsgSubType.SMS))
						{
							msgBody = htmlEncodeText(cursorMain.getString(cursorMain.getColumnIndex(MmsSms.TextBasedSmsColumns.BODY)));
							fromAddress = cursorMain.getString(cursorMain.getColumnIndex(MmsSms.TextBasedSmsColumns.ADDRESS));
							dateMsg = cursorMain.getLong(cursorMain.getColumnIndex(MmsSms.TextBasedSmsColumns.DATE));
							person = cursorMain.getInt(cursorMain.getColumnIndex(MmsSms.TextBasedSmsColumns.PERSON));

							isValid = true;
						}

						if(isValid)
						{
							msgBody = ("<html>" + msgBody + "</html>");
							String subject = "" + msgSubType;

							Uri contactLookupUri = null;
							String personName;

							// When no contact matches, the raw address becomes the display name
							// and the message gets no lookup URI or photo.
							Utils.ContactIdentification ci = Utils.getPersonIdFromPhoneNumber(ctx, fromAddress);
							if(ci != null)
							{							
								person = ci.getContactId();
								personName = ci.getContactName();
								String contactLookup = ci.getContactLookup();

								// API level 5 and above build the lookup URI from the contact id
								// plus lookup key; older levels use the id alone.
								if(UpdateService.sApiLevel >= 5)
								{
									contactLookupUri = PeopleUtilsApiLvl5orGreater.getContactLookupUri(person, contactLookup);
								}
								else
								{
									contactLookupUri = PeopleUtilsApiLvl2orGreater.getContactLookupUri(person);
								}

								// The photo is cached under the lookup URI string, the same key
								// set on the message below, so it can later be fetched from the
								// image manager.
								Bitmap bmp = Utils.getPersonPhoto(ctx, person);
								if(bmp != null)
								{
									UpdateService.getImageManager(ctx).put(contactLookupUri.toString(), bmp);
								}
							}
							else
							{
								personName = fromAddress;
							}

							// The correction is added after MMS seconds were converted, so
							// smsTimestampFix is in milliseconds and applies to both subtypes.
							dateMsg += smsTimestampFix;

							Date dateRcv = new Date(dateMsg);

							double daysAgo = ((double)System.currentTimeMillis() - (double)dateMsg)/(double)(1000*60*60*24);

							// Checked again because the provider filter saw the uncorrected date:
							// a message 10 minutes inside the window with a fix of minus one hour
							// now falls outside and is skipped.
							if(dateMsg > minMsgTime)
							{
								Message msg = new Message(id, subject, personName, fromAddress, dateRcv, msgBody, Message.MsgType.MMS_SMS, msgSubType);
								msg.setUnread(read == 0);

								msg.setPerson(person);
								msg.setContactLookupUri(contactLookupUri);
								if (contactLookupUri != null)
								{
									msg.setContactImgMngrKey(contactLookupUri.toString());
								}

								msgList.add(msg);
								nbMsg++;
								
								// This only shortens the logged text; the Message already holds
								// the full body string.
								if (msgBody != null && msgBody.length() > 50) { msgBody = msgBody.substring(0, 50); }
								Log.d(TAG, "new msg (body= " + msgBody + " / from= " + fromAddress + " / isRead = " + read + ")");
							}
						}
						else
						{
							// Update message which were already in the list to get their real
							// read status (read / not read) from the system database.

							for(int i = msgList.size()-1; i>=0; i--)
							{
								Message msg = msgList.get(i);
								if(msg.getId() == id)
								{
									msg.setUnread(read == 0);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			if (cursorMain != null)
			{
				cursorMain.close();
			}
		}
	}

	/**
	 * Escapes HTML special characters so message text shows as text inside the html wrapper; null
	 * passes through as null.
	 */
	private static String htmlEncodeText(String text)
	{
		return (text == null) ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Reads the part's stored text as UTF-8. readLine drops line breaks, so lines are joined with
	 * no separator, and an IOException returns whatever was read so far, possibly an empty string.
	 */
	private String getMmsText(Context ctx, String id)
	{
		Uri partURI = Uri.parse("content://mms/part/" + id);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try
		{
			is = ctx.getContentResolver().openInputStream(partURI);
			if (is != null)
			{
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String temp = reader.readLine();
				while (temp != null)
				{
					sb.append(temp);
					temp = reader.readLine();
				}
			}
		}
		catch (IOException e) {}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e) {}
			}
		}
		return sb.toString();
	}

	/**
	 * Reads only the sender addresses (type 137, "from"). Prefers one that parses as a number once
	 * dashes are removed, with the last such address winning. Otherwise the first non-numeric
	 * address is used. Returns null if the table has none.
	 */
	private String getMmsAddressNumber(Context ctx, int id)
	{
		String selectionAdd = "msg_id=" + id;
		String uriStr = MessageFormat.format("content://mms/{0}/addr", Integer.toString(id));
		Uri uriAddress = Uri.parse(uriStr);
		Cursor cAdd = ctx.getContentResolver().query(uriAddress, null,selectionAdd + " AND type=?", new String[] { "137" }, null);
		String name = null;
		if (cAdd.moveToFirst()) {
			do {
				String number = cAdd.getString(cAdd.getColumnIndex("address"));
				if (number != null) {
					try {
						// The parsed value is discarded; parsing only tests whether the address is
						// numeric, so 555-1234 passes as 5551234 while an address containing
						// letters throws.
						Long.parseLong(number.replace("-", ""));
						name = number;
					} catch (NumberFormatException nfe) {
						if (name == null) {
							name = number;
						}
					}
				}
			} while (cAdd.moveToNext());
		}
		if (cAdd != null) {
			cAdd.close();
		}
		return name;
	}

	/**
	 * The part's stream is decoded into a full-size Bitmap; the result is null if opening throws
	 * an IOException or the data cannot be decoded.
	 */
	private Bitmap getMmsImage(Context ctx, String partIid)
	{
		Uri partURI = Uri.parse("content://mms/part/" + partIid);
		InputStream is = null;
		Bitmap bitmap = null;
		try
		{
			is = ctx.getContentResolver().openInputStream(partURI);
			bitmap = BitmapFactory.decodeStream(is);
		}
		catch (IOException e) {}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e) {}
			}
		}
		return bitmap;
	}

	/**
	 * Shrinks the image with ImageManager.shrinkImage and 300, compresses it as JPEG at quality
	 * 100 and Base64-encodes it into a data URI. If any exception occurs, the payload stays empty,
	 * but a tag is still returned.
	 */
	private String getMmsImageAsString(Context ctx, String partIid)
	{
		String encodedImage = "";

		try
		{
			Bitmap img = getMmsImage(ctx, partIid);

			Bitmap imgShrinked = ImageManager.shrinkImage(ctx, img, 300);
			// Frees the original bitmap's pixel memory; only imgShrinked is used after this.
			img.recycle();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imgShrinked.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte [] imageBytes = baos.toByteArray();

			encodedImage = Base64.encodeBytes(imageBytes);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return "<img src=\"data:image/jpeg;base64," + encodedImage + "\" />";
	}

}

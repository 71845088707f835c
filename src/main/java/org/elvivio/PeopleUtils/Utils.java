package org.elvivio.PeopleUtils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elvivio.pure_messenger.UpdateService;

public class Utils {

	private final static String TAG = "Utils";

	private static final boolean LOGD = false;
	

    /** A pattern for parsing individual address in text to {name, address} pair: "Display Name" <user@host.example> */
    public final static Pattern NAME_ADDR_EMAIL_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
    /**
     * Captures the text between double quotes, ignoring whitespace around them.
     */
    public final static Pattern QUOTED_STRING_PATTERN = Pattern.compile("\\s*\"([^\"]*)\"\\s*");


    
    /**
     * Get the raw email address from strings like:<br>
     * "Display Name" <user@host.example>
     */
    public static String extractAddrSpec(String address) {
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);
        return match.matches() ? match.group(2) : address;
    }

	/**
	 * A contactId of -1 marks an unknown contact; the two-argument constructor leaves the lookup
	 * null.
	 */
	public static class ContactIdentification {
		long contactId = -1;
		String contactLookup = null;
		String contactName = null;


		public ContactIdentification(long _contactId,  String  _contactName) {
			this.contactId = _contactId;
			this.contactName = _contactName;
		}

		public ContactIdentification(long _contactId, String _contactLookup, String _contactName) {
			this.contactId = _contactId;
			this.contactLookup = _contactLookup;
			this.contactName = _contactName;
		}

		/**
		 * The unique id of the contact.
		 */
		public long getContactId() {
			return this.contactId;
		}
		
		/**
		 * The lookup Uri of the contact. May be null.
		 */
		public String getContactLookup() {
			return this.contactLookup;
		}
		
		/**
		 * The name of the contact. May be null.
		 */
		public String getContactName() {
			return this.contactName;
		}
	}
	
	/**
	 * Retrieves the person name based on its personId. If the personId is not known, returns the address.
	 */
	public static String getPersonName(Context ctx, long personId, String address) {
		
		// -1 is the unknown-contact sentinel; the address is passed through
		// PhoneNumberUtils.formatNumber even if it is not a phone number.
		if(personId == -1) {
			// This person is unknown, let's display the address instead
			return (address==null)?null:PhoneNumberUtils.formatNumber(address);
		}

		Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(ContactWrapper.getContentUri(), Long.toString(personId)),
				new String[] { ContactWrapper.getColumn(1) }, null, null, null);

		if(c != null) {
			try {
				// Only the first row's first column is returned; an empty cursor falls through to
				// the address.
				if(c.getCount()>0) {
					c.moveToFirst();
					return c.getString(0);
				}
			} finally {
				c.close();
			}
		}

		// This person is unknown, let's display the address instead
		return (address==null)?null:PhoneNumberUtils.formatNumber(address);
	}
	
        /**
         * Lookup contact information by phone number
         * Return contact information means contactId and display name
         */
        public static ContactIdentification getPersonIdFromPhoneNumber(Context ctx, String phoneNumber) {
			ContactIdentification result = null;
			
			if(phoneNumber != null) {
				// Call contactprovider and get person id
				Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(ContactWrapper.getPhoneLookupContentFilterUri(), Uri.encode(phoneNumber)),
						ContactWrapper.getPhoneLookupProjection(), null, null, null);
				
				if (c != null) {
					try {
						if(c.getCount()>0) {
							c.moveToFirst();
							long id = c.getLong(0);
							String name = c.getString(1);
							String uri = null;
							// The third column is read only from API level 5 on; below that the
							// lookup stays null.
							if(UpdateService.sApiLevel >= 5) uri = c.getString(2);
							
							result = new ContactIdentification(id, uri,  name);
						}
					} finally {
						c.close();
					}
				}
			}
			return result;
	    }
	
	/**
	 * Attempts to find a contact id associated to the given email address
	 * 
	 * @param ctx
	 * @param emailAddress
	 * @return the contact identification associated with a known email, else null.<br>
	 */
	public static ContactIdentification getPersonIdFromEmail(Context ctx, String emailAddress) {

		if(emailAddress == null) return null;
		// Below API level 5 the old Contacts provider is queried, otherwise ContactsContract.
		if(UpdateService.sApiLevel<5) {
			return PeopleUtilsApiLvl2orGreater.getPersonIdFromEmail(ctx, emailAddress);
		} else {
			return PeopleUtilsApiLvl5orGreater.getPersonIdFromEmail(ctx, emailAddress);
		}
		
	}
	
	public static final int CONTACT_PHOTO_MAXSIZE = 1024;
	public static final int CONTACT_PHOTO_THUMBSIZE = 60;
	
	public static Bitmap getPersonPhoto(Context ctx, long personId) {
		if(personId == -1) return null;
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: fills outWidth and outHeight without allocating pixels, so oversized
		// or empty images are rejected before the real decode.
		options.inJustDecodeBounds = true;
		loadContactPhoto(ctx, personId, 0, options);
		final int height = options.outHeight;
		final int width = options.outWidth;
		
		// We look those max sizes to avoid OutOfMemory on loading the original image
		if(height > CONTACT_PHOTO_MAXSIZE || width > CONTACT_PHOTO_MAXSIZE || width == 0 || height == 0) return null;
		
		// Must be reset, otherwise the second decode would again return only bounds and no bitmap.
		options.inJustDecodeBounds = false;
		
		Bitmap scaledPhoto;
		
		float density = ctx.getResources().getDisplayMetrics().density;
		int finalThumbSize = CONTACT_PHOTO_THUMBSIZE;
		// The thumbnail size is in density-independent units, e.g. density 1.5 turns 60 into 90
		// pixels.
		if(density != 1.0) finalThumbSize = Math.round(finalThumbSize * density);

		// Write prepare to scale the bitmap on a common axis
		int bmWidth = finalThumbSize;
		int bmHeight = finalThumbSize;
		boolean scale_it_down = (height>finalThumbSize) || (width>finalThumbSize);
		// The shorter side sets the sample size and the other side keeps the aspect ratio, e.g.
		// 800x600 at 60 gives inSampleSize 10 and a 60x45 bitmap.
		if(height<width) {
			if(scale_it_down) options.inSampleSize = Math.round(height / finalThumbSize);
			bmHeight = Math.round(finalThumbSize * height / width);
		} else {
			if(scale_it_down) options.inSampleSize = Math.round(width / finalThumbSize);
			bmWidth = Math.round(finalThumbSize * width / height);
		}
		
		Bitmap bitmap = null;
		try {
			// Resource 0 means a missing photo yields null instead of a placeholder; out of memory
			// also yields null.
			bitmap = loadContactPhoto(ctx, personId, 0, options);
		} catch(OutOfMemoryError e) {
			Log.d(TAG, "Out of memory when loading contact photo");
		}
		if(bitmap == null) {
			scaledPhoto = null;
		} else {
			scaledPhoto = Bitmap.createScaledBitmap(bitmap, bmWidth, bmHeight, true);
			// Only the scaled copy is returned, so the decoded source is recycled right away.
			bitmap.recycle();
		}

		return scaledPhoto;
	}

        /**
         * Loads the contact photo.
         *
         * @param ctx      The context used to access the content resolver and resources.
         * @param personId The id of the contact, -1 if unknown.
         * @param resource the resource id to load as place holder image if the photo is not found.
         *                 Use 0 to not use a place holder.
         * @param options  The decoding options.
         * @return A {@link Bitmap} with the contact photo.
         */
        public static Bitmap loadContactPhoto(Context ctx, long personId, int resource, BitmapFactory.Options options) {
    		Bitmap bm = null;

    		if(personId == -1) {
    			bm = loadPlaceholderPhoto(resource, ctx, options);
    		} else {

                    // Fetch the contact photo and parse the result
                    final InputStream photoDataStream = ContactWrapper.openContactPhotoInputStream(
                    		ctx.getContentResolver(), personId);

                    if(photoDataStream != null) {

                        // The caller's options apply here, so a bounds-only request returns null
                        // and fills only the size fields.
                        bm = BitmapFactory.decodeStream(photoDataStream, null, options);
                        try { photoDataStream.close(); } catch (IOException e) {}

                        if(bm == null) {
                                bm = loadPlaceholderPhoto(resource, ctx, options);
                        }
                    } else {

                    		//This can be caused by the fact that this contact isn't stored at all in the contact database
                    		bm = loadPlaceholderPhoto(resource, ctx, options);
                    }
    		}
            return bm;
        }

        private static Bitmap loadPlaceholderPhoto(int resource, Context ctx, BitmapFactory.Options options) {
                // Resource 0 means no placeholder, so the caller gets null.
                if (resource == 0) {
                        return null;
                }
				return BitmapFactory.decodeResource(ctx.getResources(), resource, options);

        }
}

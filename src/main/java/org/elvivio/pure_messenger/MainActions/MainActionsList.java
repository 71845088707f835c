/*
 * Reads one widget's settings row from the content provider at the given URI and turns it into an
 * ordered list of actions. Gmail, email, MMS/SMS, Facebook, Twitter and call log each appear only
 * when enabled; app-based rows also need their launch class to resolve. These are followed by a
 * refresh broadcast and a configure activity. Each row model bundles a label, an intent, whether
 * to start or broadcast that intent, the skin name and an icon resource id. The list is built once
 * in the constructor, and getList hands out that same list.
 */
package org.elvivio.pure_messenger.MainActions;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.elvivio.WidgetSkinsManager.SkinHelper;
import org.elvivio.WidgetSkinsManagerParams.PmeWidgetSkinManagerPropertiesSkm;
import org.elvivio.pure_messenger.ConfigureActivity;
import org.elvivio.pure_messenger.DataModel.Message;
import org.elvivio.pure_messenger.Providers.Email.EmailMessagesLister;
import org.elvivio.pure_messenger.Providers.Email.EmailProvider;
import org.elvivio.pure_messenger.R;
import org.elvivio.pure_messenger.WidgetRequestReceiver;
import org.elvivio.utils.Utils;

public class MainActionsList {
	private static final String TAG = "MainActionsList";

	/**
	 * Values are later looked up by column name through getColumnIndex, so the order of this
	 * projection does not matter.
	 */
	private static final String[] PROJECTION_APPWIDGETS = new String[]{"enable_gmail", "enable_sms", "enable_mms", 
		"enable_pop", "sms_application",
		"enable_pop", "gmail_application", "enable_facebook", "archive_instead_of_delete", 
		"facebook_application", "background", "email_address_uuid", "enable_twitter", 
		"twitter_application", "email_provider", "enable_calls"};	
	/**
	 * Filled once by the constructor. getList returns this instance, not a copy.
	 */
	ArrayList<MainActionsRowModel> ciList = null;

	public MainActionsList(Context ctx, Uri appWidgetUri) {
		ciList = new ArrayList<MainActionsRowModel>();

		buildApplicationList(ctx, appWidgetUri);
	}

	private void buildApplicationList(Context ctx, Uri appWidgetUri) {
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = null;

		try{
			// Only the first row of the result is read.
			cursor = resolver.query(appWidgetUri, PROJECTION_APPWIDGETS, null, null, null);

			// A null or empty cursor leaves the list empty, so even the refresh and configure rows
			// are missing.
			if (cursor != null && cursor.moveToFirst()) {
				int mEnableGmail = cursor.getInt(cursor.getColumnIndex("enable_gmail"));
				int mEnableEmail = cursor.getInt(cursor.getColumnIndex("enable_pop"));
				int mEnableSms = cursor.getInt(cursor.getColumnIndex("enable_sms"));
				int mEnableMms = cursor.getInt(cursor.getColumnIndex("enable_mms"));
				int mEnableFacebook = cursor.getInt(cursor.getColumnIndex("enable_facebook"));
				int mEnableTwitter = cursor.getInt(cursor.getColumnIndex("enable_twitter"));
				int mEnableCalls = cursor.getInt(cursor.getColumnIndex("enable_calls"));
				String mAppSms = cursor.getString(cursor.getColumnIndex("sms_application"));
				String mAppFacebook = cursor.getString(cursor.getColumnIndex("facebook_application"));
				String mAppGmail = cursor.getString(cursor.getColumnIndex("gmail_application"));
				String mAppTwitter = cursor.getString(cursor.getColumnIndex("twitter_application"));
				String mSkin = cursor.getString(cursor.getColumnIndex("background"));
				String emailAccountUuid = cursor.getString(cursor.getColumnIndex("email_address_uuid"));
				String emailProviderStr = cursor.getString(cursor.getColumnIndex("email_provider"));
				String appToLaunch;
				String appClassName;

				// The parsed provider decides the email launch target and is also carried by the
				// refresh broadcast.
				EmailProvider emailProvider = EmailMessagesLister.getProviderFromStr(emailProviderStr);


				if(mEnableGmail == 1) {
					// The stored value is comma separated, and only its first part is taken as the
					// package. For example, "pkg,cls" gives "pkg". The row is skipped when no
					// class name is found for that package.
					appToLaunch = mAppGmail.split(",")[0];
					appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);

					if(appClassName != null && appToLaunch != null) {
						Intent launch = new Intent();
						launch.setClassName(appToLaunch, appClassName);
						// NEW_TASK together with MULTIPLE_TASK starts the target in a new task
						// even when one already exists for it.
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						MainActionsRowModel marm = new MainActionsList.MainActionsRowModel(Message.MsgType.GMAIL, 
								MessageFormat.format(ctx.getString(R.string.main_actions_launch),"Gmail"), 
								launch, 
								IntentType.ACTIVITY, 
								mSkin, 
								R.drawable.icon_gmail);

						ciList.add(marm);
					}
				}

				if(mEnableEmail == 1) {
					Intent launch = new Intent();


					// Each email provider has a fixed target. K9_FP also passes the account uuid
					// and opens the inbox folder.
					if(emailProvider.equals(EmailProvider.K9_FP)) {
						launch.setClassName("org.elvivio.k9ForPureWidget", "org.elvivio.k9ForPureWidget.activity.Accounts");
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						launch.putExtra("externalAccount", emailAccountUuid);
						launch.putExtra("initialFolder", "inbox");
					} else if(emailProvider.equals(EmailProvider.AQUA_MAIL)) {
						launch.setClassName("org.kman.AquaMail", "org.kman.AquaMail.ui.AccountListActivity");
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					} else if(emailProvider.equals(EmailProvider.EMAIL_CONNECTOR)) {
						// use the first of the known email client packages that is installed
						if((appClassName = Utils.getExternalAppClassName(ctx, "com.android.email")) != null) {
							appToLaunch = "com.android.email";
							launch.setClassName(appToLaunch, appClassName);
						} else if((appClassName = Utils.getExternalAppClassName(ctx, "com.htc.android.mail")) != null) {
							appToLaunch = "com.htc.android.mail";
							launch.setClassName(appToLaunch, appClassName);
						} else if((appClassName = Utils.getExternalAppClassName(ctx, "com.google.android.email")) != null) {
							appToLaunch = "com.google.android.email";
							launch.setClassName(appToLaunch, appClassName);								
						}
						// If none of the three packages resolves, or the provider matched no
						// branch, the row is still added with an intent that names no component.
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);														
					}

					MainActionsRowModel marm = new MainActionsList.MainActionsRowModel(Message.MsgType.EMAIL, 
							MessageFormat.format(ctx.getString(R.string.main_actions_launch),"Email"), 
							launch, 
							IntentType.ACTIVITY, 
							mSkin, 
							R.drawable.icon_email);

					ciList.add(marm);
				}

				// Either the SMS or the MMS flag produces the single combined row.
				if(mEnableSms == 1 || mEnableMms == 1) {
					String[] appString = mAppSms.split(",");
					appToLaunch = appString[0];

					// A two-part value gives the class directly. For example, "a.b,a.b.Main"
					// launches class a.b.Main in package a.b. A one-part value has its class
					// looked up from the package.
					if(appString.length == 2)
						appClassName = appString[1];
					else
						appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);

					if(appClassName != null && appToLaunch != null) {
						Intent launch = new Intent();
						launch.setClassName(appToLaunch, appClassName);
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						MainActionsRowModel marm = new MainActionsList.MainActionsRowModel(Message.MsgType.MMS_SMS, 
								MessageFormat.format(ctx.getString(R.string.main_actions_launch),"MMS/SMS"), 
								launch, 
								IntentType.ACTIVITY, mSkin, 
								R.drawable.icon_sms);

						ciList.add(marm);
					}
				}

				if(mEnableFacebook == 1) {
					appToLaunch = mAppFacebook.split(",")[0];
					appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);

					if(appClassName != null && appToLaunch != null) {
						Intent launch = new Intent();
						launch.setClassName(appToLaunch, appClassName);
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						MainActionsRowModel marm = new MainActionsList.MainActionsRowModel(Message.MsgType.FACEBOOK, 
								MessageFormat.format(ctx.getString(R.string.main_actions_launch),"Facebook"), 
								launch, 
								IntentType.ACTIVITY, mSkin, 
								R.drawable.icon_facebook);

						ciList.add(marm);
					}
				}

				if(mEnableTwitter == 1) {
					appToLaunch = mAppTwitter.split(",")[0];
					appClassName = Utils.getExternalAppClassName(ctx, appToLaunch);

					if(appClassName != null && appToLaunch != null) {
						Intent launch = new Intent();
						launch.setClassName(appToLaunch, appClassName);
						launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

						MainActionsRowModel marm = new MainActionsList.MainActionsRowModel(Message.MsgType.TWITTER, 
								MessageFormat.format(ctx.getString(R.string.main_actions_launch),"Twitter"), 
								launch, 
								IntentType.ACTIVITY, mSkin, 
								R.drawable.icon_twitter);

						ciList.add(marm);
					}
				}

				if(mEnableCalls == 1) {
					Intent launch = new Intent();					
					// The call log is opened through an implicit VIEW of the calls directory type,
					// so no package lookup is needed.
					launch.setAction(Intent.ACTION_VIEW);
					launch.setType("vnd.android.cursor.dir/calls");
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

					MainActionsRowModel marm = new MainActionsList.MainActionsRowModel(Message.MsgType.CALL, 
							MessageFormat.format(ctx.getString(R.string.main_actions_launch),"Call Log"), 
							launch, 
							IntentType.ACTIVITY, mSkin, 
							R.drawable.icon_call);

					ciList.add(marm);
				}				

				// forced refresh
				Intent launch = new Intent(ctx, WidgetRequestReceiver.class);
				launch.setAction("org.elvivio.pure_messenger.ACTION_REFRESH");
				launch.setData(appWidgetUri);
				launch.putExtra("emailProvider", emailProvider);
				ciList.add(new MainActionsRowModel(Message.MsgType.NONE, 
						ctx.getString(R.string.main_actions_refresh), 
						launch, 
						IntentType.BROADCAST, 
						mSkin, 
						R.drawable.icon_refresh));		

				// configure the widget
				Intent configureIntent = new Intent();
				// Opens this app's own ConfigureActivity for the same widget. SINGLE_TOP with
				// CLEAR_TOP brings an existing instance forward instead of stacking a new one.
				configureIntent.setClassName(ctx.getPackageName(), ConfigureActivity.class.getName());
				configureIntent.setData(appWidgetUri);
				configureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				configureIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				configureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ciList.add(new MainActionsRowModel(Message.MsgType.NONE, 
						ctx.getString(R.string.main_actions_configure), 
						configureIntent, 
						IntentType.ACTIVITY, 
						mSkin, 
						R.drawable.icon_configure));						
			} 
		} finally {
			// The cursor is closed even when reading a column throws.
			if (cursor != null) {
				cursor.close();
			}      
		}		
	}
	public ArrayList<MainActionsList.MainActionsRowModel> getList() {
		return(ciList);
	}

	/**
	 * Tells the activity whether to call startActivity or sendBroadcast with the row's intent.
	 */
	enum IntentType {
		ACTIVITY,
		BROADCAST		
	}

	//item model
	class MainActionsRowModel {
		private String name;
		private Message.MsgType msgType;
		private Intent intent = null;
		private IntentType intentType = null;
		private String skinName;
		private int iconResId;

		/**
		 * The model is an inner class, so each instance is tied to the MainActionsList that
		 * created it.
		 */
		public MainActionsRowModel(Message.MsgType msgType_p, String label, Intent intent_p, IntentType intentType_p, String skinName_p, int iconResId_p) {
			name = label;
			intent = intent_p;
			intentType = intentType_p;
			iconResId = iconResId_p;
			skinName = skinName_p;
			msgType = msgType_p;
		}

		public String toString() {
			// The label is returned here because the activity shows toString() as the row text.
			return(name);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * The skinName parameter hides the field of the same name, so the stored skin applies only
		 * if the caller passes getSkinName(). A null or empty name turns skinning off.
		 */
		public Bitmap getIcon(Context ctx, String skinName) {
			boolean useSkin = true;

			if(skinName == null || skinName.equals(""))
				useSkin = false;

			return SkinHelper.getIconBitmapFromRessourceId(ctx, PmeWidgetSkinManagerPropertiesSkm.getInstance(), useSkin, skinName, iconResId, false);
		}

		public String getSkinName() {
			return skinName;
		}

		public Message.MsgType getMsgType() {
			return msgType;
		}

		public void setMsgType(Message.MsgType msgType) {
			this.msgType = msgType;
		}

		public Intent getIntent() {
			return intent;
		}

		public IntentType getIntentType() {
			return intentType;
		}

		public int getIconId() {
			return iconResId;
		}
	}
}

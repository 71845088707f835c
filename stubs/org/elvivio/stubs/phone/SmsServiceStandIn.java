/*
 * Stand-in for the phone's SMS service (the system "isms" service, which SmsManager asks for the subscription
 * that sends texts before it splits or sends one). Not the device's service: a phone with one SIM, whose
 * subscription is the default SMS subscription held by the host's SubscriptionManager; SMS over IMS is not
 * offered (every question this class does not answer gets no / 0 / null). The sending itself is what
 * Robolectric's SmsManager shadow records.
 *
 * In a Robolectric test:
 *   SmsServiceStandIn.register();
 *   ... the app calls SmsManager.getDefault().divideMessage(text) and sendMultipartTextMessage(...) ...
 *   shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()   // what was sent
 */
package org.elvivio.stubs.phone;

import android.os.IBinder;
import android.os.IInterface;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Answers only getPreferredSmsSubscription. Its asBinder gives null, where a real ISms
 * implementation returns its own Binder.
 */
public class SmsServiceStandIn implements IInterface {
	public static final String SERVICE_NAME = "isms";

	/** Makes the service known to the host's ServiceManager, as the phone's system server does. */
	public static void register() {
		ShadowServiceManager.addBinderService(SERVICE_NAME, ISms.class, new SmsServiceStandIn());
	}

	/** The subscription that sends SMS: the phone's default SMS subscription. */
	public int getPreferredSmsSubscription() {
		return SubscriptionManager.getDefaultSmsSubscriptionId();
	}

	@Override
	public IBinder asBinder() {
		return null;
	}
}

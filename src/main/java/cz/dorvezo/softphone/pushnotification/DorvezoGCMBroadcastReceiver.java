/*
 * Names GCMIntentService as the service class the GCM library starts for each broadcast this
 * receiver gets.
 */
package cz.dorvezo.softphone.pushnotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class DorvezoGCMBroadcastReceiver extends GCMBroadcastReceiver {
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}
}

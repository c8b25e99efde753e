// Stand-in for the old GCM client library's GCMRegistrar (gcm.jar, not served): no push server; the registration is answered at once
// with an id derived from the sender ids, delivered to the app as the GCM service's REGISTRATION intent. Pushes are RECEIVE intents.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String REG_ID = "regId";

	public static void checkDevice(Context context) {
		// the stand-in service is on every device
	}

	public static void checkManifest(Context context) {
		// the stand-in sends to the app's own package, whatever its manifest declares
	}

	public static void register(Context context, String... senderIds) {
		String regId = "gcm-" + context.getPackageName() + "-" + TextUtils.join("-", senderIds);
		prefs(context).edit().putString(REG_ID, regId).apply();
		send(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		String regId = prefs(context).getString(REG_ID, null);
		prefs(context).edit().remove(REG_ID).apply();
		send(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", regId));
	}

	public static boolean isRegistered(Context context) {
		return prefs(context).contains(REG_ID);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}

// Stand-in for Crittercism's Crittercism (crash reporting to crittercism.com): no server; reports go to the app's log.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
	public static void initialize(Context context, String appId, CrittercismConfig config) {
		Log.i("Crittercism", "Reporting app " + appId + " version " + config.mVersionName + " to the log");
	}
}

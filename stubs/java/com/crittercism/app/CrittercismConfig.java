// Stand-in for Crittercism's CrittercismConfig (Crittercism Android SDK; its served versions lack what the app calls): what initialize() is given.
package com.crittercism.app;

public class CrittercismConfig {
	String mVersionName;

	public void setCustomVersionName(String versionName) {
		mVersionName = versionName;
	}

	public void setLogcatReportingEnabled(boolean enabled) {
		// reports go to the log anyway
	}
}

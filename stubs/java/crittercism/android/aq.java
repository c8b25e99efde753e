// Stand-in for Crittercism's internal exception reporter (obfuscated "aq" of the Crittercism Android jar): writes the report to the app's log instead of a server.
package crittercism.android;

import android.util.Log;

public class aq implements Thread.UncaughtExceptionHandler {
	public aq(ar agent, Object unused) {
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("Crittercism", "Report from thread " + thread.getName(), ex);
	}
}

// Stand-in for the vendor's native library (host: Robolectric shadow): screen and error tracking, written to the log.
package cz.dorvezo.host;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.Tracking;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Tracking.class, callNativeMethodsByDefault = true)
public class ShadowTracking {
	private static final Log.Tag TAG = new Log.Tag(Tracking.class);

	@Implementation
	public void trackScreenAppear(String screenName) {
		Log.info(TAG, "Screen appeared: %s", screenName);
	}

	@Implementation
	public void trackScreenDisappear(String screenName) {
		Log.info(TAG, "Screen disappeared: %s", screenName);
	}

	@Implementation
	public void trackError(String errorMessage) {
		Log.info(TAG, "Error: %s", errorMessage);
	}
}

/*
 * Native hooks that report a screen appearing or disappearing by name, and error messages.
 */
package cz.dorvezo.content;

import cz.dorvezo.ali.Pointer;

public class Tracking extends Pointer {

	protected Tracking() {
	}

	public native void trackScreenAppear(String screenName);
	public native void trackScreenDisappear(String screenName);
	public native void trackError(String errorMessage);

}

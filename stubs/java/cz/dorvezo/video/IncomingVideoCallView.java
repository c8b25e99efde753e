// Stand-in for the vendor's VoIP engine SDK (not available here): shows a call's incoming video; the stand-in peer sends none.
package cz.dorvezo.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IncomingVideoCallView extends View {
	public interface IncomingVideoListener {
		void onIncomingVideoStarted();
		void onIncomingVideoStopped();
	}

	private String mCallId;

	public IncomingVideoCallView(Context context) {
		super(context);
	}

	public IncomingVideoCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No frames arrive here, so the listener is never called. */
	public void setIncomingVideoListener(IncomingVideoListener listener) {
	}

	public void start(String callId) {
		mCallId = callId;
	}

	public void stop() {
		mCallId = null;
	}

	public void reset() {
		stop();
	}

	public boolean isRunning() {
		return mCallId != null;
	}

	public boolean isVideoRunning() {
		return false;
	}
}

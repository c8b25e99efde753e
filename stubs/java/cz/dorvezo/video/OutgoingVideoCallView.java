// Stand-in for the vendor's VoIP engine SDK (not available here): camera preview of the video sent in a call.
package cz.dorvezo.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cz.dorvezo.libsoftphone.Instance;

public class OutgoingVideoCallView extends View {
	private String mCallId;

	public OutgoingVideoCallView(Context context) {
		super(context);
	}

	public OutgoingVideoCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start(String callId) {
		mCallId = callId;
		setVisibility(VISIBLE);
	}

	public void start(String callId, String cameraId) {
		Instance.Video.switchCamera(cameraId);
		start(callId);
	}

	public void stop() {
		mCallId = null;
	}

	public void refresh() {
		invalidate();
	}

	public boolean isRunning() {
		return mCallId != null;
	}
}

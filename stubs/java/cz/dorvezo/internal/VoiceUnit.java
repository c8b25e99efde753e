// Stand-in for the vendor's VoIP engine SDK (not available here): the engine's audio unit as the Bluetooth helper sees it.
package cz.dorvezo.internal;

import android.content.Context;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;

public class VoiceUnit {
	public AudioManager getAudioManager() {
		return (AudioManager) AndroidUtil.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Applies the route again, which tells the app. */
	public void onRouteChanged() {
		Instance.Audio.setCallAudioRoute(getDesiredRoute());
	}

	public AudioRoute getDesiredRoute() {
		return Instance.Audio.getAudioRoute();
	}
}

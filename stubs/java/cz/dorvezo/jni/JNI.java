// Stand-in for the vendor's VoIP engine SDK (not available here): engine helpers for files, WAV playback and HTTPS to the vendor's server.
package cz.dorvezo.jni;

import android.os.SystemClock;

import cz.dorvezo.ali.AndroidUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JNI {
	// the playing file: {length, units per second, channels}, start position, start time; no audio output here
	private static int[] sPlaying;
	private static int sStartPosition;
	private static long sStartTime;

	public static String makeSharedRWPath(String relativePath) {
		return AndroidUtil.getApplicationContext().getFilesDir() + "/" + relativePath;
	}

	/** {samples of all channels, samples per second of all channels, channels}, or null. */
	public static int[] getWavFileInfo(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return getWavFileInfo(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static int[] getWavFileInfo(InputStream wav) {
		try {
			byte[] bytes = new byte[wav.available()];
			int n = 0;
			for (int r; n < bytes.length && (r = wav.read(bytes, n, bytes.length - n)) > 0; )
				n += r;
			ByteBuffer b = ByteBuffer.wrap(bytes, 0, n).order(ByteOrder.LITTLE_ENDIAN);
			if (n < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157)
				return null;
			int channels = 0, rate = 0, bits = 0;
			for (int pos = 12; pos + 8 <= n; pos += 8 + b.getInt(pos + 4)) {
				if (b.getInt(pos) == 0x20746d66) {
					channels = b.getShort(pos + 10);
					rate = b.getInt(pos + 12);
					bits = b.getShort(pos + 22);
				} else if (b.getInt(pos) == 0x61746164 && channels > 0 && bits > 0) {
					return new int[] { b.getInt(pos + 4) / (bits / 8), rate * channels, channels };
				}
			}
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void playWavFile(String path, int startPos) {
		play(getWavFileInfo(path), startPos);
	}

	public static void playWavFile(InputStream wav, int startPos) {
		play(getWavFileInfo(wav), startPos);
	}

	private static void play(int[] info, int startPos) {
		sPlaying = info;
		sStartPosition = startPos;
		sStartTime = SystemClock.elapsedRealtime();
	}

	public static void stopPlayback() {
		sPlaying = null;
	}

	public static boolean isPlaybackFile() {
		return sPlaying != null && position() < sPlaying[0];
	}

	private static long position() {
		return sStartPosition + (SystemClock.elapsedRealtime() - sStartTime) * sPlaying[1] / 1000;
	}

	/** Frames (samples per channel). */
	public static int getCurrentPlaybackPosition() {
		return sPlaying == null ? 0 : (int) (Math.min(position(), sPlaying[0]) / sPlaying[2]);
	}

	public static void setCurrentPlaybackPosition(int pos) {
		if (sPlaying != null)
			play(sPlaying, pos);
	}

	/** The vendor's server is not here: the request fails. */
	public static boolean getHttps(String url, final HttpsCallback callback) {
		AndroidUtil.handler.post(() -> callback.onResponse(0, null));
		return true;
	}

	/** The vendor's licence server (coupon code check) refuses every code: "404", code unknown. Other requests fail. */
	public static boolean postHttps(String url, String formBody, final HttpsCallback callback) {
		if (!url.endsWith("/api/code/check"))
			return getHttps(url, callback);
		AndroidUtil.handler.post(() -> callback.onResponse(200, "404"));
		return true;
	}
}

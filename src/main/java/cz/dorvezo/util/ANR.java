package cz.dorvezo.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The main thread did not respond; carries the main thread's stack.
 */
public class ANR extends Error {
	private static final long serialVersionUID = 1L;

	public interface Listener {
		void onANR();
	}

	public ANR() {
		super("Application Not Responding");
		setStackTrace(getMainThread().getStackTrace());
	}

	public static Thread getMainThread() {
		return Looper.getMainLooper().getThread();
	}

	/**
	 * Posts a tick to the main thread and tells the listener once when it is not run in time.
	 */
	public static class Watchdog extends Thread {
		private static final long TIMEOUT = 5000;
		private final Listener mListener;
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private volatile boolean mTicked;
		private final Runnable mTick = new Runnable() {
			@Override
			public void run() {
				mTicked = true;
			}
		};

		public Watchdog(Listener listener) {
			super("ANR watchdog");
			mListener = listener;
			setDaemon(true);
		}

		@Override
		public void run() {
			boolean reported = false;
			try {
				while (true) {
					mTicked = false;
					mHandler.post(mTick);
					sleep(TIMEOUT);
					if (mTicked) {
						reported = false;
					} else if (!reported) {
						reported = true;
						mListener.onANR();
					}
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}
	}
}

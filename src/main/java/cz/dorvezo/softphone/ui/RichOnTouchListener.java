package cz.dorvezo.softphone.ui;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * A smarter onTouchListener. Depending on which events are requested,
 * RichOnTouchListener can emit EVENT_TAP, EVENT_DOUBLETAP
 * and EVENT_LONGPRESS.
 */
public abstract class RichOnTouchListener implements View.OnTouchListener {
	public static final int DOUBLE_TAP_TIMEOUT = 250;
	public static final int LONG_PRESS_TIMEOUT = 500;
	
	private TouchEventMask mEvents;
	private long mTouchCount = 0;
	private LongPressHandler mLongPressHandler;
	private DoubleTapHandler mDoubleTapHandler;
	
	/**
	 * Initialize the RichOnTouchListener by requesting certain touch events
	 * @param events the requested events
	 */
	public RichOnTouchListener(TouchEventMask events) {
		mEvents = events;
		mLongPressHandler = new LongPressHandler();
		mDoubleTapHandler = new DoubleTapHandler();
	}
	
	/**
	 * Update the requested events and reset any pending touch state
	 * @param events The new events
	 */
	public void updateEvents(TouchEventMask events) {
		mEvents = events;
		reset();
	}
	
	private void reset() {
		mTouchCount = 0;
		mLongPressHandler.cancel();
		mDoubleTapHandler.cancel();
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		final int action = event.getAction() & 0xFF;
		boolean ret = false;
		
		switch (action) {
			case MotionEvent.ACTION_DOWN : {
				++mTouchCount;
				mDoubleTapHandler.cancel();
				
				if (mEvents.hasEvent(TouchEventType.EVENT_LONGPRESS)) {
					mLongPressHandler.start(v);	
				}
				
				v.setPressed(true);
				ret = true;
				break;
			}
			case MotionEvent.ACTION_CANCEL : {
				mLongPressHandler.cancel();
				mDoubleTapHandler.cancel();
				reset();
				v.setPressed(false);
				ret = true;
				break;
			}
			case MotionEvent.ACTION_UP : {
				mLongPressHandler.cancel();
				
				if (mTouchCount == 1) {
					if (!mEvents.hasEvent(TouchEventType.EVENT_DOUBLETAP)) {
						if (mEvents.hasEvent(TouchEventType.EVENT_TAP))  {
							onTap(v);
						}
						reset();
					} else {
						mDoubleTapHandler.start(v);
					}
				} else if (mTouchCount == 2 && mEvents.hasEvent(TouchEventType.EVENT_DOUBLETAP)) {
					onDoubleTap(v);
					reset();
				} else {
					reset();
				}
				
				v.setPressed(false);
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	// Our event subclasses should override those

	/**
	 * Executed on DOUBLETAP if requested
	 * @param v The view concerned
	 */
	protected abstract void onDoubleTap(final View v);
	
	/**
	 * Executed on LONGPRESS if requested
	 * @param v The view concerned
	 */
	protected abstract void onLongPress(final View v);
	
	/**
	 * Executed on TAP if requested
	 * @param v The view concerned
	 */
	protected abstract void onTap(final View v);

	// Internal class used to handle long press events
	@SuppressLint("HandlerLeak")
	private class LongPressHandler extends Handler implements Runnable {
		private View mView;

		public void start(final View v) {			
			cancel();

			mView = v;

			postDelayed(this, LONG_PRESS_TIMEOUT);
		}

		@Override
		public void run() {
			onLongPress(mView);
			RichOnTouchListener.this.reset();
		}

		public void cancel() {
			removeCallbacks(this);
			mView = null;
		}
	}

	// Internal class used to handle double tap events
	@SuppressLint("HandlerLeak")
	private class DoubleTapHandler extends Handler implements Runnable {
		private View mView;

		public void start(final View v) {			
			cancel();

			mView = v;

			postDelayed(this, DOUBLE_TAP_TIMEOUT);
		}

		@Override
		public void run() {
			if (mEvents.hasEvent(TouchEventType.EVENT_TAP)) {
				onTap(mView);
			}
			
			RichOnTouchListener.this.reset();
		}

		public void cancel() {
			removeCallbacks(this);
		}
	}
}

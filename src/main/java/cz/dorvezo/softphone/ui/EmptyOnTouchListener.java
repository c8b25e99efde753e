/*
 * Supplies one shared touch listener that returns false for every event, so none is consumed.
 */
package cz.dorvezo.softphone.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that never consumes touch events.
 */
public class EmptyOnTouchListener implements View.OnTouchListener {
	/**
	 * It holds no state, so this single instance can be set on any number of views.
	 */
	public static final EmptyOnTouchListener sInstance = new EmptyOnTouchListener();
	protected EmptyOnTouchListener() {}

	@Override
	public boolean onTouch(View v, MotionEvent event) { return false; }
}

package cz.dorvezo.softphone.ui;

/**
 * Available touch events for RichOnTouchListener
 */
public enum TouchEventType {
	/**
	 * A simple tap event. Emitted on an ACTION_UP
	 */
	EVENT_TAP,
	
	/**
	 * A long-press event. Emitted after 500ms are elapsed on an ACTION_DOWN
	 */
	EVENT_LONGPRESS,
	
	/**
	 * A double tap event. Emitted if two consecutive ACTION_UP are received
	 * within 250ms
	 */
	EVENT_DOUBLETAP;
	
	/**
	 * @return the value of the type in a mask
	 */
	public long maskValue() {
		return 1 << ordinal();
	}
}

package cz.dorvezo.softphone.ui;

/**
 * A bitmask of one or more touch events
 */
public class TouchEventMask {
	protected static final TouchEventMask sAllEvents;
	protected static final TouchEventMask sTapAndLongPress;
	
	private long mMask;
	
	/**
	 * Create a new instance with the specified event
	 * @param evt the initial event
	 */
	public TouchEventMask(TouchEventType evt) {
		mMask = evt.maskValue();
	}
	
	/**
	 * Create a new empty instance
	 */
	public TouchEventMask() {
		mMask = 0;
	}
	
	/**
	 * Create a new instance with the specified mask
	 * @param mask the new mask
	 */
	public TouchEventMask(long mask) {
		mMask = mask;
	}
	
	/**
	 * Test if a specific event is contained in the mask
	 * @param evt the event to test
	 * @return true if evt is in the mask, false otherwise
	 */
	public boolean hasEvent(TouchEventType evt) {
		return (mMask & evt.maskValue()) != 0;
	}
	
	/**
	 * Add EVENT_TAP to the mask
	 * @return a reference to the mask
	 */
	public TouchEventMask addTap() {
		mMask |= TouchEventType.EVENT_TAP.maskValue();
		return this;
	}
	
	/**
	 * Add EVENT_LONGPRESS to the mask
	 * @return a reference to the mask
	 */
	public TouchEventMask addLongPress() {
		mMask |= TouchEventType.EVENT_LONGPRESS.maskValue();
		return this;
	}
	
	/**
	 * Add EVENT_DOUBLETAP to the mask
	 * @return a reference to the mask
	 */
	public TouchEventMask addDoubleTap() {
		mMask |= TouchEventType.EVENT_DOUBLETAP.maskValue();
		return this;
	}
	
	@SuppressWarnings("javadoc")
	public static TouchEventMask allEvents() {
		return sAllEvents;
	}
	
	@SuppressWarnings("javadoc")
	public static TouchEventMask tapAndLongPress() {
		return sTapAndLongPress;
	}
	
	static {
		sAllEvents = new TouchEventMask()
			.addTap()
			.addDoubleTap()
			.addLongPress();
		
		sTapAndLongPress = new TouchEventMask()
			.addTap()
			.addLongPress();
	}
}

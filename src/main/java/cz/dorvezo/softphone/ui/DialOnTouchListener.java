package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.view.View;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * on Tap/longTap callback calls {@link SoftphoneApplication#dial} with sequence set in DialActions
 */

public class DialOnTouchListener extends RichOnTouchListener {
	/**
	 * Constructor to be used only if extended class overrides getHistoryRecord()
	 */
	public DialOnTouchListener(Context context) {
		super(getTouchEventMask());

		mContext = context;
	}

	/**
	 * Constructor
	 * 
	 * @param context Context
	 * @param record The record that should be dialled when this View is tapped.
	 */
	public DialOnTouchListener(Context context, Call.History.Record record) {
		super(getTouchEventMask());

		mContext = context;
		mRecord = record;
	}

	protected static TouchEventMask getTouchEventMask() {
		return DialActionSet.doubleTapIsOff() ? TouchEventMask.tapAndLongPress() : TouchEventMask.allEvents();
	}

	protected Call.History.Record getHistoryRecord(View touchedView) {
		if (mRecord == null) {
			throw new RuntimeException("In case History Record is not provided in constructor, getHistoryRecord needs to be overridden");
		}

		return mRecord;
	}

	protected DialActionSet dialActionSetForSingleTap() {
		return DialActionSet.dialActionSetForSingleTap();
	}

	protected DialActionSet dialActionSetForLongPress() {
		return DialActionSet.dialActionSetForLongPress();
	}

	protected DialActionSet dialActionSetForDoubleTap() {
		return DialActionSet.dialActionSetForDoubleTap();
	}

	/**
	 * Dial when tapped
	 */
	@Override
	protected void onTap(View v) {
		SoftphoneApplication.sInstance.dial(mContext, getHistoryRecord(v), dialActionSetForSingleTap());
	}

	@Override
	protected void onDoubleTap(View v) {
		SoftphoneApplication.sInstance.dial(mContext, getHistoryRecord(v), dialActionSetForDoubleTap());
	}

	@Override
	protected void onLongPress(View v) {
		SoftphoneApplication.sInstance.dial(mContext, getHistoryRecord(v), dialActionSetForLongPress());
	}

	/**
	 * Context in order to call SoftphoneApplication.dial()
	 */
	protected Context mContext = null;
	protected Call.History.Record mRecord = null;
}

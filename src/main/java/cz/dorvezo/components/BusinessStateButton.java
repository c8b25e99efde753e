/*
 * StateButton subclass whose setState stores the state and sets the background from mTopResources
 * at that index.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;

public class BusinessStateButton extends StateButton {
	public BusinessStateButton(Context context) {
		super(context);
	}

	public BusinessStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BusinessStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
		
	public void setState(int state) {
		mState = state;
		// state must be a valid index into mTopResources.
		setBackgroundResource(mTopResources[mState]);
	}
}

/*
 * A compound button that shows one of several states, each with its own icon and text resource
 * held in two parallel arrays indexed by the state number. The constructors install a single
 * default state. init(int, int[], int[]) replaces both arrays and then selects a starting state,
 * and setState applies the icon and text for any valid index.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;

public class StateButton extends CompoundButton {
	
	public static final int DIALOG_SQUARE_BUTTON=5001;

	int[] mTopResources;
	int[] mTextResources;
	
	int mState;
	private void init()
	{
		mTopResources=new int[1];
		mTopResources[0]=R.drawable.icon;
		mTextResources=new int[1];
		mTextResources[0]=R.string.speaker;
		setState(0);
	}
	
	public StateButton(Context context) {
		super(context);
		init();
	}
	
	public StateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StateButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public int getState()
	{
		return mState;
	}
	
	public void init(int defState, int[] topResources, int[] textResources)
	{
		// Copies are kept, so the caller changing its arrays afterwards does not change the
		// button.
		mTopResources = topResources.clone();
		mTextResources = textResources.clone();
		setState(defState);
	}
	public void setState(int state)
	{
		// The state must be a valid index into both arrays, or the lookups below throw
		// ArrayIndexOutOfBoundsException after mState has already been assigned.
		mState = state;
		
		int res_id = mTopResources[mState];
		// A settings flag decides whether the state icon replaces the whole background or sits
		// above the text as a top compound drawable.
		if(Settings.callSpeakerButtonBackgroundImage) {
			this.setBackgroundResource(mTopResources[mState]);		
		}else{
			this.setCompoundDrawablesWithIntrinsicBounds(0, res_id, 0, 0);
		}
		this.setText(mTextResources[mState]);
	}

}

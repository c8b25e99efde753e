/*
 * Concrete CompoundButton subclass with only the three standard view constructors, so the abstract
 * CompoundButton can be inflated from layouts.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class CallCompoundButton extends CompoundButton{

	public CallCompoundButton(Context context) {
		super(context);
	}
	
	public CallCompoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CallCompoundButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

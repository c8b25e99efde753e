/*
 * A CheckedTextView styled like the other form controls, with the small pixel text size from
 * TextUtil, black text and left gravity, set the same way by both constructors.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckedTextView;

import cz.dorvezo.util.TextUtil;

public class FormCheckedTextView extends CheckedTextView {

	public FormCheckedTextView(Context context) {
		super(context);
		init();
	}
	
	public FormCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(Color.BLACK);
        setGravity(Gravity.LEFT);
	}

}

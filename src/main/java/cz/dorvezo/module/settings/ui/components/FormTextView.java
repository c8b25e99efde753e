/*
 * A settings-form element that only displays text: it is a TextView that also implements
 * FormElementGuiBase, so the form can read and write it like any other field, with the shown text
 * as its value. Every constructor ends in init, which stores the key and applies the shared
 * styling. validatorError never throws, and getPriority builds a new, default ModificationProps on
 * each call.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.util.TextUtil;

/**
 * Class is for plist element, which is simple text display value
 */
public class FormTextView extends TextView implements FormElementGuiBase {
	private String mKey;

	/**
	 * Constructor
	 * @param context
	 */
	public FormTextView(Context context){
		super(context);
		// The plain constructor gives the element an empty key rather than null.
		init("");
	}

	/**
	 * Constructor
	 * @param context
	 * @param tag
	 */
	public FormTextView(Context context, String tag){
		super(context);
		init(tag);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public FormTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		 TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormTextView);
		 // The key comes from the tag attribute of the FormTextView styleable; if the layout omits
		 // it, getString returns null and mKey stays null.
		 String tag = a.getString(R.styleable.FormTextView_tag);
		 a.recycle();
		 init(tag);
	}

	/**
	 * Initializes this element
	 * @param tag tag of element
	 */
	private void init(String tag){
		mKey = tag;
		// The size is given in raw pixels, so TextUtil's value is used as is rather than scaled as
		// sp.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	public void validatorError() throws FormValidatorException {
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public String getValue() {
		// getText returns a CharSequence, so toString turns any styled text into a plain String.
		return getText().toString();
	}

	@Override
	public void setValue(String value) {
		setText(value);
	}

	@Override
	public String getKey() {
		return mKey;
	}

	@Override
	public ModificationProps getPriority() {
		return new ModificationProps();
	}
}

/*
 * An EditText form element bound to a key and a priority taken from its FormElement. Its value is
 * the plain text content. The back key drops focus before the input method handles it. The two
 * framework constructors leave the key and priority null.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.util.TextUtil;

public class FormEditText extends EditText implements FormElementGuiBase {
	
	private String mKey;
    private ModificationProps mProps;

	public FormEditText(Context context) {
		super(context);
	}
	
	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public FormEditText(Context context, String key, FormElement data) {
		super(context);
        mProps = PlistSettingsActivity.getFormPriority(data);
		mKey = key;
		// The visible-password variation, together with the no-suggestions flag, keeps text
		// unmasked and asks keyboards not to offer suggestions or autocorrect.
		setInputType(InputType.TYPE_CLASS_TEXT 	
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD 
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The size is in pixels, from the shared small text size, to match the other form
		// controls.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
	}

	@Override
	public void validatorError() throws FormValidatorException {}

	@Override
	public String getValue() {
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
	public View getView() {
		return this;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Clears focus on back and returns false, so the input method still receives the key and
		// closes the keyboard.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearFocus();
			return false;
		}
		return super.onKeyPreIme(keyCode, event);
	}

    @Override
    public ModificationProps getPriority() {
        return mProps;
    }

}

/*
 * A CheckBox form element that maps its checked state to string values. The short constructor uses
 * "1" and "0" and also accepts "on" as checked. The long one uses the caller's on and off values
 * and compares them exactly. A "Negate" flag from the FormElement inverts the mapping in both
 * directions, so setValue and getValue agree with each other.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;

public class FormCheckBox extends CheckBox implements FormElementGuiBase {

	private String mKey;
	protected String mOffValue;
	protected String mOnValue;
    protected boolean mSimpleBoolean = true;
    protected boolean mNegate;
    private ModificationProps mProps;

    public FormCheckBox(Context context, String key, FormElement data) {
		super(context);
		// The on value is "1" and the off value is "0".
		init(key, data, "1", "0");
	}

	public FormCheckBox(Context context, String key, FormElement data, String onValue, String offValue) {
		super(context);
        mSimpleBoolean = false;
		init(key, data, onValue, offValue);
	}

    private void init(String key, FormElement data, String onValue, String offValue) {
		mKey = key;
    	mOnValue = onValue;
    	mOffValue = offValue;
        // Negate defaults to false when the element does not define it.
        mNegate = data.getBoolean("Negate", false);
        mProps = PlistSettingsActivity.getFormPriority(data);
	}

	@Override
	public void validatorError() throws FormValidatorException {}

	@Override
	public void setValue(String defaultValue) {
        // With no stored value, the box is checked only when the on value is empty, XOR Negate.
        // With the default "1" and no Negate, a null value leaves the box unchecked.
        if(defaultValue == null) {
            setChecked(mOnValue.isEmpty() ^ mNegate);
        } else if(mSimpleBoolean) {
            // Example: "on" with Negate true gives true XOR true = false, so the box is unchecked.
            setChecked((defaultValue.equals("1") || defaultValue.equals("on")) ^ mNegate);
		} else {
			setChecked(defaultValue.equals(mOnValue) ^ mNegate);
		}
	}

	@Override
	public String getValue() {
		// Applies the same XOR as setValue, so the round trip holds. With Negate true,
		// setValue("1") unchecks the box, and getValue then computes false XOR true = true and
		// returns "1".
		return isChecked() ^ mNegate ? mOnValue : mOffValue;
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
    public ModificationProps getPriority() {
        return mProps;
    }
}

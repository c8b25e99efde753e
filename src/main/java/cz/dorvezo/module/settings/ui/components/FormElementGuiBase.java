/*
 * The contract every form widget implements: a key, a string value to read and write, the
 * underlying View, a priority taken from the form element, and a validation hook that may throw
 * FormValidatorException.
 */
package cz.dorvezo.module.settings.ui.components;

import android.view.View;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;

public interface FormElementGuiBase {

	void validatorError() throws FormValidatorException;
	String getValue();
	void setValue(String defaultValue);
	String getKey();
	View getView();
    ModificationProps getPriority();
}

/*
 * Carries the form element that failed validation and its error message in public fields. The
 * message is not passed to Exception, so getMessage() returns null.
 */
package cz.dorvezo.module.settings.account;

import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;

public class FormValidatorException extends Exception {
	private static final long	serialVersionUID	= 3123334491264366980L;
	public FormElementGuiBase	mElement;
	public String				mErrorMessage;

	public FormValidatorException(FormElementGuiBase element, String errorMessage) {
		mElement = element;
		mErrorMessage = errorMessage;
	}
}

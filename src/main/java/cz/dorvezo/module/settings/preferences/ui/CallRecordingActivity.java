/*
 * Call recording preferences with a check on the last-email field. validateAndshowHighlight scans
 * the form's edit texts until it finds the one whose key matches that setting's name. It then
 * checks the entered address, shows an error and a toast if the check fails, and returns the
 * result.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.softphone.SoftphoneApplication;

public class CallRecordingActivity extends PreferencesFormActivity {
	private static boolean isValidEmail(String email) {
		String[] parts = email.trim().split("@");
		if (parts.length != 2
				|| parts[1].contains("..")
				|| parts[1].contains(" ")
				|| parts[0].contains(" ")
				|| parts[1].startsWith("."))
			return false;
		if (parts[1].endsWith("."))
			return false;
		return true;
	}
	
	protected boolean validateAndshowHighlight() {
		for (PlistSettingsActivity.ElementRecord r : mElements) {
			boolean isValid = true;

			if (r.mValueElement == null || !(r.mValueElement instanceof FormEditText))
				continue;

			r.mValueElement.getKey();
			FormEditText edit = (FormEditText) r.mValueElement;

			String key = r.mValueElement.getKey();
			if (key.equalsIgnoreCase(
					SoftphoneApplication.sAppContext.lastEmailAddress.name)) {
				String email = edit.getText().toString();
				// An empty field counts as valid, so the address stays optional.
				if (email.length() != 0 && !isValidEmail(email)) {
					edit.setError(getString(R.string.invalid_email));
					isValid = false;
					Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG).show();
				}
				return isValid;
			}
		}
		return true;
	}
}

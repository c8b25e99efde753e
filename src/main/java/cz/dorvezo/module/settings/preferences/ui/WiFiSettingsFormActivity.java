/*
 * Preferences form that saves and closes exactly as its parent form does.
 */
package cz.dorvezo.module.settings.preferences.ui;

public class WiFiSettingsFormActivity extends PreferencesFormActivity {

	@Override
	protected void saveAndClose() {
		super.saveAndClose();
	}
}

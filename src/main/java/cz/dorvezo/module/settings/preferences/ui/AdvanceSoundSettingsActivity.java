/*
 * Adds a "reset" button to the sound preferences form. It saves each keyed element's default
 * through its convertor, rechecks hotkeys and reloads the form; every other button goes to the
 * parent.
 */
package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.util.KeyValueConvertor;

public class AdvanceSoundSettingsActivity extends PreferencesFormActivity {

	@Override
	protected void onButtonClicked(FormButton but) {
		if (but.getTag().equals("reset")) {
			for (PlistSettingsActivity.ElementRecord r : mElements) {
				if (r.mValueElement != null) {
					KeyValueConvertor kvc = getConvertor(r.mValueElement
							.getKey());
					if (kvc != null)
						kvc.save(kvc.loadDefault());
					checkHotkey(r.mValueElement.getKey());
				}
			}
			// Reloading after every key has been reset makes the controls show the restored
			// defaults.
			reloadValues();
		} else
			super.onButtonClicked(but);
	}
}

/*
 * Preferences form that reads proximity sensor availability before the base onCreate runs.
 * Whenever "rebootStart" is saved, it also copies that boolean into the separate
 * "BOOT_RECEIVER_PREFERENCES" SharedPreferences file.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

public class OtherSettingsFormActivity extends PreferencesFormActivity {

	boolean mCanUseProximity;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the flag is ready while the base class builds the form.
		mCanUseProximity = Util.isProximitySensor();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void saveFormValue(String key, String value, ModificationProps modProps) {
		super.saveFormValue(key, value, modProps);
		if (key.equals("rebootStart")) {
			SharedPreferences prefs = getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			// Reads the value just stored by super.saveFormValue. commit writes it synchronously.
			e.putBoolean("rebootStart", SoftphoneApplication.sAppContext.new Key<Boolean>("rebootStart").get());
			e.commit();
		}
	}

}

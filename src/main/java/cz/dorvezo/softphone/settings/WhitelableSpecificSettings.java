package cz.dorvezo.softphone.settings;

import cz.dorvezo.module.settings.account.ui.CloudphoneAccountFormActivity;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

/**
 * Here you can set different settings for custom app (those who are here (declared) override ones who are already set in
 * main settings class.
 */
public class WhitelableSpecificSettings
{
	/**
	 * Reference to MainActivity class, looked up by {@link Settings#getMainTabActivity()}.
	 */
	public static Class< ? > customMainTabActivity = CloudphoneMainTabActivity.class;

	/**
	 * Initialize settings. This method call is supposed to be placed *after* default Settings initializer.
	 */
	public static void initSettings()
	{
		Settings.whitelabel = true;
		Settings.payedMain = true;
		Settings.dontBuyAlien = true;
		Settings.Addons.Zrtp.addon = false;

		Settings.accountManagement = new BusinessAccountManagement();

		Settings.GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

		Settings.formActivity = CloudphoneAccountFormActivity.class;

	}
}

/*
 * Shows the main preferences form and, when launched with the CreateProvidersActivity extra,
 * immediately opens the SIP accounts screen on top of it. A static flag records whether an
 * instance exists between onCreate and onDestroy, so other code can ask through isCreated.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SipAccountsActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 *	SettingsFormActivity - overview screen of the configuration values of the application
 */
public class SettingsFormActivity extends PreferencesFormActivity {
    private static boolean sCreated = false;

    @Override
    protected void onDestroy() {
        sCreated = false;
        super.onDestroy();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        sCreated = true;

		super.onCreate(savedInstanceState);

        // Open the SIP accounts page right away when requested by the intent
        Intent myIntent = getIntent();
        boolean createProvidersActivity = myIntent.getBooleanExtra("CreateProvidersActivity", false);
        if (createProvidersActivity) {
            // Removing the flag from this activity's intent keeps later reads of getIntent from
            // opening the accounts screen again.
            myIntent.removeExtra("CreateProvidersActivity");

            Intent i = new Intent(this, SipAccountsActivity.class);
            // Singular title when only one account is allowed, plural otherwise.
            i.putExtra("INTENT_EXTRA_TITLE", getString(SoftphoneApplication.sAppContext.maxAccounts.get() == 1 ? R.string.sip_account : R.string.sip_accounts));
            i.putExtra("CreateProvidersActivity", true);
            i.putExtra("ForceEditFirst", myIntent.getStringExtra("ForceEditFirst"));
            startActivity(i);
        }
	}

    public static boolean isCreated() {
        return sCreated;
    }

    @Override
    public void finish() {
        super.finish();
    }
}

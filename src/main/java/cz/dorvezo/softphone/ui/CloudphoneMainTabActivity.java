package cz.dorvezo.softphone.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;

import java.io.File;

public class CloudphoneMainTabActivity extends MainTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!new File(getDir("data", 0), "provisioning.xml").exists()) {
			mFinishing = true;
			super.onCreate(savedInstanceState);
			finish();
			Intent i = new Intent(this, ThemeRequestActivity.class);
			startActivity(i);
		} else {
			super.onCreate(savedInstanceState);
		}		
	}

	/**
	 * Handles intents whose data uses one of the provisioning link schemes.
	 * @param intent the intent to handle
	 * @return true if the intent was a provisioning link and was processed
	 */
	@Override
	protected boolean handleAppSpecificIntent(Intent intent)
	{
		boolean handled = false;
	
		final String PROVLINKC;
		final String PROVLINKCS;
		
		PROVLINKC = getResources().getString(R.string.provlinkc);
		PROVLINKCS = getResources().getString(R.string.provlinkcs);
		
		Uri uri = intent.getData();
		if ( uri != null )
		{
			String scheme = uri.getScheme();
			if ((scheme.equals(PROVLINKC)) || (scheme.equals(PROVLINKCS)))
			{
				CloudphoneAppContext.processLink(uri.toString(),scheme.equals(PROVLINKCS));
				
				showNewAccountDialog = false;	// Don't pop-up New Account Dialog, we are loading an account.
				
				handled = true;
			}
		}
		
		return handled;
	}

}

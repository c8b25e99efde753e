package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.module.settings.ui.CloudphoneEulaWebActivity;

/**
 * Cloudphone EULA management, showing the EULA in a web activity.
 */
public class CloudphoneDefaultEulaManagment extends DefaultEulaManagement {

	@Override
	public Intent getEulaActivityIntent(Context context) {

		Intent intent = new Intent();
		intent.setClass(context, CloudphoneEulaWebActivity.class);

		return intent;
	}
}

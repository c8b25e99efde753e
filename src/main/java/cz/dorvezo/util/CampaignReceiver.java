/*
 * Stores the non-empty "referrer" extra of each received broadcast in private shared preferences
 * under CAMPAIGN_URL, so other code can read it later; a missing or empty referrer leaves any
 * earlier stored value as it was.
 */
package cz.dorvezo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * This class is used to receive INSTALL_REFERRER and save 'referrer' in
 * the SharedPreferences for later consumption
 *
 */
public class CampaignReceiver extends BroadcastReceiver {

	public static final String CAMPAIGN_RECEIVER_PREFERENCES = "CAMPAIGN_RECEIVER_PREFERENCES";
	public static final String CAMPAIGN_URL = "campaign_url";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences(CAMPAIGN_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
		String referrer = intent.getStringExtra("referrer");
		if (!TextUtils.isEmpty(referrer)) {
			// commit() writes synchronously, so the value is saved before onReceive returns.
			prefs.edit().putString(CAMPAIGN_URL, referrer).commit();
		}
	}
}

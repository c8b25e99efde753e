/*
 * Lists the purchasable codec add-ons. Its one button opens CouponDetailsActivity for G729,
 * passing the add-on id, whether it is enabled, and its localized title and description.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.util.SoftphoneActivity;

public class CouponActivity extends SoftphoneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.coupons);

		final Button g729 = (Button) findViewById(R.id.coupons_g729);
		g729.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String addon = Instance.Settings.getAddonId(Addon.G729);
				// These extra keys must match the names CouponDetailsActivity reads with
				// getStringExtra and getBooleanExtra.
				Intent i = new Intent(CouponActivity.this, CouponDetailsActivity.class)
						.putExtra(CouponDetailsActivity.ADDON_ENABLED, Instance.Settings.isAddonEnabled(addon))
						.putExtra("INTENT_EXTRA_TITLE", getString(R.string.g729))
						.putExtra("ADDON_ID", addon)
						.putExtra("DESCRIPTION", getString(R.string.g729_description));
				startActivity(i);
			}
		});

	}

	@Override
	public String getName() {
		return "CouponList";
	}
}

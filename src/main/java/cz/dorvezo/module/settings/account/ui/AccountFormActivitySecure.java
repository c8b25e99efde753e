/*
 * Security pane of the account form, opened for SrtpViewController. It locks the ZRTP spinner at
 * its first entry when the ZRTP addon is off, and checks SDES choices against the account's
 * transport.
 */
package cz.dorvezo.module.settings.account.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.softphone.theme.Assets;

public class AccountFormActivitySecure extends AccountFormActivity {

	/**
	 * Unless transport is "tls" or "tls+sip:", SDES position 1 shows a warning, and position 2
	 * shows an error and resets the spinner to position 0.
	 */
	@Override
	protected void customizePSMultiValueFieldSpecifier(final FormSpinner spinner, ImageView secured) {
		String elName = spinner.getKey();
		if(elName.equals("zrtpOutgoing")
			&& !Instance.Settings.isAddonEnabled(Addon.ZRTP)) {
			spinner.setSelection(0);
			spinner.setEnabled(false);
			secured.setImageDrawable(Assets.Images.locked.asDrawable());
		}

		if(elName.equals("sdesOutgoing"))
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String transport = mAccountXml.getChildValue("transport");
					if(transport == null || (!transport.equals("tls") && !transport.equals("tls+sip:"))){
						switch (position) {
						case 1:
							showDialog(DIALOG_SDES_TRANSPORT_WARNING);
							break;
						case 2:
							showDialog(DIALOG_SDES_TRANSPORT_ERROR);
							spinner.setSelection(0);
							break;
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// not processed
				}
			});
	}
}

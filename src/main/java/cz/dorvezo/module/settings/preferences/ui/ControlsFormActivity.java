/*
 * Controls preferences form. Each checkbox change is saved at once, and toggling the
 * show-contacts-without-number setting flags the contact list for refresh. A custom child pane
 * whose value is GsmInterceptControlsActivity opens that screen with a customize-message title.
 * After the parent saves all values, native outgoing-call integration is updated.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.view.View;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

public class ControlsFormActivity extends PreferencesFormActivity{
	
	@Override
	protected void onCheckboxChanged(String key, boolean isChecked, String value, ModificationProps mi) {	
		if(key.equals(SoftphoneApplication.sAppContext.showContactsWithoutNumber.name)){
			ContactListActivity.sRefreshNeeded = true;
		}
		// The changed value is stored immediately through saveFormValue with its modification
		// props.
		super.saveFormValue(key, value, mi);
	}
	
	protected void addPSCustomChildPaneSpecifierOnClickListener(View control, final String value) {
		if (value != null) {
			control.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					String title = "";
					Class<?> cls = null;
					if (value.equals("GsmInterceptControlsActivity")) {
						title = getString(R.string.customize_message);
						cls = GsmInterceptControlsActivity.class;
					}
					i.putExtra("INTENT_EXTRA_TITLE", title);
					i.setClass(ControlsFormActivity.this, cls);
					startActivity(i);
				}
			});
		}
	}



@Override
	protected void saveFormValues() {
		super.saveFormValues();
		// This runs after the parent save, so the integration update sees the newly stored values.
		SoftphoneApplication.sAppContext.updateNativeOutgoingCallsIntegration();
	}

}

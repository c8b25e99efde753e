/*
 * Treats accounts whose registration XML has import="1" as unsaved. Loading the form marks such an
 * account as changed, and closing without saving removes it from registration.
 */
package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.FormElement;

/**
 * Used in cloudPhone for editing of cloudPhone accounts.
 *
 */
public class CloudphoneAccountFormActivity extends AccountFormActivity {

	@Override
	protected void closeWithoutSaving() {
		// The base close runs first. The account is then deleted only when the attribute is
		// exactly "1"; a null id or an unknown account deletes nothing.
		super.closeWithoutSaving();
		
		if (mAccountId != null) {
			XML account = Instance.Registration.findAccount(mAccountId);
			if (account != null) {
				String imprt = account.getAttribute("import");
				if (imprt != null && imprt.equals("1")) {
					Instance.Registration.deleteAccount(mAccountId);
				}
			}
		}
	};
	
	protected FormElement loadForm() {
		// The id is stored before the parent builds the form, and closeWithoutSaving later uses it
		// for the same account lookup.
		mAccountId = getAccountId();
		if (mAccountId != null) {
			XML account = Instance.Registration.findAccount(mAccountId);
			if (account != null) {
				// Mark imported account as not saved.
				String imprt = account.getAttribute("import");
				if (imprt != null && imprt.equals("1")) {
					setHasChanged(true);
				}
			}
		}
		return super.loadForm();
	};
}

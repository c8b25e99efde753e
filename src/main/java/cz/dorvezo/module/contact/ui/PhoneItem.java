package cz.dorvezo.module.contact.ui;

import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Phone number of a contact as listed by {@link ContactDetailAdapter}.
 */
class PhoneItem {
	public long id;
	public int type;
	public String label;
	public String number;
	public boolean primary;

	PhoneItem(long id, int type, String label, String number, boolean primary) {
		this.id = id;
		this.type = type;
		this.label = label;
		this.number = number;
		this.primary = primary;
	}

	/** The type label shown in the row (the adapter's text view). */
	@Override
	public String toString() {
		return Phone.getTypeLabel(Resources.getSystem(), type, label).toString();
	}
}

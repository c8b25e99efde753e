package cz.dorvezo.module.contact.ui;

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
}

/*
 * Holds only a selected flag, which is false until setSelected changes it.
 */
package cz.dorvezo.module.settings.account.data;

public class OptionsItem {
	private boolean mSelected;

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}
}

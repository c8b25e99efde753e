/*
 * Sorts ringtone items by title with String.compareTo, which is case-sensitive, so "Zeta" sorts
 * before "alpha".
 */
package cz.dorvezo.module.settings.preferences.data;

import java.util.Comparator;

public class RingtoneComparator implements Comparator<RingtoneItem> {

	public RingtoneComparator() {
	}

	@Override
	public int compare(RingtoneItem leftItem, RingtoneItem rightItem) {
		return leftItem.getTitle().compareTo(rightItem.getTitle());
	}

}

package cz.dorvezo.module.contact.ui;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Sections of a sorted cursor taken from the data itself: each run of rows starting with the
 * same (upper-cased, unaccented) letter is a section, "#" for rows starting with anything else.
 * Works with any alphabet and with no cursor.
 */
public class SafeAlphabetIndexer implements SectionIndexer {
	private final int mSortedColumnIndex;
	private final int mSecondarySortedColumnIndex;
	private final List<String> mSections = new ArrayList<String>();
	private final List<Integer> mPositions = new ArrayList<Integer>();	// first position of each section
	private int mCount;

	/**
	 * @param secondarySortedColumnIndex column used where the sorted one is empty, -1 for none
	 */
	public SafeAlphabetIndexer(Cursor cursor, int sortedColumnIndex, int secondarySortedColumnIndex) {
		mSortedColumnIndex = sortedColumnIndex;
		mSecondarySortedColumnIndex = secondarySortedColumnIndex;
		setCursor(cursor);
	}

	public void setCursor(Cursor cursor) {
		mSections.clear();
		mPositions.clear();
		mCount = cursor == null ? 0 : cursor.getCount();
		if (mCount == 0)
			return;
		int saved = cursor.getPosition();
		for (int position = 0; cursor.moveToPosition(position); position++) {
			String key = cursor.getString(mSortedColumnIndex);
			if (TextUtils.isEmpty(key) && mSecondarySortedColumnIndex >= 0)
				key = cursor.getString(mSecondarySortedColumnIndex);
			// accented letters go with their base letter, as the collation sorts them
			char c = TextUtils.isEmpty(key) ? '#' : Character.toUpperCase(Normalizer.normalize(key, Normalizer.Form.NFD).charAt(0));
			String section = Character.isLetter(c) ? String.valueOf(c) : "#";
			if (mSections.isEmpty() || !section.equals(mSections.get(mSections.size() - 1))) {
				mSections.add(section);
				mPositions.add(position);
			}
		}
		cursor.moveToPosition(saved);
	}

	@Override
	public Object[] getSections() {
		return mSections.toArray();
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || mSections.isEmpty())
			return 0;
		return section < mPositions.size() ? mPositions.get(section) : mCount;
	}

	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		while (section + 1 < mPositions.size() && mPositions.get(section + 1) <= position)
			section++;
		return section;
	}
}

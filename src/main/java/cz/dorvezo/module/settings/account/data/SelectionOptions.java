/*
 * Tracks a list of option items and which of them are selected, in either single or multiple
 * selection mode. In single mode currentOption holds the index of the one selected item, and
 * selecting another index clears the previous item's flag. In multiple mode every item keeps its
 * own flag, and currentOption only records the last position selected. The value -1 means nothing
 * has been selected yet. Items are always added unselected.
 */
package cz.dorvezo.module.settings.account.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectionOptions {
	private List<OptionsItem>	mOptions;
	private boolean				isMultipleSelection;
	private int						currentOption;

	public SelectionOptions(boolean isMultipleSelection_) {
		mOptions = new ArrayList<OptionsItem>();
		isMultipleSelection = isMultipleSelection_;
		currentOption = -1;
	}

	public SelectionOptions(List<OptionsItem> options_, boolean isMultipleSelection_) {
		mOptions = options_;
		isMultipleSelection = isMultipleSelection_;
		currentOption = -1;
	}

	public void add(OptionsItem option_) {
		option_.setSelected(false);
		mOptions.add(option_);
	}

	public void add(int location_, OptionsItem option_) {
		option_.setSelected(false);
		mOptions.add(location_, option_);
	}

	/**
	 * mOptions.get throws IndexOutOfBoundsException for a bad position; null is returned only when
	 * the list itself is null.
	 */
	public OptionsItem getOption(int possition_) throws IndexOutOfBoundsException {
		OptionsItem optionItem = null;
		if (mOptions != null) {
			optionItem = mOptions.get(possition_);
		}

		return optionItem;
	}

	public List<OptionsItem> getOptions() {
		return mOptions;
	}

	/**
	 * Multiple mode collects every flagged item; single mode returns at most the item at
	 * currentOption.
	 */
	public List<OptionsItem> getOptionsSelected() {
		OptionsItem optionsItem;
		List<OptionsItem> result = new ArrayList<OptionsItem>();
		if (isMultipleSelection) {
			for (Iterator<OptionsItem> iter = mOptions.iterator(); iter.hasNext();) {
				optionsItem = iter.next();
				if (optionsItem.isSelected()) {
					result.add(optionsItem);
				}
			}
		} else {
			if (currentOption != -1) {
				result.add(mOptions.get(currentOption));
			}
		}
		return result;
	}

	public void remove(OptionsItem item_) {
		mOptions.remove(item_);
	}

	public void setSelected(int position_) throws Exception {
		if (position_ > mOptions.size()) {
			throw new IndexOutOfBoundsException();
		}

		if (mOptions == null) {
			throw new NullPointerException();
		}

		// Multiple mode only sets flags and never clears other items.
		if (isMultipleSelection) {
			mOptions.get(position_).setSelected(true);
			currentOption = position_;
		} else {
			// Single mode example: with currentOption 1, selecting 3 clears item 1, sets item 3
			// and stores 3. Reselecting 1 leaves item 1 set.
			if (currentOption != -1) {
				if (currentOption != position_) {
					mOptions.get(currentOption).setSelected(false);
				}
			}

			mOptions.get(position_).setSelected(true);
			currentOption = position_;

		}

	}

}

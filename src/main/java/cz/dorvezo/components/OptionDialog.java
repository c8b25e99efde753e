/*
 * Wraps an Android AlertDialog that lists options, each shown through its toString(), and reports
 * the user's choice to a listener. The constructor stores the options and mode, then builds the
 * dialog once through the overridable create(). Subclasses overriding create() can read mOptions,
 * mListener and isMultipleSelection because init assigns them before calling it. In single mode a
 * tap reports the tapped option and dismisses; in multiple mode check events feed select/deselect,
 * which maintain mOptionsSelected, and the OK button hands that list over.
 */
package cz.dorvezo.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class OptionDialog<T> {

	public interface OnOptionSelectedListener<T> {

		public void onSingleOptionSelected(T option);

		public void onMultiOptionSelected(List<T> options);
	}

	protected List<T> mOptions;
	protected List<T> mOptionsSelected;
	protected OnOptionSelectedListener<T> mListener;
	protected AlertDialog mDialog;
	protected boolean isMultipleSelection;

	public OptionDialog(Context context, boolean multipleSelection, String title,
	                    List<T> options, OnOptionSelectedListener<T> listener) {
		init(context, multipleSelection, title, options, listener);
	}

	private void init(Context context, boolean multipleSelection, String title,
	                  List<T> options, OnOptionSelectedListener<T> listener) {
		isMultipleSelection = multipleSelection;
		// A null option list becomes an empty one so create() can size its item array without a
		// check; a non-null list is kept by reference.
		if (options == null)
			mOptions = new ArrayList<T>();
		else
			mOptions = options;
		// The selection list exists only in multiple mode; single mode reports the tapped item
		// directly, so it stays null there.
		if (multipleSelection)
			mOptionsSelected = new ArrayList<T>();
		else
			mOptionsSelected = null;
		mListener = listener;
		// create must run after the fields above are set, since it reads mOptions and
		// isMultipleSelection; overriding classes depend on this order as well.
		mDialog = create(context);
		mDialog.setTitle(title);
	}

	public T getOptions(int possition) throws IndexOutOfBoundsException {
		return mOptions != null ? mOptions.get(possition) : null;
	}

	public List<T> getOptions() {
		return mOptions;
	}

	protected void select(int position) throws Exception {
		if (position > mOptions.size())
			throw new IndexOutOfBoundsException();
		if (mOptions == null)
			throw new NullPointerException();

		// In single mode nothing is recorded, because the selection list only feeds the OK button.
		if (isMultipleSelection) {
			mOptionsSelected.add(mOptions.get(position));
		}
	}

	protected void deselect(int position) throws Exception {
		if (position > mOptions.size())
			throw new IndexOutOfBoundsException();
		if (mOptions == null)
			throw new NullPointerException();
		if (isMultipleSelection) {
			// remove drops the first element equal to the option, so with two equal options
			// unchecking either one removes one occurrence.
			mOptionsSelected.remove(mOptions.get(position));
		}
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	public void setMessage(CharSequence message) {
		mDialog.setMessage(message);
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	protected AlertDialog create(Context context) {

		int count = mOptions.size();

		String[] optionItems = new String[count];

		for (int i = 0; i < count; i++)
			optionItems[i] = mOptions.get(i).toString();

		final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (isMultipleSelection) {
			// Passing null as the checked array starts every box unchecked, matching the empty
			// mOptionsSelected.
			builder.setMultiChoiceItems(optionItems, null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						try {
							select(which);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							deselect(which);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						// The listener gets the live selection list in the order boxes were
						// checked; checking item 2 then item 0 yields [item 2, item 0].
						mListener.onMultiOptionSelected(mOptionsSelected);
					}
					dialog.dismiss();
				}
			});
		} else {
			builder.setItems(optionItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onSingleOptionSelected(mOptions.get(which));
					}
					dialog.dismiss();
				}
			});
		}
		return builder.create();
	}

	public void show() {
		mDialog.show();
	}
}

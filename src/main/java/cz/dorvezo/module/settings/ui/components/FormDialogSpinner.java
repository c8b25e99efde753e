/*
 * A Spinner that, when clicked, shows an AlertDialog with a single-choice list in place of the
 * usual dropdown. The list is rebuilt from the spinner's current adapter items each time. Item
 * clicks, OK, the back key and dismissal are all reported to an optional Observer. The spinner
 * does not change its own selection; the observer must do it. mDialog refers to the dialog only
 * from performClick until it is dismissed.
 */
package cz.dorvezo.module.settings.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;

public class FormDialogSpinner<I> extends Spinner implements DialogInterface.OnClickListener,
            DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {
	
	private AlertDialog mDialog;
	private Observer mObserver;

	public FormDialogSpinner(Context context) {
		super(context);
	}

	public FormDialogSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FormDialogSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setObserver(Observer o) {
		mObserver = o;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key closes the dialog only when Settings.ignoreBackKeyInForm is false, and only
        // on the first press, not on auto-repeats. It is reported as an OK press, and returning
        // true consumes it.
        if (!Settings.ignoreBackKeyInForm &&
	        (keyCode == KeyEvent.KEYCODE_BACK) &&
	        (event.getRepeatCount() == 0)) {
			mDialog.dismiss();
			if (mObserver != null) {
				mObserver.onDialogOkButtonPressed();
			}
			return true;
		}
		return false;
	}

	protected AlertDialog createDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(getPrompt());
		// Cancel has no listener; it just closes the dialog, and onDismiss still runs.
		b.setNegativeButton(android.R.string.cancel, null);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mObserver != null) {
                    mObserver.onDialogOkButtonPressed();
                }
            }
        });
		ArrayList<I> mItems = new ArrayList<I>();
		
		for(int i = 0; i< getAdapter().getCount(); i++) {
			mItems.add((I) getAdapter().getItem(i));
		}
		final ArrayAdapter<I> adapter = new ArrayAdapter<I>(
                getContext(), R.layout.spinner_item, mItems);
		// Preselects the spinner's current position. Choosing an item does not close the dialog;
		// only OK, Cancel or back do.
		b.setSingleChoiceItems(adapter, getSelectedItemPosition(), this);
		AlertDialog dlg = b.create();
		dlg.setOnDismissListener(this);
		dlg.setOnKeyListener(this);
		return dlg;
	}

	/**
	 * which is the tapped item's index in the dialog list; it is forwarded as is, and the
	 * spinner's own selection is left unchanged.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (mObserver != null) {
			mObserver.onDialogSpinnerItemClicked(this, which);
		}
	}

	public boolean performClick() {
		mDialog = createDialog();
		if (mDialog == null) {
			// createDialog is protected; a subclass that returns null gets the normal Spinner
			// click behaviour.
			return super.performClick();
		} else {
			mDialog.show();
			// Runs after show, because the dialog's buttons exist only once it is shown.
			TextUtil.updateTextSizeButton(mDialog);
			return true;
		}
	}

	public void onDismiss(DialogInterface dialog) {
		if (mObserver != null) {
			mObserver.onDialogSpinnerDismissed(this);
		}
		mDialog = null;
	}

	public interface Observer {
		void onDialogSpinnerItemClicked(FormDialogSpinner<?> spinner, int which);
		void onDialogSpinnerDismissed(FormDialogSpinner<?> spinner);
		void onDialogOkButtonPressed();
	}
}

/*
 * Turns the option dialog into a two-button choice: the first option becomes the positive button
 * and the second, if present, the negative one; further options get no button. show starts a
 * four-second countdown that rewrites the message each second and, if the dialog is still showing
 * at the end, reports the first option to the listener and dismisses it. Multiple-selection mode
 * has no effect, since this create ignores it.
 */
package cz.dorvezo.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.CountDownTimer;

import cz.dorvezo.gui.softphone.R;

import java.util.List;

/**
 * This class display the question about which account to use in the call
 * but automatically selects the default account after 4s
 *
 */
public class SelectAccountOverrideDialog<T> extends OptionDialog<T> {

	public SelectAccountOverrideDialog(Context context, boolean isMultipleSelection,
	                                   String title, List<T> options, OnOptionSelectedListener<T> listener) {
		super(context, isMultipleSelection, title, options, listener);
	}

	@Override
	protected AlertDialog create(Context context) {

		int count = mOptions.size();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // An empty message gives the dialog a message area that the countdown can fill later
        // through setMessage.
        builder.setMessage("");

		if (count > 0) {
			// Each button reports its own fixed option, ignoring the which argument.
			builder.setPositiveButton(mOptions.get(0).toString(), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onSingleOptionSelected(mOptions.get(0));
					}
					dialog.dismiss();
				}
			});
		}

		if (count > 1) {
			builder.setNegativeButton(mOptions.get(1).toString(), new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.onSingleOptionSelected(mOptions.get(1));
					}
					dialog.dismiss();
				}
			});
		}

		return builder.create();
	}

    /** 
     * Special show method that automatically select option and 
     * close the dialog after 4 seconds
     */
	@Override
	public void show() {
		super.show();


		// Ticks every second for four seconds; once a button has closed the dialog, the next tick
		// cancels the timer so no automatic choice follows.
		new CountDownTimer(4000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mDialog.isShowing()) 
					mDialog.setMessage(getMessage(millisUntilFinished));
				else 
					cancel();
			}
            
            private String getMessage(long millisUntilFinished) {
            	Resources res = mDialog.getContext().getResources();
            
				// Remaining seconds are truncated, so 3999 ms shows 3; the text joins three
				// resource strings around the first option's name and the seconds.
				return String.format(res.getString(R.string.will_dial_with)+" \"%s\" "+res.getString(R.string.in)+" %s "+res.getString(R.string.seconds), mOptions.get(0).toString(), String.valueOf(millisUntilFinished / 1000));
            }

			@Override
			public void onFinish() {
				// The isShowing check prevents a second report when the user picked a button after
				// the last tick.
				if (mDialog.isShowing()) {
                    mDialog.setMessage(getMessage(0));
					if (mListener != null) {
						mListener.onSingleOptionSelected(mOptions.get(0));
					}
					mDialog.dismiss();
				}
			}
		}.start();
	}
}

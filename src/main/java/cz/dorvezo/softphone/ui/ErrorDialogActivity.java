package cz.dorvezo.softphone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.dorvezo.gui.softphone.R;

/**
 * Small activity used to show an error dialog that will terminate the application when
 * "OK" is clicked.
 */
public class ErrorDialogActivity extends Activity {

	/**
	 * Intent extra holding the string resource id of the message to show
	 */
	public static final String MESSAGE = "cz.dorvezo.util.ErrorDialogActivity.MESSAGE";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getIntent().getIntExtra(MESSAGE,0))
				.setTitle(R.string.loading_error_title)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						throw new Terminator();
					}
				})
				.create()
				.show();
	}
	
	/**
	 * Exception that we throw to terminate the application once the error dialog is confirmed
	 */
	public static class Terminator extends RuntimeException {
		private static final long serialVersionUID = 1L;		
	}
}

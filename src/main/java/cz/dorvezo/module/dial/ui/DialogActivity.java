package cz.dorvezo.module.dial.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.gui.softphone.R;

/**
 * Shows one dialog over whatever is on screen and closes with it. Extra "dialog": 2 = a Google Voice call is
 * being started, 3 = an error with the extras "title" and "message".
 */
public class DialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (intent.getIntExtra("dialog", 0) == 2)
			builder.setTitle(R.string.google_voice).setMessage(R.string.starting_google_voice_call);
		else
			builder.setTitle(intent.getStringExtra("title")).setMessage(intent.getStringExtra("message"));
		builder.setPositiveButton(R.string.ok, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
}

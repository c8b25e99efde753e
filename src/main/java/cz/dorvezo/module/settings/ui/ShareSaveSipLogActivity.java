/*
 * Lets the user either post the SIP log text with a typed description to Settings.SIP_LOG_URL, or
 * write it to a file; the "action_state" intent extra picks 2 for send and 4 for save. Each path
 * is a chain of managed dialogs: an input dialog, then a background HTTP POST or a direct file
 * write, then a result dialog that finishes the activity when dismissed. Cancelling an input
 * dialog also finishes the activity. The log text is read from the last running SipLogActivity at
 * the moment it is needed.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.RunningActivities;
import cz.dorvezo.softphone.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareSaveSipLogActivity extends Activity {

	/**
	 * Its EditText becomes the send dialog's view. The positive button dismisses the dialog and
	 * posts the typed description.
	 */
	public class SendLogListener implements DialogInterface.OnClickListener {

		public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			postSipLog(edit.getText().toString());
		}
	}

	public class SaveListener implements DialogInterface.OnClickListener {

		public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

		/**
		 * The file name field is prefilled with sip.txt at the root of external storage.
		 */
		SaveListener() {
			edit.setText(Environment.getExternalStorageDirectory().getPath() + "/sip.txt");
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The chosen name is kept in a field so the done and error dialogs can put it into
			// their messages.
			mFilename = edit.getText().toString();
			try {
				File file = new File(mFilename);
				// createNewFile leaves an existing file in place, and FileOutputStream then
				// truncates it, so an existing file gets overwritten.
				file.createNewFile();
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(getFullText().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				showDialog(SAVE_DONE_DIALOG);
			} catch (Exception e) {
				e.printStackTrace();
				showDialog(SAVE_ERROR_DIALOG);
			}
		}
	}

	private static final Log.Tag TAG = new Log.Tag(ShareSaveSipLogActivity.class);

	private static final int SEND_DIALOG = 1;
	private static final int SAVE_DIALOG = 2;
	private static final int POST_OK_DIALOG = 3;
	private static final int POST_ERROR_DIALOG = 4;
	private static final int SAVE_DONE_DIALOG = 7;
	private static final int SAVE_ERROR_DIALOG = 8;

	private String mFilename;

	/**
	 * Result dialogs use this listener, so closing one, including by its OK button, finishes the
	 * activity.
	 */
	DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}

	};

	DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}

	};

	DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}

	};

	/**
	 * This needs a SipLogActivity to be registered in RunningActivities; the text is always taken
	 * from the most recent one.
	 */
	private String getFullText() {
		SipLogActivity activity = (SipLogActivity) RunningActivities.instance().getLast(SipLogActivity.class);
		return activity.getFullText();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// choose what we are doing - from caller
		if (getIntent().getIntExtra("action_state", 0) == 2) {
			// Without the extra the value defaults to 0, so neither dialog appears and the
			// activity stays open.
			showDialog(SEND_DIALOG);
		} else if (getIntent().getIntExtra("action_state", 0) == 4) {
			showDialog(SAVE_DIALOG);
		}
	}

	public void postSipLog(String description) {
		ShareLogTask t = new ShareLogTask();
		// The body is the description, a dashed separator line, then the log. For example, "no
		// audio" becomes "no audio", newline, dashes, newline, then the log text.
		t.execute(description + "\n------------------------------------------------------------\n" + getFullText());
	}

	/**
	 * As a managed dialog, each id is built once and then cached. The file name is therefore
	 * formatted into the message when the dialog is first created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SEND_DIALOG:
			final SendLogListener listener = new SendLogListener();
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.description)
					.setMessage(R.string.please_enter_description)
					.setPositiveButton(getResources().getString(R.string.send), listener)
					.setNegativeButton(getResources().getString(R.string.cancel), mOnClickListener)
					.setView(listener.edit)
					.setOnCancelListener(mCancelListener).create();
			break;
		case SAVE_DIALOG:
			final SaveListener listener2 = new SaveListener();
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.save)
					.setMessage(R.string.please_enter_filename)
					.setPositiveButton(getResources().getString(R.string.save), listener2)
					.setNegativeButton(getResources().getString(R.string.cancel), mOnClickListener)
					.setView(listener2.edit)
					.setOnCancelListener(mCancelListener).create();
			break;
		case POST_OK_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.post_log_success_title)
					.setMessage(R.string.post_log_success)
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.create();

			dialog.setOnDismissListener(mDismissListener);
			break;
		case POST_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.post_log_failed_title)
					.setMessage(R.string.post_log_failed)
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.create();

			dialog.setOnDismissListener(mDismissListener);
			break;
		case SAVE_DONE_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.saved)
					.setMessage(String.format(getString(R.string.save_log_done), mFilename))
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.create();

			dialog.setOnDismissListener(mDismissListener);
			break;
		case SAVE_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(String.format(getString(R.string.save_log_error), mFilename))
					.setPositiveButton(getResources().getString(R.string.ok), null)
					.create();

			dialog.setOnDismissListener(mDismissListener);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Steps run in order: onPreExecute on the UI thread shows a non-cancelable spinner,
	 * doInBackground posts off the UI thread, and onPostExecute hides the spinner and shows the
	 * result dialog.
	 */
	private class ShareLogTask extends AsyncTask<String, Void, Boolean> {
		private String userAgent;
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			// The user agent is read before the background step starts and kept in a field that
			// doInBackground later uses.
			userAgent = SoftphoneApplication.sAppContext.userAgent.get();
			mDialog = new ProgressDialog(ShareSaveSipLogActivity.this);
			mDialog.setMessage(getString(R.string.post_log_sending));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			showDialog(result ? POST_OK_DIALOG : POST_ERROR_DIALOG);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				URL url = new URL(Settings.SIP_LOG_URL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				try {
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "text/plain");
					conn.setRequestProperty("User-Agent", userAgent);
					conn.setDoOutput(true);
					conn.setInstanceFollowRedirects(true);
					// Fixed-length streaming needs the exact byte count, not the character count;
					// with multibyte characters the two differ.
					byte[] bytes = params[0].getBytes();
					conn.setFixedLengthStreamingMode(bytes.length);
					OutputStream out = conn.getOutputStream();
					out.write(bytes);

					// Reading the response code completes the request. Only exactly 200 counts as
					// success, so other 2xx codes show the failure dialog.
					int responseCode = conn.getResponseCode();
					Log.info(TAG, "Post result: %d", responseCode);
					if (responseCode == 200) {
						return true;
					}
					return false;
				} finally {
					// The connection is released whether the post succeeds, fails or throws.
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}

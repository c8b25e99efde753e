/*
 * Shows the EULA page from the app's configured URL in a WebView under a loading dialog, and
 * records the user's choice in the shared app context. The result starts as RESULT_CANCELED, so
 * leaving without a button keeps it. Agree stores true and returns RESULT_OK. Decline stores
 * false, returns result code 5 and calls ResetActivity.reset(), and Back also calls
 * ResetActivity.reset(). The progress dialog is shared state: the page-finished callback, its
 * cancel listener and onDestroy each dismiss it.
 */
package cz.dorvezo.module.settings.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.ui.ResetActivity;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class CloudphoneEulaWebActivity extends SoftphoneActivity {
	public static final String EULA = "EULA";
	public static final String ACCEPT = "ACCEPT";

	private ProgressDialog mProgressDialog = null;
	private AsyncTask<Void, Void, Void> mTask = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else so every exit that does not go through a button reports
		// cancellation to the caller.
		setResult(RESULT_CANCELED);
		// Must run before setContentView; requesting a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.eula_web);

		setAssetsToButtonSelector(); 
		
		WebView wv = (WebView) findViewById(R.id.eula_web_web);
		wv.getSettings().setJavaScriptEnabled(true);

		// Indeterminate and cancelable; the cancel listener given here is replaced further down.
		mProgressDialog = ProgressDialog.show(this, null,
				getString(R.string.loading), true, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				});
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Dismissal is posted 100 ms after the page finishes; the field is nulled so
				// onDestroy and any later callback skip it.
				AndroidUtil.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}
				}, 100);
			}
		});

		wv.loadUrl(SoftphoneApplication.sAppContext.eulaUrl.get());

		final Button agree = (Button) findViewById(R.id.eula_agree);
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoftphoneApplication.sAppContext.eulaAgreed.set(true);
				setResult(RESULT_OK);
				finish();
			}
		});

		final Button decline = (Button) findViewById(R.id.eula_decline);
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 5 is distinct from RESULT_OK and RESULT_CANCELED, so the caller can tell a
				// decline apart from a plain cancel.
				setResult(5);
				SoftphoneApplication.sAppContext.eulaAgreed.set(false);
				ResetActivity.reset();
				finish();
			}
		});

		mProgressDialog.setCancelable(true);
		// Replaces the listener given to ProgressDialog.show, so cancelling the loading dialog now
		// only closes it and leaves the EULA page open instead of finishing.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mProgressDialog.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity window when the activity is
		// destroyed before the page finishes.
		if (mTask != null)
			mTask.cancel(true);

		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		
		super.onDestroy();
	}
	
	private void setAssetsToButtonSelector(){
		Button quitButton = (Button)findViewById(R.id.eula_decline);
		Button agreeButton = (Button)findViewById(R.id.eula_agree);
		
		String normalButtonPath = "asset:cloudphone_design/button_green.9.png";
		String pressedButtonPath = "asset:cloudphone_design/button_green_pressed.9.png";
		
		URL normalButtonUrl = new URL(normalButtonPath);
		URL pressedButtonUrl = new URL(pressedButtonPath);
		Theme.Bitmap normalButtonBitmap = new Theme.Bitmap(normalButtonUrl);
		Theme.Bitmap pressedButtonBitmap = new Theme.Bitmap(pressedButtonUrl);
		// One selector is built from the pressed and normal nine-patch assets and is loaded
		// separately for each of the two buttons.
		Theme.StatefulBitmap buttonStatefulBitmap = new Theme.StatefulBitmap(pressedButtonBitmap, normalButtonBitmap);
		
		Util.setBackgroundDrawable(quitButton, buttonStatefulBitmap.load());
		Util.setBackgroundDrawable(agreeButton, buttonStatefulBitmap.load());

	}
	
	@Override
	public void onBackPressed() {
		// The default back handling already finishes the activity; the result stays
		// RESULT_CANCELED from onCreate.
		super.onBackPressed();
		ResetActivity.reset();
		finish();
	}

	@Override
	public String getName() {
		return "Cloudphone Eula";
	}
}

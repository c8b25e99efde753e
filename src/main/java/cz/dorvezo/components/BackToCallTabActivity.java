/*
 * Tab-host activity with the same back-to-call behaviour as the list variant, but it keeps a list
 * of such views so several can be registered, and it forwards its lifecycle to the
 * SoftphoneActivity create, resume, pause, stop and destroy helpers. A flag set by
 * notifyLanguageChanged makes the next onResume recreate the activity and then pass the cleared
 * flag to the application's running activities. A subclass that sets mFinishing before calling
 * onCreate skips the create and destroy helpers and the list setup and clearing.
 */
package cz.dorvezo.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BackToCallTabActivity extends TabActivity implements View.OnClickListener, Softphone.CallRepositoryListener {
	/**
	 * Every registered view gets the same visibility and label on each repository change.
	 */
	private List<View>      mBackToCallViews;
	/**
	 * When true, onCreate and onDestroy skip SoftphoneActivity handling and the list setup or
	 * clearing.
	 */
	protected boolean       mFinishing = false;
	private boolean         mLanguageChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// mFinishing skips initialization of this instance
		super.onCreate(savedInstanceState);
		if (!mFinishing){
			SoftphoneActivity.handleCreate(this);
			// The list is created only once per instance, so views added earlier are kept.
			if (mBackToCallViews == null) { 
				mBackToCallViews = new ArrayList<View>();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, so the same view can be added more than once; each entry then
		// just receives the same update.
		addBackToCallView(findViewById(R.id.back_to_call));
	}

	public void addBackToCallView(View view) {
		// Null is ignored, so layouts without a back_to_call view are accepted.
		if (view != null) {
			mBackToCallViews.add(view);
		    view.setOnClickListener(this);
		}
	}
	/**
	 * In case of language change is need to recreate activities that is running now.
	 */
	public void notifyLanguageChanged(boolean isChange){
		mLanguageChanged = isChange;
	}
	@Override
	protected void onResume() {
		if (mLanguageChanged){
			// recreate the activity to draw it out with the new language
			try {
				// recreate() exists only from API level 11, so on older versions the activity is
				// not recreated here.
				if (Build.VERSION.SDK_INT > 10){
					recreate();
				}
			} catch (RuntimeException e){
				
			}
			// The flag is cleared before passing it on, so the running activities receive false.
			mLanguageChanged = false;
			SoftphoneApplication.sInstance.mRunningActivities.notifyLanguageChanged(mLanguageChanged);
		}
		super.onResume();
		SoftphoneActivity.handleResume(this);
		// The current count is applied before registering, so the views match the repository
		// without waiting for an event.
		onCallRepositoryChanged(Instance.Calls.getNonTerminalCallCount());
		Softphone.setCallRepositoryListener(this);
	}

	@Override
	protected void onPause() {
		// The listener is removed before the helpers and the superclass pause run.
		Softphone.setCallRepositoryListener(null);
		SoftphoneActivity.handlePause(this);
		super.onPause();
	}


	@Override
	protected void onStop() {
		SoftphoneActivity.handleStop(this);
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back_to_call) {
			Util.cancelAllTransfers();
			Intent intent = new Intent(this, Settings.callActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

	@Override
	public void onCallRepositoryChanged(int count) {
		// Zero calls hides every registered view with GONE.
		int           vis = count > 0 ? View.VISIBLE : View.GONE;
		boolean isTransfering = (Util.getFirstCallBeeingTransfered() != null);
		// Forwarding is checked only when no transfer is in progress, so a transfer label takes
		// precedence.
		boolean isForwarding  = (!isTransfering && (Util.getFirstCallBeeingForwarded() != null));
		for (View v : mBackToCallViews) {
			try {
			    TextView tv= (TextView)v;
			    if (isTransfering) {
			    	tv.setText(R.string.cancel_transfer);
			    } else {
			    	if (isForwarding) {
			    		tv.setText(R.string.cancel_forward);
			    	} else {
					    tv.setText(R.string.back_to_call);
			    	}
			    }
			}
			catch (ClassCastException e) {
				// the view is not a TextView; its text is left unchanged
			}
			// Visibility is set even for views that are not TextViews.
			v.setVisibility(vis);
		}
	}

	@Override
	protected void onDestroy() {
		if (!mFinishing){
			// Dropping the list releases the views this instance held.
			mBackToCallViews = null;
			SoftphoneActivity.handleDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			// Alert dialogs get their button text size updated each time they are prepared for
			// showing.
			TextUtil.updateTextSizeButton((AlertDialog)dialog);
		}
	}
}

/*
 * List-screen counterpart of SoftphoneActivity, built on ListActivity. It reuses
 * SoftphoneActivity's static handle* methods and sApi, so list screens report the same lifecycle
 * steps to the running-activity registry. mAlive and mActive follow onCreate/onDestroy and
 * onResume/onPause, a pending language change recreates the screen on resume, and back key long
 * presses go to onBackLongPressed. It has no result listeners or view helpers, and screen tracking
 * runs only while sSuppressScreenAppearTracking is false.
 */
package cz.dorvezo.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

public abstract class SoftphoneListActivity extends ListActivity implements SoftphoneActivityInterface {

    public static final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();
    public static final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();
    public static final int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
    public static final int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
    public static final int TEXT_LARGE_SIZE = TextUtil.getLargeSize();

    /**
     * When set, screen appear/disappear tracking is skipped.
     */
	public static boolean sSuppressScreenAppearTracking = true;

    /**
     * Protected, unlike in SoftphoneActivity, so list subclasses can set them directly.
     */
    protected boolean mActive = false;
    protected boolean mAlive = false;
    private boolean mLanguageChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike SoftphoneActivity, the activity is pushed onto the registry before handleCreate,
        // so it is registered before SoftphoneApplication.start runs.
        SoftphoneApplication.sInstance.mRunningActivities.push(this);
        SoftphoneActivity.handleCreate(this);  
        mAlive = true;
    }

    public void notifyLanguageChanged(boolean isLanguageChanged){
    	mLanguageChanged = isLanguageChanged;
    }
    @Override
    protected void onResume() {
    	if (mLanguageChanged) { // language was changed so we have to recreate this activity
    		// Recreates only on API 11 and above. The flag is then cleared, so the registry is
    		// always told false.
    		SoftphoneActivity.sApi.recreate(this);
    		mLanguageChanged = false;
    		SoftphoneApplication.sInstance.mRunningActivities.notifyLanguageChanged(mLanguageChanged);
    	}
        super.onResume();
        SoftphoneActivity.handleResume(this);
        mActive = true;
    }

    @Override
    protected void onPause() {
        mActive = false;
        SoftphoneActivity.handlePause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAlive = false;
        SoftphoneActivity.handleDestroy(this);
        SoftphoneApplication.sInstance.mRunningActivities.remove(this);
        super.onDestroy();
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Same button text adjustment for AlertDialogs as in SoftphoneActivity.
		if (dialog instanceof AlertDialog) {
			TextUtil.updateTextSizeButton((AlertDialog) dialog);
		}
	}
    
    @Override
    protected void onStart() {
        super.onStart();
        // The static flag starts true, so list screens send no appear or disappear events until
        // some code clears it. One flag is shared by all list screens.
        if (SoftphoneApplication.sAppContext != null && !sSuppressScreenAppearTracking)
        {
            Tracking tracking = SoftphoneApplication.sAppContext.tracking();
            if (tracking != null) tracking.trackScreenAppear(getName());
        }
    }
    
    @Override
    protected void onStop() {
        // Lifecycle reporting runs whatever the tracking flag says; only the tracker calls depend
        // on it.
        SoftphoneActivity.handleStop(this);
        if (SoftphoneApplication.sAppContext != null && !sSuppressScreenAppearTracking)
        {
            Tracking tracking = SoftphoneApplication.sAppContext.tracking();
            if (tracking != null) tracking.trackScreenDisappear(getName());
        }
        super.onStop();
    }
	public boolean isAlive() {
		return mAlive;
	}


	public boolean isActive() {		
		return mActive;
	}
	
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean res;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// This will cause a callback from either  onKeyLongPress or onKeyUp. Even if
			// the user keeps the button pressed long enough. We do not handle the full
			// press in this activity, but we trigger the check
			event.startTracking();
			// Consuming the down event while tracking it lets the back press arrive later as
			// onKeyLongPress.
			res = true;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
	
	/**
	 * Called on a long press of the back key. Derived classes can return true
	 * to consume the event; the default lets the normal handling proceed.
	 */
	protected boolean onBackLongPressed() {
		return false;
	}
	
	@Override
	public boolean onKeyLongPress (int keyCode, KeyEvent event) {
		// A long press goes to onBackLongPressed only for the back key; when it returns false, the
		// framework handles the press.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && onBackLongPressed() ) return true;
		return super.onKeyLongPress(keyCode, event);
	}
    
	protected void maybeExitApp() {
        // Asks for confirmation only when confirmExit is set. Confirming, or skipping the dialog,
        // terminates the application and finishes the registered activities.
        if (SoftphoneApplication.sAppContext.confirmExit.get()) {
            AlertDialog dialog = Util.createAlertDialog(this,
                    R.string.really_exit,
                    R.string.exit_warning, 
                    Settings.exitCancelResource, 
                    null,
                    R.string.exit, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	Util.terminate();
                        	finishAllActivities();
                        }
                    });
            dialog.show();
            TextUtil.updateTextSizeButton(dialog);
        }
        else
        {
            Util.terminate();
            finishAllActivities();
        }
	}
	
    private void finishAllActivities()
    {
        // Skipped when sInstance is null.
        if (SoftphoneApplication.sInstance != null)
        {
            SoftphoneApplication.sInstance.mRunningActivities.finishAll();
        }
    }
}

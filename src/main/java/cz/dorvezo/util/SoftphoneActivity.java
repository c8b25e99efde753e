/*
 * Base activity that ties each screen into the application's shared lifecycle bookkeeping and adds
 * small view helpers. The static handle* methods hold the shared work: locale, application start,
 * reporting to SoftphoneApplication.sInstance.mRunningActivities, and theme. They are static so
 * that activities with another base, such as SoftphoneListActivity, can call them too. The
 * lifecycle overrides call these methods and keep mAlive and mActive in step with
 * onCreate/onDestroy and onResume/onPause. Every listener in mListeners runs on each
 * onActivityResult, a back key long press is routed to onBackLongPressed, and maybeExitApp ends
 * the application, asking first when confirmExit is set.
 */
package cz.dorvezo.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.IndexRunnable;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class SoftphoneActivity extends Activity implements SoftphoneActivityInterface
{
	/**
	 * Dialog id built by onCreateDialog; any other id falls through to the framework's
	 * onCreateDialog.
	 */
	public static final int DIALOG_CALL_TYPE_LIST = 6001;

    protected interface _ViewProcessor {
        /** 
         * Performs some operation on a view.
         */
    	void process(View v);
    }

    private static final Log.Tag TAG = new Log.Tag("Activity");

    /**
     * These screen and text metrics are read once, when the class is first loaded, and stay fixed
     * after that.
     */
    public static final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();
    public static final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();
    public static final int TEXT_SMALL_SIZE = TextUtil.getSmallSize();
    public static final int TEXT_MEDIUM_SIZE = TextUtil.getMediumSize();
    public static final int TEXT_LARGE_SIZE = TextUtil.getLargeSize();

    public static final int ROW_HEIGHT = Util.getRowHeight();

    /**
     * mActive is true between onResume and onPause, and mAlive between onCreate and onDestroy;
     * isActive and isAlive report them.
     */
    private boolean mActive = false;
    private boolean mAlive = false;
    /**
     * Created in onCreate, so addOnResultListener and getListenerIndex need onCreate to have run
     * first.
     */
    List<IndexRunnable> mListeners;

    /**
     * Set through notifyLanguageChanged and consumed by the next onResume.
     */
    private boolean mLanguageChanged = false;
	  
	/**
	 * Applies the application-wide locale, when one is set, to the activity's base resources and
	 * as the JVM default locale; when mLocale is null, nothing is changed.
	 */
	public static void handleLocale(Activity activity){
		if (SoftphoneApplication.sInstance.mLocale != null) {
			Configuration config = activity.getBaseContext().getResources().getConfiguration();
			config.locale = SoftphoneApplication.sInstance.mLocale;
			activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	        Locale.setDefault(SoftphoneApplication.sInstance.mLocale);
		}
	}

    /**
     * Runs from onCreate, before a subclass sets its content, so strings loaded after this use the
     * locale applied here; the soft keyboard starts hidden.
     */
    public static void handleCreate(Activity activity){
    	handleLocale(activity);
        SoftphoneApplication.start(activity);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Keeps three copies of the theme in agreement: the static id, the resolved theme values, and
     * the theme setting held by sAppContext. Screens pick up the change in handleResume, through
     * ThemeManager.applyTheme.
     */
    protected void setCurrentTheme(String themeId)
    {
    	ThemeManager.sCurrentThemeId =	themeId;
    	ThemeManager.theme = ThemeManager.getThemeValues(themeId);
        SoftphoneApplication.sAppContext.theme.set(themeId);
    }
      
    /**
     * Reports code 2 to the running-activity registry, makes this activity the context used by
     * AndroidUtil, and reapplies the current theme, so a theme switched elsewhere shows when the
     * screen returns.
     */
    public static void handleResume(Activity activity) {
        Log.debug(TAG, "Resuming %s", activity.getClass().getName());
        SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, 2);
        AndroidUtil.setContext(activity);
        ThemeManager.applyTheme(activity);
    }
    
    /**
     * Reports code 1. handleStop reports 0 and handleResume 2, so the registry gets a distinct
     * value for each step.
     */
    public static void handlePause(Activity activity) {
        Log.debug(TAG, "Pausing %s", activity.getClass().getName());
        SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, 1);
    }

    public static void handleStop(Activity activity) {
        Log.debug(TAG, "Pausing %s", activity.getClass().getName());
        SoftphoneApplication.sInstance.mRunningActivities.activityChanged(activity, 0);
    }

    /**
     * Only logs; the caller (onDestroy here) removes the activity from the registry afterwards.
     */
    public static void handleDestroy(Activity activity) {
        Log.debug(TAG, "Destroying %s", activity.getClass().getName());
    }

    /**
     * The current count is the index that the next listener passed to addOnResultListener will
     * take. Example: after two adds this returns 2, and the third listener sits at index 2.
     */
    public int getListenerIndex() { return mListeners.size(); }

    public void addOnResultListener(IndexRunnable r)
    {
            mListeners.add(r);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleCreate(this);
        // The activity is pushed after handleCreate, so SoftphoneApplication.start has already
        // run; mListeners exists before mAlive turns true.
        SoftphoneApplication.sInstance.mRunningActivities.push(this);

        mListeners = new ArrayList<IndexRunnable>();
        mAlive = true;
    }

    /**
     * Only records the flag; the activity is rebuilt at its next onResume.
     */
    public void notifyLanguageChanged(boolean isLanguageChanged){
    	mLanguageChanged = isLanguageChanged;
    }
    @Override
    protected void onResume() {
    	if (mLanguageChanged) { // language was changed so we have to recreate this activity
    		// On API 11 and above this calls Activity.recreate. Below that, sApi does nothing and
    		// the screen keeps its current strings.
    		sApi.recreate(this);
    		// The flag is cleared before the registry is told, so notifyLanguageChanged always
    		// receives false from here.
    		mLanguageChanged = false;
    		SoftphoneApplication.sInstance.mRunningActivities.notifyLanguageChanged(mLanguageChanged);
    	}
        super.onResume();
        handleResume(this);
        // Set only after handleResume, so isActive stays false while the resume work runs.
        mActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared first, so isActive is already false while the pause is reported.
        mActive = false;
        handlePause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mAlive drops before the registry removal, so isAlive is false from this point on.
        mAlive = false;
        handleDestroy(this);
        SoftphoneApplication.sInstance.mRunningActivities.remove(this);
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Every listener runs for every result, whatever requestCode was. requestCode is not
        // passed on, so each listener has to decide from resultCode and data whether the result
        // concerns it.
        for(Iterator<IndexRunnable> i = mListeners.iterator(); i.hasNext(); )
        {
            i.next().run(resultCode, data);
        }
    }
  
    /**
     * A missing view is ignored. Each click starts a new instance of startedActivity with a plain
     * explicit intent.
     */
    public void setStartActivityView(int buttonResource, final Class<?> startedActivity) {
    	View view = findViewById(buttonResource);
    	if (view != null) {
        	view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View	v) {
                    Intent i = new Intent(SoftphoneActivity.this, startedActivity);
                    startActivity(i);
                }
            });
    	}
    }


    public void setFinishButton(int buttonResource) {
	    // The view must exist in the current layout; unlike setStartActivityView, there is no null
	    // check here.
	    View button = findViewById(buttonResource);
	    button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    
    // The following set/get functions are overloaded for different argument types
    
    protected void setImageViewResource(int viewResource, int drawableResurce) {
    	// viewResource must name an ImageView in the current layout for the cast and call to
    	// succeed.
    	ImageView view = (ImageView) findViewById(viewResource);
    	view.setImageResource(drawableResurce);
    }

    public void setTextViewString(int editResource, String newValue) {    	
        TextView edit = (TextView) findViewById(editResource);
        // A null value clears the text instead of being passed on.
        edit.setText((newValue==null)?"":newValue);
    }

    protected void setTextViewString(int editResource, int resource) {
        TextView edit = (TextView) findViewById(editResource);
        // The string is resolved through the activity's resources, so it follows the locale set by
        // handleLocale.
        edit.setText(getResources().getString(resource));
    }

     
    protected void setTextViewInt(int editResource, Integer newValue) {
        // Null goes through the String overload and clears the field; other values are shown in
        // decimal, e.g. 42 becomes "42".
        setTextViewString(editResource, newValue==null?null:newValue.toString());
    }
    
    
    protected void setCheckBox(int checkBoxResource, Boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxResource);
        // Null counts as unchecked.
        checkBox.setChecked((checked==null)?false:checked.booleanValue());
    }

    
    protected void setCheckBoxInverse(int checkBoxResource, Boolean checked) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxResource);
        // The box is checked only for an explicit false; null and true both leave it unchecked.
        checkBox.setChecked(checked!=null && !checked.booleanValue());
    }
    
    
    protected int getSpinnerSelection(int spinnerResource) {
        Spinner spinner = (Spinner) findViewById(spinnerResource);
        // Returns the selected position, or AdapterView.INVALID_POSITION (-1) when nothing is
        // selected.
        return spinner.getSelectedItemPosition();
    }

     
    protected String getEditTextString(int editResource) {
        TextView edit = (TextView) findViewById(editResource);
        // Returns the text as typed, without trimming.
        return edit.getText().toString();
    }
    
    
    protected boolean getCheckBoxBoolean(int checkBoxResource) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxResource);
        return checkBox.isChecked();
    }
    
    
    /**
     * If the edit text does not hold a valid integer, the field is focused
     * and the exception is rethrown.
     * @param editResource
     * @return the integer value of the edit text
     * 
     */
    protected Integer getEditTextInt(int editResource) throws NumberFormatException {
        TextView edit = (TextView) findViewById(editResource);
        String text = edit.getText().toString();
        if (text==null) {return null;}
        try
        { return Integer.valueOf(text); }
        catch (NumberFormatException ex)
        { 
        	// Focus moves to the rejected field before the rethrow. Example: "12a", "" and " 12"
        	// all throw and focus the field, while "-7" returns -7.
        	edit.requestFocus();                  
            throw ex;
        }
    }
    
	/**
	 * Chosen once, when the class loads, from the SDK level: 11 and above get Api11, which really
	 * recreates, and older devices get Api10, whose recreate does nothing.
	 */
	public static final SoftphoneActivity.Api10 sApi = (Build.VERSION.SDK_INT >= 11) ? new SoftphoneActivity.Api11() : new SoftphoneActivity.Api10();
	public static class Api10 {
		public void recreate(Activity context) {  }
	}

	// No recreate method was present prior to API version 11
	@TargetApi(11) public static class Api11 extends Api10 {
		@Override
		public void recreate(Activity context) { context.recreate(); }
	}
    protected void setSpinner(int spinnerResource, int selection) {
        Spinner spinner = (Spinner) findViewById(spinnerResource);
        spinner.setSelection(selection);
    }

    	
    /**
     * Finds the value in an array of strings and sets the spinner to that value.
     * @param spinnerResource The id of the spinner view
     * @param newValue	the new value to set the spinner to
     * @param values A string array to compare newValue to.
     * @return True if the newValue is present in the array, false otherwise.
     */
    protected boolean setSpinner(int spinnerResource, String newValue, String[] values) {
    	// Linear scan that calls equals on newValue, so newValue must not be null, while null
    	// entries in values are tolerated. The first match wins: with values {"a","b","b"} and
    	// "b", the spinner moves to position 1.
    	for(int i = 0; i < values.length; i++) {
    		if( newValue.equals( values[i] ) ) {
    			setSpinner(spinnerResource, i);
    			return true;
    		}
    	}
    	return false;	
    }
   
    protected void saveBooleanProperty(String setName, String propertyName, boolean value) {
        SharedPreferences pref = 
        	getSharedPreferences(setName, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // commit writes synchronously, so the value is stored when this returns; MODE_PRIVATE
        // keeps the set private to the application.
        editor.putBoolean(propertyName, value);
        editor.commit();
  
    }
   
    protected boolean loadBooleanProperty(String setName, String propertyName,
    		boolean defaultValue) {
		SharedPreferences pref = getSharedPreferences(setName, MODE_PRIVATE);
		// Returns defaultValue when the key has never been saved in that set.
		return pref.getBoolean(propertyName, defaultValue);

    }
    
    
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            
            case DIALOG_CALL_TYPE_LIST:
                // Builds the call type picker from R.array.call_types; picking an item only shows
                // a toast with the chosen index.
                return new AlertDialog.Builder(this)
                        .setTitle("Call type")
                        .setItems(R.array.call_types, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	AndroidUtil.toast(true, "not yet implemented: %d", which);
                            }

                        })
                        .show();
                        
        }
        
        return super.onCreateDialog(id);
	}

    
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// Only AlertDialogs get their button text resized; other dialog types are left as they
		// are.
		if (dialog instanceof AlertDialog) {
			TextUtil.updateTextSizeButton((AlertDialog) dialog);
		}
	}

    
    @Override
    protected void onStart() {
    	super.onStart();
        // Tracking is skipped while the application context or its tracker is not available;
        // getName supplies the screen name.
        if (SoftphoneApplication.sAppContext != null)
        {
            Tracking tracking = SoftphoneApplication.sAppContext.tracking();
            if (tracking != null) tracking.trackScreenAppear(getName());
        }
    }
    
    
    @Override
    protected void onStop() {
        // The stop is reported to the registry before the disappear event and before the
        // framework's onStop.
        handleStop(this);
        if (SoftphoneApplication.sAppContext != null)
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
			// Returning true together with startTracking lets the framework deliver a later
			// onKeyLongPress for the back key.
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
		// Only the back key reaches onBackLongPressed; when it returns false, or for any other
		// key, the framework handles the long press.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && onBackLongPressed() ) return true;
		return super.onKeyLongPress(keyCode, event);
	}
	
	protected void maybeExitApp() {
        // With confirmExit on, nothing ends until the user presses the exit button; the cancel
        // button has a null listener and only closes the dialog.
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
            // Without confirmation, the application is terminated and the registered activities
            // are finished at once.
            Util.terminate(null);
            finishAllActivities();
        }
	}
	
    private void finishAllActivities()
    {
        // Skipped when sInstance is null; otherwise the registry finishes the activities it
        // tracks.
        if (SoftphoneApplication.sInstance != null)
        {
            SoftphoneApplication.sInstance.mRunningActivities.finishAll();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// When an application locale is set, it is written back as the JVM default and into the
    	// base resources' configuration object before the framework handles newConfig.
    	if (SoftphoneApplication.sInstance.mLocale != null) {
    		Configuration config = this.getBaseContext().getResources().getConfiguration();
            Locale.setDefault(SoftphoneApplication.sInstance.mLocale);
            config.locale = SoftphoneApplication.sInstance.mLocale;
    	}
    	super.onConfigurationChanged(newConfig);
    }
}

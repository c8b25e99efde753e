/*
 * Hosts a WebView that shows a per-account start page built from app settings. The page is
 * reloaded when settings or network state change, when the URL differs on resume from the one last
 * stored, or when the user holds a press on the page while offline. CustomWebBrowser handles
 * navigation and the error pages, and sets mNoInternetConnection here. File upload requests from
 * the page go through ChromeClient21 or ChromeClient10, which park a single-Uri callback in the
 * static mFileUriCallback; onActivityResult later answers it and clears it.
 */
package cz.dorvezo.module.browser.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BrowserActivity extends SoftphoneActivity implements SettingsObserver, Softphone.NetworkStateListener
{
	public static final int REQUEST_SELECT_FILE = 100;

	/**
	 * Name of the private SharedPreferences file and the key holding the last URL passed to
	 * loadBaseURL, which onResume reads back.
	 */
	protected static final String PREFERENCES_NAME = "BrowserActivity";
	protected static final String LAST_BASE_URL = "LAST_BASE_URL";

	/**
	 * Pending upload answer shared by both chrome clients and onActivityResult; it is non-null
	 * only while a chooser started with INPUT_FILE_REQUEST_CODE awaits its result, and being
	 * static it is shared by every instance.
	 */
	public static ValueCallback<Uri> mFileUriCallback;
	/**
	 * Time of the last ACTION_DOWN on the WebView, used to measure how long a press lasted.
	 */
	private long mTimeTouched = 0;
    /**
     * File URI the camera app is asked to write to; onActivityResult returns it when a successful
     * result carries no data Intent.
     */
    private Uri mCameraPhotoPath;
	public static final int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * Set by CustomWebBrowser when it shows the offline error page, and cleared when it loads an
	 * http URL.
	 */
	boolean mNoInternetConnection = false;

	protected WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_layout);
		SoftphoneApplication.addSettingsObserver(this);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new CustomWebBrowser(this));
		// Lollipop and later call onShowFileChooser; older WebViews call the openFileChooser
		// methods, which ChromeClient10 declares without @Override.
		mWebView.setWebChromeClient(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ChromeClient21() : new ChromeClient10());
		Softphone.setNetworkStateListener(this);
		loadBaseURL();

		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						mTimeTouched = System.currentTimeMillis();
						break;
					// A press held at least the system tap timeout while offline retries the start
					// URL; with a 100 ms timeout, a 300 ms press reloads but a 50 ms tap does not.
					case MotionEvent.ACTION_UP:
						if (System.currentTimeMillis() - mTimeTouched >= ViewConfiguration.getTapTimeout() && mNoInternetConnection)
							loadBaseURL();
						break;
				}
				// Returning false leaves the event to the WebView, so scrolling and link taps
				// still work.
				return false;
			}
		});
	}

	/**
	 * Adapts the Uri[] callback of the Lollipop file chooser API to the single-Uri
	 * mFileUriCallback, and offers camera capture alongside picking an image.
	 */
	@AndroidUtil.RequiredApi(Build.VERSION_CODES.LOLLIPOP)
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class ChromeClient21 extends WebChromeClient
	{
        // SDK >= 21
        @Override
        public boolean onShowFileChooser(
				            WebView webView, ValueCallback<Uri[]> filePathCallback,
				            WebChromeClient.FileChooserParams fileChooserParams)
		{
            // An earlier request that was never answered gets null before being replaced, so that
            // page is not left waiting.
            if(mFileUriCallback != null)
			{
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }
            mFileUriCallback = new ValueCallback<Uri>() {
	            @Override
	            public void onReceiveValue(Uri value)
	            {
					// A null result from a cancel or a missing file is passed on as null, not as
					// an array holding null.
					filePathCallback.onReceiveValue(value == null ? null : new Uri[] {value});
	            }
            };

            // capture intent
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only if some app handles ACTION_IMAGE_CAPTURE and the target
            // file could be created; otherwise takePictureIntent becomes null and only content
            // selection remains.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // create the file where the photo should go
                File photoFile = null;
                try
                {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                }
                catch (IOException e)
                {
                    // Error occurred while creating the File
                    Toast.makeText(BrowserActivity.this, "Exception creating file", Toast.LENGTH_SHORT).show();
                }

                // continue only if the file was successfully created
                if (photoFile != null) {
                    // Kept because a camera result arrives with a null data Intent, and
                    // onActivityResult then returns this URI instead.
                    mCameraPhotoPath = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
                } else
                    takePictureIntent = null;
            } else
                takePictureIntent = null;

	            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{
                            takePictureIntent};
                } else {
                    // An empty array keeps EXTRA_INITIAL_INTENTS valid when no camera entry is
                    // offered.
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // The pick comes back through onActivityResult; returning true tells the WebView
                // that the request is being handled and its callback will be called.
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        /**
         * Creates a timestamped temporary JPEG file in the public pictures directory.
         */
        private File createImageFile() throws IOException {
            // Locale.US keeps the digits ASCII; createTempFile adds a random part before .jpg, so
            // two photos taken in the same second still get distinct names.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            return imageFile;
        }
    }

	// file chooser callbacks invoked by older WebView versions
	private class ChromeClient10 extends WebChromeClient
	{
		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadFile)
		{
			openFileChooser(uploadFile, null);
		}

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType)
		{
			// The WebView's callback already takes one Uri, so it is stored directly; this path
			// offers no camera option.
			mFileUriCallback = uploadFile;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType(acceptType == null ? "image/*" : acceptType);
			startActivityForResult(Intent.createChooser(i, "File Browser"), INPUT_FILE_REQUEST_CODE);
		}

		@SuppressWarnings("unused")
		public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture)
		{
			// The capture hint is dropped and only the accept type is passed on.
			openFileChooser(uploadFile, acceptType);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes, or a result arriving with no pending upload, go to the default
		// handling.
		if(requestCode != INPUT_FILE_REQUEST_CODE || mFileUriCallback == null)
		{
		    super.onActivityResult(requestCode, resultCode, data);
		    return;
		}
		// The result stays null for a cancelled chooser, so the page is still answered and can
		// start another upload.
		Uri result = null;
		if(resultCode == RESULT_OK)
		{
		    // On RESULT_OK, a missing data Intent is taken as a camera capture written to
		    // mCameraPhotoPath.
		    if(data == null)
			{
		        //A photo was taken with camera
		        if(mCameraPhotoPath != null)
					result = mCameraPhotoPath;
		    }
			else
			{
		        //A file was selected
		        String dataString = data.getDataString();
		        if (dataString != null)
					result = Uri.parse(dataString);
		    }
		}
		mFileUriCallback.onReceiveValue(result);
		// Cleared so that the next upload starts fresh and ChromeClient21 does not answer this
		// request a second time.
		mFileUriCallback = null;
	}

	protected static String getLastBaseUrl()
	{
		// Returns null until setLastBaseUrl has run at least once.
		SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getString(LAST_BASE_URL, null);
	}

	protected static void setLastBaseUrl(String url)
	{
		SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString(LAST_BASE_URL, url);
		// commit stores the value synchronously before returning.
		e.commit();
	}

	public static String getBaseUrl()
	{
		// Starts from the configured custom tab URL; with no default account it is returned
		// unchanged, otherwise AppContext.replaceUrlParameters fills it in from that account.
		String url = SoftphoneApplication.sAppContext.customTabUrl.get();
		if (Instance.Registration.getDefaultAccount() != null)
		{
			url = AppContext.replaceUrlParameters(url,
					Instance.Registration.findAccount(Instance.Registration.getDefaultAccount()));
		}
		return url;
	}

	protected void loadBaseURL()
	{
		String url = getBaseUrl();
		// Saved before the empty check, so an empty or null URL is also recorded and onResume does
		// not keep retrying it.
		setLastBaseUrl(url);
		if (!TextUtils.isEmpty(url))
			mWebView.loadUrl(url);
	}

	@Override
	public String getName()
	{
		return "Browser - Activity";
	}

	@Override
	public void onSettingsChanged()
	{
		loadBaseURL(); // should reload the URL - or check if base URL did not change
	}

	@Override
	public void onBackPressed()
	{
		// return to previous webpage
		if (mWebView.canGoBack())
			mWebView.goBack();
		else if (getParent().getClass().equals(Settings.getMainTabActivity()))
		{
			// With no page history left and the tab host as parent, back switches to the home tab;
			// with any other parent class nothing happens and the activity stays open.
			MainTabActivity activity = (MainTabActivity) getParent();
			activity.setTabHome();
		}
	}

	@Override
	public void onNetworkStateChanged(Network type)
	{
		loadBaseURL(); // should reload the URL - or check if base URL did not change
	}

	protected void onMenuHome()
	{
		// load the default URL again
		loadBaseURL();
	}

	/*
	 * Menu creation
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.browser_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int res = item.getItemId();
		// Only the home item is handled here: it reloads the start URL and drops the current page;
		// other items go to the superclass.
		if (res == R.id.menu_browser_home)
		{
			onMenuHome();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// base URL could have changed for this account - if tab was hidden for example, we should reload the base URL
		// compare active account base URL with our last base URL
		String url = getBaseUrl();
		String lastUrl = getLastBaseUrl();
		// TextUtils.equals counts two nulls as equal, so a URL missing on both sides does not
		// trigger a reload.
		if (!TextUtils.equals(url, lastUrl))
			loadBaseURL();
	}
}

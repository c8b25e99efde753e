/*
 * Runs the first-run sign-in screen that collects a cloud ID, an optional user name and a
 * password, then turns them into a provisioning download and a theme install. onCreate does one of
 * two things: if a provisioning file already exists in the data directory, it forwards straight to
 * the main tab activity; otherwise it builds the form, styles it from asset images and the
 * initial-screen XML through readInitialScreen, and fills fields from a launch URI. Input can be
 * typed, arrive as a QR scan broadcast through QrReceiver, or come from an NFC NDEF intent; both
 * scan paths go through checkQRCallback, which fills the fields with handleUrl and calls onSubmit.
 * onSubmit chooses local or remote provisioning, and downloadProvisioning then runs an
 * InitialDownloader whose callbacks drive the progress dialogs, the theme install and the error
 * dialogs. mDownloading and updateSubmitButton keep the submit button disabled while a download
 * runs.
 */
package cz.dorvezo.softphone.theme.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.provisioning.InitialDownloader;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This is dedicated to request provisioning with server such that the theme is
 * actually downloaded.
 * 
 */
public class ThemeRequestActivity extends Activity
{
	private static final Log.Tag TAG = new Log.Tag(ThemeRequestActivity.class);
	public static final String CLOUD_USERNAME = "cloud_username";
	public static final String CLOUD_PASSWORD = "cloud_password";
	/**
	 * onCreate treats the presence of this file inside mDataDirectory as proof that provisioning
	 * already happened, and then skips the form entirely.
	 */
	public static final String PROVISIONIG_XML = "provisioning.xml";
	public static final String DATA_DIR = "data";
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog and
	 * onPrepareDialog refreshes the provisioning error text.
	 */
	public static final int DIALOG_EMPTY_CODE = 1;
	public static final int DIALOG_INVALID_NAME = 2;
	public static final int DIALOG_NETWORK_CONNECTION_FAILED = 5;
    private static final int DIALOG_NETWORK_CONNECTION_FAILED_QUIT = 6;
	public static final int DIALOG_CERTIFICATE_ERROR = 7;
	private static final int DIALOG_ERROR_PROVISIONING = 8;

	/**
	 * Set in onCreate and cleared in onDestroy, so it holds the screen only while it exists and is
	 * null otherwise.
	 */
	public static ThemeRequestActivity sInstance;
	
	private static final String ASSETS_DIR = "cloudphone_design/";
	/**
	 * Prefix for asset URLs built from bare file names, e.g. "edittext.9.png" becomes
	 * "asset:cloudphone_design/edittext.9.png".
	 */
	private static final String FULL_ASSETS_DIR = "asset:"+ ASSETS_DIR;
	protected File mDataDirectory;
	private String mTitle;
	protected String mError;
	protected TextView mUserNameField;
	protected TextView mPasswordField;
	protected Button mSubmit;
    protected TextView nfcText;
	protected Intent mProvisionedActivity;
	/**
	 * True from just before the downloader starts until completion, cancel or a failed start;
	 * updateSubmitButton reads it to keep the button disabled in between.
	 */
	protected boolean mDownloading;
	/**
	 * Cleared in onDestroy; the progress callback checks it so it does not show a dialog on a
	 * destroyed screen.
	 */
	private boolean mAlive;
	/**
	 * Host and hash pair handed to CloudphoneAppContext.addCertificateException when the user
	 * accepts the certificate dialog.
	 */
	public String mCertificateHashException;
	public String mCertificateHostException;
	/**
	 * Only read to choose the network failure dialog: null picks the plain one, any other value
	 * picks the one that closes the screen.
	 */
	protected XML mProvisioning;
	protected XML mInitialScreenXml;
	private static final String INITIAL_SCREEN_FILE="asset:/plists/initialscreen.xml";
	/**
	 * Registered in onCreate through registerQRReceiver and unregistered in onDestroy.
	 */
	protected QrReceiver mQrReceiver = new QrReceiver();
	protected View mScanQRCode;
	protected TextView mScanQrText;
	/**
	 * Schemes accepted before the first colon of a scanned code; filled by setCorrectQR before the
	 * receiver is registered.
	 */
	protected ArrayList<String> mCorrectQrSchemas;
	private static final int QRCODE_REQUEST_CODE = 1234;
	protected InitialDownloader mInitialDownloader;
	private ProgressBar mProgressBar;
	/**
	 * Both dialogs are created in downloadProvisioning only after the downloader starts, and the
	 * completion and cancel paths dismiss both.
	 */
	public ProgressDialog mParsingDialog;
	public Dialog mProgressDialog;
	/**
	 * Set by onSubmit: true only when a hardcoded cloud ID matches the activation code in the
	 * embedded provisioning asset.
	 */
	protected boolean mUseLocalProvisioning;
    private static final int BUFFER_SIZE = 1024;
    /**
     * Comes from the initial-screen XML; when non-empty, getCloudId returns it instead of the
     * typed text, and getUsername reads the typed text as a user name.
     */
    protected String mHardcodedCloudId;
    protected MediaPlayer mMediaPlayer;
    protected boolean mCameraAvailable = true;
    private LinearLayout mInputFieldLayout;
    private LinearLayout mQrCodeLayout;
    /**
     * Passed to the InitialDownloader constructor; stays empty unless readInitialScreen assigns
     * it.
     */
    protected String mCloudPortalAddresses = "";
    // Allow empty provisioning from web portal (when no cloud id is supplied)
    protected boolean mAllowEmptyProvisioning; 
    /**
     * Read from the initial-screen XML and used only to show or hide the beta label; start is
     * always given the production type.
     */
    private int mWebPortalType;

   // Converts "#RRGGBBAA" into "#AARRGGBB" before parsing
   private int convertAlphaColor (String colorString)
	{
	    int color;
		// Only strings longer than seven characters are treated as carrying alpha, e.g.
		// "#FF000080" becomes "#80FF0000", red at about half opacity, while "#FF0000" goes
		// straight to Color.parseColor. If the reordered string does not parse, the original
		// string is parsed as it is. A parse failure in the fallback or in the short branch is not
		// caught here.
		if(colorString.length() > 7)
		{
			try{
				StringBuffer colorStringBuffer = new StringBuffer();
				// substring(7) takes everything after the six RGB digits, which for a
				// nine-character string is just the two alpha digits.
				colorStringBuffer.append("#").append(colorString.substring(7, colorString.length())).append(colorString.substring(1, 7));
				String convertedString = colorStringBuffer.toString();
				color = Color.parseColor(convertedString);
			}catch (Exception e){
				color = Color.parseColor(colorString);
			}
		}
	   else	
	   {
		color = Color.parseColor(colorString);
	   }	   
		return color;
	}
	
	/**
	 * Maps keyboard type names from the initial-screen XML to InputType flags; any name other than
	 * the three listed falls back to plain text without suggestions.
	 */
	private int convertInputType(String type)
	{
		int inputType;
		if(type.equals("EmailAddress"))
		{
			inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		else if(type.equals("NumberPad"))
		{
			inputType = InputType.TYPE_CLASS_NUMBER;
		}
		else if(type.equals("PhonePad"))
		{
			inputType = InputType.TYPE_CLASS_PHONE;
		}else{
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		return inputType;
		
	}
	/**
	 * StateListDrawable uses the first state set that matches, so pressed-and-enabled must be
	 * added before enabled, and the empty set goes last to catch the disabled button.
	 */
	private Drawable createStateListDrawable(String normal, String pressed, String disabled)
	{
		StateListDrawable states = new StateListDrawable();;
		states.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
			new URL(FULL_ASSETS_DIR + pressed).asDrawable());
		states.addState(new int[] { android.R.attr.state_enabled },
			new URL(FULL_ASSETS_DIR + normal).asDrawable());
		states.addState(new int[] { }, new URL(FULL_ASSETS_DIR + disabled).asDrawable());
		return states;
	}
	/**
	 * Splits given src string into tokens basing on given splitChar. Starts
	 * splitting from back. Example "user@host" will be splitted into
	 * [user, host]
	 * 
	 * @param src
	 *            string to split
	 * @param splitChar
	 *            character to split from back in
	 * @return array of not more than two elements!, if splitChar is not found
	 *         in give src array contains then only one element that is the src
	 *         without any modifications.
	 */
	protected String[] splitFromBack(String src, char splitChar) {
		// lastIndexOf means only the last '@' splits, e.g. "a@b@acme" gives ["a@b", "acme"] and
		// "acme" gives ["acme"].
		int index = src.lastIndexOf(splitChar);
		String[] result;
		if (index < 0)
			result = new String[] { src };
		else
			result = new String[] { src.substring(0, index),
					src.substring(index + 1) };
		return result;
	}
	/**
	 * Extract cloud id from user name field. If mHardcodedCloudId is not
	 * empty, it's returned instead (with a trailing '*' if the user input
	 * ends with one).
	 */
	protected String getCloudId() {
		String userInput = mUserNameField.getText().toString().trim();
		// The local variable hides the field of the same name; the field is read through this, and
		// the local is what gets returned.
		String mHardcodedCloudId;
		if (!TextUtils.isEmpty(this.mHardcodedCloudId))
		{
			mHardcodedCloudId = this.mHardcodedCloudId;
			// A trailing '*' in the typed text is carried over, e.g. input "john*" with hardcoded
			// ID "acme" returns "acme*".
			if (userInput.endsWith("*"))
					mHardcodedCloudId += "*";
		}
		else if (TextUtils.isEmpty(userInput))
			mHardcodedCloudId = "";
		else {
			// The cloud ID is the decoded part after the last '@', or the whole input when there
			// is no '@': "john@acme" and "acme" both give "acme".
			String[] parts = splitFromBack(userInput, '@');
			if (parts.length == 0)

				mHardcodedCloudId = "";
			else
				mHardcodedCloudId = URL.decode(parts[parts.length - 1]);
			}
		return mHardcodedCloudId;

	}

	/**
	 * Extracts username from cloud id or user name field depending on
	 * mHardcodedCloudId content. If not empty, cloud id taken from user name
	 * field is ignored.
	 * 
	 * @return the user name, or empty string if none can be determined
	 */
	protected String getUsername() {
		String userInput = mUserNameField.getText().toString().trim();
		String username;
		if (TextUtils.isEmpty(userInput) ) {
			username = "";
		} else { 
			String[] parts = splitFromBack(userInput, '@');
			// Without a hardcoded ID, "john@acme" gives "john" and "acme" gives "" because the
			// whole input is the cloud ID. With hardcoded "acme", "john" gives "john", and
			// "john@ACME*" gives "john" because the star is stripped and the compare ignores case.
			// "john@other" gives the whole decoded input, "john@other", as the user name.
			switch (parts.length) {
			case 1:
				// no '@', just username
				username = !TextUtils.isEmpty(mHardcodedCloudId) ? 
						URL.decode(parts[0]) : "";
				break;
			case 2:
				if (TextUtils.isEmpty(mHardcodedCloudId))
					username = URL.decode(parts[0]);
				else {
					String code = URL.decode(parts[1]);
					if (code.endsWith("*")) {
						code = code.substring(0, code.length() - 1);
					}					
					username = code.equalsIgnoreCase(mHardcodedCloudId) ? URL
							.decode(parts[0]) : URL.decode(userInput);
				}
				break;
			default:
				username = "";
			}
		}
		return username;
	}

	protected String getPassword() {
		// The password is trimmed, so leading or trailing spaces are not sent.
		String userInput = mPasswordField.getText().toString().trim();
		if (userInput == null) {
			userInput = "";
		}
		return userInput;
	}

	protected void updateSubmitButton() {
		// Uses the untrimmed text length, so whitespace alone enables the button; onSubmit then
		// shows the empty-code dialog because getCloudId trims.
		mSubmit.setEnabled((mUserNameField.getText().length() != 0
				|| mAllowEmptyProvisioning) && !mDownloading);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		mAlive = true;
		// Private app directory named by DATA_DIR; getDir creates it if it is missing, and it
		// holds the provisioning file checked below.
		mDataDirectory = getDir(DATA_DIR, 0);
		mProvisionedActivity = new Intent(this, CloudphoneMainTabActivity.class);   
		mProvisionedActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SoftphoneApplication.loadLibrary(this);
		
		CloudphoneAppContext.resetIfRequested();
		
		CloudphoneAppContext.initVerifier();
		
		// Already provisioned: the screen finishes itself and passes any launch URI on to the main
		// activity, so a link still arrives there. finish only marks the activity to close, so the
		// lines after it still run.
		if(new File (mDataDirectory, PROVISIONIG_XML).exists()){	
			finish();
			Uri data = getIntent().getData();
			if (data != null) {
				mProvisionedActivity.setData(data);
			}
			startActivity(mProvisionedActivity);
		}else{			
			setContentView(R.layout.theme_request);
			// Cached here for readInitialScreen, which hides the QR option and keeps the input
			// fields when the device has no camera.
			mCameraAvailable = isCameraAvailable();
		    	    
			mUserNameField = (TextView) findViewById(R.id.username);
			// Plain text with no suggestions; readInitialScreen may replace this with the keyboard
			// type given in the XML.
			mUserNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					);
			
			mPasswordField = (TextView) findViewById(R.id.password);
			mSubmit = (Button) findViewById(R.id.submit);
			mScanQrText = (TextView) findViewById(R.id.scan_qr_text);
	        nfcText = (TextView) findViewById(R.id.nfctext);
	        
			URL url = new URL(FULL_ASSETS_DIR + "edittext.9.png");
			Drawable background = url.asDrawable();
			Util.setBackgroundDrawable(mUserNameField, background);
			Util.setBackgroundDrawable(mPasswordField, background);
			float scale = getResources().getDisplayMetrics().density;
			// Ten density-independent pixels in device pixels, e.g. at density 2.0 the padding is
			// 20 px on each side.
			int padding = (int)(10*scale);
			
            mUserNameField.setPadding(padding, padding,padding,padding);
        	mPasswordField.setPadding(padding, padding, padding, padding);
        	
			Util.setBackgroundDrawable(mSubmit,
						createStateListDrawable("button_signin.9.png",
							"button_signin_pressed.9.png", "button_signin_disabled.9.png"));
    	    
			setAssetDrawableBackgroundLogo(ASSETS_DIR+"login_logo.png", R.id.cloud_logo, this);
			setCorrectQR();
			registerQRReceiver();		
			mSubmit.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before onSubmit runs, using the user name field's
					// window token.
					imm.hideSoftInputFromWindow(mUserNameField.getWindowToken(), 0);
					onSubmit();
				}
			});
	
			mScanQRCode = findViewById(R.id.scan_qr_code);
			setAssetDrawable(ASSETS_DIR + "qr.png", R.id.scan_qr_code, this);
			mScanQRCode.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Scanned codes come back through QrReceiver when a SCANNED_QR_CODE broadcast
					// arrives.
					startActivityForResult(new Intent(ThemeRequestActivity.this,
							QRCodeActivity.class), QRCODE_REQUEST_CODE);
				}
			});
			mUserNameField.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Re-evaluates the button on every edit, so it turns on once any text is typed
					// and no download is running.
					updateSubmitButton();
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
	
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
        // Hides the NFC row on devices without an NFC adapter; readInitialScreen may also hide it
        // when the XML gives no NFC text.
        if(NfcAdapter.getDefaultAdapter(this) == null)
        {
            View nfc =findViewById(R.id.nfclayout);
            if(nfc != null)
            {
            	nfc.setVisibility(View.GONE);            	
            }
        }
		try{
			// A missing or unreadable initial-screen file leaves mInitialScreenXml null;
			// readInitialScreen then does nothing and the layout defaults stay.
			mInitialScreenXml = new URL(INITIAL_SCREEN_FILE).asXML();
		}catch(Exception e){}
			readInitialScreen();
			// Must follow readInitialScreen, which sets mAllowEmptyProvisioning; with an empty
			// field this is the only thing that can enable the button.
			mSubmit.setEnabled(mAllowEmptyProvisioning);
			// Runs last so a launch URI fills fields that are already styled; setText fires the
			// TextWatcher, which updates the button.
			handleIntent();		
		}
	}
	
    private boolean isCameraAvailable () {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
	protected void handleUrl(String url) {
		// Accepts "[//]user[:password]@cloudid" or bare text. For example, "//john:secret@acme"
		// puts "john@acme" in the user name field and the URL.decode of "secret" in the password
		// field. Text without '@' goes wholly into the user name field.
		if (url.startsWith("//")) {
			url = url.replaceFirst("//", "");
		}
		int lastAt = url.lastIndexOf('@');
		if (lastAt < 0) {
			mUserNameField.setText(url);
		} else {
			String code = url.substring(lastAt + 1);
			String[] namePasswordSplit = url.substring(0, lastAt).split(":");
			mUserNameField.setText(namePasswordSplit[0] + "@" + code);
			// The password is only set when the part before '@' splits into exactly two pieces;
			// "john:a:b@acme" leaves the password field unchanged.
			if (namePasswordSplit.length == 2)
				mPasswordField.setText(URL.decode(namePasswordSplit[1]));
		}
	}

	protected void handleIntent() {
		final Intent intent = getIntent();
        final Uri uri = intent.getData();
        if (uri != null) {
            final String scheme = uri.getScheme();
            if (scheme != null) {
            	// The scheme must equal one of the cloudsoftcode resource strings exactly; other
            	// schemes leave the fields untouched.
            	String[] cloudsoftcodes = getResources().getStringArray(R.array.cloudsoftcode);
            	for (int i=0; i<cloudsoftcodes.length; i++)
    			{
            		if(scheme.equals(cloudsoftcodes[i]))
    				{
    					String uriString = uri.toString();
    					uriString = uriString.substring(scheme.length()+1);
    					handleUrl(uriString);
    					return;
    				}
    			}
            }
        }
	}

	protected void readInitialScreen()
    {
        if (null != mInitialScreenXml)
        {
        	InitialScreen parser = new InitialScreen(mInitialScreenXml);
        	try
        	{
				// Check whether to show user name/password or QR code
        		int signInOption = parser.getSignInOption();
        		boolean showInitialScreen;
        		showInitialScreen = this.mCameraAvailable;

				mQrCodeLayout = (LinearLayout)findViewById(R.id.qr_code_layout);
				mInputFieldLayout = (LinearLayout)findViewById(R.id.input_field_layout);
				
		        boolean showQR;
		        // The QR option is shown unless the XML asks for input fields only or there is no
		        // camera. Input is hidden only for the QR-only option on a device with a camera,
		        // so without a camera the input fields stay visible whatever the option.
		        if(signInOption != InitialScreen.SIGN_IN_OPTIONS_INPUT_FIELDS && this.mCameraAvailable) showQR = true;
		        else showQR = false;
		        
		        boolean showInput;
		        if(signInOption == InitialScreen.SIGN_IN_OPTIONS_QR_CODE && this.mCameraAvailable) showInput = false;
		        else showInput = true;
				
				if (!showInput)
				{
					mUserNameField.setVisibility(View.GONE);
					mPasswordField.setVisibility(View.GONE);
					mSubmit.setVisibility(View.GONE);
					mInputFieldLayout.setVisibility(View.GONE);		
					setLoginViewCenter();
				}
				if (!showQR)
				{
					mScanQRCode.setVisibility(View.GONE);
					mScanQrText.setVisibility(View.GONE);
					this.findViewById(R.id.seprator_layout).setVisibility(View.GONE);
					mQrCodeLayout.setVisibility(View.GONE);
				}
								
				if (showInput)
				{
					String usernamePasswordTextColor = parser.getUsernamePasswordTextColor();        
					// Set text and hint color
					if(!TextUtils.isEmpty(usernamePasswordTextColor))
					{						
						mUserNameField.setTextColor(convertAlphaColor(usernamePasswordTextColor));						
						mPasswordField.setTextColor(convertAlphaColor(usernamePasswordTextColor));
						// The hint uses the text color with reduced opacity so it can be told
						// apart from typed text.
						int hintColor =  convertAlphaColor(usernamePasswordTextColor) ;
						if(usernamePasswordTextColor.length() > 7)
						{
							int hintTextOpacity = Color.alpha(hintColor);
							if(hintTextOpacity > 8)
							{
								// Integer division happens before Math.round, so an alpha of 205
								// becomes 102; alphas of 8 or less are kept as they are.
								hintTextOpacity = Math.round(hintTextOpacity/2);
							}																
							hintColor = Color.argb(hintTextOpacity, Color.red(hintColor), Color.green(hintColor) , Color.blue(hintColor));
						}else
						{
							// Without an alpha part the hint gets a fixed alpha of 128, e.g.
							// "#FFFFFF" gives argb(128, 255, 255, 255).
							hintColor = Color.argb(128, Color.red(hintColor), Color.green(hintColor) , Color.blue(hintColor));
						}						
						mUserNameField.setHintTextColor(hintColor);
						mPasswordField.setHintTextColor(hintColor);
					}
								
					String title = parser.getCloudIdText();
					if(!TextUtils.isEmpty(title)) mUserNameField.setHint(title);
					
					String titleInputType = parser.getCloudIdKeyboardType();
					if(!TextUtils.isEmpty(titleInputType)){mUserNameField.setInputType(convertInputType(titleInputType));}					
					
					String passwordTitle = parser.getPasswordText();
					if(!TextUtils.isEmpty(passwordTitle)) mPasswordField.setHint(passwordTitle);  
					
					String buttonText = parser.getCloudButtonText();
					if(!TextUtils.isEmpty(buttonText)) mSubmit.setText(buttonText);
					
					// Set main button text color
		            String mainButtonTextColor = parser.getMainButtonTextColor();
		            if(!TextUtils.isEmpty(mainButtonTextColor)) mSubmit.setTextColor(convertAlphaColor(mainButtonTextColor));
				}
				
				if (showQR)
				{
					String scanQrTitle = parser.getQrButtonText();
					if(!TextUtils.isEmpty(scanQrTitle)) mScanQrText.setText(scanQrTitle);;
					
					// The QR caption reuses the user name and password text color; there is no
					// separate QR color.
					String qrTextColor = parser.getUsernamePasswordTextColor();
		            if(!TextUtils.isEmpty(qrTextColor)) mScanQrText.setTextColor(convertAlphaColor(qrTextColor));
				}
			
	            // set background
	            String backgroundColor = parser.getBgColor();
	            RelativeLayout login_layout = (RelativeLayout)findViewById(R.id.login_layout);
	            Drawable drawableBackground =  new URL(FULL_ASSETS_DIR+ "cloudBgImage.png").asDrawable();
            	// Three cases: color and image give the color layered under the image, since
            	// LayerDrawable draws its array in order; no color gives the image alone; color
            	// without an image gives the plain color.
            	if(!TextUtils.isEmpty(backgroundColor) && drawableBackground != null)
	            {
	            	ColorDrawable drawableColor = new ColorDrawable(convertAlphaColor(backgroundColor));	            	        	
	            	LayerDrawable layerdBackground = new LayerDrawable(new Drawable[] {drawableColor, drawableBackground});
	            	Util.setBackgroundDrawable(login_layout, layerdBackground);
	            }
	            else if(TextUtils.isEmpty(backgroundColor))
	            {										
	       		 Util.setBackgroundDrawable(login_layout, drawableBackground);
	            }
	            else
	            {
	            	ColorDrawable drawableColor = new ColorDrawable(convertAlphaColor(backgroundColor));
	            	Util.setBackgroundDrawable(login_layout, drawableColor);
	            }
			
	            
	            String nfcMessage = parser.getNfcText();
	            
	            // Without NFC text in the XML the NFC row is hidden, even on devices that have
	            // NFC.
	            if(TextUtils.isEmpty(nfcMessage))
	            {
	            	LinearLayout nfcLayout = (LinearLayout)findViewById(R.id.nfclayout);
	            	nfcLayout.setVisibility(View.GONE);
	            }
	            else
	            	nfcText.setText(nfcMessage);
	            
	            // An unknown (0) type is mapped to production; any other type shows the beta
	            // label.
	            mWebPortalType = parser.getWebPortalType();
	            // 0 is treated as the default portal type 1
	            if (mWebPortalType == InitialDownloader.WEBPORTAL_TYPE_UNKNOWN)
	            	mWebPortalType = InitialDownloader.WEBPORTAL_TYPE_PRODUCTION;
	            
	    		TextView txtWebPortalTypeBeta = (TextView)findViewById(R.id.txtWebPortalTypeBeta);
	    		if (mWebPortalType == InitialDownloader.WEBPORTAL_TYPE_PRODUCTION)
	    			txtWebPortalTypeBeta.setVisibility(View.GONE);
	            else 
	            	txtWebPortalTypeBeta.setVisibility(View.VISIBLE);
	            
	            
				// Hardcoded cloud ID
				mHardcodedCloudId = parser.getHardcodedCloudId();
				mAllowEmptyProvisioning = parser.isAllowEmptyProvisioning();
				// Login screen links
				XML cloudLinks = parser.getCloudLinksTree();
				if (cloudLinks != null) {
					XML[] linkNodes = cloudLinks.getChildren();
					if (linkNodes != null) {
						// At most two links are shown and extra nodes are ignored. A link gets its
						// text only when both title and url are present, but it is made visible
						// either way.
						TextView[] links = new TextView[2];
						links[0] = (TextView) findViewById(R.id.link1);
						links[1] = (TextView) findViewById(R.id.link2);

						for (int i = 0; i < linkNodes.length && i < links.length; i++) {
							String linkTitle = linkNodes[i]
									.getChildValue("title");
							String url = linkNodes[i].getChildValue("url");
							if (!TextUtils.isEmpty(linkTitle)
									&& !TextUtils.isEmpty(url)) {
								links[i].setText(Html.fromHtml("<a href="
										+ url + ">" + linkTitle + "</a> "));
							}
							// Link color
							String urlColor = linkNodes[i]
									.getChildValue("textColor");
							if (!TextUtils.isEmpty(urlColor)) {
								links[i].setLinkTextColor(convertAlphaColor(urlColor));

							}

							links[i]
									.setMovementMethod(LinkMovementMethod.getInstance());
							links[i].setVisibility(View.VISIBLE);
						}
					}
				}
				mCloudPortalAddresses = parser.getCloudPortalAddresses();
        	}
        	finally
        	{
            	// Closes the parser even when a getter throws; the exception still propagates out
            	// to onCreate.
            	parser.close();
        	}
        }		        
	}

	protected void setLoginViewCenter()
	{
		// Called when only the QR option remains; it hides the separator and centers the login
		// container vertically.
		findViewById(R.id.seprator_layout).setVisibility(View.GONE);
	
		RelativeLayout login_container = (RelativeLayout)findViewById(R.id.login_container);
		RelativeLayout.LayoutParams loginContainerLayout = (RelativeLayout.LayoutParams) login_container.getLayoutParams();
		// The rule is added to the existing layout params and takes effect on the next layout
		// pass.
		loginContainerLayout.addRule(RelativeLayout.CENTER_VERTICAL);
	
	}

	/**
	 * Returns null if the embedded asset is missing, reading it fails, or parsing throws; in all
	 * of these cases onSubmit falls back to remote provisioning.
	 */
	private XML getLocalProvisioning() {
		XML xml = null;
		InputStream inputStream;
		try {
			inputStream = getAssets().open("Provisioning/embeddedProvisioning.xml");
		} catch (IOException ex) {
			return xml;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] bytes = new byte[BUFFER_SIZE];
		int read;
		String data;
		try {
			// Copies the asset in 1024-byte chunks until read returns -1 at the end of the stream,
			// then decodes all bytes as UTF-8.
			while ((read = inputStream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, read);
			}
			data = outputStream.toString("UTF-8");
		} catch (final IOException ex) {
			return xml;
		} finally {
			try {
				inputStream.close();
			} catch (IOException ex) {
			}
		}
		try {
			xml = XML.parse(data);
		} catch (Exception ex) {
		}
		return xml;
	}

	protected void onSubmit() {
		// An empty cloud ID, typed or hardcoded, stops here with the fill-all dialog and nothing
		// is downloaded.
		if (TextUtils.isEmpty(getCloudId())) {
			showDialog(DIALOG_EMPTY_CODE);
		} else {
				// With a hardcoded ID and an embedded provisioning asset, the activationCode
				// default of the first matching prefKeys child must equal the hardcoded ID
				// exactly, case included.
				if(!TextUtils.isEmpty(mHardcodedCloudId)) {
					XML localProvisioning = getLocalProvisioning();
					if (localProvisioning != null) {
						String provisionedCode = null;
						XML prefkeys = localProvisioning.getChild("prefKeys");
						XML[] propsXml = prefkeys.getChildren();
						if (propsXml != null && propsXml.length != 0) {
							for (int indexProp = 0; indexProp < propsXml.length; indexProp++) {
								XML propXml = propsXml[indexProp];
								String propName = propXml.getAttribute("name");
								if (propName != null) {
									if (propName.equals("activationCode")) {
										provisionedCode = propXml.getAttribute("default");
										break;
									}
								}
							}
						}
						// For example, hardcoded "acme" with activation code "acme" selects local
						// provisioning, while "ACME" or no activationCode key shows a toast and
						// closes the screen.
						if (provisionedCode == null || (!TextUtils.isEmpty(mHardcodedCloudId) && !provisionedCode.equals(mHardcodedCloudId))) {
							Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_LONG).show();
							finish();
							return;
						} else {
							mUseLocalProvisioning = true;
						}
					} else {
						mUseLocalProvisioning = false;
					}
				} else {
					mUseLocalProvisioning = false;
				}
				downloadProvisioning();
		}
	}

	protected void downloadProvisioning() {
		// Cleared so an error message from an earlier attempt is not reused.
		mError = null;
		// check network
		ConnectivityManager connection = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo info = connection.getActiveNetworkInfo();
		// Only an active network in the CONNECTED state starts a download; anything else shows one
		// of the network failure dialogs.
		if (info != null
				&& info.getState() == NetworkInfo.State.CONNECTED) {
			mInitialDownloader = new InitialDownloader(mCloudPortalAddresses);
			// All three callbacks are registered before start is called, so any early result still
			// finds them.
			mInitialDownloader.notifyComplete(new InitialDownloader.CompletionCallback()
        	{
            	public void run(int result)
            	{
    				mDownloading = false;
            		// Both dialogs are assigned only after start returns true, so this callback
            		// expects to run after that point.
            		mProgressDialog.dismiss();
            		mParsingDialog.dismiss();
            		
            			switch (result) {
            			case InitialDownloader.RESULT_TYPE_SUCCESS: {
            				XML extProv = mInitialDownloader.getExternalProvisioning();
            				// On success the external provisioning is stored and the app is marked
            				// provisioned before the downloaded theme zip is installed.
            				CloudphoneAppContext.setExternalProvisioning(extProv);
        					CloudphoneAppContext.onProvisioned();

        					String themeZipPath = CloudphoneAppContext.getDownloadedThemeZipPath();
        					String id = ThemeManager.addTheme(themeZipPath);
        					// A null theme ID raises a RuntimeException instead of going on to the
        					// main screen.
        					if(id == null) {
        						throw new RuntimeException("Cannot add theme");
        					} else {
        						// On success the reset request is cancelled, the main activity
        						// opens, and this screen finishes.
        						CloudphoneAppContext.cancelReset();
        	                    startActivity(mProvisionedActivity);
        	                    finish();
        					}
            				break;
            			}
            			
            			default: {
                    		// On any failure the button is re-enabled, because mDownloading was
                    		// cleared above.
                    		updateSubmitButton();

            				String errorMsg;
                        	switch (result)
                        	{
                        	case InitialDownloader.RESULT_TYPE_NOT_FOUND:
                        		errorMsg =
                                	getResources().getText(R.string.cloud_id_not_found).toString();
                        		mError = errorMsg;
                        		break; 
                        	case InitialDownloader.RESULT_TYPE_LOCKED:
                        		errorMsg =
                                	getResources().getText(R.string.cloud_id_locked).toString();
                        		mError = errorMsg;
                        		break; 
                        	default: 
                        		errorMsg = mInitialDownloader.getErrorMessage();
                        		// Results other than not-found and locked use the downloader's own
                        		// message, falling back to the generic server error when it is
                        		// empty.
                        		if (errorMsg.isEmpty()) {
                        			errorMsg = getResources().getText(R.string.server_error).toString();
                        		}
                        		mError = errorMsg;
                        		break;
                        	}
                    		// The message comes from mError, which onPrepareDialog copies into the
                    		// dialog each time it is shown.
                    		showDialog(DIALOG_ERROR_PROVISIONING);
            			}
            			}
            	}
        	});
			mInitialDownloader.notifyProgress(new InitialDownloader.ProgressChangeCallback(){
				public void run(float completeness) {
					if(mAlive) {							
						mProgressDialog.show();
						// Completeness is a fraction scaled to percent, e.g. 0.42 sets the bar to
						// 42.
						mProgressBar.setProgress((int) (completeness * 100));
	            	}
				}
			});
			mInitialDownloader.notifyStateChanged(new InitialDownloader.StateChangedCallback(){
				public void run() {
				}
			});
				
			// Set before start so the button is disabled while the request is in flight.
			mDownloading = true;
			updateSubmitButton();
				// A false return means nothing was started; the flag is cleared and the error
				// dialog shows the cannot-start message.
				if (!mInitialDownloader.start(getCloudId(), getUsername(), getPassword(), InitialDownloader.WEBPORTAL_TYPE_PRODUCTION)) {
					mDownloading = false;
					updateSubmitButton();
					mError = getResources().getString(R.string.cannot_start_provisioning);
					showDialog(DIALOG_ERROR_PROVISIONING);
				} else {
					// show dialog
					
					View downloadView = getLayoutInflater().inflate(R.layout.theme_download, null);
					mProgressBar = (ProgressBar) downloadView.findViewById(R.id.status);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel stops the downloader, closes both dialogs and
									// re-enables the button.
									mInitialDownloader.cancel();
									mProgressDialog.dismiss();
									mParsingDialog.dismiss();
									mDownloading = false;
									updateSubmitButton();
								}
							});
					builder.setTitle(R.string.downloading);
					builder.setCancelable(true);
					// The bar dialog is only built here; the progress callback shows it on the
					// first progress update.
					mProgressDialog = builder.setView(downloadView).create();
					// An indeterminate, cancelable spinner shown at once, until the completion
					// callback or the cancel button dismisses it.
					mParsingDialog = ProgressDialog.show (this, null, AndroidUtil.getString(R.string.loading), true, true, null);
				}
			}
			else {
	                showDialog(mProvisioning == null ? DIALOG_NETWORK_CONNECTION_FAILED :
	                    DIALOG_NETWORK_CONNECTION_FAILED_QUIT);
			}
	}

	@Override
	protected void onDestroy() {
		// Clearing mAlive makes any later progress callback skip showing the dialog.
		sInstance = null;
		mAlive = false;
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
        }
        
        try {
            // The receiver is registered only on the unprovisioned path of onCreate; unregistering
            // one that was never registered throws IllegalArgumentException, which the catch
            // absorbs.
            unregisterReceiver(mQrReceiver);
        }
        catch (RuntimeException ex) {
            // if it was never registered then ignore
        }
        // Pairs with initVerifier in onCreate.
        CloudphoneAppContext.deleteVerifier();
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Activity builds each dialog once in onCreateDialog and reuses it, so the current mError
		// is set again on every show.
		case DIALOG_ERROR_PROVISIONING: {
			Log.info(TAG, "Message: %s", mError);
			((AlertDialog) dialog).setMessage(mError);
			break;
		}
		default:
			super.onPrepareDialog(id, dialog);
		}		
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for ids without a case here, and for the provisioning error when mError is
		// null.
		AlertDialog dialog = null;
		switch (id) {
        case DIALOG_EMPTY_CODE:
        	dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.please_fill_all)
                    .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                    .setNeutralButton(getResources().getString(R.string.ok), null).create();
			break;
		case DIALOG_INVALID_NAME:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.invalid_name)
                    .setTitle(getResources().getString(android.R.string.dialog_alert_title))
                    .setNeutralButton(getResources().getString(R.string.ok), null).create();
			break;
		case DIALOG_NETWORK_CONNECTION_FAILED:
            dialog = Util.createCallErrorDialog(MainTabActivity.DIALOG_CALL_FAILED_NETWORK, this);
			break;
		case DIALOG_NETWORK_CONNECTION_FAILED_QUIT:
            // This variant closes the whole screen on both OK and back or cancel.
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.no_network_connection)
                    .setTitle(R.string.error)
                    .setOnCancelListener(new DialogInterface.OnCancelListener () {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                    .setNeutralButton(R.string.ok, new Dialog.OnClickListener () {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                    .create();
			break;
		case DIALOG_CERTIFICATE_ERROR:
			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.network_security_error)
    				.setMessage(R.string.certificate_validation_failed)
					.setPositiveButton(R.string.add_exception,
    						new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(
    								DialogInterface dialog, int which)
    							{
    								// Accepting records the stored host and hash pair as a
    								// certificate exception; the negative button only dismisses
    								// the dialog.
    								CloudphoneAppContext.addCertificateException(
    									mCertificateHostException,
    									mCertificateHashException);
    							}
    						})
    				.setNegativeButton(R.string.cancel_downloading, null)
					.create();
			break;
		case DIALOG_ERROR_PROVISIONING:
			if (mError != null) {
				dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(mError).setTitle(mTitle)
						.setNeutralButton(getResources().getString(R.string.ok), null)
						.create();

			}
			break;
		}
		return dialog;
	}

	public static void setAssetDrawable(String name, int id, Context context) {
		// The context must be an Activity, because it is cast. The view must be a LinearLayout,
		// which gets the image as its background, or an ImageView. An ImageView is sized to a
		// square a third of the screen width, e.g. 360×360 px on a 1080 px wide screen.
		Drawable backgroundDrawable =  new URL("asset:" + name).asDrawable();
		Activity activity = (Activity)context;
		View view = activity.findViewById(id);
		if(view != null)
		{
			if(view instanceof LinearLayout)
			 Util.setBackgroundDrawable(view, backgroundDrawable);
			else{
				ImageView imageView = (ImageView)view;
				imageView.setImageDrawable(backgroundDrawable);
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
	            imageView.getLayoutParams().height =(width/3);
	            imageView.getLayoutParams().width = (width/3);
			}
		}
	}
	
	public static void setAssetDrawableBackgroundLogo(String name, int id, Context context) {
		// Same lookup as setAssetDrawable, but an ImageView keeps its own size and aspect ratio
		// and is scaled down to fit inside its bounds.
		Drawable backgroundDrawable =  new URL("asset:" + name).asDrawable();
		Activity activity = (Activity)context;
		View view = activity.findViewById(id);
		if(view != null)
		{
			if(view instanceof LinearLayout)
			 Util.setBackgroundDrawable(view, backgroundDrawable);
			else{
				ImageView imageView = (ImageView)view;
				imageView.setImageDrawable(backgroundDrawable);
				imageView.setAdjustViewBounds(true);
	            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            imageView.refreshDrawableState();	            
			}
		}
	}
    private void setCorrectQR()
    {
        mCorrectQrSchemas = new ArrayList<String>();
        mCorrectQrSchemas.add(new String("cloudsoftcode"));
        mCorrectQrSchemas.add(new String("csc"));
    }
    
	private void registerQRReceiver()
	{
		registerReceiver(mQrReceiver, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE));
	}
	
    private void playSound(int resource)
    {
    	// The previous player is released before a new one is created, so only one is held at a
    	// time; onDestroy releases the last one.
    	if (null != mMediaPlayer) {
    		mMediaPlayer.release();
    	}
    	mMediaPlayer = MediaPlayer.create(this, resource);
    	mMediaPlayer.start();
    }
        
    private boolean checkQRCallback(ArrayList<String> scannedCodes,
        boolean softControl)
    {
        boolean validCode = false;
        MAINLOOP:
        for (String code : scannedCodes) {
            String qrContent = null;
            int colon = code.indexOf(':');
            if (colon != -1) {
                String prefix = code.substring(0, colon);
                for (String knownPrefix : mCorrectQrSchemas) {
                    // Soft matching, used for NFC, accepts a prefix that contains a scheme name,
                    // e.g. "xcsc" matches "csc". Strict matching, used for camera scans, requires
                    // the prefix to equal the scheme name.
                    if (softControl) {
                        if (prefix.contains(knownPrefix)) {
                            qrContent = code.substring(colon + 1);
                            break;
                        }
                    }
                    else {
                        if (prefix.equals(knownPrefix)) {
                            qrContent = code.substring(colon + 1);
                            break;
                        }
                    }
                }
            }
            else {
                qrContent = code;
            }

            if (qrContent != null) {
                handleUrl(qrContent);
                onSubmit();
                playSound(R.raw.qr_ack);
                validCode = true;
                break MAINLOOP;
            }
        }
        if (!validCode) {
            Toast.makeText(this, R.string.invalid_qr_code,
            	Toast.LENGTH_SHORT).show();
            playSound(R.raw.qr_error);
        }

        return validCode;
    }
    
    public void onResume()
    {
        super.onResume();

        // check to see if a NFC tag was sent this Activity (like if it was
        // placed into foreground mode), in which case,
        // it is treated as if it was sent to this function
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            processIntent(getIntent());
            getIntent().setAction(null);
        }
    }
    
    public void onNewIntent(Intent intent)
    {
        // Store this intent, such that if the process/activity is stopped and
        // then restarted on demand, the state of the intent is acted upon.
        setIntent(intent);
    }
        
    @TargetApi(16)
	void processIntent(Intent intent)
    {
        // An NFC Text record's payload starts with a status byte and a language code, so the text
        // before the first colon includes them; soft matching in checkQRCallback still finds the
        // scheme name inside it.
        ArrayList<String> scannedCodes = new ArrayList<String>();

            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
            for (Parcelable msg : rawMsgs) {
                NdefMessage message = (NdefMessage)msg;
                for (NdefRecord record : message.getRecords()) {
                    // Filter the NDEF messages to just accept text/plain MIME types
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                        "text/plain".equals(record.toMimeType())) {
                        scannedCodes.add(new String(record.getPayload()));                              
                    }
                }
            }
        if (!scannedCodes.isEmpty()) {
        	checkQRCallback(scannedCodes, true);
        }
    }
    private class QrReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The ordered broadcast sent below names this receiver as its result receiver; the
            // result arrives with action "qrcode", and this check ignores it instead of handling
            // it again.
            if (action.equals(QRCodeActivity.SCANNED_QR_CODE)) {
                // Ok the QR code is here
                Bundle bundle = intent.getExtras();
                // The scanned codes sit in a nested bundle stored under the action name, in a
                // string list called "qrcodes".
                bundle = bundle.getBundle(action); 

                boolean validCode = checkQRCallback(
                    bundle.getStringArrayList("qrcodes"), false);

                // Return ack to front-end about the validity of the QR code      
                Intent result = new Intent();
                result.setAction("qrcode");
                result.putExtra("qrcode", validCode);
                // Reports validity as a boolean extra in a "qrcode" ordered broadcast, starting
                // with RESULT_OK.
                context.sendOrderedBroadcast(result, null, this, null,
                	Activity.RESULT_OK, null, null);
            }
        }
    }
}

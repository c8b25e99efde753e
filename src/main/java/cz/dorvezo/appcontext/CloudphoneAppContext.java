/*
 * Specializes AppContext for the Cloudphone build with a one-account default, a web-based EULA
 * manager and theme switching through ThemeManager. Provisioning state is mirrored by two activity
 * aliases that setAliases toggles from the static onProvisioned and onReset hooks; onReset also
 * unregisters from GCM. Test-mode call terminations become error dialogs through the inherited
 * reportError, and certificate errors are passed to the live ThemeRequestActivity.
 */
package cz.dorvezo.appcontext;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;

/**
 * Default application properties.
 */
public class CloudphoneAppContext extends AppContext {
	/**
	 * Codes for reportCallTimeout; any other value shows no message.
	 */
	private static final int CALLTIMEOUT_TESTBUILD = 1;
	private static final int CALLTIMEOUT_TESTCODE = 0;

	@Override
	protected void overrideDefaults() {
		super.overrideDefaults();
		// Set after the superclass defaults, so this value of one is the last default applied to
		// maxAccounts.
		maxAccounts.overrideDefault(1);
	}

	/**
	 * Buckets the screen width: 640 or more gives xhdpi, 480 to 639 hdpi, 320 to 479 mdpi, and
	 * lower widths ldpi, so a width of 600 yields hdpi; without a context the result is null.
	 */
	public static String getResolution() {
		Context context = AndroidUtil.getContext();
		String resolution = null;
		if (context != null) {
			if (AndroidUtil.getScreenWidth() >= 640) {
				resolution="xhdpi";
			} else if (AndroidUtil.getScreenWidth() >= 480) {
				resolution="hdpi";
			} else if (AndroidUtil.getScreenWidth() >= 320) {
				resolution="mdpi";
			} else {
				resolution="ldpi";
			}
		}
		return resolution;
	}

	@Override
	protected void createEulaManagement() {
		mEulaManagement = new CloudphoneDefaultEulaManagment();
	}

	/**
	 * Process the selected theme, setting up the global ThemeManager structures.
	 * @param themeId string designating the theme, empty for the default theme
	 * @return true if everything went OK
	 */
	protected boolean reloadTheme(String themeId) {
		//use default theme
		if (TextUtils.isEmpty(themeId)) {
			// An empty id is turned into null, so the default theme reaches ThemeManager and the
			// theme key in a single form.
			themeId=null;
		}
		// The global ThemeManager state and the stored preference change before rethemeAll, so
		// activities are re-themed with the new theme already in place; this method has no failure
		// path.
		ThemeManager.sCurrentThemeId = themeId;
		ThemeManager.theme = ThemeManager.getThemeValues(themeId);

		theme.set(themeId);

		SoftphoneApplication.sInstance.mRunningActivities.rethemeAll();
		return true;
	}

	/**
	 * Report to the user that a call was terminated in testing mode.
	 * @param messageType which testing-mode message to show
	 */
	public void reportCallTimeout(int messageType) {
		switch (messageType) {
		case CALLTIMEOUT_TESTCODE:
			reportError(SoftphoneApplication.sInstance.getResources().getText(R.string.testing_mode).toString(),
					SoftphoneApplication.sInstance.getResources().getText(R.string.call_was_terminated).toString());
			break;
		case CALLTIMEOUT_TESTBUILD:
			reportError(SoftphoneApplication.sInstance.getResources().getText(R.string.testing_mode).toString(),
					SoftphoneApplication.sInstance.getResources().getText(R.string.call_was_terminated_test_build).toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Toggle the pseudo activities (.CallIntentAlias and cloudsoftcode):
	 * the call alias is enabled once provisioned, the cloudsoftcode alias otherwise.
	 *
	 * @param provisioned
	 */
	private static void setAliases(boolean provisioned){
		Context context = AndroidUtil.getApplicationContext();
		PackageManager pm = context.getPackageManager();

		// The two aliases always end in opposite states, so exactly one is enabled after each
		// call; DONT_KILL_APP keeps the app process running while component states change.
		ComponentName dial = new ComponentName(context, "cz.dorvezo.softphone.ui.CallIntentAlias");
		pm.setComponentEnabledSetting(dial,
			provisioned ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);

		ComponentName open = new ComponentName(context, "cz.dorvezo.softphone.ui.cloudsoftcode");
		pm.setComponentEnabledSetting(open,
			provisioned ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			PackageManager.DONT_KILL_APP);
	}

	public static native boolean processLink(String link, boolean confirm);
	public static native void initVerifier();
	public static native void deleteVerifier();
	public static native void setExternalProvisioning(XML provisioningXML);

	public static native void resetIfRequested();
	public static native String getDownloadedThemeZipPath();

	/**
	 * Unregisters from GCM and switches the aliases back to the unprovisioned state.
	 */
	public static void onReset() {
		GCMRegistrar.unregister(AndroidUtil.getApplicationContext());
		setAliases(false);
	}

	public static void onProvisioned() {
		setAliases(true);
	}
	public static void onCertificateError(String host, String certificateHash) {
		// Without a ThemeRequestActivity instance the error is dropped; otherwise host and hash
		// are stored on that instance before the dialog is requested.
		if (ThemeRequestActivity.sInstance != null) {
			ThemeRequestActivity.sInstance.mCertificateHashException = certificateHash;
			ThemeRequestActivity.sInstance.mCertificateHostException = host;
			ThemeRequestActivity.sInstance.showDialog(ThemeRequestActivity.DIALOG_CERTIFICATE_ERROR);
		}
	}

	public static native void cancelReset();
	public static native void addCertificateException(String host, String certificateHash);

}

package cz.dorvezo.appcontext;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.internal.AccountTemplate;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.dial.ui.DialogActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.softphone.CellularCapabilities;
import cz.dorvezo.softphone.EntropyActivityLifecycleCallbacks;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default application properties.
 */
public class AppContext extends Preferences {
	public final Preferences.Key<Boolean> showGSMButton = new Preferences.Key<Boolean>("showGSMButton");
	public final Preferences.Key<Boolean> globe = new Preferences.Key<Boolean>("globe");
	public final Preferences.ROKey<Boolean> readyForRelease = new Preferences.ROKey<Boolean>("readyForRelease");
	public final Preferences.ROKey<Boolean> recordingDisabled = new Preferences.ROKey<Boolean>("norec");
	public final Preferences.Key<Boolean> confirmRewriterOverride = new Preferences.Key<Boolean>("confirmRewriterOverride");
	public final Preferences.Key<Boolean> showEmptyQuickdialItem = new Preferences.Key<Boolean>("showEmptyQuickdialItem");
	public final Preferences.Key<String> pushToken = new Preferences.Key<String>("gcmToken");
	public final Preferences.Key<String> showSmsTab = new Preferences.Key<String>("showSmsTab");
	public final Preferences.ROKey<String> allCodecs = new Preferences.ROKey<String>("allCodecs");
	public final Preferences.Key<String> iddPrefix = new Preferences.Key<String>("iddPrefix");
	public final Preferences.Key<String> tabOrder = new Preferences.Key<String>("tabOrder");
	public final Preferences.Key<Boolean> writeToNativeHistory = new Preferences.Key<Boolean>("writeToNativeHistory");
	public final Preferences.Key<Boolean> eulaAgreed = new Preferences.Key<Boolean>("eulaAgreed");
	public final Preferences.Key<String> eulaUrl = new Preferences.Key<String>("eulaUrl");
	public final Preferences.Key<String> gsmCallInterruptionBehavior = new Preferences.Key<String>("gsmCallInterruptionBehavior");
	public final Preferences.Key<String> gsmInterruptionEvent = new Preferences.Key<String>("gsmInterruptionEvent");
	public final Preferences.Key<String> gsmInterruptionMessage = new Preferences.Key<String>("gsmInterruptionMsg");
	public final Preferences.Key<String> dialActionOnTap = new Preferences.Key<String>("dialActionOnTap");
	public final Preferences.Key<String> dialActionOnDoubleTap = new Preferences.Key<String>("dialActionOnDoubleTap");
	public final Preferences.Key<String> dialActionOnLongPress = new Preferences.Key<String>("dialActionOnLongPress");
	public final Preferences.Key<String> gsmDialActionOnTap = new Preferences.Key<String>("gsmDialActionOnTap");
	public final Preferences.Key<String> gsmDialActionOnDoubleTap = new Preferences.Key<String>("gsmDialActionOnDoubleTap");
	public final Preferences.Key<String> gsmDialActionOnLongPress = new Preferences.Key<String>("gsmDialActionOnLongPress");
	public final Preferences.Key<Boolean> showContactsWithoutNumber = new Preferences.Key<Boolean>("showContactsWithoutNumber");
	public final Preferences.Key<Boolean> showGsmCallOption = new Preferences.Key<Boolean>("showGsmCallOption");
	public final Preferences.Key<Boolean> isBusiness = new Preferences.Key<Boolean>("isBusiness");
	public final Preferences.Key<Boolean> proximitySensor = new Preferences.Key<Boolean>("proximitySensor");
	public final Preferences.Key<Boolean> adhocForwarding = new Preferences.Key<Boolean>("adhocForwarding");
	public final Preferences.Key<String> lastDialedUri = new Preferences.Key<String>("lastDialedUri");
	public final Preferences.Key<String> lastUsedQDMode = new Preferences.Key<String>("lastUsedQDMode");
	public final Preferences.Key<String> lastEmailAddress = new Preferences.Key<String>("lastEmailAddress");
	public final Preferences.Key<Integer> missedCount = new Preferences.Key<Integer>("missedCount");
	public final Preferences.Key<Boolean> keyTones = new Preferences.Key<Boolean>("keyTones");
	public final Preferences.Key<Boolean> notificationsEnabled = new Preferences.Key<Boolean>("notificationsEnabled");
	public final Preferences.Key<Integer> talkTimeTotal = new Preferences.Key<Integer>("totalTalkTimeInSeconds");
	public final Preferences.Key<Integer> talkTimePreviousMonth = new Preferences.Key<Integer>("prevMonthTalkTimeInSeconds");
	public final Preferences.Key<Integer> talkTimeThisMonth = new Preferences.Key<Integer>("thisMonthTalkTimeInSeconds");
	public final Preferences.Key<String> mohFile = new Preferences.Key<String>("mohFile");
	public final Preferences.Key<String> theme = new Preferences.Key<String>("currentTheme");
	public final Preferences.Key<Boolean> autoSendVideo = new Preferences.Key<Boolean>("autoSendVideo");
	public final Preferences.Key<String> dialField = new Preferences.Key<String>("dialField");
	public final Preferences.Key<Integer> maxAccounts = new Preferences.Key<Integer>("maxAccounts");
	public final Preferences.Key<Boolean> showSendLogToDorvezo = new Preferences.Key<Boolean>("showSendLogToDorvezo");
	public final Preferences.Key<String> tlsEnabledCipherSuites = new Preferences.Key<String>("tlsEnabledCipherSuites");
	public final Preferences.ROKey<String> tlsAllCipherSuites = new Preferences.ROKey<String>("tlsAllCipherSuites");
	public final Preferences.Key<Boolean> confirmExit = new Preferences.Key<Boolean>("confirmExit");
	public final Preferences.ROKey<String> provisioningHost = new Preferences.ROKey<String>("provisioningHost");
	public final Preferences.Key<Boolean> handleIntentActionCall = new Preferences.Key<Boolean>("handleIntentActionCall");
	public final Preferences.Key<String> catchNewNativeOutgoingCall = new Preferences.Key<String>("catchNewNativeOutgoingCall");
	public final Preferences.Key<String> allowedWiFiSSIDs = new Preferences.Key<String>("allowedWiFiSSIDs");
	public final Preferences.Key<Boolean> showAboutEgg = new Preferences.Key<Boolean>("showAboutEgg");
	public final Preferences.Key<Boolean> showContactListPhoto = new Preferences.Key<Boolean>("showContactListPhoto");
	public final Preferences.Key<Boolean> showContactListSource = new Preferences.Key<Boolean>("showContactListSource");
	public final Preferences.Key<String> customTabTitle = new Preferences.Key<String>("customTabTitle");
	public final Preferences.ROKey<Boolean> rewriteSmsRecipientBeforeStoring = new Preferences.ROKey<Boolean>("rewriteSmsRecipientBeforeStoring");

	private Tracking mTracking;
	protected EulaManagement mEulaManagement;
	protected CallHandler mCallHandler;
	public boolean mGcmSuccessfullyRegistered = false;

/**
	 * Report an unexpected error condition for the user to see
	 *
	 * Unexpected errors are conditions that can only arise due to bugs or
	 * configuration errors on the server not on the user's device.
	 *
	 * @apiNote You can override this to e.g. log this error condition.
	 * @param caption Short caption to display to the user
	 * @param text Description of the error to show to the user
	 */
	public void reportError(String caption, String text) {
		try {
			Intent intent = new Intent(SoftphoneApplication.sInstance, DialogActivity.class);
			intent.putExtra("dialog", 3);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("title", caption);
			intent.putExtra("message", text);
			SoftphoneApplication.sInstance.startActivity(intent);
		} catch (Exception e) {
			// Fall back to a toast when the dialog activity cannot be started.
			Toast.makeText(SoftphoneApplication.sInstance, text, Toast.LENGTH_LONG).show();
		}
	}

	public native void sanitizeAccount(XML account);
	public native AccountTemplate getAccountSpecificTemplate(XML account);
	public native AccountTemplate getDefaultAccountTemplate();
	public native boolean initializeAddon(String addon);
	public native boolean applicationIsInBackground();
	public native XML newAccountDefault();
	public native AccountTemplate templateFromString(String template);
	public native XML transformAccountBeforeEdit(XML unencryptedAccount);
	public native XML transformAccountAfterEdit(XML decryptedAccount);
	public native static String replaceUrlParameters(String url, XML account);
	protected native Tracking createTracking();

	public static String getCurrentSsid() {
		String ssid = null;
		Context context = AndroidUtil.getContext();
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo != null && networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null) {
				ssid = connectionInfo.getSSID();
			}
		}
		return ssid;
	}

	public void editAccount(String accountId) {
		final XML accountXml = Instance.Registration.findAccount(accountId);
		if (accountXml != null) {
			String value = accountXml.getAttribute("import");
			boolean createNew = (value != null && "1".equals(value));
			Intent i = new Intent();
			i.putExtra("INTENT_EXTRA_PLIST_TAG", createNew ? "newaccount" : "editaccount");
			i.putExtra("INTENT_EXTRA_ID", accountId);
			i.setClass(SoftphoneApplication.sInstance, Settings.formActivity);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SoftphoneApplication.sInstance.startActivity(i);
		}
	}

	public boolean canReprovisionNow() {
		return (!SettingsFormActivity.isCreated() && Instance.Calls.getNonTerminalCallCount() <= 0);
	}

	protected void createCallHandler() {
		if (mCallHandler == null) {
			mCallHandler = new DefaultCallHandler();
		}
	}

	/**
	 * Get instance of class EULA mangement
	 */
	final public EulaManagement eulaManagement() {
		if (mEulaManagement == null) {
			createEulaManagement();
		}
		return mEulaManagement;
	}

	protected void createEulaManagement() {
		if (mEulaManagement == null) {
			mEulaManagement = new DefaultEulaManagement();
		}
	}

	/**
	 * Get instance of class CallHandler
	 */
	final public CallHandler callHandler() {
		if (mCallHandler == null) {
			createCallHandler();
		}
		return mCallHandler;
	}

	public Tracking tracking() {
		if (mTracking == null) {
			mTracking = createTracking();
		}
		return mTracking;
	}

	/**
	 * Set the enabled state of an addon.
	 * Newly enabled addons are initialized right away.
	 *
	 * @param id The identifier of the addon.
	 * @param enabled true to enable, false to disable the addon.
	 */
	final public void setAddonEnabled(String id, boolean enabled) {
		if (Instance.Settings.isAddonEnabled(id) != enabled) {
			Instance.Settings.setAddonEnabled(id, enabled);
			if (enabled) {
				initializeAddon(id);
			}
		}
	}

	/**
	 * Set the enabled state of an addon.
	 * Newly enabled addons are initialized right away.
	 *
	 * @param addon The addon.
	 * @param enabled true to enable or false to disable.
	 */
	final public void setAddonEnabled(Addon addon, boolean enabled) {
		setAddonEnabled(Instance.Settings.getAddonId(addon), enabled);
	}

	public String getKeySalt() {
		return AndroidUtil.getApplicationId();
	}

	/**
	 * Called once the appplication is initialized
	 * Add additional initialization here
	 */
	public void onInitialized() {
		// Drop any device admin privileges held by this package.
		Context context = AndroidUtil.getApplicationContext();
		String ourPackage = context.getPackageName();
		DevicePolicyManager dpm =
			(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> admins = dpm.getActiveAdmins();
		if (admins != null) {
			for (ComponentName component : admins) {
				String packageName = component.getPackageName();
				if (packageName.equals(ourPackage)) dpm.removeActiveAdmin(component);
			}
		}
		updateNativeOutgoingCallsIntegration();
		startActivityEntropyLogging();
	}

	@TargetApi(14)
	protected void startActivityEntropyLogging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SoftphoneApplication.sInstance.registerActivityLifecycleCallbacks(
				new EntropyActivityLifecycleCallbacks() );
		}
	}

	/**
	 * Set default values to modulesettings, modulesets or addons
	 * Add additional overrides here
	 */
	@Override
	protected void overrideDefaults() {
		super.overrideDefaults();

		SharedPreferences pref = AndroidUtil.getApplicationContext().getSharedPreferences(
			"CAMPAIGN_RECEIVER_PREFERENCES", Context.MODE_PRIVATE);
		String url = pref.getString("campaign_url", null);
		if(!TextUtils.isEmpty(url)) {
			SoftphoneApplication.sAppContext.campaignTrackingUrl.overrideDefault(url);
			pref.edit().remove("campaign_url").commit();
		}
	}

	/**
	 * This allows migration of user defined settings.
	 */
	protected void migrateSettings() {}

	/**
	 * Override this to execute some code on a simulated microphone timeout.
	 */
	void onSimulatedMicrophoneTimeout() {}

	/**
	 * For release builds, allows unlocking of some options
	 * using a predefined string.
	 * @return an unlock key for the current build.
	 */
	@SuppressWarnings("static-method")
	public String getReadyForReleaseUnlockKey() {
		return SoftphoneApplication.sInstance.getResources().getString(R.string.release_secret);
	}

	/**
	 * Get the user-visible name for the given registration state.
	 * @param account Account XML object.
	 * @param state Registration state enumeration.
	 * @return ID of a string resource.
	 */
	@SuppressWarnings("static-method")
	public int getRegistrationStateLabel(XML account, RegistrationState state) {
		return Softphone.getDefaultRegistrationStateLabel(account, state);
	}

	/**
	 * Enable or disable the "Dial" alias that handles intent-based calling.
	 * @param enable
	 */
	protected static void setNativeCallIntegrationAlias(boolean enable) {
		Context context = AndroidUtil.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		ComponentName dial = new ComponentName(context, "cz.dorvezo.softphone.ui.DialIntentAlias");
		pm.setComponentEnabledSetting(dial,
			enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);
	}

	/**
	 * Decide if/how Cloudphone should handle various forms of Android call intents.
	 * "False" here means that none of the forms will be processed.
	 */
	public void updateNativeOutgoingCallsIntegration() {
		if (CellularCapabilities.canPlaceCalls(SoftphoneApplication.sInstance)) {
			SoftphoneApplication.sAppContext.handleIntentActionCall.set(false);
			setNativeCallIntegrationAlias(false);
		} else {
			SoftphoneApplication.sAppContext.catchNewNativeOutgoingCall.set("never");
			setNativeCallIntegrationAlias(SoftphoneApplication.sAppContext.handleIntentActionCall.get());
		}
		cz.dorvezo.content.receiver.NewOutgoingCallReceiver.setCatchNewNativeOutgoingCall(SoftphoneApplication.sAppContext.catchNewNativeOutgoingCall.get());
	}

	/**
	 * Gets ssid of current wifi. Wrap this method to support your prefered wifi detection
	 * mechanism.
	 * @return The ssid name of current wifi, without the surrounding quotes. Null if not available.
	 */
	public String getCurrentWifiSSID() {
		final WifiManager wifiManager =
			(WifiManager) AndroidUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		if (connectionInfo != null) {
			String ssid = connectionInfo.getSSID();
			if (!TextUtils.isEmpty(ssid)) {
				Pattern pattern = Pattern.compile("^\"(.*)\"$", Pattern.DOTALL);
				Matcher matcher = pattern.matcher(ssid);
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
		}
		return null;
	}


}

// Stand-in for the vendor's VoIP engine SDK (not available here): typed settings store, in memory, with a default per key name.
package cz.dorvezo.libsoftphone;

import android.text.TextUtils;

import cz.dorvezo.libsoftphone.data.CodecInfo;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

public class Preferences {
	// key name, default value
	private static final Object[] DEFAULTS = {
		"showGSMButton", false, "globe", false, "readyForRelease", true, "norec", false,
		"confirmRewriterOverride", true, "showEmptyQuickdialItem", true, "gcmToken", "", "showSmsTab", "",
		"iddPrefix", "00", "tabOrder", "qd,history,keypad,contacts,messages", "writeToNativeHistory", false,
		"eulaAgreed", false, "eulaUrl", "", "gsmCallInterruptionBehavior", "hold", "gsmInterruptionEvent", "offhook",
		"gsmInterruptionMsg", "", "dialActionOnTap", "autoCall", "dialActionOnDoubleTap", "options",
		"dialActionOnLongPress", "options", "gsmDialActionOnTap", "gsmCall", "gsmDialActionOnDoubleTap", "gsmOptions",
		"gsmDialActionOnLongPress", "gsmOptions", "showContactsWithoutNumber", false, "showGsmCallOption", true,
		"isBusiness", false, "proximitySensor", true, "adhocForwarding", false, "lastDialedUri", "",
		"lastUsedQDMode", "buttons", "lastEmailAddress", "", "missedCount", 0, "keyTones", true, "notificationsEnabled", true,
		"totalTalkTimeInSeconds", 0, "prevMonthTalkTimeInSeconds", 0, "thisMonthTalkTimeInSeconds", 0, "mohFile", "",
		"currentTheme", "", "autoSendVideo", false, "dialField", "", "maxAccounts", 0, "showSendLogToDorvezo", false,
		"tlsEnabledCipherSuites", "", "confirmExit", false, "provisioningHost", "", "handleIntentActionCall", false,
		"catchNewNativeOutgoingCall", "never", "allowedWiFiSSIDs", "", "showAboutEgg", false, "showContactListPhoto", true,
		"showContactListSource", false, "customTabTitle", "Browser", "rewriteSmsRecipientBeforeStoring", false,
		"rebootStart", false, "networkUse", "off", "incomingCallsMode", "fg", "keepAwake", "", "trafficLogging", false,
		"checkForVoiceMail", true, "voiceMailButtonAlwaysVisible", false, "forwardingEnabled", false, "forwardingNumber", "",
		"forwardingAdhoc", false, "volumeBoostPlayback", 0, "volumeBoostMicrophone", 0, "keypadVolume", 50,
		"pushNotificationsEnabled", true, "showDorvezo", false, "supportEmail", "", "userAgent", "",
		"customTabUrl", "", "campaignTrackingUrl", "",
	};

	private final HashMap<String, Object> mDefaults = new HashMap<String, Object>();
	private final HashMap<String, Object> mValues = new HashMap<String, Object>();

	public final Key<String> networkUse = new Key<String>("networkUse");
	public final Key<String> incomingCallsMode = new Key<String>("incomingCallsMode");
	public final Key<String> keepAwake = new Key<String>("keepAwake");
	public final Key<Boolean> trafficLogging = new Key<Boolean>("trafficLogging");
	public final Key<Boolean> checkForVoiceMail = new Key<Boolean>("checkForVoiceMail");
	public final Key<Boolean> voiceMailButtonAlwaysVisible = new Key<Boolean>("voiceMailButtonAlwaysVisible");
	public final Key<Boolean> forwardingEnabled = new Key<Boolean>("forwardingEnabled");
	public final Key<String> forwardingNumber = new Key<String>("forwardingNumber");
	public final Key<Boolean> forwardingAdhoc = new Key<Boolean>("forwardingAdhoc");
	public final Key<Integer> volumeBoostPlayback = new Key<Integer>("volumeBoostPlayback");
	public final Key<Integer> volumeBoostMicrophone = new Key<Integer>("volumeBoostMicrophone");
	public final Key<Integer> keypadVolume = new Key<Integer>("keypadVolume");
	public final Key<Boolean> pushNotificationsEnabled = new Key<Boolean>("pushNotificationsEnabled");
	public final Key<Boolean> showDorvezo = new Key<Boolean>("showDorvezo");
	public final Key<String> supportEmail = new Key<String>("supportEmail");
	public final Key<String> userAgent = new Key<String>("userAgent");
	public final Key<String> customTabUrl = new Key<String>("customTabUrl");
	public final Key<String> campaignTrackingUrl = new Key<String>("campaignTrackingUrl");

	public Preferences() {
		for (int i = 0; i < DEFAULTS.length; i += 2)
			mDefaults.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
		ArrayList<String> codecs = new ArrayList<String>();
		for (CodecInfo codec : Instance.System.getAudioCodecs())
			codecs.add(codec.payloadNumber);
		mDefaults.put("allCodecs", TextUtils.join(",", codecs));
		mDefaults.put("tlsAllCipherSuites", TextUtils.join(",", getAllTlsCipherSuites()));
		Instance.preferences = this;
	}

	/** Called by the engine's init, after the provisioned defaults are in. */
	protected void overrideDefaults() {
	}

	/** Called by the engine's init, after overrideDefaults(). */
	protected void migrateSettings() {
	}

	// a provisioned default, of the type of the built-in one
	void provision(String name, String value) {
		Object old = mDefaults.get(name);
		mDefaults.put(name, old instanceof Boolean ? (Object) (value.equals("1") || value.equals("true") || value.equals("on"))
			: old instanceof Integer ? (Object) Integer.valueOf(value) : value);
	}

	public boolean keyExists(String name) {
		return mDefaults.containsKey(name) || mValues.containsKey(name);
	}

	public String[] getAllTlsCipherSuites() {
		return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
	}

	public class ROKey<T> {
		public final String name;

		public ROKey(String name) {
			this.name = name;
		}

		@SuppressWarnings("unchecked")
		public T get() {
			return (T) (mValues.containsKey(name) ? mValues.get(name) : mDefaults.get(name));
		}
	}

	public class Key<T> extends ROKey<T> {
		public Key(String name) {
			super(name);
		}

		public void set(T value) {
			mValues.put(name, value);
		}

		@SuppressWarnings("unchecked")
		public T getDefault() {
			return (T) mDefaults.get(name);
		}

		public void overrideDefault(T value) {
			mDefaults.put(name, value);
		}
	}
}

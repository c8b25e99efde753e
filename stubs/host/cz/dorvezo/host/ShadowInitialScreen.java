// Stand-in for the vendor's native library (host: Robolectric shadow): the login screen settings read from plists/initialscreen.xml, one element per getter (<cloudIdText>, <signInOption>, <cloudLinks><link><title/><url/><textColor/></link></cloudLinks>…).
package cz.dorvezo.host;

import cz.dorvezo.ali.XML;
import cz.dorvezo.softphone.provisioning.InitialScreen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = InitialScreen.class, callNativeMethodsByDefault = true)
public class ShadowInitialScreen {
	private XML mXml;

	private String get(String name) {
		return mXml == null ? null : mXml.getChildValue(name);
	}

	private int integer(String name) {
		String value = get(name);
		return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	private boolean bool(String name) {
		String value = get(name);
		return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
	}

	@Implementation
	public void init(XML xml) {
		mXml = xml;
	}

	@Implementation
	public String getConfirmPhoneNumberServiceUrl() {
		return get("confirmPhoneNumberServiceUrl");
	}

	@Implementation
	public String getNfcText() {
		return get("nfcText");
	}

	@Implementation
	public String getHardcodedCloudId() {
		return get("hardcodedCloudId");
	}

	@Implementation
	public XML getCloudLinksTree() {
		return mXml == null ? null : mXml.getChild("cloudLinks");
	}

	@Implementation
	public String getCloudIdKeyboardType() {
		return get("cloudIdKeyboardType");
	}

	@Implementation
	public String getCloudIdText() {
		return get("cloudIdText");
	}

	@Implementation
	public String getPasswordText() {
		return get("passwordText");
	}

	@Implementation
	public String getCloudButtonText() {
		return get("cloudButtonText");
	}

	@Implementation
	public String getQrButtonText() {
		return get("qrButtonText");
	}

	@Implementation
	public String getCloudPortalAddresses() {
		return get("cloudPortalAddresses");
	}

	@Implementation
	public int getWebPortalType() {
		return integer("webPortalType");
	}

	@Implementation
	public String getQrButtonTextColor() {
		return get("qrButtonTextColor");
	}

	@Implementation
	public String getUsernamePasswordTextColor() {
		return get("usernamePasswordTextColor");
	}

	@Implementation
	public String getUsernamePasswordHintColor() {
		return get("usernamePasswordHintColor");
	}

	@Implementation
	public String getMainButtonTextColor() {
		return get("mainButtonTextColor");
	}

	@Implementation
	public boolean isStatusBarHidden() {
		return bool("statusBarHidden");
	}

	@Implementation
	public boolean isStatusBarLightContent() {
		return bool("statusBarLightContent");
	}

	@Implementation
	public String getBgColor() {
		return get("bgColor");
	}

	@Implementation
	public String getProgressViewProgressTint() {
		return get("progressViewProgressTint");
	}

	@Implementation
	public String getProgressViewTrackTint() {
		return get("progressViewTrackTint");
	}

	@Implementation
	public boolean isAllowEmptyProvisioning() {
		return bool("allowEmptyProvisioning");
	}

	@Implementation
	public int getSignInOption() {
		return integer("signInOption");
	}
}

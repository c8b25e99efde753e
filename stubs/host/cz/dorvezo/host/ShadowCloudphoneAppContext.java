// Stand-in for the vendor's native library (host: Robolectric shadow): applying the cloud provisioning, provisioning links, reset requests and certificate exceptions.
package cz.dorvezo.host;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(value = CloudphoneAppContext.class, callNativeMethodsByDefault = true)
public class ShadowCloudphoneAppContext extends ShadowAppContext {
	private static final Log.Tag TAG = new Log.Tag(CloudphoneAppContext.class);
	static boolean sResetRequested;

	private static File provisioningFile() {
		return new File(RuntimeEnvironment.getApplication().getDir("data", 0), ThemeRequestActivity.PROVISIONIG_XML);
	}

	/**
	 * A link "scheme:[//][user[:password]@]cloudId" provisions that cloud: with confirm the login screen opens filled in
	 * and the current provisioning is reset when it starts; without, the cloud's provisioning replaces the current one.
	 */
	@Implementation
	public static boolean processLink(String link, boolean confirm) {
		String code = link.substring(link.indexOf(':') + 1).replaceFirst("^//", "");
		int at = code.lastIndexOf('@');
		String cloudId = code.substring(at + 1);
		if (cloudId.isEmpty())
			return false;
		Context context = RuntimeEnvironment.getApplication();
		if (confirm) {
			sResetRequested = true;
			String scheme = context.getResources().getStringArray(R.array.cloudsoftcode)[0];
			context.startActivity(new Intent(context, ThemeRequestActivity.class).setData(Uri.parse(scheme + ":" + code))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		}
		String[] user = (at < 0 ? "" : code.substring(0, at)).split(":", 2);
		try {
			setExternalProvisioning(ShadowInitialDownloader.portal(cloudId, Uri.decode(user[0]),
				user.length > 1 ? Uri.decode(user[1]) : "", null));
		} catch (IOException e) {
			Log.warning(TAG, "Provisioning link failed: %s", e);
			return false;
		}
		CloudphoneAppContext.onProvisioned();
		ThemeManager.addTheme(getDownloadedThemeZipPath());
		return true;
	}

	// the stand-in portal is no TLS server: there is no certificate to verify
	@Implementation
	public static void initVerifier() {
	}

	@Implementation
	public static void deleteVerifier() {
	}

	// keeps the provisioning (which marks the app provisioned), saves its accounts (a first one becomes the default) and applies its preference defaults
	@Implementation
	public static void setExternalProvisioning(XML provisioningXML) {
		try {
			provisioningXML.save(provisioningFile().getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		XML accounts = provisioningXML.getChild("accounts");
		if (accounts != null)
			for (XML account : accounts.getChildren()) {
				String id = Instance.Registration.saveAccount(account);
				if (Instance.Registration.getDefaultAccount() == null)
					Instance.Registration.setDefaultAccount(id);
			}
		XML keys = provisioningXML.getChild("prefKeys");
		if (keys != null && Instance.preferences != null)
			for (XML key : keys.getChildren())
				Instance.preferences.new Key<Object>(key.getAttribute("name")).overrideDefault(key.getAttribute("default"));
	}

	@Implementation
	public static void resetIfRequested() {
		if (!sResetRequested)
			return;
		while (Instance.Registration.getAccountCount() > 0)
			Instance.Registration.deleteAccount(Instance.Registration.getAccountId(0));
		provisioningFile().delete();
		CloudphoneAppContext.onReset();
	}

	@Implementation
	public static String getDownloadedThemeZipPath() {
		File zip = ShadowInitialDownloader.themeZip();
		return zip.exists() ? zip.getPath() : null;
	}

	@Implementation
	public static void cancelReset() {
		sResetRequested = false;
	}

	@Implementation
	public static void addCertificateException(String host, String certificateHash) {
		Instance.Certificates.addException(host, certificateHash);
		Instance.Certificates.saveExceptions();
	}
}

// Stand-in for the vendor's native library (host: Robolectric shadow): the initial download from the cloud portal, a server that is not here; it answers as the portal does, on the main looper.
package cz.dorvezo.host;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cz.dorvezo.ali.XML;
import cz.dorvezo.softphone.provisioning.InitialDownloader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@Implements(value = InitialDownloader.class, callNativeMethodsByDefault = true)
public class ShadowInitialDownloader {
	@RealObject
	private InitialDownloader mReal;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mTask;
	private String mAddresses;
	private int mState = InitialDownloader.STATE_IDLE;
	private int mPortalType;
	private String mError = "";
	private XML mProvisioning;
	private long mLastModified;

	static File themeZip() {
		return new File(RuntimeEnvironment.getApplication().getDir("data", 0), "theme.zip");
	}

	private static String prefKey(String name, String value) {
		return "<prefKey name=\"" + name + "\" default=\"" + TextUtils.htmlEncode(value) + "\"/>";
	}

	private static String child(String name, String value) {
		return "<" + name + ">" + TextUtils.htmlEncode(value) + "</" + name + ">";
	}

	/**
	 * The portal's answer: null for an unknown (empty) cloud id, else the cloud's provisioning, whose account carries
	 * the cloud id as host and title and the user's name and password; its theme (named after the cloud) goes to themeZip().
	 */
	static XML portal(String cloudId, String username, String password, String addresses) throws IOException {
		if (TextUtils.isEmpty(cloudId))
			return null;
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(themeZip()));
		zip.putNextEntry(new ZipEntry("theme.xml"));
		zip.write(("<theme>" + child("themeName", cloudId) + child("themeDescription", cloudId) + "</theme>").getBytes(StandardCharsets.UTF_8));
		zip.close();
		String host = addresses == null ? "" : addresses.trim().split("[\\s,;]+")[0];
		return XML.parse("<provisioning><prefKeys>" + prefKey("activationCode", cloudId)
			+ prefKey("currentTheme", ShadowThemeManager.id(themeZip()))
			+ (host.isEmpty() ? "" : prefKey("provisioningHost", host)) + "</prefKeys><accounts><account id=\"cloud\">"
			+ child("title", cloudId) + child("username", username) + child("password", password) + child("host", cloudId)
			+ "</account></accounts></provisioning>");
	}

	@Implementation
	protected void init(String initialCloudPortalAddresses) {
		mAddresses = initialCloudPortalAddresses;
	}

	@Implementation
	public boolean start(final String cloudId, final String username, final String password, int portalType) {
		if (mState == InitialDownloader.STATE_DOWNLOADING)
			return false;
		mState = InitialDownloader.STATE_DOWNLOADING;
		mPortalType = portalType;
		mError = "";
		mProvisioning = null;
		mTask = new Runnable() {
			@Override
			public void run() {
				int result;
				try {
					mProvisioning = portal(cloudId, username, password, mAddresses);
					result = mProvisioning == null ? InitialDownloader.RESULT_TYPE_NOT_FOUND : InitialDownloader.RESULT_TYPE_SUCCESS;
				} catch (IOException e) {
					mError = String.valueOf(e.getMessage());
					result = InitialDownloader.RESULT_TYPE_ERROR_DOWNLOADING_THEME;
				}
				mLastModified = System.currentTimeMillis();
				ReflectionHelpers.callInstanceMethod(mReal, "progressCallback", ClassParameter.from(float.class, 1f));
				mState = InitialDownloader.STATE_DONE;
				ReflectionHelpers.callInstanceMethod(mReal, "stateChangedCallback");
				ReflectionHelpers.callInstanceMethod(mReal, "completionCallback", ClassParameter.from(int.class, result));
			}
		};
		mHandler.post(mTask);
		return true;
	}

	@Implementation
	public boolean isDownloading() {
		return mState == InitialDownloader.STATE_DOWNLOADING;
	}

	@Implementation
	public void cancel() {
		mHandler.removeCallbacks(mTask);
		mState = InitialDownloader.STATE_IDLE;
	}

	@Implementation
	public int getState() {
		return mState;
	}

	@Implementation
	public int getWebPortalType() {
		return mPortalType;
	}

	@Implementation
	public String getErrorMessage() {
		return mError;
	}

	@Implementation
	public XML getExternalProvisioning() {
		return mProvisioning;
	}

	@Implementation
	public long getExternalProvisioningLastModified() {
		return mLastModified;
	}
}

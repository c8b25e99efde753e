/*
 * Walks the cloud sign-in flows end to end under Robolectric: sign-in with a cloud id or a scanned
 * QR code, accepting or declining the licence, reset from settings, an incomplete id, and
 * provisioning links. Each step launches the next started activity by hand with follow. Results
 * are read back from the default account and from whether launcher aliases are enabled.
 * StartApp.launch acts as the app start, so a test can restart the app to see where it lands after
 * a change.
 */
package cz.dorvezo.softphone.theme.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.dorvezo.ali.XML;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.ui.CloudphoneEulaWebActivity;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.StartApp;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudSignInJobTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Launches the activity that the app started last, as a device would. */
	private Activity follow() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// setup runs create, start, postCreate, resume and visible in one call. The idle after it
		// runs whatever the new activity posted.
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Fills the form with the given id and the fixed password "pw", submits it, and returns the
	 * activity started next. The tests then read "bob@acme" back as username bob on host acme.
	 */
	private Activity signIn(Activity login, String user) throws Exception {
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.submit).performClick();
		return follow();
	}

	private static XML account() {
		return Instance.Registration.findAccount(Instance.Registration.getDefaultAccount());
	}

	/**
	 * Only an explicitly enabled state counts; the default state reads as false here.
	 */
	private boolean aliasEnabled(String alias) {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "cz.dorvezo.softphone.ui." + alias))
			== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	private Activity launchWithEula() throws Exception {
		File f = new File(app.getDir("data", 0), ThemeRequestActivity.PROVISIONIG_XML);
		// Writes a provisioning file with an eulaUrl preference and a cloud account, so the next
		// start shows the licence screen before the main tabs.
		Files.write(f.toPath(), ("<provisioning><prefKeys><prefKey name=\"eulaUrl\" default=\"file:///android_asset/defaults/legal.html\"/>"
			+ "</prefKeys><accounts><account id=\"cloud\"><username>alice</username><host>acme</host></account></accounts></provisioning>").getBytes());
		return StartApp.launch(null);
	}

	@Test
	public void signInWithCloudIdReachesMainTabsWithTheAccount() throws Exception {
		Activity main = signIn(StartApp.launch(null), "bob@acme");
		assertTrue(main instanceof CloudphoneMainTabActivity);
		assertFalse(main.isFinishing());
		assertEquals("bob", account().getChildValue("username"));
		assertEquals("pw", account().getChildValue("password"));
		assertEquals("acme", account().getChildValue("host"));
		assertTrue(aliasEnabled("CallIntentAlias"));
		assertFalse(aliasEnabled("cloudsoftcode"));
	}

	@Test
	public void scanQrCodeSignsIn() throws Exception {
		// The camera feature together with a camera info entry lets the scanner open a camera.
		// scannerStartsWhenNoCameraOpens sets the feature alone.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity login = StartApp.launch(null);
		login.findViewById(R.id.scan_qr_code).performClick();
		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		SurfaceView preview = (SurfaceView) ((ViewGroup) qr.findViewById(cz.dorvezo.gui.softphone.R.id.cameraPreview)).getChildAt(0);
		// The preview is the first child of the cameraPreview container. A surface change is
		// emitted on it so the activity sees a 480x640 surface.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		// the camera's grey frame shows a QR code
		Camera camera = ReflectionHelpers.getField(qr, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A 300x300 QR matrix is drawn into the top-left of a greyscale frame: each dark module
		// becomes 0 and every other byte 255. With a 640x480 preview, byte y*640+x holds pixel (x,
		// y), and pixels beyond 300 in either direction stay white.
		BitMatrix code = new QRCodeWriter().encode("cloudsoftcode:carol@acme", BarcodeFormat.QR_CODE, 300, 300);
		byte[] frame = new byte[size.width * size.height];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = x < 300 && y < 300 && code.get(x, y) ? 0 : (byte) 255;
		// The first frame fills the username field. A second frame then finishes the scanner and
		// starts the main tabs, as the asserts below check.
		shadowOf(camera).invokePreviewCallback(frame);
		ShadowLooper.idleMainLooper();
		assertEquals("carol@acme", ((TextView) login.findViewById(R.id.username)).getText().toString());
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(qr.isFinishing());
		assertTrue(follow() instanceof CloudphoneMainTabActivity);
		assertEquals("carol", account().getChildValue("username"));
	}

	@Test
	public void scannerStartsWhenNoCameraOpens() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Activity login = StartApp.launch(null);
		login.findViewById(R.id.scan_qr_code).performClick();
		// Without addCameraInfo there is no camera to open, yet the scanner stays open and the
		// torch button is invisible.
		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		assertFalse(qr.isFinishing());
		assertEquals(View.INVISIBLE, qr.findViewById(cz.dorvezo.gui.softphone.R.id.torch).getVisibility());
	}

	@Test
	public void acceptEula() throws Exception {
		Activity eula = launchWithEula();
		assertTrue(eula instanceof CloudphoneEulaWebActivity);
		eula.findViewById(R.id.eula_agree).performClick();
		// Agreeing finishes with RESULT_OK and records the agreement, so the next start goes
		// straight to the main tabs.
		assertTrue(eula.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
		assertTrue(SoftphoneApplication.sAppContext.eulaAgreed.get());
		assertTrue(StartApp.launch(null) instanceof CloudphoneMainTabActivity);
	}

	@Test
	public void resetReturnsToSignIn() throws Exception {
		Activity main = signIn(StartApp.launch(null), "bob@acme");
		// The menu belongs to the tab's current child activity, not the tab host, so the click
		// goes to that activity.
		shadowOf(((CloudphoneMainTabActivity) main).getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.menu_settings);
		Activity settings = follow();
		ArrayList<View> found = new ArrayList<View>();
		settings.getWindow().getDecorView().findViewsWithText(found, "Reset", View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent().getParent()).performClick();
		Activity reset = follow();
		// Confirming the reset dialog finishes both the reset screen and the main tabs, removes
		// every account and re-enables the cloudsoftcode alias.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(reset.isFinishing());
		assertTrue(main.isFinishing());
		assertEquals(0, Instance.Registration.getAccountCount());
		assertTrue(aliasEnabled("cloudsoftcode"));
		assertTrue(StartApp.launch(null) instanceof ThemeRequestActivity);
	}

	@Test
	public void emptyCloudIdAsksToFillIn() throws Exception {
		Activity login = StartApp.launch(null);
		// Submit starts disabled. With "bob@", the part after @ is empty, so submitting shows the
		// please-fill-all alert, starts no activity and stores no account.
		assertFalse(login.findViewById(R.id.submit).isEnabled());
		((TextView) login.findViewById(R.id.username)).setText("bob@");
		login.findViewById(R.id.submit).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.please_fill_all), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, Instance.Registration.getAccountCount());
	}

	@Test
	public void declinedEulaResetsTheApp() throws Exception {
		Activity eula = launchWithEula();
		eula.findViewById(R.id.eula_decline).performClick();
		// Declining returns RESULT_DISAGREE, leaves the agreement unset and removes the
		// provisioned account, so the next start is the sign-in screen again.
		assertEquals(CloudphoneMainTabActivity.RESULT_DISAGREE, shadowOf(eula).getResultCode());
		assertFalse(SoftphoneApplication.sAppContext.eulaAgreed.get());
		assertEquals(0, Instance.Registration.getAccountCount());
		assertTrue(StartApp.launch(null) instanceof ThemeRequestActivity);
	}

	@Test
	public void provisioningLinks() throws Exception {
		Activity main = signIn(StartApp.launch(null), "bob@acme");
		// provlinkc: the linked cloud's provisioning replaces the current one
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("provlinkc:dave:pw2@other")));
		assertEquals("dave", account().getChildValue("username"));
		assertEquals("other", account().getChildValue("host"));
		// provlinkcs: the sign-in screen opens filled in; the current provisioning is reset
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW, Uri.parse("provlinkcs:erin@third")));
		Activity login = follow();
		assertTrue(login instanceof ThemeRequestActivity);
		assertEquals("erin@third", ((TextView) login.findViewById(R.id.username)).getText().toString());
		assertEquals(0, Instance.Registration.getAccountCount());
		signIn(login, "erin@third");
		assertEquals("erin", account().getChildValue("username"));
	}
}

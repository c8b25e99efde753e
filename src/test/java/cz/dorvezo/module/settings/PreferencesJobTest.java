/*
 * Robolectric tests of the preference screens under Settings. Each test changes a control through
 * the Ui helper, checks the value stored in the AppContext preferences or the engine, and usually
 * reopens the screen to see the value shown again. settings() launches the app, opens Settings and
 * stores main, app and settings in fields; preferences() reuses settings when a step has already
 * opened it. Many values are asserted only after Ui.back, which presses back on the screen in
 * front and lets finished screens close. The last test uses the same dial-code preference dialog
 * that AccountsJobTest uses to set the account limit.
 */
package cz.dorvezo.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {
	static final File PROVISIONING = new File("src/test/resources/provisioning.xml");
	/**
	 * Null until settings() or a test that launches the app itself sets it.
	 */
	AppContext app;
	Activity main, settings;

	Activity settings() throws Exception {
		main = StartApp.launch(PROVISIONING);
		app = SoftphoneApplication.sAppContext;
		return settings = Ui.settings(main);
	}

	Activity preferences() throws Exception {
		// JUnit makes a new instance for each test, so settings starts null and is opened once,
		// here or by an earlier settings() call.
		return Ui.tap(settings == null ? settings() : settings, "Preferences");
	}

	static boolean checked(Activity a, String key) {
		// Throws ClassCastException if the key's control is not a CheckBox, and
		// NullPointerException if no control has the key.
		return Ui.<CheckBox>field(a, key).isChecked();
	}

	@Test
	public void settingsScreen() throws Exception {
		settings();
		// Ui.find matches only views that are shown, so a hidden SIP log row counts as absent.
		assertNull(Ui.find(settings.getWindow().getDecorView(), "SIP log"));
		Ui.field(settings, "trafficLogging").performClick();
		// the SIP log shows while the engine logs
		assertNotNull(Ui.find(settings.getWindow().getDecorView(), "SIP log"));
		assertTrue(app.trafficLogging.get());
		Ui.back();
		// After back closes Settings, reopening it from main shows the checkbox still on.
		assertTrue(checked(Ui.settings(main), "trafficLogging"));
	}

	@Test
	public void language() throws Exception {
		// Ui.pick clicks the screen's first Spinner, taps the English entry in its alert and
		// presses OK.
		Ui.pick(preferences(), "English");
		assertEquals("en", SoftphoneApplication.sInstance.mLocale.getLanguage());
		// the screens below start again in the new language
		Ui.back();
		// Settings is reopened from main after back, and the language list still shows English.
		assertEquals("English", Ui.picked(Ui.tap(Ui.settings(main), "Preferences")));
	}

	@Test
	public void soundScreens() throws Exception {
		Activity prefs = preferences(), sound = Ui.tap(prefs, "Sound");
		// Progress 10 on the first SeekBar is expected to be stored as volumeBoostPlayback 3, and
		// the slider reads 10 again when reopened.
		Ui.first(sound.getWindow().getDecorView(), SeekBar.class).setProgress(10);
		Ui.field(sound, "keyTones").performClick();
		Activity advanced = Ui.tap(sound, "Advanced");
		Ui.<EditText>field(advanced, "keypadVolume").setText("70");
		Ui.back();
		// These values are checked only after back has closed the Advanced screen.
		assertEquals(70, (int) app.keypadVolume.get());
		assertEquals(3, (int) app.volumeBoostPlayback.get());
		assertFalse(app.keyTones.get());
		Ui.back();

		sound = Ui.tap(prefs, "Sound");
		assertEquals(10, Ui.first(sound.getWindow().getDecorView(), SeekBar.class).getProgress());
		assertFalse(checked(sound, "keyTones"));
		advanced = Ui.tap(sound, "Advanced");
		assertEquals("70", Ui.<EditText>field(advanced, "keypadVolume").getText().toString());
		// Reset brings keypadVolume back to 50, both in the field and in app.
		Ui.tap(advanced, "Reset to defaults");
		assertEquals("50", Ui.<EditText>field(advanced, "keypadVolume").getText().toString());
		assertEquals(50, (int) app.keypadVolume.get());
	}

	@Test
	public void ringtones() throws Exception {
		Activity sound = Ui.tap(preferences(), "Sound");
		// Picking Bells makes the default call handle the ringtone_bb raw resource id, as a
		// string.
		Ui.pick(Ui.tap(sound, "Ringtones"), "Bells");
		// the ringtone of incoming calls
		assertEquals(String.valueOf(R.raw.ringtone_bb), Instance.Ringtones.getDefaultCallHandle());
		Ui.back();
		assertEquals("Bells", Ui.picked(Ui.tap(sound, "Ringtones")));
	}

	@Test
	public void controlsScreens() throws Exception {
		Activity prefs = preferences(), controls = Ui.tap(prefs, "Controls");
		// Choosing Message sets the single-tap action stored under the empty key to the "text"
		// action.
		Ui.choose(controls, "dialActionOnTap", "Message");
		assertEquals(Action.fromString("text"), DialActionSet.dialActionSetForSingleTap().get(""));
		// Customize message stays hidden until the interruption behavior is set to play a message.
		assertNull(Ui.find(controls.getWindow().getDecorView(), "Customize message"));
		Ui.choose(controls, "gsmCallInterruptionBehavior", "Play a message");
		Activity message = Ui.tap(controls, "Customize message");
		// Recording and then stopping stores a file named GSMMessage.wav, whose path is kept in
		// gsmInterruptionMessage.
		Ui.tap(message, message.getString(R.string.record_new));
		Ui.tap(message, message.getString(R.string.stop_record));
		assertTrue(new File(app.gsmInterruptionMessage.get()).getName().equals("GSMMessage.wav"));
		Ui.back();
		Ui.back();
		// The first back closes the message screen and the second closes Controls; reopening
		// Controls shows Message chosen.
		controls = Ui.tap(prefs, "Controls");
		assertEquals("Message", Ui.<TextView>field(controls, "dialActionOnTap").getText().toString());
	}

	@Test
	public void networkAndSecurityScreens() throws Exception {
		Activity prefs = preferences();
		// ZRTP settings come with the ZRTP add-on
		assertNull(Ui.find(prefs.getWindow().getDecorView(), "ZRTP"));
		Activity wifi = Ui.tap(prefs, "Wi-Fi");
		// Clicking the networkUse checkbox stores the string "on", and the box is checked again on
		// reopening.
		Ui.field(wifi, "networkUse").performClick();
		assertEquals("on", app.networkUse.get());
		Ui.back();
		assertTrue(checked(Ui.tap(prefs, "Wi-Fi"), "networkUse"));
		Ui.back();
		Activity security = Ui.tap(prefs, "Security");
		// After the drag, the stored value is exactly this one suite name.
		Ui.drag(security, "TLS_AES_256_GCM_SHA384", "Drag here to enable");
		Ui.back();
		assertEquals("TLS_AES_256_GCM_SHA384", app.tlsEnabledCipherSuites.get());
	}

	@Test
	public void certificateExceptions() throws Exception {
		Activity prefs = preferences();
		// The exception is added to the engine before the screen opens, so the list shows it at
		// position 0.
		Instance.Certificates.addException("pbx.example", "00");
		Activity exceptions = Ui.tap(prefs, "SSL exceptions");
		ListView list = Ui.first(exceptions.getWindow().getDecorView(), ListView.class);
		assertEquals("pbx.example", list.getItemAtPosition(0));
		// A long click on the first row asks to remove it, and the positive button confirms.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, Instance.Certificates.getExceptions().length);
		// Once the list is empty, the clear_exceptions text is shown.
		assertNotNull(Ui.find(exceptions.getWindow().getDecorView(), exceptions.getString(R.string.clear_exceptions)));
	}

	@Test
	public void otherAndRecordingScreens() throws Exception {
		Activity prefs = preferences();
		Activity other = Ui.tap(prefs, "Other");
		// This one entry sets two preferences: keepAwake to "always" and incomingCallsMode to
		// "fg".
		Ui.choose(other, "incomingCallsMode", "Always (keep awake)");
		Ui.field(other, "rebootStart").performClick();
		Ui.back();
		assertEquals("always", app.keepAwake.get());
		assertEquals("fg", app.incomingCallsMode.get());
		// rebootStart is kept in the BOOT_RECEIVER_PREFERENCES shared preferences, not in
		// AppContext.
		assertTrue(main.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE).getBoolean("rebootStart", false));
		assertEquals("Always (keep awake)", Ui.<TextView>field(Ui.tap(prefs, "Other"), "incomingCallsMode").getText().toString());
		Ui.back();

		Activity recording = Ui.tap(prefs, "Call recording");
		Ui.<EditText>field(recording, "lastEmailAddress").setText("me@@example");
		Ui.back();
		// With an invalid address, back does not finish the screen and shows the invalid_email
		// toast; after a valid address, back finishes the screen and stores the address.
		assertFalse(recording.isFinishing());
		assertEquals(recording.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		Ui.<EditText>field(recording, "lastEmailAddress").setText("me@example.org");
		Ui.back();
		assertTrue(recording.isFinishing());
		assertEquals("me@example.org", app.lastEmailAddress.get());
	}

	@Test
	public void informationScreens() throws Exception {
		settings();
		// With talkTimeTotal at 150, the Usage screen is expected to show "2" followed by the
		// minute24 text; Reset sets the total to 0.
		app.talkTimeTotal.set(150);
		Activity usage = Ui.tap(settings, "Usage");
		assertNotNull(Ui.find(usage.getWindow().getDecorView(), "2 " + usage.getString(R.string.minute24)));
		Ui.tap(usage, "Reset");
		assertEquals(0, (int) app.talkTimeTotal.get());
		Ui.back();

		Ui.tap(Ui.tap(settings, "Push test"), "Send a test push now");
		// no push server here: the engine answers why the test cannot run
		assertTrue(ShadowToast.getTextOfLatestToast().matches(settings.getString(R.string.push_test_failed, "\\w+")));
		Ui.back();

		Activity forwarding = Ui.tap(settings, "Forwarding");
		((CheckBox) forwarding.findViewById(R.id.forwarding_enabled)).setChecked(true);
		((EditText) forwarding.findViewById(R.id.forwarding_forward_to)).setText("123");
		Ui.back();
		assertEquals("123", ((EditText) Ui.tap(settings, "Forwarding").findViewById(R.id.forwarding_forward_to)).getText().toString());
		assertTrue(app.forwardingEnabled.get());
		assertEquals("123", app.forwardingNumber.get());
	}

	// the preference dialog (*#7733539#) converts the text to the key's type
	@Test
	public void valuesAreConvertedToTheKeysType() throws Exception {
		// Launches without settings(), since only the main screen's keypad is needed.
		main = StartApp.launch(PROVISIONING);
		app = SoftphoneApplication.sAppContext;
		Ui.dial(main, "*#7733539#");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each pair is a key and its text; the assertions expect "0" and "1" to become booleans,
		// "25" an Integer, and the email to stay a string.
		String[][] sets = { { "keyTones", "0" }, { "proximitySensor", "1" }, { "keypadVolume", "25" }, { "supportEmail", "help@example.org" } };
		for (String[] set : sets) {
			((EditText) dialog.findViewById(R.id.key)).setText(set[0]);
			((EditText) dialog.findViewById(R.id.value)).setText(set[1]);
			dialog.findViewById(R.id.set).performClick();
		}
		assertEquals(false, app.keyTones.get());
		assertEquals(true, app.proximitySensor.get());
		assertEquals(Integer.valueOf(25), app.keypadVolume.get());
		assertEquals("help@example.org", app.supportEmail.get());
		((EditText) dialog.findViewById(R.id.key)).setText("keypadVolume");
		// Get reads the key's value back into the value field as text.
		dialog.findViewById(R.id.get).performClick();
		assertEquals("25", ((EditText) dialog.findViewById(R.id.value)).getText().toString());
	}
}

/*
 * Robolectric tests of the call screen, driven through the whole app. Each test launches from the
 * provisioning file, optionally with one more prefKey, types a number on the keypad tab, and opens
 * the started CallActivity under a controller. The controller is kept in the shared map sScreens:
 * open adds it, ended asserts the finish and tears it down, and closeScreens destroys the rest
 * after each test. idle advances the app so calls move through Calling, Ringing and answered, and
 * the tests assert the screen's views alongside the engine state read through Instance. back,
 * front and controller bring the main tabs forward when the app re-launches them, and gsm fakes a
 * cellular call state.
 */
package cz.dorvezo.module.dial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static cz.dorvezo.softphone.AppWalk.idle;
import static cz.dorvezo.softphone.AppWalk.text;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.receiver.MediaButtonsReceiver;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.StartApp;
import cz.dorvezo.softphone.pushnotification.PushJobTest;
import cz.dorvezo.softphone.ui.MainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class CallJobTest {
	/**
	 * Base provisioning; the two-argument launch copies it with one setting added.
	 */
	static final File PROVISIONING = new File("src/test/resources/provisioning.xml");

	public static MainTabActivity launch() throws Exception {
		return (MainTabActivity) StartApp.launch(PROVISIONING);
	}

	/** Launches the app provisioned with one more setting. */
	public static MainTabActivity launch(String key, String value) throws Exception {
		// The copy puts the new prefKey right after the opening <prefKeys> tag; for example
		// ("isBusiness", "1") gives <prefKeys><prefKey name="isBusiness" default="1"/>.
		File f = File.createTempFile("provisioning", ".xml");
		Files.write(f.toPath(), new String(Files.readAllBytes(PROVISIONING.toPath()))
			.replace("<prefKeys>", "<prefKeys><prefKey name=\"" + key + "\" default=\"" + value + "\"/>").getBytes());
		return (MainTabActivity) StartApp.launch(f);
	}

	static void touch(View v, int action) {
		// A zero event time and position are enough for the views pressed here.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Types the number on the keypad tab and taps Call. */
	static void type(MainTabActivity main, String number) {
		// "Dialer" is the local activity id of the keypad tab.
		Activity dialer = main.getLocalActivityManager().getActivity("Dialer");
		// Each character is looked up as the view id "dial_button_" plus the character, for
		// example '4' gives dial_button_4. Only characters with such an id can be typed.
		for (char c : number.toCharArray())
			dialer.findViewById(dialer.getResources().getIdentifier("dial_button_" + c, "id", dialer.getPackageName())).performClick();
		View call = dialer.findViewById(R.id.dial_button_call);
		touch(call, MotionEvent.ACTION_DOWN);
		touch(call, MotionEvent.ACTION_UP);
		// Gives the app 300 ms to handle Call and start the call screen's intent.
		idle(300);
	}

	/** Dials on the keypad tab; returns the call screen that the app opens. */
	public static CallActivity dial(MainTabActivity main, String number) {
		type(main, number);
		return open();
	}

	/**
	 * Static, so helpers and tests can reach an open screen's controller for newIntent, recreate
	 * or teardown. It is keyed by the activity instance.
	 */
	private static final Map<Activity, ActivityController<?>> sScreens = new HashMap<Activity, ActivityController<?>>();

	/** Launches the call screen that the app started. */
	public static CallActivity open() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The next started intent must target the call screen; setup then runs its create, start
		// and resume.
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, intent).setup();
		sScreens.put(c.get(), c);
		return c.get();
	}

	/** Call screens still open go, with their timers. */
	@After
	public void closeScreens() {
		for (ActivityController<?> c : sScreens.values())
			c.pause().stop().destroy();
		// Cleared so that no controller outlives its test in the static map.
		sScreens.clear();
	}

	/** The call screen has finished: it goes as on a device. */
	public static void ended(Activity call) {
		// Runs pending work first so the finish has already been asked for.
		idle(0);
		assertTrue(call.isFinishing());
		// Removing the screen stops closeScreens from tearing it down a second time; a screen not
		// opened through open has no controller here.
		sScreens.remove(call).pause().stop().destroy();
	}

	static boolean shown(Activity a, int id) {
		// Anything other than VISIBLE, whether invisible or gone, counts as not shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The call row's record indicator is lit. */
	static boolean recording(Activity a) {
		return ((CheckedTextView) a.findViewById(R.id.call_item_record)).isChecked();
	}

	@Test
	public void outgoingCallFromDialerIsTimedAndLeavesHistory() throws Exception {
		CallActivity call = dial(launch(), "123");
		assertEquals("123", text(call, R.id.call_item_name));
		assertEquals("Calling", text(call, R.id.call_item_state));
		assertTrue(shown(call, R.id.hangup) && !shown(call, R.id.hold));
		// After 1 s the call rings, and by 3 s it is answered, which shows the duration and the
		// hold button.
		idle(1000);
		assertEquals("Ringing", text(call, R.id.call_item_state));
		idle(2000);
		assertTrue(shown(call, R.id.call_item_duration) && !shown(call, R.id.call_item_state) && shown(call, R.id.hold));
		idle(2000);
		// The screen's timer is run by hand to refresh the duration; two more seconds after the
		// answer reads 00:02.
		call.run(); // the screen's timer
		assertEquals("00:02", text(call, R.id.call_item_duration));
		call.findViewById(R.id.hangup).performClick();
		ended(call);
		// Records are newest first, so index 0 is this call.
		Call.History.Record r = Call.History.getAllRecords()[0];
		assertEquals("123 " + Call.History.Result.Answered, r.callee.canonical() + " " + r.result);
		assertEquals(0, Instance.Calls.getNonTerminalCallCount());
	}

	@Test
	public void unregisteredCallFailsWithRetryAndClose() throws Exception {
		MainTabActivity main = launch();
		XML account = Instance.Registration.findAccount("cloud");
		// An empty host leaves the account unable to register, so the dial fails with Error.
		account.setChildValue("host", "");
		Instance.Registration.saveAccount(account);
		CallActivity call = dial(main, "123");
		idle(1000);
		assertEquals("Error", text(call, R.id.call_item_state));
		assertTrue(shown(call, R.id.retry) && shown(call, R.id.close) && !shown(call, R.id.hangup));
		call.findViewById(R.id.retry).performClick();
		idle(0);
		assertEquals("Calling", text(call, R.id.call_item_state));
		idle(1000);
		call.findViewById(R.id.close).performClick();
		ended(call);
		// The retried call is the newest record, so the first failed attempt sits at index 1.
		assertEquals(Call.History.Result.Error, Call.History.getAllRecords()[1].result);
	}

	@Test
	public void pushedIncomingCallIsAnsweredOrRejected() throws Exception {
		launch();
		// PushJobTest.ring returns the call screen opened for a pushed incoming call from the
		// given caller.
		CallActivity call = PushJobTest.ring("bob");
		assertTrue(shown(call, R.id.answer) && shown(call, R.id.reject) && shown(call, R.id.ignore) && !shown(call, R.id.hangup));
		call.findViewById(R.id.answer).performClick();
		idle(0);
		assertTrue(shown(call, R.id.call_item_duration) && shown(call, R.id.hangup) && !shown(call, R.id.answer));
		call.findViewById(R.id.hangup).performClick();
		ended(call);
		call = PushJobTest.ring("carol");
		call.findViewById(R.id.reject).performClick();
		ended(call);
		Call.History.Record[] r = Call.History.getAllRecords();
		// Newest first: carol's rejected call comes before bob's accepted one.
		assertEquals("carol " + Call.History.Result.Rejected, r[0].callee.canonical() + " " + r[0].result);
		assertEquals("bob " + Call.History.Result.Accepted, r[1].callee.canonical() + " " + r[1].result);
	}

	@Test
	public void incomingCallIgnoredThenForwardedToDialledNumber() throws Exception {
		MainTabActivity main = launch();
		// Ad hoc forwarding is switched on, which lets the ignored call offer forward.
		SoftphoneApplication.sAppContext.adhocForwarding.set(true);
		CallActivity call = PushJobTest.ring("bob");
		call.findViewById(R.id.ignore).performClick();
		idle(0);
		assertTrue(!shown(call, R.id.ignore) && shown(call, R.id.answer) && shown(call, R.id.forward));
		call.findViewById(R.id.forward).performClick();
		ended(call);
		// Forwarding finishes the call screen and re-launches the main tabs, whose bar then offers
		// to cancel the forward. Typing 456 sends the call on, leaving a Forwarded record.
		back(main);
		assertEquals("Cancel forward", text(main, R.id.back_to_call));
		type(main, "456");
		Call.History.Record r = Call.History.getAllRecords()[0];
		assertEquals("bob " + Call.History.Result.Forwarded, r.callee.canonical() + " " + r.result);
	}

	@Test
	public void inCallControls() throws Exception {
		CallActivity call = dial(launch(), "123");
		idle(4000);
		// The engine's call id, used for every Instance query below.
		String id = CallActivity.sSelectedItem.call().callId;
		call.findViewById(R.id.mute).performClick();
		assertTrue(Instance.Audio.isMute() && call.mMuteView.isChecked());
		call.findViewById(R.id.speaker).performClick();
		idle(0);
		assertTrue(Instance.Audio.getAudioRoute() == AudioRoute.Speaker && call.mSpeakerView.isChecked());
		call.findViewById(R.id.hold).performClick();
		idle(100);
		assertEquals(Call.HoldState.Held, Instance.Calls.getHoldStates(id).local);
		assertEquals("On hold", text(call, R.id.call_item_state));
		call.findViewById(R.id.hold).performClick();
		idle(100);
		assertTrue(Instance.Calls.getHoldStates(id).local == Call.HoldState.None && !shown(call, R.id.call_item_state));
		call.findViewById(R.id.workspace_keypad).performClick();
		// Keys are pressed with touch down and up, and the engine collects them as DTMF digits,
		// "1#".
		for (int key : new int[] { R.id.dial_button_1, R.id.dial_button_hash }) {
			touch(call.findViewById(key), MotionEvent.ACTION_DOWN);
			touch(call.findViewById(key), MotionEvent.ACTION_UP);
		}
		assertEquals("1#", Instance.Calls.getDtmfDigits(id));
		call.findViewById(R.id.workspace_functions).performClick();
		call.findViewById(R.id.record).performClick();
		idle(0);
		assertTrue(shown(call, R.id.call_item_layout_record) && recording(call));
		idle(2000);
		call.run();
		assertEquals(Call.Record.State.Recording, Instance.Calls.getRecordState(id));
		assertEquals("Rec 00:02", text(call, R.id.call_item_record));
		// A second tap pauses recording rather than stopping it, so the record row stays shown
		// with its indicator unlit.
		call.findViewById(R.id.record).performClick();
		idle(0);
		assertEquals(Call.Record.State.Paused, Instance.Calls.getRecordState(id));
		assertTrue(shown(call, R.id.call_item_layout_record) && !recording(call));
	}

	@Test
	public void aCallDialledToTheRunningScreenTakesItsOwnMedia() throws Exception {
		MainTabActivity main = launch();
		CallActivity call = dial(main, "123");
		idle(4000);
		// A second dial, this time for video, while the call screen runs; its intent reaches the
		// same screen as a new intent through pause, newIntent and resume.
		SoftphoneApplication.sInstance.dial(main, QuickdialCallEntry.createFromNumber("456"), Action.VideoCall, "cloud");
		sScreens.get(call).pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
		// The screen switches its selected call to 456, which asks for outgoing video.
		assertEquals("456", CallActivity.sSelectedItem.call().entry.callee.canonical());
		assertTrue(Instance.Calls.getDesiredMedia(CallActivity.sSelectedItem.call().callId).outgoingVideoEnabled);
	}

	@Test
	public void aRotatedCallScreenListensToMediaKeysOnce() throws Exception {
		CallActivity call = dial(launch(), "123");
		idle(4000);
		// recreate replaces the activity as a rotation does, so the map is re-keyed under the new
		// instance for teardown. Exactly one media-button receiver must remain registered after
		// it.
		ActivityController<?> c = sScreens.remove(call);
		sScreens.put((Activity) c.recreate().get(), c);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(MediaButtonsReceiver.ACTION_RECEIVER_MEDIA_BUTTONS)).size());
	}

	@Test
	public void videoFromTheFrontCameraAndOff() throws Exception {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// One front camera at index 0 makes the video picker offer "Front camera".
		ShadowCamera.addCameraInfo(0, front);
		CallActivity call = dial(launch(), "123");
		idle(4000);
		call.findViewById(R.id.video).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Front camera", choice.getListView().getAdapter().getItem(0));
		shadowOf(choice).clickOnItem(0);
		idle(0);
		assertTrue(call.mVideoView.isChecked() && shown(call, R.id.video_outgoing));
		call.findViewById(R.id.video).performClick();
		// Once video is on, the picker's first item turns video off instead.
		choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Camera off", choice.getListView().getAdapter().getItem(0));
		shadowOf(choice).clickOnItem(0);
		idle(0);
		assertTrue(!call.mVideoView.isChecked() && !shown(call, R.id.video_outgoing));
	}

	@Test
	public void zrtpIndicatorAndSasVerification() throws Exception {
		MainTabActivity main = launch();
		Instance.Registration.findAccount("cloud").setChildValue("zrtpOutgoing", "1");
		SoftphoneApplication.sAppContext.setAddonEnabled(Addon.ZRTP, true); // a test may have the add-on
		CallActivity call = dial(main, "123");
		idle(4000);
		call.run();
		// The SAS comes from the engine, and the screen shows it as the message title.
		String sas = Instance.Security.getSecurityStatus(CallActivity.sSelectedItem.call().callId).audio.zrtp.sas;
		assertEquals("ZRTP", text(call, R.id.call_item_secure_text));
		assertEquals(sas, text(call, R.id.message_title));
		call.findViewById(R.id.call_item_layout_text_header_secure).performClick();
		assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertEquals("SAS " + sas, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		// Verifying asks for a name; once "Bob" is entered, it shows as the message text and the
		// verify button hides.
		call.findViewById(R.id.verified).performClick();
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(name).getView()).setText("Bob");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		call.run();
		assertEquals("Bob", text(call, R.id.message_text));
		assertTrue(!shown(call, R.id.verified));
	}

	@Test
	public void conferenceSplitAndAttendedTransfer() throws Exception {
		// Provisioned with isBusiness set to 1, as the other conference and transfer test is too.
		MainTabActivity main = launch("isBusiness", "1");
		CallActivity call = dial(main, "123");
		idle(4000);
		call.findViewById(R.id.main).performClick(); // add a call
		// Adding a call finishes this screen, and the main tabs come back with a "Back to call"
		// bar.
		ended(call);
		back(main);
		assertEquals("Back to call", text(main, R.id.back_to_call));
		call = dial(main, "456");
		idle(4000);
		// The first call, id "1", is put on hold when the second is dialled.
		assertEquals(Call.HoldState.Held, Instance.Calls.getHoldStates("1").local);
		call.findViewById(R.id.join).performClick();
		idle(100);
		// Join merges both calls into one group; split brings back two groups and shows the
		// selected call on hold.
		assertEquals(1, Instance.Calls.getGroupCount());
		assertEquals("123, 456", text(call, R.id.call_group_calls));
		call.findViewById(R.id.split).performClick();
		idle(100);
		assertEquals(2, Instance.Calls.getGroupCount());
		assertEquals("On hold", text(call, R.id.call_item_state));
		call.findViewById(R.id.attended_transfer).performClick();
		assertEquals("Pick the call to transfer to", text(call, R.id.conference));
		// Picking list item 0 completes the attended transfer, ending the screen and leaving a
		// history record for each call.
		call.getListView().performItemClick(null, 0, 0);
		ended(call);
		assertEquals(2, Call.History.getAllRecords().length);
	}

	@Test
	public void blindTransferToDialledNumber() throws Exception {
		MainTabActivity main = launch("isBusiness", "1");
		CallActivity call = dial(main, "123");
		idle(4000);
		// Transfer finishes the screen and re-launches the main tabs, whose bar offers "Cancel
		// transfer".
		call.findViewById(R.id.transfer).performClick();
		ended(call);
		back(main);
		assertEquals("Cancel transfer", text(main, R.id.back_to_call));
		main.findViewById(R.id.back_to_call).performClick(); // back to the call, transfer cancelled
		// The cancel re-starts the call screen, which is opened from its new intent.
		call = open();
		assertTrue(!Instance.Calls.isTransferring("1"));
		call.findViewById(R.id.transfer).performClick();
		ended(call);
		// Typing 789 after the second transfer completes the blind transfer, so no calls remain
		// and the newest record is the original 123 call.
		type(main, "789");
		assertEquals(0, Instance.Calls.getNonTerminalCallCount());
		assertEquals("123", Call.History.getAllRecords()[0].callee.canonical());
	}

	@Test
	public void gsmCallHoldsSipCalls() throws Exception {
		dial(launch(), "123");
		idle(4000);
		// An off-hook cellular state holds the SIP call.
		gsm(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(Call.HoldState.Held, Instance.Calls.getHoldStates("1").local);
		assertTrue(PushJobTest.ringing("bob") == null); // rejected while the GSM call lasts
		gsm(TelephonyManager.CALL_STATE_IDLE);
		// With the "message" behaviour, a cellular call simulates the microphone instead, and idle
		// ends the simulation.
		SoftphoneApplication.sAppContext.gsmCallInterruptionBehavior.set("message");
		gsm(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(Instance.Calls.isSimulatedMicrophone());
		gsm(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(!Instance.Calls.isSimulatedMicrophone());
	}

	/** The app brings the main tabs back to the front with its intent. */
	public static void back(MainTabActivity main) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The started intent must target the main tabs' own class before it is delivered to them.
		assertEquals(main.getClass().getName(), intent.getComponent().getClassName());
		front(main, intent);
	}

	/** The running main tabs (single task) get the intent. */
	public static void front(MainTabActivity main, Intent intent) {
		// Pause, newIntent and resume deliver the intent as a running single-task activity
		// receives one.
		controller(main).pause().newIntent(intent).resume();
	}

	/** The controller that launched the main tabs. */
	public static ActivityController<?> controller(MainTabActivity main) {
		// Reads the field named controller from the activity's shadow by reflection.
		return ReflectionHelpers.getField(Shadow.extract(main), "controller");
	}

	static void gsm(int state) {
		// Sets the telephony call state and broadcasts PHONE_STATE so the app hears the change,
		// then idles 100 ms for it to react.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		idle(100);
	}
}

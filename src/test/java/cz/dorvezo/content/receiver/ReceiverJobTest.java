/*
 * Robolectric tests that drive the app's receivers the way the system would. They send boot,
 * outgoing-call, media-button, install-referrer, connectivity and Bluetooth audio broadcasts, then
 * check the services and activities started, the notifications posted and the engine's state.
 * Launching, ringing, dialling and cleanup come from CallJobTest and PushJobTest. AppWalk.idle is
 * called with a time in milliseconds to let the app run before each check.
 */
package cz.dorvezo.content.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.content.receiver.ui.NewOutgoingCallDialog;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.dial.ui.CallJobTest;
import cz.dorvezo.module.history.ui.HistoryDetailActivity;
import cz.dorvezo.softphone.AppWalk;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.pushnotification.PushJobTest;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class ReceiverJobTest {
	/**
	 * The Robolectric application under test; broadcasts are sent through it, and its shadow
	 * records the services and activities that were started.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@After
	public void closeScreens() {
		new CallJobTest().closeScreens();
	}

	// after a reboot: the provisioned app, with its boot setting as the Other settings screen saves it
	static void boot(boolean rebootStart) throws Exception {
		// The provisioning file goes into the app's data directory, and the boot preference is
		// written before the broadcast, so the receiver finds both when it runs.
		Files.copy(new File("src/test/resources/provisioning.xml").toPath(), new File(app().getDir("data", 0), "provisioning.xml").toPath());
		app().getSharedPreferences(BootReceiver.BOOT_RECEIVER_PREFERENCES, 0).edit().putBoolean(BootReceiver.REBOOT_START, rebootStart).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppWalk.idle(0);
	}

	@Test
	public void bootStartsTheAppServiceWhenTheSettingAsks() throws Exception {
		boot(true);
		// Robolectric records startService without creating the service, so the test builds the
		// service from the recorded intent.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(SoftphoneService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(SoftphoneService.class, service).create();
		AppWalk.idle(0);
		// Notification id 0 is the running-app notification; it shows the registration state and
		// opens the main tab screen.
		Notification running = shadowOf(notifications()).getNotification(0);
		assertEquals("demo - Registered", running.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(CloudphoneMainTabActivity.class.getName(), shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void numberDialledNativelyIsOfferedToTheApp() throws Exception {
		MainTabActivity main = CallJobTest.launch();
		Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "555");
		app().sendOrderedBroadcast(dialled, null);
		AppWalk.idle(0);
		assertNull(shadowOf(app()).getNextStartedActivity()); // by default the phone keeps its calls
		SoftphoneApplication.sAppContext.catchNewNativeOutgoingCall.set("ask");
		SoftphoneApplication.sAppContext.updateNativeOutgoingCallsIntegration(); // as the Controls settings screen saves it
		app().sendOrderedBroadcast(dialled, null);
		AppWalk.idle(0);
		// After the setting changes to ask, the dialled number starts the offer dialog, and
		// choosing its SIP entry puts 555 on the app's keypad.
		Activity offer = Robolectric.buildActivity(NewOutgoingCallDialog.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		offer.findViewById(R.id.sip_layout).performClick();
		CallJobTest.back(main);
		assertEquals("555", dialText(main));
	}

	@Test
	public void missedCallNotificationOpensHistory() throws Exception {
		MainTabActivity main = CallJobTest.launch();
		// An incoming call from bob rings and then stays unanswered for 30 s, so it ends as
		// missed.
		CallActivity call = PushJobTest.ring("bob");
		AppWalk.idle(30000); // nobody answers
		CallJobTest.ended(call);
		Notification missed = shadowOf(notifications()).getNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
		assertEquals("bob", missed.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("demo - Missed", missed.extras.getString(Notification.EXTRA_TEXT));
		// Sending the notification's intent opens the history detail for that call and clears the
		// missed-call notification, as the last assertion checks.
		missed.contentIntent.send();
		CallJobTest.back(main);
		Intent detail = shadowOf(app()).getNextStartedActivity();
		Activity history = Robolectric.buildActivity(HistoryDetailActivity.class, detail).setup().get();
		assertEquals("Missed", AppWalk.text(history, R.id.duration));
		assertNull(shadowOf(notifications()).getNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID));
	}

	@Test
	public void bootLeavesTheAppAloneByDefault() throws Exception {
		boot(false);
		// With the boot setting off, no service starts and the app is not running.
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(!SoftphoneApplication.running());
	}

	@Test
	public void settingsTurnOffPushAndTheRunningIcon() throws Exception {
		// With push turned off in provisioning, a push ring brings no call and the push token is
		// empty; the running notification goes away only once notificationsEnabled is off and the
		// changes are flushed.
		CallJobTest.launch("pushNotificationsEnabled", "0");
		assertNull(PushJobTest.ringing("bob"));
		assertEquals("", SoftphoneApplication.sAppContext.pushToken.get());
		assertTrue(shadowOf(notifications()).getNotification(0) != null);
		SoftphoneApplication.sAppContext.notificationsEnabled.set(false);
		SoftphoneApplication.flushChanges(); // as a settings screen saves
		assertNull(shadowOf(notifications()).getNotification(0));
	}

	@Test
	public void headsetButtonAnswers() throws Exception {
		CallJobTest.launch();
		PushJobTest.ring("bob");
		Thread.sleep(CallActivity.DOUBLE_CLICK_DELAY); // a single press, not the second of a double one
		// A headset-hook key-up is broadcast as the media button event, and 600 ms of idling lets
		// the app answer the call.
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
		AppWalk.idle(600);
		assertEquals(Call.State.Established, Instance.Calls.getCallState(CallActivity.sSelectedItem.call().callId));
	}

	@Test
	public void installReferrerIsKeptForTracking() throws Exception {
		// The referrer arrives before the app starts and is read from the app context after
		// launch.
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
		AppWalk.idle(0);
		CallJobTest.launch();
		assertEquals("utm_source=test", SoftphoneApplication.sAppContext.campaignTrackingUrl.get());
	}

	@Test
	public void telLinksFromOtherAppsOpenTheKeypadWhenAsked() throws Exception {
		// With no telephony, nothing resolves tel: calls until handleIntentActionCall is set and
		// the integration is updated; after that, an activity of the app takes them.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		MainTabActivity main = CallJobTest.launch();
		Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse("tel:555"));
		assertNull(app().getPackageManager().resolveActivity(tel, 0));
		SoftphoneApplication.sAppContext.handleIntentActionCall.set(true);
		SoftphoneApplication.sAppContext.updateNativeOutgoingCallsIntegration(); // as the Controls settings screen saves it
		// The resolved activity is set as the intent's component and the intent is delivered to
		// the main screen, which then shows the Dialer tab with the number.
		CallJobTest.front(main, tel.setComponent(new ComponentName(app(), app().getPackageManager().resolveActivity(tel, 0).activityInfo.name)));
		assertEquals("Dialer", main.getTabHost().getCurrentTabTag());
		assertEquals("555", dialText(main));
	}

	@Test
	public void networkChangesReachTheEngine() throws Exception {
		CallJobTest.launch();
		PushJobTest.runServices();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// Losing the active network puts No network on the running notification; restoring the
		// saved Wi-Fi info brings back the registered text.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppWalk.idle(0);
		assertEquals("No network", shadowOf(notifications()).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppWalk.idle(0);
		assertEquals("demo - Registered", shadowOf(notifications()).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void bluetoothHeadsetBecomesAnAudioRoute() throws Exception {
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Bluetooth SCO is reported as available; after the call has been up for 4 s, the
		// SCO-connected broadcast adds Bluetooth as an audio route.
		shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
		CallActivity call = CallJobTest.dial(CallJobTest.launch(), "123");
		AppWalk.idle(4000);
		app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		AppWalk.idle(0);
		call.findViewById(R.id.speaker).performClick(); // three routes: the app asks which
		AlertDialog routes = (AlertDialog) ShadowDialog.getLatestDialog();
		// Bluetooth is the third entry in the route list, and picking it switches the engine's
		// route to BluetoothSCO.
		assertEquals("Bluetooth", routes.getListView().getAdapter().getItem(2).toString());
		shadowOf(routes).clickOnItem(2);
		AppWalk.idle(0);
		assertEquals(AudioRoute.BluetoothSCO, Instance.Audio.getAudioRoute());
	}

	@Test
	public void engineKnowsWhetherTheAppIsInFront() throws Exception {
		MainTabActivity main = CallJobTest.launch();
		AppWalk.idle(1000); // the watchdog
		assertTrue(!Instance.System.isApplicationInBackground() && Instance.System.isApplicationActive());
		// Pausing and stopping the main activity, then idling 4 s, makes the engine report the app
		// as being in the background.
		CallJobTest.controller(main).pause().stop();
		AppWalk.idle(4000);
		assertTrue(Instance.System.isApplicationInBackground());
	}

	static String dialText(MainTabActivity main) {
		// The keypad's text field lives in the Dialer tab's child activity of the main tab screen.
		return ((TextWithSwKeyboardLayout) main.getLocalActivityManager().getActivity("Dialer").findViewById(R.id.dial_text)).getText();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}

/*
 * Drives push messages through the app the way the GCM service delivers them. Each message is a
 * RECEIVE broadcast carrying its data as extras, and the services the app starts are then run by
 * hand. The helpers push, ringing and ring are also used by other tests. The tests cover token
 * registration, a push that rings an incoming call, a text-only push shown as a notification, and
 * a message push that opens its conversation. After each test, the screens left open are closed
 * through CallJobTest.
 */
package cz.dorvezo.softphone.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.dial.ui.CallJobTest;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.softphone.AppWalk;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
	/** Runs the services that the app started, as the system would (Robolectric only records them). */
	public static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// onHandleIntent is protected in GCMBaseIntentService, so it is called by reflection.
		// GCMIntentService intents are handled synchronously this way; any other started service
		// is only created, as a SoftphoneService.
		Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Idling first delivers pending main-thread work such as the broadcast, so the services it
		// starts are recorded before the loop reads them. The final idle runs whatever the handled
		// intents posted.
		ShadowLooper.idleMainLooper();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				handle.invoke(Robolectric.buildService(GCMIntentService.class, i).create().get(), i);
			else
				Robolectric.buildService(SoftphoneService.class, i).create();
		ShadowLooper.idleMainLooper();
	}

	/** A push message (key, value, ...) from the GCM service, through the app's receiver and service. */
	static void push(String... data) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Arguments come in key, value pairs: push("c", "bob", "text", "hi") puts c=bob and
		// text=hi as extras. An odd count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < data.length; i += 2)
			push.putExtra(data[i], data[i + 1]);
		app.sendBroadcast(push);
		runServices();
	}

	/** A push naming the caller; returns the screen that the app starts, or null. */
	public static Intent ringing(String caller) throws Exception {
		push("c", caller);
		// Peeking leaves the intent in the queue, so a later getNextStartedActivity still returns
		// it.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** A push naming the caller; returns the call screen that the app opens. */
	public static CallActivity ring(String caller) throws Exception {
		ringing(caller);
		return CallJobTest.open();
	}

	@After
	public void closeScreens() {
		new CallJobTest().closeScreens();
	}

	@Test
	public void registrationStoresTokenAndPushRingsIncomingCall() throws Exception {
		CallJobTest.launch();
		runServices();
		String token = SoftphoneApplication.sAppContext.pushToken.get();
		assertEquals("gcm-ch.norralor.xcommnetwork.android-YOUR_GCM_SENDER_ID", token);
		CallActivity call = ring("bob");
		assertEquals("bob", AppWalk.text(call, R.id.call_item_name));
		assertEquals("Incoming call", AppWalk.text(call, R.id.call_item_state));
	}

	@Test
	public void pushWithTextIsShownNotRung() throws Exception {
		CallJobTest.launch();
		push("notification", "Credit is low");
		// This tag and id identify the notification posted for a push that carries a notification
		// field.
		Notification n = shadowOf(notifications()).getNotification("GCMIntentService", 0);
		assertEquals("Credit is low", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(0, Instance.Calls.getNonTerminalCallCount());
	}

	@Test
	public void pushedMessageIsNotifiedAndOpensItsConversation() throws Exception {
		CallJobTest.launch();
		push("c", "bob", "text", "hi");
		Notification n = shadowOf(notifications()).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
		assertEquals("bob: hi", n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ListMessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("bob", open.getStringExtra("recipient"));
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}

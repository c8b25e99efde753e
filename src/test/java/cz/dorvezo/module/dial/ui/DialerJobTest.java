/*
 * Drives the dialer's keypad tab in Robolectric, starting from the app's launch. keypad() starts
 * the app with a provisioning file and returns the dialer. type() and call() press its buttons,
 * and next() turns the app's last start request into a running activity. Every activity that
 * next() builds is kept in sScreens, and leave() pauses and stops them after each test. A call
 * screen opened through next() is therefore wound down before the following test. Calls are
 * checked afterwards through Instance.Calls by call id.
 */
package cz.dorvezo.module.dial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.XML;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.settings.ui.PrefKeyDialog;
import cz.dorvezo.softphone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class DialerJobTest {
	/**
	 * Indexed by digit value, so KEYS[c - '0'] turns '7' into dial_button_7; the order must stay 0
	 * to 9.
	 */
	static final int[] KEYS = { R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3, R.id.dial_button_4,
		R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7, R.id.dial_button_8, R.id.dial_button_9 };

	/** The keypad tab of the app started with an account (default: alice, registered). */
	public static DialerActivity keypad(String account) throws Exception {
		// With a null account the shared test provisioning is used. Otherwise a temporary file
		// wraps the given account XML in provisioning and accounts elements.
		File file = new File("src/test/resources/provisioning.xml");
		if (account != null) {
			file = File.createTempFile("provisioning", ".xml");
			file.deleteOnExit();
			Files.write(file.toPath(), ("<provisioning><accounts>" + account + "</accounts></provisioning>").getBytes());
		}
		// Assumes the launched tab activity shows the dialer as its current local activity; any
		// other activity makes this cast throw.
		return (DialerActivity) ((TabActivity) StartApp.launch(file)).getLocalActivityManager().getCurrentActivity();
	}

	public static void type(DialerActivity dialer, String keys) {
		// Only digits, '*' and '#' are valid. Any other character gives an index outside 0 to 9,
		// for example ' ' gives -16, and the lookup throws.
		for (char c : keys.toCharArray())
			dialer.findViewById(c == '*' ? R.id.dial_button_asta : c == '#' ? R.id.dial_button_hash : KEYS[c - '0']).performClick();
	}

	/**
	 * Sends one event at (1, 1) with the current uptime as both down time and event time. It then
	 * advances the main looper's clock by ms, so callbacks posted for that delay, such as a long
	 * press, run.
	 */
	static void touch(View v, int action, long ms) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Presses the call button for ms (a long press past 500 ms), taps twice with ms -1. */
	public static void call(DialerActivity dialer, long ms) {
		View button = dialer.findViewById(R.id.dial_button_call);
		// A negative ms adds a first press and release with no wait, so the press below becomes
		// the second tap of a double tap.
		if (ms < 0) {
			touch(button, MotionEvent.ACTION_DOWN, 0);
			touch(button, MotionEvent.ACTION_UP, 0);
		}
		// Holds for ms, with -1 turned into 0. For example, 600 passes the 500 ms long press.
		// After the release it idles 300 ms so work the button posts for that long runs before the
		// caller checks.
		touch(button, MotionEvent.ACTION_DOWN, Math.max(ms, 0));
		touch(button, MotionEvent.ACTION_UP, 300);
	}

	/** Launches the activity that the app started last; null if none. */
	public static <T extends Activity> T next(Class<T> cls) {
		// Each read takes the intent off the queue, so a second call sees the next start request,
		// or null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() runs the activity up to resumed. The controller is recorded so leave() can stop
		// it.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sScreens.add(controller);
		return controller.get();
	}

	/**
	 * Static and shared by all tests in the class; leave() empties it after each one.
	 */
	static final List<ActivityController<?>> sScreens = new ArrayList<ActivityController<?>>();

	/** Leaves the screens (the call screen's timer thread would outlive the test). */
	@After
	public void leave() {
		for (ActivityController<?> controller : sScreens)
			controller.pause().stop();
		sScreens.clear();
	}

	/** The first view of the class under v (with the text, if given). */
	public static <T extends View> T find(View v, Class<T> cls, String text) {
		// The text is compared only after casting v to TextView, so a non-null text needs a cls
		// that is a TextView type.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return cls.cast(v);
		// Depth-first in child order: a match on v itself wins, then the first match found in each
		// child subtree in turn.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The canonical form of the callee stored in the history record of the given call id.
	 */
	static String dialed(String callId) {
		return Instance.Calls.getHistoryRecord(callId).callee.canonical();
	}

	@Test
	public void typedNumberIsRewrittenAndCalled() throws Exception {
		DialerActivity dialer = keypad(null);
		// Sets number rewriting rules. With them, typing 0601 is dialed as +420601, as the
		// assertion below checks against call "1".
		Instance.NumberRewriting.setRewriterRules(null, XML.parse("<rewriting><rule><condition type=\"1\" param=\"0\"/><action type=\"1\" param=\"+420\"/></rule></rewriting>"));
		type(dialer, "0601");
		call(dialer, 0);
		assertTrue(next(CallActivity.class) != null);
		assertEquals("+420601", dialed("1"));
	}

	@Test
	public void eachGestureHasItsDialAction() throws Exception {
		DialerActivity dialer = keypad(null);
		type(dialer, "5551");
		call(dialer, 0); // tap: call at once
		assertTrue(next(CallActivity.class) != null);
		// -1 is a double tap and 600 a long press. Each opens an options dialog instead of
		// calling. Picking its first item, "Call", then starts the call screen, so with the first
		// tap this makes call "3" the last one placed.
		for (long ms : new long[] { -1, 600 }) {
			call(dialer, ms); // double tap, long press: the options
			assertNull(next(CallActivity.class));
			assertEquals("Call", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
			next(CallActivity.class);
		}
		assertEquals(Call.State.Trying, Instance.Calls.getCallState("3"));
	}

	@Test
	public void emptyNumberRecallsTheLastOne() throws Exception {
		DialerActivity dialer = keypad(null);
		TextWithSwKeyboardLayout text = dialer.findViewById(R.id.dial_text);
		// A tap with an empty field starts no call.
		call(dialer, 0);
		assertNull(next(CallActivity.class));
		type(dialer, "5551");
		call(dialer, 0);
		next(CallActivity.class);
		// The cross clears the field. The next tap on an empty field puts the last dialed "5551"
		// back instead of calling.
		dialer.findViewById(R.id.dial_cross).performClick();
		call(dialer, 0);
		assertNull(next(CallActivity.class));
		assertEquals("5551", text.getText());
	}

	@Test
	public void unregisteredAccountsCallFails() throws Exception {
		// An account with only a title and username, which the dialer labels "Not registered".
		DialerActivity dialer = keypad("<account id=\"a\"><title>demo</title><username>alice</username></account>");
		assertEquals("demo - Not registered", ((TextView) dialer.findViewById(R.id.account)).getText().toString());
		type(dialer, "5551");
		call(dialer, 0);
		CallActivity screen = next(CallActivity.class);
		// Two seconds on the main looper let the call fail: its state becomes Error and the call
		// screen shows a visible "Error" text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Call.State.Error, Instance.Calls.getCallState("1"));
		assertTrue(find(screen.getWindow().getDecorView(), TextView.class, "Error").isShown());
	}

	@Test
	public void aCancelledDeletePressDeletesOneDigit() throws Exception {
		DialerActivity dialer = keypad(null);
		type(dialer, "5551");
		View delete = dialer.findViewById(R.id.dial_button_delete);
		// A delete press cancelled after 3000 ms still removes only the last digit: "5551" becomes
		// "555".
		touch(delete, MotionEvent.ACTION_DOWN, 0);
		touch(delete, MotionEvent.ACTION_CANCEL, 3000);
		assertEquals("555", ((TextWithSwKeyboardLayout) dialer.findViewById(R.id.dial_text)).getText());
	}

	@Test
	public void specialCodes() throws Exception {
		DialerActivity dialer = keypad(null);
		// This code shows a dialog whose message starts with "IMEI: none" and leaves the field
		// empty.
		type(dialer, "*#06#");
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("IMEI: none"));
		assertEquals("", ((TextWithSwKeyboardLayout) dialer.findViewById(R.id.dial_text)).getText());
		// This code opens a PrefKeyDialog. Reading the key keyTones through its get button shows
		// "true".
		type(dialer, "*#7733539#");
		PrefKeyDialog prefs = (PrefKeyDialog) ShadowDialog.getLatestDialog();
		((TextView) prefs.findViewById(R.id.key)).setText("keyTones");
		prefs.findViewById(R.id.get).performClick();
		assertEquals("true", ((TextView) prefs.findViewById(R.id.value)).getText().toString());
	}
}

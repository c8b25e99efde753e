/*
 * Tests of number rewriting. The first test runs end to end through the settings screens and a
 * dialed call; the others call Instance.NumberRewriting directly with rules built as XML. The
 * screen test uses the keypad, type, call, next and find helpers of DialerJobTest and that class's
 * leave after each test. It hands the rule screen's result to the rule list by hand with
 * receiveResult, since it does not use Ui's screen stack. rule builds one rule with one condition
 * and one action, and rewrite installs the given rules and rewrites a number with them.
 */
package cz.dorvezo.module.settings.preferences.ui;

import static cz.dorvezo.module.dial.ui.DialerJobTest.call;
import static cz.dorvezo.module.dial.ui.DialerJobTest.find;
import static cz.dorvezo.module.dial.ui.DialerJobTest.keypad;
import static cz.dorvezo.module.dial.ui.DialerJobTest.next;
import static cz.dorvezo.module.dial.ui.DialerJobTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.dial.ui.DialerJobTest;

@RunWith(RobolectricTestRunner.class)
public class RewritingJobTest {
	@After
	public void leave() {
		// Runs DialerJobTest's cleanup, since this class starts the dialer through its helpers.
		new DialerJobTest().leave();
	}

	static void click(Activity activity, String text) {
		// Climbs from the label to the first ancestor with a click listener, so a label inside a
		// clickable row taps the row.
		View v = find(activity.getWindow().getDecorView(), TextView.class, text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	// adds a condition or action from its dialog and types its parameter
	static void add(Activity rule, int button, int kind, String param) {
		rule.findViewById(button).performClick();
		// Clicking the kind in the chooser dialog adds a view with that same id to the rule
		// screen; its param field takes the text.
		ShadowDialog.getLatestDialog().findViewById(kind).performClick();
		((EditText) rule.findViewById(kind).findViewById(R.id.param)).setText(param);
	}

	@Test
	public void ruleAddedInSettingsRewritesTheDialedNumber() throws Exception {
		DialerActivity dialer = keypad(null);
		dialer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		click(next(SettingsFormActivity.class), "Number rewriting");
		RewritingActivity rules = next(RewritingActivity.class);
		// Taps the first Button found on the rules screen, which opens a new rule.
		find(rules.getWindow().getDecorView(), Button.class, null).performClick();
		RewritingAddRuleActivity rule = next(RewritingAddRuleActivity.class);
		add(rule, R.id.add_conditions, R.id.start_with, "5");
		add(rule, R.id.add_actions, R.id.prepend, "00");
		rule.onBackPressed();
		// Back finishes the rule screen, and its result is delivered to the list together with the
		// intent the list started it with.
		shadowOf(rules).receiveResult(shadowOf(rules).getNextStartedActivityForResult().intent, shadowOf(rule).getResultCode(), shadowOf(rule).getResultIntent());
		click(rules, "Test");
		RewritingTestActivity test = next(RewritingTestActivity.class);
		find(test.getWindow().getDecorView(), EditText.class, null).setText("5551");
		// Typing 5551 on the test screen should show 005551: the start_with 5 condition holds, and
		// 00 is prepended.
		assertTrue(find(test.getWindow().getDecorView(), EditText.class, "005551") != null);
		type(dialer, "5551");
		call(dialer, 0);
		next(CallActivity.class);
		// The first history record's callee is the rewritten number, so the dialed call went
		// through the new rule.
		assertEquals("005551", Instance.Calls.getHistoryRecord("1").callee.canonical());
	}

	static String rule(int condition, String when, int action, String param) {
		// Parameters are inserted as they are, so they must not contain quotes or angle brackets.
		return "<rule><condition type=\"" + condition + "\" param=\"" + when + "\"/><action type=\"" + action + "\" param=\"" + param + "\"/></rule>";
	}

	static Instance.NumberRewriting.Result rewrite(String number, String... rules) {
		// Wraps all the rules in one rewriting element and installs them before the number is
		// rewritten.
		Instance.NumberRewriting.setRewriterRules(null, XML.parse("<rewriting>" + String.join("", rules) + "</rewriting>"));
		return Instance.NumberRewriting.rewrite(null, number);
	}

	@Test
	public void eachConditionKind() {
		// kind, parameter, a number it holds for, one it does not
		String[][] cases = { { "1", "00", "00420", "420" }, { "2", "00", "420", "00420" }, { "3", "112", "112", "1123" },
			{ "4", "3", "112", "1123" }, { "5", "4", "112", "1123" }, { "6", "3", "1123", "112" } };
		// For each kind, action 2 with "+" must prefix the third number and leave the fourth
		// unchanged; for example, kind 3 with 112 turns 112 into +112 but leaves 1123 as it is.
		for (String[] c : cases) {
			assertEquals(c[0], "+" + c[2], rewrite(c[2], rule(Integer.parseInt(c[0]), c[1], 2, "+")).number);
			assertEquals(c[0], c[3], rewrite(c[3], rule(Integer.parseInt(c[0]), c[1], 2, "+")).number);
		}
		// the host's network is mobile data
		assertEquals("+1", rewrite("1", rule(7, "3g", 2, "+")).number);
		// Kind 7 with wifi does not hold here, so 1 stays 1.
		assertEquals("1", rewrite("1", rule(7, "wifi", 2, "+")).number);
	}

	@Test
	public void eachActionKind() {
		// All these rules match 0123 by condition kind 1 with 0: action 1 with +420 gives +420123,
		// action 2 with 9 gives 90123, and action 3 with # gives 0123#.
		assertEquals("+420123", rewrite("0123", rule(1, "0", 1, "+420")).number);
		assertEquals("90123", rewrite("0123", rule(1, "0", 2, "9")).number);
		assertEquals("0123#", rewrite("0123", rule(1, "0", 3, "#")).number);
		// Adding an action of type 4 after prepending 9 lets the second rule (kind 1 with 9) also
		// apply, giving 90123#; without it, only the first matching rule applies.
		assertEquals("90123#", rewrite("0123", rule(1, "0", 2, "9").replace("</rule>", "<action type=\"4\"/></rule>"), rule(1, "9", 3, "#")).number);
		// Action 6 sets overrideDialOutAccount, and action 8's parameter is what
		// shouldOverrideDialAction returns for the rewritten number.
		assertTrue(rewrite("0123", rule(1, "0", 6, "")).overrideDialOutAccount);
		assertEquals("callThrough", Instance.NumberRewriting.shouldOverrideDialAction(rewrite("0123", rule(1, "0", 8, "callThrough")).number));
	}

	@Test
	public void firstMatchingRuleAppliesAndNoneMatching() {
		// Both rules match 0123, but only the first one prepends, giving 10123.
		assertEquals("10123", rewrite("0123", rule(1, "0", 2, "1"), rule(1, "0", 2, "2")).number);
		// Neither rule matches 5551, so the number stays the same, the account flag stays off and
		// there is no dial action.
		Instance.NumberRewriting.Result none = rewrite("5551", rule(1, "0", 2, "1"), rule(3, "555", 8, "gsmCall"));
		assertEquals("5551", none.number);
		assertTrue(!none.overrideDialOutAccount);
		assertNull(Instance.NumberRewriting.shouldOverrideDialAction("5551"));
	}
}

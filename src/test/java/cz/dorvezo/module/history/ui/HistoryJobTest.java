/*
 * Walks the call history tab in Robolectric, starting from the app's launch. Helpers place
 * answered calls on the keypad tab or push calls nobody answers. The tests then open the history
 * list, a record's detail screen and the recording player. They check both the views and the
 * records kept by Call.History. Time passes only through AppWalk.idle, with waits sized to the
 * call flow: 5 s until the answer, 1 s after hang-up and 31 s for an unanswered push. Results of
 * screens started from the list are handed back by hand with receiveResult.
 */
package cz.dorvezo.module.history.ui;

import static cz.dorvezo.softphone.AppWalk.idle;
import static cz.dorvezo.softphone.AppWalk.tap;
import static cz.dorvezo.softphone.AppWalk.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.StartApp;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

/** The call history tab, a record's detail and its recording, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
	/**
	 * Indexed by digit value, so DIGITS[c - '0'] maps '4' to dial_button_4; the order must stay 0
	 * to 9.
	 */
	private static final int[] DIGITS = { R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3,
		R.id.dial_button_4, R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7, R.id.dial_button_8, R.id.dial_button_9 };
	/**
	 * A new tab activity is launched for each test in start().
	 */
	private MainTabActivity main;

	@Before
	public void start() throws Exception {
		// the list's query runs at once instead of on a background thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main = (MainTabActivity) StartApp.launch(new File("src/test/resources/provisioning.xml"));
	}

	@After
	public void nativeContactsBack() {
		// Settings.removeNativeContacts is static. Only one test sets it, and it is reset here so
		// later tests start with native contacts in place.
		Settings.removeNativeContacts = false;
	}

	@Test
	public void callsAppearWithDirectionAndResult() throws Exception {
		// Newest first: the outgoing 123 is row 0, answered, and the missed 777 is row 1.
		missedCallFrom("777");
		call("123", false);
		HistoryListActivity history = history();
		assertEquals(2, history.getListView().getCount());
		assertRow(history, 0, "123", R.drawable.ic_call_outgoing, "Answered");
		assertRow(history, 1, "777", R.drawable.ic_call_missed, "Missed");
		// A row's call button starts an activity whose data holds the row's number as its
		// scheme-specific part.
		tap(history.getListView().getChildAt(1).findViewById(R.id.call));
		assertEquals("777", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	@Test
	public void detailShowsTheChosenRecordAndRemovesIt() throws Exception {
		call("123", false);
		call("456", false);
		HistoryListActivity history = history();
		// Index 1 holds the older call, 123, which is also list row 1, as the number asserted
		// below shows.
		Call.History.Record record = Call.History.getAllRecords()[1];
		ActivityController<? extends Activity> shown = detailOf(history, 1);
		Activity detail = shown.get();
		assertEquals("Outgoing call", text(detail, R.id.type));
		assertEquals(record.getTimeLabel(detail), text(detail, R.id.time));
		assertEquals(record.getDurationLabel(), text(detail, R.id.duration));
		ListView actions = ((HistoryDetailActivity) detail).getListView();
		assertEquals("123", text(actions.getChildAt(0), R.id.number));
		tap(actions.getChildAt(0));
		assertEquals("123", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getSchemeSpecificPart());

		// Remove, confirm, then pass the detail's result code to the list by hand. The list then
		// holds only 456, and one record is left stored.
		shadowOf(detail).clickMenuItem(R.id.menu_remove_history);
		ok();
		shadowOf(history).receiveResult(shown.getIntent(), shadowOf(detail).getResultCode(), null);
		assertEquals(1, history.getListView().getCount());
		assertEquals("456", text(history.getListView().getChildAt(0), R.id.number));
		assertEquals(1, Call.History.getAllRecords().length);
	}

	@Test
	public void recordingMadeDuringACallIsListedAndPlays() throws Exception {
		call("123", true);
		HistoryListActivity history = history();
		assertEquals(View.VISIBLE, history.getListView().getChildAt(0).findViewById(R.id.recording).getVisibility());
		ListView actions = ((HistoryDetailActivity) detailOf(history, 0).get()).getListView();
		// A recorded call has three actions, the third being "Play recording". With
		// removeNativeContacts set, the same detail has two, as a later test checks.
		assertEquals(3, actions.getCount());
		// 3000 ms of recording shows as "00:03".
		playsRecording(actions, "00:03");
	}

	@Test
	public void recordingOfEightMinutesShowsItsDurationAndPlays() throws Exception {
		// 8 * 60 * 1000 = 480000 ms of recording, which the player shows as "08:00".
		call("123", 8 * 60 * 1000);
		ListView actions = ((HistoryDetailActivity) detailOf(history(), 0).get()).getListView();
		playsRecording(actions, "08:00");
	}

	@Test
	public void recordingStaysListedOverResumesAndIsDeletedWithoutNativeContacts() throws Exception {
		call("123", true);
		Settings.removeNativeContacts = true;
		ActivityController<? extends Activity> shown = detailOf(history(), 0);
		// Two pause and resume cycles; the recording action must still be listed after them.
		shown.pause().resume();
		shown.pause().resume();
		idle(100);
		HistoryDetailActivity detail = (HistoryDetailActivity) shown.get();
		ListView actions = detail.getListView();
		assertEquals(2, actions.getCount());
		assertEquals("Play recording", text(actions.getChildAt(1), R.id.action));
		// Deleting the recording drops its Play action, so 2 rows become 1. The stored record's
		// recording becomes empty.
		shadowOf(detail).clickMenuItem(R.id.menu_delete_recording);
		ok();
		assertEquals(1, actions.getCount());
		assertEquals("123", text(actions.getChildAt(0), R.id.number));
		assertTrue(Call.History.getAllRecords()[0].recording.isEmpty());
	}

	@Test
	public void consecutiveCallsToOneNumberAreGrouped() throws Exception {
		// Two calls to 123 in a row share one row marked "(2)", so three calls give two rows.
		call("123", false);
		call("123", false);
		call("456", false);
		ListView list = history().getListView();
		assertEquals(2, list.getCount());
		assertEquals("456", text(list.getChildAt(0), R.id.number));
		assertEquals("(2)", text(list.getChildAt(1), R.id.count));
		// Clicking the group adds its two calls, so 2 rows become 4, and the group's icon takes
		// the expanded state. A second click collapses it back to 2.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		idle(100);
		assertEquals(4, list.getCount());
		int[] state = ((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable().getState();
		assertTrue(Arrays.stream(state).anyMatch(s -> s == android.R.attr.state_expanded));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertEquals(2, list.getCount());
	}

	@Test
	public void deleteMissedLeavesTheOtherCalls() throws Exception {
		missedCallFrom("777");
		missedCallFrom("888");
		call("123", false);
		HistoryListActivity history = history();
		assertEquals(3, history.getListView().getCount());
		// Clearing missed calls removes both missed records, leaving only the answered 123 in the
		// list and in storage.
		shadowOf(history).clickMenuItem(R.id.menu_clear_history_missed);
		ok();
		assertEquals(1, history.getListView().getCount());
		assertEquals("123", text(history.getListView().getChildAt(0), R.id.number));
		assertEquals(1, Call.History.getAllRecords().length);
	}

	@Test
	public void emptyHistory() throws Exception {
		HistoryListActivity history = history();
		assertTrue(history.getListAdapter().isEmpty());
		call("123", false);
		// Switching back to the history tab after the call refreshes the list from empty to one
		// row.
		main.getTabHost().setCurrentTab(1);
		idle(100);
		assertEquals(1, history.getListView().getCount());
		shadowOf(history).clickMenuItem(R.id.menu_clear_history);
		ok();
		assertTrue(history.getListAdapter().isEmpty());
		assertEquals(0, Call.History.getAllRecords().length);
	}

	// the detail's third action plays the recording, which shows its duration; Play starts it and Stop ends it
	private void playsRecording(ListView actions, String duration) throws Exception {
		assertEquals("Play recording", text(actions.getChildAt(2), R.id.action));
		// Clicking the third action starts the player, which next() builds and shows.
		actions.performItemClick(actions.getChildAt(2), 2, 2);
		Activity player = next().get();
		assertEquals(duration, text(player, R.id.recording_duration));
		Button play = player.findViewById(R.id.recording_play);
		play.performClick();
		// Play starts file playback and turns its label to "Stop"; a second click ends playback.
		assertTrue(JNI.isPlaybackFile());
		assertEquals("Stop", play.getText().toString());
		play.performClick();
		assertFalse(JNI.isPlaybackFile());
	}

	private void call(String number, boolean record) throws Exception {
		// A recorded call keeps its recording on for 3000 ms; an unrecorded one uses 0.
		call(number, record ? 3000 : 0);
	}

	// dials on the keypad tab; the peer answers, and the call is hung up a while later (recorded for recordMs meanwhile, if any)
	private void call(String number, long recordMs) throws Exception {
		// Tab 2 is the keypad; the history tab is tab 1.
		main.getTabHost().setCurrentTab(2);
		Activity dialer = main.getCurrentActivity();
		for (char c : number.toCharArray())
			dialer.findViewById(DIGITS[c - '0']).performClick();
		tap(dialer.findViewById(R.id.dial_button_call));
		ActivityController<? extends Activity> call = next();
		// Five seconds let the peer answer before recording or hanging up.
		idle(5000);
		if (recordMs > 0) {
			call.get().findViewById(R.id.record).performClick();
			// Idling recordMs sets the recording's length, which the player later shows, for
			// example 3000 ms as "00:03".
			idle(recordMs);
		}
		call.get().findViewById(R.id.hangup).performClick();
		idle(1000);
		assertTrue(call.get().isFinishing());
		// The finished call screen is torn down, so it does not stay alive into the next call or
		// the checks.
		call.pause().stop().destroy();
	}

	// a pushed call that nobody answers: its call screen is left unopened
	private void missedCallFrom(String caller) {
		Bundle push = new Bundle();
		push.putString("c", caller);
		// The push carries the caller under key "c". 31 seconds with nobody answering leave it in
		// history as a missed call.
		SoftphoneApplication.handlePush(RuntimeEnvironment.getApplication(), push);
		idle(31000);
		// Discards every start request the push queued, so a later next() does not pick up this
		// call's screen.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	private HistoryListActivity history() {
		main.getTabHost().setCurrentTab(1);
		idle(100);
		return (HistoryListActivity) main.getCurrentActivity();
	}

	private ActivityController<? extends Activity> detailOf(HistoryListActivity history, int row) throws Exception {
		ListView list = history.getListView();
		// Clicks the row with its own view, position and id. The detail screen this starts is then
		// built by next().
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		return next();
	}

	private static void assertRow(HistoryListActivity history, int position, String number, int icon, String result) {
		View row = history.getListView().getChildAt(position);
		assertEquals(number, text(row, R.id.number));
		assertEquals(result, text(row, R.id.result));
		// The icon is identified by the drawable resource it was created from, such as
		// R.drawable.ic_call_missed.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	// the activity that the app started last, launched as a device does
	private static ActivityController<? extends Activity> next() throws Exception {
		// Expects a start request to be queued; with none, the intent is null and the next line
		// throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The activity class is loaded by name from the intent and run up to resumed. The 100 ms
		// idle lets its first posted work finish.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		idle(100);
		return c;
	}

	private static void ok() {
		// Confirms the latest dialog with its positive button, then idles so the action's work is
		// done before the caller checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}
}

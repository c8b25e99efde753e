/*
 * Robolectric tests of the contacts tab and its detail screen, backed by HostContacts, which is
 * installed fresh before each test. contactsTab launches the app once per test, caches it in main,
 * and switches to tab 3. Tests add contacts, read the list's texts, and follow clicks through
 * next(), which takes the intents the app started. SafeAlphabetIndexer is also tested directly on
 * a MatrixCursor.
 */
package cz.dorvezo.module.contact.ui;

import static cz.dorvezo.softphone.AppWalk.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.data.provider.HostContacts;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.settings.preferences.ui.ControlsFormActivity;
import cz.dorvezo.softphone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until the first contactsTab call in a test.
	 */
	private TabActivity main;

	@Before
	public void contacts() {
		// Registered before each test so the app's contact queries reach an empty provider.
		HostContacts.install();
	}

	@Test
	public void contactsAppearSortedInSections() throws Exception {
		// The provider sorts by display name; the expected "alice" before "Anna" shows that the
		// list ignores case when it orders names and builds the A and B sections.
		HostContacts.add("Bob", "+420 123");
		HostContacts.add("alice", "555");
		HostContacts.add("Anna", "777");
		ListView list = contactsTab().findViewById(android.R.id.list);
		assertEquals("[A, alice, Anna, B, Bob]", texts(list).toString());
		assertEquals("[A, B]", Arrays.toString(((SectionIndexer) list.getAdapter()).getSections()));
	}

	@Test
	public void contactNumbersShowAndCallGoesToDialPath() throws Exception {
		// The numbers are added as 778 then 777, yet the detail screen lists 777 first, so its
		// number rows are ordered. Child 1 is therefore 778.
		HostContacts.add("Anna", "778", "777");
		shadowOf((ListView) contactsTab().findViewById(android.R.id.list)).performItemClick(0);
		// The click only records an intent, so the detail activity is built from that intent.
		Activity detail = Robolectric.buildActivity(NfcContactDetailActivity.class, next()).setup().get();
		// Runs the main looper's queued work so the detail rows are filled in before they are
		// read.
		ShadowLooper.idleMainLooper();
		ListView numbers = detail.findViewById(android.R.id.list);
		assertEquals("[Anna, Mobile, 777, Mobile, 778]", texts(detail.getWindow().getDecorView()).toString());
		tap(numbers.getChildAt(1));
		Intent call = next();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("tel:778", call.getDataString());
	}

	@Test
	public void callKeyWithEqualNumbersCallsPickedNumber() throws Exception {
		// The pick dialog's item 1 is expected to be 777, so the two equal 555 numbers must make
		// one entry.
		HostContacts.add("Anna", "555", "555", "777");
		shadowOf((ListView) contactsTab().findViewById(android.R.id.list)).performItemClick(0);
		Activity detail = Robolectric.buildActivity(NfcContactDetailActivity.class, next()).setup().get();
		ShadowLooper.idleMainLooper();
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
		ShadowLooper.idleMainLooper();
		assertEquals("tel:777", next().getDataString());
	}

	@Test
	public void sectionIndex() {
		MatrixCursor cursor = new MatrixCursor(new String[] { "key", "phonetic" });
		for (String[] row : new String[][] { { "1st", null }, { "", "ami" }, { "Ann", null }, { "eva", null }, { "Émile", null } })
			cursor.addRow(row);
		// Traced against the rows: "1st" falls under #, the empty key takes its phonetic "ami"
		// under A along with "Ann", and "eva" and "Émile" fall under E. That gives [#, A, E].
		SafeAlphabetIndexer indexer = new SafeAlphabetIndexer(cursor, 0, 1);
		assertEquals("[#, A, E]", Arrays.toString(indexer.getSections()));
		// Section 2 (E) starts at row 3. Section 3 is past the end and maps to the count, 5. Row 2
		// (Ann) is in section 1, and row 4 (Émile) is in section 2.
		assertEquals(3, indexer.getPositionForSection(2));
		assertEquals(5, indexer.getPositionForSection(3));
		assertEquals(1, indexer.getSectionForPosition(2));
		assertEquals(2, indexer.getSectionForPosition(4));
		// A null cursor yields no sections.
		assertEquals(0, new SafeAlphabetIndexer(null, 0, -1).getSections().length);
	}

	@Test
	public void contactsWithoutNumbersHiddenBySetting() throws Exception {
		HostContacts.add("Bob", "555");
		// Nobody has no numbers, so its contact keeps has_phone_number at 0 and is left out until
		// the setting is turned on.
		HostContacts.add("Nobody");
		assertEquals("[B, Bob]", texts(contactsTab().findViewById(android.R.id.list)).toString());
		Activity controls = Robolectric.buildActivity(ControlsFormActivity.class,
				new Intent(app, ControlsFormActivity.class).putExtra("INTENT_EXTRA_PLIST_ASSETS", "Controls.plist")).setup().get();
		((ViewGroup) find(controls.getWindow().getDecorView(), "Show contacts without number").getParent()).getChildAt(1).performClick();
		// Going to tab 0 and then back to tab 3 through contactsTab shows the list again after the
		// setting has changed.
		controls.finish();
		main.getTabHost().setCurrentTab(0);
		assertEquals("[B, Bob, N, Nobody]", texts(contactsTab().findViewById(android.R.id.list)).toString());
	}

	@Test
	public void emptyList() throws Exception {
		Activity contacts = contactsTab();
		assertEquals(0, ((ListView) contacts.findViewById(android.R.id.list)).getCount());
		assertEquals("[No contacts]", texts(contacts.findViewById(android.R.id.empty)).toString());
	}

	private Activity contactsTab() throws Exception {
		// Launch happens once per test, so repeated calls reuse the same main activity.
		if (main == null)
			main = (TabActivity) StartApp.launch(new File("src/test/resources/provisioning.xml"));
		// Tab index 3 is the contacts tab in this provisioning's tab order.
		main.getTabHost().setCurrentTab(3);
		ShadowLooper.idleMainLooper();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	private Intent next() {
		// Each call takes the next started intent from the queue, in start order.
		return shadowOf(app).getNextStartedActivity();
	}

	/** A finger's tap: down, up, and the wait for a second tap. */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals the given string
	 * exactly, or null.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}

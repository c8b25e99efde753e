package cz.dorvezo.module.settings;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.module.settings.ui.components.FormSpinner;

/** A person's hand on the app: the screens the app starts are launched, and closed, as a device does it. */
public final class Ui {
	private static final Deque<ActivityController<? extends Activity>> sStack = new ArrayDeque<>();
	private static Application sApp;

	/** The test provisioning (src/test/resources/provisioning.xml) with the texts replaced: pairs of old, new. */
	public static File provisioning(String... replace) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get("src/test/resources/provisioning.xml")), "UTF-8");
		for (int i = 0; i < replace.length; i += 2)
			text = text.replace(replace[i], replace[i + 1]);
		File file = File.createTempFile("provisioning", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** Launches the activity that the app started last; the one below pauses. Null if none was started. */
	public static Activity next() {
		if (sApp != RuntimeEnvironment.getApplication())
			sStack.clear();
		sApp = RuntimeEnvironment.getApplication();
		Intent i = shadowOf(sApp).getNextStartedActivity();
		if (i == null)
			return null;
		if (!sStack.isEmpty())
			sStack.peek().pause();
		try {
			sStack.push(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ShadowLooper.idleMainLooper();
		return sStack.peek().get();
	}

	/** The main screen's menu -> Settings. */
	public static Activity settings(Activity main) {
		shadowOf(((TabActivity) main).getLocalActivityManager().getCurrentActivity()).clickMenuItem(R.id.menu_settings);
		return next();
	}

	/** Keys the code in on the keypad (the tab in front at the start). */
	public static void dial(Activity main, String code) {
		int[] keys = { R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3, R.id.dial_button_4,
			R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7, R.id.dial_button_8, R.id.dial_button_9 };
		Activity dialer = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		for (char c : code.toCharArray())
			dialer.findViewById(c == '*' ? R.id.dial_button_asta : c == '#' ? R.id.dial_button_hash : keys[c - '0']).performClick();
	}

	/** The first view in the tree (depth first) that passes the test. */
	private static View search(View v, Predicate<View> test) {
		if (test.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = search(((ViewGroup) v).getChildAt(i), test);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text shown on screen. */
	public static View find(View v, String text) {
		return search(v, t -> t instanceof TextView && ((TextView) t).getText().toString().equals(text) && t.isShown());
	}

	/** Taps the row or button showing the text; returns the screen it opens, or null. */
	public static Activity tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		ShadowLooper.idleMainLooper();
		return next();
	}

	/** Drags the row showing the text by its handle (the row's last image) onto the row showing {@code onto}. */
	public static void drag(Activity a, String text, String onto) {
		ShadowLooper.idleMainLooper();
		View root = a.getWindow().getDecorView();
		ViewGroup row = (ViewGroup) find(root, text).getParent();
		int[] from = new int[2], to = new int[2];
		row.getChildAt(row.getChildCount() - 1).getLocationOnScreen(from);
		find(root, onto).getLocationOnScreen(to);
		touch(root, MotionEvent.ACTION_DOWN, from[0] + 1, from[1] + 1);
		touch(root, MotionEvent.ACTION_MOVE, to[0] + 1, to[1] + 1);
		touch(root, MotionEvent.ACTION_UP, to[0] + 1, to[1] + 1);
	}

	private static void touch(View root, int action, int x, int y) {
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Picks the entry with the title in the form's drop-down list for the key. */
	public static void choose(Activity a, String key, String title) {
		FormSpinner spinner = field(a, key);
		spinner.performClick();
		ListView list = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(list.getItemAtPosition(i)))
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Picks the entry with the title in the screen's (first) list dialog, and OK. */
	public static void pick(Activity a, String title) {
		first(a.getWindow().getDecorView(), Spinner.class).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			if (title.equals(dialog.getListView().getItemAtPosition(i).toString()))
				shadowOf(dialog).clickOnItem(i);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The entry that the screen's (first) list shows. */
	public static String picked(Activity a) {
		return first(a.getWindow().getDecorView(), Spinner.class).getSelectedItem().toString();
	}

	/** Presses the button of the dialog in front (DialogInterface.BUTTON_...). */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The first view of the class. */
	public static <T> T first(View v, Class<T> c) {
		return c.cast(search(v, c::isInstance));
	}

	/** The form's control for the key. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T field(Activity a, String key) {
		return (T) search(a.getWindow().getDecorView(), v -> v instanceof FormElementGuiBase && key.equals(((FormElementGuiBase) v).getKey()));
	}

	/** The back key on the screen in front; then {@link #settle()}. */
	public static void back() {
		sStack.peek().get().onBackPressed();
		settle();
	}

	/** Screens that finished go away; the one below gets their result and resumes. */
	public static void settle() {
		ShadowLooper.idleMainLooper();
		while (!sStack.isEmpty() && sStack.peek().get().isFinishing()) {
			Activity done = sStack.pop().pause().stop().destroy().get();
			if (sStack.isEmpty())
				break;
			Activity below = sStack.peek().get();
			if (shadowOf(done).getResultIntent() != null)
				shadowOf(below).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			sStack.peek().resume();
			ShadowLooper.idleMainLooper();
		}
	}
}

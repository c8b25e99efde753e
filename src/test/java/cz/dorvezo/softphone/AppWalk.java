package cz.dorvezo.softphone;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;

/** A person's way through the app from its start: the settings, rows and buttons by their text, the screens the app opens. */
public final class AppWalk {
	public static final File PROVISIONING = new File("src/test/resources/provisioning.xml");

	/** The provisioned app from its start (see {@link #provisioning}), with its settings open from the keypad's menu. */
	public static Activity settings(String... prefKeys) throws Exception {
		MainTabActivity main = (MainTabActivity) StartApp.launch(provisioning(prefKeys));
		shadowOf(tab(main)).clickMenuItem(R.id.menu_settings);
		return next();
	}

	/** The test account's provisioning, with more prefKeys given as name, default, name, default... */
	public static File provisioning(String... prefKeys) throws IOException {
		StringBuilder keys = new StringBuilder("<prefKeys>");
		for (int i = 0; i < prefKeys.length; i += 2)
			keys.append("<prefKey name=\"").append(prefKeys[i]).append("\" default=\"").append(prefKeys[i + 1]).append("\"/>");
		File f = File.createTempFile("provisioning", ".xml");
		Files.write(f.toPath(), new String(Files.readAllBytes(PROVISIONING.toPath()), "UTF-8").replace("<prefKeys>", keys).getBytes("UTF-8"));
		return f;
	}

	/** The activity in the main screen's current tab. */
	public static Activity tab(MainTabActivity main) {
		return main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	/** Launches the screen that the app started last, as a device would; null when none. */
	public static Activity next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Clicks the row, list item or button that shows the text. */
	public static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	/** Clicks, under root (e.g. a dialog's window), the row, list item or button that shows the text. */
	public static void click(View root, String text) {
		View v = find(root, text);
		while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView))
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		if (v == null)
			throw new AssertionError("nothing to click: " + text);
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		} else
			v.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Switches the toggle on the row that shows the text. */
	public static void toggle(Activity a, String text) {
		first((View) find(a.getWindow().getDecorView(), text).getParent(), CompoundButton.class).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The screen hands its result to the one that opened it, which comes back to the front. */
	public static void back(Activity done, Activity to) {
		shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	public static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = first(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	public static TextView find(View v, String text) {
		if (v instanceof ListView && v.isShown())
			shadowOf((ListView) v).populateItems();
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(300);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}

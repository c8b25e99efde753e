/*
 * Exercises the quick dial tab in Robolectric, starting from the app's launch. start() selects tab
 * 0 and keeps its activity in qd, whose mTableAdapter holds the tiles and mListView the list rows.
 * Editing is a round trip. A tap on a tile starts the edit screen and next() builds it. type()
 * fills its fields, and save() clicks save. finish() then hands the screen's result back to qd by
 * hand and destroys the screen. add() chains these steps. A tap on an empty tile opens the editor,
 * while a filled tile calls unless edit mode is on. Stored items and photos are checked through
 * QuickDialUtil.
 */
package cz.dorvezo.module.quickdial.ui;

import static cz.dorvezo.softphone.AppWalk.idle;
import static cz.dorvezo.softphone.AppWalk.tap;
import static cz.dorvezo.softphone.AppWalk.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import cz.dorvezo.components.CropImageComponent;
import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.StartApp;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;

/** The quick dial tab, its tiles and list, editing, photos and drag and drop, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class QuickDialJobTest {
	/**
	 * A new tab activity is launched for each test in start().
	 */
	private MainTabActivity main;
	/**
	 * The quick dial activity shown in tab 0; helpers read its tiles and list through it.
	 */
	private QuickDialActivity qd;

	@Before
	public void start() throws Exception {
		main = (MainTabActivity) StartApp.launch(new File("src/test/resources/provisioning.xml"));
		main.getTabHost().setCurrentTab(0);
		idle(100);
		qd = (QuickDialActivity) main.getCurrentActivity();
	}

	@Test
	public void addedItemShowsItsTileAndListRow() throws Exception {
		// Tile 0 is empty, so a tap on it opens the edit screen rather than calling.
		ActivityController<? extends Activity> edit = editTile(0);
		type(edit, "Bob", "Work", "555 1234");
		save(edit);
		assertTile(0, "Bob");
		assertTrue(tile(0).isShown());
		assertEquals("Work", text(tile(0), R.id.label));
		List<QuickDialItem> stored = QuickDialUtil.load(qd);
		assertEquals(1, stored.size());
		// The number typed as "555 1234" is stored in canonical form as "5551234".
		assertEquals("5551234", stored.get(0).getCallee().canonical());

		// Switching to the list shows the list view and saves "list" as the last used mode.
		menu(R.string.list_view);
		assertEquals(View.VISIBLE, qd.findViewById(R.id.quick_dial_list).getVisibility());
		// a row: photo, name, label, edit
		assertEquals("Bob", ((TextView) ((ViewGroup) qd.mListView.getChildAt(0)).getChildAt(1)).getText().toString());
		assertEquals("list", SoftphoneApplication.sAppContext.lastUsedQDMode.get());
	}

	@Test
	public void tapOnATileCallsIt() throws Exception {
		add(0, "Bob", "555 1234");
		tap(tile(0));
		// Tapping a filled tile outside edit mode starts the call at once. Its data holds the
		// number, and its "callEntry" extra holds a record titled with the item's name and its
		// quick dial id, "0" for tile 0.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("5551234", call.getData().getSchemeSpecificPart());
		Call.History.Record entry = (Call.History.Record) call.getSerializableExtra("callEntry");
		assertEquals("Bob", entry.title);
		assertEquals("0", entry.attributes.get(QuickdialCallEntry.KEY_QUICKDIAL_ID));
	}

	@Test
	public void slowDoubleTapOnATileShowsItsOptionsInsteadOfCalling() throws Exception {
		add(0, "Bob", "555 1234");
		View tile = tile(0);
		long t = SystemClock.uptimeMillis();
		// The first tap goes down and up at t. The second goes down at t + 100 and is released at
		// t + 300.
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(100);
		tile.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(200);	// the second touch is held past the double tap timeout, short of a long press
		tile.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 300, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(300);
		// No call is started. The options dialog opens instead, with "Delete" as its last item.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ListAdapter options = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("Delete", options.getItem(options.getCount() - 1).toString());
	}

	@Test
	public void itemIsEditedAndDeleted() throws Exception {
		add(0, "Bob", "555 1234");
		// Edit mode is switched on, so the tap below opens the editor of a filled tile instead of
		// calling it.
		menu(R.id.menu_edit);
		ActivityController<? extends Activity> edit = editTile(0);
		assertEquals("Bob", ((EditText) edit.get().findViewById(R.id.name_edit)).getText().toString());
		type(edit, "Bobby", "", "555 1234");
		save(edit);
		assertTile(0, "Bobby");

		edit = editTile(0);
		// Delete and confirm. The tile's name then reads "None", and no item is stored.
		edit.get().findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		finish(edit);
		assertTile(0, "None");
		assertTrue(QuickDialUtil.load(qd).isEmpty());
	}

	@Test
	public void photoStaysOverARotationAndIsSaved() throws Exception {
		add(0, "Bob", "555 1234");
		// Stores a 100 x 100 photo for tile 0 before the editor opens.
		QuickDialUtil.savePhoto(qd, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 0);
		menu(R.id.menu_edit);
		// recreate() rebuilds the edit screen as a rotation does. The photo must still show as a
		// RoundedBitmapDrawable, and saving keeps it stored.
		ActivityController<? extends Activity> edit = editTile(0).recreate();
		assertTrue(edit.get().findViewById(R.id.photo).getBackground() instanceof RoundedBitmapDrawable);
		save(edit);
		assertNotNull(QuickDialUtil.loadPhoto(qd, 0));
	}

	@Test
	public void dragSwapsTwoTiles() throws Exception {
		add(0, "Bob", "555 1234");
		add(1, "Ann", "555 9876");
		menu(R.id.menu_edit);
		// Drops tile 0 on the middle of tile 1. The two swap on screen and in storage, so id 0 now
		// holds Ann and id 1 holds Bob.
		drag(tile(0), tile(1), 0.5f);
		assertTile(0, "Ann");
		assertTile(1, "Bob");
		assertEquals("Bob", QuickDialUtil.queryById(1).getName());
		assertEquals("Ann", QuickDialUtil.queryById(0).getName());

		// in the list, the second row is dragged by its handle above the first
		menu(R.id.menu_cancel_edit);
		menu(R.string.list_view);
		menu(R.id.menu_edit);
		ViewGroup row = (ViewGroup) qd.mListView.getChildAt(1);
		// The last child of a row is its handle. Dropping it at 0.1 of the first row's height
		// places Bob first, while both items stay stored.
		drag(row.getChildAt(row.getChildCount() - 1), qd.mListView.getChildAt(0), 0.1f);
		assertEquals("Bob", QuickDialUtil.load(qd).get(0).getName());
		assertEquals(2, QuickDialUtil.load(qd).size());
	}

	@Test
	public void emptyQuickDialAndTheEmptyItemSetting() throws Exception {
		// With nothing stored, every tile is shown and tile 0's name is empty. The list view shows
		// its empty view; the menu then returns to buttons.
		for (View tile : qd.mTableAdapter)
			assertTrue(tile.isShown());
		assertTile(0, "");
		menu(R.string.list_view);
		assertEquals(View.VISIBLE, qd.findViewById(R.id.empty).getVisibility());
		menu(R.string.buttons);

		add(0, "Bob", "555 1234");
		assertEquals(View.VISIBLE, tile(1).getVisibility());
		// Hiding empty items takes effect once the tab is left and shown again. Empty tile 1
		// becomes INVISIBLE, and edit mode makes it VISIBLE again.
		SoftphoneApplication.sAppContext.showEmptyQuickdialItem.set(false);
		main.getTabHost().setCurrentTab(2);
		main.getTabHost().setCurrentTab(0);
		assertEquals(View.VISIBLE, tile(0).getVisibility());
		assertEquals(View.INVISIBLE, tile(1).getVisibility());
		menu(R.id.menu_edit);
		assertEquals(View.VISIBLE, tile(1).getVisibility());
	}

	@Test
	public void pictureGoneBeforeCropIsNotCropped() throws Exception {
		// Nothing is written to this file, so the picked picture is missing when the crop screen
		// opens.
		File file = new File(qd.getCacheDir(), "gone.png");
		ActivityController<? extends Activity> edit = editTile(0);
		type(edit, "Bob", "", "555 1234");
		edit.get().findViewById(R.id.photo).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(edit.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ActivityController<? extends Activity> crop = next();
		View screen = crop.get().getWindow().getDecorView();
		// The crop screen is drawn once into a bitmap of its own size before OK is pressed, as on
		// a device before the user can act.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		crop.get().findViewById(R.id.crop_image_ok).performClick();
		// With no picture to crop, OK ends the crop screen cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop.get()).getResultCode());
		crop.pause().stop().destroy();
	}

	@Test
	public void photoIsCroppedInsideTheImage() throws Exception {
		// A 200 x 150 picture saved as PNG in the cache, so its height limits how far the crop can
		// move.
		Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		File file = new File(qd.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<? extends Activity> edit = editTile(0);
		type(edit, "Bob", "", "555 1234");
		edit.get().findViewById(R.id.photo).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The photo button asks for a picture with ACTION_GET_CONTENT. The test answers with the
		// file's Uri as the picked result.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(edit.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		ActivityController<? extends Activity> crop = next();
		View screen = crop.get().getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		CropImageComponent frame = crop.get().findViewById(R.id.crop_image_crop);
		// (x, y) is the crop frame's corner, and (cx, cy) its centre, where each drag below
		// starts.
		int x = frame.getCropX(), y = frame.getCropY(), cx = x + frame.getCropWidth() / 2, cy = y + frame.getCropHeight() / 2;
		scroll(frame, cx, cy, cx, cy - 60);		// out of the image: refused
		assertEquals(y, frame.getCropY());
		// Moving 40 right stays inside the picture, so the frame's x becomes x + 40.
		scroll(frame, cx, cy, cx + 40, cy);
		assertEquals(x + 40, frame.getCropX());
		crop.get().findViewById(R.id.crop_image_ok).performClick();
		// The crop screen leaves its result in the static sPhoto, here 100 x 100.
		Bitmap cropped = QuickDialEditActivity.sPhoto;
		assertEquals(100, cropped.getHeight());
		assertEquals(100, cropped.getWidth());
		// The crop's result is handed to the edit screen by hand before the crop screen is torn
		// down. Saving then stores a square photo and shows it on tile 0.
		shadowOf(edit.get()).receiveResult(crop.getIntent(), shadowOf(crop.get()).getResultCode(), null);
		crop.pause().stop().destroy();
		save(edit);
		Bitmap stored = QuickDialUtil.loadPhoto(qd, 0);
		assertEquals(stored.getWidth(), stored.getHeight());
		assertTrue(tile(0).findViewById(R.id.photo).getBackground() instanceof RoundedBitmapDrawable);
	}

	private void add(int tile, String name, String number) throws Exception {
		// Opens the tile's editor, fills in a name and number with an empty label, and saves.
		ActivityController<? extends Activity> edit = editTile(tile);
		type(edit, name, "", number);
		save(edit);
	}

	// taps a tile of the table: the app opens the item's edit screen
	private ActivityController<? extends Activity> editTile(int tile) throws Exception {
		tap(tile(tile));
		return next();
	}

	/**
	 * Fills the name, label and number fields in that order; an empty string clears a field.
	 */
	private static void type(ActivityController<? extends Activity> edit, String name, String label, String number) {
		((EditText) edit.get().findViewById(R.id.name_edit)).setText(name);
		((EditText) edit.get().findViewById(R.id.label_edit)).setText(label);
		((EditText) edit.get().findViewById(R.id.number_edit)).setText(number);
	}

	/**
	 * Clicking save must finish the edit screen, which finish() asserts.
	 */
	private void save(ActivityController<? extends Activity> edit) {
		shadowOf(edit.get()).clickMenuItem(R.id.menu_save);
		finish(edit);
	}

	// the finished screen hands its result to the quick dial tab and goes away
	private void finish(ActivityController<? extends Activity> screen) {
		// Asserts that the screen is finishing, then delivers its result code and result intent to
		// qd before destroying it.
		assertTrue(screen.get().isFinishing());
		shadowOf(qd).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		screen.pause().stop().destroy();
		idle(100);
	}

	/**
	 * clickMenuItem takes an item id. The view toggles are addressed by R.string values, list_view
	 * and buttons.
	 */
	private void menu(int item) {
		shadowOf(qd).clickMenuItem(item);
		idle(100);
	}

	private View tile(int index) {
		// Tiles are taken by position from the table adapter, index 0 being the first tile.
		return qd.mTableAdapter.get(index);
	}

	private void assertTile(int index, String name) {
		assertEquals(name, text(tile(index), R.id.name));
	}

	// a long touch on the view, then it is moved onto the other view (at the given height of it) and let go there
	private void drag(View from, View to, float at) throws Exception {
		// All events go to the main window's decor view, so the table gets them through normal
		// dispatch. Coordinates come from both views' screen locations.
		int[] a = new int[2], b = new int[2];
		from.getLocationOnScreen(a);
		to.getLocationOnScreen(b);
		View screen = main.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		float x = a[0] + from.getWidth() / 2f, y = a[1] + from.getHeight() / 2f;
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Thread.sleep(200);	// the table starts a drag after 150 ms of wall time
		// A 5 pixel move after the hold, so the drag has started before the move onto the target.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x + 5, y, 0));
		idle(50);
		x = b[0] + to.getWidth() / 2f;
		// at is a fraction of the target's height: 0.5 drops on its middle, and 0.1 near its top
		// edge.
		y = b[1] + to.getHeight() * at;
		// Event times keep rising, t + 250 for the move and t + 300 for the release, with idles so
		// each step's posted work runs.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_MOVE, x, y, 0));
		idle(50);
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	private static void scroll(View v, float x, float y, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up at t, t + 50 and t + 100 are sent with no idle between them. The view
		// handles the whole drag before scroll returns.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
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
}

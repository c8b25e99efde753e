/*
 * Drives the appearance settings through the AppWalk helpers to check theme handling. A theme
 * added from a zip file or a URL becomes selected and recolours the keypad and the theme list,
 * while a removed or unreadable theme leaves the default in place. It also checks that an image
 * that does not decode does not stop quick-dial editing. Each test first opens the appearance
 * screen, and each helper reads the screen field set by the one before it. So openList needs
 * mAppearance, and confirm needs both mRequest and mList.
 */
package cz.dorvezo.module.settings.preferences.ui;

import static cz.dorvezo.softphone.AppWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.MainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class ThemeJobTest {
	/**
	 * The #0000FF colour that the sea theme's XML gives, as an opaque ARGB int.
	 */
	private static final int SEA_BLUE = 0xFF0000FF;
	/**
	 * Expected top-left pixel of the keypad background while the sea theme, whose background is
	 * blue.png, is in use.
	 */
	private static final int BLUE_PNG = 0xFF3070E0;
	/**
	 * Screens in the order they open: appearance, then the theme list from it, then the screen to
	 * get a theme from the list.
	 */
	private Activity mAppearance, mList, mRequest;

	// a theme zip: its theme.xml and one image file
	private static byte[] theme(String xml, String image, byte[] content) throws IOException {
		// Builds the zip in memory with exactly two entries, theme.xml first; closing the stream
		// in try-with-resources finishes the archive before toByteArray reads it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("theme.xml"));
			zip.write(xml.getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry(image));
			zip.write(content);
		}
		return bytes.toByteArray();
	}

	// a theme zip: its name, the colour of the settings' titles and of the keypad's number, and its background image
	private static byte[] seaTheme() throws IOException {
		// The background is the bytes of blue.png from the app's own assets, so the keypad's first
		// pixel is then BLUE_PNG.
		return theme("<theme><themeName>Sea</themeName><colors><settingsTitleTextColor>#0000FF</settingsTitleTextColor><numberTextColor>#0000FF</numberTextColor></colors></theme>",
			"background.png", Files.readAllBytes(new File("src/main/assets/theme/blue.png").toPath()));
	}

	private void openAppearance() throws Exception {
		click(settings(), "Appearance");
		mAppearance = next();
	}

	private void openList() throws Exception {
		mAppearance.findViewById(R.id.choice_theme).performClick();
		mList = next();
	}

	private String shownTheme() {
		return ((TextView) mAppearance.findViewById(R.id.theme_name)).getText().toString();
	}

	// the list's add button: the screen to get a theme
	private void openRequest() throws Exception {
		openList();
		first(mList.getWindow().getDecorView(), Button.class).performClick();
		mRequest = next();
	}

	// the file is put in the app's files, then picked in the theme screen's file browser; the new theme is confirmed
	private void addFromFile(String name, byte[] content) throws Exception {
		// Writing into the app's files directory is what makes the file appear under the browser's
		// files entry clicked below.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(), content);
		openRequest();
		click(mRequest, "Browse");
		click(mRequest, "files");
		click(mRequest, name);
		confirm();
	}

	/**
	 * Hands the request screen's result to the list, accepts the dialog the list then shows, and
	 * runs the main looper so the theme is stored before the caller goes on.
	 */
	private void confirm() {
		back(mRequest, mList);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void choose(String theme) throws Exception {
		openList();
		click(mList, theme);
		back(mList, mAppearance);
	}

	// the keypad, shown again, with the colour of its background and of its number
	private void assertKeypad(int background, int number) {
		DialerActivity keypad = DialerActivity.sInstance;
		TabHost tabs = ((TabActivity) keypad.getParent()).getTabHost();
		// Selecting tab 0 and then the dialer tab by its tag brings the keypad to the front, so
		// the assertions read it as shown after the theme change.
		tabs.setCurrentTab(0);
		tabs.setCurrentTabByTag(MainTabActivity.TAB_ID_DIALER);
		// Reads the pixel at (0, 0) of the dial layout's background, which must therefore be a
		// BitmapDrawable.
		assertEquals(background, ((BitmapDrawable) keypad.findViewById(R.id.dial_layout).getBackground()).getBitmap().getPixel(0, 0));
		assertEquals(number, ((TextWithSwKeyboardLayout) keypad.findViewById(R.id.dial_text)).getEditText().getCurrentTextColor());
	}

	@Test
	public void aThemeAddedFromAFileIsSelectedAndTheScreensTakeItsColour() throws Exception {
		openAppearance();
		// Adding the file also selects it: without choosing anything, the appearance screen names
		// Sea and the keypad takes its background and number colour.
		addFromFile("sea.zip", seaTheme());
		back(mList, mAppearance);
		assertEquals("Sea", shownTheme());
		assertKeypad(BLUE_PNG, SEA_BLUE);
		choose("Default");
		assertEquals("Default", shownTheme());
		// Choosing Default gives back the default background pixel and a black number.
		assertKeypad(0xFFE8E8E8, Color.BLACK);
		choose("Sea");
		assertEquals("Sea", shownTheme());
		openList();
		// The list's Theme title takes the settingsTitleTextColor from the sea theme's XML.
		assertEquals(SEA_BLUE, find(mList.getWindow().getDecorView(), "Theme").getCurrentTextColor());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// where a picture that doesn't decode gives none
	public void aThemeWhoseSilhouetteDoesNotDecodeStillEditsQuickDial() throws Exception {
		openAppearance();
		// The silhouette entry holds text rather than image bytes, so decoding it yields no
		// picture.
		addFromFile("torn.zip", theme("<theme><themeName>Torn</themeName><images><silhouette>torn.png</silhouette></images></theme>",
			"torn.png", "not a picture".getBytes("UTF-8")));
		back(mList, mAppearance);
		TabActivity main = (TabActivity) DialerActivity.sInstance.getParent();
		main.getTabHost().setCurrentTab(0);
		// Taps the parent of the photo in the quick-dial view on the first tab, which should open
		// the editor for that entry.
		tap((View) main.getCurrentActivity().findViewById(R.id.quick_dial).findViewById(R.id.photo).getParent());
		assertNotNull(next().findViewById(R.id.name_edit));
	}

	@Test
	public void aRemovedThemeLeavesTheDefault() throws Exception {
		openAppearance();
		addFromFile("sea.zip", seaTheme());
		back(mList, mAppearance);
		openList();
		((View) find(mList.getWindow().getDecorView(), "Sea").getParent().getParent()).performLongClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
		back(mList, mAppearance);
		assertEquals("Default", shownTheme());
		// With the only added theme deleted, the manager holds none and the appearance screen
		// falls back to Default.
		assertEquals(0, ThemeManager.getThemeCount());
		openList();
		assertNull(find(mList.getWindow().getDecorView(), "Sea"));
	}

	@Test
	public void aThemeIsDownloadedFromItsUrl() throws Exception {
		byte[] zip = seaTheme();
		// Port 0 lets the system pick a free port on the loopback address; the URL below reads it
		// back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sea.zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
			exchange.close();
		});
		server.start();
		try {
			openAppearance();
			openRequest();
			click(mRequest, "Enter code or URL");
			((EditText) mRequest.findViewById(R.id.input_text)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/sea.zip");
			click(mRequest, "OK");
			// The download finishes off the main looper, so this waits up to 200 × 25 ms, about 5
			// s, running the looper between sleeps until the request screen finishes.
			for (int i = 0; i < 200 && !mRequest.isFinishing(); i++) {
				Thread.sleep(25);
				ShadowLooper.idleMainLooper();
			}
		} finally {
			// Stopping in finally frees the port even when a step above throws.
			server.stop(0);
		}
		// The request screen has finished by now, so its result and the new-theme dialog are
		// handled as after picking a file.
		confirm();
		back(mList, mAppearance);
		assertEquals("Sea", shownTheme());
	}

	@Test
	public void aBrokenZipIsNotApplied() throws Exception {
		openAppearance();
		// Bytes that are not a zip at all: the list shows the will_not_apply_theme message instead
		// of storing a theme.
		addFromFile("broken.zip", "not a zip".getBytes("UTF-8"));
		assertEquals(mList.getString(R.string.will_not_apply_theme), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(0, ThemeManager.getThemeCount());
		assertEquals("Default", shownTheme());
	}

	@Test
	public void withNoThemeChosenTheDefaultLookShows() throws Exception {
		openAppearance();
		assertEquals("Default", shownTheme());
		openList();
		// With no theme chosen, the list's Theme title has the default colour and the Default row
		// shows its selected icon.
		assertEquals(0xFF3070E0, find(mList.getWindow().getDecorView(), "Theme").getCurrentTextColor());
		assertEquals(View.VISIBLE, ((View) find(mList.getWindow().getDecorView(), "Default").getParent().getParent()).findViewById(R.id.selectedIcon).getVisibility());
	}
}

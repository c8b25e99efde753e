/*
 * Checks the About screen and the SIP traffic log, opened from settings built on a provisioning
 * file with extra pref keys. About shows the app, version and system lines, loads the legal page
 * in a dialog, and reveals a hidden web page after five logo clicks. The SIP log fills from the
 * engine, is shared as a cache file, saved to a chosen path and then cleared. Its settings row
 * appears only while the traffic log switch is on.
 */
package cz.dorvezo.module.settings.ui;

import static cz.dorvezo.softphone.AppWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;

@RunWith(RobolectricTestRunner.class)
public class SipLogAndAboutJobTest {
	private static String read(File file) throws Exception {
		// Reads the whole file as UTF-8 text.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void aboutShowsTheVersionTheLicencesAndItsHiddenPage() throws Exception {
		// The showAboutEgg pref key, with default 1, is added to the provisioning so the hidden
		// page can be reached.
		click(settings("showAboutEgg", "1"), "About");
		Activity about = next();
		assertEquals("Softphone", text(about, R.id.about_line1));
		assertEquals("Version 1.0 (development)", text(about, R.id.about_line2));
		assertTrue(text(about, R.id.about_line3).startsWith("Android 15"));
		shadowOf(about).clickMenuItem(R.id.legal_information);
		assertEquals("file:///android_asset/defaults/legal.html", shadowOf(first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		View egg = about.findViewById(R.id.about_egg);
		// Five clicks on the logo make the hidden WebView visible and loaded.
		for (int i = 0; i < 5; i++)
			about.findViewById(R.id.about_logo).performClick();
		assertEquals(View.VISIBLE, egg.getVisibility());
		assertEquals("file:///android_res/raw/egg.html", shadowOf((WebView) egg).getLastLoadedUrl());
	}

	@Test
	public void theSipLogShowsTheEnginesMessagesIsSharedAsAFileSavedAndCleared() throws Exception {
		click(settings("trafficLogging", "1"), "SIP log");
		Activity log = next();
		// The device text fills in later, so this waits up to 200 × 25 ms, about 5 s, running the
		// main looper between sleeps.
		for (int i = 0; i < 200 && text(log, R.id.device).isEmpty(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(text(log, R.id.siplog).contains("account cloud: Registered"));
		assertTrue(text(log, R.id.device).contains("Library:   " + Instance.library));

		click(log, "Share");
		Intent chooser = shadowOf(log).getNextStartedActivity();
		// The chooser wraps the send intent, whose stream extra is the content URI of the shared
		// log.
		Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://ch.norralor.xcommnetwork.android.files/log/sip.log", uri.toString());
		// The shared URI is backed by log/sip.log in the app's cache directory, which holds the
		// same log text.
		assertTrue(read(new File(RuntimeEnvironment.getApplication().getCacheDir(), "log/sip.log")).contains("account cloud: Registered"));

		Parcelable[] options = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// The first extra option in the chooser is the save action; launching it shows a dialog
		// whose text field holds the target path.
		Robolectric.buildActivity(ShareSaveSipLogActivity.class, (Intent) options[0]).setup();
		AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
		File file = new File(first(save.getWindow().getDecorView(), EditText.class).getText().toString());
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(read(file).contains("account cloud: Registered"));

		click(log, "Clear");
		// Clearing is not immediate either, so the same bounded wait runs until the log text is
		// empty.
		for (int i = 0; i < 200 && !text(log, R.id.siplog).isEmpty(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("", text(log, R.id.siplog));
	}

	@Test
	public void theTrafficLogSwitchShowsAndHidesTheSipLog() throws Exception {
		Activity settings = settings();
		// Without the trafficLogging key the settings list has no SIP log row; each toggle adds or
		// removes it.
		assertNull(find(settings.getWindow().getDecorView(), "SIP log"));
		toggle(settings, "SIP traffic log");
		assertNotNull(find(settings.getWindow().getDecorView(), "SIP log"));
		toggle(settings, "SIP traffic log");
		assertNull(find(settings.getWindow().getDecorView(), "SIP log"));
	}
}

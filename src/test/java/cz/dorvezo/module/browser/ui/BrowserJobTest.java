/*
 * Robolectric tests of the browser tab and the help page's embedded WebView. openBrowserTab
 * launches the app with provisioning built from its key and value pairs, keeps the main activity
 * in mMain, and selects the browser tab. Each test then works the WebView through its shadow: the
 * last loaded URL, the client's link handling, a back press, the home menu item, network loss with
 * a reload on tap, and a link with an unhandled scheme. setNetwork swaps the active network that
 * the app sees between tests' steps.
 */
package cz.dorvezo.module.browser.ui;

import static cz.dorvezo.softphone.AppWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.StartApp;
import cz.dorvezo.softphone.ui.MainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest {
	/**
	 * A bundled asset page used as the configured tab URL; a test appends a %username% placeholder
	 * that the tab fills from the account.
	 */
	private static final String PAGE = "file:///android_asset/defaults/legal.html";
	private static final String LINK = "http://127.0.0.1/next";
	/**
	 * Set by openBrowserTab and read through tab(mMain) for the current tab's activity.
	 */
	private MainTabActivity mMain;

	// the browser tab added to the default tabs; the app keeps at most 5, dropping quick dial first
	private WebView openBrowserTab(String... prefKeys) throws Exception {
		// prefKeys alternate key and value, for example "customTabUrl" followed by the page.
		mMain = (MainTabActivity) StartApp.launch(provisioning(prefKeys));
		assertEquals(5, mMain.getTabHost().getTabWidget().getTabCount());
		mMain.getTabHost().setCurrentTabByTag(MainTabActivity.TAB_ID_BROWSER);
		return (WebView) tab(mMain).findViewById(R.id.webView);
	}

	private static void setNetwork(boolean up) {
		// Up installs a connected Wi-Fi network as the active one; down sets none at all.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up
			? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void theBrowserTabOpensItsUrlWithTheAccountsParametersAndGoesBackAndHome() throws Exception {
		// The placeholder becomes the account's user name, so the page loads with ?user=alice.
		WebView web = openBrowserTab("tabOrder", "qd,history,keypad,contacts,messages,browser", "customTabUrl", PAGE + "?user=%username%");
		assertEquals(PAGE + "?user=alice", shadowOf(web).getLastLoadedUrl());
		// History entries are pushed by hand, so the later back press has a page to go back to and
		// calls goBack once instead of leaving the tab.
		shadowOf(web).pushEntryToHistory(PAGE + "?user=alice");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK);
		assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(LINK);
		tab(mMain).onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// The home menu item reloads the configured URL with the parameter filled in again.
		shadowOf(tab(mMain)).clickMenuItem(R.id.menu_browser_home);
		assertEquals(PAGE + "?user=alice", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void withoutNetworkALinkShowsTheNoNetworkPageAndATapReloads() throws Exception {
		WebView web = openBrowserTab("tabOrder", "history,keypad,contacts,messages,browser", "customTabUrl", PAGE);
		// The network goes down only after the page has loaded, so just the link meets the
		// no-network check.
		setNetwork(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK);
		assertEquals(CustomWebBrowser.sErrorLocalUrl, shadowOf(web).getLastLoadedUrl());
		setNetwork(true);
		long now = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Both events carry the same event time; the real sleep spans the tap timeout between the
		// two dispatches.
		Thread.sleep(ViewConfiguration.getTapTimeout());
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aLinkNoAppHandlesKeepsThePageInsteadOfCrashing() throws Exception {
		WebView web = openBrowserTab("tabOrder", "history,keypad,contacts,messages,browser", "customTabUrl", PAGE);
		setNetwork(true);
		// With activity checking on, starting an intent that no activity resolves throws, so no
		// app is found for the market link.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// true means the WebView does not load the link itself, so the configured page stays as
		// the last one loaded.
		assertEquals(true, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void withNoUrlConfiguredTheTabLoadsNothing() throws Exception {
		// No customTabUrl is provisioned, so no URL is ever loaded.
		assertNull(shadowOf(openBrowserTab("tabOrder", "history,keypad,contacts,messages,browser")).getLastLoadedUrl());
	}

	@Test
	public void theHelpPageOpensInTheEmbeddedBrowser() throws Exception {
		click(settings(), "Help");
		Activity page = next();
		// The help activity that the settings click started hosts a WebView, found as the first of
		// its class in its views.
		assertEquals("file:///android_asset/defaults/help.html", shadowOf(first(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}
}

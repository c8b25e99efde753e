/*
 * A Robolectric test that starts the app with provisioning listing three tabs and a custom tab URL
 * holding %username%, %host% and an unknown %nokey%. It then opens the browser tab and checks the
 * URL that its web view loaded.
 */
package cz.dorvezo.appcontext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.TabActivity;
import android.webkit.WebView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.Ui;
import cz.dorvezo.softphone.StartApp;

// the account's own values in a URL: replaceUrlParameters as the browser tab uses it (the new account form's
// newAccountDefault and template checks: AccountsJobTest.aNewAccountNeedsAUserNameAndADomain)
@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
	@Test
	public void theBrowserTabUrlCarriesTheDefaultAccountsValues() throws Exception {
		// In the XML attribute, &amp; becomes a plain & in the URL, and tabOrder makes index 2 the
		// browser tab; idling the main looper lets that tab load before the check.
		TabActivity main = (TabActivity) StartApp.launch(Ui.provisioning("<prefKeys>", "<prefKeys><prefKey name=\"tabOrder\" default=\"history,keypad,browser\"/>"
			+ "<prefKey name=\"customTabUrl\" default=\"https://portal.example/?u=%username%&amp;h=%host%&amp;x=%nokey%\"/>"));
		main.getTabHost().setCurrentTab(2);
		ShadowLooper.idleMainLooper();
		WebView web = main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.webView);
		assertEquals("https://portal.example/?u=alice&h=sip.example&x=%nokey%", shadowOf(web).getLastLoadedUrl());
	}
}

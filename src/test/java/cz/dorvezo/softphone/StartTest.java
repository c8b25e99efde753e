/*
 * Starts the app through StartApp.launch and checks where it lands. With no provisioning file, the
 * front activity is the sign-in theme screen. With the test provisioning file, it is the main tab
 * screen: the app context is also the library's preferences, the five tabs carry the captions
 * below, the dialer is selected and "cloud" is the default account.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstRunReachesTheSignInScreen() throws Exception {
		assertTrue(StartApp.launch(null) instanceof ThemeRequestActivity);
	}

	@Test
	public void provisionedRunShowsTheMainTabs() throws Exception {
		CloudphoneMainTabActivity main = (CloudphoneMainTabActivity) StartApp.launch(new File("src/test/resources/provisioning.xml"));
		assertTrue(SoftphoneApplication.sAppContext instanceof CloudphoneAppContext);
		assertSame(SoftphoneApplication.sAppContext, Instance.preferences);
		// The array is in tab order, so caption i is compared with the text view of the i-th tab.
		String[] captions = { "Quick dial", "History", "Keypad", "Contacts", "Messages" };
		for (int i = 0; i < captions.length; i++)
			assertEquals(captions[i], ((TextView) main.getTabWidget().getChildTabViewAt(i).findViewById(R.id.text)).getText().toString());
		assertTrue(main.getCurrentActivity() instanceof DialerActivity);
		assertEquals("cloud", Instance.Registration.getDefaultAccount());
	}
}

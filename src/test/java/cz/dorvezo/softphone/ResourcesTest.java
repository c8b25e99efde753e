package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import ch.norralor.xcommnetwork.android.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
	@Test
	public void resourcesResolveByTheGivenIds() {
		assertEquals("Softphone", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}

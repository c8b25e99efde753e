/*
 * Checks under Robolectric that resources resolve through both R classes: the dialog layout id is
 * equal in each, the app name reads "Softphone", and inflating that layout gives an EditText under
 * the key id.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.LayoutInflater;
import android.widget.EditText;

import ch.norralor.xcommnetwork.android.R;
import cz.dorvezo.ali.AndroidUtil;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void resourcesResolveByTheIdsOfTheGivenR() {
		assertEquals(R.layout.prefkey_dialog, cz.dorvezo.gui.softphone.R.layout.prefkey_dialog);
		assertEquals("Softphone", AndroidUtil.getString(R.string.app_name));
		assertTrue(LayoutInflater.from(AndroidUtil.getContext()).inflate(R.layout.prefkey_dialog, null).findViewById(R.id.key) instanceof EditText);
	}
}

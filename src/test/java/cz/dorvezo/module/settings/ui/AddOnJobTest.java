/*
 * Walks the add-on and coupon screens from the settings to check purchases against billing. With
 * the default store, a purchase is refused with a toast and nothing is enabled. One test puts the
 * /paid-billing/ resource folder on the context class loader, then buys G.729 and sees it enabled.
 * Coupon codes, including an empty one, are refused, and Preferences shows Security but no ZRTP
 * entry.
 */
package cz.dorvezo.module.settings.ui;

import static cz.dorvezo.softphone.AppWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.iab.util.IabHelper;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;

@RunWith(RobolectricTestRunner.class)
public class AddOnJobTest {
	/** Billing set paid, for the one test that makes it its store: every add-on is sold, and bought when asked. */
	public static class PaidStore implements IabHelper.Store {
		/**
		 * SKUs bought through this instance; isOwned is false for any SKU until buy has added it.
		 */
		private final Set<String> mOwned = new HashSet<String>();

		public String getPrice(String sku) {
			// Same price for every SKU, which is why the buy button's label ends in (1.00 EUR).
			return "1.00 EUR";
		}

		public boolean isOwned(String sku) {
			return mOwned.contains(sku);
		}

		public int buy(String sku) {
			// Every purchase succeeds: the SKU is recorded as owned and the OK billing response is
			// returned.
			mOwned.add(sku);
			return IabHelper.BILLING_RESPONSE_RESULT_OK;
		}
	}

	@Test
	public void theListShowsTheAddOnsUnpaid() throws Exception {
		Activity settings = settings();
		click(settings, "Add-ons");
		Activity addOns = next();
		assertNotNull(find(addOns.getWindow().getDecorView(), "G.729"));
		assertNotNull(find(addOns.getWindow().getDecorView(), "Restore purchases"));
		assertFalse(Instance.Settings.isAddonEnabled(Addon.G729) || Instance.Settings.isAddonEnabled(Addon.ZRTP));
	}

	@Test
	public void aPurchaseAttemptIsRefusedAndReported() throws Exception {
		click(settings(), "Add-ons");
		Activity addOns = next();
		click(addOns, "G.729");
		assertEquals("Not ready yet.", ShadowToast.getTextOfLatestToast());
		// The refusal opens no further screen.
		assertNull(next());
		click(addOns, "Restore purchases");
		// Two toasts in all: the refusal above and the one from Restore purchases.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(Instance.Settings.isAddonEnabled(Addon.G729));
	}

	@Test
	public void withBillingPaidABoughtAddOnIsEnabled() throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// The new loader adds the /paid-billing/ resource folder to what the test's own loader,
		// its parent, can find; the old loader is put back in finally so later tests run with the
		// default billing.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { getClass().getResource("/paid-billing/") }, getClass().getClassLoader()));
		try {
			click(settings(), "Add-ons");
			click(next(), "G.729");
			Activity details = next();
			click(details, "Buy on Google Play (1.00 EUR)");
			assertEquals("Add-on purchased", ShadowToast.getTextOfLatestToast());
			assertTrue(Instance.Settings.isAddonEnabled(Addon.G729));
			// Once the add-on is bought, the buy button is no longer shown.
			assertNull(find(details.getWindow().getDecorView(), "Buy on Google Play (1.00 EUR)"));
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	public void couponCodesAreSentAndRefused() throws Exception {
		click(settings(), "Coupons");
		click(next(), "G.729");
		Activity details = next();
		// Both a well-formed code and an empty one must bring up the Invalid coupon code dialog,
		// which is dismissed before the next round.
		for (String code : new String[] { "ABC123", "" }) {
			click(details, "Enter the coupon code");
			AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
			first(enter.getWindow().getDecorView(), EditText.class).setText(code);
			enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(refused.isShowing());
			assertEquals("Invalid coupon code", shadowOf(refused).getTitle());
			refused.dismiss();
		}
		assertFalse(Instance.Settings.isAddonEnabled(Addon.G729));
		// The buy section stays visible after the refused coupons.
		assertEquals(View.VISIBLE, details.findViewById(R.id.coupondetails_buy_layout).getVisibility());
	}

	@Test
	public void aDisabledAddOnsFeatureIsHidden() throws Exception {
		click(settings(), "Preferences");
		Activity preferences = next();
		assertNotNull(find(preferences.getWindow().getDecorView(), "Security"));
		assertNull(find(preferences.getWindow().getDecorView(), "ZRTP"));
	}
}

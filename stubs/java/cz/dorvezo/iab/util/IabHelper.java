// Stand-in for the in-app billing helper and the store's billing service behind it (not rebuilt): the app ships no store, so billing is
// unavailable and nothing is owned or sold. Tests only: a test acts as a store by making its thread's context class loader
// one that lists an IabHelper.Store in META-INF/services/cz.dorvezo.iab.util.IabHelper$Store (e.g. one that sells add-ons).
package cz.dorvezo.iab.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.ServiceLoader;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final String[] RESPONSES = {"OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
			"Developer error", "Error", "Item already owned", "Item not owned"};

	/** The store's billing service; tests only. */
	public interface Store {
		/** Price of the SKU, null when it is not sold. */
		String getPrice(String sku);
		boolean isOwned(String sku);
		/** Buys the SKU; returns a billing response code. */
		int buy(String sku);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	private Store mStore;

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Iterator<Store> stores = ServiceLoader.load(Store.class).iterator();
		mStore = stores.hasNext() ? stores.next() : null;
		final IabResult result = new IabResult(mStore == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : BILLING_RESPONSE_RESULT_OK, null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public String getPrice(String sku) {
		return mStore == null ? null : mStore.getPrice(sku);
	}

	public boolean isOwned(String sku) {
		return mStore != null && mStore.isOwned(sku);
	}

	public IabResult purchase(String sku) {
		return new IabResult(mStore == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : mStore.buy(sku), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false; // no store screen is opened, so no result is the store's
	}

	public static String getResponseDesc(int code) {
		return code >= 0 && code < RESPONSES.length ? RESPONSES[code] : "Unknown response " + code;
	}
}

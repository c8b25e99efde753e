/*
 * A lazily created singleton that sets up billing through IabHelper and, once setup succeeds,
 * queries the price and ownership of every add-on, enabling owned ones in the application. init
 * must come before queryInventory or purchaseAddon, because they use the helper and setup listener
 * it stores. purchaseAddon also needs setIabPurchaseFlowListener to have been called first.
 */
package cz.dorvezo.iab;

import android.app.Activity;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.iab.util.IabHelper;
import cz.dorvezo.iab.util.IabResult;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * In-app purchases of add-ons. Owned add-ons get enabled when the inventory is queried.
 */
public class IabManager implements IabHelper.OnIabSetupFinishedListener {
	private static final Log.Tag TAG = new Log.Tag(IabManager.class);
	private static IabManager sInstance;

	public interface IabSetupListener {
		void showProgressDialog(boolean show);
		void allAddonsLoaded();
	}

	public interface IabPurchaseFlowListener {
		void purchaseFailed(String report);
		void payloadVerificationFailed();
		void purchaseSuccessfull();
	}

	private IabHelper mHelper;
	private boolean mReady;
	private IabSetupListener mSetupListener;
	private IabPurchaseFlowListener mPurchaseListener;
	private final Map<String, String> mPrices = new HashMap<String, String>();

	public static IabManager getInstance() {
		if (sInstance == null)
			sInstance = new IabManager();
		return sInstance;
	}

	public void init(Activity activity, IabSetupListener listener) {
		mSetupListener = listener;
		// Cleared so that isReady stays false until onIabSetupFinished reports success.
		mReady = false;
		mHelper = new IabHelper();
		// Setup reports back through onIabSetupFinished on this object.
		mHelper.startSetup(this);
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		mReady = result.isSuccess();
		// After a successful setup the inventory is loaded once, without the restore toast.
		if (mReady)
			queryInventory(false);
		else
			Log.warning(TAG, "In-app billing not set up: %s", result);
	}

	public boolean isReady() {
		return mReady;
	}

	public void queryInventory(boolean restore) {
		mSetupListener.showProgressDialog(true);
		for (Addon addon : Addon.values()) {
			String id = Instance.Settings.getAddonId(addon);
			String sku = Instance.Settings.getFullyQualifiedAddonId(id);
			// Prices are keyed by the short add-on id while the helper is asked with the fully
			// qualified SKU, so getAddOnItemPrice expects the short id.
			mPrices.put(id, mHelper.getPrice(sku));
			// Ownership only enables add-ons here; ones not owned keep their current state.
			if (mHelper.isOwned(sku))
				SoftphoneApplication.sAppContext.setAddonEnabled(id, true);
		}
		mSetupListener.showProgressDialog(false);
		mSetupListener.allAddonsLoaded();
		// With restore true, a long toast confirms the add-ons once loading is done.
		if (restore)
			AndroidUtil.toast(true, R.string.addons_restored);
	}

	public String getAddOnItemPrice(String addonId) {
		return mPrices.get(addonId);
	}

	public void setIabPurchaseFlowListener(IabPurchaseFlowListener listener) {
		mPurchaseListener = listener;
	}

	public void purchaseAddon(Activity activity, String sku) {
		IabResult result = mHelper.purchase(sku);
		// The purchase result is reported to the listener synchronously, within this call.
		if (result.isSuccess())
			mPurchaseListener.purchaseSuccessfull();
		else
			mPurchaseListener.purchaseFailed(result.getMessage());
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns whatever the helper reports for this activity result.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}

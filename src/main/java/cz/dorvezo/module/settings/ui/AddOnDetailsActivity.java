/*
 * Shows one add-on's description and, while the add-on is not enabled, a buy row that starts an
 * in-app purchase. The short id, price, description and title arrive as intent extras. onCreate
 * reads mBuyLayout and mEnabledIcon, which only createMainView and createTitleView assign, so both
 * must have run inside super.onCreate. Purchases go through IabManager: onActivityResult hands
 * results to it, and it reports back through the listener callbacks. Those callbacks turn the buy
 * row back on after a failure, or mark the add-on enabled after a success.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;

public class AddOnDetailsActivity extends SettingsBaseActivity implements IabManager.IabPurchaseFlowListener
{
	public static final String ADDON_ID = "ADDON_ID";
	public static final String ADDON_PRICE = "PRICE";
	public static final String ADDON_DESCRIPTION = "DESCRIPTION";
	private LinearLayout mBuyLayout;
	private View mBuyView;
	private String mAddonShort;
	private boolean mIsAddonEnabled = false;
	private ImageView mEnabledIcon;

	@Override
	public View createMainView()
	{
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		String description = getIntent().getStringExtra(ADDON_DESCRIPTION);
		// Html.fromHtml(...).toString() strips the markup to plain text, and Linkify then turns
		// URLs, addresses and numbers in that text back into links. A null or empty extra gives an
		// empty footer.
		TextView descriptionTextView = mControlFactory.createTextViewFooter(TextUtils.isEmpty(description) ? "" : Html.fromHtml(description).toString());
		Linkify.addLinks(descriptionTextView, Linkify.ALL);
		linearLayout.addView(descriptionTextView);
		linearLayout.addView(mControlFactory.createSeparatorView());

		mBuyLayout = new LinearLayout(this);
		mBuyLayout.setOrientation(LinearLayout.VERTICAL);
		mBuyView = createChildRow(getString(R.string.buy_on_google_play, getIntent().getStringExtra(ADDON_PRICE)), true);

		mBuyView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabling the row blocks a second purchase while one is running; purchaseFailed
				// and payloadVerificationFailed enable it again.
				mBuyView.setEnabled(false);

				// The intent carries the short id, while IabManager is given the fully qualified
				// form.
				IabManager.getInstance().purchaseAddon(AddOnDetailsActivity.this, Instance.Settings.getFullyQualifiedAddonId(mAddonShort));
			}
		});

		mBuyLayout.addView(mBuyView);
		mBuyLayout.addView(mControlFactory.createSeparatorView());
		linearLayout.addView(mBuyLayout);
		return linearLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mAddonShort = getIntent().getStringExtra(ADDON_ID);
		mIsAddonEnabled = Instance.Settings.isAddonEnabled(mAddonShort);

		// Registers this activity to receive the purchase outcome callbacks below.
		IabManager.getInstance().setIabPurchaseFlowListener(this);

		if(mIsAddonEnabled)
		{
			mBuyLayout.setVisibility(View.GONE);
			mEnabledIcon.setImageDrawable(Assets.Images.unlocked.asDrawable());
		}
		else
		{
			mBuyLayout.setVisibility(View.VISIBLE);
			mEnabledIcon.setImageDrawable(Assets.Images.locked.asDrawable());
		}
	}

	@Override
	protected View createTitleView()
	{
		mEnabledIcon = new ImageView(this);

		return mControlFactory.createPageTitleView(getIntent().getStringExtra("INTENT_EXTRA_TITLE"), mEnabledIcon);
	}

	@Override
	public String getName()
	{
		return "AddonDetail";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that IabManager recognises are consumed there, and only other results reach the
		// base class.
		if(IabManager.getInstance().handleActivityResult(requestCode, resultCode, data))
			;// NOP
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void purchaseFailed(String report)
	{
		mBuyView.setEnabled(true);

		Toast.makeText(this, report, Toast.LENGTH_LONG).show();
	}

	@Override
	public void payloadVerificationFailed()
	{
		mBuyView.setEnabled(true);

		Toast.makeText(this, R.string.authenticity_verification_failed, Toast.LENGTH_LONG).show();
	}

	@Override
	public void purchaseSuccessfull()
	{
		// Marks the add-on enabled across the application before updating this page.
		SoftphoneApplication.sAppContext.setAddonEnabled(mAddonShort, true);

		// INVISIBLE, unlike the GONE used in onCreate, keeps the row's space, so the layout does
		// not move right after a purchase.
		mBuyLayout.setVisibility(View.INVISIBLE);
		mEnabledIcon.setImageDrawable(Assets.Images.unlocked.asDrawable());

		Toast.makeText(getApplicationContext(), R.string.addon_purchased_successfully, Toast.LENGTH_LONG).show();
	}
}

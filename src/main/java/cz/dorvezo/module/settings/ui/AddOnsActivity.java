/*
 * Lists purchasable add-ons and offers two ways to restore earlier purchases. createMainView
 * starts IabManager, adds one group per add-on that Settings.Addons allows, and then adds restore
 * rows for store purchases and for a transaction-id lookup. Tapping an add-on opens
 * AddOnDetailsActivity only once IabManager knows its price. When IabManager reports that all
 * add-ons are loaded, allAddonsLoaded hides the restore rows, separators and footer if every Addon
 * is already enabled. The transaction-id path runs from the dialog, through a one-second delay, an
 * HTTPS request and XML parsing, to Util.enableAddonsInList, and the shared progress dialog is
 * removed on every exit.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.iab.IabManager;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AddOnsActivity extends SettingsBaseActivity implements IabManager.IabSetupListener
{
	private View mRestoreView;
	private View mRestoreViewOld;
	private View separateViewGoogle;
	private View separateViewPaypal;
	private View footerView;

	/**
	 * Does nothing when really is false, so a disabled add-on gets no group and leaves mainView's
	 * child count unchanged; createMainView relies on that count.
	 */
	protected void configureAddon(boolean really, int title, int addon, int description, final Addon addonId, ViewGroup mainView)
	{
		if(really)
		{
			LinearLayout addonRoot = (LinearLayout) mControlFactory.createGroupTitle(getString(title), false);
			View addonRow = createChildRow(getString(addon), true);
			addonRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The details screen gets the add-on's short string id. A null intent means
					// IabManager returned no price for it yet.
					Intent intent = createIntent(Instance.Settings.getAddonId(addonId), addon, description);

					if(intent == null)
						Toast.makeText(AddOnsActivity.this, R.string.not_yet_ready, Toast.LENGTH_LONG).show();
					else
						startActivity(intent);
				}
			});

			addonRoot.addView(addonRow);
			mainView.addView(addonRoot);
		}
	}

	private boolean isAllAddOnsEnabled()
	{
		// Stops at the first disabled add-on, and returns true when Addon has no values at all.
		boolean allAddonsEnabled = true;

		for(Addon addon: Addon.values())
		{
			if(!Instance.Settings.isAddonEnabled(addon))
			{
				allAddonsEnabled = false;
				break;
			}
		}
		return allAddonsEnabled;
	}

	@Override
	public View createMainView()
	{
		// Passing the activity as the setup listener is what makes IabManager call allAddonsLoaded
		// on it.
		IabManager.getInstance().init(this, this);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		configureAddon(Settings.Addons.G729.addon, R.string.codecs, R.string.g729, R.string.g729_description, Addon.G729, linearLayout);
		configureAddon(Settings.Addons.Zrtp.addon, R.string.security, R.string.zrtp_for_outgoing_calls, R.string.zrtp_addon_description, Addon.ZRTP, linearLayout);

		// The store separator exists only when at least one add-on group was added, which is why
		// allAddonsLoaded null-checks separateViewGoogle.
		if(linearLayout.getChildCount() != 0)
		{
			separateViewGoogle = mControlFactory.createSeparatorView();
			linearLayout.addView(separateViewGoogle);
		}

		mRestoreView = createChildRow(getString(R.string.restore_purchases), true);
		mRestoreView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				IabManager iab = IabManager.getInstance();
				// Until IabManager reports ready, restoring is refused with a toast.
				if(iab.isReady())
					IabManager.getInstance().queryInventory(true);
				else
					Toast.makeText(AddOnsActivity.this, R.string.not_yet_ready, Toast.LENGTH_LONG).show();
			}
		});

		linearLayout.addView(mRestoreView);

		separateViewPaypal = mControlFactory.createSeparatorView();
		linearLayout.addView(separateViewPaypal);

		mRestoreViewOld = createChildRow(getString(R.string.restore_purchases_old), true);

		mRestoreViewOld.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the managed dialog mechanism, so onCreateDialog builds this dialog the
				// first time it is needed.
				showDialog(PAYPAL_TRANSACTION_DIALOG);
			}
		});
		linearLayout.addView(mRestoreViewOld);
		footerView = mControlFactory.createTextFooter(getString(R.string.if_already_bought));
		linearLayout.addView(footerView);

		return linearLayout;
	}

	private Intent createIntent(String addonId, int title, int description)
	{
		String price = IabManager.getInstance().getAddOnItemPrice(addonId);

		Intent intent = null;

		if(price == null)
			;// NOP
		else
		{
			intent = new Intent();
			intent.setClass(this, AddOnDetailsActivity.class);

			intent.putExtra("INTENT_EXTRA_TITLE", getString(title));
			intent.putExtra(AddOnDetailsActivity.ADDON_ID, addonId);
			intent.putExtra(AddOnDetailsActivity.ADDON_PRICE, price);
			intent.putExtra(AddOnDetailsActivity.ADDON_DESCRIPTION, getString(description));
		}

		return intent;
	}

	public static final int PROGRESS_DIALOG = 1001;
	public static final int PAYPAL_TRANSACTION_DIALOG = 1002;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case PROGRESS_DIALOG:
				ProgressBar progress = new ProgressBar(this);
				// ProgressDialog.show creates and shows the dialog, and its content is then
				// replaced by a bare spinner, leaving an indicator with no title or text.
				dialog = ProgressDialog.show(this, null, null);
				dialog.setContentView(progress);
				break;
			case PAYPAL_TRANSACTION_DIALOG:
				View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.paypal_transaction_id, null);
				final EditText edTransactionNumber = (EditText) contentView.findViewById(R.id.transaction_id);
				// The restore button hides the keyboard, shows the progress dialog, and calls
				// restoreYourPurchasesPayPal when a one-shot CountDownTimer finishes one second
				// later.
				dialog = Util.createAlertDialog(this, getResources().getString(R.string.restore_addon), contentView, R.string.cancel, null, getResources().getString(R.string.restore), (DialogInterface dialog1, int whichButton) -> {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edTransactionNumber.getWindowToken(), 0);
					showProgressDialog(true);
					CountDownTimer timer = new CountDownTimer(1000, 1000)
					{
						@Override
						public void onTick(long millisUntilFinished)
						{
							// nothing to do here
						}

						@Override
						public void onFinish()
						{
							restoreYourPurchasesPayPal(edTransactionNumber);
						}
					};
					timer.start();
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public void restoreYourPurchasesPayPal(EditText edTransactionNumber)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edTransactionNumber.getWindowToken(), 0);
		int length = edTransactionNumber.length();
		String url;

		// The input must be exactly 17 characters long. An empty field and a wrong length each
		// give their own toast and remove the progress dialog that the restore button showed.
		if(length == 0)
		{
			Toast.makeText(AddOnsActivity.this, R.string.enter_paypal_id, Toast.LENGTH_LONG).show();
			showProgressDialog(false);
		}
		else if(length != 17)
		{
			Toast.makeText(AddOnsActivity.this, R.string.paypal_id_17, Toast.LENGTH_LONG).show();
			showProgressDialog(false);
		}
		else
		{
			// The id is upper-cased and then URL-encoded before it is put into the query.
			url = "https://shop.store.example/paypal_restore.php?txn=" + Uri.encode(edTransactionNumber.getText().toString().toUpperCase());
			// getHttps returns false when the request cannot start, which is handled below;
			// otherwise the outcome arrives in onResponse.
			boolean success = JNI.getHttps(url, new HttpsCallback()
			{
				@Override
				public void onResponse(int httpCode, String contents)
				{
					// A null body counts as a network failure, whatever httpCode is.
					if(contents == null)
					{
						Toast.makeText(AddOnsActivity.this, R.string.network_communication_error, Toast.LENGTH_LONG).show();
						showProgressDialog(false);
					}
					else
					{
						XML reply = XML.parse(contents);
						int error = 0;
						// Any exception while reading the error element sets reply to null, so the
						// reply is treated as unparseable. A missing element also ends here,
						// because Integer.valueOf(null) throws NumberFormatException.
						try
						{
							String errorTxt = reply.getChildValue("error");
							error = Integer.valueOf(errorTxt);
						}
						catch(Exception e)
						{
							reply = null;
						}
						if(reply == null)
						{
							Toast.makeText(AddOnsActivity.this, R.string.cannot_parse_reply, Toast.LENGTH_LONG).show();
							showProgressDialog(false);
						}
						else if(error != 0)
						{
							// A nonzero error shows the server's message element, or the
							// unknown-error text when it is absent, prefixed with the localized
							// error label.
							String message = reply.getChildValue("message");
							if(message == null)
								message = getResources().getString(R.string.unknown_error);
							message = getResources().getString(R.string.error) + ": " + message;
							Toast.makeText(AddOnsActivity.this, message, Toast.LENGTH_LONG).show();
							showProgressDialog(false);
						}
						else
						{
							XML addonsXml = reply.getChild("addons");
							if(addonsXml == null)
							{
								Toast.makeText(AddOnsActivity.this, R.string.cannot_parse_reply, Toast.LENGTH_LONG).show();
								showProgressDialog(false);
							}
							else
							{
								XML[] addons = addonsXml.getChildren();
								List<String> addonsNames = new ArrayList<>();
								String addonName;
								// Only children named addon that carry an id attribute count. For
								// example, <addons><addon id="x"/><other/></addons> yields just x.
								for(XML addon: addons)
								{
									if(addon != null)
									{
										addonName = addon.getName();
										if(addonName != null && addonName.equals("addon"))
										{
											addonName = addon.getAttribute("id");
											if(addonName != null)
												addonsNames.add(addonName);
										}
									}
								}
								// An empty list still reaches enableAddonsInList and still shows
								// the success toast, and the field is cleared for the next
								// attempt.
								Util.enableAddonsInList(addonsNames);
								Toast.makeText(AddOnsActivity.this, R.string.addons_restored, Toast.LENGTH_LONG).show();
								edTransactionNumber.getText().clear();
								showProgressDialog(false);
							}
						}
					}
				}
			});
			if(!success)
			{
				Toast.makeText(AddOnsActivity.this, R.string.network_communication_error, Toast.LENGTH_LONG).show();
				showProgressDialog(false);
			}
		}
	}

	@Override
	public String getName()
	{
		return "AddonList";
	}

	@Override
	public void showProgressDialog(boolean show)
	{
		// removeDialog discards the dialog, so the next showDialog builds it again in
		// onCreateDialog.
		if(show)
			showDialog(PROGRESS_DIALOG);
		else
			removeDialog(PROGRESS_DIALOG);
	}

	@Override
	public void allAddonsLoaded()
	{
		// Hides every restore option when nothing is left to buy, and shows them all again
		// otherwise.
		if(isAllAddOnsEnabled())
		{
			mRestoreView.setVisibility(View.GONE);
			mRestoreViewOld.setVisibility(View.GONE);
			separateViewPaypal.setVisibility(View.GONE);
			if(separateViewGoogle != null)
				separateViewGoogle.setVisibility(View.GONE);
			footerView.setVisibility(View.GONE);
		}
		else
		{
			mRestoreView.setVisibility(View.VISIBLE);
			mRestoreViewOld.setVisibility(View.VISIBLE);
			separateViewPaypal.setVisibility(View.VISIBLE);
			if(separateViewGoogle != null)
				separateViewGoogle.setVisibility(View.VISIBLE);
			footerView.setVisibility(View.VISIBLE);
		}
	}
}

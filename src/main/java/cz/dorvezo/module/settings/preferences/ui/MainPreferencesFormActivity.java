/*
 * Extends the preferences form with a custom language row, built when a plist element has the key
 * "languages". It lists an "Auto" entry plus each locale for which the app yields a non-empty
 * R.string.lang string, with English always included. When the plist supplies Titles and Values,
 * the list narrows to the codes found in both. The choice is held in mCurrentLanguageIndex and
 * applied only on OK via Util.setLanguage. On API 11 and later the activity is then recreated;
 * older versions ask for confirmation and restart the main tab activity.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.preferences.data.LanguageItem;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.components.FormDialogSpinner;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainPreferencesFormActivity extends PreferencesFormActivity {

	final static private String LANGUAGE = "languages";
	private FormDialogSpinner<LanguageItem> mLanguageDialog;
	/**
	 * Index into mLanguageItems. A click updates it, and a dismiss or setLanguageIndex resets it
	 * to the stored language.
	 */
	private int mCurrentLanguageIndex = 0;
	private List<LanguageItem> mLanguageItems = new ArrayList<LanguageItem>();
	/**
	 * Shared by createLanguages and loadApplicationLanguages. Its locale field is switched
	 * repeatedly to build Resources for a given locale.
	 */
	private Configuration mConfiguration;
	private DisplayMetrics mMetrics;
	private AssetManager mAssets;

	@Override
	protected PlistSettingsActivity.ElementRecord createPSCustomSpecifierElement(FormElement p) {
		String key = p.getKey();
		if (key != null && key.equals(LANGUAGE)) {
			return createLanguages(p);
		}
		return super.createPSCustomSpecifierElement(p);
	}

	/**
	 * Looks up the stored language code from Util.getUserSpecificLanguage. If no item matches, the
	 * index keeps its previous value.
	 */
	private void setLanguageIndex() {
		String selectedLocale = Util.getUserSpecificLanguage();
		for (int i = 0; i < mLanguageItems.size(); i++) {
			if (mLanguageItems.get(i).getCode().equals(selectedLocale)) {
				mCurrentLanguageIndex = i;
				break;
			}
		}
	}

	private PlistSettingsActivity.ElementRecord createLanguages(FormElement p) {
		String[] titles = p.getStringArray("Titles");
		String[] values = p.getStringArray("Values");
		ArrayList<LanguageItem> plistLanguages = new ArrayList<LanguageItem>();
		// Pairs are built only when both arrays are non-empty and of equal length. Otherwise the
		// plist list stays empty and all app languages are kept.
		if (titles != null && titles.length > 0 && values != null && values.length > 0 && titles.length == values.length) {
			for (int i = 0; i < titles.length; i++) {
				plistLanguages.add(new LanguageItem(titles[i], values[i]));
			}
		}
		mConfiguration = getResources().getConfiguration();
		mAssets = getAssets();
		mMetrics = new DisplayMetrics();
		// These metrics, together with mAssets and mConfiguration, are needed to construct
		// per-locale Resources.
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		loadApplicationLanguages();
		// Keeps the plist entries, with their plist titles and in plist order, whose code the app
		// offers. Example: plist codes [en, xx] against app codes [none, en, cs] give [en]. The
		// Auto entry survives only if the plist lists "none".
		if (plistLanguages != null && plistLanguages.size() > 0) {
			ArrayList<LanguageItem> selectedLanguages = new ArrayList<LanguageItem>();
			for (LanguageItem plistLanguageItem : plistLanguages) {
				for (LanguageItem languageItem : mLanguageItems) {
					if (languageItem.getCode().equals(plistLanguageItem.getCode())) {
						selectedLanguages.add(plistLanguageItem);
					}
				}
			}
			// If nothing matched, the full app list is kept.
			if (selectedLanguages.size() > 0) {
				mLanguageItems.clear();
				mLanguageItems = selectedLanguages;
			}
		}
		setLanguageIndex();
		// The language scan left the locale on the last locale tested. Resetting it here makes the
		// row label use the default locale.
		mConfiguration.locale = Locale.getDefault();
		TextView textView = mControlFactory.createRowTitleView(new Resources(mAssets, mMetrics, mConfiguration).getString(R.string.language));
		LinearLayout.LayoutParams lp_textView = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lp_textView.rightMargin = 10;
		mLanguageDialog = new FormDialogSpinner<LanguageItem>(this);
		mLanguageDialog.setAdapter(new ArrayAdapter<LanguageItem>(this, R.layout.spinner, mLanguageItems));
		mLanguageDialog.setSelection(mCurrentLanguageIndex);
		mLanguageDialog.setObserver(languageObserver);
		LinearLayout spinnerLinearLayout = new LinearLayout(this);
		spinnerLinearLayout.addView(textView, lp_textView);
		spinnerLinearLayout.addView(mLanguageDialog, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		PlistSettingsActivity.ElementRecord record = new PlistSettingsActivity.ElementRecord(null, spinnerLinearLayout);
		return record;
	}

	private FormDialogSpinner.Observer languageObserver = new FormDialogSpinner.Observer() {

		@Override
		public void onDialogSpinnerDismissed(FormDialogSpinner<?> formDialogSpinner) {
			setLanguageIndex();
			mLanguageDialog.setSelection(mCurrentLanguageIndex);
		}

		@Override
		public void onDialogSpinnerItemClicked(FormDialogSpinner<?> formDialogSpinner, int position) {
			// Only the index is recorded; nothing is applied until OK is pressed.
			mCurrentLanguageIndex = position;
		}

		@Override
		public void onDialogOkButtonPressed() {
			// Activity.recreate exists from API 11. Older versions instead finish every tracked
			// activity and start MainTabActivity again after the user confirms.
			if (Build.VERSION.SDK_INT > 10) {
				changeLanguage();
				SoftphoneApplication.sInstance.mRunningActivities.notifyLanguageChanged(true);
				recreate();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainPreferencesFormActivity.this);
				alert.setTitle(R.string.languages);
				alert.setMessage(R.string.language_changing_alert);
				alert.setNegativeButton(R.string.no, null);
				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeLanguage();
						finish();
						if (SoftphoneApplication.sInstance != null) {
							SoftphoneApplication.sInstance.mRunningActivities.finishAll();
						}
						startActivity(new Intent(getBaseContext(), MainTabActivity.class));
					}
				});
				alert.show();
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void loadApplicationLanguages() {
		// Uses the system locale to label the Auto entry with the system language's name in that
		// language.
		mConfiguration.locale = Resources.getSystem().getConfiguration().locale;
		String defaultLanguage = mConfiguration.locale.getDisplayName(mConfiguration.locale);
		String addedLocales = "";
		final Locale[] availableLocales = Locale.getAvailableLocales();
		mLanguageItems.add(new LanguageItem(getResources().getString(R.string.auto) + " (" + defaultLanguage + ")", "none", true));
		for (int i = 0; i < availableLocales.length; i++) {
			String currentLocale = availableLocales[i].getLanguage();
			// addedLocales is a comma-terminated list used to skip duplicate language codes.
			// Prefixing a comma makes the match exact: with "en,cs,", the string ",en,cs,"
			// contains ",cs," but no code is matched as a substring of another. Empty codes are
			// skipped.
			if (currentLocale.length() > 0 && !("," + addedLocales).contains("," + currentLocale + ",")) {
				mConfiguration.locale = availableLocales[i];
				// A locale is offered when it equals Locale.ENGLISH or when R.string.lang resolves
				// to a non-empty string for it. Its display name is in its own language.
				if (availableLocales[i].equals(Locale.ENGLISH) || !TextUtils.isEmpty(new Resources(mAssets, mMetrics, mConfiguration).getString(R.string.lang))) {
					mLanguageItems.add(new LanguageItem(availableLocales[i].getDisplayName(mConfiguration.locale), currentLocale));
					addedLocales += (currentLocale + ",");
				}
			}
		}
	}

	/**
	 * Persists the selected code, which is "none" for the Auto entry.
	 */
	private void changeLanguage() {
		mLanguageDialog.setSelection(mCurrentLanguageIndex);
		Util.setLanguage(mLanguageItems.get(mCurrentLanguageIndex).getCode());
	}

}

/*
 * Builds the app-wide preferences screen from a plist-driven form. Child pane rows open either a
 * named activity class or another copy of this screen with a different plist asset, and custom
 * rows map a subtype string to a fixed activity. Form values are loaded and saved through per-key
 * convertors over the preferences store. The incoming-calls mode shares state with the keep-awake
 * setting: choosing "keepAwake" is stored as mode "fg" plus keep-awake "always", and mapped back
 * on load. Saving passes a validation hook before the parent's saveAndClose runs.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.AboutActivity;
import cz.dorvezo.module.settings.ui.AddOnsActivity;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.module.settings.ui.SipAccountsActivity;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.module.settings.ui.UsageActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.KeyValueConvertor;
import cz.dorvezo.util.Util;

import java.util.HashMap;
import java.util.Map;

public class PreferencesFormActivity extends PriorityListFormActivity {
    /**
     * Pseudo value offered for the incoming-calls mode; it is never stored as a mode itself, see
     * saveFormValue and loadFormValue.
     */
    static final String KEEPAWAKE = "keepAwake";
    /**
     * Convertors cached per preference key, filled lazily by getConvertor; only keys that exist in
     * the preferences store get entries.
     */
    private Map<String, KeyValueConvertor> mConvertorMap = new HashMap<String, KeyValueConvertor>();

    @Override
    protected void addPSChildPaneSpecifierOnClickListener(View v, final String clazz, final String file,
                                                          final String title) {
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Default target is this class, so a child pane with no class, or with a class
                // name that can't be loaded, opens another preferences screen driven by the given
                // plist file.
                Class<?> javaclass = PreferencesFormActivity.class;
                if (clazz != null && clazz.length() > 0) {
                    try {
                        // Needs a fully-qualified class name; on failure the exception is
                        // swallowed and the fallback above stays in place.
                        javaclass = Class.forName(clazz);
                    } catch (ClassNotFoundException e) {
                        // intentionally left blank
                    }
                }
                intent.setClass(PreferencesFormActivity.this, javaclass);
                intent.putExtra("INTENT_EXTRA_PLIST_ASSETS", file);
                intent.putExtra("INTENT_EXTRA_TITLE", title);
                startActivity(intent);
            }
        });
    }

    /**
     * this method could handle some new extra subtypes
     */
    protected boolean handleExtraSubtypes(String subtype) {
        // Returning true sends every subtype through the standard handling in the click listener;
        // an override returning false suppresses both the launch and the unknown-subtype toast.
        return true;
    }

    @Override
    protected PlistSettingsActivity.ElementRecord createPSCustomChildPaneSpecifierElement(FormElement data) {
        String subtype = data.getString("Subtype");
        String title = data.getString("Title");
        if (title == null)
            title = "";

        // With a single-account limit the row gets the singular account label, matching the click
        // handler, which then opens the account dialog instead of the accounts list.
        if (subtype.equals("SipAccountsActivity")
                && SoftphoneApplication.sAppContext.maxAccounts.get().intValue() == 1)
            title = getTranslatedString(getString(R.string.sip_account));
        else
            title = getTranslatedString(title);

        LinearLayout row = createChildRow(title, true);
        addPSCustomChildPaneSpecifierOnClickListener(row, subtype);
        return new PlistSettingsActivity.ElementRecord(data, row);
    }

    @Override
    protected void reevaluateConditions() {
        // mElements is null before the form is built; in that case nothing is evaluated, not even
        // the parent's conditions.
        if (mElements != null) {
            // The parent evaluates its conditions first, so the hiding below is applied on top of
            // the visibility it sets.
            super.reevaluateConditions();
            for (PlistSettingsActivity.ElementRecord rec : mElements) {
                if (rec.mFormElement != null) {
                    String subtype = rec.mFormElement.getString("Subtype");
                    if (subtype != null) {
                        if (subtype.equals("PushTestActivity")) {
                            String defaultAccountId = Instance.Registration
                                    .getDefaultAccount();
                            // Only hides the push test row; when a default account exists the
                            // visibility set by the parent is left as is.
                            if (defaultAccountId == null) {
                                if (rec.mFormRowView != null
                                        && rec.mFormRowView.getVisibility() == View.VISIBLE)
                                    rec.mFormRowView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void addPSCustomChildPaneSpecifierOnClickListener(View v, final String subtype) {
        // A null subtype leaves the row without any click listener.
        if (subtype != null) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Class<?> clazz = null;
                    String title = "";
                    if (subtype.equals("AddOnsActivity")) {
                        title = getString(R.string.addons);
                        clazz = AddOnsActivity.class;
                    } else if (subtype.equals("AboutActivity")) {
                        // Settings.aboutActivity, when set, replaces the default About screen; the
                        // title stays empty in this branch.
                        if (Settings.aboutActivity != null) {
                            clazz = Settings.aboutActivity;
                        } else {
                            clazz = AboutActivity.class;
                        }
                    } else if (subtype.equals("UsageActivity")) {
                        title = getString(R.string.usage);
                        clazz = UsageActivity.class;
                    } else if (subtype.equals("SipAccountsActivity")) {
                        // With only one account allowed, the account dialog is shown and the
                        // method returns before any intent is started.
                        if (SoftphoneApplication.sAppContext.maxAccounts.get().intValue() == 1) {
                            Util.startWhitelabelAccountDialog(PreferencesFormActivity.this, false);
                            return;
                        }
                        title = getString(R.string.sip_accounts);
                        clazz = SipAccountsActivity.class;
                    } else if (subtype.equals("SipLogActivity")) {
                        title = getString(R.string.sip_log);
                        clazz = SipLogActivity.class;
                    } else if (subtype.equals("RewritingActivity")) {
                        title = getString(R.string.number_rewriting);
                        clazz = RewritingActivity.class;
                        // RewritingActivity serves two screens: this boolean extra selects number
                        // rewriting (true) or address book matching (false), and both set the
                        // global-setting extra.
                        intent.putExtra("INTENT_EXTRA_GLOBAL_SETTING", true);
                        intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true);
                    } else if (subtype.equals("AddressBookMatchingActivity")) {
                        title = getString(R.string.address_book);
                        clazz = RewritingActivity.class;
                        intent.putExtra("INTENT_EXTRA_GLOBAL_SETTING", true);
                        intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", false);
                    } else if (subtype.equals("AppearanceActivity")) {
                        title = getString(R.string.appearance);
                        clazz = AppearanceActivity.class;
                    } else if (subtype.equals("ExceptionSettingsActivity")) {
                        title = getString(R.string.ssl_exceptions);
                        clazz = ExceptionSettingsActivity.class;
                    }

                    // this method could handle some new extra subtypes
                    if (handleExtraSubtypes(subtype)) {
                        // clazz stays null for any subtype without a branch above; for example
                        // "PushTestActivity" shows the unknown-subtype text followed by "
                        // PushTestActivity".
                        if (clazz == null) {
                            Toast.makeText(
                                    PreferencesFormActivity.this,
                                    PreferencesFormActivity.this.getResources().getText(
                                            R.string.unknown_subtype)
                                            + " " + subtype, Toast.LENGTH_LONG).show();
                        } else {
                            intent.putExtra("INTENT_EXTRA_TITLE", title);
                            intent.setClass(PreferencesFormActivity.this, clazz);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * doesn't show OK and CANCEL buttons
     */
    @Override
    protected PlistSettingsActivity.ElementRecord createOkCancelButtonElement() {
        return null;
    }

    public boolean isZRTPAddonEnabled() {
        // Reads whether the ZRTP add-on is enabled from the library settings.
        return Instance.Settings.isAddonEnabled(Addon.ZRTP);
    }

    @Override
    protected void saveFormValue(String key, String value, ModificationProps props) {
        // Example: saving "keepAwake" sets keep-awake to "always" and stores the mode as "fg"; any
        // other mode clears keep-awake to an empty string and is stored unchanged.
        if (key.equals(SoftphoneApplication.sAppContext.incomingCallsMode.name)) {
            if (value.toString().equals(KEEPAWAKE)) {
                SoftphoneApplication.sAppContext.keepAwake.set("always");
                value = "fg";
            } else {
                SoftphoneApplication.sAppContext.keepAwake.set("");
            }
        }
        try {
            KeyValueConvertor convertor = getConvertor(key);
            // Keys unknown to the preferences store have no convertor and are skipped without
            // error.
            if (convertor != null) convertor.save(value);
        } catch (Exception e) {
            // Any failure in conversion or storage is rethrown unchecked, carrying the key name.
            throw new IllegalStateException("Failed to save key : " + key, e);
        }
    }

    @Override
    protected String loadFormValue(String key) {
        if (key.equals(SoftphoneApplication.sAppContext.incomingCallsMode.name)) {
            // Inverse of saveFormValue: while keep-awake is "always" the form shows the keepAwake
            // pseudo value, whatever mode is stored.
            if (SoftphoneApplication.sAppContext.keepAwake.get().equals("always")) {
                return KEEPAWAKE;
            }
        }

        KeyValueConvertor convertor = getConvertor(key);
        // Returns null for keys that are not in the preferences store.
        return (convertor == null) ? null : convertor.load();
    }

    public KeyValueConvertor getConvertor(String key) {
        KeyValueConvertor convertor = mConvertorMap.get(key);
        // Existence is checked on every call, even for cached keys, so a key that no longer exists
        // yields null while its old cache entry remains.
        if (!Instance.preferences.keyExists(key)) {
            convertor = null;
        } else if (convertor == null) {
            // Key is an inner class of the preferences object, hence the qualified creation
            // through Instance.preferences.
            convertor = new KeyValueConvertor(Instance.preferences.new Key<Object>(key));
            mConvertorMap.put(key, convertor);
        }
        return convertor;
    }

    /**
     * this method can handle highlighting and check if the validation was ok, if not, we don't save the data
     */
    protected boolean validateAndshowHighlight() {
        // Default implementation lets every save through.
        return true;
    }

    @Override
    protected void saveAndClose() {
        // When validation fails, the form stays open and nothing is saved.
        if (validateAndshowHighlight())
            super.saveAndClose();
    }

    @Override
    public String getName() {
        return "Preferences";
    }
}

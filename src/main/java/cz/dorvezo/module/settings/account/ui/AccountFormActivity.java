/*
 * Edits one account's settings as a form built from a plist, keeping the working copy in
 * mAccountXml until it is saved. loadForm picks the account (a clone of a registered one, XML
 * handed over by a parent form, or a new default), resolves the template and converts the plist
 * tagged mPlistTag into form elements. Child panes get the current XML in their intent, and their
 * edited XML replaces it in onActivityResult. Saving from a child form returns the XML to its
 * parent. A top-level save runs processAndSave: canonize, optional external provisioning,
 * validate, transform and store, while finish keeps a default account set.
 */
package cz.dorvezo.module.settings.account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.preferences.ui.RewritingActivity;
import cz.dorvezo.module.settings.preferences.ui.RingtonesActivity;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.module.settings.ui.PushTestActivity;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Input form for the accounts (contains also textual edit boxes for
 * input of information as well as spinners with preset options and checkboxes)
 */
public class AccountFormActivity extends PriorityListFormActivity{

	/**
	 * Id of the edited account; null means a new account, and loadForm also sets it to null when
	 * the id is not registered.
	 */
	protected String mAccountId;

	/**
	 * Working copy that form edits and child panes write into; only doSaveAccount stores it.
	 */
	protected XML mAccountXml;

	/**
	 * Request code for the rewriting pane; plain child panes use request code 1.
	 */
	protected static final int REQUEST_CODE_REWRITING = 2;

	/**
	 * True when opened as a child pane, so saving hands the XML back to the caller instead of
	 * storing it.
	 */
	protected boolean mSubactivity;

	/**
	 * Message shown by the DIALOG_PROVISIONING_RESULT dialog.
	 */
	protected String	mDialogError;

	/**
	 * Dialog ids for external provisioning: the request could not start, and the request answered
	 * with an error.
	 */
	private static final int DIALOG_EXT_PROV_URL_START     = 10;
	private static final int DIALOG_EXT_PROV_URL_RESULT    = 11;

	public static final String EDITACCOUNT = "editaccount";
	public static final String NEWACCOUNT = "newaccount";
	/**
	 * Subtype strings matched by addPSCustomChildPaneSpecifierOnClickListener.
	 */
	protected static final String SIPLOGTYPE = "SipLogActivity";
	public static final String PUSHTEST = "PushTestActivity";

	/**
	 * Class names from plist child pane specifiers; each selects which activity the pane opens.
	 */
	protected static final String CODECVIEWCONTROLLER = "CodecViewController";
	protected static final String VIDEOCODECVIEWCONTROLLER = "VideoCodecViewController";
	protected static final String DTMFVIEWCONTROLLER = "DtmfViewController";

	protected static final String SRTPVIEWCONTROLLER = "SrtpViewController";

	protected static final String COUPONVIEWCONTROLLER = "CouponViewController";
	
	protected static final String NUMBERREWRITTER = "numberRewriter";

	protected static final String RINGTONES = "RingtonesActivity";

	protected static final String INTENT_EXTRA_DTMF_MODE = "INTENT_EXTRA_DTMF_MODE";
	/**
	 * Form key with no account child of its own; load, save and enable checks map it through
	 * Registration's single-value incoming-call helpers.
	 */
	protected static final String TEMP_INCOMINGMODE = "temp_incomingMode";

	/**
	 * Tag that selects which template plist becomes the form; read from the intent in loadForm.
	 */
	protected String mPlistTag = null;

	/**
	 * Opens Settings.formActivity unless clazz names one of the known controllers, and passes the
	 * plist file, current XML, id and title with request code 1.
	 */
	@Override
	protected void addPSChildPaneSpecifierOnClickListener(View view, final String clazz, final String file, final String title){
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Class<? extends Activity> activityClass = Settings.formActivity;
				if(clazz != null) {
					if(clazz.equals(CODECVIEWCONTROLLER))
						activityClass = AudioCodecPriorityListFormActivity.class;
					else if(clazz.equals(VIDEOCODECVIEWCONTROLLER))
						activityClass = VideoCodecPriorityListFormActivity.class;
					else if(clazz.equals(DTMFVIEWCONTROLLER))
						activityClass = AccountFormActivity.class;
					else if(clazz.equals(SRTPVIEWCONTROLLER))
						activityClass = AccountFormActivitySecure.class;
					else if(clazz.equals(RINGTONES))
						activityClass = RingtonesActivity.class;
				}
				Intent i = new Intent();

				i.putExtra("INTENT_EXTRA_PLIST_ASSETS", file);
				i.putExtra("INTENT_EXTRA_SUBACTIVITY", true);
				// Serialized at click time, so the child sees edits that have not been stored yet.
				i.putExtra("INTENT_EXTRA_ACCOUNT_DATA", mAccountXml.toString());
				i.putExtra("INTENT_EXTRA_ID", mAccountId);
				i.setClass(AccountFormActivity.this, activityClass);
				i.putExtra("INTENT_EXTRA_TITLE", title);
				startActivityForResult(i, 1);
			}
		});
	}

	/**
	 * With an empty subtype no listener is set, and an unknown subtype opens nothing.
	 */
	@Override
	protected void addPSCustomChildPaneSpecifierOnClickListener(View view, final String subtype){
		if (!TextUtils.isEmpty(subtype)){
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					Intent intent = new Intent();
					if (subtype.equals(NUMBERREWRITTER))
					{
						intent.setClass(AccountFormActivity.this, RewritingActivity.class);
						XML rewritingXml = mAccountXml.getChild("rewriting");
						// An account with no rewriting element sends an empty one, so the
						// rewriting screen always receives an element.
						intent.putExtra("INTENT_EXTRA_REWRITING_DATA", rewritingXml == null ? Account.createEmptyChild("rewriting") : rewritingXml.toString());
						intent.putExtra("INTENT_EXTRA_IS_NUMBER_REWRITING", true);
						intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting));
						startActivityForResult(intent, REQUEST_CODE_REWRITING);
					}
					else if (subtype.equals(PUSHTEST))
					{
						intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.push_test));
						intent.putExtra("INTENT_EXTRA_ID", mAccountXml.getAttribute("id"));
						intent.setClass(AccountFormActivity.this, PushTestActivity.class);
						startActivity(intent);
					}
					else if (subtype.equals(SIPLOGTYPE))
					{
						intent.setClass(AccountFormActivity.this, SipLogActivity.class);
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Only RESULT_OK with data is applied; a cancelled child leaves mAccountXml untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) return;
		Bundle extras = data.getExtras();
		switch (requestCode) {
		case 1:
			String childAccount = extras.getString("INTENT_EXTRA_ACCOUNT_DATA");
			// The whole account is replaced, because the child started from a copy of this XML and
			// returns it with its own edits added.
			if (childAccount != null)
				mAccountXml = XML.parse(childAccount);
			break;
		case REQUEST_CODE_REWRITING:
			String childRewriting = extras.getString("INTENT_EXTRA_REWRITING_DATA");
			// Swaps the edited rewriting element into the account.
			mAccountXml.replaceChild(XML.parse(childRewriting));
			break;
		}
	}

	/**
	 * Error text from the last external provisioning answer, read when DIALOG_EXT_PROV_URL_RESULT
	 * is built.
	 */
	protected String mLastExtProvUrlError;
	protected static class WebServiceAgent extends Pointer
	{	
	}
	protected WebServiceAgent mWebServiceAgent;

	/**
	 * saveFormValues first copies form values into mAccountXml. A top-level form stays open when
	 * processAndSave returns false (validation error, dialog, or provisioning in progress).
	 */
	@Override
	protected void saveAndClose()	{
		saveFormValues();
		if (mSubactivity) {
			Intent i = new Intent();
			String accountString = mAccountXml.toString();
			i.putExtra("INTENT_EXTRA_ACCOUNT_DATA", accountString);
			setResult(RESULT_OK, i);
			finish();
		} else {
			if (!processAndSave()) return;
		}
		finish();
	}

	/**
	 * Discarding a new top-level account sets a flag on the main tab to offer the new-account
	 * dialog when Settings.reCreateDeletedAccount is on.
	 */
	@Override
	protected void closeWithoutSaving()	{
		if (!mSubactivity && mAccountId == null && Settings.reCreateDeletedAccount)
			MainTabActivity.showNewAccountDialogInOnResume = true;
		finish();
	}

	protected String getAccountId(){
		Bundle extras = getIntent().getExtras();
		return extras.getString("INTENT_EXTRA_ID");
	}

	/**
	 * Returns null when there are no extras or no plist is found; mOkCancel is cleared on every
	 * load.
	 */
	@Override
	protected FormElement loadForm()	{
		mOkCancel = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPlistTag = extras.getString("INTENT_EXTRA_PLIST_TAG");
			mAccountId = getAccountId();
			String templateString = extras.getString("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA");
			mSubactivity = extras.getBoolean("INTENT_EXTRA_SUBACTIVITY", false);
			String accountString = extras.getString("INTENT_EXTRA_ACCOUNT_DATA");
			boolean specificTemplate = false;
			// Child pane path: the XML comes from the parent and the plist from assets by file
			// name; no template is resolved here.
			if (mSubactivity) {
				mAccountXml = XML.parse(accountString);

				final String filenameOfPlistSubtree = extras.getString("INTENT_EXTRA_PLIST_ASSETS");
				XML plist = new URL("find-first:file.data:asset?plists/" + filenameOfPlistSubtree).asXML();
				if (plist != null)
					return Tree2FormElement.convertPlist(plist);
			} else {
				// An existing account is cloned, so edits do not touch the registered account
				// before saving.
				if (mAccountId != null) {
					final XML accountTmp = Instance.Registration.findAccount(mAccountId);
					if(accountTmp == null)
						mAccountId = null;
					else
						mAccountXml = accountTmp.clone();
				}
				if (templateString != null)
					mAccountTemplate = SoftphoneApplication.sAppContext.templateFromString(templateString);
				// Template order: a template string from the intent, then the account-specific
				// template (existing accounts only), then the default. specificTemplate records
				// the second case for the plist fallback below.
				if (mAccountTemplate == null && mAccountId != null) {
					mAccountTemplate = SoftphoneApplication.sAppContext.getAccountSpecificTemplate(mAccountXml);
					if(mAccountTemplate != null)
						specificTemplate = true;
				}
				if (mAccountTemplate == null) {
					// Use the default template
					mAccountTemplate = SoftphoneApplication.sAppContext.getDefaultAccountTemplate();
				}
				if (mAccountId == null) {
					// New account
					mAccountXml = SoftphoneApplication.sAppContext.newAccountDefault();
					// A new account made from a passed template keeps that template's source,
					// base64 encoded, in its "template" child.
					if (templateString != null)
						mAccountXml.replaceChild("template", mAccountTemplate.base64EncodedTemplateSource());
				}

				mAccountXml = SoftphoneApplication.sAppContext.transformAccountBeforeEdit(mAccountXml);

				// The template is applied only to new accounts or ones marked import="1"; that
				// attribute is removed on a successful save.
				if (mAccountId == null || mAccountXml.hasAttributeWithValue("import", "1"))
					mAccountTemplate.applyTemplate(mAccountXml);

				XML plist = mAccountTemplate.getPlistWithTag(mPlistTag);
				if(plist == null && specificTemplate)
				{
					// the account specific template lacks this plist, so fall back to the default template
					plist = SoftphoneApplication.sAppContext.getDefaultAccountTemplate().getPlistWithTag(mPlistTag);
				}
				if (plist != null)
					return Tree2FormElement.convertPlist(plist);
			}
		}
		return null;
	}

	/**
	 * On success the provisioned account replaces the working copy, the form reloads and the save
	 * finishes if validation passes. On error the message is kept and the dialog is rebuilt by
	 * removeDialog first, so it shows the current text.
	 */
	protected void extProvRequestCallback(String error, XML account) {
		setProgressVisibility(false);
		if (error == null) {
			mAccountXml = account.clone();
			reloadValues();
			if (validateAndSaveAfterProvisioning())
				finish();
		} else {
			mLastExtProvUrlError = error;
			if (!isFinishing()) {
				removeDialog(DIALOG_EXT_PROV_URL_RESULT);
				showDialog(DIALOG_EXT_PROV_URL_RESULT);
			}
		}
	}

	/**
	 * Normalizes values through the template; returns true here.
	 */
	protected boolean preSaveAccount()	{
		mAccountTemplate.canonizeValues(mAccountXml);
		return true;
	}

	/**
	 * True means saving may go on now. False both when a request has started (progress shown,
	 * result in extProvRequestCallback) and when it could not start (network error dialog).
	 */
	protected boolean doProvisioning()	{
		if (needsExternalProvisioning(mAccountXml)) {
			if (extProvRequest(mAccountXml)) {
				setProgressVisibility(true);
				return false;
			} else {
				if (!isFinishing()) {
					removeDialog(DIALOG_EXT_PROV_URL_START);
					showDialog(DIALOG_EXT_PROV_URL_START);
				}
				return false;
			}
		}
		return true;
	}

	protected boolean doValidateAccount() {
		// validate returns the failing field's name or null; the title is filled from the username
		// just before.
		String errorField = mAccountTemplate.validate(checkAccountForTitle(mAccountXml));
		if (errorField != null){
			mLastValidationTitle = getResources().getString(R.string.validation_error);
			// Field name to message key, for example "User name." becomes "User_name." then
			// "User_name" then "localized:user_name".
			mLastValidationError = Translator.translate("localized:"+errorField.replace(' ','_').replace(".", "").toLowerCase());
			Toast.makeText(this, mLastValidationError, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Changes its argument in place: a missing or empty title takes the username, so the saved
	 * account keeps that title.
	 */
	private XML checkAccountForTitle(XML accountXML){
		String title = accountXML.getChildValue("title");
		if (title == null || title.isEmpty()){
			String username = accountXML.getChildValue("username");
			accountXML.setChildValue("title", username);
		}
		return accountXML;
	}
	/**
	 * Keeps the id that Util.saveAccount returns, so a new account has an id after its first save.
	 */
	protected void doSaveAccount() {
		mAccountId = Util.saveAccount(mAccountXml);
	}

	protected boolean processAndSave() {
		if (!preSaveAccount())
			return false;
		if (!doProvisioning())
			return false;
		return validateAndSaveAfterProvisioning();
	}

	protected boolean validateAndSaveAfterProvisioning() {
		if (!doValidateAccount()){
			showHighlight();
			return false;
		}
		// Counterpart of transformAccountBeforeEdit in loadForm; the import mark is dropped so the
		// template is not applied again on the next edit.
		mAccountXml = SoftphoneApplication.sAppContext.transformAccountAfterEdit(mAccountXml);
		mAccountXml.removeAttribute("import");
		doSaveAccount();
		return true;
	}

	protected String mLastValidationTitle;
	protected String mLastValidationError;

	/**
	 * Puts an error on each empty text field whose key is title, username, password or host. Other
	 * fields are left alone, and earlier errors are not cleared.
	 */
	public void showHighlight()	{
		for(PlistSettingsActivity.ElementRecord element: mElements) {
			if (element.mValueElement instanceof FormEditText)
			{
				if(element.mValueElement.getValue().equalsIgnoreCase(""))
				{
					FormEditText item = ((FormEditText)element.mValueElement);

					String elName = element.mValueElement.getKey();
					if(elName.equalsIgnoreCase("title")){
						item.setError(getString(R.string.invalid_title));
					}

					if(elName.equalsIgnoreCase("username")){
						item.setError(getString(R.string.invalid_username));
					}

					if(elName.equalsIgnoreCase("password")){
						item.setError(getString(R.string.invalid_password));
					}

					if(elName.equalsIgnoreCase("host")){
						item.setError(getString(R.string.invalid_domain));
					}
				}
			}
		}
	}

	/**
	 * Messages are read from fields when a dialog is built, which is why callers call removeDialog
	 * before showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)	{
		switch (id) {
		case DIALOG_DELETE:
			return Util.createAlertDialog(this, R.string.delete_account_short, R.string.delete_account,
					R.string.cancel, null, R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// finish then picks a new default account if the deleted one was the
							// default.
							deleteAccount();
							finish();
						}
					});

		case DIALOG_VALIDATION: // validation failed
			return Util.createAlertDialog(this, mLastValidationTitle,mLastValidationError, null, null, R.string.ok, null);
		case DIALOG_SDES_TRANSPORT_WARNING:
			return Util.createAlertDialog(this, R.string.security_warning, R.string.sdes_warning, null, null, R.string.ok, null);
		case DIALOG_SDES_TRANSPORT_ERROR:
			return Util.createAlertDialog(this, R.string.security_error, R.string.sdes_error, null, null, getString(R.string.ok), null);
		case DIALOG_EXT_PROV_URL_START:
			return Util.createAlertDialog(this, R.string.error, R.string.network_communication_error, null, null, R.string.ok, null);
		case DIALOG_EXT_PROV_URL_RESULT:
			return Util.createAlertDialog(this, R.string.error, mLastExtProvUrlError, null, null, R.string.ok, null);
		case DIALOG_PROVISIONING_START:
			return Util.createAlertDialog(this, R.string.error, R.string.network_communication_error, null, null, R.string.ok, null);
		case DIALOG_PROVISIONING_RESULT:
			return Util.createAlertDialog(this, R.string.error, mDialogError, null, null, R.string.ok, null);

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Menu only for a registered top-level account. With maxAccounts at 1 the plain menu is used;
	 * otherwise the menu depends on the disabled attribute.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Bundle extras = getIntent().getExtras();
		if (mAccountId == null || extras == null || mSubactivity)
			return super.onCreateOptionsMenu(menu);

		int idRes = R.menu.account_menu;
		if (SoftphoneApplication.sAppContext.maxAccounts.get() != 1) {
			if (!mAccountXml.hasAttributeWithValue("disabled", "1")) {
				idRes = R.menu.account_menu_enabled;
			} else {
				idRes = R.menu.account_menu_disabled;
			}
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(idRes, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_account_delete) {
			removeDialog(DIALOG_DELETE);
			showDialog(DIALOG_DELETE);
			return true;
		} else if (itemId == R.id.menu_account_enable) {
			// The attribute is changed on the working copy and processAndSave runs on it as it
			// stands, without saveFormValues; on failure the form stays open.
			mAccountXml.setAttribute("disabled", "0");
			if (!processAndSave()) return true;
			finish();
			return true;
		} else if (itemId == R.id.menu_account_disable) {
			mAccountXml.setAttribute("disabled", "1");
			if (!processAndSave()) return true; // error -> not saved
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Saves when back is set to save, the account exists or a username was typed; only a new
	 * account with an empty username closes without saving.
	 */
	@Override
	public void onBackPressed() {
		if (Settings.ignoreBackKeyInForm
				|| mAccountId != null
				|| !isUsernameEmpty()) {
			saveAndClose();
		} else {
			if (Settings.reCreateDeletedAccount)
				MainTabActivity.showNewAccountDialogInOnResume = true;
			finish();
		}
	}

	/**
	 * Returns false when there are no elements or no username element, so back then saves.
	 */
	protected boolean isUsernameEmpty() {
		if(mElements != null){
			for(PlistSettingsActivity.ElementRecord item: mElements){
				if (item.mValueElement == null)
					continue;
				String tag = item.mValueElement.getKey();
				if (tag == null)
					continue;
				if (tag.equals("username")) {
					String username = item.mValueElement.getValue();
					return Settings.accountManagement.isUsernameEmpty(username);
				}
			}
		}
		return false;
	}

	public boolean isWebCallbackPossible() {
		return Instance.Registration.isWebCallbackPossible(mAccountXml);
	}

	protected void deleteAccount(){
		Util.deleteAccount(mAccountId);
	}

	/**
	 * Native hooks: whether the account needs external provisioning, and whether a provisioning
	 * request was started.
	 */
	protected native boolean needsExternalProvisioning(XML account);
	protected native boolean extProvRequest(XML account);

	/**
	 * The incoming-mode key is expanded into the account's call settings. The traffic-logging key
	 * also sets the app-wide flag ("1" gives true). Every key then goes through
	 * updateAccountWithPriority.
	 */
	@Override
	protected void saveFormValue(final String key, final String stringValue, ModificationProps priority)
	{
		if(key.equals(TEMP_INCOMINGMODE)) {
			Instance.Registration.setupIncomingCallsFromSingleValue(stringValue, mAccountXml, priority);
		}
		else if(key.equals(SoftphoneApplication.sAppContext.trafficLogging.name))
		{
			SoftphoneApplication.sAppContext.trafficLogging.set(stringValue.equals("1"));
		}
		Instance.Registration.updateAccountWithPriority(mAccountXml, key, stringValue, priority);
	}

	/**
	 * An empty codecOrder or codecOrder3G shows the full codec list from allCodecs.
	 */
	@Override
	protected String loadFormValue(final String key)
	{
		String value = null;
		if(key.equals(TEMP_INCOMINGMODE))
			value = Instance.Registration.getIncomingCallsSingleValue(mAccountXml, new ModificationProps());
		else
		{
			value = mAccountXml.getChildValue(key);
			if((key.equals("codecOrder") || key.equals("codecOrder3G")) && value.length()==0)
				value = SoftphoneApplication.sAppContext.allCodecs.get();
		}
		return value;
	}

	/**
	 * After closing, an empty or unregistered default account id (after a delete, for example) is
	 * replaced by the first enabled account; with none enabled it stays as it is.
	 */
	@Override
	public void finish() {
		super.finish();
		String defaultAccountId = Instance.Registration.getDefaultAccount();
		if (TextUtils.isEmpty(defaultAccountId) || Instance.Registration.findAccount(defaultAccountId) == null) {
			int enabledAccounts[] = Instance.Registration.getEnabledAccounts();
			if (enabledAccounts.length > 0) {
				String accountId = Instance.Registration.getAccountId(enabledAccounts[0]);
				Instance.Registration.setDefaultAccount(accountId);
			}
		}
	}

	@Override
	public String getName() {
		return "Account";
	}

	/**
	 * URL parameters are filled from the working account before the page opens.
	 */
	@Override
	protected void openWebPage(String url, boolean embedded) {
		url = AppContext.replaceUrlParameters(url, mAccountXml);
		super.openWebPage(url, embedded);
	}

	/**
	 * An element is editable only if the form's priority is at least the priority stored for its
	 * key. The incoming-mode priority comes from getIncomingCallsSingleValue filling
	 * accountPriority.
	 */
	@Override
	protected boolean shouldBeElementEnabled(FormElement data)	{
		if (!super.shouldBeElementEnabled(data)) {
			return false;
		}

		String key = data.getString("Key");
		ModificationProps formPriority = getFormPriority(data);
		ModificationProps accountPriority;
		// hack for incoming call mode
		if(TEMP_INCOMINGMODE.equals(key)) {
			accountPriority = new ModificationProps();
			Instance.Registration.getIncomingCallsSingleValue(mAccountXml, accountPriority);
		}
		else
			accountPriority = Instance.Registration.priorityForKey(mAccountXml, key);
		return formPriority.ge(accountPriority);
	}

	/**
	 * When Node names an account child, its "title" and "value" children are appended in order and
	 * each "neitherTitleNorValue" adds one pair. For example, children title A and value a give
	 * [["a"], ["A"]]: values at index 0, titles at index 1.
	 */
	@Override
	protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement data) {
		String node = data.getString("Node");
		if(node != null) {
			XML vat = mAccountXml.getChild(node);
			if(vat != null) {
				List<String> values = new ArrayList<String>();
				List<String> titles = new ArrayList<String>();
				for(XML child : vat.getChildren()) {
					if(child.getName().equals("title"))
						titles.add(child.getValue());
					else if (child.getName().equals("value"))
						values.add(child.getValue());
					else if(child.getName().equals("neitherTitleNorValue")) {
						titles.add(child.getChildValue("title"));
						values.add(child.getChildValue("value"));
					}
				}
				List<String[]> result = new ArrayList<String[]>();
				result.add(values.toArray(new String[values.size()]));
				result.add(titles.toArray(new String[titles.size()]));
				return result;
			}
		}

		return super.getPSMultiValueFieldSpecifierElementValuesAndTitles(data);
	}
	
	/**
	 * Push counts when the account's mode is "push", or "auto" while the app-wide mode is "push".
	 */
	public boolean isPushEnabled() {
		ModificationProps props = new ModificationProps();
		String incomingCallsMode = Instance.Registration.getIncomingCallsSingleValue(mAccountXml, props);
		return (incomingCallsMode.equals("push")) || (incomingCallsMode.equals("auto") &&
				SoftphoneApplication.sAppContext.incomingCallsMode.get().equals("push"));
	}

	/**
	 * A button tagged "delete" asks for confirmation; deleting happens in the dialog's OK handler.
	 */
	@Override
	protected void onButtonClicked(final FormButton button)	{
		String tag = button.getTag();
		if (tag != null && tag.equals("delete")) {
			removeDialog(DIALOG_DELETE);
			showDialog(DIALOG_DELETE);
		} else {
			super.onButtonClicked(button);
		}
	}
}

/*
 * Robolectric tests that drive the account settings screens through the Ui helper and check the
 * outcome in Instance.Registration. They cover adding, editing, deleting, reordering and disabling
 * accounts, the codec order, field locks and secure-call rules. Each test launches the app from a
 * provisioning file: either the shared one or a temporary copy with texts replaced by
 * Ui.provisioning. It then opens screens by tapping visible texts. After a form's OK, Ui.settle
 * must run before stored values are checked, because settle pops finished screens and resumes the
 * one below with their result.
 */
package cz.dorvezo.module.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {
	/**
	 * The path is relative to the working directory, so the tests expect to run from the project
	 * root; tests needing a variant build a temporary copy with Ui.provisioning instead.
	 */
	static final File PROVISIONING = new File("src/test/resources/provisioning.xml");

	/**
	 * Ui.field finds the control whose FormElementGuiBase key matches; if no control has that key
	 * it returns null and this throws NullPointerException.
	 */
	static void type(Activity form, String key, String text) {
		Ui.<EditText>field(form, key).setText(text);
	}

	@Test
	public void addAnAccountAndSeeItInTheList() throws Exception {
		Activity main = StartApp.launch(PROVISIONING);
		// With the default limit, settings show a single "SIP account" row (see
		// theCloudVariantHasOneAccountAtMost); raising the limit to 2 makes the "SIP accounts"
		// list appear.
		allowAccounts(main, "2");

		Activity list = Ui.tap(Ui.settings(main), "SIP accounts");
		Activity form = Ui.tap(list, "Add a new account");
		type(form, "username", "bob");
		type(form, "password", "pw");
		type(form, "host", "pbx.example");
		Ui.tap(form, "OK");
		// Pops the finished form and resumes the list with its result before the assertions read
		// the stored account.
		Ui.settle();

		// The provisioned cloud account is at index 0, so the account just added is at index 1.
		XML bob = Instance.Registration.getAccount(1);
		assertEquals("pbx.example", bob.getChildValue("host"));
		assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(bob.getAttribute("id")));
		assertNotNull(Ui.find(list.getWindow().getDecorView(), "bob"));
		// Tapping an account's row in the list makes it the default account.
		Ui.tap(list, "bob");
		assertEquals(bob.getAttribute("id"), Instance.Registration.getDefaultAccount());
		// in drag mode, an account dragged to the disabled ones is disabled
		list.findViewById(R.id.sip_account_button_drag_enable).performClick();
		// Ui.drag presses on the last child of the "demo" row, its handle, and releases over the
		// drop-zone text; the assertions show that this row is the account with id cloud.
		Ui.drag(list, "demo", "Drag here to disable");
		assertEquals("1", Instance.Registration.findAccount("cloud").getAttribute("disabled"));
		assertEquals(RegistrationState.NotRegistered, Instance.Registration.getRegistrationState("cloud"));
		// two accounts are the most
		assertNull(Ui.tap(list, "Add a new account"));
		// Ui.tap returned null because no screen started; an alert with the can_not_create_account
		// text appeared instead.
		assertEquals(list.getString(R.string.can_not_create_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void disabledAccountsMoveBehindTheEnabledOne() throws Exception {
		// Replacement pairs: the first pair disables cloud, and the second inserts account b
		// (disabled) and account c (enabled) before the closing accounts tag.
		Activity main = StartApp.launch(Ui.provisioning("<account id=\"cloud\">", "<account id=\"cloud\" disabled=\"1\">", "</accounts>",
			"<account id=\"b\" disabled=\"1\"><title>b</title><username>bob</username></account>"
			+ "<account id=\"c\"><title>c</title><username>carol</username></account></accounts>"));
		allowAccounts(main, "3");

		// Opening the settings reorders the accounts: c, the only enabled one, comes first, and
		// the disabled ones follow in provisioned order, cloud then b.
		Ui.tap(Ui.settings(main), "SIP accounts");
		assertEquals("c", Instance.Registration.getAccount(0).getAttribute("id"));
		assertEquals("cloud", Instance.Registration.getAccount(1).getAttribute("id"));
		assertEquals("b", Instance.Registration.getAccount(2).getAttribute("id"));
	}

	@Test
	public void editTheAccount() throws Exception {
		Activity settings = Ui.settings(StartApp.launch(PROVISIONING));
		Activity form = Ui.tap(settings, "SIP account");
		type(form, "host", "sip2.example");
		Ui.tap(form, "OK");
		Ui.settle();

		assertEquals("sip2.example", Instance.Registration.findAccount("cloud").getChildValue("host"));
		assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("cloud"));
		// Reopening the form from settings shows the stored host, not just the text typed into the
		// old form.
		assertEquals("sip2.example", Ui.<EditText>field(Ui.tap(settings, "SIP account"), "host").getText().toString());
	}

	@Test
	public void changeTheCodecOrder() throws Exception {
		Activity form = Ui.tap(Ui.settings(StartApp.launch(PROVISIONING)), "SIP account");
		Activity codecs = Ui.tap(form, "Codecs");
		// The codecs screen is closed and settled first, so the account form is in front again
		// before its own OK is tapped.
		Ui.drag(codecs, "G.711 A-law", "G.722");
		Ui.tap(codecs, "OK");
		Ui.settle();
		Ui.tap(form, "OK");
		Ui.settle();
		// G.729a is locked without its add-on
		assertEquals("8,9,0,3", Instance.Registration.findAccount("cloud").getChildValue("codecOrder"));
	}

	@Test
	public void deleteTheAccount() throws Exception {
		Activity settings = Ui.settings(StartApp.launch(PROVISIONING));
		// Delete asks for confirmation, and Ui.press taps the positive button of the latest alert
		// dialog.
		Ui.tap(Ui.tap(settings, "SIP account"), "Delete account");
		Ui.press(DialogInterface.BUTTON_POSITIVE);
		Ui.settle();

		assertEquals(0, Instance.Registration.getAccountCount());
		assertEquals(RegistrationState.None, Instance.Registration.getRegistrationState("cloud"));
		// With no account left, the same settings row opens the form tagged for a new account
		// instead of an existing id.
		assertEquals("newaccount", Ui.tap(settings, "SIP account").getIntent().getStringExtra("INTENT_EXTRA_PLIST_TAG"));
	}

	// a new account (the account defaults with the template applied) is checked by the template's rules
	@Test
	public void aNewAccountNeedsAUserNameAndADomain() throws Exception {
		// Renaming the accounts element leaves no account, so the activity that launch returns is
		// the new-account form itself.
		Activity form = StartApp.launch(Ui.provisioning("<accounts>", "<none>", "</accounts>", "</none>"));
		type(form, "password", "pw");
		Ui.tap(form, "OK");
		// The username is checked first, and its error shows both as a toast and on the field.
		assertEquals(form.getString(R.string.invalid_username), ShadowToast.getTextOfLatestToast());
		assertEquals(form.getString(R.string.invalid_username), Ui.<EditText>field(form, "username").getError().toString());
		type(form, "username", "bob");
		Ui.tap(form, "OK");
		// Once a username is set, the domain check fails next; the form stays open and nothing is
		// stored.
		assertEquals(form.getString(R.string.invalid_domain), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(0, Instance.Registration.getAccountCount());
	}

	@Test
	public void aProvisionedPriorityLocksTheField() throws Exception {
		// Giving only the host element a priority locks that field, while the username field,
		// without a priority, stays editable.
		Activity form = Ui.tap(Ui.settings(StartApp.launch(Ui.provisioning("<host>", "<host priority=\"5\">"))), "SIP account");
		assertFalse(Ui.field(form, "host").isEnabled());
		assertTrue(Ui.field(form, "username").isEnabled());
	}

	@Test
	public void theCloudVariantHasOneAccountAtMost() throws Exception {
		Activity settings = Ui.settings(StartApp.launch(PROVISIONING));
		// With the default one-account limit, settings have no list; the single row opens the
		// cloud account directly.
		assertNull(Ui.find(settings.getWindow().getDecorView(), "SIP accounts"));
		assertEquals("cloud", Ui.tap(settings, "SIP account").getIntent().getStringExtra("INTENT_EXTRA_ID"));
	}

	@Test
	public void secureCallsNeedTlsAndTheZrtpAddOn() throws Exception {
		// The ZRTP control is disabled here; choosing Required for SDES raises the sdes_error
		// alert, and the choice falls back to Off.
		Activity secure = Ui.tap(Ui.tap(Ui.settings(StartApp.launch(PROVISIONING)), "SIP account"), "Secure calls");
		assertFalse(Ui.field(secure, "zrtpOutgoing").isEnabled());
		Ui.choose(secure, "sdesOutgoing", "Required");
		assertEquals(secure.getString(R.string.sdes_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Off", Ui.<TextView>field(secure, "sdesOutgoing").getText().toString());
	}

	// the app's preference dialog (*#7733539#) raises the most accounts allowed
	private static void allowAccounts(Activity main, String count) {
		// The dialed code opens the dialog, which ShadowDialog then returns as the latest dialog;
		// set applies the typed key and value.
		Ui.dial(main, "*#7733539#");
		Dialog prefs = ShadowDialog.getLatestDialog();
		((EditText) prefs.findViewById(R.id.key)).setText("maxAccounts");
		((EditText) prefs.findViewById(R.id.value)).setText(count);
		prefs.findViewById(R.id.set).performClick();
		prefs.dismiss();
	}
}

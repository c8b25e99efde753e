/*
 * Shows a dialog for reading and writing one preference by typed key, either in the global
 * preferences when no account id is given or in a clone of one account's settings. The get button
 * fills the value field from the chosen store, and the set button writes the field back. Nothing
 * is persisted per click: onStop flushes global settings or saves the edited account clone.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.util.KeyValueConvertor;

public class PrefKeyDialog extends Dialog implements View.OnClickListener {
	private final XML mAccount;

	public PrefKeyDialog(final Context context, final String accountId) {
		super(context);

		// A null id selects global preferences; otherwise edits go to a clone of the found
		// account, so they reach the registration only through saveAccount in onStop.
		if (accountId == null)
			mAccount = null;
		else
			mAccount = Instance.Registration.findAccount(accountId).clone();

		setContentView(R.layout.prefkey_dialog);
		setCancelable(true);
		findViewById(R.id.get).setOnClickListener(this);
		findViewById(R.id.set).setOnClickListener(this);

		mKey = (EditText)findViewById(R.id.key);
		mValue = (EditText)findViewById(R.id.value);

		if (accountId == null)
			setTitle(R.string.prefkey);
		else
			setTitle(String.format(context.getString(R.string.prefkey_account), accountId));
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		final String key = mKey.getText().toString();

		if (id == R.id.get) {
			if (mAccount == null) {
				// An absent key clears the value field instead of reading it through a Key.
				if (!Instance.preferences.keyExists(key))
					mValue.setText(null);
				else
					mValue.setText(Instance.preferences.new Key<Object>(key).get().toString());
			} else {
				mValue.setText(mAccount.getChildValue(key));
			}
		} else if (id == R.id.set) {
			final String value = mValue.getText().toString();

			if (mAccount == null) {
				final Preferences.Key<Object> k = Instance.preferences.new Key<Object>(key);

				// If the text cannot be converted and saved, the field is reset to the stored
				// value, so it shows what is actually kept.
				try {
					new KeyValueConvertor(k).save(value);
				} catch (Throwable t) {
					t.printStackTrace();
					mValue.setText(k.get().toString());
				}
			} else
				mAccount.setChildValue(key, value);
		}
	}

	@Override
	protected void onStop() {
		// Persisting once here writes every edit made while the dialog was open.
		if (mAccount == null)
			Instance.Settings.flushChanges();
		else
			Instance.Registration.saveAccount(mAccount);

		super.onStop();
	}

	private final EditText mKey;
	private final EditText mValue;
}

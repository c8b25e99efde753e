/*
 * Edits call forwarding settings: whether forwarding is on, the target number and the ad hoc
 * forwarding button flag. onCreate loads the three values from the app context into the layout. A
 * checkbox listener and a text watcher then re-run updateControlls, so visibility follows each
 * edit. saveAndClose writes the values back, flushes them, then hands over to the base class.
 */
package cz.dorvezo.module.settings.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;

public class ForwardingActivity extends SettingsBaseActivity {

	/**
	 * When forwarding is enabled, the number field is shown and the button option appears only
	 * while the number is empty. When it is disabled, the number field is hidden and the button
	 * option is always shown.
	 */
	private void updateControlls() {
		final CheckBox forwardingEnabled = (CheckBox) findViewById(R.id.forwarding_enabled);
        final View forwardingButtonLayout = findViewById(R.id.forwarding_button_layout);
        final View forwardToLayout = findViewById(R.id.forwarding_forward_to_layout);

        final boolean forwarding = forwardingEnabled.isChecked();
        if (forwarding) {
            final TextView forwardTo = (TextView) findViewById(R.id.forwarding_forward_to);
            final boolean empty = forwardTo.getText().toString().length() == 0;
            forwardToLayout.setVisibility(View.VISIBLE);
            forwardingButtonLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        } else {
            forwardToLayout.setVisibility(View.GONE);
            forwardingButtonLayout.setVisibility(View.VISIBLE);
        }
	}

	@Override
	protected View createMainView() {
		// The layout is inflated without a parent; the base class receives it through this
		// override.
		return getLayoutInflater().inflate(R.layout.forwarding, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCheckBox(R.id.forwarding_enabled, SoftphoneApplication.sAppContext.forwardingEnabled.get());
		setTextViewString(R.id.forwarding_forward_to, SoftphoneApplication.sAppContext.forwardingNumber.get());
		setCheckBox(R.id.forwarding_button, SoftphoneApplication.sAppContext.forwardingAdhoc.get());

		final CheckBox forwardingEnabled = (CheckBox) findViewById(R.id.forwarding_enabled);
        forwardingEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                updateControlls();
            }
        });
        
        final TextView forwardTo = (TextView) findViewById(R.id.forwarding_forward_to);
        forwardTo.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                updateControlls();
            }
        });

        // Runs once after loading so the initial visibility matches the stored values before any
        // edit.
        updateControlls();
	}

	@Override
	protected void saveAndClose() {
	    SoftphoneApplication.sAppContext.forwardingEnabled.set(getCheckBoxBoolean(R.id.forwarding_enabled));
	    SoftphoneApplication.sAppContext.forwardingNumber.set(getEditTextString(R.id.forwarding_forward_to));
	    SoftphoneApplication.sAppContext.forwardingAdhoc.set(getCheckBoxBoolean(R.id.forwarding_button));
	    // Flushes after all three writes so the settings are committed together.
	    Instance.Settings.flushChanges();
	    super.saveAndClose();
	}

	@Override
	public String getName() {
		return "Forwarding";
	}
}

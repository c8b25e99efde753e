package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.FormElement;

/**
 * SecurityFormActivity - security preferences screen;
 * the priority list offers all TLS cipher suites
 */
public class SecurityFormActivity extends PreferencesFormActivity {

    @Override
    protected String[] getPriorityListValues(FormElement params) {
        return Instance.preferences.getAllTlsCipherSuites();
    }

    @Override
    protected String[] getPriorityListTitles(FormElement params) {
        return Instance.preferences.getAllTlsCipherSuites();
    }

}

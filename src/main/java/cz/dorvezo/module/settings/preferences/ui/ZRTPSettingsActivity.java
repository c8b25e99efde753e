/*
 * Preferences form that adds a confirmation step before the ZRTP cache is cleared. A form button
 * tagged resetZrtpCache opens the confirmation dialog, and the dialog's clear button calls
 * clearCache on the ZRTP security instance. Every other button and dialog id is passed to the
 * parent form.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.util.Util;

public class ZRTPSettingsActivity extends PreferencesFormActivity {

    private static final int DIALOG_CLEAR_CACHE = 1000;


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CLEAR_CACHE:
                dialog = Util.createAlertDialog(this, R.string.clear_zrtp_cache, R.string.are_you_sure, R.string.cancel, null,
                        R.string.clear, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only when the clear button is pressed; the cancel button has no
                        // listener and just closes the dialog.
                        Instance.Security.ZRTP.clearCache();
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
        
    }
      
    
    @Override
    protected void onButtonClicked(FormButton button) {
        // equals is called on the tag itself, so each button reaching this method needs a non-null
        // tag.
        if (button.getTag().equals("resetZrtpCache")) {
            showDialog(DIALOG_CLEAR_CACHE);
        } else {
            super.onButtonClicked(button);
        }
    }

}

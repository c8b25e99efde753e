/*
 * Supplies the system's audio codecs to the shared codec priority list form, and locks the G.729a
 * entry unless the G729 addon is enabled.
 */
package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.CodecInfo;

public class AudioCodecPriorityListFormActivity extends CodecsPriorityListFormActivity {

    @Override
    protected CodecInfo[] getCodecs() {
        return Instance.System.getAudioCodecs();
    }

    @Override
    public boolean isItemLocked(String value) {
        // Example: "G.729a" with the addon off is locked; with the addon on, or for any other
        // value, the item stays unlocked.
        if (value.equals("G.729a") && !Instance.Settings.isAddonEnabled(Addon.G729))
            return true;
        return false;
    }

}

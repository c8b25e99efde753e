/*
 * Feeds the system's video codecs into the shared codec priority list form.
 */
package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CodecInfo;

public class VideoCodecPriorityListFormActivity extends CodecsPriorityListFormActivity {

    @Override
    protected CodecInfo[] getCodecs() {
        return Instance.System.getVideoCodecs();
    }

}

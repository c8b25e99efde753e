/*
 * Turns the codec array from getCodecs into two parallel arrays for a priority list: payload
 * numbers are the stored values and display names are the shown titles, matched index for index.
 */
package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.module.settings.account.data.FormElement;

public abstract class CodecsPriorityListFormActivity extends AccountFormActivity {

    abstract protected CodecInfo[] getCodecs();

    protected String[] getPriorityListValues(FormElement params) {
        // getCodecs is called again in each method, so values and titles line up only if both
        // calls return the same order. An empty array gives an empty list.
        CodecInfo[] codecs = getCodecs();
        String[] ret = new String[codecs.length];
        for (int i = 0; i < codecs.length; i++)
            ret[i] = codecs[i].payloadNumber;
        return ret;
    }

    protected String[] getPriorityListTitles(FormElement params) {
        CodecInfo[] codecs = getCodecs();
        String[] ret = new String[codecs.length];
        for (int i = 0; i < codecs.length; i++)
            ret[i] = codecs[i].displayName;
        return ret;
    }
}

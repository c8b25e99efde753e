/*
 * Overrides the default EULA policy. The EULA is shown whenever the shared eulaAgreed flag is
 * false, with no URL check, and its intent opens EulaPushActivity with no data URI attached.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.components.EulaPushActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

public class PushEulaManagement extends DefaultEulaManagement {

    @Override
    public boolean showEula() {
        return !SoftphoneApplication.sAppContext.eulaAgreed.get();
    }

    @Override
    public Intent getEulaActivityIntent(Context context) {
        Intent startEulaIntent = new Intent();
        startEulaIntent.setClass(context, EulaPushActivity.class);
        return startEulaIntent;
    }
}

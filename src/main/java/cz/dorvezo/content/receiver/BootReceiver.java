/*
 * On any broadcast it receives, it starts the softphone application if the stored rebootStart
 * preference is true. If that preference has never been stored, the default comes from a
 * defaultRebootStart field on an optional settings class, found by reflection. If that class or
 * field can't be read, the default is false.
 */
package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.dorvezo.softphone.SoftphoneApplication;

public final class BootReceiver extends BroadcastReceiver {
    public static final String BOOT_RECEIVER_PREFERENCES = "BOOT_RECEIVER_PREFERENCES";
    public static final String REBOOT_START = "rebootStart"; // on Reboot start application
    public static final String TOP_BAR_NOTIFY = "rebootNotify"; // display sip icon in top

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(BOOT_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
        boolean defVal = false;
        try {
            // Any failure here, such as a missing class or field, is swallowed and leaves defVal
            // at false.
            Class<?> clazz = Class.forName("cz.dorvezo.softphone.settings.WhitelableSpecificSettings");
            defVal = clazz.getField("defaultRebootStart").getBoolean(null);
        } catch (Exception e) {
            //No default needed
        }
        // SoftphoneApplication.start is passed null here.
        if (prefs.getBoolean(REBOOT_START, defVal))
            SoftphoneApplication.start(null);
    }

}

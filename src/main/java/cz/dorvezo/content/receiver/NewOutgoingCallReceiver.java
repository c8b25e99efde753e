/*
 * Decides whether a native outgoing call is redirected into a SIP call, based on the stored
 * catchNewNativeOutgoingCall preference. "ask" opens NewOutgoingCallDialog and "always" opens
 * MainTabActivity. In both cases the result data is cleared, so the native call is not placed. Any
 * other value, including the fallback "never", lets the call proceed. The fallback can come from
 * an optional settings class found by reflection. doNotCatchNextTime lets a single call go through
 * uncaught if it is placed within five seconds.
 */
package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cz.dorvezo.content.receiver.ui.NewOutgoingCallDialog;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import java.util.Calendar;

public class NewOutgoingCallReceiver extends BroadcastReceiver {
    public static final String CATCH_NEW_NATIVE_OUTGOING_CALL = "catchNewNativeOutgoingCall";

    public static final String NEW_OUTGOING_CALL_RECEIVER_PREFERENCES = "NEW_OUTGOING_CALL_RECEIVER_PREFERENCES";

    /**
     * The timestamp from doNotCatchNextTime, or null when no suppression is pending. The next
     * broadcast that carries a number consumes it.
     */
    private static Calendar doNotCatchTime = null;

    /**
     * Native outgoing calls placed within five seconds after this call
     * are not caught.
     */
    public static void doNotCatchNextTime() {
        doNotCatchTime = Calendar.getInstance();
        Log.d("NewOutGoingCallReciever", "doNotCatchTime newinstance");
    }

    public static void setCatchNewNativeOutgoingCall(String value) {
        SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(
                NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(NewOutgoingCallReceiver.CATCH_NEW_NATIVE_OUTGOING_CALL, value);
        // commit writes synchronously, so the next broadcast sees the new value.
        e.commit();
    }

    /** Starts the given activity with a sip: call intent for the number. **/
    public static void sipCall(Context context, String number, Class<?> clazz) {
        Intent startIntent = new Intent();
        // The new-task flag is needed because the context may be a receiver's rather than an
        // activity's.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.setClass(context, clazz);
        startIntent.setAction(Intent.ACTION_CALL);
        // The number is appended to the sip: scheme unencoded.
        startIntent.setData(Uri.parse("sip:" + number));
        context.startActivity(startIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        String number = extras.getString(Intent.EXTRA_PHONE_NUMBER);

        if (number != null) {
            // skip calls placed shortly after doNotCatchNextTime()
            if (doNotCatchTime != null) {
                long now = Calendar.getInstance().getTimeInMillis();
                long doNotCatch = doNotCatchTime.getTimeInMillis();
                // The timestamp is cleared before the check, so it affects at most one call. For
                // example, with the call at t+3s it is skipped; at t+7s it is caught as usual, and
                // the suppression is used up either way.
                doNotCatchTime = null;
                if (now < doNotCatch + 1000 * 5) {
                    return;
                }
            }
            String defVal = "never";
            try {

                Class<?> clazz = Class.forName("cz.dorvezo.softphone.settings.WhitelableSpecificSettings");
                // If the class or field is missing, the default stays "never".
                defVal = (String) clazz.getField("defaultCatchNewNativeOutgoingCall").get(null);
            } catch (Exception e) {
                //No default needed
            }

            String value = context.getSharedPreferences(NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE)
                            .getString(CATCH_NEW_NATIVE_OUTGOING_CALL, defVal);
            if (value.equals("ask")) {
                Util.cancelTerminate();
                // Clearing the result data of the ordered outgoing-call broadcast keeps the native
                // dialer from placing the call.
                setResultData(null);

                // Launch sip call acitivity
                sipCall(context, number, NewOutgoingCallDialog.class);
            } else if (value.equals("always")) {

                Util.cancelTerminate();
                setResultData(null);

                // Launch sip call acitivity
                sipCall(context, number, MainTabActivity.class);
            }
        }
    }

    public static void resetDefaults() {
        SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(
                NEW_OUTGOING_CALL_RECEIVER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // With every key removed, later reads fall back to the reflected default or to "never".
        e.clear();
        e.commit();
    }
}

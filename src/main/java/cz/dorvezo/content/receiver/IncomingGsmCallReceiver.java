/*
 * Handles phone-state broadcasts while the softphone is running. When a GSM call goes off-hook, or
 * starts ringing if gsmInterruptionEvent is "ringing", it interrupts SIP calls according to
 * gsmCallInterruptionBehavior: "hold", "music" or a spoken "message". When the phone returns to
 * idle, it clears the interruption flag and stops any simulated microphone. The static flag
 * sAllCallsStopped is shared by the handlers, so repeated off-hook broadcasts interrupt only once
 * per GSM call. The static helpers query TelephonyManager directly.
 */
package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class IncomingGsmCallReceiver extends BroadcastReceiver {

    public static final Log.Tag TAG = new Log.Tag(IncomingGsmCallReceiver.class);
    /**
     * The flag is true from an interruption until the next idle broadcast.
     */
    protected static boolean sAllCallsStopped = false;

    private static void makeSipCallPossible() {
        sAllCallsStopped = false;
        if (Instance.Calls.isSimulatedMicrophone()) Instance.Calls.stopSimulatedMicrophone();
    }

    private static void setAllSipCallsToOnHold() {
        // The flag is set before the behavior is checked, so an unrecognized behavior value still
        // counts as interrupted but does nothing else.
        sAllCallsStopped = true;

        String behavior = SoftphoneApplication.sAppContext.gsmCallInterruptionBehavior.get();
        if (behavior.equals("hold")) {

            Instance.Calls.setActiveGroup("");

        } else if (behavior.equals("music")) {

            Instance.Calls.startSimulatedMicrophone(Settings.simulatedMusicResource, Instance.Ringtones.Format.CoreAudio);

        } else if (behavior.equals("message")) {

            try {
                InputStream stream;
                String currentPath = SoftphoneApplication.sAppContext.gsmInterruptionMessage.get();
                // An empty or null path plays the bundled message resource. Any other path is read
                // as a file the user chose.
                if (TextUtils.isEmpty(currentPath)) {
                    stream = AndroidUtil.getRawResource(Settings.simulatedMicrophoneResource);
                } else {
                    stream = new BufferedInputStream(new FileInputStream(currentPath));
                }
                Instance.Calls.startSimulatedMicrophone(stream, Instance.Ringtones.Format.WaveformAudio, false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the configured message file can't be opened, the bundled message is played
                // instead.
                Instance.Calls.startSimulatedMicrophone(AndroidUtil.getRawResource(Settings.simulatedMicrophoneResource), Instance.Ringtones.Format.WaveformAudio, false);
            }

        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // While the app isn't running, broadcasts are dropped and the flag stays unchanged.
        if (!SoftphoneApplication.running()) return;
        String mAction = intent.getAction();
        if (mAction != null && mAction.equals("android.intent.action.PHONE_STATE")) {
            int gsmCallState = getGsmCallState();
            // When configured, a ringing GSM call already interrupts SIP calls
            if (gsmCallState == TelephonyManager.CALL_STATE_RINGING && SoftphoneApplication.sAppContext.gsmInterruptionEvent.get().equals("ringing")) {
                gsmCallState = TelephonyManager.CALL_STATE_OFFHOOK;
            }

            // A ringing state that isn't promoted above falls through both branches and does
            // nothing.
            if (gsmCallState == TelephonyManager.CALL_STATE_IDLE) {
                makeSipCallPossible();
                Log.debug(TAG, "GSM call ended");
            } else if (gsmCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                // Later off-hook broadcasts during the same GSM call are ignored.
                if (sAllCallsStopped) return;
                setAllSipCallsToOnHold();
                Log.debug(TAG, "GSM call detected");

            }

        }
    }


    /** return true, if a GSM call is ringing or in progress */
    public static boolean isGsmCall() {
        try {
            TelephonyManager tm = (TelephonyManager) SoftphoneApplication.sInstance
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Returns true for both ringing and off-hook. Any exception, including one from a null
            // service, yields false.
            if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                return true;
        } catch (Exception e) {
            /* nothing */
        }
        return false;
    }

    /** return the current telephony call state */
    private static int getGsmCallState() {
        // Unlike isGsmCall, this has no catch, so any failure propagates into onReceive.
        TelephonyManager tm = (TelephonyManager) SoftphoneApplication.sInstance
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState();
    }

    /** return the line 1 number, or null if it cannot be read */
    public static String getGsmCallId() {
        try {
            TelephonyManager tm = (TelephonyManager) SoftphoneApplication.sInstance
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getLine1Number();

        } catch (Exception e) {
            /* nothing */
        }
        return null;
    }
}

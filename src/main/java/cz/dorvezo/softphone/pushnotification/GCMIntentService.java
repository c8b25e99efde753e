/*
 * Handles GCM events for the configured sender ID. A new registration ID is stored in the
 * application context and passed to the library. Errors are only logged. Incoming pushes either go
 * to SoftphoneApplication.handlePush or become a notification. Work on library and application
 * state is posted to AndroidUtil.handler, not run on the service's worker thread, and is skipped
 * entirely while Instance.library is null.
 */
package cz.dorvezo.softphone.pushnotification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.NotificationBuilder;
import cz.dorvezo.util.Translator;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService() {
		super(Settings.GCM_SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, final String registrationId) {
		if (Instance.library != null) {
			// The token, the success flag and the library registration are all updated in one
			// posted task on the handler's thread.
			AndroidUtil.handler.post(new Runnable() {
				@Override
				public void run() {
					Instance.Log.log("GCM: got registered");
					SoftphoneApplication.sAppContext.pushToken.set(registrationId);
					SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered = true;
					Instance.Push.setRegistrationId(registrationId);
				}
			});
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("Softphone","Received push");
		String alert= intent.getStringExtra("alert");
		String notification = intent.getStringExtra("notification");
        // A push with neither extra is a data push and goes to SoftphoneApplication.handlePush
        // with all extras.
        if(alert==null && notification==null){
            SoftphoneApplication.handlePush(context, intent.getExtras());
        }
        else {
            // With alert "x", the text is resource "x" and the subtext resource "x_sub", both
            // translated; without alert, the notification text is shown as is with no subtext.
            String messageToDisplay = alert == null ? notification : Translator.translate("resource:"+alert);
            String subMessageToDisplay = alert == null ? null : Translator.translate("resource:" + alert + "_sub");

            Bundle bundle = intent.getExtras();
            if(alert!=null){
                // Each string extra fills its %key% placeholder, so key "n" with value "5" turns
                // "Missed %n%" into "Missed 5"; extras that are not strings give null here and are
                // skipped.
                for(String key : bundle.keySet()){
                    String val=bundle.getString(key);
                    if(val == null) {
                        continue;
                    }
                    messageToDisplay=messageToDisplay.replace("%"+key+"%", val);
                    subMessageToDisplay=subMessageToDisplay.replace("%"+key+"%", val);
                    // For key c in any case, the part before '@' is matched to a history record,
                    // so "1234@host" becomes "1234", and %matched_c% gets the record title if it
                    // has one, otherwise that number.
                    if(key.equalsIgnoreCase("c")){
                        int atPos=val.indexOf('@');
                        if(atPos!=-1){
                            val=val.substring(0,atPos);
                        }
                        Call.History.Record rec= Call.History.Record.createFromNumberSimple(val);
                        if (!TextUtils.isEmpty(rec.title)) {
                            val = rec.title;
                        }
                        messageToDisplay=messageToDisplay.replace("%matched_c%", val);
                        subMessageToDisplay=subMessageToDisplay.replace("%matched_c%", val);
                    }

                }
            }
            new NotificationBuilder(TAG)
                    .setPriority(alert != null ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                    .setSubText(subMessageToDisplay)
                    .setText(messageToDisplay)
                    .show();
        }
	}

	@Override
	protected void onError(Context context, final String message) {
		if (Instance.library != null) {
			AndroidUtil.handler.post(new Runnable() {
				@Override
				public void run() {
					Instance.Log.log("GCM IntentService error. Reason: " + message);
				}
			});
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, final String message) {
		// The message is logged only when the library exists, but the result always comes from the
		// base class.
		if (Instance.library != null) {
			AndroidUtil.handler.post(new Runnable() {
				@Override
				public void run() {
					Instance.Log.log("GCM: IntentService recoverable error. Reason: " + message);
				}
			});
		}
		return super.onRecoverableError(context, message);
	}
}

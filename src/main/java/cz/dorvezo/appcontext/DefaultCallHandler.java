/*
 * Supplies the default CallHandler behaviour. gvCall places a voice-only call and then opens
 * DialogActivity, and dial forwards to SoftphoneApplication.dial. sipCallWithMedia runs three
 * checks in order before it starts the call activity, and a failed check shows a dialog and stops.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cz.dorvezo.data.call.Action;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.dial.ui.DialogActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

public class DefaultCallHandler implements CallHandler {

	@Override
	public void gvCall(Call.History.Record entry, String accountId) {
		Instance.Calls.call(accountId, entry, Call.DesiredMedia.voiceOnly());
		Intent i = new Intent(SoftphoneApplication.sInstance, DialogActivity.class);
		i.putExtra("dialog", 2);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SoftphoneApplication.sInstance.startActivity(i);
	}

	@Override
	public void dial(Context context, Call.History.Record recipient, Action action,
		String arg) {
		SoftphoneApplication.sInstance.dial(context, recipient, action, arg);
	}

	@Override
	public void sipCallWithMedia(Context context, Call.History.Record entry, String accountId,
		Call.DesiredMedia desiredMediaOverride) {
		ConnectivityManager connManager = (ConnectivityManager) SoftphoneApplication.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which is handled the same way as a
		// disconnected one.
		if (networkInfo == null || networkInfo.getState()!=NetworkInfo.State.CONNECTED) {
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_FAILED_NETWORK);
		} else {
			// With networkUse set to "on", only Wi-Fi is accepted, so a call over mobile data is
			// refused; on Wi-Fi the setting is not consulted.
			if (networkInfo.getType()
				!= ConnectivityManager.TYPE_WIFI
				&& Instance.preferences.networkUse.get().equals(
					"on")) { // not on wifi while network use is restricted
				Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_FAILED_NETWORK);
			} else {
				// Refuse the call once the number of active calls reaches the allowed maximum
				int callsMax = Util.getMaxAllowedCalls();
				int callsActive = Instance.Calls.getNonTerminalCallCount();
				// A maximum of zero or less means no limit. With a maximum of 2, a call is refused
				// when 2 calls are active and goes ahead when 1 is active.
				if (callsMax > 0 && callsMax <= callsActive) {
					Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_MAX_COUNT);
				} else {
					Intent i = new Intent(SoftphoneApplication.sInstance, Settings.callActivity);
					i.setData(Uri.fromParts("tel", entry.callee.canonical(), null));
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("callEntry", entry);
					i.putExtra("callFromSoftphone", true);
					i.putExtra("accountId", accountId);

					// desiredMediaOverride must be non-null here, since both video flags are read
					// from it.
					i.putExtra("desiredMediaIncomingVideo", desiredMediaOverride.incomingVideoEnabled);
					i.putExtra("desiredMediaOutgoingVideo", desiredMediaOverride.outgoingVideoEnabled);
					// NEW_TASK is required when starting from the application context;
					// REORDER_TO_FRONT reuses a call activity that is already running.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SoftphoneApplication.sInstance.startActivity(i);
				}
			}
		}
	}
}

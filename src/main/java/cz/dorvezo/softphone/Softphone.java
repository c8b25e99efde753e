/*
 * Receives events from the libsoftphone engine as its Observer and turns them into app behaviour.
 * It forwards events to static listeners, rejects incoming calls that cannot be taken, posts
 * missed-call notifications, copies finished calls into the system call log and hands dial strings
 * to the cellular dialer. Listeners live in static fields set by the UI, one per kind, except
 * incoming-message listeners, which are kept in a list deduplicated by class. Network helpers
 * decide whether calls are possible, and registration states and labels are derived from them
 * before engine state is consulted. Each dispatcher copies its listener into a local before the
 * null check, so it calls the same reference it checked.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.NotificationBuilder;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Observer of softphone engine events, forwarding them to the registered listeners.
 */
public final class Softphone implements Observer
{
    /**
     * Single-method listener interfaces, one per event kind; most are held in one static field
     * below, which their setter replaces rather than adds to.
     */
    public interface VoicemailListener { public void onVoicemail(String accountId); }
    public interface BalanceListener { public void onBalance(String accountId); }
    public interface RegistrationListener {
        public void onRegistrationStateChanged(String accountId, XML account, RegistrationState state); }
    public interface IncomingCallListener { public void onIncomingCall(String accountId, String callId); }
    public interface AudioRouteListener { public void onAudioRouteChanged(AudioRoute route); }
    public interface CallRepositoryListener { public void onCallRepositoryChanged(int nonTerminalCallCount); }
    public interface CallStateListener { public void onCallStateChanged(String callId, Call.State state); }
    public interface CallTransferListener { public void onCallTransferChanged(String callId); }
    public interface CallHoldListener { public void onCallHoldChanged(String callId, Call.HoldStates hold); }
    public interface CallRateListener { public void onCallRate(String callId); }
    public interface IncomingMessageListener { public void onIncomingMessage(String accountId, long recordId); }
    public interface MessageStateListener { public void onMessageStateChanged(long recordId); }
    public interface MediaStatusListener { public void onMediaStatusChanged(String callId); }
    public interface NetworkStateListener { public void onNetworkStateChanged(Network currentNetworkType); }
    // monitoring changes in gsm availability
    public interface GsmStateListener { public void gsmAvailable(boolean existsAtLeastOnePhone); }

    private static final Log.Tag CALL = new Log.Tag("Call");

	/**
	 * True for any network type the engine reports other than NoneAvailable, whether Wi-Fi or not.
	 */
	public static boolean hasAnyNetwork()
    {
        return Instance.System.getCurrentNetworkType() != Network.NoneAvailable;
    }
	
    /**
     * Calls need a network, and when the networkUse preference equals "on" that network must be
     * Wi-Fi; with "on" set and only a mobile network this returns false, while any other
     * preference value accepts any available network.
     */
    public static boolean hasNetworkForCalls()
    {
    	boolean wifiOnly = Instance.preferences.networkUse.get().equals("on");
        Network n = Instance.System.getCurrentNetworkType();
        return n != Network.NoneAvailable && (n == Network.WiFi || !wifiOnly);
    }

    /**
     * Turns into text the string resource that the application context picks for this account and
     * state.
     */
    public static final CharSequence getRegistrationStateLabel(XML account, RegistrationState type)
    {
        return SoftphoneApplication.sInstance.getString(SoftphoneApplication.sAppContext.getRegistrationStateLabel(account, type));
    }
    
    /**
     * Chooses a label resource by checking, in order, network usability, absence of accounts, and
     * the push and incoming-disabled cases of NotRegistered, before falling back to the state's
     * own label.
     */
    public static final int getDefaultRegistrationStateLabel(XML account, RegistrationState type)
    {
        // Without a usable network, the network problem outranks any registration state: with some
        // network but Wi-Fi-only set, the label is no_wifi; with no network at all, it is no_net.
        if (!hasNetworkForCalls())
        {
            return
                hasAnyNetwork() 
                ? R.string.no_wifi
                : R.string.no_net;
        }
        
        if (type == RegistrationState.None)
            return R.string.no_accounts;
        
        // A NotRegistered account with push enabled gets the push-specific label, and one with
        // incoming calls disabled reads as idle; push is tested first, so an account with both
        // settings shows the push label.
        if (type == RegistrationState.NotRegistered)
        {
            if (Util.pushNotificationsEnabledForAccount(account))
                return R.string.registration_state_not_registered_push;
            
            if (Util.incomingDisabledForAccount(account))
                return R.string.idle;
        }

        // All remaining cases, including NotRegistered accounts with neither setting, use the
        // standard label for the state.
        return RegistrationState.getLabelRes(type);
    }

    /**
     * Reports None whenever the current network cannot carry calls, whatever the engine holds, so
     * listeners see the same state the labels are based on.
     */
    public static RegistrationState getRegistrationState(String account)
    {
        if (!hasNetworkForCalls())
            return RegistrationState.None;
        
        return Instance.Registration.getRegistrationState(account);
    }

    @Override
    public void onNetworkChangeDetected(Network currentNetworkType)
    {
        NetworkStateListener l = networkStateListener;
        if (l != null)
            l.onNetworkStateChanged(currentNetworkType);
        // Every network change retries GCM registration until the application has flagged it as
        // successful.
        if(!SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered)
        	SoftphoneApplication.registerGCM();
        
        // propagate the registration state of the default account manually
        String accountId = Instance.Registration.getDefaultAccount();
        if (accountId != null)
        {
            XML account = Instance.Registration.findAccount(accountId);
            // The state goes through getRegistrationState, so a lost network, or a non-Wi-Fi
            // network with Wi-Fi-only set, shows as None; the notification listener is told before
            // the registration listener.
            RegistrationState state = getRegistrationState(accountId);
            RegistrationListener l1 = notificationListener;
            if (l1 != null)
                l1.onRegistrationStateChanged(accountId, account, state);
            RegistrationListener l2 = registrationListener;
            if (l2 != null)
                l2.onRegistrationStateChanged(accountId, account, state);
        }
    }

    @Override
    public void onRegistrationStateChanged(String accountId)
    {
        // Events for accounts the engine cannot find are dropped without reaching any listener.
        XML account = Instance.Registration.findAccount(accountId);
        if (account == null)
            return;

        RegistrationState state = getRegistrationState(accountId);

        // Only the default account's changes reach listeners; both receive the same account and
        // state, the notification listener first.
        if (accountId.equals(Instance.Registration.getDefaultAccount()))
        {
            RegistrationListener l1 = notificationListener;
            if (l1 != null)
                l1.onRegistrationStateChanged(accountId, account, state);
            RegistrationListener l2 = registrationListener;
            if (l2 != null)
                l2.onRegistrationStateChanged(accountId, account, state);
        }
    }

    @Override
    public void onBalance(String accountId)
    {
        // Balance updates for any account other than the default one are ignored.
        BalanceListener l = balanceListener;
        if (l != null
        && accountId.equals(Instance.Registration.getDefaultAccount()))
            l.onBalance(accountId);
    }

    @Override
    public void onIncomingCall(String accountId, String callId)
    {
        // A cellular call in progress takes priority, so every incoming VoIP call is rejected
        // without any further checks.
        if (IncomingGsmCallReceiver.isGsmCall()) {
            Log.info(CALL,"GSM call in progress, rejecting incoming call");
            Instance.Calls.rejectIncomingCall(callId, false);
        } else {
            XML account = Instance.Registration.findAccount(accountId);
            // Rejects when the account has incoming calls disabled; if the account is missing,
            // this check is skipped and the limits below still apply.
            if (account != null)
                if (Util.incomingDisabledForAccount(account)) {
                    Log.info(CALL,"Incoming calls are disabled, rejecting incoming call");
                    Instance.Calls.rejectIncomingCall(callId, false);
                    return;
                }

            // A max of 0 means no limit; otherwise the call is rejected only when max < current,
            // so with max 2, three non-terminal calls are rejected while two pass.
            int max = Util.getMaxAllowedCalls();
            int current = Instance.Calls.getNonTerminalCallCount();

            IncomingCallListener l = incomingCallListener;
            // Without a listener nobody is told of the call, so it is rejected rather than left
            // unanswered; this check comes before the call limit.
            if (l == null) {
                Log.warning(CALL, "No incoming call listener, rejecting incoming call");
                Instance.Calls.rejectIncomingCall(callId, false);
            } else if (max != 0 && max < current) {
                Log.warning(CALL, "Too many (%d/%d) calls, rejecting incoming call", current, max);
                Instance.Calls.rejectIncomingCall(callId, false);
            } else
                l.onIncomingCall(accountId, callId);
        }
    }

    @Override
    public void onAudioRouteChanged(AudioRoute route)
    {
        AudioRouteListener l = audioRouteListener;
        if (l != null)
            l.onAudioRouteChanged(route);
    }

	/**
	 * Walks every call in every group and stops at the first one in Established state; returns
	 * false when there are no groups or no established call.
	 */
	public static boolean existEstablishedCall(){
		int gc = Instance.Calls.getGroupCount();
		for (int i = 0; i<gc; ++i){
			String group = Instance.Calls.getGroup(i);
			int cc = Instance.Calls.getGroupSize(group);
			for(int j = 0; j<cc; ++j){
				String callId = Instance.Calls.getCallFromGroup(group, j);
				if(Instance.Calls.getCallState(callId) == Call.State.Established)
					return true;
			}
		}
		return false;
	}

    @Override
    public void onCallStateChanged(String callId)
    {
        // The application is told of the new state before the call-state listener.
        Call.State state = Instance.Calls.getCallState(callId);
        
        SoftphoneApplication.sInstance.onCallStateChanged(state);

        CallStateListener l = callStateListener;
        if (l != null)
            l.onCallStateChanged(callId, state);

        // Rejected, missed, busy and terminated calls have a history record to publish; all of
        // them except Busy then fall through, with forwarded and answered-elsewhere calls, to
        // close the call.
        switch (state)
        {
        case IncomingRejected:
        case IncomingMissed:
        case Busy:
        case Terminated:
            Call.History.Record r = Instance.Calls.getHistoryRecord(callId);
            // Without a record there is nothing to notify or log, but the call is still closed
            // below.
            if (r != null)
            {
                if (state == Call.State.IncomingMissed)
                {
                    Context ctx = SoftphoneApplication.sInstance;
                    // Auto-cancel removes the notification when it is tapped; of the defaults,
                    // only the lights are requested, and the time shown is the record's date.
                    NotificationCompat.Builder missedCallNotification = new NotificationCompat.Builder(AndroidUtil.getApplicationContext());
                    missedCallNotification
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.ic_call_missed_notification)
                        .setWhen(r.date);

                    // Tapping opens the main tab activity with the record id under "id"; NEW_TASK
                    // lets it start from a non-activity context, and CLEAR_TOP brings an existing
                    // instance forward instead of stacking another.
                    Intent intent = new Intent(ctx, Settings.getMainTabActivity());
                    intent.putExtra("id", r.id);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // FLAG_ONE_SHOT lets this pending intent be sent only once.
                    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                    String accountId = Instance.Calls.getAccount(callId);
                    XML accXml = Instance.Registration.findAccount(accountId);
                    // Any exception while reading the account's title child leaves the prefix
                    // empty, so the text is just the result label instead of "title - label".
                    String accName = "";
                    try{
                    	accName = accXml.getChild("title").getValue()+" - ";
                    }
                    catch(Exception e){}
                    missedCallNotification
                        .setContentTitle(r.title)
                        .setContentText(accName+r.getResultLabel())
                        .setContentIntent(contentIntent);

                    // The fixed notification id makes each new missed call replace the previous
                    // missed-call notification instead of adding another.
                    SoftphoneApplication.sInstance.mNotificationManager.notify(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID, missedCallNotification.build());
                }

                // When the writeToNativeHistory setting is on, the record is mirrored into the
                // system call log as an already-seen entry (NEW = 0), with the callee's canonical
                // number.
                if (SoftphoneApplication.sAppContext.writeToNativeHistory.get())
                {
                    ContentValues values = new ContentValues();
                    values.put(CallLog.Calls.CACHED_NAME, r.title);
                    values.put(CallLog.Calls.DATE, r.date);
                    values.put(CallLog.Calls.DURATION, r.duration);
                    values.put(CallLog.Calls.NEW, 0);
                    values.put(CallLog.Calls.NUMBER, r.callee.canonical());

                    // Incoming calls map to MISSED or INCOMING by the history result, and outgoing
                    // calls to OUTGOING; any other direction leaves TYPE unset.
                    switch (r.direction)
                    {
                        case Incoming:
                            if (r.result == Call.History.Result.Missed)
                                values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                            else
                                values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                            break;

                        case Outgoing:
                            values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                            break;
                    }

                    ContentResolver contentResolver = SoftphoneApplication.sInstance.getContentResolver();
                    // Writing to the system call log requires the WRITE_CALL_LOG permission;
                    // without it the provider refuses the insert.
                    contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
                }
            }

            // Busy calls stop here and stay open; every other state from the group above falls
            // through to be closed.
            if (state == Call.State.Busy)
                break;

        case IncomingForwarded:
        case IncomingAnsweredElsewhere:
            // Forwarded and answered-elsewhere calls skip the history step and are only closed.
            Instance.Calls.close(callId);

            break;
        }
    }

    @Override
    public void onCallHoldStateChanged(String callId)
    {
        // Hold states are fetched from the engine only when a listener is set.
        CallHoldListener l = callHoldListener;
        if (l != null)
        {
            Call.HoldStates state = Instance.Calls.getHoldStates(callId);
            l.onCallHoldChanged(callId, state);
        }
    }

    @Override
    public void onCallRate(String callId)
    {
        CallRateListener l = callRateListener;
        if (l != null)
            l.onCallRate(callId);
    }

    @Override
    public void handleThrowable(Throwable t)
    {
        // Engine throwables are only printed as a stack trace; nothing is rethrown or shown to the
        // user.
        t.printStackTrace();
    }

    @Override
    public void onVoicemail(String accountId)
    {
        // Voicemail events go straight to the application, not through a listener.
        SoftphoneApplication.sInstance.onVoicemail(accountId);
    }

    @Override
    public void onTransferOffered(String callId)
    {
        // An offered transfer that no listener can handle is rejected at once.
        CallTransferListener l = callTransferListener;
        if (l != null)
            l.onCallTransferChanged(callId);
        else
            Instance.Calls.rejectOfferedTransfer(callId);
    }

    @Override
    public void onTransferResult(String callId, boolean success) { }

    @Override
    public void onCallRepositoryChanged()
    {
        // Once no non-terminal call remains, mute is cleared so the next call starts unmuted; the
        // listener then receives the same count.
        int callCount = Instance.Calls.getNonTerminalCallCount();

        if (callCount == 0)
            Instance.Audio.setMute(false);

        CallRepositoryListener l = callRepositoryListener;
        if (l != null)
            l.onCallRepositoryChanged(callCount);
    }

    /**
     * Each setter replaces the single listener of its kind, and passing null unregisters it, since
     * every dispatcher checks for null.
     */
    public static void setNotificationListener(RegistrationListener l) { notificationListener = l; }
    public static void setRegistrationListener(RegistrationListener l) { registrationListener = l; }
    public static void setBalanceListener(BalanceListener l) { balanceListener = l; }
    public static void setIncomingCallListener(IncomingCallListener l) { incomingCallListener = l; }
    public static void setAudioRouteListener(AudioRouteListener l) { audioRouteListener = l; }
    public static void setCallRepositoryListener(CallRepositoryListener l) { callRepositoryListener = l; }
    public static void setCallStateListener(CallStateListener l) { callStateListener = l; }
    public static void setCallTransferListener(CallTransferListener l) { callTransferListener = l; }
    public static void setCallHoldListener(CallHoldListener l) { callHoldListener = l; }
    public static void setCallRateListener(CallRateListener l) { callRateListener = l; }

    public static void setIncomingMessageListener(IncomingMessageListener l) {
        // Deduplicates by runtime class, not by identity: a second instance of an
        // already-registered class is ignored, so the first instance stays registered.
        Boolean answer = true;
        for (IncomingMessageListener itera : sIncomingMessageListeners){
            if (itera.getClass().toString().equals(l.getClass().toString())){
                answer = false;
            }
        }
        if (answer){
            sIncomingMessageListeners.add(l);
        }
    }

    /**
     * Removes the first listener whose class matches that of l, which need not be the same object;
     * nothing happens when none matches.
     */
    public static void removeIncomingMessageLister(IncomingMessageListener l){
        for (int i = 0; i<sIncomingMessageListeners.size();i++){
            IncomingMessageListener itera = sIncomingMessageListeners.get(i);
            if (itera.getClass().toString().equals(l.getClass().toString())){
                sIncomingMessageListeners.remove(i);
                break;
            }
        }
    }

    public static void setMessageStateListener(MessageStateListener l) { messageStateListener = l; }
    public static void setMediaStatusListener(MediaStatusListener l) { mediaStatusListener = l; }
    public static void setNetworkStateListener(NetworkStateListener l) { networkStateListener = l; }

    /**
     * The inverse of hasNetworkForCalls, under the same Wi-Fi-only rule.
     */
    public static boolean callsDisabled()
    {
        return !hasNetworkForCalls();
    }

    /**
     * Static, so these listeners are shared by every Softphone instance and outlive any one of
     * them; the UI sets them and the dispatchers above read them.
     */
    private static RegistrationListener notificationListener;
    private static RegistrationListener registrationListener;
    private static BalanceListener balanceListener;
    private static IncomingCallListener incomingCallListener;
    private static AudioRouteListener audioRouteListener;
    private static CallRepositoryListener callRepositoryListener;
    private static CallStateListener callStateListener;
    private static CallTransferListener callTransferListener;
    private static CallHoldListener callHoldListener;
    private static CallRateListener callRateListener;
    /**
     * The only list-valued listener: every member receives each incoming message, in the order it
     * was added.
     */
    private static List<IncomingMessageListener> sIncomingMessageListeners = new ArrayList<>();
    private static MessageStateListener messageStateListener;
    private static MediaStatusListener mediaStatusListener;
    private static NetworkStateListener networkStateListener;

    @Override
    public String ringtoneForCall(String account, Callee callee)
    {
        return null;
    }

    @Override
    public String ringtoneForMessage(String account, Callee callee)
    {
        return null;
    }

    @Override
    public void onRegistrationErrorMessage(String account, String message)
    {
        // Registration errors surface only as a toast showing the engine's own text.
        AndroidUtil.toast(true, message);
    }

    /**
     * Dials through the system with the callee URL-encoded into a tel: URI; for example, "+1 23"
     * becomes tel:%2B1%2023.
     */
    public static void gsmDirectCall(String callee)
    {
        Log.info(CALL,"gsmDirectDial: %s", callee);
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(callee))));
        // NEW_TASK lets the call activity start even when the context used is not an activity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NewOutgoingCallReceiver.doNotCatchNextTime();
        SoftphoneApplication.sInstance.startActivity(callIntent);
    }

    @Override
    public boolean onGsmDirectDial(String accountId, String dialString)
    {
        // Returns false when the device has neither a GSM nor a CDMA radio, leaving the dial
        // string unhandled by this observer.
        if (!CellularCapabilities.canPlaceCalls(AndroidUtil.getContext()))
            return false;

        gsmDirectCall(dialString);

        return true;
    }

    @Override
    public boolean onCallThroughResult(String accountId, Callee context, String message)
    {
        boolean returnvalue = false;
        // The application gets the message in every case, before any dialling is attempted.
        SoftphoneApplication.sInstance.onCallThroughResult(message);

        // With a callee and a device able to place cellular calls, the number is saved as a native
        // contact, titled by the account's cth_contact_title or else the call_through string, and
        // then dialled; the result is true only on that path.
        if (context != null)
        {
            if (CellularCapabilities.canPlaceCalls(AndroidUtil.getContext()))
            {
                Context ctx = AndroidUtil.getContext();
                XML account = Instance.Registration.findAccount(accountId);
                String cthContactTitle = account.getChildValue("cth_contact_title");
                if (TextUtils.isEmpty(cthContactTitle))
                    cthContactTitle = SoftphoneApplication.sInstance.getString(R.string.call_through);

                Util.addNativeContact(ctx, cthContactTitle, "", context.canonical(), null);

                gsmDirectCall(context.canonical());

                returnvalue = true;
            }
        }
        return returnvalue;
    }

    @Override
    public void onWebCallbackComplete(String accountId, String message)
    {
        SoftphoneApplication.sInstance.onWebCallbackComplete(message);
    }

    @Override
    public void onMediaStatusChanged(String callId)
    {
        MediaStatusListener l = mediaStatusListener;
        if (l != null)
            l.onMediaStatusChanged(callId);
    }

    @Override
    public void onDnsSrvQueryDone(long qid, DnsSrvRecord[] records)
    {
    }

    @Override
    public void onIncomingMessage(String accountId, long messageId)
    {
        // With messaging disabled, incoming messages reach no listener at all.
        if(SMSUtil.isEnabled()){
            for (IncomingMessageListener it : sIncomingMessageListeners){
                it.onIncomingMessage(accountId, messageId);
            }
        }
    }

    @Override
    public void onMessageStateChanged(long messageId)
    {
        // Message state changes are handled only while messaging is enabled, going to the
        // application before the listener.
        if(SMSUtil.isEnabled()) {
            SoftphoneApplication.sInstance.onMessageStateChanged(messageId);

            MessageStateListener l = messageStateListener;
            if (l != null)
                l.onMessageStateChanged(messageId);
        }
    }

    @Override
    public void onSecurityStatusChanged(String callId)
    {
    }

    /**
     * Tag passed to the notification builder for the push-test notification.
     */
    private static final String PUSH_TEST =
            "PushTest";

    @Override
    public void onPushTestScheduled(String account, PushTestScheduleResult result)
    {
        // A failed schedule shows a toast that includes the result value.
        if (result == PushTestScheduleResult.Success)
            AndroidUtil.toast(true, R.string.push_test_scheduled);
        else
            AndroidUtil.toast(true, R.string.push_test_failed, result);
    }

    @Override
    public void onPushTestArrived(String account)
    {
        // Arrival is reported twice: by a low-priority notification and by a toast.
        new NotificationBuilder(PUSH_TEST)
            .setPriority(Notification.PRIORITY_LOW)
            .setText(R.string.push_test_arrived)
            .show();
        
        AndroidUtil.toast(true, R.string.push_test_working);
    }

    /**
     * Set while a certificate dialog is open, so further failures do not open more dialogs; both
     * buttons clear it.
     */
    private boolean alertShown = false;

    @Override
    public void onCertificateVerificationFailed(final String hostname, final X509Certificate[] certificateChain,
                                                final String certificateChainHash)
    {
        // Show only one certificate alert at a time.
        if (!alertShown)
        {
            alertShown = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
            builder.setTitle("Certificate Expired");
            builder.setMessage("The certificate for domain " + hostname + " is not valid or has expired.");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    alertShown = false;
                }
            });
            // Trust adds and saves an exception for this hostname and chain hash, while OK only
            // clears the flag.
            builder.setNeutralButton(R.string.trust, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Instance.Certificates.addException(hostname, certificateChainHash);
                    Instance.Certificates.saveExceptions();
                    alertShown = false;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    alertShown = false;
                }
            });

            android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}

// Stand-in for the vendor's VoIP engine SDK (not available here): the engine's events to the app, delivered on the main looper.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;

import java.security.cert.X509Certificate;

public interface Observer {
	void onNetworkChangeDetected(Network currentNetworkType);
	void onRegistrationStateChanged(String accountId);
	void onBalance(String accountId);
	void onIncomingCall(String accountId, String callId);
	void onAudioRouteChanged(AudioRoute route);
	void onCallStateChanged(String callId);
	void onCallHoldStateChanged(String callId);
	void onCallRate(String callId);
	void handleThrowable(Throwable t);
	void onVoicemail(String accountId);
	void onTransferOffered(String callId);
	void onTransferResult(String callId, boolean success);
	void onCallRepositoryChanged();
	String ringtoneForCall(String accountId, Callee callee);
	String ringtoneForMessage(String accountId, Callee callee);
	void onRegistrationErrorMessage(String accountId, String message);
	boolean onGsmDirectDial(String accountId, String dialString);
	boolean onCallThroughResult(String accountId, Callee callee, String message);
	void onWebCallbackComplete(String accountId, String message);
	void onMediaStatusChanged(String callId);
	void onDnsSrvQueryDone(long queryId, DnsSrvRecord[] records);
	void onIncomingMessage(String accountId, long messageId);
	void onMessageStateChanged(long messageId);
	void onSecurityStatusChanged(String callId);
	void onPushTestScheduled(String accountId, PushTestScheduleResult result);
	void onPushTestArrived(String accountId);
	void onCertificateVerificationFailed(String hostname, X509Certificate[] chain, String chainHash);
}

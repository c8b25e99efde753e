package cz.dorvezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;

/**
 * 
 * Handles temporary registration for callState
 * changes. When unRegisterCallListener() is called, a call goes off-hook
 * or <b>countDownTimer</b> is finished the registration to callState
 * changes will be removed.
 *
 */
public class CallStateHandler {
	/**
	 * Countdown interval used for callState timeout. Value is in ms.
	 */
	public static final int COUNTDOWN_INTERVAL = 10*1000;
	/**
	 * Countdown max millis in future used for callState timeout.
	 * Value is in ms.
	 */
	public static final int MILLIS_IN_FUTURE = 30*1000;
	
	private TelephonyManager mTelephonyManager;
	private Context mContext;
	private volatile boolean mRegisterForCallState;
	private CallStateListener mCallStateListener;
	private String mLastCallCatchValue;
	private CountDownTimer mCountDownTimer;
	
	public CallStateHandler(Context context) {
		mContext = context;
		mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		mCallStateListener = new CallStateListener();
		mCountDownTimer = new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL);
	}
	
	/** 
	 * Registers for callState changes.
	 */
	public void registerCallListener() {
		if (!mRegisterForCallState) {
			SharedPreferences prefs = mContext.getSharedPreferences("NEW_OUTGOING_CALL_RECEIVER_PREFERENCES", Context.MODE_PRIVATE);
			mLastCallCatchValue = prefs.getString("catchNewNativeOutgoingCall", "never");
			
			NewOutgoingCallReceiver.setCatchNewNativeOutgoingCall("never");
			
			mCountDownTimer.start();
			mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			mRegisterForCallState = true;
		}
	}
	
	/**
	 * Removes registration to callState changes.
	 */
	public void unRegisterCallListener() {
		if (mRegisterForCallState) {
			NewOutgoingCallReceiver.setCatchNewNativeOutgoingCall(mLastCallCatchValue);
			mCountDownTimer.cancel();
			mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
			mRegisterForCallState = false;
		}
	}
	
	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				unRegisterCallListener();
			}
		}
		
	}
	
	class CountDownTimer extends android.os.CountDownTimer {

		public CountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			unRegisterCallListener();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Nothing yet
		}
	}
}

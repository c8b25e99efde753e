package cz.dorvezo.internal;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.Network;

/**
 * Class for manipulating with the network. Most importantly, energy awareness
 * methods are here, for controlling wi-fi; also the network state is
 * constantly monitored. This class handles these aspects.
 * 
 * Take note that the current implementation assumes that there is only one
 * network at a time on a phone.
 */
public final class NetworkManager
{
	public static final Log.Tag TAG = new Log.Tag(NetworkManager.class);
	private final ConnectivityManager mManager;
	private final WifiManager mWifiManager;

	private native void update(Network status);
	
	private final WifiManager.WifiLock mCallLock;
	private final WifiManager.WifiLock mConnectionLock;
	private final ConnectivityReceiver mReceiver;
	
	@TargetApi(12)
	protected NetworkManager()
	{
		mManager = (ConnectivityManager) AndroidUtil
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager)AndroidUtil.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// Notice that this will take effect only for phones with Android SDK version 12 or higher.
		mCallLock = mWifiManager.createWifiLock((Build.VERSION.SDK_INT >= 12) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL, TAG + "/Call");
		mCallLock.setReferenceCounted(false);
		mConnectionLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG + "/Connection");
		mConnectionLock.setReferenceCounted(false);
		mReceiver = new ConnectivityReceiver();
	}

	protected Network detect()
	{
		NetworkInfo networkInfo = mManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED ? 
				networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? Network.WiFi : Network.ThreeG
				: Network.NoneAvailable;
	}

	protected void lockCall()
	{
		if (!mCallLock.isHeld())
		{
			mCallLock.acquire();
			Log.info(TAG, "WiFi locked for call");
		}
	}
	
	protected void unlockCall()
	{
		if (mCallLock.isHeld())
		{
			mCallLock.release();
			Log.info(TAG, "WiFi unlocked for call");
		}
	}
	
	protected boolean isCallLocked()
	{
		return mCallLock.isHeld();
	}
	
	protected void lockConnection()
	{
		if (!mConnectionLock.isHeld())
		{
			mConnectionLock.acquire();
			Log.info(TAG, "WiFi locked for connection");
		}
	}
	
	protected void unlockConnection()
	{
		if (mConnectionLock.isHeld())
		{
			mConnectionLock.release();
			Log.info(TAG, "WiFi unlocked for connection");
		}
	}
	
	protected boolean isConnectionLocked()
	{
		return mConnectionLock.isHeld();
	}
	
	/**
	 * Receiver that is constantly listening to any connectivity changes. It
	 * distinguishes two types of events: connectivity service events and
	 * VPN connectivity intents. In both cases this receiver forwards the
	 * detected network type to the underlying native library.
	 */
	public final class ConnectivityReceiver extends BroadcastReceiver {

		private static final String VPN_CONNECTIVITY = "vpn.connectivity";
		private static final String VPN_CONNECTION_STATE = "connection_state";

		private String mLastVpnState;

		protected ConnectivityReceiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(VPN_CONNECTIVITY);
			AndroidUtil.getApplicationContext().registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context c, Intent i) {
			if (VPN_CONNECTIVITY.equals(i.getAction())) {
				Object stateExtra;
				try {
					stateExtra = i.getSerializableExtra(VPN_CONNECTION_STATE);
				} catch (RuntimeException e) {
					Log.warning(TAG, "Unreadable VPN state: " + e);
					return;
				}
				if (stateExtra == null)
					return;
				String state = stateExtra.toString();
				if (state.equals(mLastVpnState)) {
					Log.debug(TAG, "VPN state not changed");
					return;
				}
				if (!state.equals("CONNECTED")
						&& !state.equals("DISCONNECTING"))
					return;
				mLastVpnState = state;
			}
			Network network = detect();
			update(network);
		}
	}
}

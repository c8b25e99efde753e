/*
 * Tracks whether a Bluetooth headset that can carry SCO audio is present, and starts or stops SCO
 * through the voice unit's AudioManager. Availability is worked out lazily by getAvailable on the
 * first isAvailable call and cached in mAvailable. The inner Receiver is registered as soon as an
 * instance is built, and it keeps mPresent and mAvailable current from SCO audio state, ACL
 * connect/disconnect and adapter on/off broadcasts. When a supported headset connects while the
 * voice unit's desired route is BluetoothSCO, start() runs after a short delay. An SCO connected
 * event reports a route change to the voice unit through onConnected.
 */
package cz.dorvezo.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.AudioRoute;

import java.lang.reflect.Method;
import java.util.Set;

public final class BluetoothSCO {

	public static final Log.Tag TAG = new Log.Tag(BluetoothSCO.class);
	private final VoiceUnit mVoiceUnit;
	/**
	 * Filled lazily by getAdapter and read directly by getAvailable's reflection and bonded-device
	 * paths.
	 */
	private BluetoothAdapter mAdapter;

	/**
	 * Set by start() only after both AudioManager calls succeed, and cleared by stop().
	 */
	private boolean mActive = false;
	private boolean mPresent = false;
	/**
	 * Null until isAvailable first runs; the receiver may overwrite it later when a headset
	 * connects or the adapter changes state.
	 */
	private Boolean mAvailable;

	/**
	 * The Receiver constructor registers itself, so this initializer starts listening as soon as a
	 * BluetoothSCO is created.
	 */
	private final Receiver mReceiver = new Receiver();

	/**
	 * Device classes treated as SCO-capable headsets, used by both the bonded-device scan and the
	 * ACL broadcast handler.
	 */
	private static int[] sSupportedClasses = {
		BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET,
		BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO,
		BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
	};

	public BluetoothSCO(VoiceUnit voiceUnit) {
		mVoiceUnit = voiceUnit;
	}

	/**
	 * Returns false only when there is no adapter or the platform reports SCO unsupported
	 * off-call. Otherwise it returns true and sets mPresent as a side effect, so availability and
	 * presence are tracked separately.
	 */
	private boolean getAvailable() {
		BluetoothAdapter ba = getAdapter();
		if (ba == null) {
			Log.info(TAG, "No Bluetooth adapter");
			return false;
		}

		if (mVoiceUnit.getAudioManager() == null ||
				!mVoiceUnit.getAudioManager().isBluetoothScoAvailableOffCall()) {
			Log.info(TAG, "Not supported by the platform");
			return false;
		}
		
		if (isAlreadyConnected()) {
			Log.info(TAG, "A headset is already connected");
			mPresent = true;
		} else {
			try {
				// Here we try to obtain the state of the SCO profile of the
				// Bluetooth adapter by pure reflection.
				Method getProfileConnectionState = mAdapter.getClass().getMethod("getProfileConnectionState", int.class);
				// The reflected call returns an Integer, which is narrowed to a byte before it is
				// compared with STATE_CONNECTED.
				byte state = ((Integer)(getProfileConnectionState.invoke(mAdapter, BluetoothProfile.HEADSET))).byteValue();
				mPresent = (state == BluetoothProfile.STATE_CONNECTED) ? true : false;
			} catch (Throwable t) {
				// The method does not exist, or the adapter is null.
				if (mAdapter == null)
					return false;
				
				// Look through the bonded devices for one of a supported
				// Bluetooth class.
				Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
				// Fallback scan: the first bonded device whose class is in sSupportedClasses marks
				// the headset present, and the check at the end of the outer loop stops the scan.
				for (BluetoothDevice device : bondedDevices) {
					BluetoothClass c = device.getBluetoothClass();
					if (c != null) {
						int deviceClass = c.getDeviceClass();
						for (int supportedClass : sSupportedClasses) {
							if (deviceClass == supportedClass) {
								mPresent = true;
								break;
							}
						}
						if (mPresent) break;
					}
				}
			}
		}

		// Reaching here means SCO is usable even if no headset was found; presence is only logged.
		Log.info(TAG, "Ready to be used, headset is %spresent", mPresent ? "" : "not ");
		return true;
	}

	/**
	 * The first call does the work, and later calls return the cached value.
	 */
	public boolean isAvailable() {
		if (mAvailable == null)
			mAvailable = getAvailable();
		return mAvailable;
	}

	public boolean isActive() {
		return mActive;
	}

	public boolean isHeadsetConnected() {
		if (!isAvailable())
			return false;
		return mPresent;
	}

	/**
	 * Does nothing unless a headset is present. If either AudioManager call throws a
	 * RuntimeException, the error is logged and mActive keeps its previous value.
	 */
	public void start() {
		if (!mPresent)
			return;
		
		try {
			mVoiceUnit.getAudioManager().stopBluetoothSco();
			mVoiceUnit.getAudioManager().startBluetoothSco();
			mActive = true;
		} catch (RuntimeException e) {
			Log.error(TAG, "Error strating SCO: " + e);
		}
	}

	/**
	 * Clears mActive unconditionally, without checking mPresent.
	 */
	public void stop() {
		mVoiceUnit.getAudioManager().stopBluetoothSco();
		mActive = false;
	}

	/**
	 * The adapter is looked up through AndroidUtil.rendezvous and cached. If no adapter exists, it
	 * stays null and the lookup is repeated on the next call.
	 */
	public BluetoothAdapter getAdapter() {
		if (mAdapter == null) {
			AndroidUtil.rendezvous(new Runnable() {
				
				@Override
				public void run() {
					mAdapter = BluetoothAdapter.getDefaultAdapter();
				}
			});
		}

		return mAdapter;
	}

	public boolean isAlreadyConnected() {
		// The initial sticky broadcast of a receiver lets us inspect the state
		// of Bluetooth SCO even before entering a call.
		Intent state = AndroidUtil.getApplicationContext().registerReceiver(null, new IntentFilter(ACTION_SCO_AUDIO_STATE_UPDATED));
		// Integer.MIN_VALUE covers the case with no sticky intent and a missing extra yields -1,
		// so both return false.
		int audioState = Integer.MIN_VALUE;
		if (state != null)
			audioState = state.getIntExtra(EXTRA_SCO_AUDIO_STATE, -1);
		return (audioState == STATE_CONNECTED);
	}

	/**
	 * Called when the headset connects. Marks the headset present and
	 * notifies the voice unit of the route change.
	 */
	protected void onConnected() {
		mPresent = true;
		mVoiceUnit.onRouteChanged();
	}
	
	
	private static final String SCO_AUDIO_STATE_CHANGED = "android.media.SCO_AUDIO_STATE_CHANGED";
	// SCO profile API exists only on SDK version 14+.
	public static final String ACTION_SCO_AUDIO_STATE_UPDATED = (Build.VERSION.SDK_INT < 14)
		? SCO_AUDIO_STATE_CHANGED
		: AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED;
	/**
	 * The extra key is chosen by SDK level, the same way as the action.
	 */
	private final String EXTRA_SCO_AUDIO_STATE = (Build.VERSION.SDK_INT < 14)
		? "android.media.extra.SCO_AUDIO_STATE"
		: AudioManager.EXTRA_SCO_AUDIO_STATE;
	/**
	 * Raw action strings that the Receiver registers for and matches against.
	 */
	private final String BLUETOOTH_DEVICE_ACTION_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
	private final String BLUETOOTH_DEVICE_ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
	private final String BLUETOOTH_ADAPTER_ACTION_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";

	/**
	 * On SDK levels below 14, 1 is used as the connected value.
	 */
	private final int STATE_CONNECTED = (Build.VERSION.SDK_INT < 14)
		? 1
		: AudioManager.SCO_AUDIO_STATE_CONNECTED;
	
	/**
	 * Its constructor registers it with the application context for the SCO state, ACL
	 * connected/disconnected and adapter state actions.
	 */
	public class Receiver extends BroadcastReceiver {

		public Receiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_SCO_AUDIO_STATE_UPDATED);
			filter.addAction(BLUETOOTH_DEVICE_ACTION_ACL_CONNECTED);
			filter.addAction(BLUETOOTH_DEVICE_ACTION_ACL_DISCONNECTED);
			filter.addAction(BLUETOOTH_ADAPTER_ACTION_STATE_CHANGED);
			AndroidUtil.getApplicationContext().registerReceiver(this, filter); 
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the sticky state replayed at registration, so only real changes update
			// presence.
			if (isInitialStickyBroadcast())
				return;

			String action = intent.getAction();
			// Of these states, only CONNECTED changes anything (through onConnected); the others
			// are only logged.
			if (action.equals(ACTION_SCO_AUDIO_STATE_UPDATED)) {
				int state = intent.getIntExtra(EXTRA_SCO_AUDIO_STATE, -1);
				switch (state) {
					case AudioManager.SCO_AUDIO_STATE_CONNECTED: {
						Log.info(TAG, "Connected to a headset");
						onConnected();
						break;
					}
					case AudioManager.SCO_AUDIO_STATE_CONNECTING: {
						Log.debug(TAG, "Connecting to the headset...");
						break;
					}
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED: {
						Log.info(TAG, "Disconnected from the headset");
						break;
					}
					case AudioManager.SCO_AUDIO_STATE_ERROR: {
						Log.warning(TAG, "Failed to connect to the headset");
						break;
					}
					default: {
						Log.error(TAG, "Unknown state " + state);
						break;
					}
				}
			} else if (action.equals(BLUETOOTH_DEVICE_ACTION_ACL_CONNECTED) || action.equals(BLUETOOTH_DEVICE_ACTION_ACL_DISCONNECTED)) {
				// This kicks in only if the device is of a class that is
				// supposed to support SCO.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only devices whose class matches sSupportedClasses pass; a null device or class
				// ends handling.
				boolean headsetFound = false;
				if (device == null)
					return;

				BluetoothClass c = device.getBluetoothClass();
				if (c == null)
					return;
				
				int deviceClass = c.getDeviceClass();
				for (int supportedClass : sSupportedClasses) {
					if (deviceClass == supportedClass) {
						headsetFound = true;
						break;
					}
				}
				
				if (!headsetFound)
					return;
				
				if (action.equals(BLUETOOTH_DEVICE_ACTION_ACL_CONNECTED)) {
					Log.info(TAG, "New headset connected");
					// Availability is recomputed, which can itself set mPresent, and then mPresent
					// is forced true for this headset.
					mAvailable = getAvailable();
					mPresent = true;
					// start() is posted on AndroidUtil.handler 100 ms later, and it returns early
					// if mPresent has been cleared by then.
					if (mVoiceUnit.getDesiredRoute() == AudioRoute.BluetoothSCO) {
						// SCO is started with a short delay.
						AndroidUtil.handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								start();
								
							}
						}, 100);
					}
				} else {
					Log.info(TAG, "Headset disconnected");
					mPresent = false;
				}
			} else if (action.equals(BLUETOOTH_ADAPTER_ACTION_STATE_CHANGED)) {
				// A missing EXTRA_STATE defaults to STATE_OFF, so it is handled as Bluetooth being
				// disabled. Intermediate states such as turning on or off are ignored.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
					case BluetoothAdapter.STATE_OFF: {
						Log.info(TAG, "Bluetooth disabled");
						mPresent = false;
						mAvailable = false;
						break;
					}
					case BluetoothAdapter.STATE_ON: {
						Log.info(TAG, "Bluetooth enabled");
						// mPresent is not reset here; getAvailable may set it again.
						mAvailable = getAvailable();
						break;
					}
				}
			} else {
				Log.warning(TAG, "Unknown action %s", action);
			}
		}
	}
}

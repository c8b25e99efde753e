/*
 * Between enable and disable, listens to the accelerometer to work out the device rotation. While
 * enabled, it also holds a proximity screen-off wake lock when the device supports one and the
 * proximity sensor setting is on. Subclasses implement onVideoRotationChanged, which is called
 * only when the rotation, rounded to a quarter turn, changes. mRotation starts at 0, so an upright
 * device reports nothing at first.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * During a call: the screen goes off near the ear (when the proximity sensor setting is on) and the
 * device rotation (0, 90, 180, 270) is followed for the video views.
 */
public abstract class InCallSensorsListener implements SensorEventListener {
	private final SensorManager mSensorManager;
	private final PowerManager.WakeLock mProximityLock;
	private boolean mEnabled;
	private int mRotation;

	public InCallSensorsListener(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Devices without the proximity wake lock level get null here, and enable and disable
		// check for that.
		mProximityLock = power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
			? power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "softphone:incall") : null;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void enable() {
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		if (mProximityLock != null && SoftphoneApplication.sAppContext.proximitySensor.get()) mProximityLock.acquire();
		mEnabled = true;
	}

	public void disable() {
		mSensorManager.unregisterListener(this);
		// isHeld is checked because the lock is not acquired when the setting was off, and
		// releasing an unheld wake lock throws.
		if (mProximityLock != null && mProximityLock.isHeld()) mProximityLock.release();
		mEnabled = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1];
		// ignore a device lying flat
		if (x * x + y * y < SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH / 4) return;
		// atan2(x, y) is the tilt from upright in degrees, rounded to the nearest multiple of 90.
		// Adding 360 before the modulo turns negative results into 0..270. Example: x = 9.8, y = 0
		// gives 90; x = -9.8 gives -90, which becomes 270.
		int rotation = (Math.round((float) Math.toDegrees(Math.atan2(x, y)) / 90) * 90 + 360) % 360;
		if (rotation != mRotation) {
			int old = mRotation;
			mRotation = rotation;
			onVideoRotationChanged(old, rotation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public abstract void onVideoRotationChanged(int oldRotation, int newRotation);
}

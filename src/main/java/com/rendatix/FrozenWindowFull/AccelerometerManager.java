/*
 * Keeps one static SensorEventListener that forwards accelerometer readings to an
 * AccelerometerListener, and ProximityManager reuses this class's SensorManager lookup.
 * startListening always clears the earlier registration first and stopListening sets the field
 * back to null, so the two may be called in any order and any number of times.
 * FrozenWindowShow.getContext() must already return a context before any method here runs.
 */
package com.rendatix.FrozenWindowFull;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the accelerometer's readings to one listener at a time, through the SensorManager of
 * FrozenWindowShow.getContext().
 */
public class AccelerometerManager {

	/**
	 * The only registration this class owns. It is null when nothing is registered, which is how
	 * stopListening knows to skip unregistering.
	 */
	private static SensorEventListener sensorEventListener;

	/**
	 * Package-private so that ProximityManager uses the same service. It is looked up again on
	 * every call and never cached.
	 */
	static SensorManager getSensorManager() {
		return (SensorManager) FrozenWindowShow.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static boolean isSupported() {
		// Gives false on a device with no accelerometer. startListening does not check this
		// itself.
		return getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	/**
	 * Replaces the registration that an earlier call made, so a listener is never registered
	 * twice.
	 */
	public static void startListening(final AccelerometerListener listener) {
		stopListening();
		sensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// For this sensor type, values[0..2] are the x, y and z acceleration in m/s².
				listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		SensorManager sensorManager = getSensorManager();
		// SENSOR_DELAY_GAME is faster than the SENSOR_DELAY_NORMAL rate that ProximityManager
		// uses.
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	public static void stopListening() {
		if (sensorEventListener != null)
			getSensorManager().unregisterListener(sensorEventListener);
		sensorEventListener = null;
	}
}

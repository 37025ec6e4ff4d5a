/*
 * Forwards proximity-sensor readings to a ProximityListener through the SensorManager lookup of
 * AccelerometerManager. Its static registration is kept apart from the accelerometer's, so both
 * sensors can be heard at once and each stopListening removes only its own listener.
 */
package com.rendatix.FrozenWindowFull;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the proximity sensor's readings to one listener at a time, through the same SensorManager
 * as AccelerometerManager.
 */
public class ProximityManager {

	private static SensorEventListener sensorEventListener;

	public static boolean isSupported() {
		return AccelerometerManager.getSensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	/**
	 * Replaces the registration that an earlier call made, so a listener is never registered
	 * twice.
	 */
	public static void startListening(final ProximityListener listener) {
		stopListening();
		sensorEventListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				// All three values are passed on. For this sensor type, the platform documents
				// only values[0], the distance in centimetres.
				listener.onProximityChanged(event.values[0], event.values[1], event.values[2]);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		SensorManager sensorManager = AccelerometerManager.getSensorManager();
		sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public static void stopListening() {
		// startListening calls this first, so the null check lets the very first start go through
		// without unregistering anything.
		if (sensorEventListener != null)
			AccelerometerManager.getSensorManager().unregisterListener(sensorEventListener);
		sensorEventListener = null;
	}
}

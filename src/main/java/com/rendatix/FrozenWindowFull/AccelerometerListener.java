/*
 * Receives each accelerometer reading from AccelerometerManager as three floats.
 */
package com.rendatix.FrozenWindowFull;

public interface AccelerometerListener {

	/**
	 * Called with the accelerometer's three values on each reading.
	 */
	public void onAccelerationChanged(float x, float y, float z);
}

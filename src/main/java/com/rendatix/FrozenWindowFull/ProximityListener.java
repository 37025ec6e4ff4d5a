/*
 * Callback that reports a change in proximity as three float components.
 */
package com.rendatix.FrozenWindowFull;

public interface ProximityListener {

	public void onProximityChanged(float x, float y, float z);
}

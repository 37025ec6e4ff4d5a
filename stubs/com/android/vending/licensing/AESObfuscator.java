/*
 * Stand-in for the store's licence library, which can't run here: the obfuscator of the licence
 * cache. The stand-in keeps no cache, so it only takes what the app hands it.
 */
package com.android.vending.licensing;

public class AESObfuscator {

	/**
	 * Ignores all three arguments, unlike the library, which derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}

/*
 * Stand-in for the store's licence library, which can't run here: the policy that would cache the
 * server's answers. The stand-in's server always refuses, so there is nothing to cache.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Implements no Policy interface and has no allowAccess, unlike the library class, which decides
 * access from its stored answers.
 */
public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}

/*
 * Stand-in for the store's licence library, which can't run here: the licence server always
 * refuses. checkAccess answers dontAllow() later on the main looper, as the real check answers
 * asynchronously; onDestroy drops the answers still to come.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores every argument, unlike the library, which decodes the Base64 public key here and
	 * throws IllegalArgumentException when the key is invalid.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			public void run() {
				// Never asks the policy, unlike the library, which answers allow() at once when
				// the policy's cached answer permits access.
				callback.dontAllow();
			}
		});
	}

	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}

/*
 * Stand-in for the store's licence library, which can't run here: the answer of a licence check.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	/**
	 * Declares no constants, unlike the library's enum, which lists codes such as
	 * INVALID_PUBLIC_KEY.
	 */
	public enum ApplicationErrorCode {
	}
}

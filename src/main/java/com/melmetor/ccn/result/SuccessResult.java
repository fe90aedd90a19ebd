/*
 * Callback delivering a success flag together with a text message.
 */
package com.melmetor.ccn.result;

public interface SuccessResult {
	// Success 결과
	void resultSuccess(boolean isSuccess, String message);
}

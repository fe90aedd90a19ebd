/*
 * Callback delivering a login success flag together with a text message.
 */
package com.melmetor.ccn.result;

public interface LoginResult {
	// 로그인 결과
	void resultLogin(boolean isLogin, String message);
}

package com.melmetor.ccn.result;

/**
 * Callback that reports whether the settings input succeeded, with a message.
 */
public interface SettingResult {
	// 세팅 입력 결과
	void resultSetting(boolean isSuccess, String message);
}

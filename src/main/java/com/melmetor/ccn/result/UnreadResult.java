package com.melmetor.ccn.result;

/**
 * Callback with a success flag and whether unread alarms exist.
 */
public interface UnreadResult {
	// 읽지않은 알람 유무 결과
	void resultUnread(boolean isSuccess, boolean hasUnread);
}

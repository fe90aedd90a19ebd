/*
 * Callback delivering a success flag and a list of Notification values.
 */
package com.melmetor.ccn.result;

import com.melmetor.ccn.vo.Notification;

import java.util.List;

public interface NotificationResult {
	// Notification 결과
	void resultNotification(boolean isSuccess, List<Notification> notifications);
}

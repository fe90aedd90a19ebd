/*
 * Handles incoming Firebase data messages by reading title, message and clientIdx from the payload
 * and then checking whether the top activity of the front task belongs to the app package. If it
 * does, a map screen that is on top gets an intent again (Baidu or Google variant), so the running
 * instance is reached instead of a new one; any other app screen gets nothing. If the app is not
 * in front, a system notification opening SplashActivity with the clientIdx is posted, followed by
 * a short vibration unless the ringer is silent. Each top-activity check queries
 * getRunningTasks(1) on its own.
 */
package com.melmetor.ccn.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.melmetor.ccn.R;
import com.melmetor.ccn.activity.SplashActivity;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		String title = data.get("title");
		String msg = data.get("message");
		// A missing or non-numeric clientIdx makes Integer.valueOf throw NumberFormatException
		// before either branch runs.
		int clientIdx = Integer.valueOf(data.get("clientIdx"));

		if(isRunApp()) {
			// App을 실행 중 일때.
			sendNotify();
		} else {
			// App을 실행 중이 아닐때.
			showNotify(title, msg, clientIdx);
		}
	}

	// 실행 중인 지도 화면으로 Intent를 보냄.
	private void sendNotify() {
		Intent intent = null;
		// Both checks compare the exact top class name, so at most one can match; the order only
		// decides which is tried first.
		if(isRunBaiduMap()) {
			intent = new Intent(MyFirebaseMessagingService.this, BaiduMapsActivity.class);
		} else if(isRunGoogleMap()) {
			intent = new Intent(MyFirebaseMessagingService.this, MapsActivity.class);
		} else {
			// The app is in front but not on a map screen, so the message is dropped with no
			// notification.
			return;
		}

		// SINGLE_TOP with CLEAR_TOP delivers the intent to the existing map activity on top
		// instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target; send()
		// fires it at once instead of waiting for a tap.
		PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent is only logged; there is no retry or fallback
			// notification.
			e.printStackTrace();
		}
	}

	// Notification을 띄우고 선택 시 clientIdx를 SplashActivity로 전달.
	private void showNotify(String title, String msg, int clientIdx) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent(MyFirebaseMessagingService.this, SplashActivity.class);
		intent.putExtra("clientIdx", clientIdx);
		// NEW_TASK is required because the activity is started from a Service context rather than
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id is also the request code, so each notification keeps its own
		// PendingIntent and opens SplashActivity with its own clientIdx.
		int id = (int) System.currentTimeMillis();
		// The int cast keeps only the low 32 bits of the millisecond clock, so the id can be
		// negative; it still differs per message unless two arrive in the same millisecond.
		PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Android 5.0 이상에서는 전용 Notification Icon과 색상을 사용.
		int iconRes;
		boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		if(isLollipop) {
			iconRes = R.drawable.ic_stat_name;
		} else {
			iconRes = R.mipmap.ic_launcher;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
				.setSmallIcon(iconRes)
				.setContentTitle(title)
				.setContentText(msg)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// Colour is applied under the same API 21 check as the dedicated icon, keeping the two in
		// step.
		if(isLollipop) {
			builder.setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.mainColor));
		}
		// Posting with the same id used as the request code ties this notification to its own
		// PendingIntent.
		nm.notify(id, builder.build());

		startVibrator(MyFirebaseMessagingService.this);
	}

	// 무음 모드가 아닐 때 진동 실행
	private void startVibrator(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// VIBRATE and NORMAL share one branch and vibrate for 500 ms; SILENT matches no case, so
		// nothing happens.
		switch (audio.getRingerMode()) {
			case AudioManager.RINGER_MODE_VIBRATE:
			case AudioManager.RINGER_MODE_NORMAL:
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
				break;
		}
	}

	// 앱 실행 중 유무.
	private boolean isRunApp() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
		// get(0) assumes the task list is non-empty.
		String className = taskInfo.get(0).topActivity.getClassName();
		// Pattern.quote makes the dots literal, and find() with CASE_INSENSITIVE accepts the
		// package anywhere in the class name, e.g. com.melmetor.ccn.activity.SplashActivity
		// matches.
		String packagePattern = Pattern.quote("com.melmetor.ccn");

		Matcher m = Pattern.compile(packagePattern, Pattern.CASE_INSENSITIVE).matcher(className);
		return m.find();
	}

	// 구글 지도 실행 중 유무.
	private boolean isRunGoogleMap() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
		String className = taskInfo.get(0).topActivity.getClassName();
		// Exact equality, so only this class itself counts as the Google map being on top.
		return className.equals("com.melmetor.ccn.activity.map.MapsActivity");
	}

	// 바이두 지도 실행 중 유무.
	private boolean isRunBaiduMap() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
		String className = taskInfo.get(0).topActivity.getClassName();
		return className.equals("com.melmetor.ccn.activity.map.BaiduMapsActivity");
	}

}

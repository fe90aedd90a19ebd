/*
 * Downloads the user's settings, copies them into static Setting fields and reports the outcome
 * through SuccessResult. onSuccess handles the default block first, including the timezone that
 * the other requests send, and then the notification block. The notification lists only grow:
 * entries they already contain are skipped and new ones appended, and none are cleared.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.process.JSONProcess;
import com.melmetor.ccn.result.SuccessResult;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSettingRequest extends AbstractJSONRequest {
	private static final String URL = "v2/getSettings";
	
	private SuccessResult result;
	
	public GetSettingRequest(SuccessResult result) {
		super(URL);
		this.result = result;
	}

	@Override
	void setParams() {
		addHeader("Token", User.userToken);
		postParams.put("userIdx", User.idx);
	}
	
	private void result(boolean result, String message) {
		if (this.result != null) {
			this.result.resultSuccess(result, message);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		Log.d("aaaaaaaa", "aaaaaaaa1 "+URL +" "+throwable);
		result(false, null);
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.d("aaaaaaaa", "aaaaaaaa2 "+URL);
		result(false, null);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		JSONProcess json = new JSONProcess(response);
		
		try {
			getDefault(json.getJSONObject("default"));
			getNotification(json.getJSONObject("notification"));
			
			result(true, null);
		} catch (JSONException e) {
			e.printStackTrace();
			result(false, null);
		}
	}
	
	private void getDefault(JSONProcess json) throws JSONException {
		Setting.language = json.getString("language");
		Setting.timezone = json.getString("zone");
		Setting.g2y = json.getInt("g2y_percent");
		Setting.y2r = json.getInt("y2r_percent");

		// Any nonzero value, not only 1, turns push on.
		int push = json.getInt("push_noti_enabled");
		if (push == 0) {
			Setting.push = false;
		} else {
			Setting.push = true;
		}
		
		getBusinessHours(json.getJSONObject("business_hours"));
	}
	
	/**
	 * Decodes set as one character per hour, 24 per day, where '0' means false and any other
	 * character means true. A row is stored once its 24th hour is written, so 168 characters fill
	 * all seven days. Example: index 30 lands in day 1, hour 6, and is stored when index 47 is
	 * reached. A trailing run shorter than 24 is never stored, so that day stays null.
	 */
	private void getBusinessHours(JSONProcess json) throws JSONException {
		Setting.businessHoursDisabled = json.getBoolean("disabled");
		String set = json.getString("set");
		Setting.businessHours = new boolean[7][];
		boolean[] data = {};
		for (int i = 0; i < set.length(); i++) {
			char c = set.charAt(i);
			
			if (i%24 == 0) {
				data = new boolean[24];
			}
			
			if (c == '0') {
				data[i%24] = false;
			} else {
				data[i%24] = true;
			}
			
			if (i%24 == 23) {
				Setting.businessHours[i/24] = data;
			}
		}
	}
	
	private void getNotification(JSONProcess json) throws JSONException {
		if (json != null) {
			getLogList(json.getJSONArray("all_type"));
			getSmsList(json.getJSONArray("sms_list"));
			getEmailList(json.getJSONArray("email_list"));
		}
	}
	
	private void getLogList(JSONArray list) throws JSONException {
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONProcess json = new JSONProcess(list.getJSONObject(i));
				
				com.melmetor.ccn.vo.Log log = new com.melmetor.ccn.vo.Log();
				log.idx = json.getInt("idx");
				log.type = json.getString("notify_type");
				log.name = json.getString("pretty_log");
				log.push = json.getBoolean("push_checked");
				log.sms = json.getBoolean("sms_checked");
				log.email = json.getBoolean("email_checked");
				
				// The first time a notify_type appears, this creates its list and records the type
				// in notificationCategory, which keeps first-seen order.
				if (Setting.notificationLog.get(log.type) == null) {
					Setting.notificationCategory.add(log.type);
					Setting.notificationLog.put(log.type, new ArrayList<com.melmetor.ccn.vo.Log>());
				}
				
				// Skips a log that this type's list already contains, as judged by its contains
				// method.
				if (!Setting.notificationLog.get(log.type).contains(log)) {
					Setting.notificationLog.get(log.type).add(log);
				}
			}
		}
	}
	
	/**
	 * Adds each entry once and skips values already in Setting.sms; getEmailList does the same for
	 * Setting.email.
	 */
	private void getSmsList(JSONArray list) throws JSONException {
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				if (!Setting.sms.contains(list.getString(i))) {
					Setting.sms.add(list.getString(i));
				}
			}
		}
	}
	
	private void getEmailList(JSONArray list) throws JSONException {
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				if (!Setting.email.contains(list.getString(i))) {
					Setting.email.add(list.getString(i));
				}
			}
		}
	}
}

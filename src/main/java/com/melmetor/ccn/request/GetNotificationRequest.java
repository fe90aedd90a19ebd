/*
 * Requests one page of notifications filtered by type and turns the JSON array reply into
 * Notification objects for NotificationResult. setParams sends the user index, page, page size,
 * timezone and type filter. onSuccess builds the list in reply order. A JSONException on any
 * element discards the whole page and reports false with a null list.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.R;
import com.melmetor.ccn.process.JSONProcess;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.result.NotificationResult;
import com.melmetor.ccn.vo.Const;
import com.melmetor.ccn.vo.Notification;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationRequest extends AbstractJSONRequest {
	private static final String URL = "v2/getNotifications";
	
	private NotificationResult result;
	
	private List<String> types;
	private int page;
	
	public GetNotificationRequest(NotificationResult result, List<String> types, int page) {
		super(URL);
		this.result = result;
		
		this.types = types;
		this.page = page;
	}

	@Override
	void setParams() {
		addHeader("Token", User.userToken);
		postParams.put("userIdx", User.idx);
		postParams.put("page", page);
		postParams.put("limit", Const.LIMIT);
		postParams.put("timezone", Setting.timezone);
		// add appends instead of replacing, so each entry in types becomes its own notifyType[]
		// value; for example, types [A, B] sends two values. types must not be null, because the
		// for-each loop would then throw NullPointerException.
		for (String type : types) {
			postParams.add("notifyType[]", type);
		}
	}
	
	private void result(boolean result, List<Notification> notificationList) {
		if (this.result != null) {
			this.result.resultNotification(result, notificationList);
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
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		List<Notification> notificationList = new ArrayList<>();
		try {
			for (int i = 0; i < response.length(); i++) {
				JSONProcess json = new JSONProcess(response.getJSONObject(i));
				
				Notification notification = new Notification();
				notification.idx = json.getInt("idx");
				notification.clientIdx = json.getInt("client_idx");
				notification.type = json.getString("notify_type");
				notification.desc = json.getString("client_desc");
				notification.name = json.getString("pretty_log");
				// Dates are compared with the literal text null. With an occur_date, the entry
				// gets a resolved or unresolved description and the pretty occurrence time.
				// Without one, only pretty_time is set, and solveDesc and solveType keep their
				// defaults.
				if (!json.getString("occur_date").equals("null")) {
					if (!json.getString("solve_date").equals("null")) {
						// Example: a pretty_solve_date of 10:30 gives the Resolved_at string, a
						// space and then 10:30.
						notification.solveDesc = ViewProcess.getString(R.string.Resolved_at) + " " + json.getString("pretty_solve_date");						
						notification.solveType = Notification.SOLVE;
					} else {
						notification.solveDesc = ViewProcess.getString(R.string.Not_Resolved);
						notification.solveType = Notification.NOT_SOLVE;
					}
					notification.time = json.getString("pretty_occur_date");
				} else { 
					notification.time = json.getString("pretty_time");
				}
				
				notificationList.add(notification);
			}
			result(true, notificationList);
		} catch (JSONException e) {
			e.printStackTrace();
			result(false, null);
		}
	}
}

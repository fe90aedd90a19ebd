/*
 * Fetches the server's timezone list, appends each new zone to Setting.timezoneList and reports
 * success or failure through TimezoneResult. Only the token header is sent, with no parameters.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.process.JSONProcess;
import com.melmetor.ccn.result.TimezoneResult;
import com.melmetor.ccn.vo.GMT;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTimezoneRequest extends AbstractJSONRequest {
	private static final String URL = "getTimezone";
	
	private TimezoneResult result;
	
	public GetTimezoneRequest(TimezoneResult result) {
		super(URL);
		this.result = result;
	}

	@Override
	void setParams() {
		addHeader("Token", User.userToken);
	}
	
	private void result(boolean result) {
		if (this.result != null) {
			this.result.resultTimezone(result);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		Log.d("aaaaaaaa", "aaaaaaaa1 "+URL);
		result(false);
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.d("aaaaaaaa", "aaaaaaaa2 "+URL);
		result(false);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		JSONProcess json = new JSONProcess(response);
		
		try {
			getTimezone(json.getJSONArray("timezones"));
			
			result(true);
		} catch (JSONException e) {
			e.printStackTrace();
			result(false);
		}
	}
	
	/**
	 * Each entry becomes a GMT holding its form and name. Entries the list already contains are
	 * skipped, so repeated calls add only new zones and never remove old ones. A JSONException
	 * part way through keeps the entries added before it.
	 */
	private void getTimezone(JSONArray list) throws JSONException {
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONProcess json = new JSONProcess(list.getJSONObject(i));
				
				GMT gmt = new GMT();
				gmt.form = json.getString("form");
				gmt.name = json.getString("name");
				
				if (!Setting.timezoneList.contains(gmt)) {
					Setting.timezoneList.add(gmt);
				}
			}
		}
	}
}

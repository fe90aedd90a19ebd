/*
 * Asks whether the user has unread notifications. The reply body is read as a plain integer count
 * rather than as JSON, and UnreadResult receives whether the request worked and whether the count
 * is positive.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.result.UnreadResult;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class GetUnreadNotiRequest extends AbstractJSONRequest {
	private static final String URL = "getUnreadNoti";
	
	private UnreadResult result;
	
	public GetUnreadNotiRequest(UnreadResult result) {
		super(URL);
		this.result = result;
	}

	@Override
	void setParams() {
		addHeader("Token", User.userToken);
	}

	private void result(boolean result, boolean unread) {
		if (this.result != null) {
			this.result.resultUnread(result, unread);
		}
	}
	
	/**
	 * Parses the body the same way as onSuccess, so a numeric body still produces a successful
	 * result on this failure path.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		try {
			int count = Integer.parseInt(responseString);
			if (count > 0) {
				result(true, true);
			} else {
				result(true, false);
			}
		} catch (NumberFormatException e) {
			result(false, false);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.d("aaaaaaaa", "aaaaaaaa2 "+URL);
		result(false, false);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		try {
			// Example: 3 gives (true, true), and 0 or -1 gives (true, false). Text that is not an
			// integer, or a null body, throws NumberFormatException and gives (false, false).
			int count = Integer.parseInt(responseString);
			if (count > 0) {
				result(true, true);
			} else {
				result(true, false);
			}
		} catch (NumberFormatException e) {
			result(false, false);
		}
	}
}

/*
 * Fetches a single client by index, writes its fields into the shared Datas.bin map and reports
 * the outcome through ClientResult. setParams sends the token header, user index, timezone and
 * client index. onSuccess reads only the first element of the clients array, then updates or
 * creates the Bin and reports the index. Both failure callbacks and any JSONException report false
 * with index -1.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.R;
import com.melmetor.ccn.process.JSONProcess;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.result.ClientResult;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientRequest extends AbstractJSONRequest {
	private static final String URL = "getClient";

	private ClientResult result;
	/**
	 * Sent as clientIdx, used as the key into Datas.bin, and passed back to the callback on
	 * success.
	 */
	private int idx;

	public GetClientRequest(ClientResult result, int idx) {
		super(URL);
		this.result = result;
		this.idx = idx;
	}

	@Override
	void setParams() {
		addHeader("Token", User.userToken);
		postParams.put("userIdx", User.idx);
		postParams.put("timezone", Setting.timezone);
		postParams.put("clientIdx", idx);
	}

	/**
	 * Calls the callback only when one was given, so a null ClientResult makes the request report
	 * nothing.
	 */
	private void result(boolean result, int idx) {
		if (this.result != null) {
			this.result.resultClient(result, idx);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		Log.d("aaaaaaaa", "aaaaaaaa1 "+URL);
		result(false, -1);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.d("aaaaaaaa", "aaaaaaaa2 "+URL);
		result(false, -1);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			JSONArray data = response.getJSONArray("clients");

			// An empty clients array makes getJSONObject(0) throw JSONException, which is reported
			// as a failure.
			JSONProcess json = new JSONProcess(data.getJSONObject(0));
			getClient(json);

			result(true, idx);
		} catch (JSONException e) {
			e.printStackTrace();
			result(false, -1);
		}
	}

	private void getClient(JSONProcess json) throws JSONException {
		Bin bin;
		// Reuses the Bin already stored for this index, so code holding it sees the update.
		// Otherwise a new Bin is put into the map before its fields are read, so a JSONException
		// part way through leaves a partly filled Bin stored.
		if (Datas.bin.get(idx) != null) {
			bin = Datas.bin.get(idx);
		} else {
			bin = new Bin();
			bin.idx = idx;
			Datas.bin.put(idx, bin);
		}

		String serial = json.getString("serial");
		if (serial != null) {
			bin.serial = serial;
		} else {
			bin.serial = "";
		}
		bin.name = json.getString("client_desc");
		bin.type = json.getString("client_type");
		bin.typeName = json.getString("client_type_name");
		bin.latitude = json.getDouble("latitude");
		bin.longitude = json.getDouble("longitude");
		bin.address = json.getString("address");
		bin.volume = json.getInt("volume");
		bin.lastCollection = json.getString("last_collection");

		// For the type code 00000 the serial read above is overwritten with the localized NA
		// string.
		if (bin.type.equals("00000")) {
			bin.serial = ViewProcess.getString(R.string.NA);
		}
	}
}

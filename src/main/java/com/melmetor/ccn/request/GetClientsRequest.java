/*
 * Loads the full client list with sorting requested and refreshes shared state: Datas.bin for
 * clients, and Datas.category and Datas.tag for tag groups and the Users tree. onSuccess runs
 * getBin, getTag and getUserTag in that order. getUserTag relies on getTag having added the Users
 * category, because it removes that category when the tree is empty. A JSONException stops the
 * chain, keeps the earlier updates and reports false.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.R;
import com.melmetor.ccn.process.JSONProcess;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.result.SuccessResult;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.Tag;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetClientsRequest extends AbstractJSONRequest {
	private static final String URL = "getClients";
	
	private SuccessResult result;
	
	public GetClientsRequest(SuccessResult result) {
		super(URL);
		this.result = result;
	}

	@Override
	void setParams() {
		addHeader("Token", User.userToken);
		postParams.put("userIdx", User.idx);
		postParams.put("timezone", Setting.timezone);
		postParams.put("isSort",true);
	}
	
	private void result(boolean result, String message) {
		if (this.result != null) {
			this.result.resultSuccess(result, message);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		Log.d("aaaaaaaa", "aaaaaaaa1 "+URL);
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
			getBin(json.getJSONArray("clients"));
			getTag(json.getJSONArray("user_tags"));
			getUserTag(json.getJSONArray("user_tree"));
			
			result(true, null);
		} catch (JSONException e) {
			e.printStackTrace();
			result(false, null);
		}
	}
	
	/**
	 * Merges each client by client_idx. An existing Bin is updated in place; a new Bin is stored
	 * only at the end of its iteration, so a JSONException in the middle of an object leaves that
	 * new Bin out of the map.
	 */
	private void getBin(JSONArray dataList) throws JSONException {
		if (dataList != null) {
			for (int i = 0; i < dataList.length(); i++) {
				JSONProcess json = new JSONProcess(dataList.getJSONObject(i));
				
				int idx = json.getInt("client_idx");
				
				Bin bin;
				if (Datas.bin.get(idx) != null) {
					bin = Datas.bin.get(idx);
				} else {
					bin = new Bin();
				}
				
				bin.idx = idx;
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
				// Replaces the tags wholesale with the list parsed from parse_tag instead of
				// merging them with earlier tags.
				bin.tags = getBinTag(json.getJSONArray("parse_tag"));
				
				if (bin.type.equals("00000")) {
					bin.serial = ViewProcess.getString(R.string.NA);
				}
				Datas.bin.put(idx, bin);
			}
		}
	}
	
	private List<Tag> getBinTag(JSONArray list) throws JSONException {
		List<Tag> tagList = new ArrayList<>();
		
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONProcess json = new JSONProcess(list.getJSONObject(i));
				
				Tag tag = new Tag();
				tag.category = json.getString("category");
				tag.name = json.getString("tag");
				
				tagList.add(tag);
			}
		}
		
		return tagList;
	}
	
	/**
	 * Registers each tag group once, and the first occurrence of a category wins. For Users only
	 * the name is added here, since its tags come from user_tree. Other groups are kept only if
	 * their datas list is non-empty. Example: [{Users}, {Area, datas [A, B]}, {Zone, datas []}]
	 * gives categories [Users, Area], with Area mapped to two tags.
	 */
	private void getTag(JSONArray dataList) throws JSONException {
		if (dataList != null) {
			for (int i = 0; i < dataList.length(); i++) {
				JSONProcess json = new JSONProcess(dataList.getJSONObject(i));
				
				String category = json.getString("category");
				
				// A repeated Users entry falls into the else branch, where the contains check
				// keeps it from being stored again.
				if (category.equals("Users") && !Datas.category.contains(category)) {
					Datas.category.add(category);
				} else {
					List<Tag> tagList = getTag(category ,json.getJSONArray("datas"));
					if (!tagList.isEmpty() && !Datas.category.contains(category)) {
						Datas.category.add(category);
						Datas.tag.put(category, tagList);
					}
				}
			}
		}
	}

	/**
	 * Each array entry is a plain string and becomes a Tag of the given category.
	 */
	private List<Tag> getTag(String category, JSONArray list) throws JSONException {
		List<Tag> tagList = new ArrayList<>();
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				Tag tag = new Tag();
				tag.category = category;
				tag.name = list.getString(i);
				
				tagList.add(tag);
			}
		}
		return tagList;
	}
	
	/**
	 * Builds the Users tree only once: if Datas.tag already has Users, user_tree is ignored.
	 * Children go one level deep, and an empty tree removes Users from the categories.
	 */
	private void getUserTag(JSONArray dataList) throws JSONException {
		if (Datas.tag.get("Users") == null) {
			List<Tag> tagList = new ArrayList<>();
			if (dataList != null) {
				for (int i = 0; i < dataList.length(); i++) {
					JSONProcess json = new JSONProcess(dataList.getJSONObject(i));
					
					Tag tag = new Tag();
					tag.id = json.getInt("id");
					tag.category = "Users";
					tag.name = json.getString("name");
					tag.child = getUserTagNode(json.getJSONArray("nodes"));
					
					tagList.add(tag);
				}
			}
			
			if (!tagList.isEmpty()) {
				Datas.tag.put("Users", tagList);
			} else {
				Datas.category.remove("Users");
			}
		}
	}

	/**
	 * Child tags are flagged with isChild and have no children of their own.
	 */
	private List<Tag> getUserTagNode(JSONArray list) throws JSONException {
		List<Tag> tagList = new ArrayList<>();
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONProcess json = new JSONProcess(list.getJSONObject(i));
				
				Tag tag = new Tag();
				tag.id = json.getInt("id");
				tag.category = "Users";
				tag.name = json.getString("name");
				tag.isChild = true;
				
				tagList.add(tag);
			}
		}
		return tagList;
	}
}

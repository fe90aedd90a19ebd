/*
 * Saves one user setting by posting it to setSettings under its type key, together with the stored
 * User token and index. It reports resultSetting(boolean, type) on the optional SettingResult, so
 * the caller knows which setting the outcome belongs to. The constructor used decides whether the
 * setting is one string or an int array.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetSettingRequest  extends AbstractJSONRequest {

    private static final String URL = "setSettings";

    private SettingResult result;

    private String type, value;
    private int[] values;

    public SetSettingRequest(SettingResult result, String type, String value){
        super(URL);

        this.result = result;

        this.type = type;
        this.value = value;
    }

    public SetSettingRequest(SettingResult result, String type, int[] values){
        super(URL);

        this.result = result;

        this.type = type;
        this.values = values;
    }


    @Override
    void setParams() {
        addHeader("Token", User.userToken);
        postParams.put("userIdx", User.idx);
        // The string form is used when it is set. The array form calls add once per element under
        // the same key, so {1, 3} gives type=1 and type=3. When neither is set, only userIdx is
        // sent.
        if(value!=null)
            postParams.put(type, value);
        else if(values!=null)
            for(int value : values){
                postParams.add(type, ""+value);
            }

    }

    private void result(boolean result){
        if(this.result!=null)
            this.result.resultSetting(result, type);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        Log.d("aaaaaaaa", "aaaaaaaa1 "+URL+" "+throwable+" "+responseString);
        result(false);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.d("aaaaaaaa", "aaaaaaaa2 "+URL);
        result(false);
    }

    /**
     * A JSON-object reply calls no callback; success is reported only when the reply parses as a
     * JSON array.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        result(true);
    }

}

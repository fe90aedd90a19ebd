/*
 * Logs the current user out by posting User.idx, the push token and the device type to the logout
 * endpoint, with User.userToken in a Token header. It reports the outcome through
 * resultSuccess(boolean, null) on the optional SuccessResult.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.result.SuccessResult;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LogoutRequest extends AbstractJSONRequest {

    private static final String URL = "logout";

    private SuccessResult result;

    public LogoutRequest(SuccessResult result){
        super(URL);

        this.result = result;
    }


    @Override
    void setParams() {
        addHeader("Token", User.userToken);
        postParams.put("userIdx", User.idx);
        // The key here is push_token, while the login request sends the same value under
        // pushToken.
        postParams.put("push_token", User.pushToken);
        postParams.put("deviceType","android");
    }

    private void result(boolean result, String message){
        if(this.result!=null)
            this.result.resultSuccess(result, message);

    }


    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("aaaaaaaa", "aaaaaaaa1 "+URL);
        result(false, null);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.d("aaaaaaaa", "aaaaaaaa2 "+URL+errorResponse);
        result(false, null);
    }

    /**
     * Any JSON-object reply counts as success without its content being read, and the message
     * passed back is null on every path.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        result(true, null);
    }

}

/*
 * Logs a user in by posting the email, password, device type, push token and app type to v2/login,
 * and turns the reply into one resultLogin(boolean, message) call on the optional LoginResult.
 * When the success flag is true, it stores the returned authToken and userIdx in the static User
 * fields. The logout, routing and settings requests later send those fields as their Token header
 * and userIdx, so a login has to succeed before they are made.
 */
package com.melmetor.ccn.request;

import android.util.Log;

import com.melmetor.ccn.R;
import com.melmetor.ccn.process.JSONProcess;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.result.LoginResult;
import com.melmetor.ccn.vo.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends AbstractJSONRequest {

    private static final String URL = "v2/login";

    private LoginResult result;

    private String userId;
    private String password;

    public LoginRequest(LoginResult result, String userId, String password){
        super(URL);

        this.result = result;

        this.userId = userId;
        this.password = password;
    }


    @Override
    void setParams() {
        postParams.put("email", userId);
        postParams.put("passwd",password);
        postParams.put("deviceType","android");
        // A null push token is replaced by an empty string, so the parameter is always sent and
        // User.pushToken is non-null for later requests such as logout.
        if(User.pushToken == null)
            User.pushToken = "";
        postParams.put("pushToken", User.pushToken);

        String appType;
        if(User.isGoogleService){
            appType = "google";
        }
        else{
            appType = "china";
        }
        postParams.put("appType", appType);
    }


    /**
     * Null-safe forwarding: when no callback was given, the outcome is dropped.
     */
    private void result(boolean result, String message){
        if(this.result!=null)
            this.result.resultLogin(result, message);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d("aaaaaaaa", "aaaaaaaa1 "+URL);
        result(false, null);
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.d("aaaaaaaa", "aaaaaaaa2 "+URL+errorResponse);
        if(errorResponse==null)
            result(false, null);
        else {
            JSONProcess json = new JSONProcess(errorResponse);
            try {
                String localizedMessage = null;
                if(json!=null){
                    String message = json.getString("message");
                    // Only this exact server text is mapped to a localized string. Any other
                    // message leaves localizedMessage null, so the caller gets false with no text.
                    if(message.equals("Incorrect User ID or password. Please try again.")){
                        localizedMessage = ViewProcess.getString(R.string.Incorrect_User_ID_or_password_Please_try_again);
                    }
                }
                result(false, localizedMessage);
            } catch (JSONException e) {
                e.printStackTrace();
                result(false, null);
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        JSONProcess json = new JSONProcess(response);
        try {
            boolean r = json.getBoolean("success");

            // The token and index are written before the callback fires, so the listener can issue
            // authenticated requests at once. When the flag is false, the server's message is
            // passed through unchanged.
            if(r){
                User.userToken = json.getString("authToken");
                User.idx = json.getInt("userIdx");

                result(true, null);
            }
            else {
                String message = json.getString("message");
                result(false, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result(false, null);
        }
    }

}

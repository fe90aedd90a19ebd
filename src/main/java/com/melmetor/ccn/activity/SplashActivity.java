/*
 * Start-up runs as a chain of asynchronous callbacks. login() sends a LoginRequest. resultLogin,
 * on success, stores the credentials and sends GetSettingRequest. resultSuccess applies
 * Setting.language and sends GetTimezoneRequest. resultTimezone opens the map screen and finishes.
 * The loading indicator stays up across the whole chain, and each failure branch cancels it and
 * shows the server message in an AlertOkDialog. The fields userId and password carry the attempted
 * login from login() to resultLogin.
 */
package com.melmetor.ccn.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melmetor.ccn.R;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.melmetor.ccn.process.Encryption;
import com.melmetor.ccn.process.PreferenceProcess;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.GetSettingRequest;
import com.melmetor.ccn.request.GetTimezoneRequest;
import com.melmetor.ccn.request.LoginRequest;
import com.melmetor.ccn.result.LoginResult;
import com.melmetor.ccn.result.SuccessResult;
import com.melmetor.ccn.result.TimezoneResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

/**
 * The start: logs in with the stored login, or with the form when there is none, loads the
 * settings and time zones, and opens the map screen with the clientIdx it was given.
 */
public class SplashActivity extends AppCompatActivity implements LoginResult, SuccessResult, TimezoneResult {

    private EditText editId, editPassword;
    /**
     * The login being tried; password is the SHA-256 hash that is sent and stored.
     */
    private String userId, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewProcess.init(this);
        setContentView(R.layout.activity_splash);

        // Decided once here; resultTimezone reads this flag to choose between MapsActivity and
        // BaiduMapsActivity.
        User.isGoogleService = isGoogleService();

        editId = findViewById(R.id.edit_id);
        editPassword = findViewById(R.id.edit_password);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.hideKeyboard(getCurrentFocus());
                // The typed password is hashed before sending, so the value stored on success is
                // already the hash and the stored-login path can send it back unchanged.
                login(editId.getText().toString(), Encryption.sha(editPassword.getText().toString()));
            }
        });

        // A stored login (cleared by logout) logs in again by itself.
        if (PreferenceProcess.get("userId") != null && PreferenceProcess.get("password") != null) {
            // The stored value is sent as it is, without going through Encryption.sha again, since
            // it was stored already hashed.
            login(PreferenceProcess.get("userId"), PreferenceProcess.get("password"));
        }
    }

    /**
     * The map screen needs Google Play services; without it the Baidu map is used.
     */
    private boolean isGoogleService() {
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Kept in fields because resultLogin receives only a flag and a message; these fields are what
     * get stored once the server accepts them.
     */
    private void login(String userId, String password) {
        this.userId = userId;
        this.password = password;
        ViewProcess.showLoading(this);
        new LoginRequest(this, userId, password).executePost();
    }

    @Override
    public void resultLogin(boolean isLogin, String message) {
        if (isLogin) {
            User.id = userId;
            // Written only after a successful login, so a rejected form login never replaces the
            // stored pair.
            PreferenceProcess.put("userId", userId);
            PreferenceProcess.put("password", password);
            // The loading indicator from login() is left showing; a later step in the chain
            // cancels it.
            new GetSettingRequest(this).executePost();
        } else {
            ViewProcess.cancelLoading();
            new AlertOkDialog(this, message).show();
        }
    }

    @Override
    public void resultSuccess(boolean isSuccess, String message) {
        if (isSuccess) {
            // The language from the loaded settings is applied before the time zones are
            // requested.
            ViewProcess.setLanguage(Setting.language);
            new GetTimezoneRequest(this).executePost();
        } else {
            ViewProcess.cancelLoading();
            new AlertOkDialog(this, message).show();
        }
    }

    @Override
    public void resultTimezone(boolean isSuccess) {
        // isSuccess is not checked, so the map screen opens whether or not the time zones loaded.
        ViewProcess.cancelLoading();
        Intent intent = new Intent(this, User.isGoogleService ? MapsActivity.class : BaiduMapsActivity.class);
        // Passes -1 when the intent that started this screen carried no clientIdx.
        intent.putExtra("clientIdx", getIntent().getIntExtra("clientIdx", -1));
        startActivity(intent);
        // Finishing removes this screen, so Back from the map does not return to it.
        finish();
    }
}

/*
 * Shows the settings menu and sends each row to its own screen. onCreate binds the views, attaches
 * click handlers in three groups, then fills every label through setText. The language and time
 * zone screens are opened for a result, and a RESULT_OK from either reruns setText so the language
 * and zone shown are refreshed. The other screens are opened without a result. Logout sends a
 * LogoutRequest; on success resultSuccess wipes the session data held in static fields of Datas,
 * Setting and the map activities, then restarts at SplashActivity in a fresh task.
 */
package com.melmetor.ccn.activity.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.activity.SplashActivity;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.melmetor.ccn.activity.setting.notification.EmailNotificationActivity;
import com.melmetor.ccn.activity.setting.notification.PushNotificationActivity;
import com.melmetor.ccn.activity.setting.notification.SmsNotificationActivity;
import com.melmetor.ccn.process.PreferenceProcess;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.LogoutRequest;
import com.melmetor.ccn.result.SuccessResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.GMT;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

public class SettingActivity extends AppCompatActivity implements SuccessResult{

    /**
     * Request codes that let onActivityResult tell which child screen has returned.
     */
    private static final int REQUEST_LANGUAGE = 100;
    private static final int REQUEST_TIMEZONE = 200;

    private TextView textTitle,
            titleAccount, titleUserId, titlePassword, titleLanguage, titleTimezone, titleThreshold,
            titleNotification, titleEmail, titleSms, titlePush, titleBusiness,
            titleVersion, titleLogout, textUserId, textLanguage, textTimezone, textVersion;
    private LinearLayout btnPassword, btnLanguage, btnTimezone, btnThreshold,
            btnEmail, btnSms, btnPush, btnBusiness, btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initActionBar();
        initView();
        initAccount();
        initNotification();
        initEtc();
        // Runs last because it writes into every view looked up above, including titleVersion,
        // which is only found in initEtc.
        setText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the language and time zone codes are acted on, and both fall through to the same
        // refresh. Any other result code, such as a cancel, leaves the labels as they were.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TIMEZONE:
                case REQUEST_LANGUAGE:
                    setText();
                    break;
            }
        }
    }

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title);

        // Kept in a field so setText can set the title along with the other labels.
        textTitle = getSupportActionBar().getCustomView().findViewById(R.id.text_title);
    }

    private void initView() {
        // 계정 정보
        titleAccount = findViewById(R.id.text_account);
        // 유저 아이디
        titleUserId = findViewById(R.id.text_title_userId);
        // 비밀번호
        titlePassword = findViewById(R.id.text_title_password);
        // Language
        titleLanguage = findViewById(R.id.text_title_language);
        // Time Zone
        titleTimezone = findViewById(R.id.text_title_timezone);
        // Fill level threshold
        titleThreshold = findViewById(R.id.text_title_threshold);
        // 알림 설정
        titleNotification = findViewById(R.id.text_notification);
        // 이메일 알림
        titleEmail = findViewById(R.id.text_title_email);
        // SMS
        titleSms = findViewById(R.id.text_title_sms);
        // 푸시 알림
        titlePush = findViewById(R.id.text_title_push);
        // Business Hours,
        titleBusiness = findViewById(R.id.text_title_business);
        // Logout
        titleLogout = findViewById(R.id.text_title_logout);

        // id
        textUserId = findViewById(R.id.text_userId);
        // language
        textLanguage = findViewById(R.id.text_language);
        // timezone
        textTimezone = findViewById(R.id.text_timezone);
        // version
        textVersion = findViewById(R.id.text_version);

        // 비밀번호 변경
        btnPassword = findViewById(R.id.btn_password);
        // 언어 설정
        btnLanguage = findViewById(R.id.btn_language);
        // 시간대 설정
        btnTimezone = findViewById(R.id.btn_timezone);
        // Fill level threshold
        btnThreshold = findViewById(R.id.btn_threshold);
        // 이메일 알림 설정
        btnEmail = findViewById(R.id.btn_email);
        // sms 알림 설정
        btnSms = findViewById(R.id.btn_sms);
        // push 알림 설정
        btnPush = findViewById(R.id.btn_push);
        // Business 알림 설정
        btnBusiness = findViewById(R.id.btn_business);
        // logout
        btnLogout = findViewById(R.id.btn_logout);
    }

    private void initAccount() {
        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PasswordSettingActivity.class);
                // Opened without a request code, so returning from this screen does not refresh
                // the labels here.
                startActivity(intent);
            }
        });

        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, LanguageActivity.class);
                // Comes back through onActivityResult with REQUEST_LANGUAGE, which triggers
                // setText.
                startActivityForResult(intent, REQUEST_LANGUAGE);
            }
        });

        btnTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, TimezoneActivity.class);
                startActivityForResult(intent, REQUEST_TIMEZONE);
            }
        });

        btnThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ThresholdActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initNotification() {
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, EmailNotificationActivity.class);
                startActivity(intent);
            }
        });

        btnSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, SmsNotificationActivity.class);
                startActivity(intent);
            }
        });

        btnPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PushNotificationActivity.class);
                startActivity(intent);
            }
        });

        btnBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, BusinessActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initEtc() {
        // version
        titleVersion = findViewById(R.id.text_title_version);
        PackageInfo info = null;
        try {
            // Flag 0 asks only for the basic package fields, which include versionName.
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(info == null)
            textVersion.setText(null);
        else {
            String version = info.versionName;
            textVersion.setText(version);

            // logout
            btnLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProcess.showLoading(SettingActivity.this);
                    // The loading indicator shown just above is dismissed in resultSuccess.
                    new LogoutRequest(SettingActivity.this).executePost();
                }
            });
        }
    }

    /**
     * Sets every label from string resources, then fills in the user ID, language and zone values.
     * It runs from onCreate and again from onActivityResult, so it only overwrites text and
     * attaches nothing.
     */
    private void setText() {
        textTitle.setText(R.string.Settings);
        titleAccount.setText(R.string.ACCOUNT_INFORMATION);
        titleUserId.setText(R.string.User_ID);
        titlePassword.setText(R.string.Password);
        titleLanguage.setText(R.string.Language);
        titleTimezone.setText(R.string.Time_Zone);
        titleThreshold.setText(R.string.Fill_level_threshold);
        titleNotification.setText(R.string.NOTIFICATION_SETTINGS);
        titleEmail.setText(R.string.Email_Notification);
        titleSms.setText(R.string.SMS_Notification);
        titlePush.setText(R.string.Push_Notification);
        titleBusiness.setText(R.string.Business_Hours);
        titleVersion.setText(R.string.Version);
        titleLogout.setText(R.string.Logout);

        textUserId.setText(User.id);
        // The locale's language is named in that same language; for example, a French locale shows
        // "français".
        textLanguage.setText(getResources().getConfiguration().locale.getDisplayLanguage(getResources().getConfiguration().locale));
        textTimezone.setText(getTimezoneName());
    }

    /**
     * Walks Setting.timezoneList looking for the entry whose name equals Setting.timezone, and
     * returns that entry's form text. It returns null when nothing matches, for example once the
     * list has been cleared, and the TextView then shows empty text.
     */
    private String getTimezoneName() {
        for(GMT timezone : Setting.timezoneList) {
            if(Setting.timezone.equals(timezone.name))
                return timezone.form;
        }
        return null;
    }

    @Override
    public void resultSuccess(boolean success, String result) {
        ViewProcess.cancelLoading();
        if(success) {
            // Every field cleared here is static, so it lives as long as the process and would
            // otherwise carry this account's data into the next login.
            PreferenceProcess.put("userId", null);
            Datas.bin.clear();
            Datas.collected.clear();
            Datas.notCollected.clear();
            Datas.category.clear();
            Datas.tag.clear();
            // The three fill flags are reset with only the low-fill flag on.
            Datas.highFill = false;
            Datas.middleFill = false;
            Datas.lowFill = true;
            // A fresh 7 by 24 array replaces the grid, and every cell of a new Java boolean array
            // is false.
            Setting.businessHours = new boolean[7][24];
            Setting.notificationCategory.clear();
            Setting.notificationLog.clear();
            Setting.timezoneList.clear();
            Setting.sms.clear();
            Setting.email.clear();
            // Set back to true on both map screens so the next session starts with it on.
            MapsActivity.moveState = true;
            BaiduMapsActivity.moveState = true;

            Intent intentLogout = new Intent(getApplicationContext(), SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
            // pressing back from the splash screen cannot return to settings.
            intentLogout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentLogout);
        }
        else
            new AlertOkDialog(this, null).show();
    }
}

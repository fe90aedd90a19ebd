/*
 * Lets the signed-in user type a new password, checks it as they type, and submits it. Each
 * keystroke in the first field runs validatePassword, which records the outcome in isValid and
 * then always runs validatePasswordConfirm. Keystrokes in the second field run
 * validatePasswordConfirm alone, and that method is what turns Save on or off while editing. Save
 * sends the password as a "password" setting through SetSettingRequest. resultSetting handles the
 * reply: on success it caches the value from Encryption.sha and clears the form.
 */
package com.melmetor.ccn.activity.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.process.Encryption;
import com.melmetor.ccn.process.PreferenceProcess;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.User;

public class PasswordSettingActivity extends AppCompatActivity implements SettingResult{

    private TextView textPasswordResult, textConfirmResult;
    private EditText editPassword, editPasswordConfirm;
    private Button btnSave;
    /**
     * Outcome of the latest validatePassword run, true only when every rule passed.
     * validatePasswordConfirm and onResume both read it, so it must be updated before either of
     * them runs.
     */
    private boolean isValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setting);

        initActionBar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the screen comes to the front, Save is enabled only for a valid, matching password
        // still in the fields.
        btnSave.setEnabled(isValid && editPassword.getText().toString().equals(editPasswordConfirm.getText().toString()));
    }

    @Override
    public void onBackPressed() {
        // An enabled Save means a valid, matching password has been typed but not sent, so leaving
        // asks first. The right button leaves without setting a result; the left one closes the
        // dialog and stays here.
        if(btnSave.isEnabled()) {
            final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this, R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue, R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    PasswordSettingActivity.super.onBackPressed();
                }
            });
            dialog.setBtnLeftOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        else {
            // Nothing is pending, so RESULT_OK is reported to the caller before finishing.
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);
        View actionbarView = getSupportActionBar().getCustomView();

        TextView titleText = actionbarView.findViewById(R.id.text_title);
        titleText.setText(R.string.Change_Password);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first field is read; Save is enabled only while the confirm field
                // equals it, so both hold the same text here.
                String password = editPassword.getText().toString();
                ViewProcess.hideKeyboard(getCurrentFocus());
                ViewProcess.showLoading(PasswordSettingActivity.this);
                // The loading indicator shown just above is dismissed in resultSetting.
                new SetSettingRequest(PasswordSettingActivity.this, "password", password).executePost();
            }
        });
    }

    private void initView() {
        // 비밀번호
        editPassword = findViewById(R.id.edit_password);
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePassword(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 비밀번호 조건 확인
        textPasswordResult = findViewById(R.id.text_password_1);

        // 비밀번호 확인
        editPasswordConfirm = findViewById(R.id.edit_password_confirm);
        editPasswordConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePasswordConfirm();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        textConfirmResult = findViewById(R.id.text_password_2);
    }

    /**
     * Rules are tried in order and only the first failing one is shown. For example, "abcdefgh"
     * passes the length and lowercase checks but fails the uppercase one, so the uppercase message
     * appears. isValid and the red colour are reset first, so every failing branch leaves them
     * that way.
     */
    private void validatePassword(String password) {
        isValid = false;
        textPasswordResult.setTextColor(Color.RED);
        if(password.length() < 8)
            textPasswordResult.setText(R.string.The_password_must_be_at_least_8_characters);
        else if(lacks(password, "[a-z]"))
            textPasswordResult.setText(R.string.The_password_must_include_at_least_one_lowercase_letter);
        else if(lacks(password, "[A-Z]"))
            textPasswordResult.setText(R.string.The_password_must_include_at_least_one_uppercase_letter);
        else if(lacks(password, "\\d"))
            textPasswordResult.setText(R.string.The_password_must_include_at_least_one_number);
        else if(lacks(password, "[\\{\\}\\[\\]\\/?.,;:|\\)/*~`!^\\-_+<>@\\#$%&\\\\=\\(\\'\\\"]"))
            textPasswordResult.setText(R.string.The_password_must_include_at_least_one_special_character);
        else if(password.contains(User.id))
            textPasswordResult.setText(R.string.The_password_cannot_contain_your_user_ID);
        else {
            textPasswordResult.setText(R.string.Valid);
            textPasswordResult.setTextColor(Color.GREEN);
            isValid = true;
        }

        // Rerun the match check, because an edit here can make a matching confirm field stop
        // matching, or make a match valid.
        validatePasswordConfirm();
    }

    private void validatePasswordConfirm() {
        String password = editPassword.getText().toString();
        String passwordConfirm = editPasswordConfirm.getText().toString();
        // Both conditions are needed. Two empty fields are equal, but isValid is false for them,
        // so Save stays off.
        if(password.equals(passwordConfirm) && isValid) {
            textConfirmResult.setText(R.string.Correct);
            textConfirmResult.setTextColor(Color.GREEN);
            btnSave.setEnabled(true);
        }
        else {
            textConfirmResult.setText(R.string.Incorrect);
            textConfirmResult.setTextColor(Color.RED);
            btnSave.setEnabled(false);
        }
    }

    // Returns true when the password does NOT contain a match of the pattern
    private boolean lacks(String password, String pattern) {
        boolean lacks = true;
        // String.matches must match the whole string, so the pattern is wrapped in .* on both
        // sides to find it anywhere. For example, "[A-Z]" becomes ".*[A-Z].*", which matches
        // "abC1".
        String check = ".*" + pattern + ".*";
        if(password.matches(check))
            lacks = false;

        return lacks;
    }

    @Override
    public void resultSetting(boolean success, String kind) {
        ViewProcess.cancelLoading();
        if(success) {
            // The fields still hold the sent password here, so the cached value is taken before
            // they are cleared below.
            PreferenceProcess.put("password", Encryption.sha(editPassword.getText().toString()));
            btnSave.setEnabled(false);
            // Clearing fires both text watchers, which rerun validation on empty text. That leaves
            // isValid false and the confirm label reading Incorrect.
            editPassword.setText(null);
            editPasswordConfirm.setText(null);
            new AlertOkDialog(this, R.string.Settings_successfully_saved).show();
        }
        else
            new AlertOkDialog(this, R.string.Error_occurred_Please_try_again).show();
    }
}

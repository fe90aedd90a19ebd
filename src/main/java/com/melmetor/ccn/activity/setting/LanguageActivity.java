/*
 * The LanguageAdapter gets this activity as its delegate and reports each pick through
 * selectedLanguage, which enables Save only while Setting.language differs from temp. Save sends
 * the current Setting.language as the "language" setting. resultSetting, on success, makes that
 * the new temp and applies it through ViewProcess. Back with an unsaved pick asks first, and
 * Continue puts temp back into Setting before leaving.
 */
package com.melmetor.ccn.activity.setting;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.LanguageAdapter;
import com.melmetor.ccn.delegate.LanguageDelegate;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.Setting;

/**
 * Picks one of Language.value. The choice is written into Setting at once; temp holds the saved
 * language for undo and change detection. A save applies the language and returns RESULT_OK.
 */
public class LanguageActivity extends AppCompatActivity implements LanguageDelegate, SettingResult {

    /**
     * Taken when the activity is constructed; afterwards only a successful save replaces it.
     */
    private String temp = Setting.language;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        initActionBar();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LanguageAdapter(this, this));
    }

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);
        View actionbarView = getSupportActionBar().getCustomView();

        TextView titleText = actionbarView.findViewById(R.id.text_title);
        titleText.setText(R.string.Language);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.showLoading(LanguageActivity.this);
                // Sends whatever Setting.language holds at the moment of the tap, which is the
                // latest pick.
                new SetSettingRequest(LanguageActivity.this, "language", Setting.language).executePost();
            }
        });
    }

    @Override
    public void selectedLanguage() {
        // Going back to the saved language disables Save again; for example, picking another
        // language and then the original leaves nothing to save.
        btnSave.setEnabled(!temp.equals(Setting.language));
    }

    @Override
    public void onBackPressed() {
        // No dialog when the current pick equals the saved one.
        if (temp.equals(Setting.language)) {
            super.onBackPressed();
        } else {
            final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this, R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue, R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Restores the saved language in Setting so the unsaved pick is dropped on
                    // leaving.
                    Setting.language = temp;
                    LanguageActivity.super.onBackPressed();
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
    }

    @Override
    public void resultSetting(boolean success, String kind) {
        // There is only one request in a save, so any reply ends the loading.
        ViewProcess.cancelLoading();
        if (success) {
            temp = Setting.language;
            ViewProcess.setLanguage(Setting.language);
            // The caller sees RESULT_OK even if the user leaves later by Back, because the result
            // is set as soon as a save succeeds.
            setResult(RESULT_OK);
            btnSave.setEnabled(false);
            new AlertOkDialog(this, R.string.Settings_successfully_saved).show();
        } else {
            new AlertOkDialog(this, R.string.Error_occurred_Please_try_again).show();
        }
    }
}

/*
 * Lets the user set the g2y and y2r fill percentages and send them as a "threshold" setting. Each
 * keystroke parses its field into Setting and compares both values against the snapshot to turn
 * Save on or off. Save rejects either value above 100, or a g2y that is not below y2r; otherwise
 * it posts both numbers. On success, resultSetting moves the snapshot forward. Backing out with
 * unsaved values asks first, and if the user continues, the snapshot is copied back into Setting.
 */
package com.melmetor.ccn.activity.setting;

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
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.Setting;

/**
 * Edits the two fill level thresholds g2y and y2r. Edits are written into Setting right away while
 * typing. tempG2y and tempY2r hold the last saved values, used for undo and change detection.
 */
public class ThresholdActivity extends AppCompatActivity implements SettingResult{

    /**
     * Set when the activity object is built, before onCreate, so it holds Setting as it was on
     * entry.
     */
    private int tempG2y = Setting.g2y;
    private int tempY2r = Setting.y2r;
    /**
     * The change state most recently computed by the text watchers.
     */
    private boolean isEnabled = false;
    private Button btnSave;
    private TextView textHigh, textMiddle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threshold);

        initActionBar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed against the snapshot, so Save is on only while Setting still differs from
        // what was last saved.
        btnSave.setEnabled(tempG2y != Setting.g2y || tempY2r != Setting.y2r);
    }

    @Override
    public void onBackPressed() {
        if(Setting.g2y == tempG2y && Setting.y2r == tempY2r) {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
        else {
            final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this, R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue, R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // The watchers wrote the edits straight into the shared Setting, so they are
                    // rolled back here before leaving. No result is set on this path.
                    Setting.g2y = tempG2y;
                    Setting.y2r = tempY2r;
                    ThresholdActivity.super.onBackPressed();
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

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);
        View actionbarView = getSupportActionBar().getCustomView();

        TextView titleText = actionbarView.findViewById(R.id.text_title);
        titleText.setText(R.string.Fill_level_threshold);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.hideKeyboard(getCurrentFocus());
                // For example, g2y 70 with y2r 60 fails the last test, shows the alert and sends
                // nothing; g2y 60 with y2r 80 passes.
                if(Setting.g2y > 100 || Setting.y2r > 100 || Setting.g2y >= Setting.y2r) {
                    new AlertOkDialog(ThresholdActivity.this, R.string.Please_insert_proper_number_in_boundary_for_green_and_yellow_threshold).show();
                    return;
                }
                ViewProcess.showLoading(ThresholdActivity.this);
                int[] threshold = {Setting.g2y, Setting.y2r};
                new SetSettingRequest(ThresholdActivity.this, "threshold", threshold).executePost();
            }
        });
    }

    private void initView() {
        EditText editHigh = findViewById(R.id.edit_high);
        // The field is filled before the watcher is attached, so this first text does not trigger
        // it.
        editHigh.setText(Setting.g2y + "");
        editHigh.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String high = s.toString();
                // Empty text is skipped, so Setting keeps the last parsed value. For example,
                // deleting "75" one character at a time sets g2y to 7, then leaves it at 7 once
                // the field is empty.
                if(!high.isEmpty()) {
                    Setting.g2y = Integer.parseInt(high);
                    isEnabled = tempG2y != Setting.g2y || tempY2r != Setting.y2r;
                    setTextValue();
                    btnSave.setEnabled(isEnabled);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        EditText editMiddle = findViewById(R.id.edit_middle);
        editMiddle.setText(Setting.y2r + "");
        editMiddle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String middle = s.toString();
                if(!middle.isEmpty()) {
                    Setting.y2r = Integer.parseInt(middle);
                    isEnabled = tempG2y != Setting.g2y || tempY2r != Setting.y2r;
                    setTextValue();
                    btnSave.setEnabled(isEnabled);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Looked up after the watchers are attached; this works only because nothing has fired
        // them yet.
        textHigh = findViewById(R.id.text_high);
        textMiddle = findViewById(R.id.text_middle);
        setTextValue();
    }

    private void setTextValue() {
        // Shows each value as an upper-bound label; for example, 70 becomes "~ 70%".
        textHigh.setText("~ " + Setting.g2y + "%");
        textMiddle.setText("~ " + Setting.y2r + "%");
    }

    @Override
    public void resultSetting(boolean success, String kind) {
        ViewProcess.cancelLoading();
        if(success) {
            // The values just sent become the new snapshot, so back leaves without a prompt and
            // onResume keeps Save off.
            tempG2y = Setting.g2y;
            tempY2r = Setting.y2r;

            btnSave.setEnabled(false);
            new AlertOkDialog(this, R.string.Settings_successfully_saved).show();
        }
        else
            new AlertOkDialog(this, R.string.Error_occurred_Please_try_again).show();
    }
}

/*
 * Lets the user choose the time zone kept in the shared Setting.timezone and send that choice to
 * the server. The field temp holds the value last known to be saved. Changes come from a list row
 * (reported through selectedTimezone) or from the Automatic checkbox dialog, and each one compares
 * Setting.timezone with temp to decide whether Save is enabled. Save posts a SetSettingRequest,
 * and its outcome comes back through resultSetting, which advances temp on success. Back with an
 * unsaved change asks for confirmation and then copies temp back into the shared setting.
 */
package com.melmetor.ccn.activity.setting;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.SectionAdapter;
import com.melmetor.ccn.adapter.TimezoneAdpater;
import com.melmetor.ccn.delegate.TimezoneDelegate;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.GMT;
import com.melmetor.ccn.vo.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TimezoneActivity extends AppCompatActivity implements TimezoneDelegate, SettingResult {

    private CheckBox btnAll;
    private Button btnSave;
    private TextView textTitle;

    /**
     * Captured in the constructor, before onCreate, so it holds the value of Setting.timezone at
     * the moment this activity was created.
     */
    private String temp;

    private TimezoneAdpater adapter;

    public TimezoneActivity() {
        this.temp = Setting.timezone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone);

        // initActionBar must run before setText, because setText writes to textTitle and btnSave,
        // which initActionBar finds.
        initActionBar();
        initAll();
        initRecyclerView();
        setText();
    }

    private void initActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);
        View actionbarView = getSupportActionBar().getCustomView();

        textTitle = actionbarView.findViewById(R.id.text_title);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.showLoading(TimezoneActivity.this);
                // Posts the current shared value under the "timezone" key. This activity is the
                // SettingResult, so the reply arrives in resultSetting while the loading view
                // stays up.
                new SetSettingRequest(TimezoneActivity.this,
                        "timezone", Setting.timezone).executePost();
            }
        });
    }

    private void initAll() {
        TextView textAll = findViewById(R.id.text_all);
        textAll.setText(R.string.Automatic);

        btnAll = findViewById(R.id.btn_all);
        // Automatic starts checked only when the stored zone ID equals the device default ID, for
        // example "Europe/Paris" in both.
        btnAll.setChecked(Setting.timezone.equals(TimeZone.getDefault().getID()));
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click never unchecks the box; it only offers to apply the device's own zone.
                btnAll.setChecked(true);
                // Looks for the list entry whose name equals the device default ID, and the dialog
                // shows that entry's form text. If no entry matches, no dialog appears.
                for (GMT item : Setting.timezoneList) {
                    if (item.name.equals(TimeZone.getDefault().getID())) {
                        final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(TimezoneActivity.this,
                                item.form, R.string.Apply, R.string.Cancel);
                        dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Apply copies the entry name into the shared setting, and Save is
                                // enabled only when that name differs from temp.
                                Setting.timezone = item.name;
                                if (!temp.equals(Setting.timezone)) {
                                    btnSave.setEnabled(true);
                                } else {
                                    btnSave.setEnabled(false);
                                }

                                dialog.cancel();
                                adapter.notifyDataSetChanged();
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
            }
        });
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity as its delegate. selectedTimezone reads Setting.timezone,
        // so it expects the new choice to be stored already when it is called.
        adapter = new TimezoneAdpater(this, this);

        SectionAdapter sectionAdapter = new SectionAdapter(this, adapter);
        List<SectionAdapter.Section> sections = new ArrayList<>();
        // One section at position 0 with an empty title wraps the whole list.
        sections.add(new SectionAdapter.Section(0,""));
        SectionAdapter.Section[] total = new SectionAdapter.Section[sections.size()];
        sectionAdapter.setSections(sections.toArray(total));

        recyclerView.setAdapter(sectionAdapter);
    }

    private void setText() {
        textTitle.setText(R.string.Time_Zone);

        btnSave.setText(R.string.Save);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume Save is enabled only while the selection differs from temp.
        btnSave.setEnabled(!temp.equals(Setting.timezone));
    }

    @Override
    public void onBackPressed() {
        if (!Setting.timezone.equals(temp)) {
            final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this,
                    R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue,
                    R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Continue throws away the unsaved choice by putting temp back into the shared
                    // setting before the activity closes.
                    Setting.timezone = temp;
                    TimezoneActivity.super.onBackPressed();
                }
            });
            dialog.setBtnLeftOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            // Only a clean exit sets RESULT_OK here; the discard path leaves the result unset.
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void selectedTimezone() {
        // The Automatic box is worked out again from the new selection, so picking the device zone
        // from the list also checks it.
        btnAll.setChecked(Setting.timezone.equals(TimeZone.getDefault().getID()));

        if (!temp.equals(Setting.timezone)) {
            btnSave.setEnabled(true);
        } else {
            btnSave.setEnabled(false);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void resultSetting(boolean result, String type) {
        // The loading view is removed for both outcomes.
        ViewProcess.cancelLoading();
        if (result) {
            // On success the current value becomes the new baseline, so Back no longer prompts. On
            // failure temp is unchanged, the change stays unsaved and Save stays enabled.
            temp = Setting.timezone;
            btnSave.setEnabled(false);
            setResult(RESULT_OK);

            new AlertOkDialog(this, R.string.Settings_successfully_saved).show();
        } else {
            new AlertOkDialog(this, R.string.Error_occurred_Please_try_again).show();
        }
    }

}

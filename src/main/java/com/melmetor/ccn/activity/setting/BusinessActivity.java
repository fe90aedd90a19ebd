/*
 * Setting.businessHours holds one boolean row per day. showDay swaps the list between the shared
 * BusinessAdapter, which lists the days, and a new DayAdapter for one day. Changes come back
 * through selectedTime, which enables Save only while Setting differs from the temp copies. Saving
 * is two requests in sequence: the "businessHours" reply makes resultSetting send
 * "businessHoursDisabled", and only that second reply ends the loading and takes new temp copies.
 * Leaving with unsaved edits, after confirmation, puts the temp copies back into Setting.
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
import com.melmetor.ccn.adapter.BusinessAdapter;
import com.melmetor.ccn.adapter.DayAdapter;
import com.melmetor.ccn.delegate.DayDelegate;
import com.melmetor.ccn.process.ItemClickSupport;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.Setting;

import java.util.Arrays;

/**
 * Business hours: the disabled switch and the seven days; a day shows its 24 hours, and Back
 * returns to the days. Edits go straight into Setting; tempHours and tempDisabled hold the saved
 * state. Save sends the hours as 168 characters ('1' open), then the disabled flag.
 */
public class BusinessActivity extends AppCompatActivity implements DayDelegate, SettingResult {

    /**
     * The index here is the day index used by showDay for the title and passed to DayAdapter.
     */
    private static final int[] DAYS = {R.string.Sunday, R.string.Monday, R.string.Tuesday,
            R.string.Wednesday, R.string.Thursday, R.string.Friday, R.string.Saturday};

    /**
     * A deep copy: each row is cloned, so toggling an hour in Setting's rows does not also change
     * this snapshot. A plain clone of the outer array would share the rows.
     */
    private boolean[][] tempHours = copy(Setting.businessHours);
    private boolean tempDisabled = Setting.businessHoursDisabled;
    /**
     * The day whose hours are shown, or -1 for the list of days.
     */
    private int day = -1;
    private TextView textTitle;
    private Button btnSave;
    private RecyclerView recyclerView;
    private BusinessAdapter businessAdapter = new BusinessAdapter(DAYS);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business);

        initActionBar();

        CheckBox btnDisabled = findViewById(R.id.btn_disabled);
        btnDisabled.setChecked(Setting.businessHoursDisabled);
        btnDisabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips Setting directly rather than reading the check box, so isChanged compares
                // it with tempDisabled.
                Setting.businessHoursDisabled = !Setting.businessHoursDisabled;
                // Returns to the day list before updating the Save button.
                showDay(-1);
                selectedTime();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Only the day list opens a day; while one day's hours are shown, row taps are
                // ignored here.
                if (day < 0) showDay(position);
            }
        });
        showDay(-1);
    }

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);
        View actionbarView = getSupportActionBar().getCustomView();

        textTitle = actionbarView.findViewById(R.id.text_title);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row by row: all of row 0's hours, then row 1's. With 7 rows of 24, hour h of row
                // d lands at index d*24+h; for example, row 2, hour 9 is character 57.
                StringBuilder bits = new StringBuilder();
                for (boolean[] hours : Setting.businessHours) {
                    for (boolean open : hours) bits.append(open ? '1' : '0');
                }
                ViewProcess.showLoading(BusinessActivity.this);
                // Only the hours go in this request; resultSetting sends the disabled flag after
                // this one succeeds.
                new SetSettingRequest(BusinessActivity.this, "businessHours", bits.toString()).executePost();
            }
        });
    }

    private void showDay(int day) {
        this.day = day;
        textTitle.setText(day < 0 ? R.string.Business_Hours : DAYS[day]);
        // The day list reuses one BusinessAdapter, but each opened day gets a fresh DayAdapter.
        recyclerView.setAdapter(day < 0 ? businessAdapter : new DayAdapter(this, day));
    }

    @Override
    public void selectedTime() {
        btnSave.setEnabled(isChanged());
    }

    /**
     * Compares by value, row by row, against the snapshot. The loop runs over tempHours.length, so
     * Setting.businessHours needs at least as many rows.
     */
    private boolean isChanged() {
        if (tempDisabled != Setting.businessHoursDisabled) return true;
        for (int i = 0; i < tempHours.length; i++) {
            if (!Arrays.equals(tempHours[i], Setting.businessHours[i])) return true;
        }
        return false;
    }

    /**
     * Clones each row; a null row would throw here.
     */
    private static boolean[][] copy(boolean[][] hours) {
        boolean[][] result = new boolean[hours.length][];
        for (int i = 0; i < hours.length; i++) result[i] = hours[i].clone();
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back from a day's hours always returns to the day list first, without asking.
        if (day >= 0) {
            showDay(-1);
        } else if (!isChanged()) {
            super.onBackPressed();
        } else {
            final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this, R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue, R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Drops the edits by pointing Setting at the snapshot arrays themselves, not
                    // at a copy.
                    Setting.businessHours = tempHours;
                    Setting.businessHoursDisabled = tempDisabled;
                    BusinessActivity.super.onBackPressed();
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
        // The first reply of the two-step save: the flag is sent next and the loading stays up.
        if (success && kind.equals("businessHours")) {
            new SetSettingRequest(this, "businessHoursDisabled", Setting.businessHoursDisabled ? "1" : "0").executePost();
            return;
        }
        // Reached on the flag reply, or on a failed hours reply. On any failure the temp copies
        // keep the old baseline.
        ViewProcess.cancelLoading();
        if (success) {
            // A fresh copy becomes the new baseline, so later edits to Setting are measured
            // against what was just saved.
            tempHours = copy(Setting.businessHours);
            tempDisabled = Setting.businessHoursDisabled;
            btnSave.setEnabled(false);
            new AlertOkDialog(this, R.string.Settings_successfully_saved).show();
        } else {
            new AlertOkDialog(this, R.string.Error_occurred_Please_try_again).show();
        }
    }
}

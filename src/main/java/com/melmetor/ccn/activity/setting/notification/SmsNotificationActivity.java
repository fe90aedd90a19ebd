/*
 * Lets the user turn SMS notification on or off for each log, grouped by category, and saves the
 * changes to the server one request at a time. The live flags are in the shared
 * Setting.notificationLog. Each flip is recorded in the parallel queues requestTypes and
 * requestValues, where a second flip of the same idx cancels the first instead of queueing its
 * opposite. Save sends the head of the queue, and resultSetting removes it on success and sends
 * the next. Snapshots of the logs and the queue let Back and the Recommend box roll changes back.
 */
package com.melmetor.ccn.activity.setting.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.NotificationSettingAdapter;
import com.melmetor.ccn.adapter.SectionAdapter;
import com.melmetor.ccn.delegate.NotificationDelegate;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.Log;
import com.melmetor.ccn.vo.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SmsNotificationActivity extends AppCompatActivity implements NotificationDelegate, SettingResult {

    private NotificationSettingAdapter adapter;
    private CheckBox btnRecommend;
    private Button btnSave;

    /**
     * Parallel queues of pending changes: index i holds a request type and the log idx it applies
     * to. Each idx appears at most once. Save is enabled only while the queues are non-empty,
     * since the save handler reads element 0.
     */
    private List<String> requestTypes = new ArrayList<>();
    private List<Integer> requestValues = new ArrayList<>();

    /**
     * temp holds the logs as last saved: it is taken on entry and after a full save, each saved
     * change goes into it, and it is restored when leaving with unsaved changes. last is taken
     * before each edit and after a full save, and restored when the recommend box is unchecked.
     */
    private HashMap<String, List<Log>> temp;
    private HashMap<String, List<Log>> last;

    /**
     * Queue contents as they were when last was taken; unchecking Recommend restores these
     * together with last.
     */
    private List<String> requestTypesCopy = new ArrayList<>();
    private List<Integer> requestValuesCopy = new ArrayList<>();

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.activity_sms_notification);

        // Both snapshots are taken before any view is built or any flag is flipped, so they match
        // the state loaded on entry and hold an empty queue.
        copyLog();
        copyLast();

        initActionBar();
        initHeader();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // btnSave was created by initActionBar in onCreate, so it exists here; its state is worked
        // out again each time the screen resumes.
        btnSave.setEnabled(!requestValues.isEmpty());
    }

    @Override
    public void onBackPressed() {
        // With nothing queued, leave with RESULT_OK. Otherwise ask first: the right button puts
        // back the saved logs from temp and leaves without setting a result, while the left one
        // only closes the dialog.
        if(requestValues.isEmpty()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this, R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue, R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    Setting.notificationLog = temp;
                    SmsNotificationActivity.super.onBackPressed();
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
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);

        View actionbarView = getSupportActionBar().getCustomView();

        ((TextView) actionbarView.findViewById(R.id.text_title)).setText(R.string.SMS_Notification);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the head of the queue is sent here; resultSetting sends the rest one by one
                // after each success. get(0) needs a non-empty queue, which the button's enabled
                // state guards. The idx is sent as its decimal string.
                ViewProcess.showLoading(SmsNotificationActivity.this);
                new SetSettingRequest(SmsNotificationActivity.this, requestTypes.get(0), requestValues.get(0)+"").executePost();
            }
        });
    }

    private void initHeader() {
        LinearLayout btnList = findViewById(R.id.btn_list);
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SmsNotificationActivity.this, SmsListActivity.class);
                startActivity(intent);
            }
        });

        btnRecommend = findViewById(R.id.btn_recommend);
        // Starts checked only if the current flags already equal the recommended set.
        btnRecommend.setChecked(isCheckRecommend());
        btnRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the box has already toggled, so isChecked gives the new
                // state.
                boolean isSelected = btnRecommend.isChecked();
                btnRecommend.setChecked(isSelected);

                if(isSelected) {
                    // Snapshot before applying, so unchecking restores exactly what was there,
                    // queue included.
                    copyLast();
                    for (String category : Setting.notificationCategory) {
                        // Example: idx 5 was saved on, the user turned it off (the queue holds
                        // notifySmsDel for 5), and 5 is recommended. The flag goes back on and the
                        // Del entry is removed, leaving nothing to send for 5.
                        checkRecommendItem(Setting.notificationLog.get(category), Log.recommendSMS.get(category));
                    }
                } else {
                    Setting.notificationLog = last;
                    // Fresh lists, so later edits to the queue leave the copies untouched for
                    // another restore.
                    requestValues = new ArrayList<>(requestValuesCopy);
                    requestTypes = new ArrayList<>(requestTypesCopy);
                }

                if(requestValues.isEmpty()) {
                    btnSave.setEnabled(false);
                } else {
                    btnSave.setEnabled(true);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets each log's SMS flag to whether its idx is recommended and queues the matching change.
     * A log already at that value keeps its queue as it is.
     */
    private void checkRecommendItem(List<Log> originList, List<Integer> recommendLogs) {
        for(Log log : originList) {
            if(log.sms == recommendLogs.contains(log.idx)) continue;
            boolean isSelected;
            String type;
            if(recommendLogs.contains(log.idx)) {
                isSelected = true;
                type = "Add";
            } else {
                isSelected = false;
                type = "Del";
            }
            log.sms = isSelected;

            type = "notifySms" + type;

            // Finding the idx already queued means this flip undoes an unsaved one, so that entry
            // is dropped instead of adding its opposite.
            int index = requestValues.indexOf(log.idx);
            if (index >= 0) {
                requestTypes.remove(index);
                requestValues.remove(index);
            } else {
                requestTypes.add(type);
                requestValues.add(log.idx);
            }
        }
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new NotificationSettingAdapter(this, "SMS");

        List<SectionAdapter.Section> sections = new ArrayList<>();
        // Each header's position is the number of logs in the categories before it: with 3, 2 and
        // 4 logs, the sections start at 0, 3 and 5.
        int position  = 0;
        for(String category : Setting.notificationCategory) {
            sections.add(new SectionAdapter.Section(position, getCategoryLanguage(category)));
            position  += Setting.notificationLog.get(category).size();
        }
        SectionAdapter.Section[] dummy = new SectionAdapter.Section[sections.size()];
        SectionAdapter sectionAdapter = new SectionAdapter(this, adapter);
        sectionAdapter.setSections(sections.toArray(dummy));

        recyclerView.setAdapter(sectionAdapter);
    }

    private String getCategoryLanguage(String category) {
        int resource;
        switch (category) {
            case "servicing" : resource = R.string.Servicing; break;
            case "collection" : resource = R.string.Collection; break;
            // Any category other than the two named ones gets the Event title.
            default: resource = R.string.Event; break;
        }
        return ViewProcess.getString(resource);
    }


    private void copyLog() {
        temp = new HashMap<>();
        for(String category : Setting.notificationCategory) {
            // temp is brand new, so this check only skips a category name repeated in
            // Setting.notificationCategory; the first copy is kept.
            if(temp.get(category) == null) {
                List<Log> list = new ArrayList<>();
                for(Log log : Setting.notificationLog.get(category)) {
                    // New Log objects are built from each live one, so flipping sms on the live
                    // objects does not alter the snapshot.
                    list.add(new Log(log));
                }
                temp.put(category, list);
            }
        }
    }

    private void copyLast() {
        last = new HashMap<>();
        for(String category : Setting.notificationCategory) {
            if(last.get(category) == null) {
                List<Log> list = new ArrayList<>();
                for(Log log : Setting.notificationLog.get(category)) {
                    list.add(new Log(log));
                }
                last.put(category, list);
            }
        }

        // The queue is copied in the same call, so logs and pending requests are restored as a
        // matching pair.
        requestTypesCopy.clear();
        requestValuesCopy.clear();
        requestTypesCopy.addAll(requestTypes);
        requestValuesCopy.addAll(requestValues);
    }

    // true when every log's SMS setting matches the recommended set
    private boolean isCheckRecommend() {
        for(String category : Setting.notificationCategory) {
            List<Log> originLog =  Setting.notificationLog.get(category);
            List<Integer> recommendLog = Log.recommendSMS.get(category);

            for(Log log : originLog) {
                if(!recommendLog.contains(log.idx) && log.sms) {
                    return false;
                } else if(recommendLog.contains(log.idx) && !log.sms) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void selectedLog(Log log) {
        // After the flip, Save follows the queue and Recommend is recomputed, so a manual edit can
        // check or uncheck it.
        setType(log);
        if(requestValues.isEmpty()) {
            btnSave.setEnabled(false);
        } else {
            btnSave.setEnabled(true);
        }
        btnRecommend.setChecked(isCheckRecommend());
    }

    private void setType(Log log) {
        // Snapshot before the flip, so unchecking Recommend right after this edit returns to the
        // state just before it.
        copyLast();

        log.sms = !log.sms;

        String type;
        if(log.sms) {
            type = "Add";
        } else {
            type = "Del";
        }
        type  = "notifySms" + type;
        // Example: idx 7 was saved on. The first tap turns it off and queues notifySmsDel for 7. A
        // second tap turns it on, finds 7 in the queue and removes it, so the queue is as before.
        int index = requestValues.indexOf(log.idx);
        if(index >= 0) {
            requestTypes.remove(index);
            requestValues.remove(index);
        } else {
            requestTypes.add(type);
            requestValues.add(log.idx);
        }
    }

    @Override
    public void resultSetting(boolean isSuccess, String type) {
        if(isSuccess) {
            // Success removes the request just sent, so the queue shrinks by one per response. The
            // change goes into the saved copy too, so Back keeps it.
            for(List<Log> list : temp.values()) {
                for(Log log : list) {
                    // A queued type ending in Add means the flag was turned on for that idx.
                    if(log.idx == requestValues.get(0)) log.sms = requestTypes.get(0).endsWith("Add");
                }
            }
            requestTypes.remove(0);
            requestValues.remove(0);

            if(requestValues.isEmpty()) {
                ViewProcess.cancelLoading();
                btnSave.setEnabled(false);

                // All changes are sent; this becomes the saved state that back navigation and
                // unchecking Recommend restore.
                copyLog();
                copyLast();
                AlertOkDialog okDialog = new AlertOkDialog(this, R.string.Settings_successfully_saved);
                okDialog.show();
            } else {
                // The next queued change goes out only after the previous one succeeded.
                new SetSettingRequest(this, requestTypes.get(0), requestValues.get(0)+"").executePost();
            }
        } else {
            // On failure the failed change and all after it stay queued and Save stays enabled, so
            // saving again resumes from that change; changes already sent stay removed.
            ViewProcess.cancelLoading();
            AlertOkDialog okDialog = new AlertOkDialog(this, R.string.Error_occurred_Please_try_again);
            okDialog.show();
        }
    }
}

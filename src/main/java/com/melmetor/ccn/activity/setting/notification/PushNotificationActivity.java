/*
 * Edits which notification logs send push alerts, plus the global push switch, and saves the edits
 * as a queue of single requests. Each toggle of a log, the switch or the Recommend box changes
 * Setting in place and adds or cancels an entry in the parallel lists requestTypes and
 * requestValues. The queue therefore holds only net changes from the saved state. Save sends the
 * head request, and each success in resultSetting drops it and sends the next. temp and tempPush
 * hold the saved state that Back restores; last and the request copies hold the state that
 * unchecking Recommend returns to.
 */
package com.melmetor.ccn.activity.setting.notification;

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

public class PushNotificationActivity extends AppCompatActivity implements NotificationDelegate, SettingResult {


    private NotificationSettingAdapter adapter;

    /**
     * Saved switch value, set here and after each confirmed isPush request; Back restores
     * Setting.push from it, and the switch handler compares with it to tell whether a tap undoes a
     * queued change.
     */
    private boolean tempPush = Setting.push;
    private CheckBox btnRecommend;
    private Button btnSave;

    /**
     * Per-category copies of the logs as the server has them, put back into
     * Setting.notificationLog when the user leaves without saving.
     */
    private HashMap<String, List<Log> > temp;
    /**
     * Copies of the logs taken just before each row tap or Recommend apply.
     */
    private HashMap<String, List<Log> >  last;

    /**
     * Parallel queue: requestTypes at index i names the request and requestValues at index i
     * carries its value. That value is a log idx for notifyPushAdd or notifyPushDel, and 0 or 1
     * for isPush. Both lists must change together or the pairing breaks.
     */
    private List<String> requestTypes = new ArrayList<>();
    private List<Integer> requestValues = new ArrayList<>();
    /**
     * Queue contents taken together with last, so the queue and the logs roll back as one.
     */
    private List<String> requestTypesCopy = new ArrayList<>();
    private List<Integer> requestValuesCopy = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification);



        // Both snapshots are taken before any view is built, so they hold the state as the screen
        // opened.
        copyLog();
        copyLast();

        initActionBar();
        initHeader();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Save follows the queue on each resume, so changes still queued can be saved.
        btnSave.setEnabled(!requestValues.isEmpty());
    }

    @Override
    public void onBackPressed() {
        // With nothing queued and the switch at its saved value there is nothing to lose, so the
        // screen closes at once.
        if(requestValues.isEmpty() && tempPush == Setting.push) {
            setResult(RESULT_OK);
            super.onBackPressed();
            return;
        }

        final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this, R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue, R.string.Continue, R.string.Cancel);
        dialog.setBtnRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Continue drops unsaved edits only; changes the server already confirmed were
                // folded into temp and tempPush, so they stay.
                Setting.notificationLog = temp;
                Setting.push = tempPush;
                PushNotificationActivity.super.onBackPressed();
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

    private void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);

        View actionbarView = getSupportActionBar().getCustomView();
        TextView tvTitle = actionbarView.findViewById(R.id.text_title);
        tvTitle.setText(R.string.Push_Notification);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.showLoading(PushNotificationActivity.this);
                // Only the head request goes out here. Every path that changes the queue resets
                // Save's enabled state from it, so a head exists when this runs. The value is sent
                // as text; log idx 12 goes out as "12".
                new SetSettingRequest(PushNotificationActivity.this, requestTypes.get(0), requestValues.get(0) + "").executePost();
            }
        });
    }
    private void initHeader() {

        final LinearLayout layoutRecommend = findViewById(R.id.layout_recommend);

        if(Setting.push)
            layoutRecommend.setVisibility(View.VISIBLE);
        else
            layoutRecommend.setVisibility(View.GONE);

        CheckBox btnPush = findViewById(R.id.btn_push);
        btnPush.setChecked(Setting.push);
        btnPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The global value flips first, so the checks below compare the new value with
                // tempPush.
                Setting.push = !Setting.push;
                int idx = requestTypes.indexOf("isPush");
                if(Setting.push) {
                    if(idx >= 0) {
                        // A tap back to the saved value cancels the queued entry. Example: saved
                        // true, the first tap queues isPush 0, and the second tap finds that entry
                        // and removes it, leaving the queue empty.
                        if(tempPush == Setting.push) {
                            requestTypes.remove("isPush");
                            // requestValues holds Integers, so remove with an int drops the entry
                            // at that position, not the value idx.
                            requestValues.remove(idx);
                        }
                        else {
                            requestValues.set(idx, 1);
                        }
                    }
                    else {
                        requestTypes.add("isPush");
                        requestValues.add(1);
                    }

                    layoutRecommend.setVisibility(View.VISIBLE);
                }
                else {
                    if(idx >= 0) {
                        if(tempPush == Setting.push) {
                            requestTypes.remove("isPush");
                            requestValues.remove(idx);
                        }
                        else {
                            requestValues.set(idx, 0);
                        }
                    }
                    else {
                        requestTypes.add("isPush");
                        requestValues.add(0);
                    }

                    layoutRecommend.setVisibility(View.GONE);
                }

                if(requestValues.isEmpty())
                    btnSave.setEnabled(false);
                else
                    btnSave.setEnabled(true);

                adapter.notifyDataSetChanged();
            }
        });

        btnRecommend = findViewById(R.id.btn_recommend);
        btnRecommend.setChecked(isCheckRecommend());
        btnRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = btnRecommend.isChecked();
                btnRecommend.setChecked(check);

                if(check) {
                    // The snapshot is taken before the recommendation is applied, so unchecking
                    // returns exactly to this state.
                    copyLast();
                    for(String category : Setting.notificationCategory) {
                        List<Log> logs = Setting.notificationLog.get(category);
                        List<Integer> recommends = Log.recommendPush.get(category);
                        checkRecommendItem(logs, recommends);
                    }
                }
                else {
                    // Restore the state saved before the recommendation was applied
                    Setting.notificationLog = last;
                    requestValues = new ArrayList<>(requestValuesCopy);
                    requestTypes = new ArrayList<>(requestTypesCopy);
                }

                if(requestValues.isEmpty())
                    btnSave.setEnabled(false);
                else
                    btnSave.setEnabled(true);

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets each log's push flag to whether its idx is in recommends. For each log it flips, it
     * queues a change, or cancels the log's queued change when one exists, since flipping back
     * undoes it. Example: log 5 is off and recommended, so it turns on; a queued notifyPushDel 5
     * is removed, otherwise notifyPushAdd 5 is added.
     */
    private void checkRecommendItem(List<Log> logs, List<Integer> recommends) {
        for(Log log : logs) {
            boolean isRecommend = recommends.contains(log.idx);
            // A log already at that value keeps its queue as it is.
            if(log.push == isRecommend) continue;
            String type = "notifyPush";
            type += isRecommend ? "Add" : "Del";
            log.push = isRecommend;
            // indexOfLog skips the isPush entry, whose 0 or 1 could equal a log idx.
            int idx = indexOfLog(log.idx);
            if(idx >= 0) {
                requestTypes.remove(idx);
                requestValues.remove(idx);
            }
            else {
                requestTypes.add(type);
                requestValues.add(log.idx);
            }
        }
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new NotificationSettingAdapter(this, "Push");

        List<SectionAdapter.Section> sections = new ArrayList<>();
        // Each section starts at the running row count; categories with 3 and 2 logs give sections
        // starting at 0 and 3.
        int itemCount = 0;
        for( String category : Setting.notificationCategory ) {
            sections.add( new SectionAdapter.Section( itemCount, getCategoryLanguage(category) ) );
            itemCount += Setting.notificationLog.get(category).size();
        }

        SectionAdapter.Section[] dummy = new SectionAdapter.Section[sections.size()];
        SectionAdapter mSectionAdapter = new SectionAdapter(this, adapter);

        mSectionAdapter.setSections(sections.toArray(dummy));
        recyclerView.setAdapter(mSectionAdapter);

        adapter.notifyDataSetChanged();
    }

    private String getCategoryLanguage(String category) {
        int resource;
        switch (category) {
            case "servicing" : {
                resource = R.string.Servicing;
                break;
            }
            case "collection" : {
                resource = R.string.Collection;
                break;
            }
            // "event" and any unknown category both map to the Event title.
            case "event" :
            default: {
                resource = R.string.Event;
                break;
            }
        }
        return ViewProcess.getString(resource);
    }

    /**
     * Builds temp with one new Log per entry of each category; a category listed twice in
     * notificationCategory is copied once.
     */
    private void copyLog() {
        temp = new HashMap<>();
        for(String category : Setting.notificationCategory) {
            if(temp.get(category) == null) {
                List<Log> tempList = new ArrayList<>();
                for(Log log : Setting.notificationLog.get(category)) {
                    tempList.add(new Log(log));
                }
                temp.put(category, tempList);
            }
        }
    }

    /**
     * Same copy into last, then the current queue replaces the previous contents of the request
     * copies.
     */
    private void copyLast() {
        last = new HashMap<>();
        for(String category : Setting.notificationCategory) {
            if(last.get(category) == null) {
                List<Log> tempList = new ArrayList<>();
                for(Log log : Setting.notificationLog.get(category)) {
                    tempList.add(new Log(log));
                }
                last.put(category, tempList);
            }
        }
        requestTypesCopy.clear();
        requestValuesCopy.clear();
        requestTypesCopy.addAll(requestTypes);
        requestValuesCopy.addAll(requestValues);
    }

    /**
     * True only when each log's push flag equals whether its idx is in its category's recommended
     * list. The labeled break leaves both loops at the first mismatch. With no logs at all the
     * result is true.
     */
    private boolean isCheckRecommend() {
        boolean isCheck = true;
        loop : for(String category : Setting.notificationCategory) {
            List<Log> logs = Setting.notificationLog.get(category);
            List<Integer> recommends = Log.recommendPush.get(category);
            for(Log log : logs) {
                if((recommends.contains(log.idx) && !log.push) || (!recommends.contains(log.idx) && log.push)) {
                    isCheck = false;
                    break loop;
                }
            }
        }
        return isCheck;
    }

    /**
     * Delegate callback for a tapped log; the Recommend box is then recomputed, so it unchecks as
     * soon as one log departs from the recommendation.
     */
    @Override
    public void selectedLog(Log log) {
        setType(log);

        if(requestValues.isEmpty())
            btnSave.setEnabled(false);
        else
            btnSave.setEnabled(true);

        btnRecommend.setChecked(isCheckRecommend());
    }

    private void setType(Log log) {
        // The snapshot is taken before the flip, so unchecking Recommend later returns to the
        // state just before this tap.
        copyLast();
        log.push = !log.push;
        String type = "notifyPush";
        type += log.push ? "Add" : "Del";



        // Tapping a log twice leaves nothing queued: the second tap finds the first tap's entry
        // and removes it.
        int idx = indexOfLog(log.idx);
        if(idx >= 0) {
            requestTypes.remove(idx);
            requestValues.remove(idx);
        }
        else {
            requestTypes.add(type);
            requestValues.add(log.idx);
        }

    }

    /**
     * The queue position of a log's request, or -1. The "isPush" entry holds 0 or 1, not a log idx,
     * so a match on it gives the log's own entry, if any, which is the other match.
     */
    private int indexOfLog(int logIdx) {
        int idx = requestValues.indexOf(logIdx);
        if(idx >= 0 && requestTypes.get(idx).equals("isPush")) {
            int other = requestValues.lastIndexOf(logIdx);
            // Example: queue [isPush, notifyPushAdd] with values [1, 1]. indexOf(1) hits isPush at
            // 0 and lastIndexOf gives 1, so 1 is returned. With only the isPush entry, both give 0
            // and the result is -1.
            idx = other == idx ? -1 : other;
        }
        return idx;
    }

    @Override
    public void resultSetting(boolean success, String type) {
        if(success) {
            // The head request succeeded; drop it and send the next, so requests reach the server
            // in the order they were queued. The change goes into the snapshot too, so Back keeps
            // it.
            if(requestTypes.get(0).equals("isPush")) {
                // The saved switch value takes the value just confirmed, 1 meaning on.
                tempPush = requestValues.get(0) == 1;
            }
            else {
                for(List<Log> logs : temp.values()) {
                    for(Log log : logs) {
                        // The copied log with that idx takes the confirmed value; the type's Add
                        // or Del suffix decides it.
                        if(log.idx == requestValues.get(0)) log.push = requestTypes.get(0).endsWith("Add");
                    }
                }
            }
            requestTypes.remove(0);
            requestValues.remove(0);
            if(requestValues.isEmpty()) {
                ViewProcess.cancelLoading();
                btnSave.setEnabled(false);
                // Once all requests succeed, the snapshot becomes the new saved state, so back no
                // longer reverts these changes, and unchecking Recommend returns to it.
                copyLog();
                copyLast();
                tempPush = Setting.push;
                AlertOkDialog dialog = new AlertOkDialog(this, R.string.Settings_successfully_saved);
                dialog.show();
            }
            else
                new SetSettingRequest(this, requestTypes.get(0), requestValues.get(0) + "").executePost();
        }
        else {
            // The queue is kept with the failed request still at its head, so the next Save
            // retries from it. Requests confirmed before the failure stay in the snapshot.
            ViewProcess.cancelLoading();
            (new AlertOkDialog(this, R.string.Error_occurred_Please_try_again)).show();
        }
    }
}

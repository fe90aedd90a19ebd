/*
 * Turns email notification on or off for each item (the flag Log.email) in the shared
 * Setting.notificationLog map, which is grouped by category. Changes are saved as a queue of
 * "notifyEmailAdd" and "notifyEmailDel" requests keyed by item idx. A single toggle arrives
 * through selectedLog. The Recommend checkbox applies the Log.recommendEmail sets to every
 * category at once, and unchecking it rolls back to a snapshot. Save sends the head of the queue,
 * and resultSetting removes each entry that succeeds and chains the next. temp backs the discard
 * on Back; last and the two queue copies back the Recommend undo.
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

public class EmailNotificationActivity extends AppCompatActivity implements NotificationDelegate, SettingResult {

    private CheckBox btnRecommend;
    private Button btnSave;

    private NotificationSettingAdapter adapter;

    /**
     * Parallel queue: index i in requestTypes and requestValues is one pending request, and
     * entries are added and removed in pairs.
     */
    private List<String> requestTypes;
    private List<Integer> requestValues;

    /**
     * Copies of the queue taken together with last in copyLast, so unchecking Recommend restores
     * the queue to match the restored flags.
     */
    private List<String> requestTypesCopy;
    private List<Integer> requestValuesCopy;

    /**
     * temp is the state as last saved and is restored on discard. last is the state before the
     * most recent change, or after the last full save, and is restored when Recommend is unchecked.
     */
    private HashMap<String, List<Log>> temp;
    private HashMap<String, List<Log>> last;

    public EmailNotificationActivity() {
        this.requestTypes = new ArrayList<>();
        this.requestValues = new ArrayList<>();

        this.requestTypesCopy = new ArrayList<>();
        this.requestValuesCopy = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_notification);

        // Both snapshots are taken before any change, so they start out equal to the loaded flags.
        copyLog();

        copyLast();

        initActionBar();
        initHeader();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        btnSave.setEnabled(!requestValues.isEmpty());
    }

    @Override
    public void onBackPressed() {
        if (!requestValues.isEmpty()) {
            final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this,
                    R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue,
                    R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Discard swaps the saved copy in as the shared map, which drops every unsaved
                    // toggle.
                    Setting.notificationLog = temp;
                    EmailNotificationActivity.super.onBackPressed();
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
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    private void initActionBar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save);
        View actionbarView = getSupportActionBar().getCustomView();

        TextView textTitle = actionbarView.findViewById(R.id.text_title);
        textTitle.setText(R.string.Email_Notification);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.showLoading(EmailNotificationActivity.this);
                new SetSettingRequest(EmailNotificationActivity.this,
                        requestTypes.get(0), "" + requestValues.get(0)).executePost();
            }
        });
    }

    private void initHeader() {
        LinearLayout btnList = findViewById(R.id.btn_list);
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EmailNotificationActivity.this, EmailListActivity.class);
                // Opens the address list editor, which keeps its own queue and Save.
                startActivity(intent);
            }
        });

        btnRecommend = findViewById(R.id.btn_recommend);
        btnRecommend.setChecked(isCheckRecommend());
        btnRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked gives the new state.
                boolean isSelected = btnRecommend.isChecked();

                btnRecommend.setChecked(isSelected);

                if (isSelected) {
                    // Takes a snapshot of the flags and queue before applying the recommendation,
                    // so unchecking can return to exactly this state.
                    copyLast();
                    for (String category : Setting.notificationCategory) {
                        checkRecommendItem(Setting.notificationLog.get(category), Log.recommendEmail.get(category));
                    }
                } else {
                    // New lists are built from the copies, so later changes to the queue leave the
                    // copies intact for the next undo.
                    Setting.notificationLog = last;
                    requestValues = new ArrayList<>(requestValuesCopy);
                    requestTypes = new ArrayList<>(requestTypesCopy);
                }

                if (requestValues.isEmpty()) {
                    btnSave.setEnabled(false);
                } else {
                    btnSave.setEnabled(true);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets each item's flag to whether its idx is recommended. Every item whose flag changes
     * toggles the queue: a pending request for its idx is dropped, otherwise one is queued.
     */
    private void checkRecommendItem(List<Log> items, List<Integer> recommends) {
        for (Log item : items) {
            // Example: with recommends [1, 3], an item with idx 3 and email false becomes true,
            // and notifyEmailAdd is queued for 3. If a request for 3 is already pending, that
            // request is removed instead.
            boolean isRecommend = recommends.contains(item.idx);
            if (item.email == isRecommend) continue;
            String type;
            if (isRecommend) {
                item.email = true;
                type = "notifyEmailAdd";
            } else {
                item.email = false;
                type = "notifyEmailDel";
            }

            int index = requestValues.indexOf(item.idx);
            if (index >= 0) {
                requestTypes.remove(index);
                requestValues.remove(index);
            } else {
                requestTypes.add(type);
                requestValues.add(item.idx);
            }
        }
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationSettingAdapter(this, "Email");

        List<SectionAdapter.Section> sections = new ArrayList<>();
        // Each section starts at the running total of items before it. For example, categories of
        // 4 and 2 items give sections at 0 and 4.
        int position = 0;
        for (String type : Setting.notificationCategory) {
            sections.add(new SectionAdapter.Section(position, getCategoryLanguage(type)));
            position += Setting.notificationLog.get(type).size();
        }
        SectionAdapter.Section[] total = new SectionAdapter.Section[sections.size()];
        SectionAdapter sectionAdapter = new SectionAdapter(this, adapter);
        sectionAdapter.setSections(sections.toArray(total));
        recyclerView.setAdapter(sectionAdapter);
    }

    private String getCategoryLanguage(String type) {
        String result = "";

        // Any category other than "servicing" and "collection" gets the Event label.
        switch (type) {
            case "servicing":
                result = ViewProcess.getString(R.string.Servicing);
                break;
            case "collection":
                result = ViewProcess.getString(R.string.Collection);
                break;
            default:
                result = ViewProcess.getString(R.string.Event);
                break;
        }

        return result;
    }

    private void copyLog() {
        temp = new HashMap<>();

        for (String type : Setting.notificationCategory) {
            // temp is new, so this check skips only a category name that appears twice, and the
            // first copy is kept.
            if (temp.get(type) == null) {
                List<Log> items = new ArrayList<>();

                for (Log item : Setting.notificationLog.get(type)) {
                    // Fills a separate map with new Log objects built from the shared ones, so
                    // toggles on the shared list are not made through temp's lists.
                    items.add(new Log(item));
                }

                temp.put(type, items);
            }
        }
    }

    private void copyLast() {
        last = new HashMap<>();

        for (String type : Setting.notificationCategory) {
            if (last.get(type) == null) {
                List<Log> items = new ArrayList<>();

                for (Log item : Setting.notificationLog.get(type)) {
                    items.add(new Log(item));
                }

                last.put(type, items);
            }
        }

        // The queue copies are replaced, not appended to, so they always match the snapshot taken
        // in the same call.
        requestTypesCopy.clear();
        requestValuesCopy.clear();

        requestTypesCopy.addAll(requestTypes);
        requestValuesCopy.addAll(requestValues);
    }

    /**
     * Returns true only when every item's flag equals its membership in the recommended list; the
     * first mismatch returns false. Categories with no items do not affect the answer.
     */
    private boolean isCheckRecommend() {
        for (String type : Setting.notificationCategory) {
            List<Log> items = Setting.notificationLog.get(type);
            List<Integer> recommend = Log.recommendEmail.get(type);

            for (Log item : items) {
                boolean isRecommend = recommend.contains(item.idx);
                if ((!isRecommend && item.email) || (isRecommend && !item.email)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void selectedLog(Log item) {
        setType(item);

        if (requestValues.isEmpty()) {
            btnSave.setEnabled(false);
        } else {
            btnSave.setEnabled(true);
        }

        // The Recommend box is worked out again after each toggle, so toggling items by hand until
        // they match the recommendation checks it.
        btnRecommend.setChecked(isCheckRecommend());
    }

    private void setType(Log item) {
        // The snapshot covers the flags and the queue before this toggle, so unchecking Recommend
        // afterwards undoes this toggle as well.
        copyLast();

        item.email = !item.email;

        String type = "notifyEmail";
        if (item.email) {
            type += "Add";
        } else {
            type += "Del";
        }

        // The same cancel-or-queue rule as checkRecommendItem: toggling idx 5 twice leaves no
        // request for 5.
        int index = requestValues.indexOf(item.idx);
        if (index >= 0) {
            requestTypes.remove(index);
            requestValues.remove(index);
        } else {
            requestTypes.add(type);
            requestValues.add(item.idx);
        }
    }

    @Override
    public void resultSetting(boolean result, String type) {
        if (result) {
            // The change just saved goes into the saved copy too, so Back keeps it.
            for (List<Log> items : temp.values()) {
                for (Log item : items) {
                    // Marks the saved copy of the item with the flag the succeeded request set,
                    // taken from the type's "Add" or "Del" ending.
                    if (item.idx == requestValues.get(0)) item.email = requestTypes.get(0).endsWith("Add");
                }
            }
            requestTypes.remove(0);
            requestValues.remove(0);

            // When the queue is empty, copyLog makes the current flags the new saved baseline, and
            // copyLast makes them the state that unchecking Recommend returns to.
            if (requestValues.isEmpty()) {
                ViewProcess.cancelLoading();
                btnSave.setEnabled(false);

                copyLog();
                copyLast();

                new AlertOkDialog(this, R.string.Settings_successfully_saved).show();
            } else {
                // The loading view stays up while the next queued request is sent.
                new SetSettingRequest(this, requestTypes.get(0), "" + requestValues.get(0)).executePost();
            }
        } else {
            // The failed request stays at the head of the queue, so the next Save retries it.
            ViewProcess.cancelLoading();
            new AlertOkDialog(this, R.string.Error_occurred_Please_try_again).show();
        }
    }

}

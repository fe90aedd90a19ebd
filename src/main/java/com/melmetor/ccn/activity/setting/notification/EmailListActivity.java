/*
 * Edits the shared Setting.email address list on the device and syncs it to the server one change
 * at a time. requestTypes and requestValues form a queue of pending "emailAdd" and "emailDel"
 * operations. Adding or deleting an address that already has a pending entry removes that entry
 * instead of queuing a new one. Save posts the head of the queue, and resultSetting removes each
 * entry that succeeds and posts the next until the queue is empty. temp holds the saved list and
 * is restored when the user discards changes on Back.
 */
package com.melmetor.ccn.activity.setting.notification;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.EmailAdapter;
import com.melmetor.ccn.delegate.DeleteDelegate;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.Setting;

import java.util.ArrayList;
import java.util.List;

public class EmailListActivity extends AppCompatActivity implements DeleteDelegate, SettingResult {

    private EmailAdapter adapter;
    private Button btnEdit;
    private Button btnSave;

    private boolean editing;

    private List<String> temp;
    /**
     * requestTypes and requestValues are parallel: index i in both describes one pending request.
     * Entries are always added and removed in pairs.
     */
    private List<String> requestTypes;
    private List<String> requestValues;

    public EmailListActivity() {
        this.temp = new ArrayList<>();
        this.requestTypes = new ArrayList<>();
        this.requestValues = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_list);

        // Copies the addresses into temp instead of sharing the list, so later edits to
        // Setting.email do not change temp.
        temp.addAll(Setting.email);

        initActionBar();
        initHeaderView();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Save is enabled exactly while at least one change is queued.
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
                    // Continue puts the saved address list back into the shared setting before
                    // leaving.
                    Setting.email = temp;
                    EmailListActivity.super.onBackPressed();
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
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save_edit);
        View actionbarView = getSupportActionBar().getCustomView();

        TextView textTitle = actionbarView.findViewById(R.id.text_title);
        textTitle.setText(R.string.Email_List);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.hideKeyboard(getCurrentFocus());

                ViewProcess.showLoading(EmailListActivity.this);

                // Edit mode is ended before the request goes out.
                setEditing(false);

                // Only the head of the queue is sent here, and the remaining entries are chained
                // from resultSetting. Save is enabled only while the queue is non-empty, so index
                // 0 exists.
                new SetSettingRequest(EmailListActivity.this,
                        requestTypes.get(0), requestValues.get(0)).executePost();
            }
        });

        btnEdit = actionbarView.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditing(!editing);
            }
        });
    }

    private void setEditing(boolean editing) {
        ViewProcess.hideKeyboard(getCurrentFocus());

        this.editing = editing;
        if (editing)
            btnEdit.setText(R.string.Done);
        else
            btnEdit.setText(R.string.Edit);

        adapter.setEditing(editing);
    }

    private void initHeaderView() {
        final EditText editEmail = findViewById(R.id.edit_email);
        Button btnAdd = findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = editEmail.getText().toString();

                // Rejects an address that is already listed, is empty, or does not match the
                // pattern in isValidEmail.
                if (!Setting.email.contains(email) && !email.isEmpty() && isValidEmail(email)) {
                    Setting.email.add(email);
                    editEmail.setText(null);
                    adapter.notifyDataSetChanged();

                    int index = requestValues.indexOf(email);
                    if (index >= 0) {
                        requestTypes.remove(index);
                        requestValues.remove(index);
                    } else {
                        requestTypes.add("emailAdd");
                        requestValues.add(email);
                    }

                    if (!requestValues.isEmpty()) {
                        btnSave.setEnabled(true);
                    } else {
                        btnSave.setEnabled(false);
                    }
                }
            }
        });
    }

    private boolean isValidEmail(String email) {
        String emailRegEx = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        if (email.matches(emailRegEx))
            return true;
        else
            return false;
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EmailAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void delete(String value) {
        // Deleting mirrors adding: the address leaves the shared list, and a pending add for it is
        // cancelled, or else a delete is queued.
        Setting.email.remove(value);

        int index = requestValues.indexOf(value);
        if (index >= 0) {
            requestTypes.remove(index);
            requestValues.remove(index);
        } else {
            requestTypes.add("emailDel");
            requestValues.add(value);
        }

        if (!requestValues.isEmpty()) {
            btnSave.setEnabled(true);
        } else {
            btnSave.setEnabled(false);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void resultSetting(boolean result, String type) {
        if (result) {
            // The change just saved goes into the saved list too, so Back keeps it.
            if (requestTypes.get(0).equals("emailAdd")) {
                temp.add(requestValues.get(0));
            } else {
                temp.remove(requestValues.get(0));
            }
            // Removes the entry that just succeeded from the front of the queue.
            requestTypes.remove(0);
            requestValues.remove(0);

            if (requestValues.isEmpty()) {
                ViewProcess.cancelLoading();
                btnSave.setEnabled(false);

                // After the last request, temp is rebuilt from Setting.email so the baseline
                // matches the shown list exactly.
                temp.clear();
                temp.addAll(Setting.email);
                new AlertOkDialog(this, R.string.Settings_successfully_saved).show();
            } else {
                // The loading view stays up while the next queued request is sent.
                new SetSettingRequest(this, requestTypes.get(0), requestValues.get(0)).executePost();
            }
        } else {
            // The failed request stays at the head of the queue, and Save remains as it was, so
            // the next Save sends it again.
            ViewProcess.cancelLoading();
            new AlertOkDialog(this, R.string.Error_occurred_Please_try_again).show();
        }
    }

}

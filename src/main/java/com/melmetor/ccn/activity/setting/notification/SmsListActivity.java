/*
 * Edits the list of phone numbers that get SMS notifications and saves the edits as a queue of
 * single requests. Adding or deleting a number changes Setting.sms at once. It also queues
 * smsNumberAdd or smsNumberDel in the parallel lists requestTypes and requestValues, or cancels
 * the opposite entry for the same number, so the queue holds only net changes. Save sends the head
 * request and resultSetting sends the rest one by one. temp holds the list as the server has it,
 * which Back puts back when the user leaves without saving.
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
import android.widget.EditText;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.SmsAdapter;
import com.melmetor.ccn.delegate.DeleteDelegate;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.SetSettingRequest;
import com.melmetor.ccn.result.SettingResult;
import com.melmetor.ccn.view.dialog.AlertOkDialog;
import com.melmetor.ccn.view.dialog.AlertTwoBtnDialog;
import com.melmetor.ccn.vo.Country;
import com.melmetor.ccn.vo.Language;
import com.melmetor.ccn.vo.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmsListActivity extends AppCompatActivity implements DeleteDelegate, SettingResult{

    /**
     * Request code for the country picker, matched in onActivityResult.
     */
    private static final int REQUEST_COUNTRY = 100;
    private SmsAdapter adapter;

    /**
     * Country code whose Country.values entry is shown on the country button and put in front of
     * each added number.
     */
    private String code;
    private Button btnCountry;
    private Button btnSave;
    private Button btnEdit;
    private boolean editing;

    /**
     * Copy of Setting.sms as saved on the server, updated per confirmed request.
     */
    private List<String> temp = new ArrayList<>();

    /**
     * Parallel queue: requestTypes at index i is smsNumberAdd or smsNumberDel for the number at
     * index i of requestValues.
     */
    private List<String> requestTypes = new ArrayList<>();
    private List<String> requestValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_list);

        // addAll copies the elements into this list, so later edits to Setting.sms leave temp as
        // it was.
        temp.addAll(Setting.sms);

        initActionBar();
        initHeaderView();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        btnSave.setEnabled(!requestValues.isEmpty());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the current code unchanged.
        if(requestCode == REQUEST_COUNTRY && resultCode == RESULT_OK) {
            // The picker returns the chosen code under the same "resultCode" extra it was given.
            code = data.getStringExtra("resultCode");
            btnCountry.setText(Country.values.get(code));
        }
    }

    @Override
    public void onBackPressed() {
        if(requestValues.isEmpty()) {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
        else {
            final AlertTwoBtnDialog dialog = new AlertTwoBtnDialog(this, R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue, R.string.Continue, R.string.Cancel);
            dialog.setBtnRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // Continue puts back the list as the server has it: as it was at start, with
                    // each change saved since.
                    Setting.sms = temp;
                    SmsListActivity.super.onBackPressed();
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
        getSupportActionBar().setCustomView(R.layout.actionbar_title_save_edit);

        View actionbarView = getSupportActionBar().getCustomView();

        TextView tvTitle = actionbarView.findViewById(R.id.text_title);
        tvTitle.setText(R.string.SMS_List);

        btnSave = actionbarView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProcess.hideKeyboard(SmsListActivity.this.getCurrentFocus());
                ViewProcess.showLoading(SmsListActivity.this);
                // Edit mode ends before the requests go out; only the head request is sent here.
                setEditing(false);
                new SetSettingRequest(SmsListActivity.this, requestTypes.get(0), requestValues.get(0)).executePost();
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

    /**
     * Sets edit mode on the adapter and the button label, Done while editing, after hiding the
     * keyboard for the focused field.
     */
    private void setEditing(boolean isEdit) {
        ViewProcess.hideKeyboard(this.getCurrentFocus());
        editing = isEdit;
        if(editing)
            btnEdit.setText(R.string.Done);
        else
            btnEdit.setText(R.string.Edit);

        adapter.setEditing(isEdit);
    }

    private void initHeaderView() {

        final EditText editPhone = findViewById(R.id.edit_phone);

        btnCountry = findViewById(R.id.btn_country);
        // The code comes from the region of the app language, falling back to the device locale's
        // country when that language has none.
        code = Language.region.get(Setting.language);
        if (code == null) code = Locale.getDefault().getCountry();
        btnCountry.setText(Country.values.get(code));
        btnCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SmsListActivity.this, CountryActivity.class);
                intent.putExtra("resultCode", code);
                startActivityForResult(intent, REQUEST_COUNTRY);
            }
        });

        Button btnAdd = findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = editPhone.getText().toString();
                String prefix = Country.values.get(code);
                // Empty input and an entry already listed are ignored.
                if(number.isEmpty() || Setting.sms.contains(prefix + number)) return;
                String title = prefix + number;
                Setting.sms.add(title);
                editPhone.setText(null);
                adapter.notifyDataSetChanged();
                // Example: a number deleted but not yet saved still has its smsNumberDel queued,
                // so adding it back removes that entry instead of queueing an add.
                int idx = requestValues.indexOf(title);
                if(idx >= 0) {
                    requestTypes.remove(idx);
                    requestValues.remove(idx);
                }
                else {
                    requestTypes.add("smsNumberAdd");
                    requestValues.add(title);
                }

                if(!requestValues.isEmpty())
                    btnSave.setEnabled(true);
                else
                    btnSave.setEnabled(false);
            }
        });
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new SmsAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Delegate callback for a removed number. Deleting a number that was added but not yet saved
     * cancels its smsNumberAdd, leaving nothing queued for it.
     */
    @Override
    public void delete(String number) {
        Setting.sms.remove(number);
        int idx = requestValues.indexOf(number);
        if(idx >= 0) {
            requestTypes.remove(idx);
            requestValues.remove(idx);
        }
        else {
            requestTypes.add("smsNumberDel");
            requestValues.add(number);
        }

        if(!requestValues.isEmpty())
            btnSave.setEnabled(true);
        else
            btnSave.setEnabled(false);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void resultSetting(boolean success, String type) {
        if(success) {
            // Requests are sent one after another; each success drops the head and sends the next.
            // The change just saved goes into the saved list too, so Back keeps it.
            if(requestTypes.get(0).equals("smsNumberAdd"))
                temp.add(requestValues.get(0));
            else
                temp.remove(requestValues.get(0));
            // Removing by index 0 on both lists keeps the pairs aligned.
            requestTypes.remove(0);
            requestValues.remove(0);
            if(requestValues.isEmpty()) {
                ViewProcess.cancelLoading();
                btnSave.setEnabled(false);
                // Once all requests succeed, temp is rebuilt from the live list so the two match.
                temp.clear();
                temp.addAll(Setting.sms);
                AlertOkDialog dialog = new AlertOkDialog(this, R.string.Settings_successfully_saved);
                dialog.show();
            }
            else
                new SetSettingRequest(this, requestTypes.get(0), requestValues.get(0)).executePost();
        }
        else {
            // The queue is kept with the failed request at its head, so the next Save retries from
            // it; numbers confirmed before the failure stay in temp.
            ViewProcess.cancelLoading();
            (new AlertOkDialog(this, R.string.Error_occurred_Please_try_again)).show();
        }
    }
}

/*
 * The current code arrives in the "resultCode" extra and goes to CountryAdapter, which also takes
 * this activity as its delegate. Each text change calls setSearchName. A row tap looks up the code
 * with getItem. Both the tap and any delegate call end in selectedCountry, which returns the code
 * and closes the screen. Leaving by Back without a choice sets no result, so the caller gets
 * RESULT_CANCELED with no data.
 */
package com.melmetor.ccn.activity.setting.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.CountryAdapter;
import com.melmetor.ccn.delegate.CountryDelegate;
import com.melmetor.ccn.process.ItemClickSupport;

/**
 * Country picker for SMS numbers: the search field narrows the list; a choice returns its code as
 * the "resultCode" extra.
 */
public class CountryActivity extends AppCompatActivity implements CountryDelegate {

    private CountryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        getSupportActionBar().setCustomView(R.layout.actionbar_title);
        TextView textTitle = getSupportActionBar().getCustomView().findViewById(R.id.text_title);
        textTitle.setText(R.string.Country);

        // A caller that sends no "resultCode" extra gives null here.
        adapter = new CountryAdapter(getIntent().getStringExtra("resultCode"), this);

        EditText editSearch = findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, inside onTextChanged, so the list narrows while the
                // user types.
                adapter.setSearchName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                String code = adapter.getItem(position);
                // A position for which getItem returns no code is ignored, and the screen stays
                // open.
                if (code != null) selectedCountry(code);
            }
        });
    }

    @Override
    public void selectedCountry(String code) {
        Intent data = new Intent();
        // Uses the same extra key as the input, so the caller reads the chosen code back under
        // "resultCode".
        data.putExtra("resultCode", code);
        setResult(RESULT_OK, data);
        finish();
    }
}

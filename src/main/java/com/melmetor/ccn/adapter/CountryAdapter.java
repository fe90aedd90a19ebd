/*
 * Shows every code in Country.codes as a country name in Setting.language, sorted by name, with
 * Country.values giving each row's detail text. A search narrows the rows to names containing the
 * text, ignoring case. Binding and getItem read the filtered list when it has entries and the full
 * list otherwise. Tapping a row's check records its code as resultCode and passes it to the
 * delegate.
 */
package com.melmetor.ccn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.delegate.CountryDelegate;
import com.melmetor.ccn.view.holder.DetailHolder;
import com.melmetor.ccn.vo.Country;
import com.melmetor.ccn.vo.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountryAdapter extends RecyclerView.Adapter<DetailHolder> {

    private List<String> names = new ArrayList<>();
    private List<String> searchNames = new ArrayList<>();

    private HashMap<String, String> nameToCode = new HashMap<>();

    private String resultCode;

    private CountryDelegate delegate;

    public CountryAdapter(String resultCode, CountryDelegate delegate) {
        this.resultCode = resultCode;
        this.delegate = delegate;

        initCountry();
    }

    private void initCountry() {
        for(final String code : Country.codes) {
            Locale loc = new Locale(Setting.language, code);
            String name = loc.getDisplayCountry(new Locale(Setting.language));

            // Two codes with the same display name share one entry, kept by the first code, while
            // the name still appears once per code in names.
            if(nameToCode.get(name) == null) {
                nameToCode.put(name, code);
            }
            names.add(name);
        }

        Collections.sort(names);
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_check_detail, parent, false);
        return new DetailHolder(view);
    }

    @Override
    public void onBindViewHolder(DetailHolder holder, final int position) {
        String name;
        if(searchNames.isEmpty()) {
            name = names.get(position);
        } else {
            name = searchNames.get(position);
        }
        holder.textTitle.setText(name);

        if(nameToCode.get(name) != null) {
            final String code = nameToCode.get(name);
            String detail = Country.values.get(code);

            holder.textDetail.setText(detail);

            // The check follows resultCode, so after a tap the rows show the new choice once they
            // are rebound.
            if(resultCode.equals(code))
                holder.btnCheck.setChecked(true);
            else
                holder.btnCheck.setChecked(false);

            holder.btnCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultCode = code;
                    delegate.selectedCountry(code);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (searchNames.isEmpty()) ? names.size() : searchNames.size();
    }

    public void setSearchName(String search) {
        searchNames.clear();

        // Pattern.quote makes the search literal, so a character such as a dot matches only
        // itself, and an empty search matches every name. Example: "an" matches any name
        // containing "An" or "an".
        Pattern p;
        Matcher m;
        for(String name : names) {
            p = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
            m = p.matcher(name);
            // A search that matches nothing leaves searchNames empty, which the other methods
            // treat as no filter, so the full list shows again.
            if(m.find()) {
                searchNames.add(name);
            }
        }
        notifyDataSetChanged();
    }

    public String getItem(int position) {
        String name;
        if(searchNames.isEmpty()) {
            name = names.get(position);
        } else {
            name = searchNames.get(position);
        }

        return nameToCode.get(name);
    }
}

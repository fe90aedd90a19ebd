/*
 * Shows one check row for each code in Language.value, naming each language in the current
 * Setting.language. Tapping a row makes that code the app-wide Setting.language, notifies the
 * delegate and rebinds every row, so the check and all displayed names switch to the new language.
 */
package com.melmetor.ccn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.delegate.LanguageDelegate;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.view.holder.CheckHolder;
import com.melmetor.ccn.vo.Language;
import com.melmetor.ccn.vo.Setting;

import java.util.Locale;

public class LanguageAdapter extends RecyclerView.Adapter<CheckHolder> {

    private Context context;
    private LanguageDelegate delegate;

    public LanguageAdapter(Context context, LanguageDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_check, parent, false);
        return new CheckHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckHolder holder, final int position) {
        final String language = Language.value[position];

        Locale locale = ViewProcess.getLocale(language);
        // Comparing Locale objects instead of strings marks the row whose locale equals the
        // current one.
        Locale current = ViewProcess.getLocale(Setting.language);

        holder.textTitle.setText(locale.getDisplayLanguage(current));
        holder.btnCheck.setChecked(locale.equals(current));

        holder.btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setting.language = language;
                delegate.selectedLanguage();

                // Every row is rebound because all names are shown in the language just chosen,
                // not only the check state.
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return Language.value.length;
    }
}

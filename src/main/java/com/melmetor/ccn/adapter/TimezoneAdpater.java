/*
 * Lists the zones in Setting.timezoneList, each with a checkbox that is checked only when its name
 * equals Setting.timezone. Tapping a row stores that zone's name in Setting.timezone and tells the
 * delegate. The adapter sends no change notice itself.
 */
package com.melmetor.ccn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.delegate.TimezoneDelegate;
import com.melmetor.ccn.view.holder.CheckHolder;
import com.melmetor.ccn.vo.GMT;
import com.melmetor.ccn.vo.Setting;

public class TimezoneAdpater extends RecyclerView.Adapter<CheckHolder> {
    private Context context;
    private TimezoneDelegate delegate;

    public TimezoneAdpater(Context context, TimezoneDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.list_item_check, parent, false);

        return new CheckHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckHolder holder, int position) {
        final GMT item = Setting.timezoneList.get(position);
        // The row shows the form text, while the checked state is matched on name.
        holder.textTitle.setText(item.form);
        holder.btnCheck.setChecked(item.name.equals(Setting.timezone));

        holder.btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single selection comes from the one shared setting rather than from the
                // checkboxes.
                Setting.timezone = item.name;
                delegate.selectedTimezone();
            }
        });
    }

    @Override
    public int getItemCount() {
        return Setting.timezoneList.size();
    }
}

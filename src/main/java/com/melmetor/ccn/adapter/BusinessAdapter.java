/*
 * Lists rows whose titles are string resource ids from the given array; while
 * Setting.businessHoursDisabled is set it reports no rows, so the list shows empty.
 */
package com.melmetor.ccn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.view.holder.CheckHolder;
import com.melmetor.ccn.vo.Setting;

public class BusinessAdapter extends RecyclerView.Adapter<CheckHolder> {

    private int[] list;

    public BusinessAdapter(int[] list) {
        this.list = list;
    }

    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_text_arrow, parent, false);
        return new CheckHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckHolder holder, final int position) {
        final int item = list[position];

        // item is a resource id, so setText looks up the string instead of printing the number.
        holder.textTitle.setText(item);
    }

    @Override
    public int getItemCount() {
        return (Setting.businessHoursDisabled) ? 0 : list.length;
    }
}

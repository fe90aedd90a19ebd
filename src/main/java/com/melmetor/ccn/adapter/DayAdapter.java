/*
 * Lists the hour slots of one day from Setting.businessHours[day], one check row per slot. Tapping
 * a row flips that slot in the shared array and tells the delegate.
 */
package com.melmetor.ccn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.delegate.DayDelegate;
import com.melmetor.ccn.view.holder.CheckHolder;
import com.melmetor.ccn.vo.Setting;

public class DayAdapter extends RecyclerView.Adapter<CheckHolder> {

    private DayDelegate delegate;
    private int day;

    public DayAdapter(DayDelegate delegate, int day) {
        this.delegate = delegate;
        this.day = day;
    }

    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_check, parent, false);
        return new CheckHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckHolder holder, final int position) {
        boolean item = Setting.businessHours[day][position];

        // The position is the starting hour: position 9 reads 09:00 ~ 10:00, and with 24 slots the
        // last row reads 23:00 ~ 24:00.
        String min = String.format("%02d", position);
        String max = String.format("%02d", position + 1);

        holder.textTitle.setText(min + ":00 ~ " + max + ":00");
        holder.btnCheck.setChecked(item);

        holder.btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array holds the state, not the box. The box toggles itself on tap, so the
                // two agree as long as binding set them equal.
                Setting.businessHours[day][position] = !Setting.businessHours[day][position];
                delegate.selectedTime();
            }
        });
    }

    @Override
    public int getItemCount() {
        return Setting.businessHours[day].length;
    }
}

/*
 * Binds a list of Notification items into rows: a color stripe by type, then name, description and
 * time, and a resolution text whose visibility and color depend on solveType. The list is held by
 * reference, so the caller's changes to it appear once the adapter is notified.
 */
package com.melmetor.ccn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.view.holder.NotificationHolder;
import com.melmetor.ccn.vo.Notification;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationHolder> {

    private Context context;
    private List<Notification> list;

    public NotificationAdapter(Context context, List<Notification> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_notification, parent, false);
        return new NotificationHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        Notification notification = list.get(position);
        // servicing and collection have their own colors; every other type uses the third color.
        if(notification.type.equals("servicing")) {
            holder.type.setBackgroundColor(Color.parseColor("#EF736A"));
        } else if(notification.type.equals("collection")) {
            holder.type.setBackgroundColor(Color.parseColor("#F3B720"));
        } else {
            holder.type.setBackgroundColor(Color.parseColor("#6CC2AA"));
        }

        holder.textName.setText(notification.name);
        holder.textDesc.setText(notification.desc);
        holder.textTime.setText(notification.time);
        holder.textSolved.setText(notification.solveDesc);

        // Writing the constant first lets a null solveType fall through to the hidden case.
        if("solve".equals(notification.solveType)) {
            holder.textSolved.setVisibility(View.VISIBLE);
            holder.textSolved.setTextColor(Color.parseColor("#419E00"));
        } else if("notSolve".equals(notification.solveType)) {
            holder.textSolved.setVisibility(View.VISIBLE);
            holder.textSolved.setTextColor(Color.parseColor("#A70D0D"));
        } else {
            // Visibility is set on every bind because holders are recycled; GONE also removes the
            // text's space.
            holder.textSolved.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}

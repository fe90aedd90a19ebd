/*
 * Looks up the five views of a notification row once: a plain View for the type, plus name,
 * description, solved and time text, so every bind reuses them.
 */
package com.melmetor.ccn.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melmetor.ccn.R;

/**
 * Notification Holder
 */
public class NotificationHolder extends RecyclerView.ViewHolder {

    public View type;
    public TextView textName;
    public TextView textDesc;
    public TextView textSolved;
    public TextView textTime;

    public NotificationHolder(View itemView) {
        super(itemView);

        // type is kept as a generic View rather than a TextView, so callers can set view-level
        // properties on it without a cast.
        type = itemView.findViewById(R.id.type);
        textName = itemView.findViewById(R.id.text_name);
        textDesc = itemView.findViewById(R.id.text_desc);
        textSolved = itemView.findViewById(R.id.text_solved);
        textTime = itemView.findViewById(R.id.text_time);
    }
}

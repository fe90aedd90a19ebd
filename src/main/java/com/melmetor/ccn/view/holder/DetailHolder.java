/*
 * Holds the title, detail text and check box of one list row, found once when the holder is built
 * so later binds reuse them.
 */
package com.melmetor.ccn.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.R;

/**
 * Detail Holder
 */
public class DetailHolder extends RecyclerView.ViewHolder {

    public TextView textTitle;
    public TextView textDetail;
    public CheckBox btnCheck;

    public DetailHolder(View itemView) {
        super(itemView);

        // Any of these fields is null if the inflated layout lacks a view with its id.
        textTitle = itemView.findViewById(R.id.text_title);
        textDetail = itemView.findViewById(R.id.text_detail);
        btnCheck = itemView.findViewById(R.id.btn_check);
    }
}

/*
 * Caches the title text and check box of one inflated list row, so an adapter can bind each item
 * without repeating view lookups.
 */
package com.melmetor.ccn.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.R;

/**
 * Check Holder
 * 选择类型的Holder
 */
public class CheckHolder extends RecyclerView.ViewHolder {

    public TextView textTitle;
    public CheckBox btnCheck;

    public CheckHolder(View itemView) {
        super(itemView);

        // Each field is null if the row layout has no view with that id.
        textTitle = itemView.findViewById(R.id.text_title);
        btnCheck = itemView.findViewById(R.id.btn_check);
    }
}

/*
 * Caches a row's check box, title and volume text, found by id once when the holder is created, so
 * an adapter can bind each item without new lookups.
 */
package com.melmetor.ccn.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.R;

/**
 * Product Holder
 */
public class ProductHolder extends RecyclerView.ViewHolder {

    public CheckBox btnCheck;
    public TextView textTitle;
    public TextView textVolume;

    public ProductHolder(View itemView) {
        super(itemView);

        btnCheck = itemView.findViewById(R.id.btn_check);
        textTitle = itemView.findViewById(R.id.text_title);
        textVolume = itemView.findViewById(R.id.text_volume);
    }
}

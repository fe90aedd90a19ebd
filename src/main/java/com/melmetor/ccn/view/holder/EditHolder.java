/*
 * Keeps a row's title and delete button, found by id once at construction, for an adapter to fill
 * in and wire up on each bind.
 */
package com.melmetor.ccn.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmetor.ccn.R;

/**
 * Edit Holder
 */
public class EditHolder extends RecyclerView.ViewHolder {

    public TextView textTitle;
    public Button btnDelete;

    public EditHolder(View itemView) {
        super(itemView);

        textTitle = itemView.findViewById(R.id.text_title);
        btnDelete = itemView.findViewById(R.id.btn_delete);
    }
}

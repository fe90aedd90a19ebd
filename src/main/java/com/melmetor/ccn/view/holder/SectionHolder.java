/*
 * Holds the single title view of a section header row, looked up once in the constructor and
 * reused on every bind.
 */
package com.melmetor.ccn.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melmetor.ccn.R;

/**
 * 分节类型Holder
 */
public class SectionHolder extends RecyclerView.ViewHolder {

    public TextView textTitle;

    public SectionHolder(View itemView) {
        super(itemView);

        textTitle = itemView.findViewById(R.id.text_title);
    }
}

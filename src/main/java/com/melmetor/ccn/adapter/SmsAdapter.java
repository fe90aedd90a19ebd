/*
 * Lists the strings in Setting.sms, each with a delete button that hands its string to the
 * delegate. setEditing shows or hides every delete button at once and redraws the list. Removing
 * the string is left to the delegate.
 */
package com.melmetor.ccn.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.delegate.DeleteDelegate;
import com.melmetor.ccn.view.holder.EditHolder;
import com.melmetor.ccn.vo.Setting;

public class SmsAdapter extends RecyclerView.Adapter<EditHolder> {
    private DeleteDelegate delegate;

    /**
     * Read on each bind, so it takes effect through the full redraw in setEditing.
     */
    private boolean editing;

    public SmsAdapter(DeleteDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public EditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View view = li.inflate(R.layout.list_item_edit, parent, false);

        return new EditHolder(view);
    }

    @Override
    public void onBindViewHolder(EditHolder holder, int position) {
        final String item = Setting.sms.get(position);
        holder.textTitle.setText(item);

        if (editing) {
            holder.btnDelete.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the button's space, so rows keep the same layout in
            // both modes.
            holder.btnDelete.setVisibility(View.INVISIBLE);
        }

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.delete(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read live from Setting.sms on each call.
        return Setting.sms.size();
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        notifyDataSetChanged();
    }
}

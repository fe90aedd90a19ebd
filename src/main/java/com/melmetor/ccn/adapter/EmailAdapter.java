/*
 * Lists the addresses in Setting.email. In editing mode each row shows a delete button that hands
 * its address string, not its position, to the delegate.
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

public class EmailAdapter extends RecyclerView.Adapter<EditHolder> {

    private boolean editing;
    private DeleteDelegate delegate;

    public EmailAdapter(DeleteDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public EditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_edit, parent, false);
        return new EditHolder(view);
    }

    @Override
    public void onBindViewHolder(EditHolder holder, int position) {
        final String item = Setting.email.get(position);

        holder.textTitle.setText(item);

        // INVISIBLE keeps the button's space, so rows keep the same layout whether or not editing
        // is on.
        if(editing)
            holder.btnDelete.setVisibility(View.VISIBLE);
        else
            holder.btnDelete.setVisibility(View.INVISIBLE);

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.delete(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return Setting.email.size();
    }

    public void setEditing(boolean edit) {
        this.editing = edit;
        // Rebinds all rows so every delete button changes visibility together.
        notifyDataSetChanged();
    }
}

/*
 * Shows bins as product rows, each with a name, a volume percentage and a selection checkbox. Rows
 * come first from Datas.collected, then from Datas.notCollected. Both lists hold indices into
 * Datas.bin, which getItem resolves. Tapping a checkbox flips the bin's isSelected flag in place
 * and reports the bin to the delegate.
 */
package com.melmetor.ccn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.delegate.ProductDelegate;
import com.melmetor.ccn.view.holder.ProductHolder;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.Datas;

public class ProductAdapter extends RecyclerView.Adapter<ProductHolder> {
    private Context context;
    private ProductDelegate delegate;

    public ProductAdapter(Context context, ProductDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.list_item_product, parent, false);

        return new ProductHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProductHolder holder, int position) {
        final Bin item = getItem(position);
        holder.textTitle.setText(item.name);
        // Bins whose type is "00000" show the NA string instead of a percentage.
        if (item.type.equals("00000")) {
            holder.textVolume.setText(R.string.NA);
        }
        else {
            holder.textVolume.setText(item.volume+"%");
        }

        holder.btnCheck.setChecked(item.isSelected);

        holder.btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.isSelected = !item.isSelected;
                // The box is set again from the flag so the view and the bin agree after the
                // toggle.
                holder.btnCheck.setChecked(item.isSelected);
                delegate.selectedMarker(item);
            }
        });
    }

    public Bin getItem(int position) {
        int idx;
        // Example: with 2 collected and 3 not collected, position 3 reads notCollected index 3 - 2
        // = 1.
        if (Datas.collected.size() > position) {
            idx = Datas.collected.get(position);
        }
        else {
            idx = Datas.notCollected.get(position-Datas.collected.size());
        }

        return Datas.bin.get(idx);
    }

    @Override
    public int getItemCount() {
        // getItem's split between the two lists relies on positions staying below this sum.
        return Datas.collected.size()+Datas.notCollected.size();
    }
}

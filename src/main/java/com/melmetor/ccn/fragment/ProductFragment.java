/*
 * Shows ProductAdapter's rows and forwards row taps and the start button to delegate. refresh only
 * redraws the adapter's current data. The host has to assign delegate before onCreateView, because
 * it is handed to the adapter there and read on each tap.
 */
package com.melmetor.ccn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.ProductAdapter;
import com.melmetor.ccn.delegate.ProductDelegate;
import com.melmetor.ccn.process.ItemClickSupport;

/**
 * The bin menu: collected bins, then the others. A tap shows the bin on the map; the start point
 * button begins a route.
 */
public class ProductFragment extends Fragment {

    public ProductDelegate delegate;
    private ProductAdapter adapter;

    public static ProductFragment newInstance() {
        return new ProductFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the delegate reference held at this moment; assigning delegate
        // later does not reach the adapter.
        adapter = new ProductAdapter(getContext(), delegate);
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                delegate.showMarker(adapter.getItem(position));
            }
        });

        view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.setStartPoint();
            }
        });
        return view;
    }

    public void refresh() {
        // Does nothing before onCreateView has created the adapter.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}

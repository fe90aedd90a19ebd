/*
 * One list of notifications is filled by GetNotificationRequest pages. resultNotification replaces
 * the list on page 1 and appends on later pages. refresh restarts at page 1 and runs on every type
 * toggle. The scroll listener asks for the next page once the last row shows; isLoading keeps the
 * scroll listener to one request at a time, and isLast stops paging after a short page. The host
 * must set delegate before any tap or refresh, since it is used without a null check.
 */
package com.melmetor.ccn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.NotificationAdapter;
import com.melmetor.ccn.delegate.ProductDelegate;
import com.melmetor.ccn.process.ItemClickSupport;
import com.melmetor.ccn.request.GetNotificationRequest;
import com.melmetor.ccn.result.NotificationResult;
import com.melmetor.ccn.vo.Bin;
import com.melmetor.ccn.vo.Const;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification menu: pages of Const.LIMIT, the next page loaded at the end of the list,
 * filtered by the checked types (none checked shows all). A tap shows the bin on the map.
 */
public class NotificationFragment extends Fragment implements NotificationResult {

    /**
     * TYPES and BUTTONS are parallel arrays: the check box at BUTTONS[i] toggles TYPES[i] in type.
     */
    private static final String[] TYPES = {"servicing", "collection", "event"};
    private static final int[] BUTTONS = {R.id.btn_servicing, R.id.btn_collection, R.id.btn_event};

    public ProductDelegate delegate;
    private List<String> type = new ArrayList<>();
    private List<Notification> list = new ArrayList<>();
    private NotificationAdapter adapter;
    private CheckBox[] btnTypes = new CheckBox[TYPES.length];
    private int page = 1;
    private boolean isLoading, isLast;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        for (int i = 0; i < TYPES.length; i++) {
            final String item = TYPES[i];
            btnTypes[i] = view.findViewById(BUTTONS[i]);
            btnTypes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns false when the type was not there, so one line both removes
                    // and adds. For example, tapping "event" twice leaves type as it was.
                    if (!type.remove(item)) type.add(item);
                    refresh();
                }
            });
        }

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter(getContext(), list);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isLoading && !isLast && layoutManager.findLastVisibleItemPosition() == list.size() - 1) {
                    // page is advanced before the request so that resultNotification knows which
                    // page arrived and can step back on failure.
                    page++;
                    load();
                }
            }
        });
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Rows reach bins through clientIdx. A notification whose bin is not in Datas.bin
                // does nothing on tap.
                Bin bin = Datas.bin.get(list.get(position).clientIdx);
                if (bin != null) delegate.showMarker(bin);
            }
        });
        return view;
    }

    /**
     * Loads the first page again; opening the list counts as reading, so the badge goes.
     */
    public void refresh() {
        // isLast is reset so that scrolling can load more pages after a filter change.
        page = 1;
        isLast = false;
        load();
        delegate.removeBadge();
    }

    /**
     * Clears the filter and unchecks the boxes but loads nothing; a later refresh is needed to
     * show all types.
     */
    public void resetType() {
        type.clear();
        for (CheckBox btn : btnTypes) {
            if (btn != null) btn.setChecked(false);
        }
    }

    private void load() {
        isLoading = true;
        // Sends a copy of the filter, so toggles made while the request is out do not change it.
        new GetNotificationRequest(this, new ArrayList<>(type), page).executePost();
    }

    @Override
    public void resultNotification(boolean isSuccess, List<Notification> notifications) {
        isLoading = false;
        if (!isSuccess) {
            // The page that failed is asked again on the next scroll.
            if (page > 1) page--;
            return;
        }
        // Page 1 replaces the rows, which is how a refresh or filter change drops the old list;
        // later pages append.
        if (page == 1) list.clear();
        list.addAll(notifications);
        // A page shorter than Const.LIMIT ends paging. A full page allows one more request, which
        // may come back empty and then sets isLast.
        isLast = notifications.size() < Const.LIMIT;
        // adapter is null until onCreateView runs; the rows are still kept in list.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}

/*
 * Wraps another RecyclerView adapter and inserts section header rows between its items. Headers
 * are kept in a SparseArray keyed by their position in the combined list. Any other position is
 * mapped back to the wrapped adapter by subtracting the headers before it. Item view types are
 * shifted up by one so 0 stays free for headers. An observer on the wrapped adapter shifts the
 * sections on insert or remove and passes the change on; setSections must run before either,
 * because add and remove read sectionTemp.
 */
package com.melmetor.ccn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.view.holder.SectionHolder;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Wrapped view types are stored as their value plus one, so this value never collides with
     * them.
     */
    private static final int TYPE_SECTION = 0;
    private RecyclerView.Adapter adapter;
    private Context context;
    private SparseArray<Section> sections = new SparseArray<>();
    /**
     * The array last passed to setSections; add and remove edit its sections in place and rebuild
     * the map from it.
     */
    private Section[] sectionTemp;
    /**
     * False while the wrapped adapter is empty, which hides the headers as well.
     */
    private boolean valid = true;

    public SectionAdapter(Context context, RecyclerView.Adapter adapter) {
        this.context = context;
        this.adapter = adapter;

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                valid = SectionAdapter.this.adapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                valid = SectionAdapter.this.adapter.getItemCount() > 0;
                // add runs first so the header map is rebuilt before the insert is passed on;
                // setSections also issues a full data change.
                add(positionStart, itemCount);
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                valid = SectionAdapter.this.adapter.getItemCount() > 0;
                remove(positionStart, itemCount);
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_SECTION) {
            LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.list_item_section, parent, false);

            holder = new SectionHolder(view);
        }
        else {
            holder = adapter.onCreateViewHolder(parent, viewType - 1);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header positions always get a SectionHolder from onCreateViewHolder, so this cast
        // matches.
        if (isSectionheaderPosition(position)) {
            ((SectionHolder)holder).textTitle.setText(sections.get(position).title);
        }
        else {
            adapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionheaderPosition(position) ? TYPE_SECTION : adapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // When valid, the combined count is the wrapped items plus one row per section.
        return (valid ? adapter.getItemCount() + sections.size() : 0);
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        private String title;

        /**
         * firstPosition is the index, in the wrapped adapter, of the section's first item.
         */
        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public void setSections(Section[] sections) {
        this.sectionTemp = sections;
        this.sections.clear();

        int offset = 0;
        // Example: sections at wrapped positions 0 and 3 become header rows 0 and 4, because one
        // header already comes before the second. The offset assumes the array is in ascending
        // firstPosition order.
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionheaderPosition(sectionedPosition)) {
            // Header rows have no position in the wrapped adapter.
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        // SparseArray keys are ascending, so this counts the headers at or before the position and
        // stops at the first later one. Example: with headers at 0 and 4, position 5 passes both,
        // so the offset is -2 and the wrapped position is 3.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }

            --offset;
        }

        return sectionedPosition + offset;
    }

    public boolean isSectionheaderPosition(int position) {
        return sections.get(position) != null;
    }

    public void add(int positionStart, int count) {
        for (Section section : sectionTemp) {
            // A section that starts exactly at positionStart keeps its place, so the inserted
            // items open that section.
            if (section.firstPosition > positionStart) {
                section.firstPosition += count;
            }
        }

        setSections(sectionTemp);
    }

    public void remove(int positionStart, int count) {
        for (Section section : sectionTemp) {
            // Example: removing 3 rows from position 4 moves a section at 5 back by min(3, 1) to
            // 4, and one at 10 back by 3 to 7.
            if (section.firstPosition > positionStart) {
                // A section that started inside the removed rows now starts at positionStart.
                section.firstPosition -= Math.min(count, section.firstPosition - positionStart);
            }
        }

        setSections(sectionTemp);
    }
}

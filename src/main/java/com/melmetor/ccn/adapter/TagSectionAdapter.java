/*
 * Places section headers between the rows of a TagAdapter. Headers are keyed by combined position
 * in a SparseArray, item positions map back by subtracting the headers before them, and item view
 * types are shifted up by one. A header is drawn bold in the highlight color when any tag row in
 * its section is selected. That is found by scanning from the section's first row to the next
 * section's first row. Insert and remove notices from the TagAdapter shift the sections and are
 * passed on; setSections must run first, because add and remove read sectionTemp.
 */
package com.melmetor.ccn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmetor.ccn.R;
import com.melmetor.ccn.view.holder.CheckHolder;
import com.melmetor.ccn.view.holder.SectionHolder;
import com.melmetor.ccn.vo.Tag;

public class TagSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;
    /**
     * Typed as TagAdapter so the header check can read tags through getItem and binding can cast
     * to CheckHolder.
     */
    private TagAdapter adapter;
    private Context context;
    private SparseArray<Section> sections = new SparseArray<>();
    private Section[] sectionTemp;
    /**
     * Cleared when the TagAdapter reports no rows, which hides the headers too.
     */
    private boolean valid = true;

    public TagSectionAdapter(Context context, TagAdapter adapter) {
        this.context = context;
        this.adapter = adapter;

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                valid = TagSectionAdapter.this.adapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                valid = TagSectionAdapter.this.adapter.getItemCount() > 0;
                add(positionStart, itemCount);
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                valid = TagSectionAdapter.this.adapter.getItemCount() > 0;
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
        if (isSectionheaderPosition(position)) {
            SectionHolder sectionHolder = ((SectionHolder)holder);
            sectionHolder.textTitle.setText(sections.get(position).title);

            if (isSectionSelected(position)) {
                sectionHolder.textTitle.setTextColor(Color.parseColor("#80a44b"));
                sectionHolder.textTitle.setTypeface(null, Typeface.BOLD);
            }
            else {
                sectionHolder.textTitle.setTextColor(Color.parseColor("#6c6c6c"));
                sectionHolder.textTitle.setTypeface(null, Typeface.NORMAL);
            }
        }
        else {
            // Every TagAdapter row type is built as a CheckHolder, so the cast matches.
            adapter.onBindViewHolder((CheckHolder)holder, sectionedPositionToPosition(position));
        }
    }

    private boolean isSectionSelected(int position) {
        // Finds this header's array entry by identity, then ends its range at the next entry's
        // firstPosition, or at the item count for the last section. Example: sections at 0 and 4
        // with 7 tags cover tags 0–3 and 4–6.
        for (int i=0; i < sectionTemp.length; i++) {
            Section section = sectionTemp[i];
            if (section == sections.get(position)) {
                int next;
                if (sectionTemp.length <= i+1) {
                    next = adapter.getItemCount();
                }
                else {
                    next = sectionTemp[i+1].firstPosition;
                }
                for (int k = section.firstPosition; k < next; k++) {
                    Tag tag = adapter.getItem(k);
                    // Only rows now in the list are scanned, so children of a collapsed user are
                    // not counted.
                    if (tag.isSelected) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // TagAdapter returns 0 or 3, stored here as 1 or 4; the wrapped onCreateViewHolder gets
        // them back minus one.
        return isSectionheaderPosition(position) ? TYPE_SECTION : adapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        return (valid ? adapter.getItemCount() + sections.size() : 0);
    }

    public static class Section {
        /**
         * Index, in the TagAdapter, of the section's first tag; sectionedPosition is derived from
         * it by setSections.
         */
        int firstPosition;
        int sectionedPosition;
        private String title;

        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public void setSections(Section[] sections) {
        this.sectionTemp = sections;
        this.sections.clear();

        int offset = 0;
        for (Section section : sections) {
            // Example: sections at 0 and 3 become header rows 0 and 4, because one header comes
            // before the second; the array must be in ascending firstPosition order.
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionheaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            // Example: with headers at 0 and 4, position 5 passes both, giving 5 - 2 = 3 in the
            // TagAdapter.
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
            // A section that starts exactly at the insert point also shifts, so inserted rows stay
            // in the section before it. Example: two children inserted at 6 move a section
            // starting at 6 to 8.
            if (section.firstPosition >= positionStart) {
                section.firstPosition += count;
            }
        }

        setSections(sectionTemp);
    }

    public void remove(int positionStart, int count) {
        for (Section section : sectionTemp) {
            // Sections after the removal point move back by the full count. Example: removing 2
            // rows from 6 moves a section at 9 to 7.
            if (section.firstPosition > positionStart) {
                section.firstPosition -= count;
            }
        }

        setSections(sectionTemp);
    }
}

/*
 * Shows filter tags from every category in Datas.category as one flat list of checkable rows. The
 * "Users" category is held in its own userList, which add and remove grow and shrink as a user's
 * children are expanded or collapsed. cnt counts only non-user tags, so the item count is cnt plus
 * the current userList length. A toggle updates the tag's flag, its user's selected-child counter
 * and the shared selectedTag map, then redraws. The all checkbox is checked only when nothing is
 * selected. TagSectionAdapter wraps this adapter and reads tags through getItem.
 */
package com.melmetor.ccn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.melmetor.ccn.R;
import com.melmetor.ccn.view.holder.CheckHolder;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<CheckHolder> {
    /**
     * Child rows get this view type and the user-row layout; all other rows use the default type.
     */
    private static final int TYPE_CHILD = 3;

    private CheckBox btnAll;
    private Context context;
    /**
     * After construction, user rows are read from userList, not from this map's "Users" entry.
     */
    private HashMap<String, List<Tag>> tag;
    private int cnt = 0;
    private List<Tag> userList = new ArrayList<>();
    /**
     * Shared map from category to its selected tags; a category is removed once its last tag is
     * dropped.
     */
    private HashMap<String, List<Tag>> selectedTag;

    public TagAdapter(Context context, HashMap<String, List<Tag>> tag, HashMap<String, List<Tag>> selectedTag, CheckBox btnAll) {
        this.context = context;
        this.tag = tag;
        this.selectedTag = selectedTag;
        this.btnAll = btnAll;

        for (String cat : Datas.category) {
            // Users are left out of cnt because their row count changes with expansion and comes
            // from userList.size().
            if (cat.equals("Users")) {
                continue;
            }

            cnt += tag.get(cat).size();
        }

        if (Datas.category.contains("Users")) {
            // userList starts as a copy of the Users tags; add and remove later splice children
            // into it.
            userList.addAll(tag.get("Users"));
        }
    }

    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int id;
        if (viewType == TYPE_CHILD) {
            id = R.layout.list_item_filter_user;
        }
        else {
            id = R.layout.list_item_check;
        }

        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View view = li.inflate(id, parent, false);

        // These params replace the inflated ones, giving full width and content height.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        return new CheckHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckHolder holder, int position) {
        final Tag item = getItem(position);

        if (item.child.isEmpty()) {
            holder.textTitle.setText(item.name);
        }
        else {
            // Tags with children show their child count, e.g. a name followed by " (3)".
            holder.textTitle.setText(item.name +" ("+item.child.size()+")");
        }

        // set depth using color and typeface
        if (item.isSelected && item.isChild) {
            holder.textTitle.setTextColor(Color.WHITE);
            holder.textTitle.setTypeface(null, Typeface.BOLD);
        }
        else if ((item.isSelected && !item.isChild) || (item.selectedChildCount > 0)) {
            holder.textTitle.setTextColor(Color.parseColor("#80a44b"));
            holder.textTitle.setTypeface(null, Typeface.BOLD);
        }
        else if (!item.isSelected && item.isChild) {
            holder.textTitle.setTextColor(Color.parseColor("#727171"));
            holder.textTitle.setTypeface(null, Typeface.NORMAL);
        }
        else {
            holder.textTitle.setTextColor(Color.parseColor("#3e3a39"));
            holder.textTitle.setTypeface(null, Typeface.NORMAL);
        }

        holder.btnCheck.setChecked(item.isSelected);

        holder.btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.isSelected = !item.isSelected;
                holder.btnCheck.setChecked(item.isSelected);
                checkChildEvent(item);
                // Runs after checkChildEvent has updated selectedTag, so the all box reflects this
                // toggle.
                btnAll.setChecked(selectedTag.isEmpty());
            }
        });
    }

    private void checkChildEvent(Tag item) {
        // update the parent's selected-child counter, then apply to selected tags
        if (item.isChild) {
            for (Tag user : userList) {
                // Only the first user whose child list contains this tag, by Tag equality, has its
                // counter changed.
                if (user.child.contains(item)) {
                    if (item.isSelected) {
                        user.selectedChildCount++;
                    }
                    else {
                        user.selectedChildCount--;
                    }
                    break;
                }
            }
        }

        checkItemEvent(item);
    }

    public void checkItemEvent(Tag item) {
        if (item.isSelected) {
            // Creates the category list on first selection; the contains check keeps a tag from
            // being added twice.
            if (selectedTag.get(item.category) == null) {
                selectedTag.put(item.category, new ArrayList<Tag>());
            }
            if (!selectedTag.get(item.category).contains(item)) {
                selectedTag.get(item.category).add(item);
            }
        }
        else {
            if (selectedTag.get(item.category) != null) {
                selectedTag.get(item.category).remove(item);

                // Dropping emptied categories lets selectedTag.isEmpty() alone tell whether
                // anything is selected.
                if (selectedTag.get(item.category).isEmpty()) {
                    selectedTag.remove(item.category);
                }
            }
        }

        // A full redraw is needed because a child toggle also changes its parent's highlight.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cnt + userList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Tag item = getItem(position);
        // super returns 0 for every position, so non-child rows share one type.
        return item.isChild ? TYPE_CHILD : super.getItemViewType(position);
    }

    public Tag getItem(int position) {
        Tag item = null;
        int cntPos = 0;

        for (String cat : Datas.category) {
            // User positions come from the live userList, checked before any lookup in tag.
            // Example: category A with 2 tags, then Users with 3 in userList, position 4. A leaves
            // cntPos at 2, then 3 > 4 - 2 gives userList.get(2). A position past the end returns
            // null.
            if (cat.equals("Users") && userList.size() > position-cntPos) {
                item = userList.get(position-cntPos);
                break;
            }

            List<Tag> list = tag.get(cat);

            if (cat.equals("Users")) {
                cntPos = cntPos + userList.size();
            }
            else {
                cntPos = cntPos + list.size();
            }

            if (cntPos > position) {
                item = list.get(position - (cntPos - list.size()));
                break;
            }
        }

        return item;
    }

    public void add(Tag selected, int position) {
        int positionUser = userList.indexOf(selected);
        // Children go right after their parent in userList. position is the parent's row here, so
        // the notice covers the rows after it. Example: a parent at 5 with 2 children reports rows
        // 6 and 7 inserted.
        userList.addAll(positionUser+1, selected.child);
        notifyItemRangeInserted(position+1, selected.child.size());
    }

    /**
     * Drops the block of children right after their parent in userList, so an equal child shown
     * under another parent stays. The removal is reported as the block right after position.
     */
    public void remove(Tag selected, int position) {
        int positionUser = userList.indexOf(selected);
        userList.subList(positionUser+1, positionUser+1+selected.child.size()).clear();
        notifyItemRangeRemoved(position+1, selected.child.size());
    }
}

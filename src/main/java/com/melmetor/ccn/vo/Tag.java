package com.melmetor.ccn.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品标签实体类
 */
public class Tag {

    public int id = Const.INT_EMPTY;
    public String category;
    public String name;
    public boolean isSelected = false;

    public boolean isShow = false;

    public List<Tag> child = new ArrayList<>();
    public boolean isChild = false;
    public int parentIdx = 0;
    public int selectedChildCount = 0;

    public Tag() {

    }

    /**
     * Copies all fields but isShow, which resets to false; child becomes a new list holding
     * copies of the children, so editing the copy leaves the original unchanged.
     */
    public Tag(Tag item) {
        id = item.id;
        category = item.category;
        name = item.name;
        isSelected = item.isSelected;
        for (Tag c : item.child) child.add(new Tag(c));
        isChild = item.isChild;
        parentIdx = item.parentIdx;
        selectedChildCount = item.selectedChildCount;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // When both ids are set (>= 0), category, name and id must all match; otherwise only
        // category and name.
        Tag item = (Tag) obj;
        return (id < 0 || item.id < 0 || id == item.id) && String.valueOf(category).equals(String.valueOf(item.category))
                && String.valueOf(name).equals(String.valueOf(item.name));
    }
}

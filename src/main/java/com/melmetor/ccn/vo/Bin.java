/*
 * Data record for one bin with location, identifiers, fill volume and tags; BinComparator sorts
 * bin keys by looking them up in Datas.bin.
 */
package com.melmetor.ccn.vo;

import java.util.Comparator;
import java.util.List;

/**
 * 产品实体类
 */

public class Bin {
    public int idx;
    public String name;
    public double latitude;
    public double longitude;
    public String address;
    public String serial;
    public String type;
    public String typeName;
    public int volume;
    public String lastCollection;

    public List<Tag> tags;

    public boolean isSelected = false;

    @Override
    public boolean equals(Object obj) {
        return idx == ((Bin) obj).idx;
    }

    public static class BinComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer o1, Integer o2) {
            // Higher volume sorts first: keys whose bins hold 80 and 30 compare as -1. Both keys
            // must exist in Datas.bin.
            return Datas.bin.get(o1).volume > Datas.bin.get(o2).volume ? -1 : Datas.bin.get(o1).volume == Datas.bin.get(o2).volume ? 0 : 1;
        }
    }
}

/*
 * Static in-memory data shared across the app: bins keyed by idx, categories, tag lists keyed by
 * string, two integer lists for collected and not-collected entries, and three fill flags.
 */
package com.melmetor.ccn.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 存放内存中的数据
 */
public class Datas {
    /**
     * Map<Bin.idx, Bin>
     */
    public static HashMap<Integer, Bin> bin = new HashMap<>();
    public static List<String> category = new ArrayList<>();
    public static HashMap<String, List<Tag>> tag = new HashMap<>();

    public static List<Integer> collected = new ArrayList<>();
    public static List<Integer> notCollected = new ArrayList<>();

    /**
     * Of the three fill flags, only lowFill starts true.
     */
    public static boolean highFill = false;
    public static boolean middleFill = false;
    public static boolean lowFill = true;
}

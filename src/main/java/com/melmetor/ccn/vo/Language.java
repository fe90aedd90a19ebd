/*
 * Builds a static map from each language code in value to the region code at the same position,
 * filled once when the class loads.
 */
package com.melmetor.ccn.vo;

import java.util.HashMap;

public class Language {
    /**
     * Paired by position with regions, e.g. "ko" maps to "KR".
     */
    public static final String[] value = {"en", "ko", "ru", "es", "fr", "he", "ja", "ar", "zh_CN"};
    private static final String[] regions = {"US", "KR", "RU", "ES", "FR", "IL", "JP", "AR", "CN"};

    public static HashMap<String, String> region;

    static {
        if (region == null) {
            region = new HashMap<>();
        }
        if (region.isEmpty()) {
            initRegion();
        }
    }

    private static void initRegion() {
        // The loop stops at the shorter array, so an extra entry in either one is left unmapped.
        for (int i = 0; i < value.length && i < regions.length; i++) {
            region.put(value[i], regions[i]);
        }
    }
}

package com.melmetor.ccn.process;

import android.content.Context;

/**
 * The stored login, kept in the app's shared preferences. A null value removes the key.
 */
public class PreferenceProcess {
    private static final String NAME = "ccn";

    public static void put(String key, String value) {
        ViewProcess.context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String get(String key) {
        return ViewProcess.context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}

package com.melmetor.ccn.process;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melmetor.ccn.view.dialog.LoadingDialog;

import java.util.Locale;

/**
 * View helpers that need no Context of their own: the application context is kept from init,
 * which the start screen calls.
 */
public class ViewProcess {
    static Context context;
    private static LoadingDialog loading;

    public static void init(Context context) {
        ViewProcess.context = context.getApplicationContext();
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * "zh_CN" gives language zh with region CN; a plain code gives that language alone.
     */
    public static Locale getLocale(String language) {
        String[] parts = language.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
    }

    /**
     * Shows the app's texts in the given language from now on; an empty one leaves them as they
     * are.
     */
    public static void setLanguage(String language) {
        if (language == null || language.isEmpty()) return;
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(getLocale(language));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * One loading dialog at a time; a new one replaces the one still showing.
     */
    public static void showLoading(Context context) {
        cancelLoading();
        loading = new LoadingDialog(context);
        loading.show();
    }

    public static void cancelLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPixel(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

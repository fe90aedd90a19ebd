/*
 * Static helpers shared by the settings tests. They find a screen's list and lay it out, find a
 * row by its exact title, read or tap that row's check box, close the latest alert and fetch
 * action-bar buttons. Each row lookup lays the list out again, so it reflects the adapter's
 * current data rather than an earlier pass.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Row access for the settings screens' lists (used by the notification and business-hours tests). */
final class SettingRows {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private SettingRows() {
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /** Lays the list out tall enough for every row and returns the rows on screen. */
    static List<View> rows(RecyclerView list) {
        // An exact 50,000-pixel height makes RecyclerView lay out every row at once, since only
        // laid-out rows are children. A list taller than this would silently lose its lower rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50_000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 50_000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Every row is expected to have a text_title TextView.
        for (View row : rows(list)) titles.add(((TextView) row.findViewById(R.id.text_title)).getText().toString());
        return titles;
    }

    /**
     * Returns the first row whose title equals the text exactly. If no row matches, an
     * AssertionError names the missing title.
     */
    static View row(RecyclerView list, String title) {
        for (View row : rows(list))
            if (((TextView) row.findViewById(R.id.text_title)).getText().toString().equals(title)) return row;
        throw new AssertionError("no row " + title);
    }

    static boolean checked(RecyclerView list, String title) {
        return ((CheckBox) row(list, title).findViewById(R.id.btn_check)).isChecked();
    }

    /** Taps the row's check box. */
    static void tick(RecyclerView list, String title) {
        // performClick toggles the box and runs its click listener, as a user's tap would.
        row(list, title).findViewById(R.id.btn_check).performClick();
    }

    /** Closes the open alert with its OK button. */
    static void ok() {
        // Acts on the most recently shown dialog, which must have an OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    static Button bar(AppCompatActivity activity, int id) {
        Button button = activity.getSupportActionBar().getCustomView().findViewById(id);
        // Fails here if the id is not in the action bar's custom view, rather than later with a
        // NullPointerException.
        assertNotNull(button);
        return button;
    }
}

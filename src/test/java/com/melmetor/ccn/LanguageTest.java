/*
 * Checks the language picker: choosing a row, saving it, and passing the result back to the
 * settings screen, plus the confirm dialog shown on back with an unsaved choice. Rows are read by
 * adapter position after forcing a layout, because RecyclerView binds only the rows it has laid
 * out. The intent that the settings screen starts for a result is replayed into a new
 * LanguageActivity. The picker's result code and intent are then fed back through receiveResult.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.activity.setting.LanguageActivity;
import com.melmetor.ccn.activity.setting.SettingActivity;
import com.melmetor.ccn.vo.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Language. */
public class LanguageTest extends AppTest {

    /**
     * Measures and lays out the list at 1080 by 8000 pixels so that all nine rows are bound.
     * Without this layout, findViewHolderForAdapterPosition has no holder to return for an unbound
     * row.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The save button sits in the action bar's custom view, not in the activity's content view.
     */
    private static View save(LanguageActivity activity) {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_save);
    }

    @Test
    public void chosenLanguageIsSavedAndShownOnTheSettingsScreen() {
        login();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView textLanguage = settings.findViewById(R.id.text_language);
        assertEquals("English", textLanguage.getText().toString());

        click(settings, R.id.btn_language);
        // Takes the intent the settings screen started for a result, so the picker is built with
        // the same extras.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        LanguageActivity screen = Robolectric.buildActivity(LanguageActivity.class, request).setup().get();

        List<String> names = new ArrayList<>();
        // The nine languages appear in this fixed order, and row 0, English, starts checked to
        // match the current setting.
        for (int i = 0; i < 9; i++) names.add(((TextView) row(screen, i).findViewById(R.id.text_title)).getText().toString());
        assertEquals(Arrays.asList("English", "Korean", "Russian", "Spanish", "French", "Hebrew", "Japanese", "Arabic",
                "Chinese"), names);
        assertEquals(9, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(((CheckBox) row(screen, 0).findViewById(R.id.btn_check)).isChecked());
        assertFalse(save(screen).isEnabled());

        // Checking French unchecks English, since only one language can be chosen, and the change
        // enables save.
        row(screen, 4).findViewById(R.id.btn_check).performClick();   // fr
        assertTrue(((CheckBox) row(screen, 4).findViewById(R.id.btn_check)).isChecked());
        assertFalse(((CheckBox) row(screen, 0).findViewById(R.id.btn_check)).isChecked());
        save(screen).performClick();
        // Waits until loading has finished and the alert has appeared.
        await(() -> !isLoading() && alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        assertEquals("fr", server.settings().language);
        // A save updates both the server and the in-memory Setting, and the picker returns
        // RESULT_OK.
        assertEquals("fr", Setting.language);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Replaying the result into the settings screen refreshes its label, which shows the
        // language's own name rather than the English one.
        shadowOf(settings).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("français", textLanguage.getText().toString());
    }

    @Test
    public void backWithAnUnsavedChoiceAsksAndContinueRestoresTheLanguage() {
        login();
        LanguageActivity screen = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // Setting.language reads ko before any save, as the check after Cancel shows, so a choice
        // takes effect at once.
        row(screen, 1).findViewById(R.id.btn_check).performClick();   // ko
        assertTrue(save(screen).isEnabled());

        // Back with an unsaved choice shows the unsaved-changes question instead of finishing.
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue), alert());
        dialog.findViewById(R.id.btn_left).performClick();            // Cancel: stay
        assertFalse(screen.isFinishing());
        assertEquals("ko", Setting.language);

        screen.onBackPressed();
        // Continue finishes the screen and restores en in Setting. The server still holds en
        // because ko was never saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();   // Continue
        assertTrue(screen.isFinishing());
        assertEquals("en", Setting.language);
        assertEquals("en", server.settings().language);
    }
}

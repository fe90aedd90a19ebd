/*
 * Robolectric tests of the fill-level threshold screen. Its two fields start at the server's 60
 * and 80, and saving writes them to the server's g2y and y2r. saveAlert clicks Save in the action
 * bar, waits until loading ends and an alert shows, closes the alert with OK and returns its text.
 * Pairs out of bounds are refused with an alert and leave the server unchanged. An accepted pair
 * becomes the new baseline, and Save stays enabled while either field differs from it.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melmetor.ccn.activity.setting.ThresholdActivity;
import com.melmetor.ccn.vo.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Fill-level thresholds. */
public class ThresholdTest extends AppTest {

    /**
     * Logs in first, then builds the screen directly.
     */
    private ThresholdActivity open() {
        login();
        return Robolectric.buildActivity(ThresholdActivity.class).setup().get();
    }

    private static TextView save(ThresholdActivity activity) {
        // Save lives in the action bar's custom view, not in the activity layout.
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_save);
    }

    private static String text(ThresholdActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks Save and returns the alert it leads to, closed again. */
    private static String saveAlert(ThresholdActivity screen) {
        save(screen).performClick();
        // Waits for the loading state to end and for an alert to show, so the text read is the
        // outcome of the save.
        await(() -> !isLoading() && alert() != null);
        String text = alert();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        return text;
    }

    @Test
    public void limitsAreCheckedThenSaved() {
        ThresholdActivity screen = open();
        assertEquals("60", text(screen, R.id.edit_high));
        assertEquals("80", text(screen, R.id.edit_middle));
        assertFalse(save(screen).isEnabled());
        String bounds = screen.getString(R.string.Please_insert_proper_number_in_boundary_for_green_and_yellow_threshold);

        // Green limit not below yellow: refused on the phone, nothing sent.
        type(screen, R.id.edit_high, "90");
        // Each field is echoed into a label as a range end, e.g. 90 shows as ~ 90%.
        assertEquals("~ 90%", text(screen, R.id.text_high));
        assertTrue(save(screen).isEnabled());
        // 90 is above the yellow limit of 80, so the bounds alert shows.
        assertEquals(bounds, saveAlert(screen));
        type(screen, R.id.edit_high, "80");
        // 80 against 80 is refused as well, so green must be strictly below yellow.
        assertEquals(bounds, saveAlert(screen));
        // Above 100: refused too.
        type(screen, R.id.edit_high, "50");
        type(screen, R.id.edit_middle, "101");
        // 50 is below 101, but 101 is over 100.
        assertEquals(bounds, saveAlert(screen));
        // None of the refused pairs reached the server.
        assertEquals(60, server.settings().g2y);
        assertEquals(80, server.settings().y2r);

        type(screen, R.id.edit_middle, "70");
        assertEquals("~ 70%", text(screen, R.id.text_middle));
        // 50 is below 70 and both are within 100, so the pair is saved and the server holds it.
        assertEquals(screen.getString(R.string.Settings_successfully_saved), saveAlert(screen));
        assertEquals(50, server.settings().g2y);
        assertEquals(70, server.settings().y2r);
        assertFalse(save(screen).isEnabled());
        // Saved values are the new baseline: Back leaves without asking.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Setting.g2y now holds the saved 50.
        assertEquals(50, Setting.g2y);
    }

    /** Save follows both values, not only the field edited last. */
    @Test
    public void saveStaysEnabledWhileEitherLimitDiffersFromTheSavedOne() {
        ThresholdActivity screen = open();
        type(screen, R.id.edit_high, "50");
        type(screen, R.id.edit_middle, "85");
        // High stays at 50, which differs from the saved 60, so Save remains enabled even after
        // leaving and returning, and the save sends 50 and 80.
        type(screen, R.id.edit_middle, "80");   // back to its saved value; green still changed
        assertTrue(save(screen).isEnabled());
        leaveAndReturn(screen);
        assertTrue(save(screen).isEnabled());
        assertEquals(screen.getString(R.string.Settings_successfully_saved), saveAlert(screen));
        assertEquals(50, server.settings().g2y);
        assertEquals(80, server.settings().y2r);
    }
}

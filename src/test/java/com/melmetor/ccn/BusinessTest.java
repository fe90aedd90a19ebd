/*
 * Tests the business hours screen: seven day rows, a disabled switch that empties the list, a
 * day's 24 hour rows, saving, and the question asked when leaving unsaved changes. The server's
 * businessHours string is read as day * 24 + hour with '1' for a set hour. Save is enabled only
 * while the screen differs from the saved state, so toggling a value back disables it again.
 */
package com.melmetor.ccn;

import static com.melmetor.ccn.SettingRows.bar;
import static com.melmetor.ccn.SettingRows.checked;
import static com.melmetor.ccn.SettingRows.list;
import static com.melmetor.ccn.SettingRows.row;
import static com.melmetor.ccn.SettingRows.tick;
import static com.melmetor.ccn.SettingRows.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.melmetor.ccn.activity.setting.BusinessActivity;
import com.melmetor.ccn.vo.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Business hours, the disabled switch, a day's 24 hours, save and the unsaved-change question. */
public class BusinessTest extends AppTest {

    /**
     * The screen title is the text in the custom action bar view; it changes between the days and
     * a single day.
     */
    private static String title(BusinessActivity screen) {
        return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void anHourToggledAndTheDisabledSwitchAreSaved() {
        login();
        // The seed is kept so the expected string can be built by flipping one character.
        String seed = server.settings().businessHours;
        BusinessActivity screen = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        assertEquals(Arrays.asList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"),
                titles(list));
        assertFalse(save.isEnabled());

        click(screen, R.id.btn_disabled);
        assertTrue(titles(list).isEmpty());
        assertTrue(save.isEnabled());
        // Switching back to the saved value disables save again.
        click(screen, R.id.btn_disabled);
        assertEquals(7, titles(list).size());
        assertFalse(save.isEnabled());

        row(list, "Monday").performClick();
        assertEquals("Monday", title(screen));
        assertEquals(24, titles(list).size());
        assertEquals("00:00 ~ 01:00", titles(list).get(0));
        assertEquals("23:00 ~ 24:00", titles(list).get(23));
        // Monday is day 1, so its 08:00 hour sits at index 24 + 8 = 32.
        assertEquals(seed.charAt(24 + 8) == '1', checked(list, "08:00 ~ 09:00"));
        assertEquals(seed.charAt(24 + 7) == '1', checked(list, "07:00 ~ 08:00"));
        tick(list, "07:00 ~ 08:00");
        assertTrue(save.isEnabled());
        screen.onBackPressed();                 // back to the days
        assertEquals(screen.getString(R.string.Business_Hours), title(screen));
        // The switch is turned on again before saving, so both the hour and the switch are saved.
        click(screen, R.id.btn_disabled);

        save.performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        char[] expected = seed.toCharArray();
        // Only Monday 07:00 (index 31) flips; every other hour must match the seed.
        expected[24 + 7] = expected[24 + 7] == '1' ? '0' : '1';
        assertEquals(new String(expected), server.settings().businessHours);
        assertTrue(server.settings().businessHoursDisabled);
        assertFalse(save.isEnabled());
    }

    @Test
    public void backWithUnsavedHoursAsksAndContinueDiscardsThem() {
        login();
        String seed = server.settings().businessHours;
        BusinessActivity screen = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        row(list, "Friday").performClick();
        tick(list, "12:00 ~ 13:00");
        // The second tick restores the saved value, so save turns off again.
        tick(list, "12:00 ~ 13:00");            // back to the saved value: nothing to save
        assertFalse(save.isEnabled());
        tick(list, "12:00 ~ 13:00");
        screen.onBackPressed();                 // from the day to the days, no question
        assertEquals(null, alert());

        // Back from the day list with a change pending asks the unsaved-change question.
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue), alert());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_left).performClick();     // Cancel
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();  // Continue
        assertTrue(screen.isFinishing());
        // Friday is day 5 and 12:00 is hour 12, so index 132. After Continue the app's Setting
        // holds the seed value and the server is unchanged.
        assertEquals(seed.charAt(5 * 24 + 12) == '1', Setting.businessHours[5][12]);
        assertEquals(seed, server.settings().businessHours);
    }
}

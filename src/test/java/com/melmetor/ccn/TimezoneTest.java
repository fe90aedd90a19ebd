/*
 * Robolectric tests of the time zone screen run against the test server, whose saved zone starts
 * as Asia/Seoul. choose() selects a zone by its row in the list, which holds Setting.timezoneList
 * after one header row and needs a forced layout to be read. A save is checked by its success
 * alert and by Save becoming disabled again. The tests cover picking a zone from the list, taking
 * the device zone through the automatic checkbox, dropping an unsaved zone on Back, and what the
 * settings screen shows after leaving with a zone other than the saved one.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.activity.setting.SettingActivity;
import com.melmetor.ccn.activity.setting.TimezoneActivity;
import com.melmetor.ccn.vo.GMT;
import com.melmetor.ccn.vo.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** Time zone. */
public class TimezoneTest extends AppTest {

    private TimezoneActivity open() {
        login();
        return Robolectric.buildActivity(TimezoneActivity.class).setup().get();
    }

    private static View save(TimezoneActivity activity) {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_save);
    }

    /** Ticks the list row of the zone (the list has one header row first). */
    private static void choose(TimezoneActivity activity, String zone) {
        // position is the index in timezoneList plus one for the header row, e.g. index 0 is
        // adapter position 1. If no name matches, it stays -1 and no row is found.
        int position = -1;
        for (int i = 0; i < Setting.timezoneList.size(); i++)
            if (Setting.timezoneList.get(i).name.equals(zone)) position = i + 1;
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an explicit measure and layout, the RecyclerView lays out no rows under
        // Robolectric, so the row at position would have no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Checks that the header offset landed on the right row: its title ends with the zone
        // name.
        assertTrue(((TextView) row.findViewById(R.id.text_title)).getText().toString().endsWith(zone));
        row.findViewById(R.id.btn_check).performClick();
    }

    private static String form(String zone) {
        // Returns the zone's display form, or null when no entry has that name.
        for (GMT gmt : Setting.timezoneList) if (gmt.name.equals(zone)) return gmt.form;
        return null;
    }

    private void saveAndWait(TimezoneActivity screen) {
        save(screen).performClick();
        await(() -> !isLoading() && alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // After a successful save nothing differs from the server, so Save is disabled again.
        assertFalse(save(screen).isEnabled());
    }

    @Test
    public void zonePickedFromTheListOrAutomaticIsSaved() {
        // The device zone is fixed to America/New_York so the automatic option offers a known
        // zone. The JVM-wide default is restored in finally so later tests do not inherit it.
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            TimezoneActivity screen = open();
            CheckBox automatic = screen.findViewById(R.id.btn_all);
            assertFalse(save(screen).isEnabled());
            assertFalse(automatic.isChecked());

            choose(screen, "Europe/Paris");
            // Ticking a row writes Setting.timezone at once, before any save.
            assertEquals("Europe/Paris", Setting.timezone);
            assertTrue(save(screen).isEnabled());
            saveAndWait(screen);
            assertEquals("Europe/Paris", server.settings().zone);

            automatic.performClick();
            // The automatic checkbox first asks, showing the device zone's form.
            assertEquals(form("America/New_York"), alert());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();   // Apply
            assertEquals("America/New_York", Setting.timezone);
            assertTrue(automatic.isChecked());
            assertTrue(save(screen).isEnabled());
            saveAndWait(screen);
            assertEquals("America/New_York", server.settings().zone);
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void backWithAnUnsavedZoneAsksAndContinueDropsIt() {
        TimezoneActivity screen = open();
        choose(screen, "Europe/Paris");
        // The unsaved pick survives leaving and returning.
        leaveAndReturn(screen);
        assertTrue(save(screen).isEnabled());

        screen.onBackPressed();
        assertEquals(screen.getString(R.string.The_changed_have_not_been_saved_Do_you_still_want_to_continue), alert());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();   // Cancel: stay
        assertFalse(screen.isFinishing());
        assertEquals("Europe/Paris", Setting.timezone);

        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();  // Continue
        assertTrue(screen.isFinishing());
        // Continue puts the saved Asia/Seoul back in Setting.timezone, and the server never
        // changed.
        assertEquals("Asia/Seoul", Setting.timezone);
        assertEquals("Asia/Seoul", server.settings().zone);
    }

    @Test
    public void afterASaveLeavingWithAnotherUnsavedZoneStillShowsTheSavedZoneInSettings() {
        login();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.btn_timezone);
        // Started for a result from the settings row, so the result can be fed back to the
        // settings screen below.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        TimezoneActivity screen = Robolectric.buildActivity(TimezoneActivity.class, request).setup().get();
        choose(screen, "Europe/Paris");
        saveAndWait(screen);
        // New York is picked but not saved before leaving.
        choose(screen, "America/New_York");
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();  // Continue

        // Continue still returns RESULT_OK. The result handed to settings makes its row show
        // Paris, the zone last saved, not the dropped New York.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(settings).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(form("Europe/Paris"), ((TextView) settings.findViewById(R.id.text_timezone)).getText().toString());
    }
}

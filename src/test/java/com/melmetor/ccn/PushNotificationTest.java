/*
 * Tests the push notification settings screen: the master push switch, the per-log push check
 * boxes, the Recommend preset and the changes queued for Save. Each test logs in, builds the
 * screen, changes rows through the SettingRows helpers, taps Save, waits for the alert and then
 * checks what the server stored. The server's settings object is changed before the screen opens
 * in two tests, and one test writes a private field of the activity, to reach cases that taps
 * alone do not set up.
 */
package com.melmetor.ccn;

import static com.melmetor.ccn.SettingRows.bar;
import static com.melmetor.ccn.SettingRows.checked;
import static com.melmetor.ccn.SettingRows.list;
import static com.melmetor.ccn.SettingRows.ok;
import static com.melmetor.ccn.SettingRows.tick;
import static com.melmetor.ccn.SettingRows.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.melmetor.ccn.activity.setting.notification.PushNotificationActivity;
import com.melmetor.ccn.vo.Log;
import com.melmetor.ccn.vo.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import server.ApiServer;

/** Push on/off, push flags, the Recommend preset and the save queue. */
public class PushNotificationTest extends AppTest {

    /**
     * The screen is built only after login(), so it is created with a logged-in session.
     */
    private PushNotificationActivity open() {
        login();
        return Robolectric.buildActivity(PushNotificationActivity.class).setup().get();
    }

    @Test
    public void pushFlagsAndTheSwitchAreSaved() {
        PushNotificationActivity screen = open();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        CheckBox push = screen.findViewById(R.id.btn_push);
        View recommendRow = screen.findViewById(R.id.layout_recommend);
        // The starting state comes from the server's settings: push on, the Recommend row shown
        // and Signal lost unticked.
        assertTrue(push.isChecked());
        assertEquals(View.VISIBLE, recommendRow.getVisibility());
        assertFalse(checked(list, "Signal lost"));

        // Signal lost goes on and Fire alarm goes off. On the server these are logs 11 and 31, as
        // the later checks show.
        tick(list, "Signal lost");
        tick(list, "Fire alarm");
        save.performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        assertTrue(server.settings().log(11).push);
        assertFalse(server.settings().log(31).push);
        // Closes the first alert so the second save's alert is the one awaited.
        ok();

        // Switching push off hides the Recommend row and empties the list; this change alone is
        // enough to enable Save.
        push.performClick();
        assertEquals(View.GONE, recommendRow.getVisibility());
        assertTrue(titles(list).isEmpty());
        assertTrue(save.isEnabled());
        save.performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        assertFalse(server.settings().push);
        // After a successful save, Save stays disabled until the next change.
        assertFalse(save.isEnabled());

        // Switching push back on shows the rows with their saved flags again, so Signal lost is
        // still ticked, and the switch change enables Save.
        push.performClick();
        assertEquals(View.VISIBLE, recommendRow.getVisibility());
        assertTrue(checked(list, "Signal lost"));
        assertTrue(save.isEnabled());
    }

    @Test
    public void recommendPresetIsSaved() {
        PushNotificationActivity screen = open();
        RecyclerView list = list(screen);
        CheckBox recommend = screen.findViewById(R.id.btn_recommend);
        assertFalse(recommend.isChecked());     // Compactor jam is recommended but off

        // The preset ticks a row exactly when Log.recommendPush for the log's type contains the
        // log's idx; the log name is the assertion message.
        recommend.performClick();
        for (ApiServer.LogType log : server.settings().logs)
            assertEquals(log.name, Log.recommendPush.get(log.type).contains(log.idx), checked(list, log.name));
        bar(screen, R.id.btn_save).performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        // The same rule is then checked against what the server stored for each log.
        for (ApiServer.LogType log : server.settings().logs)
            assertEquals(log.name, Log.recommendPush.get(log.type).contains(log.idx), log.push);
    }

    @Test
    public void recommendKeepsAQueuedChangeThatMatchesIt_andQueuedChangesOutlastLeaving() {
        PushNotificationActivity screen = open();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        tick(list, "Compactor jam");            // off to on, as the preset has it
        // The queued change survives leaving and returning, so Save is still enabled.
        leaveAndReturn(screen);
        assertTrue(save.isEnabled());
        // Applying the preset on top of a queued change that agrees with it keeps that change, and
        // log 19 (Compactor jam) ends up on at the server.
        screen.findViewById(R.id.btn_recommend).performClick();
        save.performClick();
        await(() -> alert() != null);
        assertTrue(server.settings().log(19).push);
    }

    /** A log whose idx is 1 beside a pending isPush of 1: both are sent. */
    @Test
    public void aLogWithIdxOneIsQueuedBesideAPendingPushOn() {
        // Push starts off and the Signal lost log is renumbered to idx 1 before the screen loads.
        // The screen then queues a log id equal to the isPush value it also queues.
        server.settings().push = false;
        server.settings().log(11).idx = 1;
        PushNotificationActivity screen = open();
        screen.findViewById(R.id.btn_push).performClick();      // on: queues isPush=1
        tick(list(screen), "Signal lost");
        bar(screen, R.id.btn_save).performClick();
        await(() -> alert() != null);
        assertTrue(server.settings().push);
        // log(1) finds the log by its new idx.
        assertTrue(server.settings().log(1).push);
    }

    /**
     * In the push-off branch a pending isPush must become 0. No series of taps on this
     * screen reaches that branch (it needs the saved snapshot tempPush on while push is off with no
     * isPush queued), so the test sets that snapshot directly.
     */
    @Test
    public void switchingPushOffWithAPendingIsPushSendsOff() throws Exception {
        // Push is off on the server when the screen loads.
        server.settings().push = false;
        PushNotificationActivity screen = open();
        Field tempPush = PushNotificationActivity.class.getDeclaredField("tempPush");
        tempPush.setAccessible(true);
        // The private field is written after setup() has run, which overrides whatever the screen
        // loaded. Renaming or retyping tempPush makes this reflection throw.
        tempPush.setBoolean(screen, true);
        CheckBox push = screen.findViewById(R.id.btn_push);

        push.performClick();                    // on: queues isPush=1
        push.performClick();                    // off: the pending isPush must become 0
        assertFalse(push.isChecked());
        bar(screen, R.id.btn_save).performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        assertFalse(server.settings().push);
        // The static Setting.push on the client must agree with the server after the save.
        assertFalse(Setting.push);
    }
}

/*
 * Drives the email notification screen and its address list through Robolectric against the
 * in-process ApiServer fake. The tests check that ticked flags and address edits are queued and
 * enable the save button, and that they reach server.settings() only after a save. Each test logs
 * in first and builds the activity. It reads rows through the SettingRows helpers, then waits with
 * await for the success or error alert before reading the server. The Recommend checkbox is
 * checked against Log.recommendEmail, which lists, for each log type, the idx values the preset
 * turns on. The last test uses failAfter so that a save fails partway, and checks which addresses
 * Setting.email keeps.
 */
package com.melmetor.ccn;

import static com.melmetor.ccn.SettingRows.bar;
import static com.melmetor.ccn.SettingRows.checked;
import static com.melmetor.ccn.SettingRows.list;
import static com.melmetor.ccn.SettingRows.ok;
import static com.melmetor.ccn.SettingRows.row;
import static com.melmetor.ccn.SettingRows.tick;
import static com.melmetor.ccn.SettingRows.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.activity.setting.notification.EmailListActivity;
import com.melmetor.ccn.activity.setting.notification.EmailNotificationActivity;
import com.melmetor.ccn.vo.Log;
import com.melmetor.ccn.vo.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import server.ApiServer;

/** Email notification flags, the Recommend preset, and the address list. */
public class EmailNotificationTest extends AppTest {

    /**
     * Logs in before building the activity, and setup() runs it through create, start and resume,
     * so the flag list is already bound when a test reads it.
     */
    private EmailNotificationActivity open() {
        login();
        return Robolectric.buildActivity(EmailNotificationActivity.class).setup().get();
    }

    @Test
    public void toggledEmailFlagsAreSavedThroughTheQueue() {
        EmailNotificationActivity screen = open();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        // The seeded settings have Sensor error on and Battery low off, and an untouched screen
        // keeps save disabled.
        assertTrue(checked(list, "Sensor error"));
        assertFalse(checked(list, "Battery low"));
        assertFalse(save.isEnabled());

        // Three pending changes: Sensor error goes from on to off, and Battery low and Fire alarm
        // go from off to on. Any pending difference enables save.
        tick(list, "Sensor error");
        tick(list, "Battery low");
        tick(list, "Fire alarm");
        assertTrue(save.isEnabled());
        save.performClick();
        await(() -> alert() != null);

        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        // The server stores flags by log idx. After the save, idx 9 reads as the flag turned off
        // and idx 10 and 31 as the two turned on.
        assertFalse(server.settings().log(9).email);
        assertTrue(server.settings().log(10).email);
        assertTrue(server.settings().log(31).email);
        // A successful save empties the queue, so save is disabled again.
        assertFalse(save.isEnabled());
    }

    @Test
    public void recommendPresetsEveryFlagUncheckRestoresAndSaveStoresThePreset() {
        EmailNotificationActivity screen = open();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        CheckBox recommend = screen.findViewById(R.id.btn_recommend);
        assertFalse(recommend.isChecked());     // Collection late and Overflow are recommended but off

        tick(list, "Battery low");              // a flag toggled twice queues nothing
        tick(list, "Battery low");
        assertFalse(save.isEnabled());

        recommend.performClick();
        assertTrue(recommend.isChecked());
        // Every log type the server knows is checked: its row is ticked exactly when
        // Log.recommendEmail lists its idx under its type.
        for (ApiServer.LogType log : server.settings().logs)
            assertEquals(log.name, Log.recommendEmail.get(log.type).contains(log.idx), checked(list, log.name));

        recommend.performClick();               // unchecking goes back to the state before the preset
        assertFalse(checked(list, "Collection late"));
        assertFalse(checked(list, "Overflow"));
        // Collection missed was on before the preset was applied, so restoring the previous state
        // leaves it on.
        assertTrue(checked(list, "Collection missed"));

        // Re-applying the preset and saving must store exactly the preset, so afterwards each
        // server flag equals the recommendation for its type.
        recommend.performClick();
        save.performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        for (ApiServer.LogType log : server.settings().logs)
            assertEquals(log.name, Log.recommendEmail.get(log.type).contains(log.idx), log.email);
    }

    @Test
    public void recommendKeepsAQueuedChangeThatMatchesIt_andUncheckAfterASaveKeepsTheSavedFlags() {
        EmailNotificationActivity screen = open();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        CheckBox recommend = screen.findViewById(R.id.btn_recommend);
        tick(list, "Overflow");                 // off to on, as the preset has it
        // The preset also turns Overflow on, so the queued tick agrees with it and is kept rather
        // than undone.
        recommend.performClick();
        save.performClick();
        await(() -> alert() != null);
        // The queued tick and the preset's own flags both reach the server in a single save.
        assertTrue(server.settings().log(72).email);
        assertTrue(server.settings().log(23).email);

        // After a save, the saved flags become the new baseline. Unchecking the preset therefore
        // keeps Overflow and Collection late on and queues nothing.
        recommend.performClick();
        assertTrue(checked(list, "Overflow"));
        assertTrue(checked(list, "Collection late"));
        assertFalse(save.isEnabled());
    }

    @Test
    public void queuedChangesCanStillBeSavedAfterLeavingAndReturning() {
        EmailNotificationActivity screen = open();
        tick(list(screen), "Battery low");
        // The tick queued before leaveAndReturn must still be pending afterwards, so save stays
        // enabled.
        leaveAndReturn(screen);
        assertTrue(bar(screen, R.id.btn_save).isEnabled());

        // The same rule holds for an address added on the list screen opened from btn_list.
        click(screen, R.id.btn_list);
        EmailListActivity emails = next(screen);
        type(emails, R.id.edit_email, "night.shift@example.org");
        click(emails, R.id.btn_add);
        leaveAndReturn(emails);
        assertTrue(bar(emails, R.id.btn_save).isEnabled());
    }

    @Test
    public void addressListAddsDeletesInEditModeAndSaves() {
        EmailNotificationActivity screen = open();
        click(screen, R.id.btn_list);
        EmailListActivity emails = next(screen);
        RecyclerView list = list(emails);
        Button save = bar(emails, R.id.btn_save);
        Button edit = bar(emails, R.id.btn_edit);
        // The fake server starts with two addresses, shown in the server's order.
        assertEquals(Arrays.asList("demo@example.com", "operations@example.com"), titles(list));

        type(emails, R.id.edit_email, "night.shift@example.org");
        click(emails, R.id.btn_add);
        // A successful add clears the input field.
        assertEquals("", ((TextView) emails.findViewById(R.id.edit_email)).getText().toString());
        // Delete buttons stay hidden outside edit mode. Entering edit mode also switches the edit
        // button's label to Done.
        assertEquals(View.INVISIBLE, row(list, "demo@example.com").findViewById(R.id.btn_delete).getVisibility());
        edit.performClick();
        assertEquals(emails.getString(R.string.Done), edit.getText().toString());
        View delete = row(list, "demo@example.com").findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Deleting removes the row at once. The newly added address stays at the end, after the
        // kept one.
        delete.performClick();
        assertEquals(Arrays.asList("operations@example.com", "night.shift@example.org"), titles(list));

        save.performClick();
        await(() -> alert() != null);
        assertEquals(emails.getString(R.string.Settings_successfully_saved), alert());
        // Saving also leaves edit mode and restores the Edit label. The server's list keeps the
        // screen's order.
        assertEquals(emails.getString(R.string.Edit), edit.getText().toString());
        assertEquals(Arrays.asList("operations@example.com", "night.shift@example.org"), server.settings().email);
    }

    @Test
    public void addRefusesMalformedOrListedAddressesAndAddThenDeleteQueuesNothing() {
        login();
        EmailListActivity emails = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        RecyclerView list = list(emails);
        Button save = bar(emails, R.id.btn_save);
        // Each rejected input stays in the field and adds no row. The inputs cover an empty
        // string, a missing dot, a doubled at sign, a one-letter top-level domain, a space, and an
        // address already listed.
        for (String bad : new String[]{"", "ops", "ops@example", "ops@@example.com", "ops@example.c",
                "ops mail@example.com", "demo@example.com"}) {
            type(emails, R.id.edit_email, bad);
            click(emails, R.id.btn_add);
            assertEquals(bad, ((TextView) emails.findViewById(R.id.edit_email)).getText().toString());
        }
        // Nothing was added, so the list still has two rows and save stays disabled.
        assertEquals(2, titles(list).size());
        assertFalse(save.isEnabled());

        type(emails, R.id.edit_email, "new@example.com");
        click(emails, R.id.btn_add);
        assertTrue(save.isEnabled());
        bar(emails, R.id.btn_edit).performClick();
        // Adding an address and then deleting it is no net change, so save turns off again.
        row(list, "new@example.com").findViewById(R.id.btn_delete).performClick();
        assertFalse(save.isEnabled());
        // Back with nothing pending finishes without a confirm dialog, and the server's list is
        // untouched.
        emails.onBackPressed();
        assertTrue(emails.isFinishing());       // nothing unsaved, so no question
        assertEquals(Arrays.asList("demo@example.com", "operations@example.com"), server.settings().email);
    }

    @Test
    public void continueAfterAPartlyFailedSaveKeepsTheAddressesTheServerTook() throws InterruptedException {
        login();
        EmailListActivity emails = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        // Two new addresses are queued before a single save.
        for (String email : new String[]{"first@example.com", "second@example.com"}) {
            type(emails, R.id.edit_email, email);
            click(emails, R.id.btn_add);
        }
        bar(emails, R.id.btn_save).performClick();
        // failAfter is given a condition on server state, here that the first address is stored.
        // The save then ends with the error alert.
        failAfter(() -> server.settings().email.contains("first@example.com"));
        await(() -> alert() != null);
        assertEquals(emails.getString(R.string.Error_occurred_Please_try_again), alert());
        ok();

        // Back with changes still pending raises the unsaved-changes dialog, where btn_right
        // continues.
        emails.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();   // Continue
        // After Continue, the app's Setting.email matches what the server holds, including the
        // address it took before the failure.
        assertEquals(server.settings().email, Setting.email);
    }
}

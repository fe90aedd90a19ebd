/*
 * Robolectric tests of the SMS notification screens run against the test server. The flags screen
 * toggles rows with tick, saves them, and applies or removes the recommended preset. The number
 * list adds numbers behind a country prefix chosen in CountryActivity, deletes them in edit mode
 * and saves the list. Each save is checked both by the alert it shows and by the settings the
 * server then holds. Two tests check that queued changes outlive leaving a screen and returning to
 * it, and one checks that a partly failed save leaves the in-memory list matching the server.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.activity.setting.notification.CountryActivity;
import com.melmetor.ccn.activity.setting.notification.SmsListActivity;
import com.melmetor.ccn.activity.setting.notification.SmsNotificationActivity;
import com.melmetor.ccn.vo.Country;
import com.melmetor.ccn.vo.Log;
import com.melmetor.ccn.vo.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import server.ApiServer;

/** SMS notification flags and the number list with the country picker. */
public class SmsNotificationTest extends AppTest {

    @Test
    public void smsFlagsAndTheRecommendPresetAreSaved() {
        login();
        SmsNotificationActivity screen = Robolectric.buildActivity(SmsNotificationActivity.class).setup().get();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        CheckBox recommend = screen.findViewById(R.id.btn_recommend);
        // Starting state from the server after login: Overflow on, Battery low off, preset
        // unchecked.
        assertTrue(checked(list, "Overflow"));
        assertFalse(checked(list, "Battery low"));
        assertFalse(recommend.isChecked());

        // The two ticks flip opposite ways: Battery low goes off to on, Overflow goes on to off.
        tick(list, "Battery low");
        tick(list, "Overflow");
        save.performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        // The server now has log 10 on and log 72 off, matching the two rows just flipped.
        assertTrue(server.settings().log(10).sms);
        assertFalse(server.settings().log(72).sms);
        ok();

        // The preset sets every flag. After saving, each server log's sms flag must equal whether
        // Log.recommendSMS lists its idx under its type, and the log's name is the failure
        // message.
        recommend.performClick();
        save.performClick();
        await(() -> alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        for (ApiServer.LogType log : server.settings().logs)
            assertEquals(log.name, Log.recommendSMS.get(log.type).contains(log.idx), log.sms);
    }

    @Test
    public void recommendKeepsAQueuedChangeThatMatchesIt_andUncheckAfterASaveKeepsTheSavedFlags() {
        login();
        SmsNotificationActivity screen = Robolectric.buildActivity(SmsNotificationActivity.class).setup().get();
        RecyclerView list = list(screen);
        Button save = bar(screen, R.id.btn_save);
        CheckBox recommend = screen.findViewById(R.id.btn_recommend);
        tick(list, "Collection missed");        // off to on, as the preset has it
        // The preset is applied after the manual tick, and the save then leaves logs 21 and 23 on
        // at the server.
        recommend.performClick();
        save.performClick();
        await(() -> alert() != null);
        assertTrue(server.settings().log(21).sms);
        assertTrue(server.settings().log(23).sms);

        // Unchecking the preset after the save keeps the saved flags on screen. With nothing
        // differing from the server, Save is disabled.
        recommend.performClick();
        assertTrue(checked(list, "Collection missed"));
        assertTrue(checked(list, "Collection late"));
        assertFalse(save.isEnabled());
    }

    @Test
    public void queuedChangesCanStillBeSavedAfterLeavingAndReturning() {
        login();
        SmsNotificationActivity screen = Robolectric.buildActivity(SmsNotificationActivity.class).setup().get();
        // One queued flag change, then the screen is left and shown again; Save must still be
        // enabled for that change.
        tick(list(screen), "Battery low");
        leaveAndReturn(screen);
        assertTrue(bar(screen, R.id.btn_save).isEnabled());

        click(screen, R.id.btn_list);
        SmsListActivity numbers = next(screen);
        // The same check for a number added on the list screen before any save.
        type(numbers, R.id.edit_phone, "5550100");
        click(numbers, R.id.btn_add);
        leaveAndReturn(numbers);                // as after the country picker
        assertTrue(bar(numbers, R.id.btn_save).isEnabled());
    }

    @Test
    public void numberListPicksACountryAddsDeletesAndSaves() {
        login();
        SmsNotificationActivity screen = Robolectric.buildActivity(SmsNotificationActivity.class).setup().get();
        click(screen, R.id.btn_list);
        SmsListActivity numbers = next(screen);
        RecyclerView list = list(numbers);
        Button country = numbers.findViewById(R.id.btn_country);
        // The list starts with the number the server holds, stored as prefix plus number.
        assertEquals(Collections.singletonList("+821055501234"), titles(list));
        assertEquals("+1", country.getText().toString());   // language en: United States

        country.performClick();
        // The picker is started for a result, with the current code US passed as the resultCode
        // extra; the picker shows that country checked.
        Intent request = shadowOf(numbers).peekNextStartedActivityForResult().intent;
        assertEquals(CountryActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("US", request.getStringExtra("resultCode"));
        CountryActivity picker = Robolectric.buildActivity(CountryActivity.class, request).setup().get();
        RecyclerView countries = list(picker);
        // With no search text, every country in Country.values is a row.
        assertEquals(Country.values.size(), titles(countries).size());
        assertTrue(checked(countries, "United States"));
        // Typing KOR narrows the rows to South Korea alone, whose detail line shows its +82
        // prefix.
        type(picker, R.id.edit_search, "KOR");
        assertEquals(Collections.singletonList("South Korea"), titles(countries));
        assertEquals("+82", ((TextView) row(countries, "South Korea").findViewById(R.id.text_detail)).getText().toString());
        // Picking a row ends the picker with RESULT_OK and code KR, which is handed back to the
        // number list as its result.
        row(countries, "South Korea").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("KR", result.getStringExtra("resultCode"));
        shadowOf(numbers).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals("+82", country.getText().toString());

        // With +82 as the prefix, 1098765432 is stored as +821098765432, after the existing entry.
        type(numbers, R.id.edit_phone, "1098765432");
        click(numbers, R.id.btn_add);
        assertEquals(Arrays.asList("+821055501234", "+821098765432"), titles(list));
        // Edit mode gives each row a delete button; the original number is removed before Save.
        bar(numbers, R.id.btn_edit).performClick();
        row(list, "+821055501234").findViewById(R.id.btn_delete).performClick();
        bar(numbers, R.id.btn_save).performClick();
        await(() -> alert() != null);
        assertEquals(numbers.getString(R.string.Settings_successfully_saved), alert());
        // The server keeps only the number added here.
        assertEquals(Collections.singletonList("+821098765432"), server.settings().sms);
    }

    /** The duplicate check must look at prefix + number, the entry that is stored. */
    @Test
    public void addingTheSameNumberTwiceKeepsOneEntryAndItsAdd() {
        login();
        // Built directly with language en, so the prefix is +1 and 5550100 becomes +15550100.
        SmsListActivity numbers = Robolectric.buildActivity(SmsListActivity.class).setup().get();
        RecyclerView list = list(numbers);
        Button save = bar(numbers, R.id.btn_save);
        type(numbers, R.id.edit_phone, "5550100");
        click(numbers, R.id.btn_add);
        type(numbers, R.id.edit_phone, "5550100");
        click(numbers, R.id.btn_add);

        // Adding the same number again leaves one +15550100 after the server's number. Save stays
        // enabled for the first add, and the server ends with the same two entries.
        assertEquals(Arrays.asList("+821055501234", "+15550100"), titles(list));
        assertTrue(save.isEnabled());
        save.performClick();
        await(() -> alert() != null);
        assertEquals(numbers.getString(R.string.Settings_successfully_saved), alert());
        assertEquals(Arrays.asList("+821055501234", "+15550100"), server.settings().sms);
    }

    @Test
    public void continueAfterAPartlyFailedSaveKeepsTheNumbersTheServerTook() throws InterruptedException {
        login();
        SmsListActivity numbers = Robolectric.buildActivity(SmsListActivity.class).setup().get();
        // Two new numbers, +15550100 and +15550101, are queued for one save.
        for (String number : new String[]{"5550100", "5550101"}) {
            type(numbers, R.id.edit_phone, number);
            click(numbers, R.id.btn_add);
        }
        bar(numbers, R.id.btn_save).performClick();
        // failAfter is given the point where +15550100 has reached the server; the error alert
        // then shows the save did not complete.
        failAfter(() -> server.settings().sms.contains("+15550100"));
        await(() -> alert() != null);
        assertEquals(numbers.getString(R.string.Error_occurred_Please_try_again), alert());
        ok();

        // Back with unsaved numbers asks first, and Continue leaves without saving again.
        numbers.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();   // Continue
        // After the partial save, the in-memory list must equal whatever the server holds.
        assertEquals(server.settings().sms, Setting.sms);
    }
}

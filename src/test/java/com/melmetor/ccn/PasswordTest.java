/*
 * Exercises the change-password screen end to end against the test server. Each test logs in with
 * login(), builds a fresh screen, types into its two fields with the inherited type helper, and
 * reads back the rule label, the confirmation label and whether the Save button in the action bar
 * is enabled. The save test then checks the password hash held by both the server and the
 * preferences. It then logs in again from the splash screen, first with the old password and then
 * with the new one. The tests share no state of their own beyond NEW_PASSWORD.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.melmetor.ccn.activity.SplashActivity;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.setting.PasswordSettingActivity;
import com.melmetor.ccn.process.Encryption;
import com.melmetor.ccn.process.PreferenceProcess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/** Change password. */
public class PasswordTest extends AppTest {

    /**
     * Meets every rule in the cases table: 9 characters, a lowercase and an uppercase letter, a
     * digit and a '!'. The tests expect it to be labelled Valid and to be accepted by the server.
     */
    private static final String NEW_PASSWORD = "Newpass1!";

    /**
     * login() runs before the screen is built, and setup() takes the new activity through its
     * lifecycle to resumed, so its listeners are live when the tests type.
     */
    private PasswordSettingActivity open() {
        login();
        return Robolectric.buildActivity(PasswordSettingActivity.class).setup().get();
    }

    /**
     * Save is not in the content layout; it is looked up inside the support action bar's custom
     * view.
     */
    private static TextView save(PasswordSettingActivity activity) {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.btn_save);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ruleMessagesAndConfirmationFollowTheTyping() {
        PasswordSettingActivity screen = open();
        // Each case pairs an input with the message the first label must show. Every failing input
        // breaks exactly one rule and meets the others. For example, "Abcdefg1" has 8 characters,
        // both cases and a digit, but no special character. "Ab1!" has everything except length.
        String[][] cases = {
                {"Ab1!", screen.getString(R.string.The_password_must_be_at_least_8_characters)},
                {"ABCDEFG1!", screen.getString(R.string.The_password_must_include_at_least_one_lowercase_letter)},
                {"abcdefg1!", screen.getString(R.string.The_password_must_include_at_least_one_uppercase_letter)},
                {"Abcdefgh!", screen.getString(R.string.The_password_must_include_at_least_one_number)},
                {"Abcdefg1", screen.getString(R.string.The_password_must_include_at_least_one_special_character)},
                {NEW_PASSWORD, screen.getString(R.string.Valid)},
        };
        for (String[] c : cases) {
            type(screen, R.id.edit_password, c[0]);
            // The typed input is the assertion message, so a failure names the password that got
            // the wrong label.
            assertEquals(c[0], c[1], text(screen, R.id.text_password_1));
        }

        // The first field still holds NEW_PASSWORD from the last case, so this confirmation, which
        // lacks the final '!', does not match.
        type(screen, R.id.edit_password_confirm, "Newpass1");
        assertEquals(screen.getString(R.string.Incorrect), text(screen, R.id.text_password_2));
        assertFalse(save(screen).isEnabled());

        type(screen, R.id.edit_password_confirm, NEW_PASSWORD);
        assertEquals(screen.getString(R.string.Correct), text(screen, R.id.text_password_2));
        assertTrue(save(screen).isEnabled());
        // Save is still enabled after leaving and returning, so the confirmed state survives the
        // screen going to the background and back.
        leaveAndReturn(screen);
        assertTrue(save(screen).isEnabled());

        // Editing the first field again makes the matching confirmation stale.
        type(screen, R.id.edit_password, NEW_PASSWORD + "x");
        assertEquals(screen.getString(R.string.Incorrect), text(screen, R.id.text_password_2));
        assertFalse(save(screen).isEnabled());
        // A matching confirmation of a password that fails a rule never enables Save.
        type(screen, R.id.edit_password, "abcdefgh");
        type(screen, R.id.edit_password_confirm, "abcdefgh");
        assertEquals(screen.getString(R.string.Incorrect), text(screen, R.id.text_password_2));
        assertFalse(save(screen).isEnabled());
    }

    @Test
    public void newPasswordIsSavedAndLogsInNextTime() {
        PasswordSettingActivity screen = open();
        type(screen, R.id.edit_password, NEW_PASSWORD);
        type(screen, R.id.edit_password_confirm, NEW_PASSWORD);
        save(screen).performClick();
        // The save request is asynchronous, so the test waits until loading has ended and an alert
        // is up before reading it.
        await(() -> !isLoading() && alert() != null);
        assertEquals(screen.getString(R.string.Settings_successfully_saved), alert());
        // The server's stored hash is compared case-insensitively, while the preference must equal
        // Encryption.sha's output exactly.
        assertTrue(Encryption.sha(NEW_PASSWORD).equalsIgnoreCase(server.account().passwordSha));
        assertEquals(Encryption.sha(NEW_PASSWORD), PreferenceProcess.get("password"));
        // After a successful save the field is emptied and Save goes back to disabled.
        assertEquals("", text(screen, R.id.edit_password));
        assertFalse(save(screen).isEnabled());
        // Closes the success alert before the login attempts, which raise alerts of their own.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // Next time, with the stored login gone (as after logout): the old password fails...
        PreferenceProcess.put("userId", null);
        SplashActivity splash = splash();
        type(splash, R.id.edit_id, ApiServer.DEMO_EMAIL);
        type(splash, R.id.edit_password, ApiServer.DEMO_PASSWORD);
        click(splash, R.id.btn_login);
        await(() -> !isLoading() && alert() != null);
        // The demo password no longer matches the hash the server now holds.
        assertEquals(splash.getString(R.string.Incorrect_User_ID_or_password_Please_try_again), alert());

        // ...and the new one opens the map.
        splash = splash();
        type(splash, R.id.edit_id, ApiServer.DEMO_EMAIL);
        type(splash, R.id.edit_password, NEW_PASSWORD);
        click(splash, R.id.btn_login);
        // next(splash) gives the activity the login started; only a successful login leads to the
        // map.
        assertTrue(next(splash) instanceof BaiduMapsActivity);
    }

    @Test
    public void aPasswordThatContainsTheUserIdBreaksTheRule() {
        PasswordSettingActivity screen = open();
        // The leading X and the trailing "1!" supply an uppercase letter, a digit and a special
        // character. This leaves containing the user ID as the rule the label must report.
        type(screen, R.id.edit_password, "X" + ApiServer.DEMO_EMAIL + "1!");
        assertEquals(screen.getString(R.string.The_password_cannot_contain_your_user_ID), text(screen, R.id.text_password_1));
    }
}

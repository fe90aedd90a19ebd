/*
 * Robolectric tests of the settings screen run against the test server. After login, the screen
 * must show the account's email, language, time zone and version, and each row must start its own
 * screen. A second test logs out and checks four things: the server token no longer works, stored
 * and in-memory user data are empty, the splash screen that follows shows the login form, and
 * nothing is started from there. Started screens are read from the application's shadow, whose
 * queue opens() empties before each click.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melmetor.ccn.activity.SplashActivity;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.setting.BusinessActivity;
import com.melmetor.ccn.activity.setting.LanguageActivity;
import com.melmetor.ccn.activity.setting.PasswordSettingActivity;
import com.melmetor.ccn.activity.setting.SettingActivity;
import com.melmetor.ccn.activity.setting.ThresholdActivity;
import com.melmetor.ccn.activity.setting.TimezoneActivity;
import com.melmetor.ccn.activity.setting.notification.EmailNotificationActivity;
import com.melmetor.ccn.activity.setting.notification.PushNotificationActivity;
import com.melmetor.ccn.activity.setting.notification.SmsNotificationActivity;
import com.melmetor.ccn.process.PreferenceProcess;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** The settings screen and logout. */
public class SettingTest extends AppTest {

    /**
     * The Robolectric application; its shadow's queue of started activities is what opens() and
     * the checks below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the text of a TextView on the screen; the cast fails with ClassCastException if id
     * names some other kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a view and returns the intent of the screen it started. */
    private Intent opens(Activity activity, int id) {
        // Emptying the queue first makes the intent returned below the one this click started, not
        // one left over from an earlier step.
        shadowOf(app).clearNextStartedActivities();
        click(activity, id);
        // The start may come later on the looper, so this waits until an intent is queued, then
        // takes it off the queue.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsShowTheAccountAndEachRowOpensItsScreen() {
        // Set before login so the account loads with the ko language, which the language row then
        // shows by its own name below.
        server.settings().language = "ko";
        BaiduMapsActivity map = login();
        // Cleared so the start queued by the action-bar button is the only one left for next(map).
        shadowOf(app).clearNextStartedActivities();
        map.getSupportActionBar().getCustomView().findViewById(R.id.btn_setting).performClick();
        SettingActivity settings = next(map);

        assertEquals(ApiServer.DEMO_EMAIL, text(settings, R.id.text_userId));
        assertEquals("한국어", text(settings, R.id.text_language));
        assertEquals("(GMT+09:00) Asia/Seoul", text(settings, R.id.text_timezone));
        assertEquals("1.0", text(settings, R.id.text_version));

        // Parallel arrays: rows[i] must open screens[i], so both must keep the same order and
        // length.
        int[] rows = {R.id.btn_password, R.id.btn_language, R.id.btn_timezone, R.id.btn_threshold,
                R.id.btn_email, R.id.btn_sms, R.id.btn_push, R.id.btn_business};
        Class<?>[] screens = {PasswordSettingActivity.class, LanguageActivity.class, TimezoneActivity.class,
                ThresholdActivity.class, EmailNotificationActivity.class, SmsNotificationActivity.class,
                PushNotificationActivity.class, BusinessActivity.class};
        // opens() empties the queue on each pass, so each row is checked against its own start
        // only.
        for (int i = 0; i < rows.length; i++) {
            assertEquals(screens[i].getName(), opens(settings, rows[i]).getComponent().getClassName());
        }
    }

    @Test
    public void logoutEndsTheSessionClearsAllUserDataAndShowsTheLoginForm() {
        login();
        // Kept before logout so the server can be asked afterwards whether this token still works.
        String token = User.userToken;
        // Both lists are non-empty after login, so the emptiness checks after logout show a real
        // clearing.
        assertFalse(Setting.sms.isEmpty());
        assertFalse(Setting.email.isEmpty());
        // Built directly rather than reached from the map; login() has already run.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        Intent intent = opens(settings, R.id.btn_logout);
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // Bit test on the intent flags: the splash starts with the task's existing screens
        // cleared.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(server.isValidToken(token));
        assertNull(PreferenceProcess.get("userId"));
        assertTrue(Datas.bin.isEmpty() && Datas.collected.isEmpty() && Datas.notCollected.isEmpty()
                && Datas.category.isEmpty() && Datas.tag.isEmpty());
        assertTrue(Setting.notificationCategory.isEmpty() && Setting.notificationLog.isEmpty()
                && Setting.timezoneList.isEmpty());
        // The next user must not inherit these.
        assertTrue("Setting.sms cleared", Setting.sms.isEmpty());
        assertTrue("Setting.email cleared", Setting.email.isEmpty());

        // The splash is built from the logout intent itself. The main looper is idled so that
        // posted startup work runs before the checks.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.edit_id).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_login).getVisibility());
        // No loading indicator and no started screen: the splash stays on the login form rather
        // than moving on.
        assertFalse(isLoading());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}

/*
 * Covers login from the splash screen: a good login through AppTest.login, an automatic login from
 * stored preferences, and a wrong password. Which map screen opens depends on whether the Google
 * services package is installed in Robolectric's package manager. Without it login lands on
 * BaiduMapsActivity, and with it on MapsActivity. PreferenceProcess stores the user id and the
 * Encryption.sha hash of the password, and the automatic login reads them back.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.melmetor.ccn.activity.SplashActivity;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.melmetor.ccn.process.Encryption;
import com.melmetor.ccn.process.PreferenceProcess;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

public class LoginTest extends AppTest {

    @Test
    public void goodLoginStoresItLoadsSettingsAndOpensTheBaiduMap() {
        // Login also loads the settings: the timezone, the timezone list and the g2y threshold
        // come from the fake server's seeded values.
        assertTrue(login() instanceof BaiduMapsActivity);
        assertFalse(User.isGoogleService);
        assertEquals(ApiServer.DEMO_EMAIL, PreferenceProcess.get("userId"));
        assertEquals(Encryption.sha(ApiServer.DEMO_PASSWORD), PreferenceProcess.get("password"));
        assertEquals(ApiServer.DEMO_EMAIL, User.id);
        assertEquals("Asia/Seoul", Setting.timezone);
        assertTrue(Setting.timezoneList.size() > 0);
        assertEquals(60, Setting.g2y);
    }

    @Test
    public void storedLoginLogsInByItselfAndHandsTheBinToTheGoogleMap() {
        // Installing the package named com.google.android.gms sets User.isGoogleService, so the
        // Google map opens instead of the Baidu one.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        PreferenceProcess.put("userId", ApiServer.DEMO_EMAIL);
        PreferenceProcess.put("password", Encryption.sha(ApiServer.DEMO_PASSWORD));
        // clientIdx 105 is passed to the splash to check that it is forwarded unchanged to the
        // map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("clientIdx", 105);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        MapsActivity map = next(splash);
        assertTrue(User.isGoogleService);
        assertEquals(105, map.getIntent().getIntExtra("clientIdx", -1));
        // The splash finishes once it hands off to the map.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheLocalizedMessage() {
        SplashActivity splash = splash();
        type(splash, R.id.edit_id, ApiServer.DEMO_EMAIL);
        type(splash, R.id.edit_password, "wrong");
        click(splash, R.id.btn_login);
        await(() -> alert() != null);
        assertEquals(splash.getString(R.string.Incorrect_User_ID_or_password_Please_try_again), alert());
        // On failure no next screen starts and no user id is stored.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(PreferenceProcess.get("userId"));
    }
}

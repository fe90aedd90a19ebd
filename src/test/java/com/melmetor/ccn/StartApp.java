package com.melmetor.ccn;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.melmetor.ccn.activity.SplashActivity;

import org.junit.Test;

import server.ApiServer;

/**
 * The start (not part of the test run): the stand-in server, the launcher screen, a login with the
 * demo account, and what the screen it reaches shows.
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("server: " + server.baseUrl());
        SplashActivity splash = splash();
        System.out.println("screen: " + splash.getClass().getSimpleName() + ", login form: "
                + ((TextView) splash.findViewById(R.id.edit_id)).getHint() + " / "
                + ((TextView) splash.findViewById(R.id.edit_password)).getHint() + " / "
                + ((Button) splash.findViewById(R.id.btn_login)).getText());
        System.out.println("login: " + ApiServer.DEMO_EMAIL + " / " + ApiServer.DEMO_PASSWORD);
        Activity map = login();
        MapView mapView = map.findViewById(R.id.map);
        System.out.println("screen: " + map.getClass().getSimpleName() + ", markers: "
                + mapView.getMap().getOverlays().size() + ", route button: "
                + ((Button) map.findViewById(R.id.btn_update)).getText() + ", clear button: "
                + ((Button) map.findViewById(R.id.btn_clear)).getText());
    }
}

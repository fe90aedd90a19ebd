/*
 * Tests how the app's Firebase messaging service reacts to a message, depending on which activity
 * the shadowed ActivityManager reports on top. With an activity from outside the app on top, it
 * posts a system notification whose tap starts SplashActivity carrying the bin's clientIdx. With
 * either map activity on top, it posts nothing and starts that map again with single-top and
 * clear-top flags. With another screen of the app on top, it does neither. push() fixes the task
 * list, clears the recorded activity starts and feeds the message straight to a new service
 * instance, so each check sees only what that one message caused. A last test runs the
 * token-refresh service found through the manifest and checks that the token reaches the server at
 * login.
 */
package com.melmetor.ccn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melmetor.ccn.activity.SplashActivity;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.melmetor.ccn.activity.setting.SettingActivity;
import com.melmetor.ccn.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.ApiServer;

/** A push message posts a notification in the background and nudges the map in front. */
public class PushMessageTest extends AppTest {

    /**
     * The Robolectric application records every activity start and owns the shadowed system
     * services the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a message for bin 105 while the given activity is on top (null: no task at all). */
    private void push(ComponentName topActivity) {
        // Bin 105 is the one whose name the background test expects in the map's info window.
        push(topActivity, "105");
    }

    private void push(ComponentName topActivity, String clientIdx) {
        // An empty task list means no task of any app. Otherwise a single task is reported, with
        // the given component as its top activity, and the service reads this to choose its
        // branch.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (topActivity == null) {
            shadowOf(am).setTasks(Collections.emptyList());
        } else {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = topActivity;
            shadowOf(am).setTasks(Collections.singletonList(task));
        }
        // Clearing here means getNextStartedActivity after push returns only what this message
        // started, or null if it started nothing.
        shadowOf(app).clearNextStartedActivities();
        // Each message goes to a newly created service. onMessageReceived is called directly with
        // the title, message and clientIdx data keys the service reads.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "T").addData("message", "M")
                .addData("clientIdx", clientIdx).build());
    }

    private List<Notification> posted() {
        // Everything the shadow NotificationManager has been asked to show, under every id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns null while no info window is open, so await can poll until the map opens one.
     */
    private static String infoWindowName(BaiduMapsActivity map) {
        BaiduMap baidu = ((MapView) map.findViewById(R.id.map)).getMap();
        if (baidu.getInfoWindow() == null) return null;
        return ((TextView) baidu.getInfoWindow().getView().findViewById(R.id.text_name)).getText().toString();
    }

    @Test
    public void inTheBackgroundATapOnThePostedNotificationOpensTheMapOnThatBin() throws Exception {
        login();                                    // stores the login
        // A launcher component outside the app's package puts the app in the background, which is
        // the case that posts a notification.
        push(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("T", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("M", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent is what a tap on the notification does; the activity it
        // starts is recorded on the application shadow.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(105, tap.getIntExtra("clientIdx", -1));

        // Drops the recorded tap before the splash is built from that same intent.
        shadowOf(app).clearNextStartedActivities();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        BaiduMapsActivity map = next(splash);
        // The map opens the info window only after its data has loaded, hence the wait.
        await(() -> infoWindowName(map) != null);
        assertEquals("Daerim Market Corner", infoWindowName(map));
    }

    @Test
    public void withAMapOnTopTheMessageGoesToThatMapAndElsewhereInTheAppItIsDropped() {
        // Logs in by hand instead of with login() so the map can be built through an
        // ActivityController, which later receives the nudge through newIntent.
        SplashActivity splash = splash();
        type(splash, R.id.edit_id, ApiServer.DEMO_EMAIL);
        type(splash, R.id.edit_password, ApiServer.DEMO_PASSWORD);
        click(splash, R.id.btn_login);
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<BaiduMapsActivity> controller =
                Robolectric.buildActivity(BaiduMapsActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        View badge = controller.get().getSupportActionBar().getCustomView().findViewById(R.id.badge);
        await(() -> badge.getVisibility() == View.VISIBLE);

        // Everything read, the badge gone; then a new notification arrives with its message.
        for (ApiServer.Note note : server.notifications()) server.account().listedNotifications.add(note.idx);
        // Every notification is now marked as listed on the server, and opening the menu hides the
        // badge.
        controller.get().getSupportActionBar().getCustomView().findViewById(R.id.btn_right).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        RecyclerView list = controller.get().findViewById(R.id.frame_notification).findViewById(R.id.recycler_view);
        // The first page holds 20 rows.
        await(() -> list.getAdapter().getItemCount() == 20);
        // A note with a new idx is put at the head of the server's list, where the newest
        // notifications sit, so the next refresh finds an unread one.
        ApiServer.Note note = new ApiServer.Note();
        note.idx = 5049;
        note.clientIdx = 105;
        note.logIdx = 9;
        note.type = "servicing";
        note.time = Instant.now();
        server.notifications().add(0, note);
        // The map's own class on top is the foreground case, so the message must not post a
        // notification.
        push(new ComponentName(app, BaiduMapsActivity.class));

        assertTrue(posted().isEmpty());
        Intent nudge = shadowOf(app).getNextStartedActivity();
        assertEquals(BaiduMapsActivity.class.getName(), nudge.getComponent().getClassName());
        // Other flags are masked off; only these two have to be set.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                nudge.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Delivers the nudge to the map that is already running, as a single-top start would. The
        // badge coming back shows the map refetched its unread count.
        controller.newIntent(nudge);
        await(() -> badge.getVisibility() == View.VISIBLE);

        // The Google map on top gets it the same way.
        push(new ComponentName(app, MapsActivity.class));
        // The Google map activity is started the same way; only the target class is checked here.
        assertEquals(MapsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Another screen of the app on top: no notification and no screen opened.
        push(new ComponentName(app, SettingActivity.class));
        // Both checks depend on push() having cleared the earlier starts: nothing is posted and
        // nothing is started.
        assertTrue(posted().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachNotificationOpensItsOwnBin() throws Exception {
        ComponentName launcher = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        push(launcher, "108");
        // The pause makes the two messages arrive at different clock times; the test then expects
        // two separate notifications, not one replacing the other.
        SystemClock.sleep(1000);
        push(launcher, "111");

        assertEquals(2, posted().size());
        List<Integer> opened = new ArrayList<>();
        for (Notification notification : posted()) {
            notification.contentIntent.send();
            opened.add(shadowOf(app).getNextStartedActivity().getIntExtra("clientIdx", -1));
        }
        // Notification order is not relied on, so the opened ids are sorted before they are
        // compared.
        Collections.sort(opened);
        assertEquals(Arrays.asList(108, 111), opened);
    }

    @Test
    public void theRefreshedTokenReachesTheServerWithTheNextLogin() throws Exception {
        // Finds the refresh service through the manifest's filter for the instance ID action
        // instead of naming its class.
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(refresh, 0).serviceInfo.name;
        // startCommand(0, 1) runs onStartCommand with the refresh intent, flags 0 and start id 1.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), refresh).create().startCommand(0, 1);
        login();

        // Requiring a non-empty token keeps the equality check from passing on two empty values.
        assertFalse(server.account().pushToken.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.account().pushToken);
    }
}

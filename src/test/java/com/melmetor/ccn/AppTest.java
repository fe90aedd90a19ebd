package com.melmetor.ccn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melmetor.ccn.activity.SplashActivity;
import com.melmetor.ccn.activity.map.BaiduMapsActivity;
import com.melmetor.ccn.activity.map.MapsActivity;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.request.AbstractJSONRequest;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.User;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Runs the app against the stand-in server on 127.0.0.1, with the app's static state as a fresh
 * process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        AbstractJSONRequest.baseUrl = server.baseUrl();
        ViewProcess.init(RuntimeEnvironment.getApplication());
        Datas.bin.clear();
        Datas.collected.clear();
        Datas.notCollected.clear();
        Datas.category.clear();
        Datas.tag.clear();
        Datas.highFill = false;
        Datas.middleFill = false;
        Datas.lowFill = true;
        Setting.language = "";
        Setting.timezone = "";
        Setting.timezoneList.clear();
        Setting.businessHours = null;
        Setting.businessHoursDisabled = false;
        Setting.notificationCategory.clear();
        Setting.notificationLog.clear();
        Setting.sms.clear();
        Setting.email.clear();
        Setting.push = false;
        User.id = null;
        User.userToken = null;
        User.pushToken = null;
        MapsActivity.moveState = true;
        BaiduMapsActivity.moveState = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's requests answer: idles the main looper until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Once the server has taken the first request's change, the app's next requests fail. The main
     * looper waits meanwhile, so the app hears of the first answer only afterwards.
     */
    protected void failAfter(BooleanSupplier taken) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!taken.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        AbstractJSONRequest.baseUrl = server.baseUrl() + "gone/";
    }

    /** How many messages for a handler of the given class name wait on the main looper. */
    protected static int queued(String handler) {
        int[] count = {0};
        Looper.getMainLooper().dump(line -> {
            if (line.contains(handler)) count[0]++;
        }, "");
        return count[0];
    }

    /** The activity that the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        // Started activities are recorded app-wide; requests with no component (permissions) are skipped.
        Intent intent;
        do {
            await(() -> shadowOf(from).peekNextStartedActivity() != null);
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Logs in through the form and returns the map screen it opens, its first load done. */
    protected <T extends Activity> T login() {
        SplashActivity splash = splash();
        type(splash, R.id.edit_id, ApiServer.DEMO_EMAIL);
        type(splash, R.id.edit_password, ApiServer.DEMO_PASSWORD);
        click(splash, R.id.btn_login);
        T map = next(splash);
        await(() -> Datas.bin.size() == server.bins().size() && !isLoading());
        return map;
    }

    /** The user leaves the screen and comes back to it. */
    protected static void leaveAndReturn(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static boolean isLoading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_contents) == null
                && dialog.getClass().getSimpleName().equals("LoadingDialog");
    }

    /** The text of the alert shown last, or null when none is open. */
    protected static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        View text = dialog.findViewById(R.id.dialog_contents);
        if (text == null) text = dialog.findViewById(R.id.text_contents);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}

/*
 * Base for the screen tests: the parameterized runner runs every subclass test once per main
 * screen class. setUpDevice clears both screens' static web views and grants the permissions and
 * GPS the app expects. start builds the screen and drains the main looper. The helpers then reach
 * the screen through its main web view: bridge calls the page's JavaScript interface by
 * reflection, lastUrl reads what the screen loaded back, and await polls with main-looper idling
 * for work done on other threads.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

// Runs each test on both main screens, started as the app starts them.
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * The name pattern puts the screen class into each test's name, so a failure shows which
     * screen ran.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{MainX5Activity.class}, {MainNoX5Activity.class}});
    }

    protected final Class<? extends Activity> screen;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both are set by start and are null before it, so helpers that use them need start first.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    protected ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUpDevice() {
        // The screens keep their main web view in static fields, so these are nulled to keep web()
        // from returning a view left by an earlier test.
        MainX5Activity.mainWebView = null;
        MainNoX5Activity.mainWebView = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // GPS starts on; a test that needs it off calls gps(false) before start.
        gps(true);
    }

    protected void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    protected Activity start(Intent intent) {
        // setup() takes the activity through its lifecycle to visible. A second start in one test
        // replaces controller and activity without destroying the first screen.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected Activity start() {
        return start(new Intent(app, screen));
    }

    // The main web view as Android sees it: the X5 view runs on the system's when no X5 core is there.
    protected WebView web() {
        // Both fields are nulled in setUpDevice, so this works only after start has let the screen
        // fill them.
        return screen == MainX5Activity.class
                ? (WebView) MainX5Activity.mainWebView.getView() : MainNoX5Activity.mainWebView;
    }

    protected String lastUrl() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    // Calls the page's bridge `lingdian` as the page does.
    protected Object bridge(String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, so among overloads with the same
        // count, the first one getMethods lists wins.
        Object bridge = shadowOf(web()).getJavascriptInterface("lingdian");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                Object result = m.invoke(bridge, args);
                // Bridge methods may post work to the main thread; idling runs it before the
                // caller checks the results.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected Intent nextStarted() {
        // Each call takes one intent off the queue, so repeated calls walk the started activities
        // in order and give null once none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    // The permission screen that AndPermission's own thread opens.
    protected Intent askedFor() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] ask = new Intent[1];
        await(() -> (ask[0] = nextStarted()) != null);
        assertEquals(BridgeActivity.class.getName(), ask[0].getComponent().getClassName());
        return ask[0];
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    // Waits for work on other threads (HTTP, Bluetooth) to reach the main thread.
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. It returns without failing when time runs
        // out, leaving the caller's assertions to catch that.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling each round runs what the other thread posted, which may be what makes done
            // true.
            idle();
        }
    }
}

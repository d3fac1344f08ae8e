/*
 * Runs on the X5 screen only. With both location permissions denied, it starts the screen, takes
 * the permission request the screen sent, and replays a denial through the permission library's
 * BridgeActivity. It then waits for the alert, clicks its positive button, and expects an intent
 * to this package's app-details settings page.
 */
package com.velvefen.customer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.velvefen.customer.activities.MainX5Activity;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

// A refused start-up permission offers the app's settings page.
public class AppSettingsTest extends ScreenTest {
    // Only the X5 screen acts on a refused start-up permission.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // A single parameter row, so the inherited parameterized run covers only MainX5Activity.
        return Collections.singletonList(new Object[]{MainX5Activity.class});
    }

    public AppSettingsTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void refusedLocationOpensAppSettings() throws Exception {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        start();
        Intent ask = askedFor();
        int no = PackageManager.PERMISSION_DENIED;
        // Both results are DENIED, imitating the user refusing both location permissions in the
        // system dialog.
        Robolectric.buildActivity(BridgeActivity.class, ask).setup().get().onRequestPermissionsResult(2,
                new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, new int[]{no, no});
        // The alert appears asynchronously, so the test polls before reading it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velvefen.customer", settings.getDataString());
    }
}

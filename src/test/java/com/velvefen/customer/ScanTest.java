/*
 * Covers the bridge's TwodimensionalCodeScan. With camera permission, it starts the scanner for a
 * result, and the scan text comes back to the page URL-encoded along with the callback name passed
 * in. Without it, the permission request is denied, and after the system prompt nothing else is
 * started.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.king.zxing.CaptureActivity;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The page's QR scan opens the scanner and gets its result back URL-encoded.
public class ScanTest extends ScreenTest {
    public ScanTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void theScanComesBackToThePage() throws Exception {
        start();
        bridge("TwodimensionalCodeScan", "cb1");
        // The scanner starts only after a permission check that finishes on another thread, so the
        // test polls until a for-result start is queued.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(200, scan.requestCode);
        // The result is routed back by matching the intent that was started, as Android would
        // deliver it to onActivityResult.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a b&c"));
        // Example: the space becomes + and & becomes %26, so 'a b&c' reaches the page as
        // 'a+b%26c', followed by the callback name 'cb1'.
        assertEquals("javascript:appback.setCodeScanValue('a+b%26c','cb1')", lastUrl());
    }

    @Test
    public void withoutTheCameraTheScannerStaysShut() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // AndPermission's last check runs at once
        start();
        bridge("TwodimensionalCodeScan", "cb1");
        // The permission screen is built from the intent AndPermission started, then handed a
        // denial for CAMERA as the system would report it.
        Robolectric.buildActivity(BridgeActivity.class, askedFor()).setup().get().onRequestPermissionsResult(2,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        nextStarted(); // Android's own prompt, which BridgeActivity opened
        // Nothing follows the prompt, so the scanner never opens.
        assertNull(nextStarted());
    }
}

/*
 * Drives the main web view's WebViewClient and WebChromeClient directly, as WebView would call
 * them, along with the screen's back key. Checks cover links to other apps and the load-error
 * fallback to the HTTP index, then a launcher restart. They also cover file picking, JavaScript
 * confirm dialogs, the GPS prompt and which origins get geolocation.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.velvefen.customer.activities.StartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

// What the main web view's clients and the back key do.
public class WebClientTest extends ScreenTest {
    public WebClientTest(Class<? extends Activity> screen) {
        super(screen);
    }

    /**
     * Read fresh on each call from the current web view's shadow, so it follows whichever screen
     * start built.
     */
    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    @Test
    public void linksOpenTheirApps() {
        start();
        assertTrue(client().shouldOverrideUrlLoading(web(), "tel:10086"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Example: sms:123?body=hi becomes smsto:123, with the query's body moved into the
        // sms_body extra.
        assertTrue(client().shouldOverrideUrlLoading(web(), "sms:123?body=hi"));
        Intent sms = nextStarted();
        assertEquals("smsto:123", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        // Ordinary https links stay in the web view: false lets WebView load them, and nothing is
        // started.
        assertFalse(client().shouldOverrideUrlLoading(web(), "https://localhost/next"));
        assertNull(nextStarted());
    }

    @Test
    public void aLoadErrorReloadsOverHttpThenRestarts() {
        start();
        // The first error makes the screen reload its index over HTTP. A second error on that HTTP
        // URL restarts through the launcher with ismainreset and finishes this screen.
        client().onReceivedError(web(), -2, "failed", lastUrl());
        idle();
        assertEquals(app.getString(R.string.url_index_http), lastUrl());
        client().onReceivedError(web(), -2, "failed", lastUrl());
        idle();
        Intent restart = nextStarted();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("ismainreset", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackThenAsksTwiceToLeave() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // setCanGoBack picks the branch. With history, back goes back in the web view; without it,
        // the first press only toasts and the second finishes the screen.
        shadowOf(web()).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Pressed again at once, with no clock advance, so it counts as the second press.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickedFileGoesBackToThePage() {
        start();
        Uri[][] picked = new Uri[1][];
        Uri file = Uri.parse("content://media/1");
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Reset to an empty array, so a null after a cancel can only come from the callback.
            picked[0] = new Uri[0];
            // The screen answers true, taking over the callback, and opens a chooser for result;
            // the file chooser params are left null.
            assertTrue(chrome().onShowFileChooser(web(), uris -> picked[0] = uris, null));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // On RESULT_OK the data URI comes back in a one-element array; on cancel the callback
            // gets null.
            shadowOf(activity).receiveResult(chooser, result, new Intent().setData(file));
            if (result == Activity.RESULT_OK) {
                assertArrayEquals(new Uri[]{file}, picked[0]);
            } else {
                assertNull(picked[0]);
            }
        }
    }

    @Test
    public void confirmAsksAndAnswersThePage() {
        start();
        boolean[] confirmed = new boolean[1];
        // Each JsResult's receiver runs on confirm and on cancel; yes records getResult, no
        // ignores it.
        JsResult yes = new JsResult(r -> confirmed[0] = r.getResult());
        JsResult no = new JsResult(r -> { });
        for (JsResult result : new JsResult[]{yes, no}) {
            assertTrue(chrome().onJsConfirm(web(), lastUrl(), "删除订单？", result));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("删除订单？", shadowOf(dialog).getMessage().toString());
            // The positive button confirms; the neutral one is the cancel choice here, as the
            // wasCancelled check proves.
            dialog.getButton(result == yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL)
                    .performClick();
            idle();
        }
        assertTrue(confirmed[0]);
        assertTrue(shadowOf(no).wasCancelled());
    }

    @Test
    public void locationIsAskedForAndGranted() throws Exception {
        gps(false);
        start();
        // The GPS dialog shows only after some delay, so the clock moves 500 ms before looking for
        // it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("定位未打开", shadowOf(dialog).getTitle().toString());
        // The positive button opens the location settings, as the setGps bridge call below also
        // does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        bridge("setGps");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        boolean[] granted = new boolean[1];
        // Geolocation is granted for the local origin and refused for the other one; the retain
        // flag is not checked.
        chrome().onGeolocationPermissionsShowPrompt("https://localhost",
                (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
        chrome().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> granted[0] = allow);
        assertFalse(granted[0]);
    }
}

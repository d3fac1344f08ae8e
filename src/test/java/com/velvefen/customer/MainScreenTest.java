/*
 * Starts each main screen and checks its setup. The url_index page loads with the lingdian
 * interface and the user-agent suffix, a loading dialog hides when the page finishes,
 * Notifiservice starts, and a wake lock is held. Destroying the screen releases the lock and stops
 * the service. The ad test checks that adUrlType 1 loads the ad URL in the WebView and type 2
 * opens it elsewhere through a view intent.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.velvefen.customer.services.Notifiservice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

// The main screen loads the web app with the bridge, and holds its locks while it runs.
public class MainScreenTest extends ScreenTest {
    public MainScreenTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void loadsTheWebAppWithTheBridge() throws Exception {
        start();
        assertEquals(app.getString(R.string.url_index), lastUrl());
        assertNotNull(shadowOf(web()).getJavascriptInterface("lingdian"));
        assertTrue(web().getSettings().getUserAgentString().endsWith(" /APPBT_ANDROID /SupportViewPort"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(web()).getWebViewClient().onPageFinished(web(), lastUrl());
        assertFalse(loading.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Notifiservice.class.getName(), service.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Teardown must undo both: the wake lock released and the service stopped.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void anAdOpensItsPageOrItsApp() {
        // The same extras StartActivity adds when its ad is tapped.
        start(new Intent(app, screen).putExtra("adUrl", "https://localhost/ad").putExtra("adUrlType", 1));
        assertEquals("https://localhost/ad", lastUrl());
        start(new Intent(app, screen).putExtra("adUrl", "https://localhost/ad2").putExtra("adUrlType", 2));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/ad2", view.getDataString());
    }
}

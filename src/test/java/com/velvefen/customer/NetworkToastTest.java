/*
 * Clears the active network and sends the system's connectivity broadcast twice. The screen must
 * show the unavailable message once, and the second broadcast must add no toast.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvefen.customer.util.DialogStrings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The system's connectivity broadcast with the network down.
public class NetworkToastTest extends ScreenTest {
    public NetworkToastTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void lostNetworkToastsOnceIn3Seconds() {
        start();
        int before = ShadowToast.shownToastCount();
        // A null active network is how the shadow ConnectivityManager reports that there is no
        // connection at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        app.sendBroadcast(lost);
        idle();
        assertEquals(DialogStrings.NETWORK_UNAVAILABLE, ShadowToast.getTextOfLatestToast());
        // This is sent again at once, with no clock advance, so the count check below expects this
        // second broadcast to raise no new toast.
        app.sendBroadcast(lost);
        idle();
        assertEquals(before + 1, ShadowToast.shownToastCount());
    }
}

/*
 * Tests the launcher on the plain Robolectric runner, building StartActivity and reading the next
 * activity it starts. With no ad saved, the main screen opens at once. With an ad saved through
 * saveAd, the main screen waits until the ad is tapped or its time runs out. An intent flagged
 * ismainreset goes straight on even with an ad saved.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.StartActivity;
import com.velvefen.customer.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

// The launcher shows a saved ad, then opens the main screen (the system WebView one here: no X5 core).
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Pops the next started activity, so a second call sees the one after it; null when nothing
     * was started.
     */
    private Intent next(StartActivity start) {
        return shadowOf(start).getNextStartedActivity();
    }

    private void saveAd() throws Exception {
        // Creates an empty ad.jpg in the files directory, next to the prefs that describe the ad.
        new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ad.jpg")).close();
        PrefsUtil.putString("adImgUrl", "https://localhost/ad.jpg");
        PrefsUtil.putString("adUrl", "https://localhost/ad");
        PrefsUtil.putInt("adUrlType", 1);
        // adTime 3 is matched by the timing test below, which sees nothing at 2 seconds and the
        // main screen at 3.
        PrefsUtil.putInt("adTime", 3);
    }

    @Test
    public void withoutAnAdTheMainScreenOpensAtOnce() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent main = next(start);
        assertEquals(MainNoX5Activity.class.getName(), main.getComponent().getClassName());
        // Without an ad, no ad page is passed on to the main screen.
        assertFalse(main.hasExtra("adUrl"));
        assertTrue(start.isFinishing());
    }

    @Test
    public void aTapOnTheAdPassesItsPage() throws Exception {
        saveAd();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // With an ad saved, nothing starts right away; the ad view, the content root's first
        // child, waits for a tap.
        assertNull(next(start));
        ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent main = next(start);
        assertEquals(MainNoX5Activity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://localhost/ad", main.getStringExtra("adUrl"));
        // The getIntExtra default of 0 would show if adUrlType were not passed on.
        assertEquals(1, main.getIntExtra("adUrlType", 0));
    }

    @Test
    public void theAdGoesWhenItsTimeIsUpOrOnAReset() throws Exception {
        saveAd();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Example: adTime is 3, so after 2 seconds nothing has started, and the third second
        // starts the main screen without the ad's page.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(next(start));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(next(start).hasExtra("adUrl"));

        // ismainreset is the flag the main screen sets when it restarts after load errors (see
        // WebClientTest); with it, the launcher starts the main screen even though an ad is saved.
        Intent reset = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("ismainreset", true);
        start = Robolectric.buildActivity(StartActivity.class, reset).setup().get();
        assertEquals(MainNoX5Activity.class.getName(), next(start).getComponent().getClassName());
    }
}

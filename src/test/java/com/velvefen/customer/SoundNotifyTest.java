/*
 * Tests the bridge's sound and notification calls. A custom SoundPool shadow records stop calls,
 * and the test reaches the screen's private soundPool by reflection to read its playbacks.
 * Notifications are checked through the shadow NotificationManager by id and by the importance of
 * their channel. That includes the foreground notification of the service the screen starts.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.media.SoundPool;

import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.services.Notifiservice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// The page's sound and notifications, through the bridge.
@Config(shadows = SoundNotifyTest.Pool.class)
public class SoundNotifyTest extends ScreenTest {
    public SoundNotifyTest(Class<? extends Activity> screen) {
        super(screen);
    }

    // SoundPool.stop is native: record it.
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Stream ids passed to stop, in call order.
         */
        final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamId) {
            stopped.add(streamId);
        }
    }

    @Test
    public void playsTheAlertAndStopsIt() throws Exception {
        start();
        // getDeclaredField looks only at the class itself, so each screen class must declare
        // soundPool directly.
        Field f = screen.getDeclaredField("soundPool");
        f.setAccessible(true);
        // Shadow.extract yields a Pool because the class-level Config installs it as the SoundPool
        // shadow.
        Pool pool = Shadow.extract(f.get(activity));
        // Example: a count of 3 plays with loop 2, since SoundPool counts repeats after the first
        // play. With no count, loop is -1, which SoundPool treats as forever.
        bridge("playSound", null, 3);
        bridge("playSound");
        List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(R.raw.alert);
        assertEquals(2, played.size());
        assertEquals(2, played.get(0).loop);
        assertEquals(-1, played.get(1).loop);
        bridge("stopSound");
        // stopSound makes a single stop call, with stream id 1, not one per playback.
        assertEquals(List.of(1), pool.stopped);
    }

    @Test
    public void showsTheNotificationOnTheChannelOfItsFlagAndCancelsIt() throws Exception {
        start();
        // The two screens take title, text and tag in different orders.
        if (screen == MainX5Activity.class) {
            // The long is the notification id and the flag picks the channel. As the checks below
            // show, true gives a default-importance channel and false a low one.
            bridge("sendNotify", "Order", "New order 12", "tag", 7L, true);
            bridge("sendNotify", "Order", "New order 13", "tag", 8L, false);
        } else {
            bridge("sendNotify", "Order", "tag", "New order 12", 7L, true);
            bridge("sendNotify", "Order", "tag", "New order 13", 8L, false);
        }
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // getNotification is keyed by the id passed as 7L.
        Notification n = nm.getNotification(7);
        assertEquals("Order", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New order 12", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, importance(n));
        assertEquals(NotificationManager.IMPORTANCE_LOW, importance(nm.getNotification(8)));
        // The foreground notification of the service the screen starts is silent.
        Service service = Robolectric.buildService(Notifiservice.class,
                shadowOf(app).getNextStartedService()).create().get();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                importance(shadowOf(service).getLastForegroundNotification()));
        // cancelNotify takes no id, yet it must remove notification 7.
        bridge("cancelNotify");
        assertNull(nm.getNotification(7));
    }

    private int importance(Notification n) {
        // Importance belongs to the channel, not the notification, so it is read from the channel
        // the notification names.
        return app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance();
    }
}

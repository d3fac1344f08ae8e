/*
 * Tests setStatusBarColor and setAdParam through the bridge. The colour is applied to the window,
 * an unparsable value leaves it unchanged, and a later start shows it again. The ad test serves an
 * image from a local HttpServer and waits for the download. It then checks the prefs and the
 * ad.jpg file that StartTest's launcher reads.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;
import com.velvefen.customer.util.PrefsUtil;

import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

// The page's status bar colour and ad settings are applied and kept for the next start.
public class StatusBarAdTest extends ScreenTest {
    public StatusBarAdTest(Class<? extends Activity> screen) {
        super(screen);
    }

    private int statusBar() {
        return activity.getWindow().getStatusBarColor();
    }

    @Test
    public void theStatusBarColourStaysForTheNextStart() throws Exception {
        start();
        // Checked first, so the red seen later can only come from the bridge call.
        assertNotEquals(Color.RED, statusBar());
        bridge("setStatusBarColor", "#FF0000");
        assertEquals(Color.RED, statusBar());
        // An unparsable value is ignored and the window stays red.
        bridge("setStatusBarColor", "no colour");
        assertEquals(Color.RED, statusBar());
        // A new screen built in the same test, so its red must come from what the first screen
        // saved.
        start();
        assertEquals(Color.RED, statusBar());
    }

    @Test
    public void theAdIsSavedForTheLauncher() throws Exception {
        byte[] image = {1, 2, 3};
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad.jpg", x -> {
            x.sendResponseHeaders(200, image.length);
            x.getResponseBody().write(image);
            x.close();
        });
        server.start();
        String img = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.jpg";
        try {
            start();
            bridge("setAdParam", img, 3, 1, "https://localhost/ad");
            // The image downloads off the main thread. The wait is on adImgUrl, so the file check
            // after it holds only if that pref is written once the image is on disk.
            await(() -> img.equals(PrefsUtil.getString("adImgUrl")));
        } finally {
            // Stopped in finally, so a failed wait still frees the port.
            server.stop(0);
        }
        assertEquals(img, PrefsUtil.getString("adImgUrl"));
        assertArrayEquals(image, Files.readAllBytes(new File(app.getFilesDir(), "ad.jpg").toPath()));
        assertEquals("https://localhost/ad", PrefsUtil.getString("adUrl"));
        assertEquals(3, PrefsUtil.getInt("adTime"));
        assertEquals(1, PrefsUtil.getInt("adUrlType"));
        // An empty image URL clears adImgUrl at once, with no download to wait for.
        bridge("setAdParam", "", 3, 1, "https://localhost/ad");
        assertEquals("", PrefsUtil.getString("adImgUrl"));
    }
}

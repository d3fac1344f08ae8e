/*
 * Serves a three-byte PNG from a local HttpServer on a free port and has the page's imageDownload
 * call fetch it. The success test registers an output stream for the first gallery URI, then
 * checks the insert, its MIME type, the bytes written and the toast. The failure test asks for a
 * path that is not served and expects no insert and the failure toast.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

// The page's image is saved to the gallery, with a toast.
public class ImageDownloadTest extends ScreenTest {
    private HttpServer server;
    private String base;

    public ImageDownloadTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", x -> {
            x.getResponseHeaders().add("Content-Type", "image/png");
            // The declared length 3 matches the three bytes written next.
            x.sendResponseHeaders(200, 3);
            x.getResponseBody().write(new byte[]{1, 2, 3});
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Waits for any toast, because the download runs asynchronously and ImageDownloader toasts on
     * both success and failure.
     */
    private List<ShadowContentResolver.InsertStatement> download(String path) throws Exception {
        bridge("imageDownload", base + path);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    @Test
    public void savesTheImageToTheGallery() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The test relies on the first insert getting id 1, so that save's writes land in saved.
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        List<ShadowContentResolver.InsertStatement> inserts = download("/a.png");
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("image/png", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertArrayEquals(new byte[]{1, 2, 3}, saved.toByteArray());
    }

    @Test
    public void aMissingImageFails() throws Exception {
        // The server answers 404 for an unserved path, so onResponse fails before save and nothing
        // is inserted.
        assertTrue(download("/none.png").isEmpty());
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }
}

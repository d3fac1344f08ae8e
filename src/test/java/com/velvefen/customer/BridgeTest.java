/*
 * Calls bridge methods on each main screen and checks their effects: cutText fills the clipboard
 * and toasts, tuneUpBrowser starts a view intent, and oemCode, isBGRun and showToast report app
 * facts. The last test moves the page to another host and back through the WebViewClient. It
 * expects the bridge to answer nothing useful to the foreign page and to keep nothing that page
 * wrote.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The bridge's copy, browser and app facts; and that pages of other hosts get no bridge.
public class BridgeTest extends ScreenTest {
    public BridgeTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void cutTextCopies() throws Exception {
        start();
        bridge("cutText", "订单号 123");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("订单号 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tuneUpBrowserOpensTheUrl() throws Exception {
        start();
        bridge("tuneUpBrowser", "https://localhost/help");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/help", view.getDataString());
        // A null url must start no activity at all.
        bridge("tuneUpBrowser", (Object) null);
        assertNull(nextStarted());
    }

    @Test
    public void appFacts() throws Exception {
        start();
        assertEquals(app.getString(R.string.oem), bridge("oemCode"));
        assertEquals(false, bridge("isBGRun"));
        bridge("showToast", "你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesOfOtherHostsGetNoAnswer() throws Exception {
        start();
        WebViewClient client = shadowOf(web()).getWebViewClient();
        client.onPageStarted(web(), "https://example.com/", null);
        // Written while the foreign page is current; the read at the end checks it was not stored.
        bridge("putInStorage", "token", "stolen");
        assertEquals("", bridge("oemCode"));
        // Counts as the own host again because isOwnPage compares only hosts, not schemes.
        client.onPageStarted(web(), app.getString(R.string.url_index_http), null);
        assertEquals(app.getString(R.string.oem), bridge("oemCode"));
        assertNotEquals("stolen", bridge("getFromStorage", "token"));
    }
}

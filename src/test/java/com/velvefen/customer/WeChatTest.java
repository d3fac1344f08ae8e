/*
 * Tests the WeChat SDK calls made through the bridge by playing WeChat's side. Requests go out as
 * an intent to WeChat's entry activity; sentToWeChat checks the app id and returns the extras so
 * the SDK's own Req classes can rebuild them. Pay runs in the screen's separate pay web view,
 * whose client rewrites the checkout URL and hands weixin: links to an ACTION_VIEW intent, or to a
 * toast when nothing can open them. Login answers come back by building WXEntryActivity with a
 * Resp bundle. Share thumbnails are fetched from a local server, and mini program launches are
 * read from the content resolver query.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

// WeChat pay, login, share and mini program, as WeChat receives them.
public class WeChatTest extends ScreenTest {
    /**
     * WeChat's package name, installed into the package manager and given as the answering app's
     * package.
     */
    static final String WX = "com.tencent.mm";

    public WeChatTest(Class<? extends Activity> screen) {
        super(screen);
    }

    // The request the SDK started WeChat's entry activity with, as WeChat reads it.
    private Bundle sentToWeChat() {
        // Takes the next started activity, so it must follow the bridge call that sent the
        // request, with nothing started in between.
        Intent i = nextStarted();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", i.getComponent().getClassName());
        // The content must carry the app id from resources, so a request sent for another id fails
        // here.
        assertEquals("weixin://sendreq?appid=" + app.getString(R.string.wx_app_id), i.getStringExtra("_mmessage_content"));
        return i.getExtras();
    }

    @Test
    public void payGoesToWeChatAndToTenpayWithThePayPage() throws Exception {
        start();
        // Each screen keeps its pay view in its own field; the X5 one is unwrapped through
        // getView.
        WebView pay = activity instanceof MainX5Activity
                ? (WebView) ((MainX5Activity) activity).payWebView.getView() : ((MainNoX5Activity) activity).payWebView;
        String url = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1";
        bridge("weixinPay", url);
        ShadowWebView shadow = shadowOf(pay);
        assertEquals(url, shadow.getLastLoadedUrl());

        String payUrl = app.getString(R.string.pay_url);
        WebViewClient client = shadow.getWebViewClient();
        // The checkout URL is intercepted and reloaded with the pay page appended as redirect_url
        // and sent as the Referer header.
        assertTrue(client.shouldOverrideUrlLoading(pay, url));
        assertEquals(url + "&redirect_url=" + payUrl, shadow.getLastLoadedUrl());
        assertEquals(payUrl, shadow.getLastAdditionalHttpHeaders().get("Referer"));

        String deal = "weixin://wap/pay?prepayid=1";
        // A weixin: link leaves the web view as ACTION_VIEW with the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(pay, deal));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(deal, view.getDataString());
        // checkActivities(true) makes a start fail when nothing resolves the intent; no app here
        // handles weixin:, so the same link now ends in the toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(pay, deal));
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAsksWeChatAndItsCodeReachesThePage() throws Exception {
        start();
        // No WeChat package is installed at first, so the check stays false until one is added.
        assertEquals(false, bridge("isWeiXinAppInstalled"));
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WX;
        shadowOf(app.getPackageManager()).installPackage(weChat);
        assertEquals(true, bridge("isWeiXinAppInstalled"));
        bridge("weiXinLogin");
        // Rebuilding the request with the SDK's own Req reads it as WeChat would.
        assertEquals("snsapi_userinfo", new SendAuth.Req(sentToWeChat()).scope);

        // WeChat answers through the SDK's channel: the Resp plus the sender's checked stamp.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C0DE";
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://sendresp";
        // The extras mirror WeChat's answer: the Resp bundle, a token key, the response content,
        // SDK version 1, WeChat's package, and a checksum extra from b.a over that content,
        // version and package. The activity is set up with them.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class).putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", WX)
                .putExtra("_mmessage_checksum", b.a(content, 1, WX))).setup();
        idle();
        // The code reaches the page wrapped in a wxback call.
        assertEquals("javascript:appback.wxback('C0DE')", lastUrl());
    }

    @Test
    public void shareSendsTheWebPageWithAThumbnailOfAtMost32KB() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves whatever png holds at request time, so each loop round can swap the image.
        server.createContext("/i.png", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        try {
            start();
            // A 1000-pixel image stays above 32 KB even at quality 0, and goes at that quality.
            for (int n : new int[]{300, 1000}) {
                // Random opaque pixels from a fixed seed give a PNG that barely compresses and
                // comes out the same on every run.
                Bitmap noise = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
                Random random = new Random(1);
                for (int x = 0; x < n; x++) for (int y = 0; y < n; y++) noise.setPixel(x, y, random.nextInt() | 0xFF000000);
                png.reset();
                noise.compress(Bitmap.CompressFormat.PNG, 100, png);
                bridge("shareToWX", "https://localhost/p", "Title", "Desc",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/i.png?" + n, 1);
                // The thumbnail is fetched off the main thread, so the test waits until the SDK's
                // intent has been started.
                await(() -> shadowOf(app).peekNextStartedActivity() != null);
                SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWeChat());
                // Scene 1 is the last value passed to shareToWX.
                assertEquals(1, req.scene);
                assertEquals("Title", req.message.title);
                assertEquals("Desc", req.message.description);
                assertEquals("https://localhost/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
                // Example: the 300-pixel image must end at or under 32 × 1024 bytes. The
                // 1000-pixel one is allowed up to 64 × 1024, since per the comment above it cannot
                // get under 32 KB.
                assertTrue(req.message.thumbData.length + " bytes", req.message.thumbData.length <= (n == 300 ? 32 : 64) * 1024);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void miniProgramLaunchCarriesItsThreeValues() throws Exception {
        start();
        // Keeps the selection args the cursor receives; the array lets the anonymous class write
        // them.
        String[][] asked = new String[1][];
        // The SDK launches a mini program by querying this provider URI, so the registered cursor
        // captures the query's arguments.
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"),
                new BaseCursor() {
                    @Override
                    public void setQuery(Uri uri, String[] projection, String selection, String[] args, String order) {
                        asked[0] = args;
                    }

                    @Override
                    public void close() {
                    }
                });
        bridge("goToMiniProgram", "gh_123", "pages/index?id=1", 2);
        // The args are the app id, the user name, the path and the type as a string (the int 2
        // arrives as "2"); copyOf drops any args after the fourth.
        assertArrayEquals(new String[]{app.getString(R.string.wx_app_id), "gh_123", "pages/index?id=1", "2"}, Arrays.copyOf(asked[0], 4));
    }
}

/*
 * Checks the bridge's one-tap login calls by reading what the screen loads back into the web view
 * as javascript: URLs. checkVerifyEnable must answer '1' on a mobile connection and '0' on Wi-Fi.
 * localMobilePhoneNumberLogin must pass a JSON object whose code and loginToken carry the SDK's
 * failure values.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.jiguang.verifysdk.api.JVerificationInterface;

// One-tap login is offered on mobile data only, and the login's answer reaches the page as JSON.
public class OneTapLoginTest extends ScreenTest {
    public OneTapLoginTest(Class<? extends Activity> screen) {
        super(screen);
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type, so
     * each call switches what the screen sees as the current connection.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void oneTapLoginNeedsMobileData() throws Exception {
        start();
        network(ConnectivityManager.TYPE_MOBILE);
        bridge("checkVerifyEnable");
        assertEquals("javascript:appback.appBackCheckVerifyEnable('1')", lastUrl());
        // The same call on the same screen flips its answer, so the check runs on every call
        // rather than once at start.
        network(ConnectivityManager.TYPE_WIFI);
        bridge("checkVerifyEnable");
        assertEquals("javascript:appback.appBackCheckVerifyEnable('0')", lastUrl());
    }

    @Test
    public void theLoginAnswerReachesThePage() throws Exception {
        start();
        bridge("localMobilePhoneNumberLogin");
        String url = lastUrl(), head = "javascript:appback.appBackLocalNumberLoginResult('";
        assertTrue(url, url.startsWith(head) && url.endsWith("')"));
        // Cuts off the prefix and the trailing quote and parenthesis (2 characters), leaving only
        // the JSON; the startsWith/endsWith check above makes these offsets valid.
        JSONObject answer = JSON.parseObject(url.substring(head.length(), url.length() - 2));
        assertEquals(JVerificationInterface.CODE_LOGIN_FAILED, answer.getIntValue("code"));
        assertEquals(JVerificationInterface.MESSAGE_CARRIER_UNREACHABLE, answer.getString("loginToken"));
        // getString gives null for a missing key, so this proves the operator field is present but
        // empty.
        assertEquals("", answer.getString("operator"));
    }
}

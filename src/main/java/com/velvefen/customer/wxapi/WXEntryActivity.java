/*
 * Receives WeChat's results through the SDK and finishes at once without showing anything.
 * onCreate and onNewIntent both hand the intent to handleIntent, which calls back onReq or onResp.
 * onResp forwards only a successful login's code: to the X5 screen when its WebView exists,
 * otherwise to the other screen.
 */
package com.velvefen.customer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;

// WeChat answers here: a login's code goes on to the main screen that is running.
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxApiHelper.api(this).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent now being handled.
        setIntent(intent);
        WxApiHelper.api(this).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Cancelled or failed logins and other response types are dropped with no reply to either
        // screen.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String code = ((SendAuth.Resp) resp).code;
            if (MainX5Activity.mainWebView != null) {
                MainX5Activity.notifyWxBack(code);
            } else if (MainNoX5Activity.mainWebView != null) {
                MainNoX5Activity.sendWxBackResult(code);
            }
        }
    }
}

/*
 * Wraps the WeChat API object for login. api builds it from the application context and the app id
 * read from resources. login registers the app and sends an auth request with userinfo scope and
 * state login; the answer arrives at WXEntryActivity.
 */
package com.velvefen.customer.wxapi;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

// WeChat login: sends the auth request; WXEntryActivity takes WeChat's answer.
public class WxApiHelper {
    /**
     * Read when the class loads, so MyApplication must already be created by then.
     */
    public static final String APP_ID = MyApplication.getInstance().getString(R.string.wx_app_id);

    private final IWXAPI api;

    public WxApiHelper(Activity activity) {
        api = api(activity);
    }

    static IWXAPI api(Context context) {
        return WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, false);
    }

    public void login() {
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        api.sendReq(req);
    }

    public boolean isWxAppInstalled() {
        return api.isWXAppInstalled();
    }
}

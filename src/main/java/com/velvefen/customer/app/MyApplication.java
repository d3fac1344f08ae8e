/*
 * Sets up the app-wide singleton, the LitePal database and the X5 web core when the process
 * starts. x5Ready starts false and is set only from the X5 callback, which may arrive after the
 * first screen has already chosen.
 */
package com.velvefen.customer.app;

import android.app.Application;

import com.tencent.smtt.sdk.QbSdk;

import org.litepal.LitePal;

public class MyApplication extends Application {
    private static MyApplication instance;
    // Whether Tencent's X5 core is ready: StartActivity opens the X5 main screen only then.
    private volatile boolean x5Ready = false;

    public static MyApplication getInstance() {
        return instance;
    }

    public boolean isX5Ready() {
        return x5Ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: PrefsUtil, AppUtil and WxApiHelper reach the context through
        // getInstance() and would get null before this.
        instance = this;
        LitePal.initialize(this);
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean ready) {
                x5Ready = ready;
            }
        });
    }
}

// Stand-in for the okhttputils HTTP helper (com.zhy:okhttputils, not served by any registry): only the members this app calls.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.GetBuilder;

import okhttp3.OkHttpClient;

/** Entry point: {@code OkHttpUtils.get().url(u).build().execute(callback)}. */
public final class OkHttpUtils {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils() {
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** The one client all requests share. */
    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    /** Runs the task on the main thread. */
    public static void runOnMain(Runnable task) {
        mainHandler.post(task);
    }
}

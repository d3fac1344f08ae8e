// Stand-in for the okhttputils HTTP helper (com.zhy:okhttputils, not served by any registry): only the members this app calls.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** A built GET request, run with {@link #execute(Callback)}. */
public class RequestCall {

    /**
     * Every callback receives id 0, whereas the library passes the id set on the request builder.
     * This stub's GetBuilder cannot set an id.
     */
    private static final int ID = 0;

    private final String url;

    public RequestCall(String url) {
        this.url = url;
    }

    /**
     * Enqueues the request on the shared client. The body is turned into the result on the worker thread;
     * onResponse or onError then runs on the main thread. A non-2xx status is an error.
     */
    public <T> void execute(final Callback<T> callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (RuntimeException e) {
            // Bad or missing URL.
            OkHttpUtils.runOnMain(() -> callback.onError(null, e, ID));
            return;
        }
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OkHttpUtils.runOnMain(() -> callback.onError(call, e, ID));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code() + " for " + url);
                    }
                    T result = callback.parseNetworkResponse(r, ID);
                    OkHttpUtils.runOnMain(() -> callback.onResponse(result, ID));
                } catch (Exception e) {
                    OkHttpUtils.runOnMain(() -> callback.onError(call, e, ID));
                }
            }
        });
    }
}

// Stand-in for the okhttputils HTTP helper (com.zhy:okhttputils, not served by any registry): only the members this app calls.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/** Receives the outcome of a request; both onResponse and onError run on the main thread. */
public abstract class Callback<T> {

    /** Turns a successful response into the result; runs on the worker thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}

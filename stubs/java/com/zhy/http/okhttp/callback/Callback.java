// Stand-in for the okhttputils HTTP helper: what a request hands its answer to.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    // Runs off the main thread: turns the answer into T.
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    // Runs on the main thread; response is null when no answer came.
    public abstract void onError(Call call, Exception e, Response response, int id);

    // Runs on the main thread.
    public abstract void onResponse(T response, int id);
}

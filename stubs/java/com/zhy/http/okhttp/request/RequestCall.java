// Stand-in for the okhttputils HTTP helper: runs a built request off the main thread and hands
// the parsed answer, or the failure, to the callback on the main thread. A non-2xx answer is a
// failure; its body is read here so that the callback can show it.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestCall {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;
    private OkHttpClient client = CLIENT;

    public RequestCall(Request request) {
        this.request = request;
    }

    public RequestCall connTimeOut(long ms) {
        client = client.newBuilder().connectTimeout(ms, TimeUnit.MILLISECONDS).build();
        return this;
    }

    public <T> void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                main.post(() -> callback.onError(call, e, null, 0));
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        ResponseBody body = response.body();
                        final Response read = response.newBuilder()
                                .body(ResponseBody.create(body.contentType(), body.bytes())).build();
                        main.post(() -> callback.onError(call,
                                new IOException("request failed, response's code is : " + read.code()), read, 0));
                        return;
                    }
                    final T result = callback.parseNetworkResponse(response, 0);
                    main.post(() -> callback.onResponse(result, 0));
                } catch (final Exception e) {
                    main.post(() -> callback.onError(call, e, null, 0));
                } finally {
                    response.close();
                }
            }
        });
    }
}

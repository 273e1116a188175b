/*
 * Turns a failed request into a message for the user. A received response takes precedence over
 * the exception, then a timeout and a connection failure each get their own text, and anything
 * else gets a generic one.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.net;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Response;

/**
 * 把请求失败转换为给用户看的提示
 */
public class ErrorHandler {

    public static String getErrorMsg(Exception e, Response response) {
        if (response != null) {
            String body = "";
            try {
                // Reading the body consumes it; if the read fails, body stays empty and the
                // message takes the try-again-later form.
                body = response.body().string();
            } catch (Exception ignored) {
            }
            return "服务器异常（" + response.code() + "）" + (body.isEmpty() ? "，请稍后再试" : "：" + body);
        }
        if (e instanceof SocketTimeoutException) {
            return "网络连接超时，请稍后再试";
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return "网络连接失败，请检查网络状态";
        }
        return "服务器异常，请稍后再试";
    }
}

/*
 * Checks each branch of ErrorHandler.getErrorMsg: a response with a body and one without, then a
 * timeout, both connection failures, and an unrelated exception with no response.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.net;

import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;

public class ErrorHandlerTest {

    /**
     * Builds an in-memory response with the given code and body; the request URL is there only
     * because the builder requires one.
     */
    private static Response response(int code, String body) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("").body(ResponseBody.create(null, body)).build();
    }

    @Test
    public void messages() {
        IOException failed = new IOException("request failed");
        assertEquals("服务器异常（500）：数据库不可用", ErrorHandler.getErrorMsg(failed, response(500, "数据库不可用")));
        // An empty body switches the message to the generic ending, while the status code still
        // shows.
        assertEquals("服务器异常（502），请稍后再试", ErrorHandler.getErrorMsg(failed, response(502, "")));
        assertEquals("网络连接超时，请稍后再试", ErrorHandler.getErrorMsg(new SocketTimeoutException(), null));
        assertEquals("网络连接失败，请检查网络状态", ErrorHandler.getErrorMsg(new ConnectException(), null));
        assertEquals("网络连接失败，请检查网络状态", ErrorHandler.getErrorMsg(new UnknownHostException(), null));
        // Any other exception type falls through to the generic message.
        assertEquals("服务器异常，请稍后再试", ErrorHandler.getErrorMsg(new IllegalStateException(), null));
    }
}

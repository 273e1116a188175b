/*
 * Builds the backend's HTTP requests with the okhttp-utils builders, one method per endpoint, each
 * returning an unsent builder for the caller to finish and execute. Every builder passes through
 * headers, which joins a base URL with a path and attaches seven headers taken from Constant at
 * the moment the builder is made. The version check goes to UPDATE_URL, and every other endpoint
 * goes to BASE_URL.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.net;

import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

import java.io.File;

/**
 * 后台接口
 * 每个请求都带上当前配置、登录凭证、业务类型和编码、设备码和地址
 */
public class Api {

    private static Api instance;

    /**
     * Creates the single instance on the first call; Api keeps no state besides this field, so any
     * instance behaves the same.
     */
    public static Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /**
     * Generic over the builder type, so the concrete GetBuilder, PostStringBuilder or
     * PostFormBuilder comes back for further chaining. The header values are read from Constant
     * now, so changing a setting later leaves an already built request unchanged.
     */
    private <T extends OkHttpRequestBuilder<T>> T headers(T builder, String baseUrl, String path) {
        return builder.url(baseUrl + path)
                .addHeader("routerKey", Constant.ROUTER_KEY)
                .addHeader("bundleName", Constant.BUNDLE_NAME)
                .addHeader("token", Constant.TOKEN)
                .addHeader("ywType", Constant.YW_TYPE)
                .addHeader("ywCode", Constant.YW_CODE)
                .addHeader("deviceCode", Constant.DEVICE_CODE)
                .addHeader("address", Constant.CURRENT_ADDRESS);
    }

    // 版本信息
    public GetBuilder getVersion2Builder() {
        return headers(new GetBuilder(), Constant.UPDATE_URL, "/app/version");
    }

    // 登录（活体检测数据）
    public PostStringBuilder login2Builder() {
        return headers(new PostStringBuilder(), Constant.BASE_URL, "/login");
    }

    // 人像采集
    public PostStringBuilder collectionBuilder() {
        return headers(new PostStringBuilder(), Constant.BASE_URL, "/collection");
    }

    // 个人基本信息
    public GetBuilder userInfoBuilder(String idCard) {
        return headers(new GetBuilder(), Constant.BASE_URL, "/user/info").addParams("idcard", idCard);
    }

    // 个人认证状态
    public GetBuilder userStatusBuilder(String idCard) {
        return headers(new GetBuilder(), Constant.BASE_URL, "/user/status").addParams("idcard", idCard);
    }

    // 本人认证（使用登录时的活体检测数据）
    public GetBuilder recognitionSelfBuilder() {
        return headers(new GetBuilder(), Constant.BASE_URL, "/recognition/self");
    }

    // 亲友认证（活体检测数据）
    public PostStringBuilder recognition2Builder() {
        return headers(new PostStringBuilder(), Constant.BASE_URL, "/recognition/relatives");
    }

    // 认证凭证 PDF
    public GetBuilder downloadPDFBuilder(String verifyId) {
        return headers(new GetBuilder(), Constant.BASE_URL, "/pdf").addParams("verifyId", verifyId);
    }

    // 身份证识别（上传身份证图片）
    public PostFormBuilder idCardAnalysisBuilder(String filePath) {
        File file = new File(filePath);
        // The form part is named file and carries the local file's own name, so /sdcard/a/card.jpg
        // is sent as card.jpg.
        return headers(new PostFormBuilder(), Constant.BASE_URL, "/idcard/analysis").addFile("file", file.getName(), file);
    }
}

/*
 * Holds the app's global settings as mutable static strings that any code can overwrite at run
 * time; the request builders in Api read them each time a builder is made. BASE_URL and UPDATE_URL
 * start at a loopback address and the rest start empty, while DIR_NAME is computed once, when the
 * class loads.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant;

import android.os.Environment;

import com.orhanobut.logger.Logger;

/**
 * 全局配置
 * 默认指向本机的后台（stubs/backend），设置页和已保存的设置会修改这些值
 */
public class Constant {

    // 路由标识
    public static String ROUTER_KEY = "";
    // 服务器地址
    public static String BASE_URL = "http://127.0.0.1:8081/cloudserver";
    // 应用标识
    public static String BUNDLE_NAME = "";
    // 版本更新地址
    public static String UPDATE_URL = "http://127.0.0.1:8081/cloudserver";
    // 设备码
    public static String DEVICE_CODE = "";
    // 当前地址（已 URL 编码）
    public static String CURRENT_ADDRESS = "";
    // 登录凭证
    public static String TOKEN = "";
    // 业务类型
    public static String YW_TYPE = "";
    // 业务编码
    public static String YW_CODE = "";
    // 本地文件目录
    public static String DIR_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AlteLio";

    /**
     * 输出当前的全部配置
     */
    public static void settingWatcher() {
        // Logs at info level, in one multi-line message, every setting except TOKEN and DIR_NAME.
        Logger.i("当前配置：\nROUTER_KEY = " + ROUTER_KEY +
                "\nBASE_URL = " + BASE_URL +
                "\nBUNDLE_NAME = " + BUNDLE_NAME +
                "\nUPDATE_URL = " + UPDATE_URL +
                "\nDEVICE_CODE = " + DEVICE_CODE +
                "\nCURRENT_ADDRESS = " + CURRENT_ADDRESS +
                "\nYW_TYPE = " + YW_TYPE +
                "\nYW_CODE = " + YW_CODE);
    }
}

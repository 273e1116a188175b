/*
 * Thin wrapper over one private SharedPreferences file; getString returns null for an absent key.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 缓存工具，一个实例对应一个命名的缓存文件
 */
public class SPUtils {

    private SharedPreferences sp;

    public SPUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return sp.getString(key, null);
    }

    public void putString(String key, String value) {
        // apply writes asynchronously, so later reads see the value at once, but it may not be on
        // disk yet.
        sp.edit().putString(key, value).apply();
    }

    // 没有缓存时返回 -1
    public int getInt(String key) {
        return sp.getInt(key, -1);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}

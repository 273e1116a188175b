/*
 * Each activity is added to ActivityManagerUtils in onCreate, after the framework call, and
 * removed in onDestroy. Subclasses that override these methods must call super to stay in that
 * registry.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.ActivityManagerUtils;

/**
 * 所有界面的基类
 * 提供 mContext，并把每个界面登记到 ActivityManagerUtils，以便退出时统一关闭
 */
public class BaseActivity extends Activity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ActivityManagerUtils.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManagerUtils.getInstance().delActivity(this);
    }
}

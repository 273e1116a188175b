/*
 * Final screen after a successful collection. Its back button closes every activity tracked by
 * ActivityManagerUtils and then starts NewLoginActivity.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.ocr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.ActivityManagerUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;
import com.orhanobut.logger.Logger;

/**
 * 功能 采集完成界面
 * 类名 NewCollectionActivity
 */
public class NewCollectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_new);
        findViewById(R.id.collection_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("返回登录页...");
                //关闭所有Activity
                ActivityManagerUtils.getInstance().finishAllActivity();
                //跳转登录页
                Intent intent = new Intent(mContext, NewLoginActivity.class);
                startActivity(intent);
                // finish() also ends this screen directly, whatever the manager call closed.
                finish();
            }
        });
    }
}

/*
 * Shows an error message passed in the "errorMsg" extra and offers two ways out. Back simply
 * finishes this page and returns to whichever screen opened it. Exit finishes every activity
 * tracked by ActivityManagerUtils and then starts NewLoginActivity as a fresh starting point.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.ActivityManagerUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.orhanobut.logger.Logger;

public class NewErrorActivity extends BaseActivity {
    private TextView textViewMsg;
    private Button buttonBack;
    private Button buttonExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_new);

        initView();
        initData();
        initEvent();
    }

    private void initView() {
        textViewMsg = (TextView) findViewById(R.id.error_main_textview_msg);
        buttonBack = (Button) findViewById(R.id.error_main_button_back);
        buttonExit = (Button) findViewById(R.id.error_main_button_exit);
    }

    private void initData() {
        // Nothing checks the extra; whatever string the caller put in is shown and logged
        // unchanged.
        String errorMsg = getIntent().getStringExtra("errorMsg");
        textViewMsg.setText(errorMsg);
        Logger.e("进入错误页，错误信息：" + errorMsg);
    }

    private void initEvent() {
        //回到登录页
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭所有页面
                ActivityManagerUtils.getInstance().finishAllActivity();
                Intent intent = new Intent(mContext, NewLoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        //返回上一页
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this page closes; the screen underneath, such as the business choice page,
                // becomes visible again.
                finish();
            }
        });
    }
}

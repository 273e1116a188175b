/*
 * Shows the person handed over by the launching screen, with the ID number split into
 * space-separated groups, and runs self-verification. The main button first asks the server
 * whether this ID is already verified. Only a non-"true" answer leads to the verification request.
 * That request's JSON result either stores the verify ID in shared preferences and opens the
 * result screen, or routes to an error screen. The progress dialog shown before the first request
 * is cancelled by each of these outcomes, and the back key needs two presses within two seconds to
 * end the process.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.ResponseDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.Api;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.ErrorHandler;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.CommonUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.SPUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view.CustomProgressDialog;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

/**
 *
 * 认证主界面
 */
public class NewRecognitionActivity extends BaseActivity {
    // UI 组件
    private TextView textViewName;
    private TextView textViewIdCard;
    private Button buttonRecognition;
    private Button buttonOthersRecognition;

    // 上下文属性
    private String mIdCard;
    private String mName;

    // 窗口属性
    private Dialog mProgressDialog;

    // 本地配置存储
    private SPUtils spUtils;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
     * the first press always shows the toast, since now minus 0 exceeds 2000.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData, because initData writes into the text views found
        // there.
        setContentView(R.layout.activity_recognition_new);
        initView();
        initData();
        initEvent();
    }

    /**
     * Dismisses the dialog created in initView when the screen is torn down, whatever state the
     * requests left it in.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭窗口
        mProgressDialog.dismiss();
    }

    private void initView() {
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext);
        textViewName = (TextView) findViewById(R.id.recognition_main_textview_name);
        textViewIdCard = (TextView) findViewById(R.id.recognition_main_textview_idcard);
        buttonRecognition = (Button) findViewById(R.id.recognition_main_button_recognition);
        buttonOthersRecognition = (Button) findViewById(R.id.recognition_main_button_othersrecognition);
    }

    private void initData() {
        // 获取上下文数据
        Intent intent = getIntent();
        // The launching screen must supply both extras; mIdCard is dereferenced for its length
        // below.
        mIdCard = intent.getStringExtra("idcard");
        mName = intent.getStringExtra("name");
        Logger.i("当前个人基本信息：" + mIdCard + "/" + mName);

        // 从后往前插入空格，分组显示身份证号
        textViewName.setText(mName);
        // Spaces are inserted from the highest index down so earlier indices still point at the
        // original characters; 18 characters become groups of 6, 4, 4, 4 and 15 characters become
        // 6, 6, 3, while any other length leaves the ID view untouched.
        if (mIdCard.length() == 18) {
            StringBuilder sb = new StringBuilder(mIdCard);
            sb.insert(14, " ");
            sb.insert(10, " ");
            sb.insert(6, " ");
            textViewIdCard.setText(sb.toString());
        } else if (mIdCard.length() == 15){
            StringBuilder sb = new StringBuilder(mIdCard);
            sb.insert(12, " ");
            sb.insert(6, " ");
            textViewIdCard.setText(sb.toString());
        }
    }

    private void initEvent() {
        // 本人认证 && 他人认证
        buttonRecognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Self-verification always starts with the status check; the actual verification
                // request is only sent from its callback.
                getUserStatus();
            }
        });
        buttonOthersRecognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, NewOthersRecognitionFirstActivity.class);
                startActivity(intent);
                // This screen is finished so that back from the relatives' screen does not return
                // to it.
                finish();
            }
        });
    }

    // 获取登录用户的认证状态
    private void getUserStatus() {
        // 显示窗口
        mProgressDialog.show();
        // 请求服务端相应的状态
        Api.getInstance().userStatusBuilder(mIdCard).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, Response response, int id) {
                // Network or HTTP failures are turned into a message by ErrorHandler and shown on
                // the plain error screen, which also cancels the dialog.
                Logger.e("获取个人状态失败：" + e.getMessage());
                String errorMsg = ErrorHandler.getErrorMsg(e, response);
                showErrorView(errorMsg);
            }

            @Override
            public void onResponse(String response, int id) {
                // parseBoolean is true only for "true" in any case; any other body, including an
                // empty one, is treated as not yet verified and proceeds to verification.
                if (Boolean.parseBoolean(response)) {
                    // 已经认证，不能重复认证
                    Logger.e("获取个人状态失败：已完成认证");
                    // The already-verified case uses the error screen variant that also receives
                    // the ID number.
                    showErrorWithPDFView("已完成认证，无需重复认证");
                } else {
                    // 成功获取服务器响应（该用户处于可认证状态）
                    Logger.i("获取个人状态成功：" + response);
                    // 认证
                    recognition();
                }
            }
        });
    }

    // 认证
    private void recognition() {
        // The progress dialog shown in getUserStatus stays up through this request, which gets its
        // own 25-second connection timeout and, unlike the status call, is built without the ID.
        Api.getInstance().recognitionSelfBuilder().build().connTimeOut(25 * 1000).execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, Response response, int id) {
                Logger.e("认证失败：" + e.getMessage());
                String errorMsg = ErrorHandler.getErrorMsg(e, response);
                showErrorView(errorMsg);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // 认证结果在返回值中
                    Gson gson = new Gson();
                    // An empty body makes fromJson return null and a missing result field leaves
                    // result null; either way the following dereference throws and the catch below
                    // shows the generic error.
                    ResponseDTO responseDTO = gson.fromJson(response, ResponseDTO.class);
                    String result = responseDTO.getResult();
                    String verifyId = responseDTO.getVerifyId();
                    // Only the exact string "1" counts as success; any other value shows the
                    // generic server error.
                    if (result.equals("1")) {
                        // 成功
                        mProgressDialog.cancel();
                        Logger.i("认证成功：" + "RESULT = " + result + " " + "VERIFYID = " + verifyId);
                        // 认证凭证暂时保存
                        if (spUtils == null) {
                            // Preferences are opened lazily on the first success; the verify ID is
                            // then kept under the key mIdCard followed by "VerifyId", so each ID
                            // number has its own entry.
                            spUtils = new SPUtils(mContext, "setting");
                        }
                        // 保存认证凭证
                        spUtils.putString(mIdCard + "VerifyId", verifyId);
                        // The result screen receives the verify ID and name; this screen is not
                        // finished and stays beneath it.
                        Intent intent = new Intent(mContext, NewResultActivity.class);
                        intent.putExtra("verifyId", verifyId);
                        intent.putExtra("name", mName);
                        startActivity(intent);
                    } else {
                        Logger.e("认证失败：" + "RESULT = " + result + " " + "VERIFYID = " + verifyId);
                        showErrorView("服务器异常，请稍后再试");
                    }
                } catch (Exception e) {
                    // GSON 解析异常
                    Logger.e("认证失败：" + "GSON 解析错误");
                    showErrorView("服务器异常，请稍后再试");
                }
            }
        });
    }

    // 显示错误界面(不生成 PFD)
    private void showErrorView(String errorMsg) {
        // 显示错误界面
        mProgressDialog.cancel();
        // The error screen opens on top of this one, so returning from it lands back here for
        // another attempt.
        Intent intent = new Intent(mContext, NewErrorActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);
    }

    // 显示错误界面(生成 PFD)
    private void showErrorWithPDFView(String errorMsg) {
        // 显示错误界面
        mProgressDialog.cancel();
        // Passes the ID number as "idCard" in addition to the message, which the plain variant
        // does not.
        Intent intent = new Intent(mContext, NewErrorWithPFDActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        intent.putExtra("idCard", mIdCard);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // For example, with exitTime 0 a press at 10000 ms shows the toast and records 10000; a
        // second press at 11500 ms is 1500 apart, at most 2000, so the screen finishes and the
        // process exits, while a press at 12500 ms would show the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                CommonUtils.toast(mContext, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            consumed = true;
        } else {
            // Keys other than a back key-down are left to the default handling.
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }
}

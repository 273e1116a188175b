/*
 * Screen shown after a successful verification: it greets the person by name and offers three
 * actions. One starts a new verification at the login screen, one clears the tracked activity
 * stack before reopening login, and one views the PDF certificate. The PDF action looks for the
 * file named after the verify ID under DIR_NAME/PDF and opens it if present. Otherwise it
 * downloads the bytes through the byte-array callback, writes them to that same path and opens the
 * saved file, so later taps reuse the local copy. Download failures and exceptions while saving go
 * to the shared error screen.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.Api;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.ErrorHandler;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.ActivityManagerUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.CommonUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view.CustomProgressDialog;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 *
 * 认证结果主界面
 */
public class NewResultActivity extends BaseActivity {
    /**
     * Callback whose parsed result is the whole response body as bytes, so onResponse receives the
     * raw PDF content.
     */
    public abstract class byteArrayCallback extends Callback<byte[]> {
        @Override
        public byte[] parseNetworkResponse(Response response, int id) throws IOException {
            // bytes() reads the entire body into memory at once.
            return response.body().bytes();
        }
    }

    // UI 组件
    private TextView textViewMsg;
    private Button buttonOthersRecognition;
    private Button buttonExit;
    private Button buttonPDF;

    // 窗口属性
    private Dialog mProgressDialog;

    // 属性
    private String mName;
    private String mVerifyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_new);
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        // 他人认证
        buttonOthersRecognition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this screen is finished; any other screens still on the stack remain,
                // unlike the exit button.
                Intent intent = new Intent(mContext, NewLoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // 退出
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every activity tracked by the manager is finished before a fresh login screen is
                // started.
                ActivityManagerUtils.getInstance().finishAllActivity();

                Intent intent = new Intent(mContext, NewLoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // 查看 PDF
        buttonPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1. 先判断 PDF 是否存在
                File file = new File(Constant.DIR_NAME + "/PDF/", mVerifyId + ".pdf");
                // The path checked here is the same one the download writes to, so the second tap
                // for the same verify ID opens the stored file without a request.
                if (file.exists()) {
                    // PDF 存在
                    Logger.i("PDF 已存在，即将打开...");
                    CommonUtils.openPDFReader(mContext, file);
                } else {
                    // PDF 不存在
                    Logger.i("PDF 不存在，即将下载...");
                    // 2. 开始下载，显示 ProgressDialog
                    mProgressDialog.show();
                    // 3. 下载并且保存
                    Api.getInstance().downloadPDFBuilder(mVerifyId).build().execute(new byteArrayCallback() {
                        @Override
                        public void onError(Call call, Exception e, Response response, int id) {
                            Logger.e("下载 PDF 失败：" + e.getMessage());
                            String errorMsg = ErrorHandler.getErrorMsg(e, response);
                            showErrorView(errorMsg);
                        }

                        @Override
                        public void onResponse(byte[] response, int id) {
                            try {
                                Logger.i("下载 PDF 成功，即将保存...");
                                // 保存 PDF
                                File dFile = CommonUtils.byteArray2file(response, Constant.DIR_NAME + "/PDF/", mVerifyId + ".pdf");
                                // If the write returns a file that does not exist, only a log
                                // entry is made: the dialog is still cancelled below and the user
                                // stays on this screen.
                                if (dFile.exists()) {
                                    Logger.e("保存 PDF 成功：即将打开...");
                                    // 打开该 PDF
                                    CommonUtils.openPDFReader(mContext, dFile);
                                } else {
                                    Logger.e("保存 PDF 失败：请重试");
                                }
                                // 关闭窗口
                                mProgressDialog.cancel();
                            } catch (Exception e) {
                                // Exceptions while saving or opening skip the cancel above;
                                // showErrorView cancels the dialog instead.
                                Logger.e("保存 PDF 失败：" + e.getMessage());
                                showErrorView("保存 PDF 失败，请重试");
                            }
                        }
                    });
                }
            }
        });
    }

    private void initData() {
        // 获取上下文属性
        mName = getIntent().getStringExtra("name");
        mVerifyId = getIntent().getStringExtra("verifyId");
        // The greeting uses the name extra through string concatenation, so a missing extra shows
        // the literal text "null".
        textViewMsg.setText("\t\t" + mName + "，恭喜您!\n" + "您已完成本次资格认证");
    }

    private void initView() {
        // Runs before initData and initEvent, which use the views and dialog found here.
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext);
        textViewMsg = (TextView) findViewById(R.id.result_main_textview_msg);
        buttonOthersRecognition = (Button) findViewById(R.id.result_main_button_othersrecognition);
        buttonExit = (Button) findViewById(R.id.result_main_button_exit);
        buttonPDF = (Button) findViewById(R.id.result_main_button_pdf);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog created in initView when this screen is destroyed.
        super.onDestroy();
        // 关闭窗口
        mProgressDialog.dismiss();
    }

    // 显示错误界面(不生成 PFD)
    private void showErrorView(String errorMsg) {
        // 显示错误界面
        mProgressDialog.cancel();
        // Cancels the progress dialog and opens the error screen above this one, which stays on
        // the stack.
        Intent intent = new Intent(mContext, NewErrorActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);
    }
}

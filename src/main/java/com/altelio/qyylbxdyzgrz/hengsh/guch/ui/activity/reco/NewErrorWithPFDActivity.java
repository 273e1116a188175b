/*
 * Error page that, besides Back and Exit, lets the user open the certificate PDF for the ID number
 * in the "idCard" extra. The PDF button looks up a verify id stored in the "setting" preferences
 * under the key idCard + "VerifyId". It then either opens a file already saved under
 * Constant.DIR_NAME/PDF/, or downloads it with byteArrayCallback, saves it there and opens it. A
 * saved file works as a local cache, so later presses with the same verify id skip the network.
 * Failures go to NewErrorActivity, and unlike the plain error page, this page then finishes.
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
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.SPUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view.CustomProgressDialog;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class NewErrorWithPFDActivity extends BaseActivity {
    private TextView textViewMsg;
    private Button buttonBack;
    private Button buttonExit;
    private Button buttonPDF;
    /**
     * Set on each PDF button press and read again inside the download callback to name the saved
     * file.
     */
    private String mVerifyId;
    /**
     * Created lazily on the first PDF button press.
     */
    private SPUtils spUtils;//SharedPreferences 缓存工具
    private Dialog mProgressDialog;//加载圆圈（加载框）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_with_pdf_new);

        initView();
        initData();
        initEvent();
    }

    private void initView() {
        // The dialog must exist before initEvent attaches listeners that show and cancel it, and
        // before onDestroy dismisses it.
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext);
        textViewMsg = (TextView) findViewById(R.id.error_main_textview_msg);
        buttonBack = (Button) findViewById(R.id.error_main_button_back);
        buttonExit = (Button) findViewById(R.id.error_main_button_exit);
        buttonPDF = (Button) findViewById(R.id.error_main_button_pdf);
    }

    private void initData() {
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
                finish();
            }
        });

        //下载并打开认证凭证 PDF
        buttonPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key here is "idCard" with a capital C. Its value also forms the preferences
                // key below.
                String idCard = getIntent().getStringExtra("idCard");
                // Example: an extra of "A1" gives the preferences key "A1VerifyId".
                String idCardVerifyId = idCard + "VerifyId";
                if (spUtils == null) {
                    spUtils = new SPUtils(mContext, "setting");
                }
                mVerifyId = spUtils.getString(idCardVerifyId);
                Logger.i("idCardVerifyId = " + idCardVerifyId +
                        "\nmVerifyId = " + mVerifyId);
                // A missing or empty verify id leaves nothing to request, so the user goes
                // straight to the error page.
                if (mVerifyId != null && !mVerifyId.isEmpty()) {
                    // The file name depends only on the verify id, so an existing file is reused
                    // without checking its contents or age.
                    File file = new File(Constant.DIR_NAME + "/PDF/", mVerifyId + ".pdf");
                    if (file.exists()) {
                        Logger.i("PDF 已存在，即将打开...");
                        //进入 pdf 阅读器
                        CommonUtils.openPDFReader(mContext, file);
                    } else {
                        Logger.i("PDF 不存在，即将下载...");
                        //加载中...
                        mProgressDialog.show();
                        Api.getInstance().downloadPDFBuilder(mVerifyId)
                                .build()
                                .execute(new NewErrorWithPFDActivity.byteArrayCallback() {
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
                                            //保存PDF
                                            File dFile = CommonUtils.byteArray2file(response, Constant.DIR_NAME + "/PDF/", mVerifyId + ".pdf");
                                            if (dFile.exists()) {
                                                Logger.e("保存 PDF 成功：即将打开...");
                                                //进入 pdf 阅读器
                                                CommonUtils.openPDFReader(mContext, dFile);
                                            } else {
                                                // When the file is not there after saving, the user
                                                // only sees the dialog go away and stays on this
                                                // page.
                                                Logger.e("保存 PDF 失败：请重试");
                                            }
                                            //取消加载中...
                                            mProgressDialog.cancel();
                                        } catch (Exception e) {
                                            // Any exception while saving or opening the reader
                                            // leads to the error page, which also finishes this
                                            // one.
                                            Logger.e("保存 PDF 失败：" + e.getMessage());
                                            showErrorView("保存 PDF 失败，请重试");
                                        }
                                    }

                                });
                    }
                } else {
                    showErrorView("认证凭证已失效，无法下载 PDF");
                }
            }
        });
    }

    //进入通用错误页
    private void showErrorView(String errorMsg) {
        // Cancels the dialog whether or not it was showing, then opens the generic error page.
        mProgressDialog.cancel();
        //进入错误页，告知用户原因
        Intent intent = new Intent(mContext, NewErrorActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);
        // Because this page finishes, Back on NewErrorActivity skips it and returns to the screen
        // before it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the dialog window when the activity goes away, even during a download.
        mProgressDialog.dismiss();//取消圆圈（加载框）
    }

    //以字节数组形式读取 PDF 下载响应
    public abstract class byteArrayCallback extends Callback<byte[]> {
        /**
         * Reads the entire response body into one in-memory array. OkHttp's bytes() consumes and
         * closes the body, so the body cannot be read a second time.
         */
        @Override
        public byte[] parseNetworkResponse(Response response, int id) throws IOException {
            return response.body().bytes();
        }

    }
}

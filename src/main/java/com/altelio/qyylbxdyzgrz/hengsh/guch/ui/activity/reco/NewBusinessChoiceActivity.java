/*
 * Lets the user pick one of three business types, then loads the person's basic information for
 * the ID number passed in and moves on to NewRecognitionActivity. Each button shows the loading
 * dialog, writes the chosen type and code into static fields of Constant, and calls getInfo. The
 * choice therefore reaches later screens through that shared global state, not through the intent.
 * getInfo parses the JSON reply into UserinfoDTO, caches the ID number in the "setting"
 * preferences, passes the ID number and name forward and finishes this screen. Any failure opens
 * NewErrorActivity while this screen stays in the back stack.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.UserinfoDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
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

public class NewBusinessChoiceActivity extends BaseActivity {
    /**
     * Comes from the "idcard" extra and may be null if the caller did not set it. It is sent
     * unchanged to the user-info request.
     */
    private String mIdCard;//传递过来的用户身份证号码
    /**
     * Created lazily on the first successful response and bound to the "setting" preferences file.
     */
    private SPUtils spUtils;//SharedPreferences 缓存工具
    private Button buttonJGYL;
    private Button buttonQYYL;
    private Button buttonCXYL;
    /**
     * Built once in initView. Every later show, cancel and dismiss call relies on it being
     * non-null.
     */
    private Dialog mProgressDialog;//加载圆圈（加载框）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_choice_new);

        // The order matters: initEvent's listeners use the dialog and buttons that initView sets
        // up.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext);
        buttonJGYL = (Button) findViewById(R.id.business_choice_main_button_jgyl);
        buttonQYYL = (Button) findViewById(R.id.business_choice_main_button_qyly);
        buttonCXYL = (Button) findViewById(R.id.business_choice_main_button_cxyl);
    }

    private void initData() {
        mIdCard = getIntent().getStringExtra("idcard");
    }

    private void initEvent() {
        buttonJGYL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressDialog.show();
                // These are static fields, so the last button pressed wins and the values outlive
                // this activity. All three buttons set YW_CODE to the same "01".
                Constant.YW_TYPE = "JGYL";
                Constant.YW_CODE = "01";
                getInfo();
            }
        });
        buttonQYYL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressDialog.show();
                Constant.YW_TYPE = "QYYL";
                Constant.YW_CODE = "01";
                getInfo();
            }
        });
        buttonCXYL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressDialog.show();
                Constant.YW_TYPE = "CXJMYL";
                Constant.YW_CODE = "01";
                getInfo();
            }
        });
    }

    //获取个人基本信息
    private void getInfo() {
        Constant.settingWatcher();
        Logger.i("即将获取个人基本信息...");
        //使用OkHttpUtils 进行请求
        Api.getInstance().userInfoBuilder(mIdCard)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, Response response, int id) {
                        // There is no direct cancel here; showErrorView cancels the dialog before
                        // opening the error page.
                        Logger.e("获取个人基本信息失败：" + e.getMessage());
                        //进入错误页，告知用户原因
                        String errorMsg = ErrorHandler.getErrorMsg(e, response);
                        showErrorView(errorMsg);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // An empty or missing body is treated as a server failure and gets the
                        // same generic message as a parse error.
                        if (!CommonUtils.isEmpty(response)) {
                            try {
                                // The dialog is cancelled before parsing. If parsing throws,
                                // showErrorView calls cancel on it a second time.
                                mProgressDialog.cancel();//取消圆圈（加载框）
                                //使用 GSON 将 Json 格式的字符串解析为 UserinfoDTO 对象
                                Gson gson = new Gson();
                                UserinfoDTO dto = gson.fromJson(response, UserinfoDTO.class);
                                // If Gson returns null, for example for a body of JSON null, this
                                // call throws and the catch below reports it as a parse error.
                                String idcard = dto.getIdcard();
                                String name = dto.getName();
                                Logger.i("获取个人基本信息成功：" + dto.toString());
                                //缓存当前帐号至SharedPreferences
                                if (spUtils == null) {
                                    spUtils = new SPUtils(mContext, "setting");
                                }
                                // The cached account is the ID number this screen received, not
                                // the one in dto, while the intent below carries the server's
                                // values.
                                spUtils.putString("account", mIdCard);
                                Logger.i("缓存你以后显示的身份证号：" + mIdCard);
                                Logger.i("即将进入认证页...");
                                //将身份证号和姓名传递至认证页
                                Intent intent = new Intent(mContext, NewRecognitionActivity.class);
                                intent.putExtra("idcard", idcard);
                                intent.putExtra("name", name);
                                startActivity(intent);
                                // Finishing here removes this screen from the back stack, so Back
                                // from the recognition page does not return to the choice.
                                finish();//结束自己
                            } catch (Exception e) {
                                Logger.e("获取个人基本信息失败：GSON 解析错误");
                                showErrorView("服务器异常，请稍后再试");
                            }
                        } else {
                            Logger.e("获取个人基本信息失败：无数据");
                            showErrorView("服务器异常，请稍后再试");
                        }
                    }
                });
    }

    //进入通用错误页
    private void showErrorView(String errorMsg) {
        // Unlike the success path, this does not finish, so Back on the error page returns here
        // and the user can pick again.
        mProgressDialog.cancel();
        //进入错误页，告知用户原因
        Intent intent = new Intent(mContext, NewErrorActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the dialog window when the activity goes away, even if it is still showing.
        mProgressDialog.dismiss();//取消圆圈（加载框）
    }

    /**
     * Starting at 0 makes the first Back press always take the toast branch, because the current
     * time is far more than 2000 ms after 0.
     */
    private long exitTime = 0;//Double Click on Back,Quit app.// 双击退出应用

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: Back at t=10000 shows the toast and stores 10000. Back at 11500, which is
            // 1500 ms later, exits. Back at 12500 would instead show the toast again and restart
            // the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                CommonUtils.toast(mContext, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // finish alone would only close this screen; System.exit ends the whole process.
                System.exit(0);
            }
            // Returning true consumes the Back press in both branches, so the default handling
            // never closes the activity on its own.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

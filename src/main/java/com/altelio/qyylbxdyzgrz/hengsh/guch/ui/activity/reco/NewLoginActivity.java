/*
 * Runs an ID-card plus face-liveness login on one screen that switches between three panels:
 * login, guide and help. On start it reads any cached ID number into the input, then starts a
 * background license request whose outcome reaches the main thread through mHandler as the
 * isNetable flag. Pre-login moves to the guide panel only when the typed number passes a 15- or
 * 18-digit pattern and that flag is set. The login button starts the liveness screen for a result.
 * onActivityResult parses its JSON, and on success login posts the captured data and stores the
 * returned token before opening the business choice screen.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.megvii.licensemanager.Manager;
import com.megvii.livenessdetection.LivenessLicenseManager;
import com.megvii.livenesslib.LivenessActivity;
import com.megvii.livenesslib.util.ConUtil;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.LiveResultDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.RecognitionDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.Api;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.ErrorHandler;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.CommonUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.SPUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.SettingActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.ocr.NewOCRActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view.CustomProgressDialog;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * 人脸识别登录界面
 * 包含登录页、导航页和帮助页，加载完成后默认显示登录页，点击预登录后显示导航页
 */
public class NewLoginActivity extends BaseActivity {

    /**
     * Request code that tells onActivityResult the result came from the liveness screen.
     */
    private static final int LIVE_CODE = 100;
    private LinearLayout linearLayoutMain;
    private LinearLayout linearLayoutGuide;
    private LinearLayout linearLayoutHelp;
    private LinearLayout buttonHelp;
    private Button buttonPreLogin;
    private Button buttonCollection;
    private Button buttonLogin;
    private Button buttonClose;
    private Button buttonBack;
    private LinearLayout buttonBackDoor;
    private EditText editTextIdCard;
    private Dialog mProgressDialog;

    // 身份证号
    private String mIdCard;
    // 联网授权状态标志
    private boolean isNetable = false;
    // uuid序列号
    private String uuid;

    /**
     * Ring of the last 20 tap times on the logo, in uptime milliseconds; the oldest slot is index
     * 0 and the newest is the last index.
     */
    private long[] mHits = new long[20];
    /**
     * 通过 Handler 机制传递联网授权状态
     */
    Handler mHandler = new Handler() {
        // The Handler is created on the main thread with the activity, so messages sent from the
        // license thread are handled here on the main thread. That keeps every write and read of
        // isNetable on that one thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 授权成功
                    isNetable = true;
                    break;
                case 2:
                    // Failure only clears the flag and shows a toast; a new license request starts
                    // the next time pre-login is tapped with a valid number.
                    isNetable = false;
                    CommonUtils.toast(mContext, "联网授权失败，请检查网络状态或咨询服务商");
                    break;
            }
        }
    };
    // 上次按返回键的时间
    private long exitTime = 0L;
    private SPUtils spUtils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        // initData runs before initEvent, so the cached number it puts in the input is shown
        // unformatted, because the watcher is not attached yet.
        initView();
        initData();
        initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also closes the progress dialog left open after a successful login, since that path
        // calls finish without dismissing it.
        mProgressDialog.dismiss(); // 销毁加载progress
    }

    private void initEvent() {
        // 身份证格式化，前六位之后每四位加个空格，方便查看
        editTextIdCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Calling setText below fires this method again; the second pass builds the same
                // string, the equality check fails to differ, and the recursion stops.
                if (s == null || s.length() == 0)
                    return;
                String contentInEdit = s.toString(); // 整个编辑框中的内容
                String contentOfEffect = contentInEdit.trim().replaceAll(" ", "").toUpperCase(); // 有效的内容：去掉空格并转为大写后的内容
                StringBuilder contentOfFinal = new StringBuilder(); // 最终的格式化后的内容：有空格的
                // The switch looks at the output length before each append, so a space goes in
                // ahead of the 7th, 11th and 15th characters. For example, 11010119900101123X
                // becomes "110101 1990 0101 123X" (21 characters). Once the output reaches 21
                // characters no case matches, so characters past the 18th are dropped.
                for (int i = 0; i < contentOfEffect.length(); i++) {
                    switch (contentOfFinal.length()) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            contentOfFinal.append(contentOfEffect.charAt(i));
                            break;
                        //添加空格
                        case 6:
                        case 11:
                        case 16:
                            contentOfFinal.append(" ").append(contentOfEffect.charAt(i));
                            break;
                    }
                }

                // Restores the cursor so the reformatted text does not throw it to the start.
                try {
                    //如果最终的和编辑框的不一样（等于就没有需要显示格式化后的内容了）
                    if (!contentOfFinal.toString().equals(s.toString())) {
                        //统计正确的编辑框的下标位置
                        int index = start + 1;
                        //处理空格
                        if (contentOfFinal.charAt(start) == ' ') {
                            //添加时光标跳过空格，删除时光标往前挪一位
                            if (before == 0) {
                                // Typing at a space position jumps past the inserted space. For
                                // example, typing the 7th digit gives start 6, the character at 6
                                // is a space, and the cursor goes to 8, just after the new digit.
                                // Deleting next to a space moves the cursor back to start.
                                index++;
                            } else {
                                index--;
                            }
                        } else if (before == 1) {
                            //删除一个字符时光标往前挪一位
                            index--;
                        }
                        //用最终格式化后的内容显示
                        editTextIdCard.setText(contentOfFinal.toString());
                        editTextIdCard.setSelection(index);
                    }
                } catch (Exception e) {
                    //重新设置内容，光标放在最后
                    editTextIdCard.setText(contentOfFinal.toString());
                    // Reached when start or the computed index falls outside the new text, which
                    // makes charAt or setSelection throw; the cursor then goes to the end.
                    editTextIdCard.setSelection(contentOfFinal.length());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 点击帮助按钮显示帮助页面
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("进入帮助页：登录页/导航页消失，帮助页展现...");
                // Only one of the three panels is visible at a time; each button below sets all
                // three explicitly.
                linearLayoutMain.setVisibility(View.GONE);
                linearLayoutGuide.setVisibility(View.GONE);
                linearLayoutHelp.setVisibility(View.VISIBLE);
            }
        });
        // 点击返回按钮显示登录页面
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("返回登录页：帮助页/导航页消失，登录页展现...");
                linearLayoutMain.setVisibility(View.VISIBLE);
                linearLayoutGuide.setVisibility(View.GONE);
                linearLayoutHelp.setVisibility(View.GONE);
            }
        });

        // 点击预登录后，联网授权成功才显示导航部分，否则重新联网授权
        buttonPreLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextIdCard.getWindowToken(), 0);
                // 判断用户填取的身份证信息是否正确
                mIdCard = editTextIdCard.getText().toString().trim().replaceAll(" ", "").toUpperCase(); // 去掉空隔后的身份证号码
                Logger.i("你输入的身份证号：" + mIdCard);
                // The first pattern takes 15 digits with a month and day field after the first
                // eight. The second takes 18 characters with a four-digit year, month and day,
                // three digits and a final digit or X.
                if (CommonUtils.isMatch("^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$", mIdCard) //15位身份证
                        || CommonUtils.isMatch("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$", mIdCard)) { //18位身份证
                    if (isNetable) { // 判断是否联网授权成功
                        Logger.i("联网授权成功，进入导航页：帮助页/登录页消失，导航页展现...");
                        linearLayoutMain.setVisibility(View.GONE);
                        linearLayoutGuide.setVisibility(View.VISIBLE);
                        linearLayoutHelp.setVisibility(View.GONE);
                    } else {
                        Logger.i("联网授权失败，重新联网授权...");
                        // The tap does not reach the guide panel in this case; once the new
                        // request succeeds, the user has to tap pre-login again.
                        netWorkWarranty();
                    }
                }else{
                    CommonUtils.toast(mContext, "请输入正确的身份证号码");
                }
            }
        });
        // 点击登录后进入活体检测
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("即将进入活体检测...");
                // 传递参数进入活体检测
                Intent intent = new Intent(NewLoginActivity.this, LivenessActivity.class);
                // mIdCard is only set by a pre-login tap, and this button sits on the guide panel,
                // which is shown only after that tap passed validation.
                intent.putExtra("idcard", mIdCard);
                startActivityForResult(intent, LIVE_CODE);
            }
        });
        // 点击关闭后，隐藏帮助页面，并且显示导航页面
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("关闭帮助页：登录页/帮助页消失，导航页展现...");
                linearLayoutMain.setVisibility(View.GONE);
                linearLayoutGuide.setVisibility(View.VISIBLE);
                linearLayoutHelp.setVisibility(View.GONE);
            }
        });
        // OCR
        buttonCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("即将进入 OCR ...");
                Intent intent = new Intent(mContext, NewOCRActivity.class);
                startActivity(intent);
            }
        });
        // 后门
        buttonBackDoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("...");
                // 5秒内连续点击20次进入设置页
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] > SystemClock.uptimeMillis() - 5000) {
                    Logger.i("你打开了地狱之门...");
                    Intent intent = new Intent(mContext, SettingActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    private void initData() {
        if (spUtils == null){
            // Cached values are read from the preference store named "setting"; "account" holds
            // the ID number shown on start.
            spUtils = new SPUtils(mContext,"setting");
        }
        String account = spUtils.getString("account");
        if (account != null && !account.isEmpty())
        {
            editTextIdCard.setText(account);
            Logger.i("显示你曾缓存的身份证号：" + account);
        }

        // The OCR collection button stays hidden except for one exact pairing of router key and
        // bundle name.
        if (Constant.ROUTER_KEY.equals("C000000") && Constant.BUNDLE_NAME.equals("qyylbxdyzgrz-alteLio"))
            buttonCollection.setVisibility(View.VISIBLE);

        // The device identifier is computed once here and reused by every later license request.
        uuid = ConUtil.getUUIDString(mContext);
        netWorkWarranty();
        Constant.settingWatcher();
    }

    private void initView() {
        linearLayoutMain = (LinearLayout) findViewById(R.id.login_main_ll);
        linearLayoutGuide = (LinearLayout) findViewById(R.id.login_guide_ll);
        linearLayoutHelp = (LinearLayout) findViewById(R.id.login_help_ll);
        buttonHelp = (LinearLayout) findViewById(R.id.login_guide_button_help);
        buttonPreLogin = (Button) findViewById(R.id.login_main_button_prelogin);
        buttonCollection = (Button) findViewById(R.id.login_main_button_collection);
        buttonLogin = (Button) findViewById(R.id.login_guide_button_login);
        buttonClose = (Button) findViewById(R.id.login_help_button_close);
        buttonBack = (Button) findViewById(R.id.login_main_button_back);
        buttonBackDoor = (LinearLayout) findViewById(R.id.login_main_image_logo);
        editTextIdCard = (EditText) findViewById(R.id.login_main_edittext_idcard);
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext);
    }

    /**
     * 联网授权
     */
    private void netWorkWarranty() {
        // Each call starts a new thread; the network license fetch blocks, so it cannot run on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Manager manager = new Manager(NewLoginActivity.this);
                LivenessLicenseManager licenseManager = new LivenessLicenseManager(
                        NewLoginActivity.this);
                manager.registerLicenseManager(licenseManager);
                // 联网授权
                manager.takeLicenseFromNetwork(uuid);
                // The check uses the cached license after the fetch, so a count above zero reports
                // success even when the fetch itself failed but an earlier license is still
                // cached.
                if (licenseManager.checkCachedLicense() > 0) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * 因为活体检测是startActivityForResult，所以必须回调onActivityResult，获取到活体检测传入的参数
     *
     * @param requestCode 进入时传入的request code
     * @param resultCode  活体检测结束后返回的result code
     * @param data        存放相关数据的intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed liveness runs and other request codes are ignored, leaving the guide
        // panel as it was.
        if (requestCode == LIVE_CODE && resultCode == RESULT_OK) {
            String liveResult = data.getStringExtra("result");
            String delta = data.getStringExtra("delta");
            String bestPhoto = data.getStringExtra("bestPhoto");
            String envPhoto = data.getStringExtra("envPhoto");
            ArrayList<String> actionPhotos = data.getStringArrayListExtra("actionPhotos");

            Logger.i("活体检测结束：liveResult = " + liveResult);

            try {
                Gson gson = new Gson();
                LiveResultDTO resultBean = gson.fromJson(liveResult, LiveResultDTO.class);
                String result = resultBean.getResult();
                // Success is decided by the result text containing the verify_success string
                // resource, not by an exact match.
                if (result.contains(getResources().getString(R.string.verify_success))) {
                    Logger.i("活体检测结束，验证成功： 即将登录...");
                    login(delta, bestPhoto, envPhoto, actionPhotos);
                } else {
                    Logger.i("活体检测结束，验证失败：RESULT = " + result);
                    showErrorView(result);
                }
            } catch (Exception e) {
                Logger.i("活体检测失败：GSON 解析错误");
                showErrorView("服务器异常，请稍后再试");
            }
        }
    }

    /**
     * 登录代码入口
     *
     * @param delta        活体检测返回的 delta 数据
     * @param bestPhoto    最佳照片
     * @param envPhoto     环境照片
     * @param actionPhotos 活体动作照片
     */
    private void login(String delta, String bestPhoto, String envPhoto, ArrayList<String> actionPhotos) {
        // Shown for the whole request; the error paths close it through showErrorView.
        mProgressDialog.show();
        RecognitionDTO recognitionDTO = new RecognitionDTO();
        // The ID number typed at pre-login is sent as the user id together with the liveness data.
        recognitionDTO.setUid(mIdCard);
        recognitionDTO.setDelta(delta);
        recognitionDTO.setBestPhoto(bestPhoto);
        recognitionDTO.setEnvPhoto(envPhoto);
        recognitionDTO.setActionPhotos(actionPhotos);

        String json = new Gson().toJson(recognitionDTO);
        Logger.i("开始登录...");

        // The DTO is posted as a JSON string body through the request builder that Api supplies
        // for login.
        PostStringBuilder postBuilder = Api.getInstance().login2Builder().content(json)
                .mediaType(MediaType.parse("application/json; charset=utf-8"));
        postBuilder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, Response response, int id) {
                Logger.e("登录失败：" + e.getMessage());
                String errorMsg = ErrorHandler.getErrorMsg(e, response);
                showErrorView(errorMsg);
            }

            @Override
            public void onResponse(String response, int id) {
                // Any non-empty body is taken as the session token and stored globally for later
                // requests. This screen then closes, so the back key cannot return to it.
                if (!CommonUtils.isEmpty(response)) {
                    Constant.TOKEN = response;
                    Logger.i("登录成功：已获取 TOKEN");
                    Intent intent = new Intent(mContext, NewBusinessChoiceActivity.class);
                    intent.putExtra("idcard", mIdCard);
                    startActivity(intent);
                    finish();
                } else {
                    Logger.e("登录失败：无 TOKEN");
                    showErrorView("服务器异常，请稍后再试");
                }
            }
        });

    }

    private void showErrorView(String errorMsg) {
        // cancel also closes the dialog when it was never shown, as happens when liveness parsing
        // fails.
        mProgressDialog.cancel();
        // The error screen opens on top of this one, so coming back from it shows whichever panel
        // was visible before.
        Intent intent = new Intent(mContext, NewErrorActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 如果两次按键时间间隔大于2秒，则不退出
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                CommonUtils.toast(mContext, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            // Returning true consumes the back key, so the default back behaviour never runs for
            // it.
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}

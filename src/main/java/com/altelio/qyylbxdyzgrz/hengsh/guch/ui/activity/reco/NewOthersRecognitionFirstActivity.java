/*
 * Runs a relative's identity check as four panels on one screen (ID entry, confirmation, guide and
 * help), switched by setting their visibility. A typed ID number is grouped as the user types,
 * checked against two patterns, then looked up on the server, whose returned name and ID fill the
 * confirmation panel and replace mIdCard. From the guide panel a status request decides whether to
 * open the liveness activity, whose result returns through onActivityResult; a passing check posts
 * the delta and photos as JSON for recognition. Success stores the verify id and opens the result
 * screen, while failures go to an error screen. mIdCard and the single progress dialog are shared
 * by every asynchronous step, so the lookup must run before the status and recognition requests.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.megvii.livenesslib.LivenessActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.LiveResultDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.RecognitionDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.ResponseDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.UserinfoDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.Api;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.ErrorHandler;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.CommonUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.SPUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view.CustomProgressDialog;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 描述：亲友认证页面1
 */
public class NewOthersRecognitionFirstActivity extends BaseActivity {

    // 活体检测返回码
    private final static int LIVE_CODE = 110;

    /**
     * Set only from the server's user info response; it is shown masked on the confirmation panel
     * and passed to the result screen.
     */
    private String mName;
    /**
     * Holds the normalized typed ID until the lookup succeeds, then the server's value; the
     * status, liveness and recognition steps all read it.
     */
    private String mIdCard;
    /**
     * One dialog shared by all three requests; each success and error path cancels it, and
     * onDestroy dismisses it.
     */
    private Dialog mProgressDialog;


    // 组件
    private LinearLayout linearLayoutMain;
    private EditText editTextIdCard;
    private Button buttonPreReco;

    private LinearLayout linearLayoutBegin;
    private TextView textViewName;
    private TextView textViewIdCard;
    private Button buttonBeginReco;

    private LinearLayout linearLayoutGuide;
    private LinearLayout buttonHelp;
    private Button buttonReco;

    private LinearLayout linearLayoutHelp;
    private Button buttonClose;

    /**
     * Although bound from a main-panel id, clicking it shows the confirmation panel, not the entry
     * panel.
     */
    private Button buttonBack;

    // 工具
    private SPUtils spUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_recognition_first_new);

        // Views must be bound before initEvent attaches listeners, or those calls would hit null
        // fields.
        initView();
        initData();
        initEvent();

    }

    private void initView() {

        // 输入页
        this.linearLayoutMain = (LinearLayout) findViewById(R.id.other_main_ll);
        this.editTextIdCard = (EditText) findViewById(R.id.other_main_edittext_idcard);
        this.buttonPreReco = (Button) findViewById(R.id.other_main_button_prelogin);

        // 将要认证页
        this.linearLayoutBegin = (LinearLayout) findViewById(R.id.other_begin_ll);
        this.textViewName = (TextView) findViewById(R.id.other_begin_textview_name);
        this.textViewIdCard = (TextView) findViewById(R.id.other_begin_textview_idcard);
        this.buttonBeginReco = (Button) findViewById(R.id.other_begin_button_recognition);

        //导航页
        this.linearLayoutGuide = (LinearLayout) findViewById(R.id.other_guide_ll);
        this.buttonHelp = (LinearLayout) findViewById(R.id.other_guide_button_help);
        this.buttonReco = (Button) findViewById(R.id.other_guide_button_login);
        this.buttonBack = (Button) findViewById(R.id.other_main_button_back);

        //帮助页
        this.linearLayoutHelp = (LinearLayout) findViewById(R.id.other_help_ll);
        this.buttonClose = (Button) findViewById(R.id.other_help_button_close);

        // 旋转框
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext);
    }

    private void initData() {
    }

    private void initEvent() {

        // 身份证输入
        editTextIdCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Rewrites the field into 6-4-4-4 groups as the user types. Calling setText here fires
            // this callback again, but on that second pass the text already matches the formatted
            // form, so nothing is rewritten and the listener does not loop.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // 不允许空数据
                if (s == null || s.length() == 0) return;

                // 存储输入的内容（格式混乱的）
                String contentInEdit = s.toString();
                // 获得内容（有效内容）
                String contentOfEffect = contentInEdit.trim().replaceAll(" ", "").toUpperCase();
                // 新建一个字符吃用来输出（格式无误的）
                StringBuilder contentOfFinal = new StringBuilder();
                // 格式化内容
                for (int i = 0; i < contentOfEffect.length(); i++) {
                    // Decides by the formatted length so far: at lengths 6, 11 and 16 a space goes
                    // in before the next character, giving "110101 1990 0307 1234" (21 characters)
                    // for 18 input characters. Lengths of 21 or more match no case, so characters
                    // past the eighteenth are dropped.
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
                        case 6:
                        case 11:
                        case 16:
                            contentOfFinal.append(" ").append(contentOfEffect.charAt(i));
                            break;
                    }
                }

                // 如果两者不等，即有格式错误，进行格式正确处理
                try {
                    // Only rewrites when formatting changed something, such as an added or missing
                    // space, lowercase letters or extra characters.
                    if (!contentOfFinal.toString().equals(s.toString())) {
                        // Places the cursor after the edit, stepping over an inserted space.
                        // Example: typing the seventh digit into "110101" gives start 6, before 0
                        // and formatted "110101 1", where position 6 is a space, so index becomes
                        // 8, just after the new digit. With before 1 (a single deletion) it steps
                        // back one.
                        int index = start + 1;
                        if (contentOfFinal.charAt(start) == ' ') {
                            if (before == 0) {
                                index++;
                            } else {
                                index--;
                            }
                        } else {
                            if (before == 1) {
                                index--;
                            }
                        }
                        // 将原输入框内容进行替换
                        editTextIdCard.setText(contentOfFinal.toString());
                        // 设置光标位置
                        editTextIdCard.setSelection(index);
                    }

                } catch (Exception e) {
                    // 下标越界等异常时，直接替换内容并将光标移到末尾
                    editTextIdCard.setText(contentOfFinal.toString());
                    // charAt(start) throws when start is past the formatted text, for example
                    // after extra characters are dropped; the cursor then goes to the end.
                    editTextIdCard.setSelection(contentOfFinal.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 检查输入身份证
        this.buttonPreReco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 收起键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before a toast or the progress dialog appears.
                imm.hideSoftInputFromWindow(editTextIdCard.getWindowToken(), 0);

                // Strips the spaces the formatter inserted and upper-cases, so a trailing x is
                // checked and sent as X.
                mIdCard = editTextIdCard.getText().toString().trim().replaceAll(" ", "").toUpperCase();
                Logger.i("你输入的亲友的身份证号：" + mIdCard);

                // Accepts either form: 15 digits (first digit 1–9, seven digits, month, day, three
                // digits) or 18 characters (first digit 1–9, five digits, a four-digit year
                // starting 1–9, month, day, three digits, then a digit or X). The toast is shown
                // only when both patterns fail.
                if (!CommonUtils.isMatch("^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$", mIdCard) &&
                        !CommonUtils.isMatch("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9Xx])$", mIdCard)) {
                    CommonUtils.toast(mContext, "请输入正确的身份证号码");
                    return;
                }

                // The user info request runs only after the local format check passes.
                getInfo();
            }
        });

        // 查看导航
        this.buttonBeginReco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("进入导航页：输入页/将要认证页/帮助页消失，导航页展现...");
                // Each handler sets all four panels so that exactly one stays visible; the guide
                // panel is the only way to reach the recognition button.
                linearLayoutMain.setVisibility(View.GONE);
                linearLayoutBegin.setVisibility(View.GONE);
                linearLayoutGuide.setVisibility(View.VISIBLE);
                linearLayoutHelp.setVisibility(View.GONE);
            }
        });
        // 进行人脸识别
        this.buttonReco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status request runs with the ID that the lookup in getInfo left in mIdCard.
                getUserStatus();
            }
        });

        // 查看帮助
        this.buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("进入帮助页：输入页/将要认证页/导航页消失，帮助页展现...");
                linearLayoutMain.setVisibility(View.GONE);
                linearLayoutBegin.setVisibility(View.GONE);
                linearLayoutGuide.setVisibility(View.GONE);
                linearLayoutHelp.setVisibility(View.VISIBLE);
            }
        });
        // 关闭帮助
        this.buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("进入导航页：输入页/将要认证页/帮助页消失，导航页展现...");
                linearLayoutMain.setVisibility(View.GONE);
                linearLayoutBegin.setVisibility(View.GONE);
                linearLayoutGuide.setVisibility(View.VISIBLE);
                linearLayoutHelp.setVisibility(View.GONE);
            }
        });

        // 返回将要认证页
        this.buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("进入将要认证页：输入页/导航页/帮助页消失，将要认证页展现...");
                linearLayoutMain.setVisibility(View.GONE);
                linearLayoutBegin.setVisibility(View.VISIBLE);
                linearLayoutGuide.setVisibility(View.GONE);
                linearLayoutHelp.setVisibility(View.GONE);
            }
        });

    }


    /**
     * 获取用户数据.
     */
    private void getInfo() {

        Logger.i("即将获取个人基本信息...");
        // Closed by cancel on success or through showErrorView on any failure.
        mProgressDialog.show();

        Api.getInstance()
                .userInfoBuilder(mIdCard)
                .build()//
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, okhttp3.Response response, int id) {

                        Logger.e("获取个人基本信息失败：" + e.getMessage());

                        String errorMsg = ErrorHandler.getErrorMsg(e, response);
                        showErrorView(errorMsg);

                    }

                    @Override
                    public void onResponse(String response, int id) {

                        // An empty body is treated as a server error instead of being handed to
                        // Gson.
                        if (!CommonUtils.isEmpty(response)) {
                            try {
                                // Cancelled before parsing; if parsing throws, showErrorView
                                // cancels it again and opens the error screen.
                                mProgressDialog.cancel();

                                Gson gson = new Gson();
                                UserinfoDTO dto = gson.fromJson(response, UserinfoDTO.class);

                                // Replaces the typed ID with the server's value, so every later
                                // request uses the server's form.
                                mIdCard = dto.getIdcard();
                                mName = dto.getName();

                                Logger.i("获取个人基本信息成功：" + dto.toString());
                                // Shows only the first character of the name, followed by two
                                // asterisks, for example "Z**".
                                textViewName.setText(mName.substring(0, 1) + "**");
                                // IDs of any length other than 15 or 18 leave the ID text view
                                // unchanged.
                                if (mIdCard.length() == 18) {
                                    StringBuilder sb = new StringBuilder(mIdCard);
                                    // Inserts from the highest index down so earlier spaces do not
                                    // shift later positions, giving 6-4-4-4 groups such as "110101
                                    // 1990 0307 1234".
                                    sb.insert(14, " ");
                                    sb.insert(10, " ");
                                    sb.insert(6, " ");
                                    textViewIdCard.setText(sb.toString());
                                } else if (mIdCard.length() == 15) {
                                    StringBuilder sb = new StringBuilder(mIdCard);
                                    // Splits a 15-digit ID as 6-6-3, for example "110101 900307
                                    // 123".
                                    sb.insert(12, " ");
                                    sb.insert(6, " ");
                                    textViewIdCard.setText(sb.toString());
                                }

                                // 信息录入完毕，展示将要认证页
                                // 输入页消失
                                Logger.i("进入将要认证页：输入页/导航页/帮助页消失，将要认证页展现...");
                                // Shows only the confirmation panel, whose button then leads to
                                // the guide.
                                linearLayoutMain.setVisibility(View.GONE);
                                linearLayoutBegin.setVisibility(View.VISIBLE);
                                linearLayoutGuide.setVisibility(View.GONE);
                                linearLayoutHelp.setVisibility(View.GONE);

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

    /**
     * 获取用户状态
     */
    private void getUserStatus() {

        // The dialog is cancelled on the liveness path and by both error helpers.
        mProgressDialog.show();

        Api.getInstance()//
                .userStatusBuilder(mIdCard)//
                .build()//
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, okhttp3.Response response, int id) {

                        Logger.e("获取个人状态失败：" + e.getMessage());

                        String errorMsg = ErrorHandler.getErrorMsg(e, response);
                        showErrorView(errorMsg);

                    }

                    @Override
                    public void onResponse(String response, int id) {

                        // Boolean.parseBoolean is true only for "true" in any case, so a null body
                        // or any other text is treated as not yet verified and opens the liveness
                        // check. A body of "true" goes to the already-verified screen.
                        if (!Boolean.parseBoolean(response)) {

                            mProgressDialog.cancel();

                            Logger.i("获取个人状态成功，即将进入活体检测...");

                            Intent intent = new Intent(mContext, LivenessActivity.class);
                            intent.putExtra("idcard", mIdCard);
                            // The outcome comes back through onActivityResult under LIVE_CODE.
                            startActivityForResult(intent, LIVE_CODE);

                        } else {

                            Logger.e("获取个人状态失败：已完成认证");
                            showErrorWithPDFView("已完成认证，无需重复认证");

                        }
                    }
                });

    }

    /**
     * 处理活体检测返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled liveness check or any other request code is ignored, so the screen stays on
        // the guide panel.
        if (requestCode == LIVE_CODE && resultCode == RESULT_OK) {
            String liveResult = data.getStringExtra("result");
            String delta = data.getStringExtra("delta");
            String bestPhoto = data.getStringExtra("bestPhoto");
            String envPhoto = data.getStringExtra("envPhoto");
            ArrayList<String> actionPhotos = data.getStringArrayListExtra("actionPhotos");

            try {
                Gson gson = new Gson();
                // The "result" extra is itself JSON; only its result field is used, while the
                // other extras pass through as they are.
                LiveResultDTO resultBean = gson.fromJson(liveResult, LiveResultDTO.class);
                String result = resultBean.getResult();

                // 处理结果
                handleResult(result, delta, bestPhoto, envPhoto, actionPhotos);

            } catch (Exception e) {
                Logger.i("活体检测失败：GSON 解析错误");
                showErrorView("服务器异常，请稍后再试");
            }
        }
    }

    /**
     * 处理活体数据
     */
    private void handleResult(String result, String delta, String bestPhoto, String envPhoto, ArrayList<String> actionPhotos) {
        // Success means the result text contains the verify_success string resource, so the check
        // depends on the liveness result text matching that resource.
        if (result.contains(getResources().getString(R.string.verify_success))) {
            Logger.i("活体检测结束，验证成功： 即将认证...");
            // Only a passing check reaches the upload; any other result text is shown directly on
            // the error screen.
            recognition(delta, bestPhoto, envPhoto, actionPhotos);
        } else {
            Logger.i("活体检测结束，验证失败：RESULT = " + result);
            showErrorView(result);
        }
    }


    /**
     * 进行人脸识别，验证成功后，跳转展示页面.
     */
    private void recognition(String delta, String bestPhoto, String envPhoto, ArrayList<String> actionPhotos) {

        mProgressDialog.show();

        RecognitionDTO recognitionDTO = new RecognitionDTO();
        // The relative's ID number goes in as uid; the delta and photos come unchanged from the
        // liveness activity.
        recognitionDTO.setUid(mIdCard);
        recognitionDTO.setDelta(delta);
        recognitionDTO.setBestPhoto(bestPhoto);
        recognitionDTO.setEnvPhoto(envPhoto);
        recognitionDTO.setActionPhotos(actionPhotos);

        Gson gson = new Gson();
        String json = gson.toJson(recognitionDTO);

        Logger.i("亲友开始认证...");

        // Sent as a JSON string body with a UTF-8 JSON media type, not as form fields.
        PostStringBuilder postBuilder = Api.getInstance()//
                .recognition2Builder()//
                .content(json)//
                .mediaType(MediaType.parse("application/json; charset=utf-8"));

        postBuilder.build().execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, okhttp3.Response response, int id) {

                Logger.e("认证失败：" + e.getMessage());
                String errorMsg = ErrorHandler.getErrorMsg(e, response);
                showErrorView(errorMsg);

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    Gson gson = new Gson();
                    ResponseDTO responseDTO = gson.fromJson(response, ResponseDTO.class);
                    String result = responseDTO.getResult();
                    String verifyId = responseDTO.getVerifyId();
                    // Only the exact result "1" counts as success; any other value, including a
                    // missing result, goes to the error screen, since calling equals on null
                    // throws and lands in the catch.
                    if (result.equals("1")) {
                        mProgressDialog.cancel();
                        Logger.i("认证成功：RESULT = " + result + " VERIFYID = " + verifyId);

                        // Created on first success only, so no storage object is made unless
                        // recognition succeeds.
                        if (spUtils == null) {
                            spUtils = new SPUtils(mContext, "setting");
                        }
                        // Key is the ID followed by "VerifyId", for example
                        // "110101199003071234VerifyId", so each relative has its own stored verify
                        // id.
                        spUtils.putString(mIdCard + "VerifyId", verifyId);

                        // The result screen receives the verify id and the unmasked name; finish
                        // then removes this screen from the back stack.
                        Intent intent = new Intent(mContext, NewResultActivity.class);
                        intent.putExtra("verifyId", verifyId);
                        intent.putExtra("name", mName);
                        startActivity(intent);

                        // 销毁当前页面
                        finish();

                    } else {
                        Logger.e("认证失败：RESULT = " + result + " VERIFYID = " + verifyId);
                        showErrorView("服务器异常，请稍后再试");
                    }

                } catch (Exception e) {
                    Logger.e("认证失败：GSON 解析错误");
                    showErrorView("服务器异常，请稍后再试");
                }
            }
        });
    }

    /**
     * 异常提示页面
     */
    private void showErrorView(String errorMsg) {
        // Opens the error screen on top of this one without finishing it, so returning shows the
        // panel that was visible.
        mProgressDialog.cancel();
        Intent intent = new Intent(mContext, NewErrorActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);
    }

    /**
     * 异常显示PDF的页面.
     */
    private void showErrorWithPDFView(String errorMsg) {
        mProgressDialog.cancel();
        // Also passes the ID so the already-verified screen can work with it; this screen stays
        // open underneath.
        Intent intent = new Intent(mContext, NewErrorWithPFDActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        intent.putExtra("idCard", mIdCard);
        startActivity(intent);
    }

    /**
     * 销毁进度条
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the shared dialog when the activity is destroyed, including when it closes
        // after a successful recognition.
        mProgressDialog.dismiss();
    }


}

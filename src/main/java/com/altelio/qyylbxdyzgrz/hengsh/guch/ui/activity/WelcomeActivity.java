/*
 * Splash screen that shows the local version, copies stored settings into Constant, starts an
 * asynchronous server version request, records location and device identifier into Constant, then
 * waits a fixed delay before choosing between an update dialog and the login screen. The delayed
 * message is the only point where the version response and the timer meet: if mVersionDTO has not
 * been filled by then, the update check is skipped. Each dialog button ends in a download, toLogin
 * or finish, and onDestroy cancels the pending message.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.google.gson.Gson;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.VersionDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.Api;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.ErrorHandler;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.APPUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.CommonUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.LocationUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.SPUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.UpdateAppUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class WelcomeActivity extends BaseActivity {

    private TextView mTextViewVersionInfo;

    /**
     * Plain-text address kept for logging, while Constant.CURRENT_ADDRESS gets the URL-encoded
     * form.
     */
    private String addMsg = "";

    /**
     * Filled by the version callback and left null if the request fails, the body cannot be
     * parsed, or the reply has not arrived within DELAY_MILLIS; null sends the user straight to
     * login.
     */
    private VersionDTO mVersionDTO;

    /**
     * Splash length in milliseconds, which is also the deadline for the version response.
     */
    private static final long DELAY_MILLIS = 3000;

    /**
     * The only message code that mHandler acts on.
     */
    private static final int TO_LOGIN = 1000;

    /**
     * Wraps the "setting" store and is created lazily; each method that uses it null-checks it
     * first.
     */
    private SPUtils spUtils;

    /**
     * The view must be bound before initData writes the version text, and stored overrides reach
     * Constant before the version request is sent. delay2Login runs last, so the 3 s window opens
     * only after the request and location registration have started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initView();
        initData();
        initConstant();
        getVersionInfo();
        getCurrentAddress();
        getDeviceID();
        delay2Login();
    }

    private void initView() {
        mTextViewVersionInfo = (TextView) findViewById(R.id.welcome_version_info);
    }

    private void initData() {
        // Joins version name and code, for example name 1.2.0 and code 12 give "v1.2.0 12".
        String versionInfo = "v" + APPUtils.getAppVersionName(mContext) + " " + APPUtils.getAppVersionCode(mContext);
        mTextViewVersionInfo.setText(versionInfo);
        Logger.i("获取本地版本信息：" + versionInfo);
    }

    /**
     * Each stored value that is present and non-empty replaces the matching Constant field; a
     * missing or empty entry leaves the existing value unchanged.
     */
    private void initConstant() {
        if (spUtils == null)
            spUtils = new SPUtils(mContext, "setting");
        String routerKey = spUtils.getString("routerKey");
        if (routerKey != null && !routerKey.isEmpty())
            Constant.ROUTER_KEY = routerKey;
        String url = spUtils.getString("url");
        if (url != null && !url.isEmpty())
            Constant.BASE_URL = url;
        String bundleName = spUtils.getString("bundleName");
        if (bundleName != null && !bundleName.isEmpty())
            Constant.BUNDLE_NAME = bundleName;
        String updateUrl = spUtils.getString("updateUrl");
        if (updateUrl != null && !updateUrl.isEmpty())
            Constant.UPDATE_URL = updateUrl;
    }

    /**
     * Sends the local version code and parses the reply into mVersionDTO in the callback; nothing
     * waits for it, and the handler only checks the field once the delay expires.
     */
    private void getVersionInfo() {
        Api.getInstance()
                .getVersion2Builder()
                .addParams("clientVersionNumber", APPUtils.getAppVersionCode(mContext) + "")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, Response response, int id) {
                        Logger.e("获取服务器版本信息失败：" + e.getMessage());
                        // A failed request leaves mVersionDTO null, so the delayed check goes
                        // straight to login.
                        ErrorHandler.getErrorMsg(e, response);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Parse errors are caught so that a bad reply falls back to the no-version
                        // path; an empty body makes Gson return null, and the toString call then
                        // throws into this catch.
                        try {
                            Gson gson = new Gson();
                            mVersionDTO = gson.fromJson(response, VersionDTO.class);
                            Logger.i("获取服务器版本信息成功：" + mVersionDTO.toString());
                        } catch (Exception e) {
                            Logger.e("获取服务器版本信息失败：GSON 解析错误");
                        }
                    }
                });
    }

    private void getDeviceID() {
        Constant.DEVICE_CODE = CommonUtils.getDeviceIMEI(this);
    }

    /**
     * Sets Constant.CURRENT_ADDRESS to an encoded placeholder when location is off; otherwise the
     * address is set only when the listener's getLastKnownLocation runs.
     */
    private void getCurrentAddress() {
        if (!LocationUtils.isLocationEnabled(this)) {
            Logger.i("地理位置不可用...");
            Constant.CURRENT_ADDRESS = CommonUtils.urlEncode("用户未授权");
            addMsg = "用户未授权";
        } else {
            Logger.i("地理位置可用...");
            // Both interval arguments are 0; only getLastKnownLocation does any work, and the
            // other two callbacks are empty.
            LocationUtils.register(this, 0, 0, new LocationUtils.OnLocationChangeListener() {
                @Override
                public void getLastKnownLocation(Location location) {
                    String country = LocationUtils.getCountryName(WelcomeActivity.this, location.getLatitude(), location.getLongitude());
                    LocationUtils.getAdminArea(WelcomeActivity.this, location.getLatitude(), location.getLongitude());
                    LocationUtils.getLocality(WelcomeActivity.this, location.getLatitude(), location.getLongitude());
                    String street = LocationUtils.getStreet(WelcomeActivity.this, location.getLatitude(), location.getLongitude());
                    // Only country and street are joined, so country "X" and street "Y" give "XY";
                    // when both are empty the result becomes "UNKNOWN".
                    String currentAddress = country + street;
                    if (currentAddress.equals(""))
                        currentAddress = "UNKNOWN";
                    Constant.CURRENT_ADDRESS = CommonUtils.urlEncode(currentAddress);
                    addMsg = currentAddress;
                }

                @Override
                public void onLocationChanged(Location location) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            });
        }
        Logger.i("获取的地理位置：" + addMsg);
    }

    /**
     * Starts the splash timer; onDestroy removes this message so it cannot fire after the activity
     * is gone.
     */
    private void delay2Login() {
        mHandler.sendEmptyMessageDelayed(TO_LOGIN, DELAY_MILLIS);
    }

    /**
     * Created during activity construction on the UI thread, so handleMessage runs there and can
     * show dialogs or start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TO_LOGIN:
                    // A version reply that arrives after the 3 s delay is not used on this launch,
                    // because this check runs only once.
                    if (mVersionDTO != null) {
                        Logger.i("获取到版本信息，即将版本检测...");
                        checkUpdate();
                    } else {
                        Logger.i("未获取到版本信息，即将进入登录页...");
                        toLogin();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Compares the server version code against the stored ignored version first and then against
     * the local code, and picks login, a forced dialog or an optional dialog.
     */
    private void checkUpdate() {
        Logger.i("开始版本检测...");
        long localVersionCode = APPUtils.getAppVersionCode(mContext);
        long serverVersionCode = mVersionDTO.getVersionNumber();
        if (spUtils == null)
            spUtils = new SPUtils(mContext, "setting");
        // A stored value of -1 means no version is ignored, and the condition below treats it that
        // way.
        long ignoreVersion = spUtils.getInt("ignoreVersion");
        Logger.i("版本信息比对：\n本地版本号：" + localVersionCode +
                "\n服务器版本号：" + serverVersionCode +
                "\n忽略版本号：" + ignoreVersion);
        // Checked before the version comparison, so an ignored server version skips the dialog
        // even when it is newer; for example, ignored 15, server 15 and local 12 go straight to
        // login.
        if (ignoreVersion != -1 && ignoreVersion == serverVersionCode) {
            Logger.i("忽略 " + ignoreVersion + " 版本，即将进入登录页...");
            toLogin();
        } else if (serverVersionCode > localVersionCode) {
            // Enforcement "1" selects the forced dialog, where cancel finishes the activity
            // instead of opening login, so the user cannot continue without updating.
            if (mVersionDTO.getEnforcement().equals("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("应用更新");
                builder.setMessage("应用已经发布了新版本，本版本将不再可用，请下载新版本获取更好的体验。");
                // Not cancelable, and touch-outside cancellation is also turned off after show, so
                // only a button can close it.
                builder.setCancelable(false);
                builder.setPositiveButton("确认更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On Wi-Fi the download starts at once; otherwise a second dialog asks
                        // before using mobile data.
                        if (UpdateAppUtils.isWiFiActive(mContext)) {
                            Logger.i("服务器版本号 > 本地版本号，且 Wifi 可用，强制更新...");
                            UpdateAppUtils.downloadApp(mVersionDTO.getDownloadUrl(), mContext);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("提醒");
                            builder.setMessage("当前网络环境为数据流量，是否更新？");
                            builder.setCancelable(false);
                            builder.setPositiveButton("确认更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Logger.i("服务器版本号 > 本地版本号，且 Wifi 不可用，将使用流量数据，强制更新...");
                                    UpdateAppUtils.downloadApp(mVersionDTO.getDownloadUrl(), mContext);
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining mobile data in the forced flow closes the splash
                                    // instead of opening login.
                                    finish();
                                }
                            });
                            AlertDialog dialog1 = builder.create();
                            dialog1.show();
                            dialog1.setCanceledOnTouchOutside(false);
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            } else {
                // Optional update: cancel and ignore go to login, and declining mobile data in the
                // follow-up dialog also goes to login.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("应用更新");
                builder.setMessage("应用已经发布了新版本，请下载获取更好的体验。");
                builder.setCancelable(false);
                builder.setPositiveButton("确认更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (UpdateAppUtils.isWiFiActive(mContext)) {
                            Logger.i("服务器版本号 > 本地版本号，且 Wifi 可用，非强制更新...");
                            UpdateAppUtils.downloadApp(mVersionDTO.getDownloadUrl(), mContext);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("提醒");
                            builder.setMessage("当前网络环境为数据流量，是否更新？");
                            builder.setCancelable(false);
                            builder.setPositiveButton("确认更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Logger.i("服务器版本号 > 本地版本号，且 Wifi 不可用，将使用流量数据，非强制更新...");
                                    UpdateAppUtils.downloadApp(mVersionDTO.getDownloadUrl(), mContext);
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unlike the forced flow, refusing mobile data here still lets
                                    // the user continue.
                                    Logger.i("服务器版本号 > 本地版本号，且 Wifi 不可用，不使用流量数据，即将进入登录页...");
                                    toLogin();
                                }
                            });
                            AlertDialog dialog1 = builder.create();
                            dialog1.show();
                            dialog1.setCanceledOnTouchOutside(false);
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.i("服务器版本号 > 本地版本号，不更新，即将进入登录页...");
                        toLogin();
                    }
                });
                // Saves this server version so that on a later launch the ignore check skips the
                // dialog, until the server reports a different version code.
                builder.setNeutralButton("忽略更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (spUtils == null)
                            spUtils = new SPUtils(mContext, "setting");
                        spUtils.putInt("ignoreVersion", mVersionDTO.getVersionNumber());
                        Logger.i("服务器版本号 > 本地版本号，忽略更新 " + mVersionDTO.getVersionNumber() + " 版本，即将进入登录页...");
                        toLogin();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        } else {
            // Reached when the server code is not greater than the local one, including when they
            // are equal.
            Logger.i("服务器版本号 < 本地版本号，不更新，即将进入登录页...");
            toLogin();
        }
    }

    /**
     * Finishing the splash takes it off the back stack, so pressing back from login does not
     * return here.
     */
    public void toLogin() {
        Intent intent = new Intent(this, NewLoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending message stops a dialog or login from being started after
        // destruction; LocationUtils.unregister pairs with the register call in getCurrentAddress.
        mHandler.removeMessages(TO_LOGIN);
        LocationUtils.unregister();
    }
}

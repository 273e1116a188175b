/*
 * Drives the ID card scan step. On creation it requests an ID card quality license over the
 * network on a background thread and shows a progress dialog until mHandler records the result in
 * isNetable. The scan button then opens the SDK scan screen for the card front, or retries
 * licensing if no license was obtained. A returned card image is saved as a JPEG and sent to the
 * ID card analysis API. On success the number, name, portrait bytes and side go to
 * NewOCRResultActivity; any failure opens NewErrorActivity.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.ocr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.megvii.idcardlib.IDCardScanActivity;
import com.megvii.idcardlib.util.Util;
import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.idcardquality.bean.IDCardAttr;
import com.megvii.licensemanager.Manager;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.IDCardInfoDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.Api;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.ErrorHandler;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.CommonUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewErrorActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view.CustomProgressDialog;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 功能 人脸采集界面
 * 类名 NewOCRActivity
 */
public class NewOCRActivity extends BaseActivity {

    /**
     * Set only by mHandler; it stays false until a license check succeeds, and it gates the scan
     * button.
     */
    private boolean isNetable = false;
    private static final int OCR_CODE = 100;
    private String uuid;
    private boolean isVertical = false;
    private Dialog mProgressDialog;
    private String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AlteLio/OCR";
    private String imgName = "idcard.0";
    /**
     * Card images are written under the external storage root. mImgUrl is built from dirPath and
     * imgName when the activity is created, so changing either later does not change the upload
     * path.
     */
    private String mImgUrl = dirPath + "/" + imgName;
    private Bitmap mIdcardBmp;
    private IDCardAttr.IDCardSide mIDCardSide;
    private Button buttonOCR;
    private Button buttonBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_new);
        initView();
        initData();
        initEvent();
    }

    /**
     * Created on the main thread with the activity, so handleMessage runs there and may touch the
     * dialog and show toasts. Message 1 means the cached license check passed and 2 that it
     * failed; both close the progress dialog.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            mProgressDialog.cancel();
            if (msg.what == 1) {
                isNetable = true;
            } else if (msg.what == 2) {
                isNetable = false;
                CommonUtils.toast(mContext, "联网授权失败，请检查网络状态或咨询服务商");
            }
        }
    };

    private void initView() {
        buttonOCR = (Button) findViewById(R.id.ocr_guide_button_ocr);
        buttonBack = (Button) findViewById(R.id.ocr_guide_button_back);
        // The same dialog serves licensing and the analysis request, so each show is matched by a
        // cancel on every result path.
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext, "联网授权中...");
    }

    private void initData() {
        // The device UUID is read before licensing starts, because netWorkWarranty passes it to
        // takeLicenseFromNetwork.
        uuid = Util.getUUIDString(mContext);
        netWorkWarranty();
    }

    private void initEvent() {
        buttonOCR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetable) {
                    // 调用SDK方法，跳转到拍照页面
                    Intent intent = new Intent(mContext, IDCardScanActivity.class);
                    // Side 0 asks for the card front, the same value that is mapped to
                    // IDCARD_SIDE_FRONT elsewhere in this code.
                    intent.putExtra("side", 0);
                    intent.putExtra("isvertical", isVertical);
                    startActivityForResult(intent, OCR_CODE);
                } else {
                    // Without a license, the click starts a new licensing attempt instead of a
                    // scan; the user must press again once it succeeds.
                    netWorkWarranty();
                }
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == OCR_CODE) {
            // Cancelled or failed scans are ignored, and the user stays on this screen.
            if (resultCode == Activity.RESULT_OK) {
                byte[] faceImgData = data.getByteArrayExtra("portraitImg");//获取人像方法
                byte[] idcardImgData = data.getByteArrayExtra("idcardImg");//获取身份证方法
                int side = data.getIntExtra("side", 0);//获取身份证正反面
                getPersonInfo(faceImgData, idcardImgData, side);
            }
        }
    }

    /**
     * idcardImgData must be non-null, since its length is read directly. The image is decoded,
     * re-encoded as a JPEG at mImgUrl, and that file is uploaded; faceImgData and side are only
     * passed on to the next screen.
     */
    private void getPersonInfo(final byte[] faceImgData, byte[] idcardImgData, final int side) {
        // 从SDK接口获得身份证照片
        mIDCardSide = getIntent().getIntExtra("side", 0) == 0 ? IDCardAttr.IDCardSide.IDCARD_SIDE_FRONT : IDCardAttr.IDCardSide.IDCARD_SIDE_BACK;
        mIdcardBmp = BitmapFactory.decodeByteArray(idcardImgData, 0, idcardImgData.length);
        if (CommonUtils.bitmap2Jpg(mIdcardBmp, dirPath, imgName)) {
            mProgressDialog.show();
            Api.getInstance().idCardAnalysisBuilder(mImgUrl) //
                    .build() //
                    .execute(new IDCardInfoCallback() { //
                        @Override
                        public void onError(Call call, Exception e, Response response, int id) {
                            Logger.e("根据身份证获取个人信息失败：" + e.getMessage());
                            // ErrorHandler turns the exception and response into the text shown.
                            // showErrorView leaves this activity open beneath the error screen.
                            String errorMsg = ErrorHandler.getErrorMsg(e, response);
                            showErrorView(errorMsg);
                        }

                        @Override
                        public void onResponse(IDCardInfoDTO idCardInfoDTO, int id) {
                            mProgressDialog.cancel();
                            Intent intent = new Intent(mContext, NewOCRResultActivity.class);
                            intent.putExtra("idcard", idCardInfoDTO.getId_card_number());
                            intent.putExtra("name", idCardInfoDTO.getName());
                            intent.putExtra("portraitImg", faceImgData);
                            intent.putExtra("side", side);
                            startActivity(intent);
                            // This screen closes only on success, so after an error the user comes
                            // back here and can scan again.
                            finish();
                        }
                    });
        } else {
            Logger.e("根据身份证获取个人信息失败：图片保存失败");
            showErrorView("图片保存失败，请重试");
        }
    }

    /**
     * A non-static inner class, so each callback holds a reference to the activity. Every space in
     * the body is removed before Gson parses it, including spaces inside values: a value "A B" is
     * parsed as "AB".
     */
    public abstract class IDCardInfoCallback extends Callback<IDCardInfoDTO> {
        @Override
        public IDCardInfoDTO parseNetworkResponse(Response response, int id) throws Exception {
            String string = response.body().string();
            string = string.replace(" ", "");
            Gson gson = new Gson();
            return gson.fromJson(string, IDCardInfoDTO.class);
        }
    }

    private void netWorkWarranty() {
        mProgressDialog.show();
        // Licensing uses the network, so it runs off the main thread and reports back only through
        // mHandler.
        new Thread(new Runnable() { // 在联网状态下进行授权并更新
            @Override
            public void run() {
                Manager manager = new Manager(mContext);
                IDCardQualityLicenseManager idCardLicenseManager = new IDCardQualityLicenseManager(mContext);
                manager.registerLicenseManager(idCardLicenseManager);
                manager.takeLicenseFromNetwork(uuid);
                // A positive result from checkCachedLicense counts as success; zero or less sends
                // message 2.
                if (idCardLicenseManager.checkCachedLicense() > 0) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    private void showErrorView(String errorMsg) {
        mProgressDialog.cancel();
        Intent intent = new Intent(mContext, NewErrorActivity.class);
        intent.putExtra("errorMsg", errorMsg);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        mProgressDialog.dismiss();
    }
}

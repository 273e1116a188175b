/*
 * Shows the card holder's portrait, ID number and name handed over by NewOCRActivity. On
 * confirmation it posts the ID number and the Base64 portrait as JSON to the collection API.
 * Success moves to NewCollectionActivity and closes this screen; failure opens NewErrorActivity
 * with a fixed message while this screen stays open.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.ocr;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.megvii.idcardquality.bean.IDCardAttr;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.bean.FaceCollectionDTO;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.net.Api;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base.BaseActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewErrorActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view.CustomProgressDialog;
import com.orhanobut.logger.Logger;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * 功能 人脸采集界面
 * 类名 NewOCRResultActivity
 */
public class NewOCRResultActivity extends BaseActivity {
    private Button buttonBack;
    private Button buttonCollection;
    private ImageView imageViewFace;
    private TextView textViewIdCard;
    private TextView textViewName;
    private IDCardAttr.IDCardSide mIDCardSide;
    private Dialog mProgressDialog;
    /**
     * Set only for a front-side scan; this and mIdCard are the two values sent in the collection
     * request.
     */
    private byte[] portraitImgData;
    private String mIdCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_result_new);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        imageViewFace = (ImageView) findViewById(R.id.ocr_result_image_portrait_image);
        textViewIdCard = (TextView) findViewById(R.id.ocr_result_textview_id_card);
        textViewName = (TextView) findViewById(R.id.ocr_result_textview_name);
        buttonCollection = (Button) findViewById(R.id.ocr_result_button_collection);
        buttonBack = (Button) findViewById(R.id.ocr_result_button_back);
        mProgressDialog = CustomProgressDialog.getInstance().createProgressDialog(mContext);
    }

    private void initData() {
        // 从SDK接口获得身份证正面照片
        mIDCardSide = getIntent().getIntExtra("side", 0) == 0 ? IDCardAttr.IDCardSide.IDCARD_SIDE_FRONT : IDCardAttr.IDCardSide.IDCARD_SIDE_BACK;
        if (mIDCardSide == IDCardAttr.IDCardSide.IDCARD_SIDE_FRONT) {
            portraitImgData = getIntent().getByteArrayExtra("portraitImg");
            // Requires the "portraitImg" extra to be present, since its length is read directly.
            Bitmap bitmap = BitmapFactory.decodeByteArray(portraitImgData, 0, portraitImgData.length);
            imageViewFace.setImageBitmap(bitmap);
            mIdCard = getIntent().getStringExtra("idcard");
            textViewIdCard.setText(mIdCard);
            textViewName.setText(getIntent().getStringExtra("name"));
        }
    }

    private void initEvent() {
        buttonCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled on both result paths: in onResponse and in
                // showErrorView.
                mProgressDialog.show();
                Api.getInstance().collectionBuilder()
                        .content(new Gson().toJson(new FaceCollectionDTO(mIdCard, Base64.encodeToString(portraitImgData, Base64.NO_WRAP)))) //
                        .mediaType(MediaType.parse("application/json; charset=utf-8")) //
                        .build() //
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, Response response, int id) {
                                Logger.e("采集个人信息失败：" + e.getMessage());
                                // The exception detail goes only to the log; the user sees a fixed
                                // message.
                                showErrorView("采集个人信息失败");
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                mProgressDialog.cancel();
                                Intent intent = new Intent(mContext, NewCollectionActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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

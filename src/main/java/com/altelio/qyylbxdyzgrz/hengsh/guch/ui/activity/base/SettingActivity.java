/*
 * Shows and edits four connection settings held as static fields on Constant: router key, base
 * URL, bundle name and update URL. onCreate copies the current static values into the text fields.
 * The save button reads them back, writes each one under its own key to the SPUtils store
 * "setting" and into Constant, calls Constant.settingWatcher() and closes. A hidden preset button
 * does the same with fixed values.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.SPUtils;

/**
 * 功能 配置界面
 * 类名 SettingActivity
 */
public class SettingActivity extends BaseActivity {

    EditText editTextRouterKey;
    EditText editTextURL;
    EditText editTextBundleName;
    EditText editTextUpdateURL;
    EditText editTextYWType;
    EditText editTextYWCode;

    /**
     * Created lazily by whichever button is pressed first and then reused by both, so both write
     * to the same "setting" store.
     */
    private SPUtils spUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The fields start from Constant's in-memory values, so they show what the running process
        // currently uses, including values saved earlier from this screen.
        editTextRouterKey = (EditText) findViewById(R.id.router_key_edit_text);
        editTextRouterKey.setText(Constant.ROUTER_KEY);
        editTextURL = (EditText) findViewById(R.id.request_url_edit_text);
        editTextURL.setText(Constant.BASE_URL);
        editTextBundleName = (EditText) findViewById(R.id.bundle_name_edit_text);
        editTextBundleName.setText(Constant.BUNDLE_NAME);
        editTextUpdateURL = (EditText) findViewById(R.id.update_edit_text);
        editTextUpdateURL.setText(Constant.UPDATE_URL);

        findViewById(R.id.router_key_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is taken as typed, with no trimming or check, so an empty field is saved
                // and applied as an empty string.
                String routerKey = editTextRouterKey.getText().toString();
                String url = editTextURL.getText().toString();
                String bundleName = editTextBundleName.getText().toString();
                String updateUrl = editTextUpdateURL.getText().toString();
                if (spUtils == null) {
                    spUtils = new SPUtils(mContext, "setting");
                }
                // Each value is written both to storage and to Constant, so it takes effect at
                // once without a reload.
                spUtils.putString("routerKey", routerKey);
                Constant.ROUTER_KEY = routerKey;
                spUtils.putString("url", url);
                Constant.BASE_URL = url;
                spUtils.putString("bundleName", bundleName);
                Constant.BUNDLE_NAME = bundleName;
                spUtils.putString("updateUrl", updateUrl);
                Constant.UPDATE_URL = updateUrl;
                // Called only after all four fields are updated, so it runs with the complete new
                // set.
                Constant.settingWatcher();
                finish();
            }
        });

        // GONE hides the button and frees its layout space. Its handler fills the text fields with
        // preset values and then saves them the same way the save button does.
        Button magic = (Button) findViewById(R.id.set_button);
        magic.setVisibility(View.GONE);
        magic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String routerKey = "C000000";
                editTextRouterKey.setText(routerKey);
                String url = "http://203.0.113.1:8081/cloudserver";
                editTextURL.setText(url);
                String bundleName = "qyylbxdyzgrz-alteLio";
                editTextBundleName.setText(bundleName);
                String updateUrl = "http://203.0.113.1:8081/cloudserver";
                editTextUpdateURL.setText(updateUrl);
                if (spUtils == null) {
                    spUtils = new SPUtils(mContext, "setting");
                }
                spUtils.putString("routerKey", routerKey);
                Constant.ROUTER_KEY = routerKey;
                spUtils.putString("url", url);
                Constant.BASE_URL = url;
                spUtils.putString("bundleName", bundleName);
                Constant.BUNDLE_NAME = bundleName;
                spUtils.putString("updateUrl", updateUrl);
                Constant.UPDATE_URL = updateUrl;
                Constant.settingWatcher();
                finish();
            }
        });
    }
}

/*
 * Builds a loading dialog from a fixed layout and style. The singleton holds no state, and each
 * call returns a new Dialog that has not yet been shown.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.R;

/**
 * 加载框
 */
public class CustomProgressDialog {

    private static CustomProgressDialog instance;

    public static CustomProgressDialog getInstance() {
        if (instance == null) {
            instance = new CustomProgressDialog();
        }
        return instance;
    }

    public Dialog createProgressDialog(Context context) {
        // Uses the loading_text string resource as the default message.
        return createProgressDialog(context, context.getString(R.string.loading_text));
    }

    public Dialog createProgressDialog(Context context, String message) {
        Dialog dialog = new Dialog(context, R.style.custom_progress_dialog);
        dialog.setContentView(R.layout.custom_progress_dialog);
        ((TextView) dialog.findViewById(R.id.id_tv_loadingmsg)).setText(message);
        // The Back key and touches outside cannot close it, so the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}

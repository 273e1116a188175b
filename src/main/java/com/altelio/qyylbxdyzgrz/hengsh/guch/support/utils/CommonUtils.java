/*
 * Static helpers with no shared state; each method stands alone, covering text checks, device
 * identity, user feedback, opening a PDF and writing files under a given folder.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * 通用工具
 */
public class CommonUtils {

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback, which returns the raw text, is not
            // expected to run.
            return s;
        }
    }

    // 设备 IMEI，无权限或无电话功能时使用 ANDROID_ID
    public static String getDeviceIMEI(Activity activity) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure here, such as a missing permission or tm being null on a device without
            // telephony, is swallowed so the ANDROID_ID fallback below runs.
            deviceId = tm.getDeviceId();
        } catch (Exception ignored) {
        }
        if (isEmpty(deviceId))
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns an empty string rather than null when neither source yields an id.
        return deviceId == null ? "" : deviceId;
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isMatch(String regex, String s) {
        // Pattern.matches needs the whole string to match, so the regex \d+ rejects 12a; null
        // input gives false instead of throwing.
        return s != null && Pattern.matches(regex, s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // 用系统中的 PDF 阅读器打开
    public static void openPDFReader(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        // NEW_TASK lets a context that is not an Activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast(context, "未找到 PDF 阅读器，文件已保存至：" + file.getAbsolutePath());
        }
    }

    public static File byteArray2file(byte[] bytes, String dir, String name) throws IOException {
        File file = new File(dir, name);
        // Creates any missing parent folders; the result of mkdirs is ignored, so a failure shows
        // up as the FileOutputStream exception instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public static boolean bitmap2Jpg(Bitmap bitmap, String dir, String name) {
        if (bitmap == null)
            return false;
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 100 is the highest JPEG quality. The method returns compress's own success flag, and
            // the stream closes after the call.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}

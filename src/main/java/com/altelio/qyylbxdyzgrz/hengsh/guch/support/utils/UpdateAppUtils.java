/*
 * Helpers for the update flow: a Wi-Fi check before downloading, and a system DownloadManager
 * request that fetches the new APK.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

/**
 * 应用更新
 */
public class UpdateAppUtils {

    public static boolean isWiFiActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, or an active network
        // that is not connected Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // 通过系统下载服务下载新版本
    public static long downloadApp(String url, Context context) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves the file to the public Downloads folder as the package name plus .apk.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, context.getPackageName() + ".apk");
        request.setMimeType("application/vnd.android.package-archive");
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns the id the system assigned to this download, which identifies it in later
        // queries.
        return dm.enqueue(request);
    }
}

/*
 * Read-only server version record: the latest version number, the enforcement flag and the
 * download address. versionNumber is a primitive int, so it reads 0 when never set, while the two
 * strings read null.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.bean;

/**
 * 服务器版本信息
 */
public class VersionDTO {

    // 最新版本号
    private int versionNumber;
    // 是否强制更新，"1" 为强制
    private String enforcement;
    // 下载地址
    private String downloadUrl;

    public int getVersionNumber() {
        return versionNumber;
    }

    public String getEnforcement() {
        return enforcement;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String toString() {
        return "VersionDTO{versionNumber=" + versionNumber + ", enforcement='" + enforcement + "', downloadUrl='" + downloadUrl + "'}";
    }
}

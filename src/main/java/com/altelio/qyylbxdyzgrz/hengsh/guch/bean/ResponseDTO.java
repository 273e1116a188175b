/*
 * Read-only holder of a verification result code and verifyId; nothing in this class assigns
 * either field.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.bean;

/**
 * 认证结果，result 为 "1" 时成功
 */
public class ResponseDTO {

    private String result;
    // 认证凭证
    private String verifyId;

    public String getResult() {
        return result;
    }

    public String getVerifyId() {
        return verifyId;
    }
}

/*
 * Write-only holder of the liveness data sent at login and at verification: the ID number, a delta
 * string, the best and environment photos, and the action photos. It has setters and no getters.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.bean;

import java.util.ArrayList;

/**
 * 登录和认证时上传的活体检测数据
 */
public class RecognitionDTO {

    // 身份证号
    private String uid;
    private String delta;
    private String bestPhoto;
    private String envPhoto;
    private ArrayList<String> actionPhotos;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDelta(String delta) {
        this.delta = delta;
    }

    public void setBestPhoto(String bestPhoto) {
        this.bestPhoto = bestPhoto;
    }

    public void setEnvPhoto(String envPhoto) {
        this.envPhoto = envPhoto;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show here.
     */
    public void setActionPhotos(ArrayList<String> actionPhotos) {
        this.actionPhotos = actionPhotos;
    }
}

/*
 * Holds an ID card number and a Base64 photo for the face collection upload, both set only through
 * the constructor.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.bean;

/**
 * 人像采集数据
 */
public class FaceCollectionDTO {

    private String idCard;
    // Base64 编码的人像照片
    private String base64Photo;

    public FaceCollectionDTO(String idCard, String base64Photo) {
        this.idCard = idCard;
        this.base64Photo = base64Photo;
    }
}

/*
 * Read-only holder of a recognised ID card's number and name; nothing in this class assigns either
 * field.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.bean;

/**
 * 身份证识别结果
 */
public class IDCardInfoDTO {

    private String id_card_number;
    private String name;

    public String getId_card_number() {
        return id_card_number;
    }

    public String getName() {
        return name;
    }
}

/*
 * Read-only holder of a person's ID number and name, with a toString that prints both fields and
 * shows an unset field as null.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.bean;

/**
 * 个人基本信息
 */
public class UserinfoDTO {

    private String idcard;
    private String name;

    public String getIdcard() {
        return idcard;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "UserinfoDTO{idcard='" + idcard + "', name='" + name + "'}";
    }
}

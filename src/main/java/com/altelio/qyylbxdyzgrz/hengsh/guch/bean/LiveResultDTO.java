/*
 * Read-only holder of a liveness check's result text, never assigned here.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.bean;

/**
 * 活体检测结果
 */
public class LiveResultDTO {

    private String result;

    public String getResult() {
        return result;
    }
}

/*
 * Mutable static values: the fallback channel that CommonHeaderInterceptor uses, and the base
 * addresses for API and web pages.
 */
package com.example.qnjisuanqi;

/**
 * 常量配置：基础地址与渠道兜底值。
 */
public class Constants {

    /** 渠道兜底值 */
    public static String CHANNEL_NAME = "and0001";

    /** API & H5 基础地址 */
    public static String baseUrl = "https://www.service-host.example/ces/";
    public static String webBase = "https://www.service-host.example/ces/";

    /**
     * 设置基础地址（当前与包名无关，始终为同一地址）。
     */
    public static void initBaseUrlByPackage(String packageName) {
        // The packageName argument is not read; both fields are set to fixed values.
        baseUrl = "https://www.service-host.example/ces/";
        webBase = "https://www.service-host.example/ces/";
    }
}

/*
 * Reads the system ANDROID_ID through the given context's content resolver on each call and
 * returns it without storing it.
 */
package com.example.qnjisuanqi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

/**
 * 设备唯一标识获取工具
 * 通过 Android 系统 ID (Settings.Secure.ANDROID_ID) 获取
 */
public class DeviceIdUtils {
	private static final String PREFS_FILE = "device_id_prefs";
	private static final String PREFS_DEVICE_ID = "device_id";

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // A null context throws NullPointerException here.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}

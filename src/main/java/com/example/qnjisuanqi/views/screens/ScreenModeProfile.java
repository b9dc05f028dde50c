/*
 * Maps every AreaType to an AreaProfile filled from AreaProfile.defaultFor, each replaceable
 * through set, plus minimum window sizes in dp shared across the process.
 */
package com.example.qnjisuanqi.views.screens;

import java.util.EnumMap;

public final class ScreenModeProfile {
    // 最小窗口尺寸（dp）
    private static int minWidthDp = 120;
    private static int minHeightDp = 240;
    private final EnumMap<AreaType, AreaProfile> areas = new EnumMap<>(AreaType.class);

    private ScreenModeProfile() {
        for (AreaType t : AreaType.values()) {
            areas.put(t, AreaProfile.defaultFor(t));
        }
    }

    public static ScreenModeProfile defaultProfile() {
        return new ScreenModeProfile();
    }

    public AreaProfile get(AreaType type) {
        return areas.get(type);
    }

    /**
     * A null profile may be stored, after which get returns null for that type.
     */
    public void set(AreaType type, AreaProfile profile) {
        areas.put(type, profile);
    }

    // 服务使用的默认画像
    public static ScreenModeProfile defaultProfileForService() {
        return defaultProfile();
    }

    // 读取最小窗口尺寸（dp）
    public static int getMinWidthDp() { return minWidthDp; }
    public static int getMinHeightDp() { return minHeightDp; }

    // 设置最小窗口尺寸（dp），非正值忽略
    public static synchronized void setMinWidthDp(int dp) {
        if (dp <= 0) return;
        minWidthDp = dp;
    }
    public static synchronized void setMinHeightDp(int dp) {
        if (dp <= 0) return;
        minHeightDp = dp;
    }
}

/*
 * Holds a dp height and width for one screen area, gives the default size for each AreaType, and
 * converts dp or sp to pixels. Conversion uses the shared UiMetrics instance when UiMetrics.get()
 * returns one, and otherwise scales by the given DisplayMetrics, or by 1 when that is null. The
 * estimate methods return 0 for a dimension of 0 or less, so callers read 0 as "not set".
 */
package com.example.qnjisuanqi.views.screens;

import android.util.DisplayMetrics;

import com.example.qnjisuanqi.utils.UiMetrics;

/**
 * 单区域布局参数配置
 * - heightDp / widthDp：区域高度/宽度（单位 dp），0 表示未设置
 */
public final class AreaProfile {
    public final int heightDp;
    public final int widthDp;

    public AreaProfile(int heightDp, int widthDp) {
        this.heightDp = heightDp;
        this.widthDp = widthDp;
    }

    // 各区域类型的默认尺寸
    public static AreaProfile defaultFor(AreaType type) {
        // Zero in a dimension means unset; for example, SETTING_BAR gets only a 30dp height and
        // MAIN_WINDOW only a 200dp width.
        switch (type) {
            case SETTING_BAR:
                return new AreaProfile(30, 0);
            case MAIN_WINDOW:
                return new AreaProfile(0, 200);
            case MAIN_SETTING_BUTTON:
                return new AreaProfile(45, 45);
            case MAIN_TEXT_START:
                return new AreaProfile(45, 0);
            case MAIN_TEXT_RUNNING:
                return new AreaProfile(45, 0);
            case POP_WINDOW:
                return new AreaProfile(30, 30);
            default:
                return new AreaProfile(0, 0);
        }
    }

    public AreaProfile withFontSize(int sp) {
        return new AreaProfile(
                heightDp,
                widthDp
        );
    }

    // dp/sp -> px 工具
    public static int dpToPx(int dp, DisplayMetrics dm) {
        UiMetrics um = UiMetrics.get();
        if (um != null) return um.dpToPx(dp);
        // Example without UiMetrics: 45dp at density 2.75 is 123.75, which rounds to 124px.
        float d = (dm != null ? dm.density : 1f);
        return Math.round(dp * d);
    }
    public static int spToPx(int sp, DisplayMetrics dm) {
        UiMetrics um = UiMetrics.get();
        if (um != null) return um.spToPx(sp);
        float sd = (dm != null ? dm.scaledDensity : 1f);
        return Math.round(sp * sd);
    }

    /**
     * 根据 dp 尺寸估算当前区域的像素尺寸（px），未设置时返回 0。
     */
    public int estimateWidthPx(DisplayMetrics dm) {
        // Returns 0 rather than converting when the width is 0 or negative, so an unset width
        // never becomes a real pixel size.
        if (widthDp > 0) return dpToPx(widthDp, dm);
        return 0;
    }
    public int estimateHeightPx(DisplayMetrics dm) {
        if (heightDp > 0) return dpToPx(heightDp, dm);
        return 0;
    }


}

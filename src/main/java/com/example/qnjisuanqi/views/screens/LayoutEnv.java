/*
 * Immutable snapshot of screen size, orientation, window flags, layout type and density factors,
 * which ModeProfile.compute reads to size a window.
 */
package com.example.qnjisuanqi.views.screens;

import android.util.DisplayMetrics;

public final class LayoutEnv {
    public final int screenW, screenH;
    public final boolean portrait, isSetting, isPopWindow, showManualReset;
    public final int layoutType;
    public final float density;
    public final float scaledDensity;
    public LayoutEnv(int screenW, int screenH,
                     boolean portrait, boolean isSetting, boolean isPopWindow, boolean showManualReset,
                     int layoutType, float density, float scaledDensity){
        this.screenW = screenW;
        this.screenH = screenH;
        this.portrait = portrait;
        this.isSetting = isSetting;
        this.isPopWindow = isPopWindow;
        this.showManualReset = showManualReset;
        this.layoutType = layoutType;
        this.density = density;
        this.scaledDensity = scaledDensity;
    }
    /**
     * Builds a new DisplayMetrics carrying only density, scaledDensity and pixel size; other
     * fields such as densityDpi are not set here, so they do not carry device values.
     */
    public DisplayMetrics toDisplayMetrics(){
        DisplayMetrics dm = new DisplayMetrics();
        dm.density = density;
        dm.scaledDensity = scaledDensity;
        dm.widthPixels = screenW;
        dm.heightPixels = screenH;
        return dm;
    }
}

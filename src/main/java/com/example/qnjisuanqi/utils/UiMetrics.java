/*
 * Keeps the display density, dpi and text scale read in init, and converts dp and sp to pixels for
 * the floating UI. A later init replaces the instance. The setters change only density and dpi, so
 * spToPx keeps the text scale read in init.
 */
package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density shared by the floating UI. get() is null until init(Context) has run.
 */
public final class UiMetrics {
    /**
     * volatile, so an instance made by init on one thread is seen by get on another.
     */
    private static volatile UiMetrics sInstance;

    private float density;
    private int densityDpi;
    private float scaledDensity;

    private UiMetrics(DisplayMetrics dm) {
        this.density = dm.density;
        this.densityDpi = dm.densityDpi;
        this.scaledDensity = dm.scaledDensity;
    }

    public static void init(Context context) {
        sInstance = new UiMetrics(context.getResources().getDisplayMetrics());
    }

    public static UiMetrics get() {
        return sInstance;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public int dpToPx(int dp) {
        // Rounded to the nearest pixel; for example, 10 dp at density 2.75 is 27.5, which becomes
        // 28.
        return Math.round(dp * density);
    }

    public int spToPx(int sp) {
        return Math.round(sp * scaledDensity);
    }
}

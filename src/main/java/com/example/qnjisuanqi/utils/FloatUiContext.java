/*
 * Produces contexts, display metrics and inflaters that ignore the user's font scale and
 * display-size setting, by pinning fontScale to 1.0 and densityDpi to the device's stable density.
 * The stable density is resolved once and cached in a volatile static field. wrap returns the
 * source unchanged when it already matches, and also returns it on any error.
 */
package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

public final class FloatUiContext {
    /**
     * Written without a lock, so concurrent first calls may each compute the value, but every
     * write stores a positive dpi.
     */
    private static volatile Integer cachedStableDensityDpi;

    private FloatUiContext() {
    }

    public static Context wrap(Context source) {
        if (source == null) {
            return null;
        }
        try {
            Configuration current = source.getResources().getConfiguration();
            int stableDensityDpi = resolveStableDensityDpi(source);
            // Both checks must pass for source to be returned without a new context.
            boolean densityMatch = current.densityDpi == stableDensityDpi;
            boolean scaleMatch = current.fontScale == 1.0f;
            if (densityMatch && scaleMatch) {
                return source;
            }
            // Copying the current configuration keeps its other settings, such as locale and
            // orientation. Only fontScale and densityDpi are replaced.
            Configuration next = new Configuration(current);
            next.fontScale = 1.0f;
            next.densityDpi = stableDensityDpi;
            return source.createConfigurationContext(next);
        } catch (Throwable ignored) {
        }
        return source;
    }

    /**
     * With a null source, returns fresh metrics at density 1.0 and DENSITY_DEFAULT, which is 160
     * dpi.
     */
    public static DisplayMetrics displayMetrics(Context source) {
        Context wrapped = wrap(source);
        if (wrapped == null) {
            DisplayMetrics fallback = new DisplayMetrics();
            fallback.density = 1.0f;
            fallback.scaledDensity = 1.0f;
            fallback.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
            return fallback;
        }
        DisplayMetrics metrics = wrapped.getResources().getDisplayMetrics();
        try {
            // Setting scaledDensity equal to density makes sp convert exactly like dp. For
            // example, 14sp at density 2.0 becomes 28 px whatever the user's font scale.
            metrics.scaledDensity = metrics.density;
        } catch (Throwable ignored) {
        }
        return metrics;
    }

    public static LayoutInflater layoutInflater(Context source) {
        Context wrapped = wrap(source);
        return wrapped == null ? LayoutInflater.from(source) : LayoutInflater.from(wrapped);
    }

    /**
     * Tries, in order, a context configured with DENSITY_DEVICE_STABLE, then the system resources,
     * then the source's resources, and finally 160 dpi. The first positive value wins and is
     * cached.
     */
    private static int resolveStableDensityDpi(Context source) {
        Integer cached = cachedStableDensityDpi;
        if (cached != null && cached > 0) {
            return cached;
        }
        int stable = 0;
        try {
            Configuration next = new Configuration();
            next.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            Context stableContext = source.createConfigurationContext(next);
            DisplayMetrics metrics = stableContext.getResources().getDisplayMetrics();
            stable = metrics.densityDpi;
        } catch (Throwable ignored) {
        }
        if (stable <= 0) {
            try {
                DisplayMetrics systemMetrics = Resources.getSystem().getDisplayMetrics();
                stable = systemMetrics.densityDpi;
            } catch (Throwable ignored) {
            }
        }
        if (stable <= 0) {
            try {
                DisplayMetrics appMetrics = source.getResources().getDisplayMetrics();
                stable = appMetrics.densityDpi;
            } catch (Throwable ignored) {
            }
        }
        if (stable <= 0) {
            stable = DisplayMetrics.DENSITY_DEFAULT;
        }
        // Once stored, later calls return this value and skip all lookups, even if the display
        // configuration changes afterwards.
        cachedStableDensityDpi = stable;
        return stable;
    }
}

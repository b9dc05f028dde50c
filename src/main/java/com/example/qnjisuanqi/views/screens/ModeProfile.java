/*
 * Keeps one cached ModeProfile per screen type and Mode, each holding a ScreenModeProfile of area
 * sizes, and turns a LayoutEnv into a LayoutResult for a floating window. initProfile finds or
 * creates the instance, and on creation it loads the area profile from the ProvidersRegistry
 * creator for that pair, falling back to the service default. compute sizes a pop window from its
 * POP_WINDOW area. A normal window gets a fixed 127dp width capped at 95% of the long screen edge,
 * wrap-content height, and the offset stored by SessionManager. Cache access locks on the class,
 * and compute locks on each instance.
 */
package com.example.qnjisuanqi.views.screens;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.views.screens.providers.ProvidersRegistry;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class ModeProfile {
    Mode mode;
    public final int screenType;
    /**
     * True only for MODE2; it is set once at construction and is not read within this class.
     */
    public final boolean mapAdapterFlag;
    private ScreenModeProfile screenModeProfile;
    private static final String TAG = "ModeProfile";

    // 缓存表：键=screenType，值=按 mode 缓存的 ModeProfile
    private static final Map<Integer, EnumMap<Mode, ModeProfile>> PROFILES = new HashMap<>();
    /**
     * Creators keyed by screen type, then by Mode, read once when the class loads; a pair with no
     * entry keeps the default area profile.
     */
    private static final Map<Integer, EnumMap<Mode, ProvidersRegistry.ProviderCreator>> PROVIDER_REGISTRY = ProvidersRegistry.getRegistry();

    public ModeProfile(Mode mode, int screenType) {
        this.mode = mode;
        this.screenType = screenType;
        if (mode == Mode.MODE2) {
            this.mapAdapterFlag = true;
        } else {
            this.mapAdapterFlag = false;
        }
    }

    /**
     * Every call for a given screen type and mode returns the same instance, so its provider is
     * loaded at most once; the class lock stops two threads from each creating one.
     */
    public synchronized static ModeProfile initProfile(Mode mode, int screenType) {
        EnumMap<Mode, ModeProfile> profilesByMode = PROFILES.get(screenType);
        if (profilesByMode == null) {
            profilesByMode = new EnumMap<>(Mode.class);
            PROFILES.put(screenType, profilesByMode);
        }
        ModeProfile profile = profilesByMode.get(mode);
        if (profile != null) return profile;
        profile = new ModeProfile(mode, screenType);
        // The provider loads before the instance enters the cache, so a cached profile always has
        // screenModeProfile set.
        profile.loadProvider();
        profilesByMode.put(mode, profile);
        return profile;
    }

    private void loadProvider() {
        // The default is set first, so a missing creator, a null result or an exception from
        // create() all still leave a usable profile.
        this.screenModeProfile = ScreenModeProfile.defaultProfileForService();
        EnumMap<Mode, ProvidersRegistry.ProviderCreator> creatorsByMode = PROVIDER_REGISTRY.get(screenType);
        if (creatorsByMode != null) {
            ProvidersRegistry.ProviderCreator creator = creatorsByMode.get(mode);
            if (creator != null) {
                try {
                    ScreenModeProfile created = creator.create();
                    if (created != null) this.screenModeProfile = created;
                } catch (Exception ignore) {
                }
            }
        }
    }

    public synchronized LayoutResult compute(@Nullable LayoutEnv env) {
        if (env == null) {
            // A null env yields an all-zero size and offset with CENTER gravity.
            return new LayoutResult(0, 0, 0, 0, Gravity.CENTER, 0);
        }
        // Covers an instance made with the public constructor and never given loadProvider; the
        // default is then stored for later calls.
        ScreenModeProfile profile = this.screenModeProfile != null ? this.screenModeProfile : ScreenModeProfile.defaultProfileForService();
        if (this.screenModeProfile == null) this.screenModeProfile = profile;
        final DisplayMetrics dm = env.toDisplayMetrics();
        // Debug logging catches Throwable, so a logging failure cannot break the layout
        // computation.
        if (SessionManager.isDebug()) {
            try {
                Log.d(TAG, "compute enter: mode="+mode+", screenType="+screenType
                        + ", env={w="+env.screenW+", h="+env.screenH
                        + ", pop="+env.isPopWindow+", setting="+env.isSetting
                        + ", lt="+env.layoutType+"}"
                        + ", dm={w="+dm.widthPixels+", h="+dm.heightPixels
                        + ", dens="+dm.density+", sd="+dm.scaledDensity+", dpi="+dm.densityDpi+"}");
            } catch (Throwable ignore) {}
        }

        int widthPx;
        int heightPx;
        int x = 0, y = 0;
        final int gravity = android.view.Gravity.CENTER;
        // Longest screen edge in px: the env size first, then the metrics size, which here matches
        // env because dm is built from it, else 1080. A 1080x2400 screen gives 2400, so the width
        // cap is 2280.
        final float longEdge = Math.max(env.screenW, env.screenH) > 0 ? Math.max(env.screenW, env.screenH) : (dm.widthPixels > 0 ? Math.max(dm.widthPixels, dm.heightPixels) : 1080f);

        if (env.isPopWindow) {
            AreaProfile pop = profile.get(AreaType.POP_WINDOW);
            // pop is null only if set stored null for POP_WINDOW; a 200px square is used then.
            if (pop == null) {
                heightPx = widthPx = 200;
            } else {
                // The pop window is square and uses the POP_WINDOW width for both sides, so the
                // default 30dp at density 3 gives 90x90, and a width of 0 gives 0x0.
                widthPx = heightPx =pop.estimateWidthPx(dm);
            }
            if (SessionManager.isDebug()) {
                try { Log.d(TAG, "compute popWindow: size="+widthPx); } catch (Throwable ignore) {}
            }
        } else {
            // 普通窗口统一 127dp 固定宽度，高度 WRAP_CONTENT（-2）
            final int fixedWidthDp = 127;
            // 以像素计的宽度，并限制在屏幕长边的 95%
            int wPx = AreaProfile.dpToPx(fixedWidthDp, dm);
            // 不对宽度做下限夹取
            wPx = Math.min(wPx, (int)(longEdge * 0.95f));
            if (SessionManager.isDebug()) {
                try { Log.d(TAG, "compute normal: fixedWidthDp=" + fixedWidthDp + ", longEdge=" + longEdge + ", clamps={maxW="+(int)(longEdge * 0.95f)+"}, height=WRAP_CONTENT"); } catch (Throwable ignore) {}
            }
            // Example: 127dp at density 3 is 381px, which is under the 2280px cap of a 2400px long
            // edge, so 381 is used.
            widthPx = wPx;
            heightPx = WindowManager.LayoutParams.WRAP_CONTENT;
            // A saved offset replaces the zero default only when it is non-null; an exception
            // while reading it leaves 0.
            try { Integer sx = SessionManager.floatWindowX(); if (sx != null) x = sx; } catch (Throwable ignore) {}
            try { Integer sy = SessionManager.floatWindowY(); if (sy != null) y = sy; } catch (Throwable ignore) {}
        }

        // Gravity is always CENTER, and layoutType is copied from env unchanged.
        LayoutResult result = new LayoutResult(widthPx, heightPx, x, y, gravity, env.layoutType);
        if (SessionManager.isDebug()) {
            try { Log.d(TAG, "compute result: size={"+widthPx+"x"+heightPx+"}, offset=("+x+","+y+")"
                    + ", gravity="+android.view.Gravity.CENTER + ", lt="+env.layoutType+")"); } catch (Throwable ignore) {}
        }
        return result;
    }
}

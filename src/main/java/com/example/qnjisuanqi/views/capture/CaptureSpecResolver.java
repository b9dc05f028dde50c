/*
 * Decides the capture dimensions for the floating service. MODE2 reads the display's real metrics
 * and orders them so the longer side is the width. Other modes, and every MODE2 failure, use the
 * service's screen width and height. Each result carries a source label saying which branch
 * produced it.
 */
package com.example.qnjisuanqi.views.capture;

import android.util.DisplayMetrics;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;

public final class CaptureSpecResolver {
    private CaptureSpecResolver() {}

    public static CaptureSpec resolve(NewFloatingWindowService service, Mode mode) {
        if (service == null) {
            return new CaptureSpec(1, 1, 0, "service_null");
        }
        // Any mode other than MODE2, including null, takes the legacy path.
        if (mode == Mode.MODE2) {
            return resolveMode2Landscape(service);
        }
        return resolveLegacy(service);
    }

    public static CaptureSpec resolveLegacy(NewFloatingWindowService service) {
        // The null checks keep this public method usable with a null service; CaptureSpec then
        // clamps to 1x1.
        int width = service != null ? service.getScreenWidth() : 1;
        int height = service != null ? service.getScreenHeight() : 1;
        return new CaptureSpec(width, height, 0, "legacy_screen_metrics");
    }

    /**
     * 模式2优先使用真实屏幕尺寸并按横屏排列（长边为宽），失败时回退到常规屏幕尺寸。
     */
    public static CaptureSpec resolveMode2Landscape(NewFloatingWindowService service) {
        // Computed first so every fallback branch below reuses the same legacy size.
        CaptureSpec legacy = resolveLegacy(service);
        if (service == null || service.getWindowManagerInstance() == null) {
            return new CaptureSpec(legacy.width, legacy.height, 0, "mode2_fallback_legacy");
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            service.getWindowManagerInstance().getDefaultDisplay().getRealMetrics(metrics);
            int realW = Math.max(1, metrics.widthPixels);
            int realH = Math.max(1, metrics.heightPixels);
            // Example: real metrics 1080x2400 in portrait give landscapeW 2400 and landscapeH
            // 1080.
            int landscapeW = Math.max(realW, realH);
            int landscapeH = Math.min(realW, realH);
            return new CaptureSpec(landscapeW, landscapeH, 0, "mode2_real_metrics_landscape");
        } catch (Throwable ignored) {
            return new CaptureSpec(legacy.width, legacy.height, 0, "mode2_exception_fallback_legacy");
        }
    }
}

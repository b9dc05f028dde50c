package com.example.qnjisuanqi.auth;

import android.content.Context;
import android.util.Log;

import com.example.qnjisuanqi.utils.GsonProvider;

import java.util.Map;

/**
 * 分析权限模拟层，当前统一放行，不做校验。
 */
public final class AnalysisAuthManager {
    private static final String TAG = "AnalysisAuthManager";
    private static final Object LOCK = new Object();
    private static final boolean BYPASS_ANALYSIS_AUTH = true;

    private static AnalysisAuthModels.BundleData sBundle;

    private AnalysisAuthManager() {}

    public static final class InstallResult {
        public final boolean success;
        public final String code;
        public final String message;

        private InstallResult(boolean success, String code, String message) {
            this.success = success;
            this.code = code;
            this.message = message;
        }

        public static InstallResult success() {
            return new InstallResult(true, "", "");
        }

        public static InstallResult fail(String code, String message) {
            return new InstallResult(false, code, message);
        }
    }

    public static InstallResult installFromStartArgs(Context context, Map<?, ?> startArgs) {
        if (startArgs == null) return InstallResult.fail("AUTH_ARGS_EMPTY", "start args empty");
        Object authBundleObj = startArgs.get("authBundle");
        if (!(authBundleObj instanceof Map)) {
            return InstallResult.fail("AUTH_BUNDLE_MISSING", "authBundle missing");
        }
        try {
            String json = GsonProvider.get().toJson(authBundleObj);
            AnalysisAuthModels.BundleData bundle = GsonProvider.get().fromJson(json, AnalysisAuthModels.BundleData.class);
            return installBundle(context, bundle);
        } catch (Throwable t) {
            Log.w(TAG, "parse auth bundle failed", t);
            return InstallResult.fail("AUTH_BUNDLE_INVALID", "authBundle parse failed");
        }
    }

    public static InstallResult installBundle(Context context, AnalysisAuthModels.BundleData bundle) {
        Log.i(TAG, "analysis auth bypassed, skip installBundle verify");
        synchronized (LOCK) {
            sBundle = bundle;
        }
        return InstallResult.success();
    }

    public static AnalysisAuthModels.BundleData getBundle() {
        synchronized (LOCK) {
            return sBundle;
        }
    }

    public static long getRefreshAfter() {
        synchronized (LOCK) {
            return sBundle == null ? 0L : sBundle.refreshAfter;
        }
    }

    public static long getExpireAt() {
        synchronized (LOCK) {
            return sBundle == null ? 0L : sBundle.expiresAt;
        }
    }

    public static void updateBundle(AnalysisAuthModels.BundleData bundle) {
        synchronized (LOCK) {
            sBundle = bundle;
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            if (sBundle != null) {
                Log.i(TAG, "clear engine auth sessionId=" + sBundle.sessionId);
            }
            sBundle = null;
        }
    }

    public static boolean canUseEngine(Context context) {
        return true;
    }

    public static boolean isBypassed() {
        return BYPASS_ANALYSIS_AUTH;
    }
}

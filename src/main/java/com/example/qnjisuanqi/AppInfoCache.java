/*
 * Keeps package, version, manifest meta-data and device-ID values in static fields so any code can
 * read them without a Context. init fills the fields once, using double-checked locking on the
 * volatile inited flag. Each getter calls ensure(), which throws IllegalStateException until init
 * has completed. The device UUID is loaded lazily on the first getDeviceUUID call, checked against
 * the copy saved in SharedPreferences, and can be forced to reload with refreshDeviceUUID.
 * logDebugInfo can run init itself and then logs the cached values together with the channel from
 * ChannelManager.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppInfoCache {

    private static final String TAG = "AppInfoCache";

    private static final String PREF_NAME = "app_info_cache";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    // meta 里读取 debug 配置：manifest 对应：<meta-data android:name="IS_DEBUG" .../>
    private static final String META_IS_DEBUG = "IS_DEBUG";

    /**
     * Volatile so that the unsynchronized checks in init and ensure see the write at the end of
     * the synchronized block. Because it is written last, a reader that sees true also sees the
     * fields set before it.
     */
    private static volatile boolean inited = false;

    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not hold on to an Activity. It stays null until init runs, and ensureDeviceUUIDLoaded does
     * nothing while it is null.
     */
    private static Context appCtx;

    // 基本信息（启动即可确定）
    private static String packageName = "";
    private static String versionName = "";
    private static long firstInstallTime = 0L;
    private static long lastUpdateTime = 0L;
    private static String umengKey = "";

    // 设备号（懒加载，缓存到 SP）
    private static String deviceUUID = "";

    // debug 标志：来自 meta-data，init 时缓存
    private static boolean isDebug = false;

    private AppInfoCache() {}

    /** 必须在 Application#onCreate 调用一次 */
    public static void init(Context context) {
        // Fast path without the lock. The second check inside the lock covers a thread that waited
        // while another thread finished init.
        if (inited) return;
        synchronized (AppInfoCache.class) {
            if (inited) return;

            appCtx = context.getApplicationContext();
            packageName = appCtx.getPackageName();

            PackageManager pm = appCtx.getPackageManager();

            // ===== 1) 版本信息 =====
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                // versionName may be null, so it is stored as "" and getVersionName never returns
                // null.
                versionName = pi.versionName != null ? pi.versionName : "";
                firstInstallTime = pi.firstInstallTime;
                lastUpdateTime = pi.lastUpdateTime;
            } catch (Exception e) {
                // On failure versionName stays "" and both times stay 0, which logDebugInfo prints
                // as empty strings.
                Log.w(TAG, "read PackageInfo fail: " + e.getMessage());
            }

            // ===== 2) meta：UMENG_APPKEY + DEBUG =====
            try {
                ApplicationInfo ai =
                        pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    // 友盟 AppKey
                    umengKey = valueOrEmpty(ai.metaData.getString("UMENG_APPKEY"));

                    // 是否debug：支持不同类型（Boolean / String）
                    try {
                        // Read as Object because the meta-data value may come back as a Boolean, a
                        // String or a number, depending on how it is written.
                        Object v = ai.metaData.get(META_IS_DEBUG);
                        if (v != null) {
                            if (v instanceof Boolean) {
                                isDebug = (Boolean) v;
                            } else {
                                // Anything that is not a Boolean is compared as trimmed text. For
                                // example, " True " gives true, the integer 1 becomes "1" and
                                // gives true, and "yes" gives false.
                                String s = String.valueOf(v).trim();
                                isDebug = "true".equalsIgnoreCase(s) || "1".equals(s);
                            }
                        }
                    } catch (Throwable ignore) {
                        Log.w(TAG, "read IS_DEBUG meta fail: " + ignore.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "read meta fail: " + e.getMessage());
            }

            // Set even when both reads above failed, so init never runs a second time and the
            // fields keep their defaults.
            inited = true;
            Log.d(TAG, "init done version=" + versionName + ", isDebug=" + isDebug);
        }
    }

    public static Context getAppContext() { return appCtx; }

    // ================= debug 标志：单例缓存 =================
    public static boolean isDebug() {
        ensure();
        return isDebug;
    }

    /**
     * Returns "" for null, for blank text and for the word "null" in any case; otherwise it
     * returns the trimmed text. For example, " abc " gives "abc" and " NULL " gives "".
     */
    private static String valueOrEmpty(String s) {
        if (s == null) return "";
        s = s.trim();
        if ("null".equalsIgnoreCase(s)) return "";
        return s;
    }

    private static void ensure() {
        if (!inited) {
            throw new IllegalStateException("AppInfoCache not initialized. Call AppInfoCache.init() in Application.onCreate().");
        }
    }

    // ================= Getter =================

    public static String getPackageName() { ensure(); return packageName; }

    public static String getVersionName() { ensure(); return versionName; }

    public static long getFirstInstallTime() { ensure(); return firstInstallTime; }

    public static long  getLastUpdateTime() { ensure(); return lastUpdateTime; }

    public static String getUmengKey() { ensure(); return umengKey; }

    /**
     * deviceUUID：懒加载，与 SP 中已保存的值比较，变化时更新 SP。
     */
    public static String getDeviceUUID() {
        ensure();
        // Cheap check outside the lock; the synchronized loader checks again before doing any
        // work.
        if (deviceUUID.isEmpty()) {
            ensureDeviceUUIDLoaded();
        }
        return deviceUUID;
    }

    /**
     * Passes true so the stored ID and the current ID are compared again even when a value is
     * already cached.
     */
    public static void refreshDeviceUUID() {
        ensure();
        ensureDeviceUUIDLoaded(true);
    }

    private static void ensureDeviceUUIDLoaded() {
        ensureDeviceUUIDLoaded(false);
    }

    /**
     * Class-level synchronized, so it uses the same monitor as init's block and two callers cannot
     * write SharedPreferences at the same time.
     */
    private static synchronized void ensureDeviceUUIDLoaded(boolean forceRefresh) {
        if (!forceRefresh && !deviceUUID.isEmpty()) return;
        if (appCtx == null) return;

        try {
            SharedPreferences sp = appCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String saved = valueOrEmpty(sp.getString(KEY_DEVICE_UUID, ""));
            String current = valueOrEmpty(DeviceIdUtils.getDeviceId(appCtx));

            // First run: the current ID is saved and used even if it is empty.
            if (saved.isEmpty()) {
                sp.edit().putString(KEY_DEVICE_UUID, current).apply();
                deviceUUID = current;
                return;
            }

            // A matching ID, or an empty current read, keeps the saved value, so a failed read
            // never replaces a good one. For example, saved "A" with current "" gives "A", while
            // saved "A" with current "B" saves and returns "B".
            if (saved.equals(current) || current.isEmpty()) {
                deviceUUID = saved;
                return;
            }

            Log.w(TAG, "deviceUUID changed old=" + saved + " new=" + current);
            sp.edit().putString(KEY_DEVICE_UUID, current).apply();
            deviceUUID = current;
        } catch (Throwable t) {
            Log.w(TAG, "deviceUUID load fail: " + t.getMessage());
        }
    }

    public static void logDebugInfo(Context context) {
        // Lets this method be called before Application code has run init; if init throws, the
        // error is logged and swallowed.
        if (!inited && context != null) {
            try {
                init(context);
            } catch (Throwable t) {
                Log.w(TAG, "logDebugInfo init fail: " + t.getMessage());
            }
        }
        // Stops when there was no context to initialize with or when init failed.
        if (!inited) return;

        // This step reads the deviceUUID field directly, without loading it, so the log shows it
        // empty unless getDeviceUUID has already run.
        String channel = ChannelManager.getChannel(appCtx);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // A time of 0 or less, which is left when PackageInfo could not be read, is printed as an
        // empty string.
        String installTime = firstInstallTime > 0 ? sdf.format(new Date(firstInstallTime)) : "";
        String updateTime = lastUpdateTime > 0 ? sdf.format(new Date(lastUpdateTime)) : "";

        // 统一输出：包名 版本号 渠道名 友盟key deviceUUID
        Log.e("AppInit",
                "ts=" + System.currentTimeMillis() +
                        ", package=" + packageName +
                        ", version=" + versionName +
                        ", channel=" + channel +
                        ", umengKey=" + umengKey +
                        ", deviceUUID=" + deviceUUID +
                        ", isDebug=" + isDebug +
                        ", firstInstall=" + installTime +
                        ", lastUpdate=" + updateTime +
                        ", sdkInt=" + Build.VERSION.SDK_INT +
                        ", abi=" + (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                        ? Build.SUPPORTED_ABIS[0] : "")
        );
    }

}

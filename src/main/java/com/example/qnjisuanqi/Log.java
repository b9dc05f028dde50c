/*
 * Wraps android.util.Log behind one process-wide DEBUG switch. While the switch is off, which is
 * the default, every method returns 0 without logging. A null tag falls back to mjLog and a null
 * message to an empty string, and any Throwable thrown by the platform call is swallowed and
 * reported as 0.
 */
package com.example.qnjisuanqi;

/**
 * 统一控制全项目日志的轻量包装。
 * 默认不输出，仅在 DEBUG 打开时打印。
 */
public final class Log {
    private static final String DEFAULT_TAG = "mjLog";
    /**
     * Marked volatile so that a setDebug call on one thread is seen by logging calls on other
     * threads without locking.
     */
    private static volatile boolean DEBUG = false;

    private Log() {}

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static int d(String tag, String msg) {
        if (!DEBUG) return 0;
        // Returns whatever android.util.Log returns, the number of bytes written, so callers
        // cannot tell a disabled log from a failed one.
        try { return android.util.Log.d(tag == null ? DEFAULT_TAG : tag, msg == null ? "" : msg); }
        catch (Throwable ignored) { return 0; }
    }

    public static int i(String tag, String msg) {
        if (!DEBUG) return 0;
        try { return android.util.Log.i(tag == null ? DEFAULT_TAG : tag, msg == null ? "" : msg); }
        catch (Throwable ignored) { return 0; }
    }

    /**
     * The defaults are worked out before the DEBUG check, but the result is the same: 0 when
     * disabled.
     */
    public static int w(String tag, String msg) {
        String t = tag == null ? DEFAULT_TAG : tag;
        String m = msg == null ? "" : msg;
        if (!DEBUG) return 0;
        try { return android.util.Log.w(t, m); }
        catch (Throwable ignored) { return 0; }
    }

    public static int w(String tag, String msg, Throwable tr) {
        String t = tag == null ? DEFAULT_TAG : tag;
        String m = msg == null ? "" : msg;
        if (!DEBUG) return 0;
        try { return android.util.Log.w(t, m, tr); }
        catch (Throwable ignored) { return 0; }
    }

    public static int e(String tag, String msg) {
        if (!DEBUG) return 0;
        try { return android.util.Log.e(tag == null ? DEFAULT_TAG : tag, msg == null ? "" : msg); }
        catch (Throwable ignored) { return 0; }
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (!DEBUG) return 0;
        try { return android.util.Log.e(tag == null ? DEFAULT_TAG : tag, msg == null ? "" : msg, tr); }
        catch (Throwable ignored) { return 0; }
    }

    // 便捷方法：使用默认 TAG
    public static int d(String msg) { return d(DEFAULT_TAG, msg); }
    public static int i(String msg) { return i(DEFAULT_TAG, msg); }
    public static int w(String msg) { return w(DEFAULT_TAG, msg); }
    public static int e(String msg) { return e(DEFAULT_TAG, msg); }
}

/*
 * Compile-time debug switches, both off; the private constructor prevents any instances.
 */
package com.example.qnjisuanqi.debug;

public final class NativeDebugLogFlags {
    /**
     * 调试日志总开关。
     */
    public static final boolean enabled = false;

    /**
     * mode=1 自动窗口裁切开关。
     */
    public static final boolean mode1WindowSizing = false;

    private NativeDebugLogFlags() {
    }
}

/*
 * Maps the codes "1" to "4" onto four screen modes. A null or unknown code, and any failure while
 * reading the session's mode, falls back to MODE1.
 */
package com.example.qnjisuanqi;

/**
 * 屏幕模式枚举。
 */
@SuppressWarnings("unused")
public enum Mode {
    MODE1("1"),
    MODE2("2"),
    MODE3("3"),
    MODE4("4");

    private final String code;

    Mode(String code) { this.code = code; }

    public String code() { return code; }

    public static Mode from(String code) {
        if (code == null) return MODE1;
        for (Mode m : values()) {
            if (m.code.equals(code)) return m;
        }
        return MODE1;
    }

    public static Mode current() {
        try {
            return from(SessionManager.screenModeSafe());
        } catch (Throwable t) {
            return MODE1;
        }
    }
}

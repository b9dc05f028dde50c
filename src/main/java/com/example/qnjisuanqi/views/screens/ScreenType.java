/*
 * Lists screen kinds with integer codes 1 to 3.
 */
package com.example.qnjisuanqi.views.screens;

public  enum ScreenType {
    NORMAL(1),
    FOLDABLE(2),
    TABLET(3);
    private final int code;
    ScreenType(int code) { this.code = code; }
    public int code() { return code; }
    /**
     * Any code without a match maps to NORMAL, so 0 or 4 both give NORMAL.
     */
    public static ScreenType fromInt(int v) {
        for (ScreenType t : values()) if (t.code == v) return t;
        return NORMAL;
    }
}

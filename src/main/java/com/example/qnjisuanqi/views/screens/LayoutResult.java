/*
 * Immutable output of ModeProfile.compute: window size, offset, gravity and the layout type passed
 * through from LayoutEnv; heightPx may be WRAP_CONTENT (-2) rather than a pixel count.
 */
package com.example.qnjisuanqi.views.screens;

import androidx.annotation.NonNull;

public final class LayoutResult {
    public final int widthPx, heightPx;
    public final int x, y;
    public final int gravity;
    public final int layoutType;
    public LayoutResult(int widthPx, int heightPx, int x, int y, int gravity, int layoutType){
        this.widthPx = widthPx; this.heightPx = heightPx;
        this.x = x; this.y = y; this.gravity = gravity; this.layoutType = layoutType;
    }
    @NonNull @Override public String toString(){
        return "LayoutResult{w="+widthPx+", h="+heightPx+", x="+x+", y="+y+", g="+gravity+", type="+layoutType+"}";
    }
}

/*
 * Immutable capture size, rotation and a label naming the branch that produced it; width and
 * height are clamped to at least 1 and a null source becomes "unknown".
 */
package com.example.qnjisuanqi.views.capture;

public final class CaptureSpec {
    public final int width;
    public final int height;
    public final int bitmapRotationDegrees;
    public final String source;

    public CaptureSpec(int width, int height, int bitmapRotationDegrees, String source) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.bitmapRotationDegrees = bitmapRotationDegrees;
        this.source = source != null ? source : "unknown";
    }
}

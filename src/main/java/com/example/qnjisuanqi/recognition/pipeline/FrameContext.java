/*
 * Carries one bitmap and the GPU flag into a pipeline run.
 */
package com.example.qnjisuanqi.recognition.pipeline;

import android.graphics.Bitmap;

public final class FrameContext {
    public final Bitmap bitmap;
    public final boolean useGpu;

    public FrameContext(Bitmap bitmap, boolean useGpu) {
        this.bitmap = bitmap;
        this.useGpu = useGpu;
    }
}

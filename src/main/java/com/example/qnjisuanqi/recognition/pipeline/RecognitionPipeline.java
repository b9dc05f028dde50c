/*
 * Contract for a detection backend: mode key, text id, availability and per-frame run.
 */
package com.example.qnjisuanqi.recognition.pipeline;

public interface RecognitionPipeline {
    int mode();

    String modeId();

    boolean isAvailable();

    RecognitionPipelineResult run(FrameContext frameContext);
}

/*
 * Looks up recognition pipelines by mode number and runs the matching one, or the fallback
 * pipeline when that mode is unregistered or unavailable. A later registration for the same mode
 * replaces the earlier one.
 */
package com.example.qnjisuanqi.recognition.pipeline;

import com.example.qnjisuanqi.XiangqiDetectionAdapter;

import java.util.HashMap;
import java.util.Map;

public final class PipelineRegistry {
    private final Map<Integer, RecognitionPipeline> pipelines = new HashMap<>();
    private final RecognitionPipeline fallbackPipeline;

    public PipelineRegistry(RecognitionPipeline fallbackPipeline) {
        this.fallbackPipeline = fallbackPipeline;
        // The fallback is also reachable under its own mode. The fallback itself is run without
        // checking its availability.
        register(fallbackPipeline);
    }

    public void register(RecognitionPipeline pipeline) {
        if (pipeline == null) {
            return;
        }
        pipelines.put(pipeline.mode(), pipeline);
    }

    public RecognitionPipelineResult run(int mode, FrameContext frameContext) {
        RecognitionPipeline pipeline = pipelines.get(mode);
        if (pipeline == null || !pipeline.isAvailable()) {
            pipeline = fallbackPipeline;
        }
        return pipeline.run(frameContext);
    }

    public String modeName(int mode) {
        RecognitionPipeline pipeline = pipelines.get(mode);
        // A registered pipeline supplies its own id even when unavailable. Otherwise the adapter's
        // name for the fallback mode is returned.
        return pipeline != null ? pipeline.modeId() : XiangqiDetectionAdapter.modeName(fallbackPipeline.mode());
    }
}

/*
 * Pairs the detection payload from one pipeline run with the board-analysis input built from it.
 * The constructor stores both references as passed.
 */
package com.example.qnjisuanqi.recognition.pipeline;

import com.example.qnjisuanqi.XiangqiDetectionAdapter;
import com.example.qnjisuanqi.recognition.common.BoardAnalysisInput;

public final class RecognitionPipelineResult {
    public final XiangqiDetectionAdapter.DetectionPayload detectionPayload;
    public final BoardAnalysisInput analysisInput;

    public RecognitionPipelineResult(XiangqiDetectionAdapter.DetectionPayload detectionPayload, BoardAnalysisInput analysisInput) {
        this.detectionPayload = detectionPayload;
        this.analysisInput = analysisInput;
    }
}

/*
 * Runs detection through YoloAPI on the frame bitmap with the frame's GPU flag. It then wraps the
 * resulting payload together with a board-analysis input built from it. The pipeline reports
 * itself available only when a YoloAPI instance was supplied, which lets PipelineRegistry fall
 * back otherwise.
 */
package com.example.qnjisuanqi.recognition.pipeline;

import com.example.qnjisuanqi.XiangqiDetectionAdapter;
import com.example.qnjisuanqi.YoloAPI;
import com.example.qnjisuanqi.recognition.common.BoardAnalysisInput;
import com.example.qnjisuanqi.recognition.yolo.YoloDetectionPayloadFactory;

public final class YoloRecognitionPipeline implements RecognitionPipeline {
    private final YoloAPI yoloAPI;

    public YoloRecognitionPipeline(YoloAPI yoloAPI) {
        this.yoloAPI = yoloAPI;
    }

    @Override
    public int mode() {
        return XiangqiDetectionAdapter.MODE_YOLO;
    }

    @Override
    public String modeId() {
        return XiangqiDetectionAdapter.BACKEND_YOLO;
    }

    @Override
    public boolean isAvailable() {
        return yoloAPI != null;
    }

    @Override
    public RecognitionPipelineResult run(FrameContext frameContext) {
        XiangqiDetectionAdapter.DetectionPayload payload = YoloDetectionPayloadFactory.detect(
                frameContext.useGpu,
                yoloAPI,
                frameContext.bitmap
        );
        // Both the pipeline's own id and the backend named in the payload are passed on. A null
        // bitmap gives a size of 0 by 0 instead of throwing here.
        BoardAnalysisInput analysisInput = BoardAnalysisInput.fromDetectionPayload(
                modeId(),
                payload.backend,
                frameContext.bitmap != null ? frameContext.bitmap.getWidth() : 0,
                frameContext.bitmap != null ? frameContext.bitmap.getHeight() : 0,
                payload.detections,
                payload.rawCount
        );
        return new RecognitionPipelineResult(payload, analysisInput);
    }
}

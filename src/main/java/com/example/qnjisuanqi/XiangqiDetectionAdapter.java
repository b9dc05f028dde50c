/*
 * Holds detection mode constants and a result payload type for xiangqi piece detection. Only a
 * YOLO mode is defined: normalizeMode and modeName ignore their argument and always return the
 * YOLO values.
 */
package com.example.qnjisuanqi;

import java.util.List;
import java.util.Map;

public final class XiangqiDetectionAdapter {
    public static final int MODE_YOLO = 1;
    public static final String BACKEND_YOLO = "yolo";

    private XiangqiDetectionAdapter() {
    }

    public static int normalizeMode(Integer mode) {
        return MODE_YOLO;
    }

    public static String modeName(int mode) {
        return BACKEND_YOLO;
    }

    /**
     * Final fields hold the backend name, a raw count, and the list of per-detection maps.
     * rawCount is stored separately and is not checked against the list size.
     */
    public static final class DetectionPayload {
        public final String backend;
        public final int rawCount;
        public final List<Map<String, Object>> detections;

        public DetectionPayload(String backend, int rawCount, List<Map<String, Object>> detections) {
            this.backend = backend;
            this.rawCount = rawCount;
            this.detections = detections;
        }
    }
}

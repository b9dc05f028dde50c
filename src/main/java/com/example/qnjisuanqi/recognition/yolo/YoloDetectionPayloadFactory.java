/*
 * Runs YOLO detection on a bitmap and wraps the raw objects into a payload tagged with the YOLO
 * backend, with each usable object turned into a key/value map.
 */
package com.example.qnjisuanqi.recognition.yolo;

import android.graphics.Bitmap;

import com.example.qnjisuanqi.XiangqiDetectionAdapter;
import com.example.qnjisuanqi.YoloAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class YoloDetectionPayloadFactory {
    private YoloDetectionPayloadFactory() {
    }

    /**
     * A null yoloAPI yields a payload with a count of 0 and an empty list. rawCount is the raw
     * array length and includes entries that adapt later drops, so it can be larger than the list.
     */
    public static XiangqiDetectionAdapter.DetectionPayload detect(boolean useGpu, YoloAPI yoloAPI, Bitmap bitmap) {
        YoloAPI.Obj[] objs = yoloAPI != null ? yoloAPI.Detect(bitmap, useGpu) : null;
        List<Map<String, Object>> detections = adapt(objs);
        return new XiangqiDetectionAdapter.DetectionPayload(
                XiangqiDetectionAdapter.BACKEND_YOLO,
                objs == null ? 0 : objs.length,
                detections
        );
    }

    private static List<Map<String, Object>> adapt(YoloAPI.Obj[] raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        for (YoloAPI.Obj it : raw) {
            // Null entries and entries whose labelName is null or blank are dropped, so every map
            // in the output has a non-blank labelName.
            if (it == null || it.labelName == null || it.labelName.trim().isEmpty()) {
                continue;
            }
            // Each map holds the object's x, y, w, h, label, labelName and prob as boxed values
            // under those keys.
            Map<String, Object> m = new HashMap<>();
            m.put("x", it.x);
            m.put("y", it.y);
            m.put("w", it.w);
            m.put("h", it.h);
            m.put("label", it.label);
            m.put("labelName", it.labelName);
            m.put("prob", it.prob);
            out.add(m);
        }
        return out;
    }
}

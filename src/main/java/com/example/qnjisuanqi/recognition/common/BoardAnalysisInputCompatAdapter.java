/*
 * Converts an input's piece candidates into a new mutable list of mutable map copies, dropping
 * null or empty candidates.
 */
package com.example.qnjisuanqi.recognition.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 兼容适配器：将统一分析输入转换为旧版 YoloV8datas 视图。
 */
public final class BoardAnalysisInputCompatAdapter {
    private BoardAnalysisInputCompatAdapter() {
    }

    public static List<Map<String, Object>> toLegacyYoloV8datas(BoardAnalysisInput input) {
        if (input == null || input.pieceCandidates.isEmpty()) {
            // Returns a new list even when empty so callers can add to it.
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>(input.pieceCandidates.size());
        for (Map<String, Object> item : input.pieceCandidates) {
            if (item == null || item.isEmpty()) {
                continue;
            }
            // Each map is copied so edits do not reach the input's unmodifiable candidates.
            result.add(new LinkedHashMap<>(item));
        }
        return result;
    }
}

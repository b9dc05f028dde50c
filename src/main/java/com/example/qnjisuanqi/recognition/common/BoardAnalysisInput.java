/*
 * Holds one board-analysis input as a value object whose public final fields are normalized once
 * at construction. Null strings become empty, negative image sizes become zero, and the candidate
 * list and debug map are copied into unmodifiable wrappers. The factories build either an
 * all-empty input or one from detection results. withObservationSequence yields a sequenced copy
 * that shares the already-wrapped collections, and toMap flattens the fields into an
 * insertion-ordered map.
 */
package com.example.qnjisuanqi.recognition.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 棋盘分析输入模型。
 */
public final class BoardAnalysisInput {
    /**
     * 观测序号；未设置时为 null。
     */
    public final Long observationSequence;
    public final String modeId;
    public final String backendId;
    public final int imageWidth;
    public final int imageHeight;
    /**
     * 棋盘布局 FEN。
     */
    public final String boardFen;
    /**
     * 朝向。
     */
    public final String orientation;
    /**
     * 棋子候选列表。
     */
    public final List<Map<String, Object>> pieceCandidates;
    /**
     * 调试快照。
     */
    public final Map<String, Object> debugInfo;

    public BoardAnalysisInput(String modeId,
                              String backendId,
                              int imageWidth,
                              int imageHeight,
                              String boardFen,
                              String orientation,
                              List<Map<String, Object>> pieceCandidates,
                              Map<String, Object> debugInfo) {
        // Public construction never sets a sequence; only withObservationSequence produces a
        // non-null value, so toMap leaves the key out for inputs built here.
        this.observationSequence = null;
        this.modeId = modeId == null ? "" : modeId;
        this.backendId = backendId == null ? "" : backendId;
        // Negative sizes clamp to zero, e.g. -5 becomes 0, so readers can rely on non-negative
        // dimensions.
        this.imageWidth = Math.max(0, imageWidth);
        this.imageHeight = Math.max(0, imageHeight);
        this.boardFen = boardFen == null ? "" : boardFen;
        this.orientation = orientation == null ? "" : orientation;
        // Null entries in the list become empty maps here, which the compat adapter later drops.
        this.pieceCandidates = immutableListOfMaps(pieceCandidates);
        this.debugInfo = immutableMap(debugInfo);
    }

    /**
     * Reuses the source's collections directly; they are already unmodifiable wrappers, so no
     * second copy is needed.
     */
    private BoardAnalysisInput(BoardAnalysisInput source, long observationSequence) {
        // Zero is accepted; any negative sequence is rejected before any field is set.
        if (observationSequence < 0L) {
            throw new IllegalArgumentException("Invalid observation sequence");
        }
        this.observationSequence = observationSequence;
        this.modeId = source.modeId;
        this.backendId = source.backendId;
        this.imageWidth = source.imageWidth;
        this.imageHeight = source.imageHeight;
        this.boardFen = source.boardFen;
        this.orientation = source.orientation;
        this.pieceCandidates = source.pieceCandidates;
        this.debugInfo = source.debugInfo;
    }

    /**
     * Returns a new instance; this object keeps its own sequence, null or earlier value.
     */
    public BoardAnalysisInput withObservationSequence(long observationSequence) {
        return new BoardAnalysisInput(this, observationSequence);
    }

    public static BoardAnalysisInput empty(String modeId) {
        // The normalized mode id fills both modeId and backendId, so an empty input reports the
        // mode as its backend.
        String safeModeId = modeId == null ? "" : modeId;
        return new BoardAnalysisInput(
                safeModeId,
                safeModeId,
                0,
                0,
                "",
                "",
                Collections.emptyList(),
                Collections.emptyMap()
        );
    }

    /**
     * 从当前后端检测产物构建最小输入。
     */
    public static BoardAnalysisInput fromDetectionPayload(String modeId,
                                                          String backendId,
                                                          int imageWidth,
                                                          int imageHeight,
                                                          List<Map<String, Object>> filteredYoloV8datas,
                                                          int rawYoloV8datasSize) {
        Map<String, Object> debug = new LinkedHashMap<>();
        // The raw count is stored unchanged, while the filtered count falls back to 0 for a null
        // list and counts entries before nulls become empty maps, so three items with one null
        // still record 3.
        debug.put("rawCount", rawYoloV8datasSize);
        debug.put("pieceCandidateCount", filteredYoloV8datas == null ? 0 : filteredYoloV8datas.size());
        // Dimensions are clamped here as well so the debug copy matches the fields the constructor
        // stores.
        debug.put("imageWidth", Math.max(0, imageWidth));
        debug.put("imageHeight", Math.max(0, imageHeight));

        // No FEN or orientation is known from detections, so both start as empty strings.
        return new BoardAnalysisInput(
                modeId,
                backendId,
                imageWidth,
                imageHeight,
                "",
                "",
                filteredYoloV8datas,
                debug
        );
    }

    /**
     * The returned map is a fresh mutable LinkedHashMap, but its pieceCandidates and debugInfo
     * values are the unmodifiable collections held by this object.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The key is omitted rather than mapped to null when no sequence was assigned.
        if (observationSequence != null) {
            map.put("observationSequence", observationSequence);
        }
        map.put("modeId", modeId);
        map.put("backendId", backendId);
        map.put("imageWidth", imageWidth);
        map.put("imageHeight", imageHeight);
        map.put("boardFen", boardFen);
        map.put("orientation", orientation);
        map.put("pieceCandidates", pieceCandidates);
        map.put("debugInfo", debugInfo);
        return map;
    }

    private static List<Map<String, Object>> immutableListOfMaps(List<Map<String, Object>> source) {
        // Null and empty inputs both yield the shared empty list.
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> copy = new ArrayList<>(source.size());
        for (Map<String, Object> item : source) {
            copy.add(immutableMap(item));
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Copies only top-level entries; nested values are referenced, not copied.
     */
    private static Map<String, Object> immutableMap(Map<String, Object> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }
}

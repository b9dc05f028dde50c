/*
 * Works out the board container's dp size and the image's position inside it from the theme
 * metrics JSON, falling back to built-in defaults. Nothing is cached: each call reads
 * SessionManager and parses again. Missing safe insets are derived so that half a scaled piece
 * centred on an outer grid line fits inside the container. The scale maps the source image height
 * to 140 dp.
 */
package com.example.qnjisuanqi.views.window.layout;

import com.example.qnjisuanqi.SessionManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 把主題棋盤 metrics（JSON）轉成：
 *
 * <p>1. 棋盤容器 dp 尺寸，依來源圖尺寸加上安全邊距計算。</p>
 * <p>2. 圖片相對容器的圖內比例：imageLeft/imageTop/imageWidth/imageHeight。</p>
 *
 * <p>怎麼改：
 * - 改主題圖片 metrics 來源。
 * - 改棋盤基礎 dp 尺寸。</p>
 */
public final class ThemeBoardSizingResolver {

    private static final float FALLBACK_DEFAULT_GRID_LEFT = 37f;
    private static final float FALLBACK_DEFAULT_GRID_TOP = 40.5f;
    private static final float FALLBACK_DEFAULT_GRID_WIDTH = 567f;
    private static final float FALLBACK_DEFAULT_GRID_HEIGHT = 627f;

    private ThemeBoardSizingResolver() {
    }

    public static BoardSpec currentBoardSpec() {
        // These default source dimensions match the fallback grid constants, so the defaults
        // describe one consistent image.
        float sourceW = 641f;
        float sourceH = 708f;
        float gridLeft = FALLBACK_DEFAULT_GRID_LEFT;
        float gridTop = FALLBACK_DEFAULT_GRID_TOP;
        float gridWidth = FALLBACK_DEFAULT_GRID_WIDTH;
        float gridHeight = FALLBACK_DEFAULT_GRID_HEIGHT;
        float pieceScale = 0.90f;
        // NaN means "not provided". Because NaN >= 0 is false, a missing inset and a negative one
        // both use the computed value.
        float safeInsetLeftSource = Float.NaN;
        float safeInsetTopSource = Float.NaN;
        float safeInsetRightSource = Float.NaN;
        float safeInsetBottomSource = Float.NaN;
        // A parse failure from Gson or SessionManager leaves whatever values were set before the
        // failure; bad individual fields are handled inside readFloat.
        try {
            String json = SessionManager.xqThemeMetricsJson();
            if (json != null && !json.trim().isEmpty()) {
                JsonObject obj = new Gson().fromJson(json, JsonObject.class);
                if (obj != null) {
                    sourceW = readFloat(obj, "sourceWidth", sourceW);
                    sourceH = readFloat(obj, "sourceHeight", sourceH);
                    gridLeft = readFloat(obj, "gridLeft", gridLeft);
                    gridTop = readFloat(obj, "gridTop", gridTop);
                    gridWidth = readFloat(obj, "gridWidth", gridWidth);
                    gridHeight = readFloat(obj, "gridHeight", gridHeight);
                    pieceScale = readFloat(obj, "pieceScale", pieceScale);
                    safeInsetLeftSource = readOptionalFloat(obj, "safeInsetLeft");
                    safeInsetTopSource = readOptionalFloat(obj, "safeInsetTop");
                    safeInsetRightSource = readOptionalFloat(obj, "safeInsetRight");
                    safeInsetBottomSource = readOptionalFloat(obj, "safeInsetBottom");
                }
            }
        } catch (Throwable ignored) {
        }

        // A non-positive size resets all grid geometry to the defaults, but pieceScale and any
        // explicit insets read from the JSON are kept.
        if (sourceW <= 0f || sourceH <= 0f || gridWidth <= 0f || gridHeight <= 0f) {
            sourceW = 641f;
            sourceH = 708f;
            gridLeft = FALLBACK_DEFAULT_GRID_LEFT;
            gridTop = FALLBACK_DEFAULT_GRID_TOP;
            gridWidth = FALLBACK_DEFAULT_GRID_WIDTH;
            gridHeight = FALLBACK_DEFAULT_GRID_HEIGHT;
        }

        // With the defaults, 567/8 = 70.875 and 627/9 ≈ 69.67; the smaller value times 0.9 gives a
        // piece of about 62.7 and a half of about 31.35.
        float pieceSize = Math.max(1f, Math.min(gridWidth / 8f, gridHeight / 9f) * pieceScale);
        float pieceHalf = pieceSize / 2f;
        // With the defaults, the right margin is 641 − 604 = 37 and the bottom margin is 708 −
        // 667.5 = 40.5.
        float gridRightMargin = Math.max(0f, sourceW - (gridLeft + gridWidth));
        float gridBottomMargin = Math.max(0f, sourceH - (gridTop + gridHeight));
        // Each derived inset is the part of the half piece that extends past the image edge. With
        // the defaults, every margin (37, 40.5, 37, 40.5) exceeds 31.35, so all four insets are 0.
        float safeInsetLeft = safeInsetLeftSource >= 0f
                ? safeInsetLeftSource
                : Math.max(0f, pieceHalf - gridLeft);
        float safeInsetTop = safeInsetTopSource >= 0f
                ? safeInsetTopSource
                : Math.max(0f, pieceHalf - gridTop);
        float safeInsetRight = safeInsetRightSource >= 0f
                ? safeInsetRightSource
                : Math.max(0f, pieceHalf - gridRightMargin);
        float safeInsetBottom = safeInsetBottomSource >= 0f
                ? safeInsetBottomSource
                : Math.max(0f, pieceHalf - gridBottomMargin);

        float totalSourceW = sourceW + safeInsetLeft + safeInsetRight;
        float totalSourceH = sourceH + safeInsetTop + safeInsetBottom;
        // The scale uses only the source height, so insets add dp beyond 140. With the defaults,
        // 140/708 gives 641 → 126.75, which rounds to 127 dp, and a height of 140 dp.
        float dpPerSourceHeight = 140f / Math.max(1f, sourceH);
        int boardW = Math.max(1, Math.round(totalSourceW * dpPerSourceHeight));
        int boardH = Math.max(1, Math.round(totalSourceH * dpPerSourceHeight));

        // The fractions place the image inside the container. With zero insets they are 0, 0, 1
        // and 1, and the aspect ratio is 641/708.
        return new BoardSpec(
                boardW,
                boardH,
                totalSourceW / totalSourceH,
                safeInsetLeft / totalSourceW,
                safeInsetTop / totalSourceH,
                sourceW / totalSourceW,
                sourceH / totalSourceH
        );
    }

    /**
     * A missing key, JSON null, or a value getAsFloat cannot convert all return the fallback.
     */
    private static float readFloat(JsonObject obj, String key, float fallback) {
        try {
            JsonElement el = obj.get(key);
            if (el == null || el.isJsonNull()) {
                return fallback;
            }
            return el.getAsFloat();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as readFloat, but a missing or unreadable value becomes NaN so the caller can
     * tell "absent" apart from 0.
     */
    private static float readOptionalFloat(JsonObject obj, String key) {
        try {
            JsonElement el = obj.get(key);
            if (el == null || el.isJsonNull()) {
                return Float.NaN;
            }
            return el.getAsFloat();
        } catch (Throwable ignored) {
            return Float.NaN;
        }
    }

    /**
     * Immutable result. The dp sizes are at least 1, and the fractions are relative to the total
     * source size including insets.
     */
    public static final class BoardSpec {
        public final int boardWidthDp;
        public final int boardHeightDp;
        public final float boardAspect;
        public final float imageLeftFraction;
        public final float imageTopFraction;
        public final float imageWidthFraction;
        public final float imageHeightFraction;

        BoardSpec(
                int boardWidthDp,
                int boardHeightDp,
                float boardAspect,
                float imageLeftFraction,
                float imageTopFraction,
                float imageWidthFraction,
                float imageHeightFraction
        ) {
            this.boardWidthDp = boardWidthDp;
            this.boardHeightDp = boardHeightDp;
            this.boardAspect = boardAspect;
            this.imageLeftFraction = imageLeftFraction;
            this.imageTopFraction = imageTopFraction;
            this.imageWidthFraction = imageWidthFraction;
            this.imageHeightFraction = imageHeightFraction;
        }
    }
}

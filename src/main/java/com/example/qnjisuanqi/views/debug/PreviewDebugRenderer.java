/*
 * Draws a debug overlay onto a copy of a preview bitmap and shows the copy in an ImageView. The
 * overlay has four fixed sets of outlined polygons, one colour per player, given as fractions of
 * the bitmap size. render can also add a translucent text panel built from advice-source fields of
 * a CalcGameData. The shapes are built as nested JsonArrays and turned into a Gson tree by
 * drawPlayer, and drawQuad scales each ring by the bitmap width and height. Text fields fall back
 * to "-" through safeText, and the moves count comes from the newest record snapshot that carries
 * historyAwareMoves.
 */
package com.example.qnjisuanqi.views.debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.widget.ImageView;

import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.beans.SideAdviceSnapshot;
import com.example.qnjisuanqi.utils.GsonProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public class PreviewDebugRenderer {
    private static final String TAG = "PreviewDebug";

    /**
     * Draws all four player shape sets, then the source panel. If anything in between throws, the
     * catch shows the untouched source bitmap instead, so the preview still updates.
     */
    public static void render(ImageView preview, Bitmap src, CalcGameData cache) {
        if (preview == null || src == null) return;
        try {
            // Drawing needs a mutable ARGB_8888 bitmap, so all work happens on a copy and src
            // itself is never drawn on.
            Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(out);
            int w = out.getWidth();
            int h = out.getHeight();

            // Stroke width is 0.4% of the shorter side, with a minimum of 2. For example, a
            // 1080-wide bitmap gives round(4.32) = 4, while 300 gives round(1.2) = 1, which is
            // raised to 2.
            int baseStroke = Math.max(2, Math.round(Math.min(w, h) * 0.004f));
            Paint p1Paint = makePaint(Color.parseColor("#FF5252"), baseStroke);
            Paint p2Paint = makePaint(Color.parseColor("#40C4FF"), baseStroke);
            Paint p3Paint = makePaint(Color.parseColor("#69F0AE"), baseStroke);
            Paint p4Paint = makePaint(Color.parseColor("#FFD740"), baseStroke);

            drawPlayer(canvas, w, h, shapesP1(), p1Paint);
            drawPlayer(canvas, w, h, shapesP2(), p2Paint);
            drawPlayer(canvas, w, h, shapesP3(), p3Paint);
            drawPlayer(canvas, w, h, shapesP4(), p4Paint);

            // The panel is drawn after the shapes so it sits on top of any polygon near the
            // top-left corner.
            drawAdviceSourceDebug(canvas, w, h, cache);

            preview.setImageBitmap(out);
        } catch (Throwable ignore) {
            preview.setImageBitmap(src);
        }
    }

    /**
     * Draws the same shapes as render but no advice panel, and logs how many rings each player
     * drew. Only the copy step is guarded: if copying fails, the preview keeps whatever it showed
     * before.
     */
    public static void renderWithHardcodedShapes(ImageView preview, Bitmap src) {
        if (preview == null || src == null) return;
        Bitmap out;
        try {
            out = src.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Throwable ignore) {
            return;
        }
        Canvas canvas = new Canvas(out);
        int w = out.getWidth();
        int h = out.getHeight();

        int baseStroke = Math.max(2, Math.round(Math.min(w, h) * 0.004f));
        Paint p1Paint = makePaint(Color.parseColor("#FF5252"), baseStroke);
        Paint p2Paint = makePaint(Color.parseColor("#40C4FF"), baseStroke);
        Paint p3Paint = makePaint(Color.parseColor("#69F0AE"), baseStroke);
        Paint p4Paint = makePaint(Color.parseColor("#FFD740"), baseStroke);

        try { Log.i(TAG, "using hardcoded shapes for overlay"); } catch (Throwable ignore) {}

        // Each count is the number of rings drawPlayer managed to draw. With the fixed tables
        // below, each set has three four-point rings.
        int c1 = drawPlayer(canvas, w, h, shapesP1(), p1Paint);
        int c2 = drawPlayer(canvas, w, h, shapesP2(), p2Paint);
        int c3 = drawPlayer(canvas, w, h, shapesP3(), p3Paint);
        int c4 = drawPlayer(canvas, w, h, shapesP4(), p4Paint);
        try { Log.i(TAG, "overlay(hardcoded) counts: p1=" + c1 + ", p2=" + c2 + ", p3=" + c3 + ", p4=" + c4 + ", bmp=" + w + "x" + h); } catch (Throwable ignore) {}

        preview.setImageBitmap(out);
    }

    /**
     * The panel height is fixed to fit a title plus exactly seven info lines. Adding a drawText
     * line also means raising the multipliers in panelH.
     */
    private static void drawAdviceSourceDebug(Canvas canvas, int w, int h, CalcGameData cache) {
        if (canvas == null || w <= 0 || h <= 0 || cache == null) return;
        String stage = safeText(cache.getAdviceStage(), "-");
        String stageReason = safeText(cache.getAdviceStageReason(), "-");
        // The kind falls back to the plain advice source, and then to "-".
        String sourceKind = safeText(
                cache.getAdviceSourceKind(),
                safeText(cache.getAdviceSource(), "-")
        );
        String sourceBadge = safeText(cache.getAdviceSourceBadge(), "-");
        String routePlan = safeText(cache.getAdviceRoutePlan(), "-");
        String fallbackReason = safeText(cache.getAdviceFallbackReason(), "-");
        String historyMoves = resolveHistoryMovesText(cache);
        String red = buildLaneSourceSummary("红", cache.getRedSideAdvice());
        String black = buildLaneSourceSummary("黑", cache.getBlackSideAdvice());

        Paint panelBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        panelBg.setStyle(Paint.Style.FILL);
        panelBg.setColor(0xAA111111);

        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(Math.max(20f, Math.min(w, h) * 0.030f));
        titlePaint.setFakeBoldText(true);

        Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setColor(0xFFECEFF1);
        infoPaint.setTextSize(Math.max(16f, Math.min(w, h) * 0.025f));

        float margin = Math.max(12f, Math.min(w, h) * 0.02f);
        float lineGap = Math.max(8f, Math.min(w, h) * 0.014f);
        // The panel takes 86% of the width but leaves at least a margin on each side. At w=1080
        // that is min(928.8, 1036.8) = 928.8.
        float panelW = Math.min(w * 0.86f, w - margin * 2f);
        // The height is two margins, the title, and seven info lines, each preceded by one
        // lineGap. At a shorter side of 1080 that gives 43.2 + 32.4 + 7*27 + 7*15.12 ≈ 370.4.
        float panelH = margin * 2f + titlePaint.getTextSize() + lineGap + infoPaint.getTextSize() * 7 + lineGap * 6;
        canvas.drawRoundRect(margin, margin, margin + panelW, margin + panelH, margin, margin, panelBg);

        float left = margin + margin;
        // drawText places text by its baseline, so the first baseline sits one title height below
        // the inset top.
        float y = left + titlePaint.getTextSize();
        canvas.drawText("DEBUG 来源", left, y, titlePaint);
        y += lineGap + infoPaint.getTextSize();
        canvas.drawText("主链: " + sourceBadge + " / " + sourceKind, left, y, infoPaint);
        y += lineGap + infoPaint.getTextSize();
        canvas.drawText("阶段: " + stage, left, y, infoPaint);
        y += lineGap + infoPaint.getTextSize();
        canvas.drawText("依据: " + stageReason, left, y, infoPaint);
        y += lineGap + infoPaint.getTextSize();
        canvas.drawText("路由: " + routePlan, left, y, infoPaint);
        y += lineGap + infoPaint.getTextSize();
        canvas.drawText("历史moves: " + historyMoves, left, y, infoPaint);
        y += lineGap + infoPaint.getTextSize();
        canvas.drawText("回退: " + fallbackReason, left, y, infoPaint);
        y += lineGap + infoPaint.getTextSize();
        // Red and black lane summaries share the last line, separated by four spaces.
        canvas.drawText(red + "    " + black, left, y, infoPaint);
    }

    /**
     * Returns the historyAwareMoves value of the newest snapshot that has a non-negative one, as
     * text. It returns "-" when there are no snapshots, no usable value, or any exception.
     */
    private static String resolveHistoryMovesText(CalcGameData cache) {
        if (cache == null) {
            return "-";
        }
        try {
            List<Map<String, Object>> snapshots = cache.getRecordSnapshots();
            if (snapshots == null || snapshots.isEmpty()) {
                return "-";
            }
            // Walks from the end of the list so that the latest snapshot wins.
            for (int i = snapshots.size() - 1; i >= 0; i--) {
                Map<String, Object> snapshot = snapshots.get(i);
                if (snapshot == null) {
                    continue;
                }
                Integer moves = asNullableInt(snapshot.get("historyAwareMoves"));
                if (moves != null && moves >= 0) {
                    return String.valueOf(moves);
                }
            }
        } catch (Throwable ignore) {
        }
        return "-";
    }

    /**
     * Numbers are truncated by intValue, so 3.7 becomes 3. Other values are trimmed and parsed as
     * integers. Blank or unparsable text such as "12.0" gives null instead of throwing.
     */
    private static Integer asNullableInt(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            String raw = String.valueOf(value).trim();
            if (raw.isEmpty()) {
                return null;
            }
            return Integer.parseInt(raw);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Produces text such as side + ":" + badge + "/" + kind, or side + ":-" when the lane has no
     * snapshot.
     */
    private static String buildLaneSourceSummary(String side, SideAdviceSnapshot snapshot) {
        if (snapshot == null) {
            return side + ":-";
        }
        String badge = safeText(snapshot.getAdviceSourceBadge(), "-");
        String kind = safeText(snapshot.getAdviceSourceKind(), safeText(snapshot.getAdviceSource(), "-"));
        return side + ":" + badge + "/" + kind;
    }

    /**
     * A null or whitespace-only value gives the fallback. Anything else is returned trimmed.
     */
    private static String safeText(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * The paint is stroke-only, so the polygons are drawn as outlines and the bitmap stays visible
     * inside them.
     */
    private static Paint makePaint(int color, int stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        return paint;
    }

    /**
     * Returns how many rings were actually drawn. A shape set that cannot be converted to a JSON
     * array counts as zero.
     */
    private static int drawPlayer(Canvas canvas, int w, int h, Object shapesObj, Paint paint) {
        if (shapesObj == null) return 0;
        JsonElement el;
        try {
            el = GsonProvider.get().toJsonTree(shapesObj);
        } catch (Throwable e) {
            return 0;
        }
        if (el == null || !el.isJsonArray()) {
            try { Log.w(TAG, "shapeDef is not JsonArray: " + shapesObj); } catch (Throwable ignore) {}
            return 0;
        }
        JsonArray arr = el.getAsJsonArray();
        int count = 0;
        for (int i=0;i<arr.size();i++) {
            JsonElement ringEl = arr.get(i);
            // Entries that are not arrays are skipped without stopping the loop.
            if (!ringEl.isJsonArray()) continue;
            JsonArray ring = ringEl.getAsJsonArray();
            boolean ok = false;
            // A ring whose first element is itself an array is treated as a list of [x, y] points.
            // Otherwise it is read as alternating x and y values.
            if (ring.size() > 0 && ring.get(0).isJsonArray()) {
                ok = drawQuad(canvas, w, h, ring, paint);
            } else {
                // flat list of x,y values: regroup into point pairs
                try {
                    JsonArray pairs = new JsonArray();
                    // An odd trailing value is dropped. For example, seven numbers yield three
                    // pairs. A non-numeric value throws, and the catch leaves that ring undrawn.
                    for (int j=0;j+1<ring.size(); j+=2) {
                        JsonArray pt = new JsonArray();
                        pt.add(ring.get(j).getAsDouble());
                        pt.add(ring.get(j+1).getAsDouble());
                        pairs.add(pt);
                    }
                    if (pairs.size() >= 3) {
                        ok = drawQuad(canvas, w, h, pairs, paint);
                    }
                } catch (Throwable ignore) {}
            }
            if (ok) count++;
        }
        return count;
    }

    /**
     * The corners are fractions of the width and height. For example, the first ring spans x from
     * 0.05 to 0.88 and y from 0.85 to the bottom edge.
     */
    private static JsonArray shapesP1() {
        return makeShapes(new double[][][]{
                {{0.05, 0.85}, {0.88, 0.85}, {0.88, 1}, {0.05, 1}},
                {{0.41, 0.55}, {0.59, 0.55}, {0.59, 0.8}, {0.41, 0.8}},
                {{0.6, 0.72}, {0.72, 0.72}, {0.72, 0.82}, {0.6, 0.82}}
        });
    }

    private static JsonArray shapesP2() {
        return makeShapes(new double[][][]{
                {{0.73, 0.09}, {0.78, 0.09}, {0.83, 0.82}, {0.79, 0.82}},
                {{0.58, 0.3}, {0.69, 0.3}, {0.71, 0.6}, {0.59, 0.6}},
                {{0.68, 0.14}, {0.71, 0.14}, {0.75, 0.6}, {0.71, 0.6}}
        });
    }

    private static JsonArray shapesP3() {
        return makeShapes(new double[][][]{
                {{0.27, 0.03}, {0.65, 0.03}, {0.65, 0.12}, {0.27, 0.12}},
                {{0.42, 0.17}, {0.58, 0.17}, {0.58, 0.35}, {0.42, 0.35}},
                {{0.32, 0.12}, {0.68, 0.12}, {0.68, 0.17}, {0.32, 0.17}}
        });
    }

    private static JsonArray shapesP4() {
        return makeShapes(new double[][][]{
                {{0.22, 0.12}, {0.26, 0.12}, {0.2, 0.82}, {0.16, 0.82}},
                {{0.32, 0.3}, {0.42, 0.3}, {0.41, 0.57}, {0.3, 0.57}},
                {{0.29, 0.16}, {0.32, 0.16}, {0.28, 0.81}, {0.24, 0.81}}
        });
    }

    /**
     * Drops null or short points, and keeps only rings left with at least three points. A null
     * input gives an empty set.
     */
    private static JsonArray makeShapes(double[][][] arr) {
        JsonArray shapes = new JsonArray();
        if (arr == null) return shapes;
        for (double[][] poly : arr) {
            if (poly == null || poly.length == 0) continue;
            JsonArray ring = new JsonArray();
            for (double[] pt : poly) {
                if (pt == null || pt.length < 2) continue;
                JsonArray p = new JsonArray();
                p.add(pt[0]);
                p.add(pt[1]);
                ring.add(p);
            }
            if (ring.size() >= 3) shapes.add(ring);
        }
        return shapes;
    }

    /**
     * Needs at least four entries but reads no more than the first eight. At least three of them
     * must parse as points for anything to be drawn.
     */
    private static boolean drawQuad(Canvas canvas, int w, int h, JsonArray quad, Paint paint) {
        if (quad == null || quad.size() < 4) return false;
        float[] xs = new float[quad.size()];
        float[] ys = new float[quad.size()];
        int pointLimit = Math.min(quad.size(), 8);
        boolean looksPercent = false;
        int validCount = 0;
        for (int i=0;i<pointLimit;i++) {
            JsonElement e = quad.get(i);
            if (!e.isJsonArray()) continue;
            JsonArray pt = e.getAsJsonArray();
            if (pt.size() < 2) continue;
            try {
                float x = (float) pt.get(0).getAsDouble();
                float y = (float) pt.get(1).getAsDouble();
                // If any coordinate exceeds 1.5 in magnitude, the whole ring is treated as
                // percentages. For example, (50, 80) becomes (0.5, 0.8), which on a 1000x2000
                // bitmap lands at (500, 1600).
                if (Math.abs(x) > 1.5f || Math.abs(y) > 1.5f) looksPercent = true;
                xs[validCount] = x;
                ys[validCount] = y;
                validCount++;
            } catch (Throwable ignore) {}
        }
        if (validCount < 3) return false;
        if (looksPercent) {
            try { Log.w(TAG, "coords look like percent(0..100), normalizing"); } catch (Throwable ignore) {}
            for (int i=0;i<validCount;i++){ xs[i] = xs[i] / 100f; ys[i] = ys[i] / 100f; }
        }
        // Normalized values are scaled to pixels here. This step must come after the percent
        // division.
        for (int i=0;i<validCount;i++){ xs[i] = xs[i] * w; ys[i] = ys[i] * h; }

        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i=1;i<validCount;i++) {
            path.lineTo(xs[i], ys[i]);
        }
        // Closing the path joins the last point back to the first, so the outline is complete.
        path.close();
        canvas.drawPath(path, paint);
        return true;
    }
}

package com.example.qnjisuanqi.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a text inside one cell of fixed width, as in a monospaced grid.
 * contract:
 *   - 使用方式：构造后通过 SpannableString.setSpan(span, start, end, SPAN_EXCLUSIVE_EXCLUSIVE) 应用。
 *   - 性质：纯前端展示用。仅影响单个等宽格子中的文本对齐。
 *   - 参数：
 *       cellWidthPx  每个模拟等宽格子的像素宽度（负值按 0 处理）。
 *       text         实际绘制字符（可为 String / 任意 CharSequence；null 视为空串）。
 *       typeface     若非 null，绘制时临时切换到该字体（例如 Unicode 符号字体），并在结束时恢复。
 *       textSizePx   指定绘制字号；<=0 时沿用原始 paint 字号。
 *       align        水平对齐策略（见 HAlign）。默认居中。
 *   - 行为：
 *       * 绘制前根据 align 计算 startX 偏移量，然后在单个格子内定位文本。
 *       * 不修改横向占用宽度（getSize 始终返回 cellWidthPx）。
 *   - 字体恢复：使用完画笔属性在 finally 中恢复原 Typeface / Size / Color。
 * restrictions:
 *   - 若传入超宽文本（超过 cellWidthPx），文本不会被截断，会从格子起点向右绘制并超出格子。
 */
public class FixedWidthCellSpan extends ReplacementSpan {
    /** 每个模拟等宽格子的像素宽度 */
    private final float cellWidthPx;
    /** 实际绘制文本内容 */
    private final CharSequence drawText;
    /** 绘制时额外指定的字体（可 null） */
    private final Typeface typeface;
    /** 绘制时覆盖的字号；<=0 表示保持原字号 */
    private final float textSizePx;
    /** 水平对齐策略 */
    private final HAlign align;

    /** 水平对齐枚举 */
    public enum HAlign { LEFT, CENTER }

    /**
     * 构造函数：默认居中对齐。
     */
    public FixedWidthCellSpan(float cellWidthPx, CharSequence text, Typeface typeface, float textSizePx) {
        this(cellWidthPx, text, typeface, textSizePx, HAlign.CENTER);
    }

    /**
     * 构造函数：可指定水平对齐方式。
     */
    public FixedWidthCellSpan(float cellWidthPx,
                              CharSequence text,
                              Typeface typeface,
                              float textSizePx,
                              HAlign align) {
        this.cellWidthPx = Math.max(0f, cellWidthPx);
        this.drawText = (text == null ? "" : text);
        this.typeface = typeface;
        this.textSizePx = textSizePx;
        this.align = (align == null ? HAlign.CENTER : align);
    }

    /**
     * fm is left untouched, so the span never changes line height; width is rounded, e.g. 20.5 px
     * becomes 21.
     */
    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // 返回我们规划的单元格宽度（四舍五入）
        return Math.round(cellWidthPx);
    }

    /**
     * Draws drawText rather than the spanned characters, which only reserve the cell; y is used as
     * the baseline.
     */
    @Override
    public void draw(@NonNull Canvas canvas,
                     CharSequence text,
                     int start,
                     int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     @NonNull Paint paint) {
        if (canvas == null || paint == null) return;
        // All three properties are saved because the same Paint keeps drawing the rest of the line
        // after this span.
        Typeface prevTf = paint.getTypeface();
        float prevSize = paint.getTextSize();
        int prevColor = paint.getColor(); // 一般文本颜色已在外部层处理，这里保险恢复

        // Measurement happens after the typeface and size swap, so centering matches what is
        // actually drawn.
        try {
            // 1. 临时切换字体
            if (typeface != null) paint.setTypeface(typeface);
            // 2. 若指定字号则替换
            if (textSizePx > 0f) paint.setTextSize(textSizePx);

            // 测量文本实际宽度（用于居中）。这里不需要高精度省略，只做一次 measure。
            float textW = paint.measureText(drawText, 0, drawText.length());

            float drawX;
            // Padding is clamped at 0: a 40 px cell with 30 px text gets 5 px, but 50 px text
            // starts at x and overflows to the right.
            if (align == HAlign.LEFT) {
                drawX = x; // 左对齐：直接从 x 起始
            } else { // CENTER
                // 居中： (cellWidth - textW)/2
                float pad = Math.max(0f, (cellWidthPx - textW) / 2f);
                drawX = x + pad;
            }

            // 垂直对齐：使用外部传入的 y 作为基线位置。
            canvas.drawText(drawText, 0, drawText.length(), drawX, y, paint);
        } finally {
            // 恢复画笔
            paint.setTypeface(prevTf);
            paint.setTextSize(prevSize);
            paint.setColor(prevColor);
        }
    }
}

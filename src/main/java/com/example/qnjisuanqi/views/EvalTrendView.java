/*
 * Keeps a short window of integer values and draws them as a sparkline beside a "0" label on a
 * cross-shaped axis. setData trims the input to the most recent entries, drops nulls and triggers
 * a redraw; onDraw scales the values against the largest magnitude and plots them. Zero entries
 * stay in the list but are neither plotted nor given horizontal space, and they split the line
 * into separate runs. The most recent plotted point gets a slightly larger dot.
 */
package com.example.qnjisuanqi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * EvalTrendView: draw a small evaluation trend sparkline for recent values.
 * Null and zero values are not plotted.
 */
public class EvalTrendView extends View {
  private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Values to draw, in input order. Nulls are removed by setData, while zeros are kept so onDraw
   * can break the line at them.
   */
  private final List<Integer> cps = new ArrayList<>();

  public EvalTrendView(Context c) {
    super(c);
    init();
  }

  public EvalTrendView(Context c, AttributeSet a) {
    super(c, a);
    init();
  }

  public EvalTrendView(Context c, AttributeSet a, int d) {
    super(c, a, d);
    init();
  }

  private void init() {
    linePaint.setColor(0xFFFF7F00);
    linePaint.setStrokeWidth(dp(1.6f));
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    linePaint.setStrokeJoin(Paint.Join.ROUND);

    axisPaint.setColor(0x66FFFFFF);
    axisPaint.setStrokeWidth(dp(1f));
    axisPaint.setStyle(Paint.Style.STROKE);

    fillPaint.setColor(0x22FF7F00);
    fillPaint.setStyle(Paint.Style.FILL);

    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(dp(10));
    textPaint.setFakeBoldText(true);
  }

  private float dp(float v) {
    return v * getResources().getDisplayMetrics().density;
  }

  public void setData(List<Integer> data, int maxPoints) {
    cps.clear();
    if (data == null || data.isEmpty()) {
      invalidate();
      return;
    }
    // Keep the most recent 'maxPoints' entries (at least 2), without interpolating gaps.
    int start = Math.max(0, data.size() - Math.max(2, maxPoints));
    for (int i = start; i < data.size(); i++) {
      Integer v = data.get(i);
      if (v == null)
        continue;
      cps.add(v);
    }
    invalidate();
  }

  public void setData(List<Integer> data) {
    setData(data, 40);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Provide sensible defaults when the size is not fixed.
    int wMode = MeasureSpec.getMode(widthMeasureSpec);
    int wSize = MeasureSpec.getSize(widthMeasureSpec);
    int hMode = MeasureSpec.getMode(heightMeasureSpec);
    int hSize = MeasureSpec.getSize(heightMeasureSpec);
    int defaultWidth = (int) dp(140);
    int defaultHeight = (int) dp(36);
    // Without an exact size the view asks for 140x36 dp, shrunk to the parent's limit under
    // AT_MOST.
    int measuredW = wMode == MeasureSpec.EXACTLY ? wSize : (wMode == MeasureSpec.AT_MOST ? Math.min(defaultWidth, wSize) : defaultWidth);
    int measuredH = hMode == MeasureSpec.EXACTLY ? hSize : (hMode == MeasureSpec.AT_MOST ? Math.min(defaultHeight, hSize) : defaultHeight);
    setMeasuredDimension(measuredW, measuredH);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = getWidth();
    int h = getHeight();
    // A view this small leaves no room inside the 2 dp padding.
    if (w <= 2 || h <= 2)
      return;

    float pad = dp(2);
    float left = pad;
    float right = w - pad;
    float top = pad;
    float bottom = h - pad;
    float mid = (top + bottom) * 0.5f;

    float axisX = left;
    try {
      // For single-digit zero only
      String tz = "0";
      float wz = textPaint.measureText(tz);
      Paint.FontMetrics fm = textPaint.getFontMetrics();
      float tx = left;
      float ty = mid - (fm.ascent + fm.descent) * 0.5f;
      canvas.drawText(tz, tx, ty, textPaint);
      // The axis starts 4 dp right of the label, clamped to the right edge so usableW below cannot
      // go negative.
      axisX = tx + wz + dp(4);
      if (axisX > right) axisX = right;
    } catch (Throwable ignored) {
    }

    // 只绘制十字轴（横线和竖线交叉），不绘制上下边框线
    canvas.drawLine(axisX, top, axisX, bottom, axisPaint);
    canvas.drawLine(axisX, mid, right, mid, axisPaint);

    if (cps.isEmpty())
      return;

    // Collect non-zero values for scaling and plotting
    int nonZeroCount = 0;
    for (Integer v : cps)
      if (v != 0)
        nonZeroCount++;
    if (nonZeroCount == 0)
      return;
    int maxAbs = 0;
    for (Integer v : cps) {
      if (v == 0)
        continue;
      maxAbs = Math.max(maxAbs, Math.abs(v));
    }
    // The scale never drops below 50, so small values stay close to the axis. With values 10 and
    // -20, cap is 50 and 10 sits at 0.2 of the amplitude.
    int cap = Math.max(maxAbs, 50);

    float usableW = Math.max(0, right - axisX);
    // di counts only non-zero values, so zeros take no width. For [10, 0, -20], nonZeroCount is 2
    // and the two points land at axisX and right.
    float step = nonZeroCount > 1 ? usableW / (nonZeroCount - 1) : 0f;
    // The 0.45 factor keeps a full-scale value just inside half the drawing height, with positive
    // values above mid.
    float amplitude = (bottom - top) * 0.45f;

    Path path = new Path();
    boolean started = false;
    int drawIndex = -1;
    for (int i = 0, di = 0; i < cps.size(); i++) {
      int v = cps.get(i);
      if (v == 0) {
        // break the path (do not connect across zero gap)
        started = false;
        continue;
      }
      float x = axisX + (nonZeroCount == 1 ? 0f : (float) di * step);
      float norm = (float) v / (float) cap;
      float y = mid - norm * amplitude;
      if (!started) {
        path.moveTo(x, y);
        started = true;
        // drawIndex ends as the di of the last non-zero value, which the dot loop enlarges.
        drawIndex = di;
      } else {
        path.lineTo(x, y);
        drawIndex = di;
      }
      di++;
    }
    // A single point leaves the path with only moveTo, so only its dot is drawn.
    if (nonZeroCount >= 2)
      canvas.drawPath(path, linePaint);

    // draw small dots for non-zero points
    Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    dot.setColor(linePaint.getColor());
    dot.setStyle(Paint.Style.FILL);
    Paint dotStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    dotStroke.setColor(0xF2FFFFFF);
    dotStroke.setStrokeWidth(dp(1.2f));
    dotStroke.setStyle(Paint.Style.STROKE);

    float dr = dp(2.2f);
    float drLatest = dp(2.6f);
    // This repeats the path loop's x/y arithmetic, so the dots stay aligned with the line
    // vertices.
    for (int i = 0, di = 0; i < cps.size(); i++) {
      int v = cps.get(i);
      if (v == 0)
        continue;
      float x = axisX + (nonZeroCount == 1 ? 0f : (float) di * step);
      float norm = (float) v / (float) cap;
      float y = mid - norm * amplitude;
      float rr = dr;
      // emphasize latest point
      if (di == drawIndex) {
        rr = drLatest;
      }
      canvas.drawCircle(x, y, rr, dot);
      canvas.drawCircle(x, y, rr, dotStroke);
      di++;
    }
  }
}

/*
 * Shows a draggable floating debug window with a scaled copy of the latest detection frame, with
 * each detected box outlined in a colour and line style chosen by its label and confidence. show()
 * builds a FrameLayout holding an ImageView and adds it to the WindowManager. render() does
 * nothing until show() has run. Each render() logs a confidence summary, draws a new overlay
 * bitmap, resizes the window to fit it and swaps it in for the previous bitmap, which is recycled.
 * Touches drag the window, and a double tap saves the current bitmap as a PNG. hide() removes the
 * view and frees the bitmap; show() and render() also require the active service's app to be
 * debuggable.
 */
package com.example.qnjisuanqi.views.debug;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.qnjisuanqi.NewFloatingWindowService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 调试用悬浮窗：显示“原图 + 检测框”的预览图。
 * 仅在 debug 包（由 ApplicationInfo.FLAG_DEBUGGABLE 判断）下启用。
 */
public final class DetectionPreviewOverlayWindow {

    /**
     * A touch counts as a drag once it moves more than this many raw pixels on either axis from
     * ACTION_DOWN. Otherwise its ACTION_UP counts as a tap.
     */
    private static final float TAP_SLOP_PX = 24f;
    private static final long DOUBLE_TAP_MAX_INTERVAL_MS = 300L;
    private static final String TAG = "xq.preview.conf";
    /**
     * A log line whose signature matches the previous one is suppressed if it comes within this
     * window. A changed signature is logged at once.
     */
    private static final long CONF_LOG_THROTTLE_MS = 1200L;
    /**
     * A board passes at prob >= 0.25, but a piece passes only at prob strictly above 0.50, so a
     * piece at exactly 0.50 counts as a fail.
     */
    private static final float QIPAN_CONFIDENCE_PASS = 0.25f;
    private static final float PIECE_CONFIDENCE_PASS = 0.50f;
    /**
     * Throttle state for the static emitRawConfidenceLog, shared by all instances. The instance
     * fields lastConfLogAtMs and lastConfLogSignature throttle emitConfidenceLog separately.
     */
    private static long sLastRawConfLogAtMs = 0L;
    private static String sLastRawConfLogSignature = "";
    // 预览窗口目标比例（屏幕高度 20%）
    private static final float TARGET_HEIGHT_SCREEN_RATIO = 0.20f;
    // 避免极端分辨率下尺寸过小/过大
    private static final int MIN_CONTENT_HEIGHT_PX = 120;
    /**
     * Example: a 2400 px tall screen gives 480, which is clamped to 420; a 500 px screen gives
     * 100, which is raised to 120.
     */
    private static final int MAX_CONTENT_HEIGHT_PX = 420;
    // 宽度上限保护（屏幕宽度的 55%）
    private static final float MAX_WINDOW_WIDTH_SCREEN_RATIO = 0.55f;

    // 窗口尺寸 = 内容尺寸 + 额外边距
    private static final int WINDOW_H_PADDING_PX = 16;
    /**
     * Together with WINDOW_H_PADDING_PX, this covers the root's 8 px padding on each side, so the
     * content area matches the bitmap size.
     */
    private static final int WINDOW_V_EXTRA_PX = 16;

    /**
     * Supplies the Context for views and toasts, the window manager, the display metrics and the
     * external files directory.
     */
    private final NewFloatingWindowService service;
    /**
     * May be null; show, hide, touch handling and resizing all check for that before using it.
     */
    private final WindowManager windowManager;

    /**
     * root, imageView and params are created in show(); hide() clears root and imageView. A
     * non-null root is what isShowing() reports.
     */
    @Nullable private FrameLayout root;
    @Nullable private ImageView imageView;
    @Nullable private WindowManager.LayoutParams params;
    /**
     * Owned here: it is recycled before being replaced and on hide(), and it is the image that a
     * double tap saves.
     */
    @Nullable private Bitmap lastBitmap;

    /**
     * Raw pointer position and window position captured at ACTION_DOWN; MOVE adds the pointer
     * delta to the captured window position.
     */
    private float touchStartRawX;
    private float touchStartRawY;
    private int touchStartX;
    private int touchStartY;
    /**
     * Pointer position at ACTION_DOWN, used only for the tap-slop check.
     */
    private float downRawX;
    private float downRawY;
    private boolean movedDuringTouch;
    /**
     * Time of the last plain tap's ACTION_UP. Zero means no first tap is pending.
     */
    private long lastTapUpAtMs;
    private long lastConfLogAtMs;
    private String lastConfLogSignature = "";

    /**
     * Captures the service's window manager once; a null manager leaves the window permanently
     * hidden.
     */
    public DetectionPreviewOverlayWindow(NewFloatingWindowService service) {
        this.service = service;
        this.windowManager = service.getWindowManagerInstance();
    }

    /**
     * Returns true only while an active service instance exists and its app carries
     * FLAG_DEBUGGABLE. Any exception during the check yields false.
     */
    public static boolean isFeatureEnabled() {
        try {
            NewFloatingWindowService svc = NewFloatingWindowService.getActiveInstance();
            if (svc == null) return false;
            return (svc.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean isShowing() {
        return root != null;
    }

    /**
     * Idempotent: a second call while the window is shown returns without creating another view.
     */
    public void show() {
        if (!isFeatureEnabled() || windowManager == null) return;
        if (root != null) return;

        try {
            root = new FrameLayout(service);
            // Semi-transparent black backdrop with 8 px padding, which the window size constants
            // account for.
            root.setBackgroundColor(0xB0000000);
            root.setPadding(8, 8, 8, 8);

            imageView = new ImageView(service);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            FrameLayout.LayoutParams imageLp =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            root.addView(imageView, imageLp);

            params = new WindowManager.LayoutParams();
            // 初始宽高比 16:9，实际会在 render() 里按图片宽高比自动调整
            final int targetHeight = resolveTargetContentHeightPx();
            final int targetWidth = Math.max(
                    MIN_CONTENT_HEIGHT_PX,
                    Math.round(targetHeight * (16f / 9f)));
            params.width = targetWidth + WINDOW_H_PADDING_PX;
            params.height = targetHeight + WINDOW_V_EXTRA_PX;
            params.format = PixelFormat.TRANSLUCENT;
            // NOT_FOCUSABLE keeps input focus in other windows, and NOT_TOUCH_MODAL lets touches
            // outside this window pass through to what lies below.
            params.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            // x and y are offsets from the top-left corner, which the drag handler rewrites.
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 20;
            params.y = 140;
            // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
            params.type =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;

            root.setOnTouchListener(
                    (v, event) -> onPreviewTouch(event));
            // If adding the view fails, the catch block calls hide(), which nulls root again, so
            // isShowing() stays false and a later show() can retry.
            windowManager.addView(root, params);
        } catch (Throwable ignored) {
            // 出错直接隐藏并复位引用
            hide();
        }
    }

    /**
     * Removal errors are swallowed; the references are cleared regardless so that a later show()
     * builds fresh views.
     */
    public void hide() {
        if (windowManager == null) return;
        try {
            if (root != null) {
                windowManager.removeView(root);
            }
        } catch (Throwable ignored) {
        }
        root = null;
        imageView = null;
        recycleLastBitmap();
    }

    /**
     * The caller keeps ownership of sourceBitmap; only the scaled copy is stored. When drawing
     * yields null or throws, the previous image stays displayed.
     */
    public void render(@NonNull Bitmap sourceBitmap, @Nullable List<Map<String, Object>> results, int rawDetectionCount) {
        if (!isFeatureEnabled() || root == null || imageView == null) return;
        if (sourceBitmap == null) return;

        try {
            // Logging runs before drawing, so a summary is emitted even if the bitmap work later
            // throws.
            emitConfidenceLog(results, rawDetectionCount);

            Bitmap rendered = drawOverlay(sourceBitmap, results, rawDetectionCount);
            if (rendered == null) return;
            recycleLastBitmap();
            lastBitmap = rendered;
            imageView.setImageBitmap(lastBitmap);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs piece and board confidence counts over all results, with no board-area filter. Failed
     * pieces are listed up to 12 entries. Unlike render(), this does not depend on the window or
     * the debug flag.
     */
    public static void emitRawConfidenceLog(
            @Nullable List<Map<String, Object>> results,
            int rawDetectionCount) {
        if (results == null || results.isEmpty()) return;
        int pieceRaw = 0;
        int piecePass = 0;
        int pieceFail = 0;
        int qPass = 0;
        int qFail = 0;
        List<String> failPieceItems = new ArrayList<>();
        Map<String, Integer> pieceCountAll = new LinkedHashMap<>();
        Map<String, Integer> pieceCountPass = new LinkedHashMap<>();

        for (Map<String, Object> r : results) {
            if (r == null) continue;
            String labelName = asString(r.get("labelName"));
            if (labelName.isEmpty()) continue;
            float prob = asFloat(r.get("prob"));
            // Board detections are tallied separately and never counted as pieces.
            if (QIPAN_LABEL.equalsIgnoreCase(labelName)) {
                if (prob >= QIPAN_CONFIDENCE_PASS) qPass++;
                else qFail++;
                continue;
            }
            pieceRaw++;
            String pieceName = pieceName(labelName);
            // Per-piece counts are keyed by display name. The LinkedHashMap keeps first-seen order
            // for any names outside the fixed summary order.
            int allCount = pieceCountAll.containsKey(pieceName) ? pieceCountAll.get(pieceName) : 0;
            pieceCountAll.put(pieceName, allCount + 1);
            if (prob > PIECE_CONFIDENCE_PASS) {
                piecePass++;
                int passCount = pieceCountPass.containsKey(pieceName) ? pieceCountPass.get(pieceName) : 0;
                pieceCountPass.put(pieceName, passCount + 1);
            } else {
                pieceFail++;
                if (failPieceItems.size() < 12) {
                    failPieceItems.add(pieceName + "(" + String.format(Locale.US, "%.2f", prob) + ")");
                }
            }
        }

        String pieceAllText = formatPieceCountSummary(pieceCountAll);
        String pieceSurvivedText = formatPieceCountSummary(pieceCountPass);
        String pieceFailText = failPieceItems.isEmpty() ? "-" : String.join(",", failPieceItems);
        // The signature covers every logged value, so any change in counts or failing items
        // bypasses the throttle.
        String sig = rawDetectionCount + "|" + pieceRaw + "|" + piecePass + "|" + pieceFail
                + "|" + qPass + "|" + qFail + "|" + pieceAllText + "|" + pieceSurvivedText + "|" + pieceFailText;
        long now = SystemClock.elapsedRealtime();
        // Example: the same signature 800 ms after the previous log is dropped; at 1300 ms it is
        // logged and the timestamp is reset.
        if (sig.equals(sLastRawConfLogSignature) && (now - sLastRawConfLogAtMs) < CONF_LOG_THROTTLE_MS) return;
        sLastRawConfLogSignature = sig;
        sLastRawConfLogAtMs = now;
        Log.i(
                TAG,
                "[" + TAG + ".raw] raw=" + rawDetectionCount
                        + " pieceRaw=" + pieceRaw
                        + " piecePass=" + piecePass
                        + " pieceFail=" + pieceFail
                        + " passQ=" + qPass
                        + " failQ=" + qFail
                        + " all=" + pieceAllText
                        + " pass=" + pieceSurvivedText
                        + " failPieces=" + pieceFailText);
    }

    /**
     * Scales the source to the target height, then shrinks it if it exceeds the width cap.
     * Example: a 1280 × 720 source with a 420 px target scales by 0.583 to 747 × 420. With a 594
     * px cap, it shrinks by 0.795 to 594 × 334, and the final scale is 0.464.
     */
    private Bitmap drawOverlay(
            @NonNull Bitmap sourceBitmap,
            @Nullable List<Map<String, Object>> results,
            int rawDetectionCount) {
        // 以“当前图片宽高比”合成结果，并缩放到目标高度（屏幕20%）
        final int sourceWidth = sourceBitmap.getWidth();
        final int sourceHeight = sourceBitmap.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) return null;

        final int targetHeight = resolveTargetContentHeightPx();
        final float heightScale = targetHeight / (float) sourceHeight;
        // Guards the box scale against a non-positive ratio by falling back to 1.
        float scale = heightScale > 0f ? heightScale : 1f;
        int targetWidth = Math.max(1, Math.round(sourceWidth * scale));
        int outHeight = Math.max(1, Math.round(sourceHeight * scale));
        int maxWidthPx = resolveMaxContentWidthPx();
        if (targetWidth > maxWidthPx && maxWidthPx > 0) {
            float shrinkRatio = maxWidthPx / (float) targetWidth;
            targetWidth = Math.max(1, Math.round(targetWidth * shrinkRatio));
            outHeight = Math.max(1, Math.round(outHeight * shrinkRatio));
            scale *= shrinkRatio;
        }
        // The window is resized to the new content size before drawing, so the window and the
        // image change together.
        updateWindowSizeForContent(targetWidth, outHeight);

        Bitmap scaledBitmap =
                Bitmap.createScaledBitmap(sourceBitmap, targetWidth, outHeight, true);
        // Canvas drawing needs a mutable bitmap, hence the ARGB_8888 copy. The intermediate scaled
        // bitmap is recycled only when it is neither the copy nor the caller's source, since
        // createScaledBitmap can return the source unchanged.
        Bitmap out = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (out != scaledBitmap && scaledBitmap != sourceBitmap) {
            try {
                scaledBitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
        // With no detections, the plain scaled frame is returned.
        if (results == null || results.isEmpty()) return out;

        Canvas canvas = new Canvas(out);
        // Stroke is 0.4% of the content width, at least 2 px; each dash is 2.2 strokes long, at
        // least 4 px. Example: at 594 px wide, stroke ≈ 2.38 and dash ≈ 5.23.
        float strokeWidth = Math.max(2f, targetWidth * 0.004f);
        float dashLen = Math.max(4f, strokeWidth * 2.2f);
        // Passing boxes are solid and saturated; failing boxes are dashed and paler in the same
        // hue.
        Paint redPass = makeStrokePaint(Color.parseColor("#FF4D4F"), strokeWidth, false, dashLen); // 高(>0.5)
        Paint redFail = makeStrokePaint(Color.parseColor("#FFA4A7"), strokeWidth, true, dashLen); // 低(<=0.5)
        Paint bluePass = makeStrokePaint(Color.parseColor("#40C4FF"), strokeWidth, false, dashLen); // 蓝方高(>0.5)
        Paint blueFail = makeStrokePaint(Color.parseColor("#A5E1FF"), strokeWidth, true, dashLen); // 蓝方低(<=0.5)
        Paint paintQipan = makeStrokePaint(Color.parseColor("#FFD54F"), strokeWidth, false, dashLen);
        Paint qipanFail = makeStrokePaint(Color.parseColor("#FFE8A3"), strokeWidth, true, dashLen);

        for (Map<String, Object> r : results) {
            if (r == null) continue;
            String labelName = asString(r.get("labelName"));
            if (labelName.isEmpty()) continue;
            // Detection coordinates are in source pixels, so they are multiplied by the same final
            // scale as the image.
            float x = asFloat(r.get("x")) * scale;
            float y = asFloat(r.get("y")) * scale;
            float w = asFloat(r.get("w")) * scale;
            float h = asFloat(r.get("h")) * scale;
            // Boxes with zero or negative size are skipped rather than drawn as lines.
            if (w <= 0 || h <= 0) continue;

            float prob = asFloat(r.get("prob"));
            Paint paint;
            if (QIPAN_LABEL.equalsIgnoreCase(labelName)) {
                paint = prob >= QIPAN_CONFIDENCE_PASS ? paintQipan : qipanFail;
            } else {
                // Any non-board label that isRedLabel rejects, including unknown ones, is drawn
                // with the blue paints.
                boolean isRedTeam = isRedLabel(labelName);
                boolean pass = prob > PIECE_CONFIDENCE_PASS;
                paint = isRedTeam ? (pass ? redPass : redFail) : (pass ? bluePass : blueFail);
            }
            float right = x + w;
            float bottom = y + h;
            canvas.drawRect(x, y, right, bottom, paint);
        }
        return out;
    }

    /**
     * Builds an anti-aliased outline paint. Dashed paints use equal on and off lengths.
     */
    private static Paint makeStrokePaint(int color, float strokeWidth, boolean dashed, float dashLen) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeWidth);
        p.setColor(color);
        if (dashed) {
            p.setPathEffect(new DashPathEffect(new float[] {dashLen, dashLen}, 0f));
        }
        return p;
    }

    private static final String QIPAN_LABEL = "qipan";

    /**
     * Null becomes an empty string; other values are stringified and trimmed, so a whitespace-only
     * label is treated as empty.
     */
    private static String asString(@Nullable Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    /**
     * Numbers convert directly, and other values are parsed from their string form. Null or
     * unparsable values give 0, which makes width/height checks skip that box.
     */
    private static float asFloat(@Nullable Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return Float.parseFloat(String.valueOf(value));
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * Case-sensitive: any label starting with "R", or exactly "B", is the red side. "Z", "H…" and
     * unknown labels are not.
     */
    private static boolean isRedLabel(@Nullable String label) {
        if (label == null) return false;
        return label.startsWith("R") || "B".equals(label);
    }

    /**
     * Consumes DOWN so that the following MOVE and UP events arrive here. Other actions return
     * false.
     */
    private boolean onPreviewTouch(@Nullable MotionEvent event) {
        if (params == null || root == null || windowManager == null || event == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchStartRawX = event.getRawX();
            touchStartRawY = event.getRawY();
            touchStartX = params.x;
            touchStartY = params.y;
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            movedDuringTouch = false;
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Once the slop is exceeded, the moved flag stays set until the next ACTION_DOWN.
            if (!movedDuringTouch) {
                float dx = Math.abs(event.getRawX() - downRawX);
                float dy = Math.abs(event.getRawY() - downRawY);
                if (dx > TAP_SLOP_PX || dy > TAP_SLOP_PX) {
                    movedDuringTouch = true;
                }
            }
            // Raw coordinates are screen-based, so moving the window under the finger does not
            // distort the delta.
            params.x = touchStartX + Math.round(event.getRawX() - touchStartRawX);
            params.y = touchStartY + Math.round(event.getRawY() - touchStartRawY);
            try {
                windowManager.updateViewLayout(root, params);
            } catch (Throwable ignored) {
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            // A double tap is two consecutive non-moving UPs at most 300 ms apart. Resetting to 0
            // after a save stops a third quick tap from saving again. A drag's UP also clears any
            // pending tap.
            long now = SystemClock.elapsedRealtime();
            boolean isDoubleTap =
                    !movedDuringTouch
                            && (now - lastTapUpAtMs) <= DOUBLE_TAP_MAX_INTERVAL_MS;
            if (isDoubleTap) {
                saveCurrentPreviewImage();
                lastTapUpAtMs = 0L;
            } else {
                lastTapUpAtMs = movedDuringTouch ? 0L : now;
            }
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture discards the pending tap and the drag flag.
            lastTapUpAtMs = 0L;
            movedDuringTouch = false;
            return true;
        }
        return false;
    }

    /**
     * Writes lastBitmap to debug_preview/preview_<epoch ms>.png under the app's external files
     * directory. Every outcome is reported by toast, and the stream is closed in finally even on
     * failure.
     */
    private void saveCurrentPreviewImage() {
        if (lastBitmap == null || lastBitmap.isRecycled()) {
            showToast("预览图为空");
            return;
        }
        FileOutputStream outputStream = null;
        try {
            File outputDir = new File(service.getExternalFilesDir(null), "debug_preview");
            if (!outputDir.exists() && !outputDir.mkdirs()) {
                showToast("创建目录失败");
                return;
            }

            String fileName =
                    String.format(Locale.US, "preview_%d.png", System.currentTimeMillis());
            File outputFile = new File(outputDir, fileName);
            outputStream = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            boolean success = lastBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            if (success) {
                showToast("已保存:" + outputFile.getName());
            } else {
                showToast("保存失败");
            }
        } catch (Throwable ignored) {
            showToast("保存失败");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Toast failures are swallowed so that a save or log path never throws.
     */
    private void showToast(String text) {
        try {
            Toast.makeText(service, text, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Like emitRawConfidenceLog, but pieces whose centre lies outside the best board box are only
     * counted as "out". With no board detected, every piece counts as inside. Failing items are
     * capped at 8, and throttling uses this instance's own fields.
     */
    private void emitConfidenceLog(
            @Nullable List<Map<String, Object>> results,
            int rawDetectionCount) {
        if (results == null || results.isEmpty()) return;
        float[] boardRect = findBestQipanRect(results);
        boolean hasBoard = boardRect != null;
        int piecePass = 0;
        int pieceFail = 0;
        int pieceOutside = 0;
        int qPass = 0;
        int qFail = 0;
        List<String> failItems = new ArrayList<>();
        Map<String, Integer> inBoardAll = new LinkedHashMap<>();
        Map<String, Integer> inBoardPass = new LinkedHashMap<>();
        for (Map<String, Object> r : results) {
            if (r == null) continue;
            String labelName = asString(r.get("labelName"));
            if (labelName.isEmpty()) continue;
            float prob = asFloat(r.get("prob"));
            if (QIPAN_LABEL.equalsIgnoreCase(labelName)) {
                if (prob >= QIPAN_CONFIDENCE_PASS) qPass++;
                else qFail++;
                continue;
            }
            if (hasBoard && !isInsideBoardRect(r, boardRect)) {
                pieceOutside++;
                continue;
            }
            String pieceName = pieceName(labelName);
            int allCount = inBoardAll.containsKey(pieceName) ? inBoardAll.get(pieceName) : 0;
            inBoardAll.put(pieceName, allCount + 1);
            if (prob > PIECE_CONFIDENCE_PASS) {
                piecePass++;
                int passCount = inBoardPass.containsKey(pieceName) ? inBoardPass.get(pieceName) : 0;
                inBoardPass.put(pieceName, passCount + 1);
            } else {
                pieceFail++;
                if (failItems.size() < 8) {
                    failItems.add(pieceName(labelName) + "(" + String.format(Locale.US, "%.2f", prob) + ")");
                }
            }
        }
        String failText = failItems.isEmpty() ? "-" : String.join(",", failItems);
        String pieceAllText = formatPieceCountSummary(inBoardAll);
        String pieceSurvivedText = formatPieceCountSummary(inBoardPass);
        // hasBoard is part of the signature, so a board appearing or vanishing always logs.
        String sig = rawDetectionCount + "|" + piecePass + "|" + pieceFail + "|" + pieceOutside + "|"
                + qPass + "|" + qFail + "|" + (hasBoard ? "1" : "0") + "|" + failText
                + "|" + pieceAllText + "|" + pieceSurvivedText;
        long now = SystemClock.elapsedRealtime();
        if (sig.equals(lastConfLogSignature) && (now - lastConfLogAtMs) < CONF_LOG_THROTTLE_MS) return;
        lastConfLogSignature = sig;
        lastConfLogAtMs = now;
        Log.i(
                TAG,
                "[" + TAG + "] raw=" + rawDetectionCount
                        + " board=" + (hasBoard ? QIPAN_LABEL : "none")
                        + " passIn=" + piecePass
                        + " failIn=" + pieceFail
                        + " out=" + pieceOutside
                        + " passQ=" + qPass
                        + " failQ=" + qFail
                        + " inAll=" + pieceAllText
                        + " inPass=" + pieceSurvivedText
                        + " failInPieces=" + failText);
    }

    /**
     * Lists the known piece names in a fixed red/black pairing order, then any other keys in the
     * map's iteration order; zero or null counts are dropped. Example: {黑卒=2, 红车=1, X=1} gives
     * "红车(1),黑卒(2),X(1)". An empty result gives "-".
     */
    private static String formatPieceCountSummary(@Nullable Map<String, Integer> pieceCount) {
        if (pieceCount == null || pieceCount.isEmpty()) return "-";
        String[] stableOrder = new String[] {
            "红帅", "黑将",
            "红车", "黑车",
            "红马", "黑马",
            "红炮", "黑炮",
            "红相", "黑象",
            "红仕", "黑士",
            "红兵", "黑卒"
        };
        List<String> parts = new ArrayList<>();
        for (String key : stableOrder) {
            Integer v = pieceCount.get(key);
            if (v != null && v > 0) parts.add(key + "(" + v + ")");
        }
        // 兜底：字典中可能有未预期的key
        for (Map.Entry<String, Integer> e : pieceCount.entrySet()) {
            String key = e.getKey();
            Integer v = e.getValue();
            if (v == null || v <= 0) continue;
            boolean exists = false;
            for (String s : stableOrder) {
                if (s.equals(key)) { exists = true; break; }
            }
            if (!exists) parts.add(key + "(" + v + ")");
        }
        return parts.isEmpty() ? "-" : String.join(",", parts);
    }

    /**
     * Chooses the board box with the highest score, prob × 0.75 + area × 5e-8, and returns it as
     * {left, top, right, bottom}. Example: prob 0.9 at 500 × 500 scores 0.675 + 0.0125 = 0.6875. A
     * tie keeps the earlier box, and the result is null when no board has a positive size.
     */
    @Nullable
    private static float[] findBestQipanRect(@NonNull List<Map<String, Object>> results) {
        float bestScore = -1f;
        float[] bestRect = null;
        for (Map<String, Object> r : results) {
            if (r == null) continue;
            if (!QIPAN_LABEL.equalsIgnoreCase(asString(r.get("labelName")))) continue;
            float x = asFloat(r.get("x"));
            float y = asFloat(r.get("y"));
            float w = asFloat(r.get("w"));
            float h = asFloat(r.get("h"));
            if (w <= 0f || h <= 0f) continue;
            float prob = asFloat(r.get("prob"));
            float score = prob * 0.75f + w * h * 0.00000005f; // 偏向大且高分的qipan框
            if (score <= bestScore) continue;
            bestScore = score;
            bestRect = new float[] {x, y, x + w, y + h};
        }
        return bestRect;
    }

    /**
     * Tests the detection's centre against the board box widened by 3% of its size on each axis.
     * Example: a board spanning x 0–1000 accepts centre x 1020 but rejects 1040. A missing board
     * or result counts as inside; a non-positive size counts as outside.
     */
    private static boolean isInsideBoardRect(
            @Nullable Map<String, Object> r,
            @Nullable float[] boardRect) {
        if (boardRect == null || boardRect.length < 4 || r == null) return true;
        float x = asFloat(r.get("x"));
        float y = asFloat(r.get("y"));
        float w = asFloat(r.get("w"));
        float h = asFloat(r.get("h"));
        if (w <= 0 || h <= 0) return false;
        float cx = x + w * 0.5f;
        float cy = y + h * 0.5f;
        // 横纵方向各按棋盘尺寸的 3% 放宽
        float padX = (boardRect[2] - boardRect[0]) * 0.03f;
        float padY = (boardRect[3] - boardRect[1]) * 0.03f;
        return cx >= boardRect[0] - padX
                && cx <= boardRect[2] + padX
                && cy >= boardRect[1] - padY
                && cy <= boardRect[3] + padY;
    }

    /**
     * Maps label codes to the names used by formatPieceCountSummary. Unknown codes are returned
     * unchanged, so they appear in the summary's trailing section.
     */
    private static String pieceName(@Nullable String labelCode) {
        if (labelCode == null) return "?";
        switch (labelCode) {
            case "RJ": return "红帅";
            case "HJ": return "黑将";
            case "RC": return "红车";
            case "HC": return "黑车";
            case "RM": return "红马";
            case "HM": return "黑马";
            case "RP": return "红炮";
            case "HP": return "黑炮";
            case "RX": return "红相";
            case "HX": return "黑象";
            case "RS": return "红仕";
            case "HS": return "黑士";
            case "B": return "红兵";
            case "Z": return "黑卒";
            default: return labelCode;
        }
    }

    /**
     * Skips an already-recycled bitmap and always clears the reference.
     */
    private void recycleLastBitmap() {
        if (lastBitmap != null && !lastBitmap.isRecycled()) {
            try {
                lastBitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
        lastBitmap = null;
    }

    /**
     * Takes 20% of the screen height, clamped to 120–420 px; for example, 1600 px gives 320. If
     * the metrics are missing or throw, it falls back to 180.
     */
    private int resolveTargetContentHeightPx() {
        int fallback = 180;
        try {
            DisplayMetrics dm = service.getDisplayMetrics();
            if (dm != null && dm.heightPixels > 0) {
                int target = Math.round(dm.heightPixels * TARGET_HEIGHT_SCREEN_RATIO);
                if (target < MIN_CONTENT_HEIGHT_PX) return MIN_CONTENT_HEIGHT_PX;
                if (target > MAX_CONTENT_HEIGHT_PX) return MAX_CONTENT_HEIGHT_PX;
                return target;
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * Takes 55% of the screen width, but at least 180; for example, 1080 px gives 594. Without
     * metrics it falls back to 360.
     */
    private int resolveMaxContentWidthPx() {
        try {
            DisplayMetrics dm = service.getDisplayMetrics();
            if (dm != null && dm.widthPixels > 0) {
                return Math.max(180, Math.round(dm.widthPixels * MAX_WINDOW_WIDTH_SCREEN_RATIO));
            }
        } catch (Throwable ignored) {
        }
        return 360;
    }

    /**
     * Adds the padding to the content size and skips the layout update when the size is unchanged,
     * so re-rendering same-sized frames triggers no relayout.
     */
    private void updateWindowSizeForContent(int contentWidth, int contentHeight) {
        if (params == null || root == null || windowManager == null) return;
        int targetWindowW = Math.max(1, contentWidth + WINDOW_H_PADDING_PX);
        int targetWindowH = Math.max(1, contentHeight + WINDOW_V_EXTRA_PX);
        if (params.width == targetWindowW && params.height == targetWindowH) return;
        params.width = targetWindowW;
        params.height = targetWindowH;
        try {
            windowManager.updateViewLayout(root, params);
        } catch (Throwable ignored) {
        }
    }

}

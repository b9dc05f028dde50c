/*
 * Decides whether a new bitmap is close enough to the one behind the last detection that the
 * earlier detection result can be reused. It crops the bitmap to a board region taken from the
 * previous detections, shrinks it to a grayscale thumbnail and compares the mean absolute
 * luminance difference with a threshold. evaluate stores each new thumbnail as pending, and
 * recordDetection, called with the time of a fresh detection, promotes it to the baseline, so the
 * two must be called in that order. Reuse also needs the same capture epoch, ROI signature, source
 * size and ROI bounds, and a detection no older than maxReuseAgeMs. Every refusal after a
 * signature is built clears the baseline, so the next frame must be detected again.
 */
package com.example.qnjisuanqi.recognition.gate;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;
import java.util.Map;

public final class XqStaticFrameGate {

    private final int thumbnailMaxPixel;
    private final double diffThreshold;

    private Signature lastSignature;
    private Signature pendingSignature;
    private long lastDetectionAtMs = 0L;

    /**
     * The thumbnail edge is kept at 4 pixels or more, and the threshold, in luminance levels from
     * 0 to 255, at 0.5 or more.
     */
    XqStaticFrameGate(int thumbnailMaxPixel, double diffThreshold) {
        this.thumbnailMaxPixel = Math.max(4, thumbnailMaxPixel);
        this.diffThreshold = Math.max(0.5d, diffThreshold);
    }

    public XqStaticFrameGate() {
        this(16, 4.0d);
    }

    public void reset() {
        lastSignature = null;
        pendingSignature = null;
        lastDetectionAtMs = 0L;
    }

    public void recordDetection(long detectionAtMs) {
        // With no pending thumbnail (evaluate not called, failed, or just returned a reuse) or a
        // non-positive timestamp, all state is cleared rather than leaving an old baseline in
        // place.
        if (pendingSignature == null || detectionAtMs <= 0L) {
            reset();
            return;
        }
        lastSignature = pendingSignature;
        lastDetectionAtMs = detectionAtMs;
        pendingSignature = null;
    }

    public Decision evaluate(Bitmap bitmap, List<Map<String, Object>> detections, long maxReuseAgeMs,
                             long nowMs, boolean forceRefresh, Object captureEpoch, String roiSignature) {
        // Dropping the previous pending thumbnail first means a later recordDetection can only
        // promote the thumbnail of this call.
        pendingSignature = null;
        if (bitmap == null || bitmap.isRecycled() || captureEpoch == null || roiSignature == null) {
            reset();
            // 1000 is above any real mean difference, which can be at most 255.
            return new Decision(false, 1000.0d, "signature_unavailable", true, "signature_unavailable");
        }

        Rect boardRoi = resolveBoardRoi(bitmap, detections);
        Signature currentSignature = buildSignature(bitmap, boardRoi, captureEpoch, roiSignature);
        if (currentSignature == null) {
            reset();
            return new Decision(false, 1000.0d, "signature_unavailable", boardRoi == null, "signature_unavailable");
        }
        // Set before the refresh checks below, so every refusal that follows still leaves a
        // thumbnail for recordDetection to promote.
        pendingSignature = currentSignature;

        // A forced refresh drops the baseline but keeps the pending thumbnail.
        if (forceRefresh) {
            lastSignature = null;
            return new Decision(false, 1000.0d, "force_refresh", boardRoi == null, "force");
        }

        Signature baseline = lastSignature;
        if (baseline == null
                || baseline.width != currentSignature.width
                || baseline.height != currentSignature.height
                || baseline.pixels.length != currentSignature.pixels.length
                || baseline.pixels.length == 0) {
            lastSignature = null;
            return new Decision(false, 1000.0d, "baseline_missing", boardRoi == null, "baseline_missing");
        }
        // Same thumbnail size is not enough, because a different crop can scale to the same size.
        // sameGeometry compares the crop bounds and source size as well.
        if (!baseline.sameGeometry(currentSignature)) {
            lastSignature = null;
            return new Decision(false, 1000.0d, "geometry_changed", boardRoi == null, "geometry");
        }

        double diffScore = averageAbsoluteDifference(baseline.pixels, currentSignature.pixels);
        // A zero time means no detection has been recorded yet. A current time earlier than the
        // recorded one is treated like an expired result.
        if (lastDetectionAtMs <= 0L || nowMs < lastDetectionAtMs) {
            lastSignature = null;
            return new Decision(false, diffScore, "refresh_interval", boardRoi == null, "timeout");
        }
        // Example: last detection at 1000 ms, now 1600 ms, limit 500 ms gives an age of 600, which
        // is over 500, so the gate refreshes. A non-positive limit never allows reuse.
        if (maxReuseAgeMs <= 0L || nowMs - lastDetectionAtMs > maxReuseAgeMs) {
            lastSignature = null;
            return new Decision(false, diffScore, "refresh_interval", boardRoi == null, "timeout");
        }

        // Example: a difference of 3.2 against the default threshold of 4.0 counts as static. The
        // baseline is kept and the pending thumbnail dropped, so later frames are still compared
        // with the last detected frame and slow drift adds up against it.
        boolean stableFrame = diffScore <= diffThreshold;
        if (stableFrame) {
            pendingSignature = null;
        } else {
            // A changed frame loses the baseline but keeps its pending thumbnail, so the detection
            // that follows can make it the new baseline.
            lastSignature = null;
        }
        return new Decision(
                stableFrame,
                diffScore,
                stableFrame ? "static_frame" : "frame_changed",
                boardRoi == null,
                stableFrame ? null : "diff"
        );
    }

    /**
     * Returns null if cropping to the ROI throws or the region has no pixels. evaluate turns
     * either case into signature_unavailable.
     */
    private Signature buildSignature(Bitmap bitmap, Rect boardRoi, Object captureEpoch, String roiSignature) {
        Bitmap sourceRegion = bitmap;
        if (boardRoi != null) {
            try {
                sourceRegion = Bitmap.createBitmap(bitmap, boardRoi.left, boardRoi.top,
                        boardRoi.width(), boardRoi.height());
            } catch (Throwable ignored) {
                return null;
            }
        }

        int sourceWidth = sourceRegion.getWidth();
        int sourceHeight = sourceRegion.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }

        // Scales so the longer side becomes thumbnailMaxPixel but never enlarges. Example: a
        // 400x300 crop with the default 16 gives a scale of 0.04 and a 16x12 thumbnail, while a
        // 10x8 crop stays 10x8.
        float scale = Math.min(1f, (float) thumbnailMaxPixel / Math.max(sourceWidth, sourceHeight));
        int thumbWidth = Math.max(1, Math.round(sourceWidth * scale));
        int thumbHeight = Math.max(1, Math.round(sourceHeight * scale));
        // The false filter flag means unfiltered nearest-pixel sampling.
        Bitmap scaled = Bitmap.createScaledBitmap(sourceRegion, thumbWidth, thumbHeight, false);
        try {
            int[] pixels = new int[thumbWidth * thumbHeight];
            scaled.getPixels(pixels, 0, thumbWidth, 0, 0, thumbWidth, thumbHeight);
            // Grayscale thumbnail using weighted RGB luminance.
            byte[] luminance = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;
                // The weights add up to 100, so the value stays within 0 to 255. Java bytes are
                // signed, so averageAbsoluteDifference reads them back with & 0xff.
                luminance[i] = (byte) ((red * 30 + green * 59 + blue * 11) / 100);
            }
            return new Signature(luminance, thumbWidth, thumbHeight, bitmap, boardRoi, captureEpoch, roiSignature);
        } finally {
            // The identity checks keep the caller's bitmap and any bitmap returned unchanged by a
            // create call from being recycled here.
            if (scaled != sourceRegion && !scaled.isRecycled()) {
                scaled.recycle();
            }
            if (sourceRegion != bitmap && !sourceRegion.isRecycled()) {
                sourceRegion.recycle();
            }
        }
    }

    /**
     * Prefers the best board box and falls back to the bounds of the piece boxes. Null means the
     * whole bitmap is used.
     */
    private Rect resolveBoardRoi(Bitmap bitmap, List<Map<String, Object>> detections) {
        if (bitmap == null || detections == null || detections.isEmpty()) {
            return null;
        }
        Rect qipanRoi = findBestQipanRect(bitmap, detections);
        if (qipanRoi != null) {
            return qipanRoi;
        }
        return findPieceBoundsRect(bitmap, detections);
    }

    private Rect findBestQipanRect(Bitmap bitmap, List<Map<String, Object>> detections) {
        Rect bestRect = null;
        float bestScore = -1f;
        for (Map<String, Object> detection : detections) {
            if (detection == null) {
                continue;
            }
            String labelName = asString(detection.get("labelName"));
            if (!"qipan".equalsIgnoreCase(labelName)) {
                continue;
            }
            Rect rect = detectionRect(bitmap, detection, 0.03f);
            if (rect == null) {
                continue;
            }
            // The confidence dominates and the area only breaks near ties. Example: prob 0.9 and a
            // 600x600 box give 0.675 + 0.018 = 0.693.
            float score = asFloat(detection.get("prob")) * 0.75f + ((float) rect.width() * rect.height()) * 5e-8f;
            if (score > bestScore) {
                bestScore = score;
                bestRect = rect;
            }
        }
        return bestRect;
    }

    private Rect findPieceBoundsRect(Bitmap bitmap, List<Map<String, Object>> detections) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        int count = 0;
        for (Map<String, Object> detection : detections) {
            if (detection == null) {
                continue;
            }
            String labelName = asString(detection.get("labelName"));
            // Missing or blank labels are skipped along with board boxes, so only labelled piece
            // boxes widen the bounds.
            if (labelName.isEmpty() || "qipan".equalsIgnoreCase(labelName)) {
                continue;
            }
            // Each piece box is grown by 18% of its own width and height on each side before
            // joining the union.
            Rect rect = detectionRect(bitmap, detection, 0.18f);
            if (rect == null) {
                continue;
            }
            left = Math.min(left, rect.left);
            top = Math.min(top, rect.top);
            right = Math.max(right, rect.right);
            bottom = Math.max(bottom, rect.bottom);
            count++;
        }
        // At least six usable piece boxes are needed before their union counts as a board region.
        if (count < 6 || left >= right || top >= bottom) {
            return null;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * x and y are treated as the top-left corner in bitmap pixels. The clamps keep left inside the
     * bitmap and right at least one pixel past it, and the same holds for top and bottom. Example:
     * x=100, w=50, padding 0.03 gives padX 1.5, left round(98.5)=99 and right round(151.5)=152.
     */
    private Rect detectionRect(Bitmap bitmap, Map<String, Object> detection, float paddingRatio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        float x = asFloat(detection.get("x"));
        float y = asFloat(detection.get("y"));
        float w = asFloat(detection.get("w"));
        float h = asFloat(detection.get("h"));
        if (w <= 0f || h <= 0f) {
            return null;
        }

        float padX = Math.max(0f, paddingRatio) * w;
        float padY = Math.max(0f, paddingRatio) * h;
        int left = clamp(Math.round(x - padX), 0, width - 1);
        int top = clamp(Math.round(y - padY), 0, height - 1);
        int right = clamp(Math.round(x + w + padX), left + 1, width);
        int bottom = clamp(Math.round(y + h + padY), top + 1, height);
        if (right <= left || bottom <= top) {
            return null;
        }
        return new Rect(left, top, right, bottom);
    }

    private String asString(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * A missing key becomes the string "null", which fails to parse and yields 0, so a box with no
     * width or height is rejected by detectionRect.
     */
    private float asFloat(Object value) {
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
     * Mean of per-pixel luminance differences from 0 to 255. Example: differences of 0, 4, 8 and 0
     * average 3.0. Mismatched or empty arrays give the 1000 sentinel.
     */
    private double averageAbsoluteDifference(byte[] baseline, byte[] current) {
        if (baseline.length != current.length || baseline.length == 0) {
            return 1000.0d;
        }
        long total = 0L;
        for (int i = 0; i < baseline.length; i++) {
            total += Math.abs((baseline[i] & 0xff) - (current[i] & 0xff));
        }
        return total / (double) baseline.length;
    }

    private int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Holds a thumbnail together with the geometry it was taken from. The ROI fields are -1 when
     * the whole bitmap was used.
     */
    private static final class Signature {
        final byte[] pixels;
        final int width;
        final int height;
        final int sourceWidth;
        final int sourceHeight;
        final int roiLeft;
        final int roiTop;
        final int roiRight;
        final int roiBottom;
        final Object captureEpoch;
        final String roiSignature;

        Signature(byte[] pixels, int width, int height, Bitmap bitmap, Rect boardRoi,
                  Object captureEpoch, String roiSignature) {
            this.captureEpoch = captureEpoch;
            this.roiSignature = roiSignature;
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            sourceWidth = bitmap.getWidth();
            sourceHeight = bitmap.getHeight();
            roiLeft = boardRoi == null ? -1 : boardRoi.left;
            roiTop = boardRoi == null ? -1 : boardRoi.top;
            roiRight = boardRoi == null ? -1 : boardRoi.right;
            roiBottom = boardRoi == null ? -1 : boardRoi.bottom;
        }

        /**
         * The capture epoch is compared by reference, not equals. roiSignature is non-null here
         * because evaluate rejects a null one before building.
         */
        boolean sameGeometry(Signature other) {
            return captureEpoch == other.captureEpoch
                    && roiSignature.equals(other.roiSignature)
                    && sourceWidth == other.sourceWidth
                    && sourceHeight == other.sourceHeight
                    && roiLeft == other.roiLeft
                    && roiTop == other.roiTop
                    && roiRight == other.roiRight
                    && roiBottom == other.roiBottom;
        }
    }

    /**
     * forcedRefreshCategory is null only for a static_frame reuse. usedFullFrame is true when no
     * board region was found.
     */
    public static final class Decision {
        public final boolean shouldReusePreviousDetection;
        public final double diffScore;
        public final String reason;
        public final boolean usedFullFrame;
        public final String forcedRefreshCategory;

        Decision(boolean shouldReusePreviousDetection, double diffScore, String reason,
                 boolean usedFullFrame, String forcedRefreshCategory) {
            this.shouldReusePreviousDetection = shouldReusePreviousDetection;
            this.diffScore = diffScore;
            this.reason = reason;
            this.usedFullFrame = usedFullFrame;
            this.forcedRefreshCategory = forcedRefreshCategory;
        }
    }
}

/*
 * Collects performance counters and latency samples for one recognition session and writes one
 * summary line per window to the Android log and to StartNotifyBridge. A caller runs startSession,
 * then the record methods as frames are skipped, decided, accepted or displayed, then stopSession.
 * Each record call updates shared counters under the object lock and then calls flushLocked, which
 * emits and resets once the window reaches FLUSH_INTERVAL_MS. stopSession forces a final flush.
 * Record calls made while no session is active are dropped.
 */
package com.example.qnjisuanqi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class XqPerformanceSampler {
    private static final String TAG = "xq.perf";
    /**
     * A window is flushed only by the first record call at or after 15 s, so a quiet stream can
     * make a window longer. The fps value divides by the real elapsed time, not by this constant.
     */
    private static final long FLUSH_INTERVAL_MS = 15_000L;
    // 当前仅输出 summary。
    private static final boolean EMIT_DETAIL_LOG = false;

    /**
     * The application context is kept instead of the one passed in, so holding the sampler does
     * not hold an activity. It is used for system services and the battery broadcast.
     */
    private final Context appContext;

    private boolean sessionActive = false;
    private int preset = 1;
    /**
     * Start of the current window on the SystemClock.elapsedRealtime clock, which keeps counting
     * through deep sleep and is not moved by wall-clock changes.
     */
    private long windowStartedAtMs = 0L;

    private int detectionDecisionFrames = 0;

    private int acceptedFrames = 0;
    private int skippedBusyFrames = 0;
    private int skippedThrottleFrames = 0;
    private int detectionRoiFrames = 0;
    private int detectionFullFrameFrames = 0;
    private int reusedDetections = 0;
    private int forcedRefreshDetections = 0;
    private int forcedRefreshTimeoutDetections = 0;
    private int forcedRefreshDiffDetections = 0;
    private int forcedRefreshForceDetections = 0;
    private int forcedRefreshBaselineDetections = 0;
    private int forcedRefreshSignatureUnavailableDetections = 0;
    private int forcedRefreshOtherDetections = 0;
    private int invalidFrames = 0;
    private int emptyDetections = 0;
    private int stableFrames = 0;
    private int adviceReadyFrames = 0;
    private int emptyDetectionBackoffSkips = 0;
    /**
     * Peak streaks keep the largest streak argument seen in the window, not a sum.
     */
    private int emptyDetectionBackoffPeakStreak = 0;
    private int invalidResultBackoffSkips = 0;
    private int invalidResultBackoffPeakStreak = 0;

    /**
     * Each bucket holds millisecond samples of one latency for the current window. Calc samples
     * come from recordCalcFinished, while end-to-end samples are the sum of the detect and calc
     * times passed to recordFrameAccepted.
     */
    private final StatBucket detectStats = new StatBucket();
    private final StatBucket calcStats = new StatBucket();
    private final StatBucket endToEndStats = new StatBucket();
    private final StatBucket uiQueueStats = new StatBucket();
    private final StatBucket displayCallbackStats = new StatBucket();
    private final StatBucket captureToDisplayCallbackStats = new StatBucket();

    public XqPerformanceSampler(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Calling this again while a session is active restarts the window and discards its counts
     * without emitting a summary.
     */
    public synchronized void startSession(int requestedPreset) {
        preset = normalizePreset(requestedPreset);
        sessionActive = true;
        resetWindow(SystemClock.elapsedRealtime());
    }

    /**
     * The flush runs before sessionActive is cleared because flushLocked does nothing for an
     * inactive session. Forcing it emits even a window shorter than 15 s, labelled with the given
     * reason.
     */
    public synchronized void stopSession(String reason) {
        if (!sessionActive) return;
        flushLocked(reason, true);
        sessionActive = false;
    }

    public synchronized void recordFrameSkippedBusy() {
        if (!sessionActive) return;
        skippedBusyFrames += 1;
        flushLocked("window", false);
    }

    public synchronized void recordFrameSkippedThrottle() {
        if (!sessionActive) return;
        skippedThrottleFrames += 1;
        flushLocked("window", false);
    }

    /**
     * Shares reusedDetections with the reused flag of recordDetectionDecision, so both paths add
     * to the same logged count.
     */
    public synchronized void recordDetectionReused() {
        if (!sessionActive) return;
        reusedDetections += 1;
        flushLocked("window", false);
    }

    public synchronized void recordDetectionForcedRefresh() {
        if (!sessionActive) return;
        forcedRefreshDetections += 1;
        flushLocked("window", false);
    }

    public synchronized void recordDetectionDecision(
            boolean reused,
            boolean useFullFrame,
            String forcedRefreshReason
    ) {
        if (!sessionActive) return;
        detectionDecisionFrames += 1;
        if (useFullFrame) {
            detectionFullFrameFrames += 1;
        } else {
            detectionRoiFrames += 1;
        }
        if (reused) {
            reusedDetections += 1;
        }
        // Any non-empty reason counts as a forced refresh. Reasons outside the five known strings
        // go to the other bucket, and null or empty means no refresh.
        if (forcedRefreshReason != null && !forcedRefreshReason.isEmpty()) {
            forcedRefreshDetections += 1;
            switch (forcedRefreshReason) {
                case "timeout":
                    forcedRefreshTimeoutDetections += 1;
                    break;
                case "diff":
                    forcedRefreshDiffDetections += 1;
                    break;
                case "force":
                    forcedRefreshForceDetections += 1;
                    break;
                case "baseline_missing":
                    forcedRefreshBaselineDetections += 1;
                    break;
                case "signature_unavailable":
                    forcedRefreshSignatureUnavailableDetections += 1;
                    break;
                default:
                    forcedRefreshOtherDetections += 1;
                    break;
            }
        }
        flushLocked("window", false);
    }

    /**
     * The streak only raises the window peak; a smaller value leaves it unchanged, and the peak
     * returns to 0 in the next window.
     */
    public synchronized void recordEmptyDetectionBackoffSkip(int streak) {
        if (!sessionActive) return;
        emptyDetectionBackoffSkips += 1;
        if (streak > emptyDetectionBackoffPeakStreak) {
            emptyDetectionBackoffPeakStreak = streak;
        }
        flushLocked("window", false);
    }

    public synchronized void recordInvalidResultBackoffSkip(int streak) {
        if (!sessionActive) return;
        invalidResultBackoffSkips += 1;
        if (streak > invalidResultBackoffPeakStreak) {
            invalidResultBackoffPeakStreak = streak;
        }
        flushLocked("window", false);
    }

    public synchronized void recordFrameInvalid() {
        if (!sessionActive) return;
        invalidFrames += 1;
        flushLocked("window", false);
    }

    public synchronized void recordFrameAccepted(
            long detectMs,
            long calcMs,
            int detectionCount,
            boolean isStable,
            boolean hasAdvice
    ) {
        if (!sessionActive) return;
        acceptedFrames += 1;
        detectStats.add(detectMs);
        // End-to-end latency is detectMs plus calcMs, e.g. 40 and 25 give a 65 ms sample. A
        // negative sum is dropped by StatBucket.add.
        endToEndStats.add(detectMs + calcMs);
        // A count of zero or less is an empty detection. The empty rate in the summary is its
        // share of accepted frames.
        if (detectionCount <= 0) {
            emptyDetections += 1;
        }
        if (isStable) {
            stableFrames += 1;
        }
        if (hasAdvice) {
            adviceReadyFrames += 1;
        }
        flushLocked("window", false);
    }

    public synchronized void recordCalcFinished(long calcMs) {
        if (!sessionActive) return;
        calcStats.add(calcMs);
        flushLocked("window", false);
    }

    public synchronized void recordDisplayCallback(
            long captureTimestampNs,
            long displayRequestNs,
            long displayCallbackStartNs,
            long displayCallbackEndNs
    ) {
        if (!sessionActive) return;
        // The four timestamps must run in the order capture, request, callback start, callback
        // end. Any out-of-order pair, or a negative capture time, drops the whole sample, so no
        // bucket receives a negative span.
        if (captureTimestampNs < 0L
                || displayRequestNs < captureTimestampNs
                || displayCallbackStartNs < displayRequestNs
                || displayCallbackEndNs < displayCallbackStartNs) {
            return;
        }
        // Nanosecond spans are truncated to whole milliseconds by integer division, e.g. 2,999,999
        // ns becomes 2 ms.
        uiQueueStats.add((displayCallbackStartNs - displayRequestNs) / 1_000_000L);
        displayCallbackStats.add((displayCallbackEndNs - displayCallbackStartNs) / 1_000_000L);
        captureToDisplayCallbackStats.add((displayCallbackEndNs - captureTimestampNs) / 1_000_000L);
        flushLocked("window", false);
    }

    /**
     * Zeroes every counter and bucket and starts a new window at nowMs. flushLocked passes the
     * same now it used for the elapsed time, so no time falls between windows.
     */
    private void resetWindow(long nowMs) {
        windowStartedAtMs = nowMs;
        detectionDecisionFrames = 0;
        acceptedFrames = 0;
        skippedBusyFrames = 0;
        skippedThrottleFrames = 0;
        detectionRoiFrames = 0;
        detectionFullFrameFrames = 0;
        reusedDetections = 0;
        forcedRefreshDetections = 0;
        forcedRefreshTimeoutDetections = 0;
        forcedRefreshDiffDetections = 0;
        forcedRefreshForceDetections = 0;
        forcedRefreshBaselineDetections = 0;
        forcedRefreshSignatureUnavailableDetections = 0;
        forcedRefreshOtherDetections = 0;
        invalidFrames = 0;
        emptyDetections = 0;
        stableFrames = 0;
        adviceReadyFrames = 0;
        emptyDetectionBackoffSkips = 0;
        emptyDetectionBackoffPeakStreak = 0;
        invalidResultBackoffSkips = 0;
        invalidResultBackoffPeakStreak = 0;
        StatBucket[] buckets = {
                detectStats,
                calcStats,
                endToEndStats,
                uiQueueStats,
                displayCallbackStats,
                captureToDisplayCallbackStats
        };
        // Bucket fields are cleared in place because the buckets are final fields.
        for (StatBucket bucket : buckets) {
            bucket.count = 0;
            bucket.sumMs = 0L;
            bucket.maxMs = 0L;
            bucket.samples.clear();
        }
    }

    /**
     * Expects the caller to hold the object lock, as every synchronized record method does.
     * elapsedMs is clamped at zero so a window start later than now cannot give a negative time.
     */
    private void flushLocked(String context, boolean force) {
        if (!sessionActive) return;
        long now = SystemClock.elapsedRealtime();
        long elapsedMs = Math.max(0L, now - windowStartedAtMs);
        if (!force && elapsedMs < FLUSH_INTERVAL_MS) {
            return;
        }
        emitLog(context, elapsedMs);
        resetWindow(now);
    }

    private void emitLog(String context, long elapsedMs) {
        // Rates derive from the window's accepted frames. For example, 450 accepted over 15,000 ms
        // is 30.0 frames/s, and 45 empty detections among them round to a 10% empty rate. With no
        // accepted frames every rate is 0.
        double fps = elapsedMs > 0 ? acceptedFrames * 1000.0 / elapsedMs : 0.0;
        int emptyRate = acceptedFrames > 0 ? (int) Math.round(emptyDetections * 100.0 / acceptedFrames) : 0;
        int stableRate = acceptedFrames > 0 ? (int) Math.round(stableFrames * 100.0 / acceptedFrames) : 0;
        int adviceRate = acceptedFrames > 0 ? (int) Math.round(adviceReadyFrames * 100.0 / acceptedFrames) : 0;

        long usedHeapMb = usedHeapMemoryMb();
        String thermal = thermalLabel();
        String battery = batteryTemperatureLabel();
        // Load uses the window's average detect and calc times, so it is computed before
        // resetWindow clears the buckets.
        String load = loadLevel(detectStats.avgMs(), calcStats.avgMs(), thermal);
        // Locale.US keeps the decimal point a dot whatever the device locale. The UI sample count
        // is the number of display callbacks that passed validation.
        String msg = String.format(
                Locale.US,
                "[%s][android] %s 档=%s 负载=%s 帧=%.1f/s yolo=%d/%dms calc=%d/%dms 接受=%d/%dms UI排队=%d/%dms UI回调=%d/%dms 采集至UI回调=%d/%dms UI样本=%d 空检=%d%% 稳态=%d%% 出招=%d%% 复用=%d 强刷=%d 跳忙=%d 跳节流=%d 无效=%d 内存=%dMB 热=%s 电池=%s",
                TAG,
                context,
                presetLabel(),
                load,
                fps,
                detectStats.avgMs(),
                detectStats.p95Ms(),
                calcStats.avgMs(),
                calcStats.p95Ms(),
                endToEndStats.avgMs(),
                endToEndStats.p95Ms(),
                uiQueueStats.avgMs(),
                uiQueueStats.p95Ms(),
                displayCallbackStats.avgMs(),
                displayCallbackStats.p95Ms(),
                captureToDisplayCallbackStats.avgMs(),
                captureToDisplayCallbackStats.p95Ms(),
                captureToDisplayCallbackStats.count,
                emptyRate,
                stableRate,
                adviceRate,
                reusedDetections,
                forcedRefreshDetections,
                skippedBusyFrames,
                skippedThrottleFrames,
                invalidFrames,
                usedHeapMb,
                thermal,
                battery
        );
        android.util.Log.i(TAG, msg);
        // Failures in the bridge are swallowed so that a summary problem never propagates into the
        // record call that triggered the flush.
        try {
            StartNotifyBridge.notifyXqPerfSummary(msg);
        } catch (Throwable ignored) {
        }
    }

    private static void appendForcedReason(StringBuilder out, String name, int count) {
        if (count <= 0) return;
        if (out.length() > 0) out.append(' ');
        out.append(name).append('=').append(count);
    }

    /**
     * Prefers the preset currently reported by SessionManager, normalized to 1..5. It falls back
     * to the preset given to startSession when that call throws or returns null. A value of 5 maps
     * to the default label.
     */
    private String presetLabel() {
        Integer current = null;
        try {
            current = SessionManager.xqRecognitionEfficiencyPreset();
        } catch (Throwable ignored) {
        }
        int value = current != null ? normalizePreset(current) : preset;
        switch (value) {
            case 1:
                return "极速";
            case 2:
                return "高效";
            case 3:
                return "均衡";
            case 4:
                return "省电";
            default:
                return "低热";
        }
    }

    private String thermalLabel() {
        // getCurrentThermalStatus exists only from API 29 (Q), so older devices report the unknown
        // label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "未知";
        try {
            android.os.PowerManager pm = (android.os.PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return "未知";
            switch (pm.getCurrentThermalStatus()) {
                case android.os.PowerManager.THERMAL_STATUS_NONE:
                    return "正常";
                case android.os.PowerManager.THERMAL_STATUS_LIGHT:
                    return "升温";
                case android.os.PowerManager.THERMAL_STATUS_MODERATE:
                    return "偏热";
                case android.os.PowerManager.THERMAL_STATUS_SEVERE:
                    return "发热";
                case android.os.PowerManager.THERMAL_STATUS_CRITICAL:
                case android.os.PowerManager.THERMAL_STATUS_EMERGENCY:
                case android.os.PowerManager.THERMAL_STATUS_SHUTDOWN:
                    return "过热";
                default:
                    return "未知";
            }
        } catch (Throwable ignored) {
            return "未知";
        }
    }

    private String batteryTemperatureLabel() {
        try {
            // Registering a null receiver for the sticky battery broadcast returns its last intent
            // without subscribing to updates.
            Intent battery = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) return "-";
            // The extra is in tenths of a degree Celsius, e.g. 345 becomes 34.5C.
            // Integer.MIN_VALUE marks a missing extra.
            int tenths = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            if (tenths == Integer.MIN_VALUE) return "-";
            return String.format(Locale.US, "%.1fC", tenths / 10.0);
        } catch (Throwable ignored) {
            return "-";
        }
    }

    private long usedHeapMemoryMb() {
        try {
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return 0L;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Used heap is the Java runtime's allocated total minus its free part, so it reflects
            // only this process's managed heap.
            long totalMemBytes = Runtime.getRuntime().totalMemory();
            long freeMemBytes = Runtime.getRuntime().freeMemory();
            // The division below converts bytes to megabytes of Java heap in use.
            long usedBytes = totalMemBytes - freeMemBytes;
            return Math.max(0L, Math.round(usedBytes / 1024.0 / 1024.0));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * High load takes precedence over medium. A severe or worse thermal state, an average detect
     * time of at least 120 ms, or a calc time of at least 180 ms gives high. For example, detect
     * 90 ms with calc 100 ms and a normal thermal state gives medium.
     */
    private String loadLevel(long avgDetectMs, long avgCalcMs, String thermal) {
        if ("过热".equals(thermal) || "发热".equals(thermal) || avgDetectMs >= 120 || avgCalcMs >= 180) {
            return "高";
        }
        if ("偏热".equals(thermal) || "升温".equals(thermal) || avgDetectMs >= 80 || avgCalcMs >= 120) {
            return "中";
        }
        return "低";
    }

    /**
     * Values outside 1..5 fall back to 1, e.g. 0 and 7 both give preset 1.
     */
    private int normalizePreset(int value) {
        if (value < 1 || value > 5) {
            return 1;
        }
        return value;
    }

    /**
     * Keeps every sample of the window in a list so p95 can be computed exactly. Memory grows with
     * the samples until resetWindow clears them.
     */
    private static final class StatBucket {
        int count = 0;
        long sumMs = 0;
        long maxMs = 0;
        final List<Long> samples = new ArrayList<>();

        void add(long ms) {
            // Negative durations are ignored and change neither the count, the sum nor the max.
            if (ms < 0) return;
            count += 1;
            sumMs += ms;
            if (ms > maxMs) maxMs = ms;
            samples.add(ms);
        }

        long avgMs() {
            // The average rounds to the nearest millisecond, e.g. samples 10 and 13 give 12. An
            // empty bucket reports 0.
            return count <= 0 ? 0L : Math.round((double) sumMs / count);
        }

        long p95Ms() {
            if (samples.isEmpty()) return 0L;
            List<Long> sorted = new ArrayList<>(samples);
            Collections.sort(sorted);
            // Uses the index floor((n-1)*0.95) on a sorted copy. For 20 samples this picks index
            // 18, the 19th smallest, and a single sample picks itself.
            int index = (int) Math.floor((sorted.size() - 1) * 0.95d);
            index = Math.min(sorted.size() - 1, index);
            return sorted.get(index);
        }
    }
}

/*
 * Tracks recording events, namely running state, frame successes, blocking, analysis mode and
 * capture reasons, in volatile fields that any thread can update. Each event posts a refresh to
 * the main looper, either at once or throttled to one per 400 ms. refreshNow finds the current
 * binding panel, turns the fields into colours through RecordIndicatorStateResolver, recolours the
 * three indicator backgrounds and updates a debug-only status text. A frame is treated as stalled
 * when none has succeeded for 5 s while running and unblocked, and that stall is reported as a
 * frame_stall reason.
 */
package com.example.qnjisuanqi.views;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.views.binding.BindingAdapters;
import com.example.qnjisuanqi.views.binding.BindingFacade;

/**
 * Centralized record-status indicator for binding panels.
 *
 * States:
 * - green: frames available and no abnormal events
 * - yellow: no confirmed state yet or temporary abnormal signal
 * - red: component/capture failure requiring attention
 */
public class RecordStatusIndicator {
    private static final String LOGTAG = "RecordStatusIndicator";
    private static final long FRAME_STALL_THRESHOLD_MS = 5000L;
    private static final long REFRESH_THROTTLE_MS = 400L;

    private final NewFloatingWindowService service;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshRunnable = this::refreshNow;

    /**
     * 0 means no frame since recording last stopped, and it disables stall detection.
     */
    private volatile long lastFrameOkMs = 0L;
    private volatile boolean running = true;
    private volatile boolean blocked = false;
    private volatile boolean analysisInactive = true;
    private volatile String captureReason = null;

    /**
     * The posting state is read and written under the instance lock in refreshAsync and its
     * delayed task.
     */
    private long lastRefreshPostedMs = 0L;
    private boolean refreshPending = false;
    /**
     * null marks "nothing applied yet" and forces the next refresh to paint.
     */
    private Integer lastAppliedAuthColor = null;
    private Integer lastAppliedFrameColor = null;
    private Integer lastAppliedAnalyzeColor = null;
    private boolean lastStallActive = false;

    public RecordStatusIndicator(NewFloatingWindowService service) {
        this.service = service;
    }

    public void onBindingReady() {
        // New indicator views have no colour yet, so the next refresh applies even an unchanged
        // state.
        lastAppliedAuthColor = null;
        refreshAsync(true);
    }

    public void onRunningStateChanged(boolean isRecording) {
        running = isRecording;
        if (!isRecording) {
            // Stopping forgets the last frame and a frame_ok reason, so hasFrameOk is false after
            // a restart until a new frame arrives.
            lastFrameOkMs = 0L;
            if ("frame_ok".equals(captureReason)) captureReason = null;
        }
        refreshAsync(true);
    }

    public void onFrameLoopTick() {
        boolean stallActive = shouldTreatAsFrameStall();
        // Entering or leaving a stall refreshes at once. While a stall lasts, each tick asks only
        // for a throttled refresh.
        if (stallActive != lastStallActive) {
            lastStallActive = stallActive;
            refreshAsync(true);
            return;
        }
        if (stallActive) {
            refreshAsync(false);
        }
    }

    public void onFrameSuccess() {
        blocked = false;
        lastFrameOkMs = SystemClock.elapsedRealtime();
        captureReason = "frame_ok";
        lastStallActive = false;
        refreshAsync(true);
    }

    public void onBlocked() {
        blocked = true;
        refreshAsync(true);
    }

    public void onAnalysisStateChanged(boolean isActive) {
        analysisInactive = !isActive;
        refreshAsync(true);
    }

    public void onCaptureReasonChanged(String reason) {
        if (reason == null || reason.isEmpty()) {
            return;
        }
        // Once frame stream is healthy, ignore benign reasons (e.g. bitmap_null).
        if ("frame_ok".equals(captureReason) && isBenignCaptureReason(reason)) {
            return;
        }
        captureReason = reason;
        boolean urgent = isFailureCaptureReason(reason);
        refreshAsync(urgent);
    }

    /**
     * Unlike the other entry points, this refreshes synchronously on the caller's thread and
     * bypasses the throttle. A null reason keeps the previous one.
     */
    public void updateRecordIcon(boolean isRecording, String reason) {
        running = isRecording;
        if (reason != null) {
            captureReason = reason;
        }
        refreshNow();
    }

    private synchronized void refreshAsync(boolean immediate) {
        if (immediate) {
            // An urgent refresh drops any queued refreshRunnable and resets the window, so the
            // next throttled call measures from now.
            mainHandler.removeCallbacks(refreshRunnable);
            refreshPending = false;
            lastRefreshPostedMs = SystemClock.elapsedRealtime();
            mainHandler.post(refreshRunnable);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long gap = now - lastRefreshPostedMs;
        if (gap >= REFRESH_THROTTLE_MS) {
            lastRefreshPostedMs = now;
            mainHandler.post(refreshRunnable);
            return;
        }
        if (refreshPending) {
            return;
        }
        refreshPending = true;
        mainHandler.postDelayed(() -> {
            synchronized (this) {
                refreshPending = false;
                lastRefreshPostedMs = SystemClock.elapsedRealtime();
            }
            refreshNow();
        }, Math.max(1L, REFRESH_THROTTLE_MS - gap));
    }

    private void refreshNow() {
        try {
            BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
            if (adapter == null) {
                // The cached adapter is preferred, and otherwise one is looked up for the current
                // mode.
                adapter = BindingAdapters.getAdapterForMode(Mode.current(), service);
            }
            if (adapter == null) {
                return;
            }

            View authIndicator = adapter.getRecordAuthIndicator();
            View frameIndicator = adapter.getRecordFrameIndicator();
            View analyzeIndicator = adapter.getRecordAnalyzeIndicator();
            if (authIndicator == null && frameIndicator == null && analyzeIndicator == null) {
                return;
            }
            // Returns when no indicator is attached to a window, which leaves the last-applied
            // colours unchanged.
            if (!isViewReady(authIndicator) && !isViewReady(frameIndicator) && !isViewReady(analyzeIndicator)) {
                return;
            }

            String effectiveReason = resolveEffectiveReason();
            boolean activeRunning = running && !blocked;
            // A frame_ok reason counts as a frame even when the timestamp was reset.
            boolean hasFrameOk = (lastFrameOkMs > 0L) || "frame_ok".equals(effectiveReason);
            RecordIndicatorStateResolver.RecordIndicatorState state = RecordIndicatorStateResolver.resolve(
                    activeRunning,
                    effectiveReason,
                    analysisInactive,
                    blocked || service.isAuthBlocked(),
                    hasFrameOk
            );
            // Equal colours skip recolouring and also skip the status-text update below.
            if (shouldSkipApply(state)) {
                return;
            }
            lastAppliedAuthColor = state.auth;
            lastAppliedFrameColor = state.frame;
            lastAppliedAnalyzeColor = state.analyze;
            applyIndicatorState(authIndicator, state.auth);
            applyIndicatorState(frameIndicator, state.frame);
            applyIndicatorState(analyzeIndicator, state.analyze);

            TextView statusText = adapter.getRecordStatusText();
            updateRecordStatusText(statusText, effectiveReason, activeRunning);
        } catch (Throwable t) {
            Log.w(LOGTAG, "refreshNow failed", t);
        }
    }

    private boolean shouldSkipApply(RecordIndicatorStateResolver.RecordIndicatorState next) {
        Integer prevAuth = lastAppliedAuthColor;
        if (prevAuth == null || lastAppliedFrameColor == null || lastAppliedAnalyzeColor == null) {
            return false;
        }
        // Integer compared with int unboxes, so this compares values, not references.
        return prevAuth == next.auth
                && lastAppliedFrameColor == next.frame
                && lastAppliedAnalyzeColor == next.analyze;
    }

    private String resolveEffectiveReason() {
        if (blocked || service.isAuthBlocked()) {
            // When blocked with no reason, component_missing is supplied so the resolver marks
            // auth red.
            return TextUtils.isEmpty(captureReason) ? "component_missing" : captureReason;
        }

        String resolved = captureReason;
        boolean stalled = shouldTreatAsFrameStall();
        if (stalled) {
            long gapMs = lastFrameOkMs <= 0L
                    ? FRAME_STALL_THRESHOLD_MS
                    : (SystemClock.elapsedRealtime() - lastFrameOkMs);
            // For example, a last frame 6200 ms ago gives "frame_stall_gap=6200", which the
            // resolver and status text match by its frame_stall prefix.
            return "frame_stall_gap=" + gapMs;
        }
        return resolved;
    }

    private boolean shouldTreatAsFrameStall() {
        if (blocked || !running || service.isAuthBlocked()) {
            return false;
        }
        if (lastFrameOkMs <= 0L) {
            return false;
        }
        return (SystemClock.elapsedRealtime() - lastFrameOkMs) >= FRAME_STALL_THRESHOLD_MS;
    }

    private static boolean isBenignCaptureReason(String reason) {
        return "bitmap_null".equals(reason);
    }

    private static boolean isFailureCaptureReason(String reason) {
        RecordIndicatorStateResolver.RecordIndicatorState state =
                RecordIndicatorStateResolver.resolve(false, reason, true, false);
        return state.auth == RecordIndicatorStateResolver.RED
                || state.frame == RecordIndicatorStateResolver.RED;
    }

    private static boolean isViewReady(View view) {
        return view != null && view.isAttachedToWindow();
    }

    private static void applyIndicatorState(View indicator, int color) {
        if (indicator == null || !isViewReady(indicator)) {
            return;
        }
        Drawable d = indicator.getBackground();
        if (!(d instanceof GradientDrawable)) {
            return;
        }
        // mutate() keeps the colour change from spreading to other views that share this
        // drawable's state.
        GradientDrawable drawable = (GradientDrawable) d.mutate();
        drawable.setColor(color);
        indicator.setAlpha(1.0f);
    }

    /**
     * 调试模式下且未在运行时显示录屏异常原因，否则隐藏状态文字。
     */
    private void updateRecordStatusText(TextView statusText, String reason, boolean activeRunning) {
        if (statusText == null || !isViewReady(statusText)) {
            return;
        }
        boolean debug = false;
        try {
            // A failure to read the debug flag is treated as non-debug, which hides the text.
            debug = SessionManager.isDebug();
        } catch (Throwable ignore) {
        }
        if (debug && !activeRunning && !TextUtils.isEmpty(reason)) {
            String text;
            String normalized = reason.trim();
            if ("media_projection_on_stop".equals(normalized)
                    || "media_projection_onStop".equals(normalized)) {
                text = "投屏停了";
            } else if ("component_missing".equals(normalized)
                    || "capture_component_missing".equals(normalized)) {
                text = "组件失效";
            } else if (normalized.startsWith("frame_stall")) {
                text = "无帧超时";
            } else {
                text = "录屏异常";
            }
            statusText.setText(text);
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
    }
}

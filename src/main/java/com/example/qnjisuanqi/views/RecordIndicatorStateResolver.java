/*
 * Maps capture state to three indicator colours, for auth, frame and analyze, through a fixed
 * order of checks. Auth problems win over frame problems, frame problems over the frame-ok green
 * states, and anything unmatched falls back to all yellow. Reasons are compared as trimmed exact
 * strings, except the frame_stall prefix.
 */
package com.example.qnjisuanqi.views;

import android.graphics.Color;

public final class RecordIndicatorStateResolver {
    private RecordIndicatorStateResolver() {}

    public static final int GREEN = Color.parseColor("#43D17A");
    public static final int YELLOW = Color.parseColor("#FFBF3C");
    public static final int RED = Color.parseColor("#F25555");
    public static final int GRAY = Color.parseColor("#5F6772");

    public static RecordIndicatorState resolve(boolean running, String captureReason, boolean analysisInactive) {
        return resolve(running, captureReason, analysisInactive, false, false);
    }

    public static RecordIndicatorState resolve(boolean running, String captureReason, boolean analysisInactive, boolean authBlocked) {
        return resolve(running, captureReason, analysisInactive, authBlocked, false);
    }

    /**
     * For example, hasFrameOk true, analysis active, running, and reason "frame_stall_gap=6000"
     * matches the frame_stall prefix and gives green, red, gray before any all-green check.
     */
    public static RecordIndicatorState resolve(boolean running, String captureReason, boolean analysisInactive, boolean authBlocked, boolean hasFrameOk) {
        String reason = captureReason == null ? "" : captureReason.trim();

        // An auth failure returns before the frame check, so a reason that is both never shows a
        // red frame light.
        if (authBlocked || isAuthFailureReason(reason)) {
            return new RecordIndicatorState(RED, GRAY, GRAY);
        }

        if (isFrameFailureReason(reason)) {
            // 授权正常，帧链路异常。
            return new RecordIndicatorState(GREEN, RED, GRAY);
        }

        // This comes before the all-green check, so with analysis inactive and a frame seen the
        // analyze light stays gray even while running.
        if (analysisInactive && hasFrameOk) {
            // 不自动分析时，给用户明确反馈：授权+帧可用，手动分析模式。
            return new RecordIndicatorState(GREEN, GREEN, GRAY);
        }
        
        // All green needs a confirmed frame and active analysis, plus either running or a frame_ok
        // reason.
        if (hasFrameOk && !analysisInactive && (running || "frame_ok".equals(reason))) {
            // 帧可用则三灯绿
            return new RecordIndicatorState(GREEN, GREEN, GREEN);
        }

        // This is reached only with analysis active, a frame seen, not running and a reason other
        // than frame_ok.
        if ("analysis_inactive".equals(reason) && hasFrameOk) {
            return new RecordIndicatorState(GREEN, GREEN, GRAY);
        }

        // Also covers a null or blank reason with no frame seen, which is the "no confirmed state
        // yet" case.
        return new RecordIndicatorState(YELLOW, YELLOW, YELLOW);
    }

    private static boolean isAuthFailureReason(String reason) {
        // A null reason has already become "" in resolve, so it never counts as a failure.
        if (reason.isEmpty()) return false;
        return "component_missing".equals(reason)
                || "capture_component_missing".equals(reason)
                || "media_projection_onStop".equals(reason)
                || "media_projection_on_stop".equals(reason)
                || "media_projection_callback_register_failed".equals(reason)
                || "callback_register_failed".equals(reason)
                || "media_projection_manager_missing".equals(reason)
                || "get_media_projection_failed".equals(reason)
                || "media_projection_unavailable".equals(reason)
                || "invalid_result_code".equals(reason)
                || "missing_result_data".equals(reason);
    }

    private static boolean isFrameFailureReason(String reason) {
        if (reason.isEmpty()) return false;
        return "virtual_display_create_failed".equals(reason)
                || "frame_capture_loop_exception".equals(reason)
                || "frame_loop_error".equals(reason)
                || "waiting_first_frame_timeout".equals(reason)
                || reason.startsWith("frame_stall");
    }

    /**
     * Holds colour ints in the order auth, frame, analyze, matching the constructor's argument
     * order.
     */
    public static final class RecordIndicatorState {
        public final int auth;
        public final int frame;
        public final int analyze;

        public RecordIndicatorState(int auth, int frame, int analyze) {
            this.auth = auth;
            this.frame = frame;
            this.analyze = analyze;
        }
    }
}

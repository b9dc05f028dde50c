/*
 * Builds flattened string maps for recorder state and exception telemetry and passes them to
 * UmengReporter. State reports only replace the runtime-context summary that UmengReporter
 * attaches to later error and crash events. Exception reports are throttled per component,
 * operation and reason, then sent both as a tracked event and as a handled error. Caller extras
 * survive only if their key is in the allow-list array, and each value passes through safeValue.
 * The throttle table is one static map shared by all callers and guarded by its own monitor.
 */
package com.example.qnjisuanqi;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Native recorder observability events.
 */
public final class RecorderTelemetryReporter {

    private static final String STATE_EVENT_ID = "native_recorder_state";
    private static final String EXCEPTION_EVENT_ID = "native_recorder_exception";
    private static final long DEFAULT_THROTTLE_MS = 30_000L;
    /**
     * Last send time in epoch milliseconds, keyed by event id plus dimension key. Entries are
     * never removed, so the map grows with each distinct component/operation/reason combination.
     */
    private static final Map<String, Long> LAST_REPORT_AT_MS = new HashMap<>();
    /**
     * Extras whose key is not listed here are dropped without notice. Because extras are merged
     * after the fixed fields, an extra named stage or status overwrites the value reportState
     * already put there.
     */
    private static final String[] EXCEPTION_ALLOWED_EXTRA_KEYS = new String[]{
            "stage",
            "status",
            "code",
            "source",
            "captureStep",
            "captureStatus",
            "captureReason",
            "running",
            "authBlocked",
            "projectionReady",
            "virtualDisplayReady",
            "imageReaderReady",
            "nullFrames",
            "aiLinkState",
            "broadcastStarted"
    };

    private RecorderTelemetryReporter() {
    }

    public static void reportState(String stage, String status, String reason, Map<String, String> extras) {
        reportState(stage, status, reason, extras, 0L);
    }

    public static void reportState(
            String stage,
            String status,
            String reason,
            Map<String, String> extras,
            long throttleMs
    ) {
        Map<String, String> fields = new HashMap<>();
        fields.put("stage", safeDimension(stage, "unknown"));
        fields.put("status", safeDimension(status, "unknown"));
        fields.put("reason", safeDimension(reason, "unknown"));
        putAllowedExtras(fields, extras, EXCEPTION_ALLOWED_EXTRA_KEYS);
        // Nothing is sent at this point: the map only replaces UmengReporter's runtime context,
        // which later handled-error and crash events carry.
        UmengReporter.updateRuntimeContext(fields);
    }

    public static void reportException(
            String component,
            String operation,
            String reason,
            String message,
            Throwable error,
            Map<String, String> extras,
            long throttleMs
    ) {
        Map<String, String> fields = new HashMap<>();
        fields.put("component", safeDimension(component, "unknown"));
        fields.put("operation", safeDimension(operation, "unknown"));
        fields.put("reason", safeDimension(reason, "unknown"));
        fields.put("detail", safeValue(message));
        if (error != null) {
            fields.put("exceptionType", safeValue(error.getClass().getSimpleName()));
            fields.put("exceptionMsg", safeValue(String.valueOf(error.getMessage())));
        }
        putAllowedExtras(fields, extras, EXCEPTION_ALLOWED_EXTRA_KEYS);

        // A zero or negative throttle falls back to the 30-second default, so exception events are
        // always throttled; passing 0 gives a 30000 ms window.
        long effectiveThrottle = throttleMs <= 0 ? DEFAULT_THROTTLE_MS : throttleMs;
        // The key uses the normalized values, so a null and a blank component both become unknown
        // and share one bucket. The message and extras do not affect throttling.
        String throttleKey = fields.get("component") + "|" + fields.get("operation") + "|" + fields.get("reason");
        if (shouldSkip(EXCEPTION_EVENT_ID, throttleKey, effectiveThrottle)) {
            return;
        }

        // Both sends happen only when the call is not throttled. The error report uses the raw
        // component and operation arguments rather than the normalized fields.
        UmengReporter.trackEvent(EXCEPTION_EVENT_ID, fields);
        UmengReporter.reportError(component + ":" + operation, message, error);
    }

    /**
     * Returns true when the same key was recorded less than throttleMs ago; otherwise it stores
     * now and returns false, with check and update done together under the map lock. With a 30000
     * ms window and last=1000: now=20000 gives 19000, which is skipped; now=31000 gives 30000,
     * which is sent. A skipped call does not move the stored time, so the window counts from the
     * last actual send.
     */
    private static boolean shouldSkip(String eventId, String dimensionsKey, long throttleMs) {
        if (throttleMs <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        synchronized (LAST_REPORT_AT_MS) {
            String key = safeValue(eventId) + "|" + safeValue(dimensionsKey);
            Long last = LAST_REPORT_AT_MS.get(key);
            if (last != null && now - last < throttleMs) {
                return true;
            }
            LAST_REPORT_AT_MS.put(key, now);
            return false;
        }
    }

    private static void putAllowedExtras(Map<String, String> target, Map<String, String> source, String[] allowedKeys) {
        if (target == null || source == null || source.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            if (!isAllowedKey(entry.getKey(), allowedKeys)) {
                continue;
            }
            // Values are cleaned but, unlike the fixed dimensions, a blank value stays blank and
            // is not replaced by unknown.
            target.put(entry.getKey(), safeValue(entry.getValue()));
        }
    }

    private static boolean isAllowedKey(String key, String[] allowedKeys) {
        if (TextUtils.isEmpty(key) || allowedKeys == null || allowedKeys.length == 0) {
            return false;
        }
        for (String allowed : allowedKeys) {
            if (TextUtils.equals(key, allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cleans and trims the value, then uses the fallback if nothing remains; for example, a value
     * holding only spaces and a newline becomes unknown.
     */
    private static String safeDimension(String value, String fallback) {
        String safe = safeValue(value).trim();
        return safe.isEmpty() ? fallback : safe;
    }

    /**
     * Null becomes an empty string, and CR and LF become spaces so each value stays on one line.
     * Surrounding whitespace is then trimmed.
     */
    private static String safeValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }
}

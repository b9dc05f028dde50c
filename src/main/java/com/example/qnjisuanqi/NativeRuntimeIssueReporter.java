/*
 * Builds a flat string payload for a native_runtime_issue event, hands it to the reporter and
 * drops repeats within a time window. reportIssue cleans component, issueType and detail and adds
 * the exception type and message when a throwable is given. It then copies only allowed extra keys
 * and passes the payload to the reporter's updateRuntimeContext before checking the dedupe map and
 * calling trackEvent. The last-report times live in one static map shared by all threads and
 * guarded by its own lock.
 */
package com.example.qnjisuanqi;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class NativeRuntimeIssueReporter {

    private static final String EVENT_ID = "native_runtime_issue";
    /**
     * This window applies when throttleMs is 0 or negative, so a caller passing 0 still gets 30
     * seconds of dedupe.
     */
    private static final long DEFAULT_THROTTLE_MS = 30_000L;
    /**
     * Only these extra keys reach the payload; any other key in extras is dropped silently.
     */
    private static final String[] ISSUE_ALLOWED_EXTRA_KEYS = new String[]{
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
            "broadcastStarted",
            "errorCode",
            "uciReady",
            "engineStarted",
            "pipActive",
            "pipPossible"
    };

    /**
     * Keyed by event id plus dedupe key; entries are never removed, so the map gains one entry per
     * distinct component, issueType and detail.
     */
    private static final Map<String, Long> LAST_REPORT_AT_MS = new HashMap<>();

    private NativeRuntimeIssueReporter() {
    }

    public static void reportIssue(String component,
                                   String issueType,
                                   String detail,
                                   Map<String, String> extras,
                                   Throwable throwable,
                                   long throttleMs) {
        Map<String, String> payload = new HashMap<>();
        payload.put("component", safeDimension(component, "unknown"));
        payload.put("issueType", safeDimension(issueType, "unknown"));
        payload.put("detail", safeValue(detail));
        if (throwable != null) {
            payload.put("exceptionType", safeValue(throwable.getClass().getSimpleName()));
            payload.put("exceptionMsg", safeValue(String.valueOf(throwable.getMessage())));
        }
        putAllowedExtras(payload, extras, ISSUE_ALLOWED_EXTRA_KEYS);

        // Runs before the dedupe check, so it also runs for reports that are then skipped.
        UmengReporter.updateRuntimeContext(payload);
        long dedupeWindowMs = throttleMs > 0L ? throttleMs : DEFAULT_THROTTLE_MS;
        // The key leaves out extras and the exception, so reports that differ only in those count
        // as the same issue. For example, component capture, issueType timeout and a null detail
        // give the key capture|timeout|.
        String dedupeKey = payload.get("component") + "|"
                + payload.get("issueType") + "|"
                + payload.get("detail");
        if (shouldSkip(EVENT_ID, dedupeKey, dedupeWindowMs)) {
            return;
        }
        UmengReporter.trackEvent(EVENT_ID, payload);
    }

    private static boolean shouldSkip(String eventId, String key, long windowMs) {
        if (windowMs <= 0L) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The check and the update happen under one lock, so two threads with the same key cannot
        // both pass within one window.
        synchronized (LAST_REPORT_AT_MS) {
            String cacheKey = safeValue(eventId) + "|" + safeValue(key);
            Long last = LAST_REPORT_AT_MS.get(cacheKey);
            // A skipped report does not refresh the time, so the window runs from the last sent
            // report: with a 30 s window, a report sent at 0 causes one at 10 s to be skipped and
            // one at 30 s to be sent.
            if (last != null && now - last < windowMs) {
                return true;
            }
            LAST_REPORT_AT_MS.put(cacheKey, now);
            return false;
        }
    }

    private static void putAllowedExtras(Map<String, String> payload,
                                         Map<String, String> extras,
                                         String[] allowedKeys) {
        if (payload == null || extras == null || extras.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            // Null entries and empty keys are skipped; a null value is stored as an empty string.
            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                continue;
            }
            if (!isAllowedKey(entry.getKey(), allowedKeys)) {
                continue;
            }
            payload.put(entry.getKey(), safeValue(entry.getValue()));
        }
    }

    private static boolean isAllowedKey(String key, String[] allowedKeys) {
        if (TextUtils.isEmpty(key) || allowedKeys == null || allowedKeys.length == 0) {
            return false;
        }
        for (String allowedKey : allowedKeys) {
            if (TextUtils.equals(key, allowedKey)) {
                return true;
            }
        }
        return false;
    }

    private static String safeDimension(String value, String fallback) {
        // Blank or null input becomes the fallback; for example, "  " gives unknown.
        String safe = safeValue(value).trim();
        return safe.isEmpty() ? fallback : safe;
    }

    private static String safeValue(String value) {
        if (value == null) {
            return "";
        }
        // Line breaks become spaces and the ends are trimmed, so each value stays on one line:
        // "a\nb " gives "a b".
        return value.replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
    }
}

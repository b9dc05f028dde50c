/*
 * Sends analytics events, handled errors and crashes to Umeng's MobclickAgent, but only when an
 * app context exists and SessionManager reports privacy acceptance. Each payload keeps insertion
 * order: cached device and app fields, an event timestamp, then caller fields whose keys pass
 * through NativePrefixedEventFields and are renamed on collision. init builds the static-field
 * cache and installs one process-wide uncaught-exception handler that chains to the handler
 * present before it. A runtime-context summary, replaced by updateRuntimeContext, is added to
 * later handled errors and crashes whenever it is non-empty.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.norbeza.appsdk.NativePrefixedEventFields;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UmengReporter {
    private static final String TAG = "UmengReporter";

    private static final String EVENT_CRASH = "native_crash";
    private static final String EVENT_HANDLED_ERROR = "native_handled_error";
    private static final boolean ENABLE_SEND_RESULT_LOG = false;

    private static volatile boolean crashHandlerInstalled = false;
    private static volatile Thread.UncaughtExceptionHandler previousCrashHandler = null;
    /**
     * Lazily built device and app fields shared by every payload; null means not built yet. Both
     * building and clearing happen under the class lock.
     */
    private static volatile Map<String, String> STATIC_FIELDS = null;
    /**
     * Space-separated key=value text from the last updateRuntimeContext call, volatile so
     * reporting threads read the newest value without locking.
     */
    private static volatile String latestRuntimeContextSummary = "";

    private UmengReporter() {
    }

    /**
     * The context is only null-checked; static fields read the app context through AppInfoCache. A
     * null context skips both the cache build and the crash handler install.
     */
    public static synchronized void init(Context context) {
        if (context == null) return;
        refreshStaticFields();
        installCrashHandler();
    }

    public static boolean trackEvent(String eventId, Map<String, ?> userFields) {
        Map<String, String> fields = buildPayload(userFields);
        // The event id is also added as a value-sanitized field, placed after the user fields,
        // while the SDK receives the id-sanitized form.
        fields.put(
                NativePrefixedEventFields.nextSafeKey("event_name", fields.size()),
                NativePrefixedEventFields.sanitizeValue(eventId)
        );
        String safeEventId = NativePrefixedEventFields.sanitizeEventId(eventId);
        return sendEvent(safeEventId, fields);
    }

    public static boolean reportError(String tag, String message, Throwable throwable) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("log_tag", tag);
        fields.put("log_message", message);
        String runtimeContext = latestRuntimeContextSummary;
        if (runtimeContext != null && !runtimeContext.isEmpty()) {
            fields.put("runtime_context", runtimeContext);
        }
        if (throwable != null) {
            fields.put("exception_type", throwable.getClass().getSimpleName());
            fields.put("exception_message", throwable.getMessage());
            fields.put("stacktrace", NativePrefixedEventFields.stacktraceToString(throwable));
        }
        // The event and the SDK error report are independent. The return value reflects only the
        // event, and a null throwable skips the SDK report.
        boolean tracked = sendEvent(EVENT_HANDLED_ERROR, buildPayload(fields));
        reportThrowableToSdk(throwable);
        return tracked;
    }

    /**
     * Runs from the uncaught-exception handler. A null thread or throwable yields empty strings
     * for those fields instead of failing.
     */
    public static void reportCrash(Thread thread, Throwable throwable) {
        try {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("thread_name", thread == null ? "" : thread.getName());
            fields.put("thread_id", thread == null ? "" : String.valueOf(thread.getId()));
            String runtimeContext = latestRuntimeContextSummary;
            if (runtimeContext != null && !runtimeContext.isEmpty()) {
                fields.put("runtime_context", runtimeContext);
            }
            fields.put("exception_type", throwable == null ? "" : throwable.getClass().getSimpleName());
            fields.put("exception_message", throwable == null ? "" : throwable.getMessage());
            fields.put("stacktrace", NativePrefixedEventFields.stacktraceToString(throwable));
            sendEvent(EVENT_CRASH, buildPayload(fields));
            reportThrowableToSdk(throwable);
        } catch (Throwable ignored) {
            // Never let crash reporting trigger secondary failures.
        }
    }

    /**
     * The flag check runs under the class lock, so repeated or concurrent init calls install only
     * one handler.
     */
    private static synchronized void installCrashHandler() {
        if (crashHandlerInstalled) {
            return;
        }

        // Captured before the replacement so the new handler can hand off to whatever was
        // installed earlier.
        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                reportCrash(thread, throwable);
            } catch (Throwable ignored) {
                // Ignore any secondary crash reporting failure.
            }

            // Hands off to the saved handler unless it is absent or is the same object as the
            // current default. In those cases the process kills itself, and System.exit(10) runs
            // if killProcess returns.
            Thread.UncaughtExceptionHandler previous = previousCrashHandler;
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            if (previous != null && previous != current) {
                previous.uncaughtException(thread, throwable);
            } else {
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        });

        crashHandlerInstalled = true;
    }

    /**
     * Returns true only when MobclickAgent.onEvent ran without throwing. A missing context,
     * unaccepted privacy, or any exception returns false instead of propagating.
     */
    private static boolean sendEvent(String eventId, Map<String, String> fields) {
        String safeEventId = NativePrefixedEventFields.sanitizeEventId(eventId);
        try {
            Context appContext = getAppContext();
            if (appContext == null) {
                logSendResult(safeEventId, false, fields, "no_context");
                return false;
            }
            if (!SessionManager.acceptedSafe()) {
                logSendResult(safeEventId, false, fields, "privacy_not_accepted");
                return false;
            }

            MobclickAgent.onEvent(appContext, safeEventId, fields);
            logSendResult(safeEventId, true, fields, null);
            return true;
        } catch (Throwable throwable) {
            logSendResult(safeEventId, false, fields, throwable.getClass().getSimpleName());
            return false;
        }
    }

    private static void reportThrowableToSdk(Throwable throwable) {
        if (throwable == null) return;
        try {
            Context appContext = getAppContext();
            if (appContext == null) return;
            if (!SessionManager.acceptedSafe()) return;
            MobclickAgent.reportError(appContext, throwable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The order is static fields, event_time, then caller fields, and nextSafeKey gets the current
     * field count as its index. If a resolved caller key already exists, index is bumped and the
     * lookup is retried with key plus "_" plus index until unused; a collision at index 9 retries
     * with the suffix _10.
     */
    private static Map<String, String> buildPayload(Map<String, ?> userFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> staticFields = getStaticFields();
        if (staticFields != null) {
            fields.putAll(staticFields);
        }
        fields.put(
                NativePrefixedEventFields.nextSafeKey("event_time", fields.size()),
                String.valueOf(System.currentTimeMillis())
        );
        if (userFields != null && !userFields.isEmpty()) {
            int index = fields.size();
            for (Map.Entry<String, ?> entry : userFields.entrySet()) {
                String key = NativePrefixedEventFields.nextSafeKey(entry == null ? null : entry.getKey(), index);
                Object value = entry == null ? null : entry.getValue();
                String finalValue = NativePrefixedEventFields.sanitizeValue(value);
                // Resolve key collisions by appending the running index
                while (fields.containsKey(key)) {
                    index++;
                    key = NativePrefixedEventFields.nextSafeKey(key + "_" + index, index);
                }
                fields.put(key, finalValue);
                // The index advances for each caller entry, so later entries get distinct indexes
                // even without collisions.
                index++;
            }
        }
        return fields;
    }

    /**
     * Built once and cached even when a lookup throws. The outer catch keeps the fields added
     * before the failure, and that partial map stays cached until refreshStaticFields.
     */
    private static synchronized Map<String, String> getStaticFields() {
        if (STATIC_FIELDS != null) {
            return STATIC_FIELDS;
        }

        Map<String, String> fields = new LinkedHashMap<>();
        try {
            String versionName = "";
            try {
                versionName = AppInfoCache.getVersionName();
            } catch (Throwable ignored) {
            }

            String deviceUuid = "";
            try {
                deviceUuid = AppInfoCache.getDeviceUUID();
            } catch (Throwable ignored) {
            }

            fields.put(
                    NativePrefixedEventFields.nextSafeKey("app_version", fields.size()),
                    NativePrefixedEventFields.sanitizeValue(versionName)
            );
            fields.put(
                    NativePrefixedEventFields.nextSafeKey("device_uuid", fields.size()),
                    NativePrefixedEventFields.sanitizeValue(deviceUuid)
            );
            fields.put(
                    NativePrefixedEventFields.nextSafeKey("sdk_int", fields.size()),
                    String.valueOf(Build.VERSION.SDK_INT)
            );
            fields.put(
                    NativePrefixedEventFields.nextSafeKey("manufacturer", fields.size()),
                    NativePrefixedEventFields.sanitizeValue(Build.MANUFACTURER)
            );
            fields.put(
                    NativePrefixedEventFields.nextSafeKey("brand", fields.size()),
                    NativePrefixedEventFields.sanitizeValue(Build.BRAND)
            );
            fields.put(
                    NativePrefixedEventFields.nextSafeKey("model", fields.size()),
                    NativePrefixedEventFields.sanitizeValue(Build.MODEL)
            );
            fields.put(
                    NativePrefixedEventFields.nextSafeKey("package_name", fields.size()),
                    NativePrefixedEventFields.sanitizeValue(AppInfoCache.getPackageName())
            );

            Context context = getAppContext();
            // The channel is an empty string when no app context is available yet.
            String channel = context == null ? "" : ChannelManager.getChannel(context);
            fields.put(
                    NativePrefixedEventFields.nextSafeKey("channel", fields.size()),
                    NativePrefixedEventFields.sanitizeValue(channel)
            );
        } catch (Throwable ignored) {
        }

        STATIC_FIELDS = fields;
        return STATIC_FIELDS;
    }

    /**
     * Clears the cache and rebuilds it immediately. Both steps run under the class lock, so a
     * concurrent getStaticFields waits instead of building its own copy.
     */
    public static synchronized void refreshStaticFields() {
        STATIC_FIELDS = null;
        getStaticFields();
    }

    /**
     * Replaces the summary rather than merging into it. Entries whose cleaned key or value is
     * empty are skipped, and pairs are joined as key=value with spaces. Appending stops once
     * MAX_VALUE_LENGTH is reached, and the result is trimmed to that length. Null or empty input
     * leaves the previous summary unchanged.
     */
    public static void updateRuntimeContext(Map<String, String> fields) {
        if (fields == null || fields.isEmpty()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (entry == null) continue;
            String key = NativePrefixedEventFields.sanitizeValue(entry.getKey());
            String value = NativePrefixedEventFields.sanitizeValue(entry.getValue());
            if (key.isEmpty() || value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(key).append('=').append(value);
            if (builder.length() >= NativePrefixedEventFields.MAX_VALUE_LENGTH) {
                break;
            }
        }
        latestRuntimeContextSummary = NativePrefixedEventFields.trimToLength(
                builder.toString(),
                NativePrefixedEventFields.MAX_VALUE_LENGTH
        );
    }

    /**
     * Any exception from AppInfoCache becomes null, which callers treat as not ready to send.
     */
    private static Context getAppContext() {
        try {
            return AppInfoCache.getAppContext();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void logSendResult(String eventId, boolean success, Map<String, String> fields, String reason) {
        if (!ENABLE_SEND_RESULT_LOG) {
            return;
        }
    }
}

/*
 * Runs a cached Flutter engine on the Dart entrypoint calc_entry and talks to it over one
 * MethodChannel in both directions. ensureReady finds or creates the engine under the key
 * calc_engine, opens the channel and installs the handler for three Dart-to-Android calls, which
 * are forwarded to the active NewFloatingWindowService. calculate gathers frame data and
 * SessionManager settings into an argument map on the caller's thread, then posts the invocation
 * to the main looper. There, every reply path first calls CallbackDeadline.complete() and drops
 * the reply when it returns false. The channel field doubles as the readiness flag: destroy clears
 * it and the next ensureReady rebuilds it from the cached engine.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.qnjisuanqi.auth.AnalysisAuthManager;
import com.example.qnjisuanqi.engine.EnginePlugin;
import com.google.gson.Gson;
import com.norbeza.runtime.CallbackDeadline;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter（Dart entrypoint: calc_entry）主链路入口（MethodChannel）
 * 
 * 功能：
 * 1. 管理 FlutterEngine 生命周期（通过 FlutterEngineCache 缓存复用）
 * 2. 通过 MethodChannel 主动拉起 Dart 引擎执行截图计算
 * 3. 支持计算结果回调和错误处理
 */
public class FlutterChannelManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile FlutterChannelManager sInstance;

    private static final String TAG = "calc_entry";
    /**
     * The Dart side must register its handler under this exact name, or calls in either direction
     * go unanswered.
     */
    private static final String CHANNEL = "com.example/flutter_service";

    /**
     * Application context rather than the caller's, so the long-lived engine does not hold an
     * Activity or Service.
     */
    private final Context appContext;
    /**
     * Bound to the main looper because Flutter requires MethodChannel calls on the platform
     * thread.
     */
    private final Handler mainHandler;

    private FlutterEngine flutterEngine;
    private MethodChannel methodChannel;
    /**
     * Set once the handler is installed, so repeated ensureReady calls do not install it again.
     */
    private volatile boolean adviceCacheReadyHandlerBound = false;


    /**
     * The constructor does no engine work; getInstance calls ensureReady right after it.
     */
    public FlutterChannelManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static FlutterChannelManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FlutterChannelManager.class) {
                if (sInstance == null) {
                    sInstance = new FlutterChannelManager(context);
                    // A failed first start is swallowed so callers still get an instance; isReady
                    // stays false and later calls to ensureReady retry.
                    try { sInstance.ensureReady(); } catch (Throwable ignored) {}
                }
            }
        }
        return sInstance;
    }

    /**
     * Synchronized so two threads cannot both create an engine or open two channels.
     */
    public synchronized void ensureReady() {
        // 已经就绪就直接返回
        if (methodChannel != null) return;

        // 先尝试复用缓存
        flutterEngine = FlutterEngineCache.getInstance().get("calc_engine");

        // 若不存在，则立刻创建并缓存
        if (flutterEngine == null) {
            // Creates the engine, registers generated plugins and the local EnginePlugin, then
            // starts calc_entry before caching. A plugin registration failure is ignored, so the
            // engine can run without that plugin.
            try {
                FlutterEngine engine = new FlutterEngine(appContext);
                try { GeneratedPluginRegistrant.registerWith(engine); } catch (Throwable ignored) {}
                try {
                    engine.getPlugins().add(new EnginePlugin());
                } catch (Throwable ignored) {}
                // The entrypoint is looked up in the app's bundled Dart code, so calc_entry must
                // exist there as a top-level function.
                String appBundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath();
                DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(appBundlePath, "calc_entry");
                engine.getDartExecutor().executeDartEntrypoint(entrypoint);
                // Cached only after Dart execution has started, so any later lookup of calc_engine
                // gets a running engine.
                FlutterEngineCache.getInstance().put("calc_engine", engine);
                flutterEngine = engine;
                Log.e(TAG, "calc_engine created and cached by ensureReady");
            } catch (Throwable t) {
                Log.w(TAG, "ensureReady create engine fail: " + t.getMessage());
                // Returning here leaves methodChannel null, which makes calculate report
                // INIT_ERROR and invokeMethodNoResult do nothing.
                return;
            }
        }

        // A channel built on the cached engine's messenger reaches the same Dart isolate even
        // after destroy and a rebuild.
        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                CHANNEL
        );
        // The handler must be installed after the channel exists; bindAdviceCacheReadyHandler
        // returns early when methodChannel is null.
        bindAdviceCacheReadyHandler();
        try {
            Log.e(TAG, "MethodChannel bound: engine=" + System.identityHashCode(flutterEngine) + ", messenger=" + System.identityHashCode(flutterEngine.getDartExecutor().getBinaryMessenger()));
        } catch (Throwable ignored) {}
    }


    /**
     * Handles calls that Dart pushes to Android on the same channel that calculate uses.
     */
    private void bindAdviceCacheReadyHandler() {
        if (methodChannel == null || adviceCacheReadyHandlerBound) return;
        adviceCacheReadyHandlerBound = true;

        // Any method name other than the three below gets notImplemented, which Dart sees as a
        // missing-plugin error.
        methodChannel.setMethodCallHandler((call, result) -> {
            if ("adviceCacheReady".equals(call.method)) {
                try {
                    // A non-String argument still becomes a string through String.valueOf, so Dart
                    // is expected to send JSON text.
                    String payloadJson = call.arguments == null ? null : String.valueOf(call.arguments);
                    NewFloatingWindowService svc = NewFloatingWindowService.getActiveInstance();
                    if (svc != null && payloadJson != null && !payloadJson.isEmpty()) {
                        svc.onAdviceCacheReady(payloadJson);
                    }
                    // Dart gets success even when no service is active or the payload is empty; in
                    // that case the push is dropped without an error.
                    result.success(null);
                } catch (Throwable e) {
                    Log.w(TAG, "adviceCacheReady failed: " + e.getMessage());
                    result.error("ADVICE_PUSH_ERROR", e.getMessage(), null);
                }
                return;
            }

            if ("adviceTraceUpdate".equals(call.method)) {
                try {
                    // Same handling as adviceCacheReady: null or empty trace text is ignored, and
                    // a thrown exception becomes ADVICE_TRACE_ERROR.
                    String traceJson = call.arguments == null ? null : String.valueOf(call.arguments);
                    NewFloatingWindowService svc = NewFloatingWindowService.getActiveInstance();
                    if (svc != null && traceJson != null && !traceJson.isEmpty()) {
                        svc.onAdviceTraceUpdate(traceJson);
                    }
                    result.success(null);
                } catch (Throwable e) {
                    Log.w(TAG, "adviceTraceUpdate failed: " + e.getMessage());
                    result.error("ADVICE_TRACE_ERROR", e.getMessage(), null);
                }
                return;
            }
            // Takes no arguments; it only asks the active service, if any, to flush its
            // recognition pipeline.
            if ("engineRejectPipelineFlush".equals(call.method)) {
                try {
                    NewFloatingWindowService svc = NewFloatingWindowService.getActiveInstance();
                    if (svc != null) {
                        svc.flushRecognitionPipelineForEngineReject();
                    }
                    result.success(null);
                } catch (Throwable e) {
                    Log.w(TAG, "engineRejectPipelineFlush failed: " + e.getMessage());
                    result.error("ENGINE_REJECT_FLUSH_ERROR", e.getMessage(), null);
                }
                return;
            }
            result.notImplemented();
        });
    }

    /**
     * True once ensureReady has opened a channel; destroy turns it back to false.
     */
    public boolean isReady() {
        return methodChannel != null;
    }

    /**
     * 调用 Dart 端 calculate
     */
    public void calculate(
            NewFloatingWindowService service,
            int width,
            int height,
            Object yolov8Datas,
            Object boardAnalysisInput,
            String gamedata,
            String startParams,
            boolean forceNextStepAdvice,
            boolean resetBoardGeometry,
            String resetBoardMode,
            FlutterCalculateCallback callback) {
        // Readiness is checked before auth so that a denied call still leaves the engine warming
        // up for later calls.
        ensureReady();
        if (!AnalysisAuthManager.canUseEngine(appContext)) {
            Log.w(TAG, "engine auth denied before calculate");
            if (callback != null) {
                // On every rejection, onDispatchRejected comes before onError so the caller can
                // tell a call never sent from a failed one.
                callback.onDispatchRejected();
                callback.onError("AUTH_ENGINE_DENIED", "engine permit invalid or expired", null);
            }
            return;
        }
        // Captured into a local so that destroy clearing the field before the posted task runs
        // does not null out this call's channel.
        final MethodChannel channel = methodChannel;
        if (channel == null) {
            if (callback != null) {
                callback.onDispatchRejected();
                callback.onError("INIT_ERROR", "MethodChannel not initialized", null);
            }
            return;
        }

        Map<String, Object> arguments = new HashMap<>();
        arguments.put("width", width);
        arguments.put("height", height);
        arguments.put("yolov8datas", yolov8Datas);
        arguments.put("boardAnalysisInput", boardAnalysisInput);
        arguments.put("gamedata", gamedata);
        // Each capture getter has its own try, so one that throws only leaves that key out; a null
        // service maps all three to null.
        try { arguments.put("captureStep", service != null ? service.getCaptureStep() : null); } catch (Throwable ignored) {}
        try { arguments.put("captureStatus", service != null ? service.getCaptureStatus() : null); } catch (Throwable ignored) {}
        try { arguments.put("captureReasonCode", service != null ? service.getCaptureReasonCode() : null); } catch (Throwable ignored) {}
        // The boolean flags are added only when true, so Dart must treat an absent key as false.
        if (forceNextStepAdvice) {
            arguments.put("force_next_step_advice", true);
        }
        if (resetBoardGeometry) {
            arguments.put("reset_board_geometry", true);
        }
        if (resetBoardMode != null && !resetBoardMode.trim().isEmpty()) {
            arguments.put("reset_board_mode", resetBoardMode.trim());
        }

        // ===== candidate_score（Top候选分数展示开关）=====
        // Android -> Flutter 下发 scoremode；为 null 时不下发
        try {
            // A null score mode leaves the key absent, and Dart keeps its own default.
            Integer runtimeScoreMode = SessionManager.scoreModeRuntime();
            if (runtimeScoreMode != null) {
                arguments.put("scoremode", runtimeScoreMode);
            }
        } catch (Throwable t) {
            Log.w(TAG, "collect scoremode failed: " + t.getMessage());
        }

        // ===== 轻走法/候选条数（chess_engine_multipv）=====
        // 跟随 maxAdviceItems，<=0 时默认 1
        try {
            int maxAdvice = 1;
            try {
                maxAdvice = SessionManager.getMaxAdviceItems();
            } catch (Throwable ignored) {}
            // Values of zero or below fall back to 1; for example, maxAdviceItems of 0 sends
            // chess_engine_multipv 1, and 3 sends 3.
            int multiPv = maxAdvice > 0 ? maxAdvice : 1;
            arguments.put("chess_engine_multipv", multiPv);
        } catch (Throwable t) {
            Log.w(TAG, "collect multipv failed: " + t.getMessage());
        }

        // ===== 用户可调引擎配置（每次 calculate 都下发）=====
        // 规则：值为 null 的项不下发。
        try {
            Map<String, Object> userConfigOverride = new HashMap<>();
            try {
                // The stored JSON object is copied in first, so the explicit settings put below
                // overwrite any key of the same name. For an untyped Map, Gson turns JSON numbers
                // into Double values.
                String rawOverride = SessionManager.userConfigOverrideJson();
                if (rawOverride != null && !rawOverride.trim().isEmpty()) {
                    Map parsed = new Gson().fromJson(rawOverride, Map.class);
                    if (parsed != null) {
                        for (Object entryObj : parsed.entrySet()) {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObj;
                            // Null keys are skipped; other keys are stringified, so a JSON key
                            // always arrives as a String.
                            if (entry.getKey() == null) continue;
                            userConfigOverride.put(String.valueOf(entry.getKey()), entry.getValue());
                        }
                    }
                }
            } catch (Throwable ignored) {}
            try {
                String rulePreset = SessionManager.rulePreset();
                if (rulePreset != null && !rulePreset.trim().isEmpty()) {
                    userConfigOverride.put("rule_preset", rulePreset.trim());
                }
            } catch (Throwable ignored) {}
            // These getters are not wrapped one by one. If one throws, the outer catch logs it and
            // the map is never attached, so none of the overrides are sent.
            Integer searchMode = SessionManager.chessEngineSearchMode();
            if (searchMode != null) {
                userConfigOverride.put("chess_engine_search_mode", searchMode);
            }
            Integer searchDepth = SessionManager.chessEngineSearchDepth();
            if (searchDepth != null) {
                userConfigOverride.put("chess_engine_search_depth", searchDepth);
            }
            Integer timeMs = SessionManager.chessEngineSearchTimeMs();
            if (timeMs != null) {
                userConfigOverride.put("chess_engine_search_time_ms", timeMs);
            }
            Integer routeMode = SessionManager.chessEngineRouteMode();
            if (routeMode != null) {
                userConfigOverride.put("chess_engine_route_mode", routeMode);
            }
            Integer hashMb = SessionManager.chessEngineHashMb();
            if (hashMb != null) {
                userConfigOverride.put("chess_engine_hash_mb", hashMb);
            }
            Integer threads = SessionManager.chessEngineThreads();
            if (threads != null) {
                userConfigOverride.put("chess_engine_threads", threads);
            }
            Integer xqEfficiencyPreset = SessionManager.xqRecognitionEfficiencyPreset();
            if (xqEfficiencyPreset != null) {
                userConfigOverride.put("xq_recognition_efficiency_preset", xqEfficiencyPreset);
            }

            // chess_engine_multipv：
            // 未单独设置时跟随 maxAdviceItems。
            Integer multiPv = SessionManager.chessEngineMultiPv();
            // Unlike the top-level value, this fallback is not clamped: a maxAdviceItems of 0 is
            // sent here as 0.
            if (multiPv == null) {
                try { multiPv = SessionManager.getMaxAdviceItems(); } catch (Throwable ignored) {}
            }
            if (multiPv != null) {
                userConfigOverride.put("chess_engine_multipv", multiPv);
            }
            Integer openingBookSource = SessionManager.chessOpeningBookSource();
            if (openingBookSource != null) {
                userConfigOverride.put("chess_opening_book_source", openingBookSource);
            }
            Integer localOpeningBookId = SessionManager.chessOpeningLocalBookId();
            if (localOpeningBookId != null) {
                userConfigOverride.put("chess_opening_local_book_id", localOpeningBookId);
            }
            Integer offbookMoves = SessionManager.chessOpeningOffbookMoves();
            if (offbookMoves != null) {
                userConfigOverride.put("chess_opening_offbook_moves", offbookMoves);
            }
            try {
                Boolean xqTurnStuckPromoteEnabled = SessionManager.xqTurnStuckPromoteEnabled();
                if (xqTurnStuckPromoteEnabled != null) {
                    userConfigOverride.put("xq_turn_stuck_promote_enabled", xqTurnStuckPromoteEnabled);
                }
            } catch (Throwable ignored) {}
            Integer xqTurnStuckPromoteSeconds = SessionManager.xqTurnStuckPromoteSeconds();
            if (xqTurnStuckPromoteSeconds != null) {
                userConfigOverride.put("xq_turn_stuck_promote_seconds", xqTurnStuckPromoteSeconds);
            }

            // An empty override map is left out entirely instead of being sent as an empty object.
            if (!userConfigOverride.isEmpty()) {
                arguments.put("userConfigOverride", userConfigOverride);
                try {
                    // Keys that are absent render as the text null. For example, route 2 and
                    // multipv 3 with nothing else set give 2|null|null|null|null|3.
                    String cfgSig = userConfigOverride.get("chess_engine_route_mode") + "|" + userConfigOverride.get("chess_engine_search_mode") + "|" + userConfigOverride.get("chess_engine_search_time_ms") + "|" + userConfigOverride.get("chess_engine_hash_mb") + "|" + userConfigOverride.get("chess_engine_threads") + "|" + userConfigOverride.get("chess_engine_multipv");
                    // The trace line is written only when this signature changes, so unchanged
                    // settings do not log on every frame.
                    if (!cfgSig.equals(sLastCalculateCfgLogSignature)) {
                        sLastCalculateCfgLogSignature = cfgSig;
                        Log.d("xq.native.trace", "calculate_cfg routeMode=" + userConfigOverride.get("chess_engine_route_mode") + " searchMode=" + userConfigOverride.get("chess_engine_search_mode") + " timeMs=" + userConfigOverride.get("chess_engine_search_time_ms") + " hashMb=" + userConfigOverride.get("chess_engine_hash_mb") + " threads=" + userConfigOverride.get("chess_engine_threads") + " multipv=" + userConfigOverride.get("chess_engine_multipv"));
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            Log.w(TAG, "collect userConfigOverride failed: " + t.getMessage());
        }

        // A null or empty screen type leaves the key out.
        String screenType = null;
        try { screenType = SessionManager.screenType(); } catch (Throwable ignored) {}
        try {
            if (screenType != null && !screenType.isEmpty()) {
                arguments.put("screenType", screenType);
            }
        } catch (Throwable t) {
            Log.w(TAG, "collect runtime params failed: " + t.getMessage());
        }

        // 确保在主线程中执行MethodChannel调用（Flutter要求）
        mainHandler.post(() -> {
            // Created on the main thread before the dispatch check, with an 8000 ms limit and a
            // task that reports CALCULATE_TIMEOUT.
            CallbackDeadline deadline = new CallbackDeadline(
                    mainHandler,
                    8000L,
                    () -> {
                        Log.w(TAG, "calculate callback timeout after 8000ms");
                        if (callback != null) {
                            callback.onError("CALCULATE_TIMEOUT",
                                    "\u5206\u6790\u8d85\u65f6\uff0c\u7ee7\u7eed\u8bc6\u522b\u4e2d", null);
                        }
                    });
            try {
                // canDispatch is checked here on the main thread, just before sending, so a
                // capture that changed while the task was queued is rejected as STALE_CAPTURE.
                if (callback != null && !callback.canDispatch()) {
                    deadline.complete();
                    callback.onDispatchRejected();
                    callback.onError("STALE_CAPTURE", "capture identity changed before dispatch", null);
                    return;
                }
                // When the analysis input map carries a coordinateSpace map, it is sent first as a
                // separate call with no result handler.
                Object coordinateSpace = boardAnalysisInput instanceof Map
                        ? ((Map<?, ?>) boardAnalysisInput).get("coordinateSpace")
                        : null;
                if (coordinateSpace instanceof Map) {
                    channel.invokeMethod("captureCoordinateSpace", coordinateSpace);
                }
                channel.invokeMethod("calculate", arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // A false return from complete() drops this result, and each of the three
                        // reply paths is guarded the same way.
                        if (!deadline.complete()) return;
                        if (callback != null) {
                            // Dart's reply is passed on through toString, so a map reply arrives
                            // as its string form rather than JSON.
                            callback.onSuccess(result == null ? null : result.toString());
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        if (!deadline.complete()) return;
                        Log.e(TAG, "calculate error code=" + errorCode + " msg=" + errorMessage);
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage, errorDetails);
                        }
                    }

                    @Override
                    public void notImplemented() {
                        if (!deadline.complete()) return;
                        Log.e(TAG, "NOT_IMPLEMENTED: calculate method not implemented on Flutter side");
                        if (callback != null) {
                            callback.onError("NOT_IMPLEMENTED", "Method not implemented on Flutter side", null);
                        }
                    }
                });
            } catch (Throwable t) {
                // A synchronous throw from invokeMethod becomes INVOKE_ERROR, unless the deadline
                // has already completed.
                if (!deadline.complete()) return;
                Log.e(TAG, "calculate invoke failed: " + t.getMessage());
                if (callback != null) {
                    callback.onError("INVOKE_ERROR", t.getMessage(), null);
                }
            }
        });
    }

    /**
     * 释放 Flutter 相关引用
     * 注意：使用 FlutterEngineCache 缓存engine时，不应destroy，只释放引用
     * engine应该保持活跃，以便后续复用
     */
    public void destroy() {
        // Only references are cleared. The engine stays in FlutterEngineCache, so the next
        // ensureReady reuses it with a new channel, and replies to calls already sent still go to
        // their own Result objects.
        if (flutterEngine != null) {
            Log.w(TAG, "release references only (cached engine remains alive; in-flight calculate may be dropped)");
            // 不 destroy engine，只释放引用，让 FlutterEngineCache 继续管理
            flutterEngine = null;
            methodChannel = null;
        }
    }

    /**
     * 发送通用MethodChannel调用（无监听器，无结果）
     * @param method 方法名
     * @param arguments 参数Map
     */
    public void invokeMethodNoResult(String method, Map<String, Object> arguments) {
        // One-way send: if no channel can be opened, the call is dropped without notice.
        ensureReady();
        final MethodChannel channel = methodChannel;
        if (channel == null) {
            return;
        }
        try {
            // The invocation is posted to the main thread, so the caller must not change the
            // arguments map after passing it in.
            mainHandler.post(() -> {
                try {
                    channel.invokeMethod(method, arguments);
                } catch (Throwable ex2) {
                    Log.w(TAG, "invokeMethodNoResult post failed: " + ex2.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "invokeMethodNoResult failed", e);
        }
    }

    /** 计算结果回调接口 */
    public interface FlutterCalculateCallback {
        /**
         * Receives Dart's calculate reply as a string, or null when Dart replied with null.
         */
        void onSuccess(String result);

        /**
         * Asked on the main thread right before sending; returning false rejects the call with
         * STALE_CAPTURE.
         */
        default boolean canDispatch() {
            return true;
        }

        /**
         * Called only for calls that were never sent (auth, channel missing, stale capture),
         * always before the matching onError.
         */
        default void onDispatchRejected() {}

        /**
         * No-op by default, so callers that do not override it never learn of failures or
         * timeouts.
         */
        default void onError(String errorCode, String errorMessage, Object errorDetails) {}
    }

    /**
     * Starts empty, and a signature always contains separators, so the first attached override map
     * always logs once.
     */
    private static volatile String sLastCalculateCfgLogSignature = "";
}

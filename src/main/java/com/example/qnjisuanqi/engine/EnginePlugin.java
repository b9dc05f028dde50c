/*
 * Bridges a Flutter method channel to a UCI engine process that EngineRuntime's EngineManager
 * holds. onMethodCall dispatches on the method name. engineDir answers directly, interruptSearch
 * and stop's shutdown run on their own threads, and the other methods run as tasks on the
 * runtime's executor. Replies go through postSuccess, postError and postHealthSuccess, which hand
 * them to the main looper. Each call captures the operation gate's generation before queuing, and
 * every queued task checks that generation first, so a stop retires work queued before it.
 * healthCheck and bestMove drive the UCI dialogue themselves (uci and isready handshakes,
 * setoption, position, go, stop) under wall-clock deadlines and return the engine's output lines
 * with the result.
 */
package com.example.qnjisuanqi.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.example.qnjisuanqi.NativeRuntimeIssueReporter;
import com.example.qnjisuanqi.NewFloatingWindowService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Flutter method channel bridge to the UCI engine process.
 */
public class EnginePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String TAG = "EnginePlugin";

    /**
     * Wall-clock time in ms of the last health log. It is volatile so a write on one thread is
     * seen by the next check on another.
     */
    private static volatile long sLastHealthLogTs = 0L;

    /**
     * Throttles healthCheck logging. It returns true and records now only when at least 1200 ms
     * have passed since the last true. Example: true at t=0, false at t=1000, true at t=1300.
     */
    private static boolean shouldLogHealthNow() {
        long now = System.currentTimeMillis();
        if (now - sLastHealthLogTs < 1200L) return false;
        sLastHealthLogTs = now;
        return true;
    }

    /**
     * Maps null to the empty string so callers can concatenate or compare without null checks;
     * otherwise it strips surrounding whitespace.
     */
    private static String safeTrim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Builds the key that bestMove compares with the manager's last committed signature to decide
     * whether setoption commands must be sent again. It uses the raw arguments, before bestMove
     * clamps them. Example: work dir /d, no book, no rule and all defaults give
     * wd=/d|book=|rp=|hash=-1|threads=-1|mpv=-1. A change in any one field gives a different
     * string and forces the options to be reapplied.
     */
    private static String buildBestMoveOptionSignature(
            String workDir,
            String openingBookPath,
            String rulePreset,
            int hashMb,
            int threads,
            int multiPv
    ) {
        return "wd=" + safeTrim(workDir)
                + "|book=" + safeTrim(openingBookPath)
                + "|rp=" + safeTrim(rulePreset)
                + "|hash=" + hashMb
                + "|threads=" + threads
                + "|mpv=" + multiPv;
    }

    /**
     * Time allowed for readyok after options are sent: 1500 ms plus 20 ms per MB of hash, clamped
     * to 1500..10000. Examples: hash -1 counts as 0 and gives 1500, 256 gives 6620, and 1024 gives
     * 21980, which is capped at 10000.
     */
    private static int optionsReadyBudgetMs(int hashMb) {
        final int fixed = 1500;
        final int perHashMb = 20;
        final int cap = 10000;
        int budget = fixed + Math.max(0, hashMb) * perHashMb;
        if (budget < fixed) budget = fixed;
        if (budget > cap) budget = cap;
        return budget;
    }

    /**
     * Used when options were not acknowledged. It sends stop, recorded in the trace, then discards
     * up to 24 output lines, each read waiting at most 40 ms. It ends when the deadline passes, a
     * read returns null or a read throws. A failing stop write is ignored so the drain still runs.
     */
    private static void stopAndDrainAfterOptionsFailure(EngineManager em, ArrayList<String> traceLines, long deadlineMs) {
        try {
            writeLineWithTrace(em, "stop", traceLines);
        } catch (Throwable ignore) {
        }

        int drained = 0;
        while (drained < 24) {
            try {
                // Remaining time is recomputed on each pass, so the last read never waits past
                // deadlineMs.
                int remain = (int) (deadlineMs - SystemClock.elapsedRealtime());
                if (remain <= 0) break;
                String ln = em.readLine(Math.min(40, remain));
                if (ln == null) break;
                drained++;
            } catch (Throwable ignore) {
                break;
            }
        }
    }

    /**
     * Joins the last maxKeep entries with " || " for one-line logging, trimming each entry and
     * cutting it to 120 characters; null entries become empty. A maxKeep below 1 is treated as 1,
     * and null or empty input gives "-". Example: 10 lines with maxKeep 6 start at index 4 and
     * join entries 4 to 9.
     */
    private static String summarizeLastLines(List<String> lines, int maxKeep) {
        if (lines == null || lines.isEmpty()) return "-";
        int from = Math.max(0, lines.size() - Math.max(1, maxKeep));
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < lines.size(); i++) {
            if (sb.length() > 0) sb.append(" || ");
            String s = lines.get(i);
            if (s == null) s = "";
            s = s.trim();
            if (s.length() > 120) s = s.substring(0, 120);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * The same as summarizeLastLines, but keeps the first maxKeep entries.
     */
    private static String summarizeFirstLines(List<String> lines, int maxKeep) {
        // Example: 3 lines with maxKeep 8 give all three, and maxKeep 0 keeps only the first.
        if (lines == null || lines.isEmpty()) return "-";
        int cnt = Math.max(1, maxKeep);
        int to = Math.min(lines.size(), cnt);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < to; i++) {
            if (sb.length() > 0) sb.append(" || ");
            String s = lines.get(i);
            if (s == null) s = "";
            s = s.trim();
            if (s.length() > 120) s = s.substring(0, 120);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Writes the command and appends it to traceLines only after the write returns. A write that
     * throws is not traced, and the exception goes to the caller. A null trace list writes without
     * recording.
     */
    private static void writeLineWithTrace(EngineManager em, String line, List<String> traceLines) {
        em.writeLine(line);
        if (traceLines != null) traceLines.add(line);
    }

    /**
     * First move of the principal variation in an info line, or null when it is not a
     * plain board move or the line belongs to a secondary multipv entry.
     */
    private static String firstPvMove(String line) {
        // Any parse failure falls through to null, so a malformed info line never aborts the
        // search loops that call this.
        try {
            // Splitting on runs of whitespace keeps token positions stable when the engine pads
            // with extra spaces.
            String[] parts = line.trim().split("\\s+");
            // Without a multipv token the line counts as the first PV. A multipv value that does
            // not parse leaves 1 in place.
            int multiPvIndex = 1;
            for (int k = 0; k + 1 < parts.length; k++) {
                if ("multipv".equals(parts[k])) {
                    try {
                        multiPvIndex = Integer.parseInt(parts[k + 1]);
                    } catch (Throwable ignore) {
                    }
                    break;
                }
            }
            // Only the token right after the first pv is examined; later moves of the variation
            // are ignored.
            for (int k = 0; k + 1 < parts.length; k++) {
                if ("pv".equals(parts[k])) {
                    String mv = parts[k + 1].trim().toLowerCase();
                    // Accepts a four-character move from one file a..i / rank 0..9 square to
                    // another, a 9x10 board. Example: "info depth 12 score cp 20 pv h2e2 h9g7"
                    // gives h2e2. The same line with "multipv 2" gives null, as does a first pv
                    // token of any other length.
                    if (mv.length() == 4
                            && mv.charAt(0) >= 'a' && mv.charAt(0) <= 'i'
                            && mv.charAt(1) >= '0' && mv.charAt(1) <= '9'
                            && mv.charAt(2) >= 'a' && mv.charAt(2) <= 'i'
                            && mv.charAt(3) >= '0' && mv.charAt(3) <= '9'
                            && multiPvIndex <= 1) {
                        return mv;
                    }
                    return null;
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Returns the game id of the last bestMove as kept by the manager. It returns an empty string
     * when the plugin has no context or peek finds no runtime.
     */
    private String getLastBestMoveGameId() {
        EngineRuntime runtime = EngineRuntime.peek();
        if (context == null || runtime == null) return "";
        return runtime.manager().getLastBestMoveGameId();
    }

    /**
     * True only when this plugin created its own executor because the runtime could not be
     * obtained. Detaching shuts down only an executor it owns, never the runtime's shared one.
     */
    private boolean ownsExecutor = false;
    private MethodChannel channel;
    private Context context;
    /**
     * onMethodCall only checks this field for null. The tasks themselves are submitted to
     * runtime.executor().
     */
    private ExecutorService engineExecutor;
    /**
     * Main-looper handler used to deliver replies. After detach it is null, and replies are then
     * sent on the calling thread.
     */
    private Handler mainThreadHandler;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The channel name must match the Dart side. Each call's reply goes through the Result
        // passed to onMethodCall.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.example.qnjisuanqi/engine");
        channel.setMethodCallHandler(this);
        // The runtime's shared executor is preferred, so this plugin's engine tasks join the
        // runtime's queue. A warm-up failure is ignored and does not stop attaching.
        try {
            EngineRuntime runtime = EngineRuntime.get(context);
            engineExecutor = runtime.executor();
            ownsExecutor = false;
            try {
                runtime.scheduleWarmup();
            } catch (Throwable ignore) {
            }
        } catch (Throwable t) {
            // If the runtime cannot be obtained, a private single-thread executor keeps
            // engineExecutor non-null, and ownsExecutor marks it for shutdown on detach.
            engineExecutor = Executors.newSingleThreadExecutor();
            ownsExecutor = true;
        }
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Unregistering first stops new calls from reaching this handler before the executor is
        // torn down.
        channel.setMethodCallHandler(null);
        channel = null;
        if (engineExecutor != null && ownsExecutor) {
            try {
                // shutdownNow interrupts the running task and drops queued ones; dropped tasks
                // never run, so their Results get no reply.
                engineExecutor.shutdownNow();
            } catch (Throwable ignore) {
            }
        }
        // Both fields are cleared even when the executor was shared. After that, postSuccess and
        // postError reply on the current thread, and executor-based methods answer
        // engine_executor_missing.
        engineExecutor = null;
        mainThreadHandler = null;
    }

    /**
     * Delivers a health payload on the main thread and re-checks at delivery time. Past the
     * nanoTime deadline it replies engine_health_timeout instead. A successful payload is refused
     * with engine_changed when the engine identity no longer matches, while a failed payload is
     * delivered whatever the identity. Time spent waiting in the looper queue also counts against
     * the deadline.
     */
    private void postHealthSuccess(
            final MethodChannel.Result result,
            final Map<String, Object> payload,
            final EngineManager em,
            final Object identity,
            final long deadline
    ) {
        Runnable r = () -> {
            try {
                if (System.nanoTime() >= deadline) {
                    result.error("engine_health_timeout", "Health check exceeded its time budget", null);
                    return;
                }
                if (Boolean.TRUE.equals(payload.get("success"))
                        && !em.isCurrentEngineIdentity(identity)) {
                    result.error("engine_changed", "Engine changed before health delivery", null);
                    return;
                }
                result.success(payload);
            } catch (Throwable ignore) {
            }
        };
        // With no handler (detached), the checks and the reply run on the calling executor thread.
        if (mainThreadHandler == null) {
            r.run();
        } else {
            mainThreadHandler.post(r);
        }
    }

    /**
     * Replies with the payload on the main looper when attached. Exceptions from result.success
     * are swallowed on both paths, so a reply problem never propagates into the worker thread.
     */
    private void postSuccess(final MethodChannel.Result result, final Object payload) {
        Runnable r = () -> {
            try {
                result.success(payload);
            } catch (Throwable ignore) {
            }
        };
        if (mainThreadHandler == null) {
            try {
                result.success(payload);
            } catch (Throwable ignore) {
            }
        } else {
            mainThreadHandler.post(r);
        }
    }

    /**
     * Reports selected error codes first, then replies the same way postSuccess does, on the main
     * looper when attached.
     */
    private void postError(final MethodChannel.Result result, final String code, final String message, final Object details) {
        maybeReportRuntimeIssue(code, message);
        Runnable r = () -> {
            try {
                result.error(code, message, details);
            } catch (Throwable ignore) {
            }
        };
        if (mainThreadHandler == null) {
            try {
                result.error(code, message, details);
            } catch (Throwable ignore) {
            }
        } else {
            mainThreadHandler.post(r);
        }
    }

    /**
     * Only engine_executor_missing, engine_start_failed and engine_error are forwarded; codes such
     * as search_cancelled or search_timeout return early. The extras always carry the trimmed code
     * and add gameLocalId only when a last game id is known. A null message is sent as the empty
     * string via safeTrim.
     */
    private void maybeReportRuntimeIssue(String code, String message) {
        String safeCode = safeTrim(code);
        if (!"engine_executor_missing".equals(safeCode)
                && !"engine_start_failed".equals(safeCode)
                && !"engine_error".equals(safeCode)) {
            return;
        }
        Map<String, String> extras = new HashMap<>();
        extras.put("errorCode", safeCode);
        if (!safeTrim(getLastBestMoveGameId()).isEmpty()) {
            extras.put("gameLocalId", safeTrim(getLastBestMoveGameId()));
        }
        NativeRuntimeIssueReporter.reportIssue(
                "android_engine",
                safeCode,
                safeTrim(message),
                extras,
                null,
                30_000L
        );
    }

    /**
     * Hex dump of the first bytes of a file for diagnostics: lowercase, two digits per byte,
     * separated by spaces. maxBytes is clamped to 1..128, and a single read is made, so fewer
     * bytes may appear. Example: bytes 0x0A and 0xFF give "0a ff". A missing file, an empty file
     * or any error gives the empty string.
     */
    private static String fileHeadHex(File f, int maxBytes) {
        if (f == null || !f.exists()) return "";
        int n = Math.max(1, Math.min(128, maxBytes));
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[n];
            int read = fis.read(buf);
            if (read <= 0) return "";
            StringBuilder sb = new StringBuilder(read * 2);
            for (int i = 0; i < read; i++) {
                int v = buf[i] & 0xFF;
                if (i > 0) sb.append(' ');
                String h = Integer.toHexString(v);
                // toHexString drops the leading zero of values below 16, so it is added back to
                // keep two digits per byte.
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Checks whether a small text pointer sits in place of the real file. Only files of 1..2048
     * bytes are read; at most their first 256 bytes are decoded as UTF-8 and searched for the
     * pointer markers. Larger files, missing or unreadable files, and errors yield false.
     */
    private static boolean looksLikeGitLfsPointer(File f) {
        if (f == null || !f.exists()) return false;
        try {
            long len = f.length();
            if (len <= 0) return false;
            if (len > 2048) return false;
            byte[] buf = new byte[(int) Math.min(256, len)];
            try (FileInputStream fis = new FileInputStream(f)) {
                int read = fis.read(buf);
                if (read <= 0) return false;
                // UTF-8 decoding through this String constructor replaces malformed bytes instead
                // of throwing, so binary content simply fails the marker test.
                String head = new String(buf, 0, read, StandardCharsets.UTF_8);
                return head.contains("git-lfs") || head.startsWith("version https://git-lfs.github.com/spec/v1");
            }
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Length in bytes of a packaged asset, or -1 when there is no context or the asset cannot be
     * opened as a file descriptor; on Android openFd fails for compressed assets, which also
     * yields -1. The descriptor is closed in finally even when getLength throws.
     */
    private static long assetLengthBytes(Context ctx, String assetName) {
        if (ctx == null) return -1;
        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(assetName);
            try {
                return afd.getLength();
            } finally {
                try {
                    afd.close();
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
            return -1;
        }
    }

    /**
     * CRC32 of at most the first min(maxBytes, 256 KiB) bytes, as lowercase hex without leading
     * zeros. It reads in 8 KiB chunks and stops early at end of file, so a file shorter than the
     * cap is hashed whole. healthCheck passes 64 KiB, which is eight full chunks for a large file.
     * A missing file, non-positive maxBytes or any error gives the empty string.
     */
    private static String fileCrc32Sample(File f, int maxBytes) {
        if (f == null || !f.exists() || maxBytes <= 0) return "";
        int cap = Math.min(256 * 1024, maxBytes);
        CRC32 crc = new CRC32();
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            int remaining = cap;
            while (remaining > 0) {
                int want = Math.min(buf.length, remaining);
                int read = fis.read(buf, 0, want);
                if (read <= 0) break;
                crc.update(buf, 0, read);
                remaining -= read;
            }
            return Long.toHexString(crc.getValue());
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * One-line listing for diagnostics: names, file sizes in parentheses, directories with a
     * trailing slash, all separated by commas. After max entries it appends " ...(N)", where N is
     * the total count from listFiles, including those already shown. Example: max 12 with 20
     * entries gives 12 names then " ...(20)". A missing, empty or unlistable directory gives the
     * empty string.
     */
    private static String listDirCompact(File dir, int max) {
        try {
            if (dir == null || !dir.exists() || !dir.isDirectory()) return "";
            File[] arr = dir.listFiles();
            if (arr == null || arr.length == 0) return "";
            StringBuilder sb = new StringBuilder();
            int shown = 0;
            for (int i = 0; i < arr.length; i++) {
                File f = arr[i];
                if (f == null) continue;
                // The limit is checked before appending, so exactly max entries appear when there
                // are more; null entries are skipped and not counted.
                if (shown >= max) {
                    sb.append(" ...(").append(arr.length).append(")");
                    break;
                }
                if (shown > 0) sb.append(", ");
                sb.append(f.getName());
                if (f.isFile()) sb.append("(").append(f.length()).append(")");
                else if (f.isDirectory()) sb.append("/");
                shown++;
            }
            return sb.toString();
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Dispatches every channel method. The gate generation is captured here, on the calling
     * thread, before any task is queued, and each task compares it again when it runs. A stop
     * issued in between makes the task answer search_cancelled instead of touching the engine. Any
     * Exception thrown while dispatching, including one rethrown from bestMove, becomes an
     * engine_error reply on this thread.
     */
    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        String method = call.method;
        try {
            EngineRuntime runtime = EngineRuntime.get(context);
            EngineOperationGate gate = runtime.manager().operationGate();
            final long operationGeneration = gate.generation();
            // While a stop is in progress, every method except stop is rejected at once with
            // engine_busy.
            if (!method.equals("stop") && gate.isStopping()) {
                postError(result, "engine_busy", "Engine is stopping", null);
                return;
            }
            switch (method) {
                case "engineDir":
                    // Answered synchronously: it only builds the default work directory path under
                    // the app files dir and does not check that it exists.
                    result.success(new File(context.getFilesDir(), "engine").getAbsolutePath());
                    break;
                case "startInternal": {
                    final String workDir = call.argument("workDir");
                    // Same pattern in each executor-based case: a null engineExecutor means attach
                    // has not run or detach has already run. That case is answered
                    // engine_executor_missing, a code maybeReportRuntimeIssue forwards.
                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    exec.execute(() -> {
                        if (!gate.isCurrent(operationGeneration)) {
                            postError(result, "search_cancelled", "Operation retired by stop", null); return;
                        }
                        try {
                            // An absent or empty workDir falls back to files/engine, the same
                            // default the other engine cases use.
                            String wd = (workDir == null || workDir.isEmpty())
                                    ? new File(context.getFilesDir(), "engine").getAbsolutePath()
                                    : workDir;
                            // The error callback is a no-op, so a start failure shows up only as
                            // an exception, which is replied as engine_error.
                            runtime.manager().ensureInternalEngine(wd, msg -> {
                            });
                            // The session cache is reset only after the engine is ensured; if
                            // ensuring throws, the reset is skipped.
                            runtime.manager().resetBestMoveSessionCache();
                            postSuccess(result, true);
                        } catch (Throwable t) {
                            postError(result, "engine_error", t.getMessage(), null);
                        }
                    });

                    break;
                }
                case "startExternal": {
                    final String path = call.argument("path");
                    final String workDir = call.argument("workDir");
                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    exec.execute(() -> {
                        if (!gate.isCurrent(operationGeneration)) {
                            postError(result, "search_cancelled", "Operation retired by stop", null); return;
                        }
                        try {
                            String wd = (workDir == null || workDir.isEmpty())
                                    ? new File(context.getFilesDir(), "engine").getAbsolutePath()
                                    : workDir;
                            // path is passed on as received, possibly null.
                            runtime.manager().startExternalEngine(path, wd, msg -> {
                            });
                            runtime.manager().resetBestMoveSessionCache();
                            postSuccess(result, true);
                        } catch (Throwable t) {
                            postError(result, "engine_error", t.getMessage(), null);
                        }
                    });
                    break;
                }
                case "write": {
                    final String line = call.argument("line");
                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    exec.execute(() -> {
                        if (!gate.isCurrent(operationGeneration)) {
                            postError(result, "search_cancelled", "Operation retired by stop", null); return;
                        }
                        try {
                            // The line is written unvalidated, and the reply is true once
                            // writeLine returns.
                            runtime.manager().writeLine(line);
                            postSuccess(result, true);
                        } catch (Throwable t) {
                            postError(result, "engine_error", t.getMessage(), null);
                        }
                    });
                    break;
                }
                case "read": {
                    // Defaults to 100 ms when the argument is absent; zero or negative values are
                    // passed to readLine unchanged.
                    int timeout = 100;
                    Integer t = call.argument("timeout");
                    if (t != null) timeout = t;
                    final int timeoutMs = timeout;
                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    exec.execute(() -> {
                        if (!gate.isCurrent(operationGeneration)) {
                            postError(result, "search_cancelled", "Operation retired by stop", null); return;
                        }
                        try {
                            String line = runtime.manager().readLine(timeoutMs);
                            // The reply may be null, which reaches Dart as null.
                            postSuccess(result, line);
                        } catch (Throwable t2) {
                            postError(result, "engine_error", t2.getMessage(), null);
                        }
                    });
                    break;
                }
                case "getOptions": {
                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    exec.execute(() -> {
                        if (!gate.isCurrent(operationGeneration)) {
                            postError(result, "search_cancelled", "Operation retired by stop", null); return;
                        }
                        try {
                            // Replies with the manager's option map; no command is sent to the
                            // engine here.
                            postSuccess(result, runtime.manager().getUCIOptionsMap());
                        } catch (Throwable t) {
                            postError(result, "engine_error", t.getMessage(), null);
                        }
                    });
                    break;
                }
                case "healthCheck": {
                    Integer timeoutInt = call.argument("timeout");
                    // A missing, zero or negative timeout becomes 3000 ms. The deadline below is
                    // taken on the calling thread, so time spent queued behind other engine tasks
                    // counts against it.
                    int waitMs = (timeoutInt != null) ? timeoutInt : 3000;
                    if (waitMs <= 0) waitMs = 3000;
                    String workDir = call.argument("workDir");
                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    // Example: timeout 2000 at nanoTime T gives a deadline of T + 2,000,000,000
                    // ns. Every later check and read wait uses this one value.
                    final long deadlineAtNs = System.nanoTime() + waitMs * 1_000_000L;
                    exec.execute(() -> {
                        if (!gate.isCurrent(operationGeneration)) {
                            postError(result, "search_cancelled", "Operation retired by stop", null);
                            return;
                        }
                        // The write budget is opened with the same deadline and closed by
                        // try-with-resources on every exit; anything thrown out of the block
                        // replies engine_error.
                        try (EngineWriteBudget writeBudget = EngineWriteBudget.until(deadlineAtNs)) {
                        if (System.nanoTime() >= deadlineAtNs) {
                            postError(result, "engine_health_timeout", "Health check expired while queued", null);
                            return;
                        }
                        EngineManager em = runtime.manager();
                        String wd = (workDir == null || workDir.isEmpty())
                                ? new File(context.getFilesDir(), "engine").getAbsolutePath()
                                : workDir;
                        // The identity is captured before the cache lookup. Both steps are best
                        // effort, and a failure leaves cached null so the full probe runs.
                        Object startedEngineIdentity = null;
                        HashMap<String, Object> cached = null;
                        try {
                            startedEngineIdentity = em.captureEngineIdentity();
                            cached = runtime.getCachedHealthOkIfFresh(1500L, wd);
                        } catch (Throwable ignore) {
                        }
                        // A cached success goes through postHealthSuccess, which still refuses it
                        // when the identity captured above has changed or the deadline has passed.
                        // If posting throws, the full probe runs instead.
                        if (cached != null && Boolean.TRUE.equals(cached.get("success"))) {
                            try {
                                postHealthSuccess(result, cached, em, startedEngineIdentity, deadlineAtNs);
                                return;
                            } catch (Throwable ignore) {
                            }
                        }
                        // Every probe step appends to lines, which is returned as the diagnostic
                        // transcript. The diag_ prefixes keep these entries apart from engine
                        // output.
                        List<String> lines = new ArrayList<>();
                        String dirLsPre = null;
                        try {
                            dirLsPre = listDirCompact(new File(wd), 12);
                        } catch (Throwable ignore) {
                        }
                        try {
                            if (dirLsPre != null && !dirLsPre.isEmpty()) {
                                lines.add("diag_workdir_pre: path=" + wd + ", ls=" + dirLsPre);
                            } else {
                                lines.add("diag_workdir_pre: path=" + wd + ", ls=(empty)");
                            }
                        } catch (Throwable ignore) {
                        }
                        try {
                            // Starts or reuses the internal engine, with an error callback that
                            // only logs. A throw here is replied as engine_start_failed and ends
                            // the check without probing.
                            em.ensureInternalEngine(wd, msg -> {
                                try { Log.e(TAG, "engine error: " + msg); } catch (Throwable ignore) {}
                            });
                        } catch (Throwable t) {
                            postError(result, "engine_start_failed", t.getMessage(), null);
                            return;
                        }
                        // This identity, taken after ensuring, is the one used for caching and for
                        // the final delivery checks, so a replacement of the engine during the
                        // probe is detected.
                        Object healthyEngineIdentity = em.captureEngineIdentity();
                        String dirLsPost = null;
                        try {
                            dirLsPost = listDirCompact(new File(wd), 12);
                        } catch (Throwable ignore) {
                        }
                        try {
                            if (dirLsPost != null && !dirLsPost.isEmpty()) {
                                lines.add("diag_workdir_post: path=" + wd + ", ls=" + dirLsPost);
                            } else {
                                lines.add("diag_workdir_post: path=" + wd + ", ls=(empty)");
                            }
                            // Diagnostics on the NNUE file in the work dir: existence,
                            // readability, size, first 32 bytes, CRC of the first 64 KiB, and the
                            // pointer check. It also records the lengths of two packaged asset
                            // candidates for comparison. Size and asset length -1 mean missing or
                            // not openable.
                            File nnue = new File(wd, "pikafish.nnue");
                            String head = fileHeadHex(nnue, 32);
                            boolean looksLfs = looksLikeGitLfsPointer(nnue);
                            String crc32_64k = fileCrc32Sample(nnue, 64 * 1024);
                            long assetLenRoot = assetLengthBytes(context, "pikafish.nnue");
                            long assetLenEngine = assetLengthBytes(context, "engine/pikafish.nnue");
                            lines.add("diag_nnue_post: path=" + nnue.getAbsolutePath()
                                    + ", exists=" + nnue.exists()
                                    + ", canRead=" + nnue.canRead()
                                    + ", size=" + (nnue.exists() ? nnue.length() : -1)
                                    + ", headHex=" + head
                                    + ", crc32_64k=" + crc32_64k
                                    + ", looksLikeLfsPointer=" + looksLfs
                                    + ", assetLenRoot=" + assetLenRoot
                                    + ", assetLenEngine=" + assetLenEngine
                            );
                        } catch (Throwable ignore) {
                        }

                        // Preparation may have used up the budget; failing here avoids starting a
                        // handshake that could not finish.
                        if (System.nanoTime() >= deadlineAtNs) {
                            postError(result, "engine_health_timeout", "Health preparation exhausted budget", null);
                            return;
                        }

                        boolean uciok = false;
                        boolean readyok = false;
                        boolean evalFileOptSeen = false;
                        try {
                            // uci handshake: it reads until uciok, the deadline, a null read, or
                            // retirement of the gate generation. Each read waits the smaller of
                            // 200 ms and the remaining time; for example, with 150 ms left it
                            // calls readLine(150).
                            em.writeLine("uci");
                            while (gate.isCurrent(operationGeneration)
                                    && System.nanoTime() < deadlineAtNs && !uciok) {
                                int remainMs = (int) Math.max(0, (deadlineAtNs - System.nanoTime()) / 1_000_000L);
                                if (remainMs <= 0) break;
                                String line = em.readLine(Math.min(200, remainMs));
                                if (line == null) break;
                                if (!line.isEmpty()) lines.add(line);
                                // Looks case-insensitively for an option line naming EvalFile and
                                // stops checking once one is seen.
                                if (!evalFileOptSeen) {
                                    try {
                                        String lc = line.toLowerCase(Locale.US);
                                        if (lc.contains("option") && lc.contains("name") && lc.contains("evalfile")) {
                                            evalFileOptSeen = true;
                                        }
                                    } catch (Throwable ignore) {
                                    }
                                }
                                // A null read ends the loop with uciok still false, which makes
                                // success false later.
                                if ("uciok".equalsIgnoreCase(line)) uciok = true;
                            }
                            try {
                                lines.add("diag_uci: evalFileOptionPresent=" + evalFileOptSeen);
                            } catch (Throwable ignore) {
                            }
                            try {
                                        // EvalFile is set only when the file exists; a missing
                                        // file is just logged and the probe continues. When the
                                        // engine did not list EvalFile, a warning line is recorded
                                        // but the command is still sent.
                                        File nnue = new File(wd, "pikafish.nnue");
                                        if (nnue.exists()) {
                                            String cmd = "setoption name EvalFile value " + nnue.getAbsolutePath();
                                            try {
                                                lines.add("diag_cmd: " + cmd);
                                            } catch (Throwable ignore) {
                                            }
                                            if (!evalFileOptSeen) {
                                                try {
                                                    lines.add("diag_warn: engine uci options did not mention EvalFile; setoption may be ignored");
                                                } catch (Throwable ignore) {
                                                }
                                            }
                                            em.writeLine(cmd);
                                        } else {
                                            try {
                                                Log.w(TAG, "healthCheck NNUE not found at: " + nnue.getAbsolutePath());
                                            } catch (Throwable ignore) {
                                            }
                                        }
                            } catch (Throwable ignore) {
                            }
                            // isready comes after the setoption, so readyok also shows the engine
                            // has processed it. This loop reads the same way as the uci loop but
                            // waits for readyok.
                            em.writeLine("isready");
                            while (gate.isCurrent(operationGeneration)
                                    && System.nanoTime() < deadlineAtNs && !readyok) {
                                int remainMs = (int) Math.max(0, (deadlineAtNs - System.nanoTime()) / 1_000_000L);
                                if (remainMs <= 0) break;
                                String line = em.readLine(Math.min(200, remainMs));
                                if (line == null) break;
                                if (!line.isEmpty()) lines.add(line);
                                if ("readyok".equalsIgnoreCase(line)) readyok = true;
                            }
                        } catch (Throwable ex) {
                            try {
                                Log.e(TAG, "probe failed: " + ex.getMessage());
                            } catch (Throwable ignore) {
                            }
                        }
                        // After the handshake, up to 30 more lines are collected within the
                        // deadline, each waiting at most 80 ms; a wait that brings no line ends
                        // it. This keeps trailing output in the diagnostics and off the stream.
                        int extra = 0;
                        while (extra < 30) {
                            try {
                                int remainMs = (int) Math.max(0, (deadlineAtNs - System.nanoTime()) / 1_000_000L);
                                if (remainMs <= 0) break;
                                String line = em.readLine(Math.min(80, remainMs));
                                if (line == null || line.isEmpty()) break;
                                lines.add(line);
                                extra++;
                            } catch (Throwable ignore) {
                                break;
                            }
                        }
                        // success requires both uciok and readyok.
                        HashMap<String, Object> payload = new HashMap<>();
                        payload.put("uciok", uciok);
                        payload.put("readyok", readyok);
                        payload.put("lines", lines);
                        payload.put("success", uciok && readyok);
                        try {
                            // Manager diagnostics are merged after the basic keys, and an error
                            // getting them is ignored.
                            Map<String, Object> diag = em.getEngineDiagnostics();
                            if (diag != null) {
                                payload.putAll(diag);
                            }
                        } catch (Throwable ignore) {
                        }
                        // Reports on the engine binary: its path from the diagnostics or else
                        // files/engine/engine, existence, executable bit, size (0 when missing),
                        // whether the path is on a noexec mount, an ELF description and CPU
                        // dot-product support. A failure leaves the keys set so far.
                        try {
                            String p = null;
                            Object v = payload.get("enginePath");
                            if (v instanceof String) p = (String) v;
                            if (p == null || p.isEmpty()) {
                                p = new File(context.getFilesDir(), "engine/engine").getAbsolutePath();
                                payload.put("enginePath", p);
                            }
                            File bin = new File(p);
                            payload.put("engineExists", bin.exists());
                            payload.put("engineCanExecute", bin.canExecute());
                            payload.put("engineSize", bin.exists() ? bin.length() : 0L);
                            payload.put("engineNoExecMount", EngineUtil.isOnNoExecMount(p));
                            String elf = EngineUtil.describeElf(p);
                            try {
                                payload.put("engineElf", elf);
                                payload.put("cpuDotProd", EngineUtil.supportsDotProd());
                            } catch (Throwable ignore) {
                            }
                        } catch (Throwable ignore) {
                        }
                        // Logging is throttled through shouldLogHealthNow so frequent checks do
                        // not flood the log. The tail joins the last 8 lines.
                        boolean doLog = false;
                        try {
                            doLog = shouldLogHealthNow();
                        } catch (Throwable ignore) {
                        }
                        if (doLog) {
                            try {
                                Log.i(TAG, "healthCheck: uciok=" + uciok + ", readyok=" + readyok + ", lines=" + lines.size());
                            } catch (Throwable ignore) {
                            }
                        }
                        if (doLog) {
                            try {
                                String tail = "";
                                int n = lines.size();
                                int start = Math.max(0, n - 8);
                                if (n > 0) tail = TextUtils.join(" | ", lines.subList(start, n));
                                Log.i(TAG, "engine diag: ok=" + (uciok && readyok)
                                        + ", path=" + payload.get("enginePath")
                                        + ", elf=" + payload.get("engineElf")
                                        + ", source=" + payload.get("engineSource")
                                        + ", canExec=" + payload.get("engineCanExecute")
                                        + ", noexec=" + payload.get("engineNoExecMount")
                                        + (tail.isEmpty() ? "" : (", tail=" + tail))
                                );
                            } catch (Throwable ignore) {
                            }
                        }
                        // Only a fully successful probe is cached, tied to the post-start identity
                        // and the work dir; a cache write failure does not change the reply.
                        if (uciok && readyok) {
                            try {
                                runtime.updateCachedHealthOk(payload, healthyEngineIdentity, wd);
                            } catch (Throwable ignore) {
                            }
                            if (doLog) {
                                try {
                                    Log.i(TAG, "engine ready: path=" + payload.get("enginePath")
                                            + ", elf=" + payload.get("engineElf")
                                            + ", source=" + payload.get("engineSource")
                                            + ", canExec=" + payload.get("engineCanExecute")
                                            + ", noexec=" + payload.get("engineNoExecMount"));
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                        // A successful result is refused when the engine was replaced while
                        // probing; a failed result is delivered as is.
                        if (Boolean.TRUE.equals(payload.get("success"))
                                && !em.isCurrentEngineIdentity(healthyEngineIdentity)) {
                            postError(result, "engine_changed", "Engine changed during health check", null);
                            return;
                        }
                        // Delivery checks identity and deadline once more on the main thread.
                        postHealthSuccess(result, payload, em, healthyEngineIdentity, deadlineAtNs);
                        } catch (Throwable t) {
                            postError(result, "engine_error", t.getMessage(), null);
                        }
                    });
                    break;
                }
                case "stop": {
                    // stop runs without the generation check and is allowed while isStopping
                    // rejects other calls; only the executor null check applies.
                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    // beginStop returns a negative value when a stop is already running. Shutdown
                    // runs on its own thread, so it does not wait behind engine tasks on the
                    // executor. The session reset, finishStop and the reply run as an executor
                    // task, on the same thread as the other engine work. If queuing that task
                    // throws, the catch still calls finishStop, so the gate never stays stuck in
                    // stopping.
                    // The tickets are cancelled here, before beginStop retires the search's
                    // generation, so a search that ends on that answers search_cancelled.
                    runtime.searchInterruptGuard().cancelAll();
                    // stopGeneration is the value finishStop must receive on every exit path
                    // below.
                    long stopGeneration = gate.beginStop();
                    if (stopGeneration < 0) {
                        postError(result, "engine_busy", "Engine is stopping", null); return;
                    }
                    try {
                        // shutdownEngine runs on this new thread, and the follow-up task is queued
                        // only after it returns, so the reply true comes after shutdown completed.
                        new Thread(() -> {
                            try {
                                runtime.manager().shutdownEngine();
                                exec.execute(() -> {
                                    runtime.manager().resetBestMoveSessionCache();
                                    gate.finishStop(stopGeneration);
                                    postSuccess(result, true);
                                });
                            } catch (Throwable t) {
                                // Covers a shutdown that throws and an executor that rejects the
                                // follow-up task; either way the gate is released and engine_error
                                // is replied.
                                gate.finishStop(stopGeneration);
                                postError(result, "engine_error", t.getMessage(), null);
                            }
                        }, "engine-shutdown").start();
                        break;
                    } catch (Throwable t) {
                        gate.finishStop(stopGeneration);
                        postError(result, "engine_error", t.getMessage(), null);
                        break;
                    }
                }

                case "interruptSearch": {
                    // Fire-and-forget: start a dedicated thread to write stop immediately.
                    SearchInterruptGuard guard = runtime.searchInterruptGuard();
                    // Without a requestId the guard's current ticket is targeted. With one, the
                    // ticket registered for that request is targeted, which is null when none
                    // matches.
                    final String interruptRequestId = call.argument("requestId");
                    final SearchInterruptGuard.Ticket interruptTicket =
                            interruptRequestId == null ? guard.current() : guard.find(interruptRequestId);
                    new Thread(() -> {
                        try {
                            // With no id and no current ticket, interruptIfIdle is used. An id
                            // that matches nothing still goes to interrupt with a null ticket,
                            // leaving the guard to decide what a stale id does.
                            if (interruptTicket == null && interruptRequestId == null) {
                                guard.interruptIfIdle(() -> runtime.manager().writeLine("stop"));
                            } else {
                                guard.interrupt(interruptTicket, () -> runtime.manager().writeLine("stop"));
                            }
                            // Replies true once the guard call returns, whatever the guard did.
                            postSuccess(result, true);
                        } catch (Throwable t) {
                            postError(result, "engine_error", t.getMessage(), null);
                        }
                    }, "engine-interrupt").start();
                    break;
                }

                case "bestMove": {
                    // Runs one search: applies options when they changed, sends ucinewgame for a new game,
                    // then position + go, and collects info/bestmove output until the search ends.
                    final String fen = call.argument("fen");
                    final String gameId = call.argument("gameId");
                    final String requestId = call.argument("requestId");
                    final String positionCommand = call.argument("positionCommand");
                    final String workDir = call.argument("workDir");
                    final Integer searchMode = call.argument("searchMode");
                    final Integer rawDepth = call.argument("depth");
                    final Integer rawMovetimeMs = call.argument("movetimeMs");
                    final Integer rawTotalTimeoutMs = call.argument("totalTimeoutMs");
                    final String rulePreset = call.argument("rulePreset");
                    final String openingBookPath = call.argument("openingBookPath");
                    final Integer rawHashMb = call.argument("hashMb");
                    final Integer rawThreads = call.argument("threads");
                    final Integer rawMultiPv = call.argument("multiPv");

                    ExecutorService exec = (engineExecutor == null) ? null : runtime.executor();
                    if (exec == null) {
                        postError(result, "engine_executor_missing", "engine executor not ready", null);
                        return;
                    }
                    // The overall budget starts now, on the calling thread: 5000 ms by default,
                    // with negatives becoming 0. With 0 the task answers search_timeout right
                    // after activation. Example: total 3000 at elapsedRealtime 10000 gives a
                    // deadline of 13000.
                    final long bestMoveStartedMs = SystemClock.elapsedRealtime();
                    final int totalTimeoutMs = rawTotalTimeoutMs == null
                            ? 5000
                            : Math.max(0, rawTotalTimeoutMs);
                    final long bestMoveDeadlineMs = bestMoveStartedMs + totalTimeoutMs;

                    // The ticket is registered before queuing so interruptSearch can find it by
                    // requestId while the task still waits. Every path must end in finish: the
                    // task's finally, the early-retirement branch, or the catch below when queuing
                    // fails.
                    final SearchInterruptGuard interruptGuard = runtime.searchInterruptGuard();
                    final SearchInterruptGuard.Ticket interruptTicket = interruptGuard.register(requestId);
                    try {
                        exec.execute(() -> {
                            // A retired task finishes its ticket itself, because it returns before
                            // the try whose finally would do so.
                            if (!gate.isCurrent(operationGeneration)) {
                                interruptGuard.finish(interruptTicket);
                                postError(result, "search_cancelled", "Operation retired by stop", null);
                                return;
                            }
                            try {
                                long nowNs = System.nanoTime();
                                // Converts the remaining elapsedRealtime budget to a nanoTime
                                // deadline for the write budget. Example: 2500 ms left at nanoTime
                                // N gives N + 2,500,000,000.
                                try (EngineWriteBudget budget = EngineWriteBudget.until(
                                        Math.max(0L, bestMoveDeadlineMs - SystemClock.elapsedRealtime()) * 1_000_000L
                                                + nowNs)) {
                                    // A ticket that cannot be activated is answered
                                    // search_cancelled without touching the engine.
                                    if (!interruptGuard.activate(interruptTicket)) {
                                        postError(result, "search_cancelled", "Queued search cancelled", null);
                                        return;
                                    }
                                    if (SystemClock.elapsedRealtime() >= bestMoveDeadlineMs) {
                                        postError(result, "search_timeout", "Search expired while queued", null);
                                        return;
                                    }
                                    String fenText = fen != null ? fen.trim() : "";
                                    String gameKey = gameId == null ? "" : gameId.trim();
                                    String posCmd = positionCommand == null ? "" : positionCommand.trim();
                                    // A FEN or a full position command is required. When both are
                                    // given, positionCommand is sent verbatim and the FEN is only
                                    // logged.
                                    if (fenText.isEmpty() && posCmd.isEmpty()) {
                                        postError(result, "bad_args", "fen and positionCommand are empty", null);
                                        return;
                                    }
                                    String wd = (workDir == null || workDir.isEmpty())
                                            ? new File(context.getFilesDir(), "engine").getAbsolutePath()
                                            : workDir;
                                    EngineManager em = runtime.manager();
                                    em.ensureInternalEngine(wd, msg -> {
                                    });
                                    // Waits for any earlier search to end, for at most 300 ms and
                                    // less if the budget is nearly spent. On failure the session
                                    // cache is reset and the request answers engine_stop_timeout.
                                    if (!em.finishPreviousSearch((int) Math.min(300L,
                                            Math.max(0L, bestMoveDeadlineMs - SystemClock.elapsedRealtime())))) {
                                        runtime.manager().resetBestMoveSessionCache();
                                        postError(result, "engine_stop_timeout", "Previous search did not finish", null);
                                        return;
                                    }
                                    // Mode 1 with a depth selects a depth search. Anything else,
                                    // including the default 2 or mode 1 without a depth, searches
                                    // by movetime (1000 ms by default). -1 for hash, threads and
                                    // multiPv means not set, and no setoption is sent for them.
                                    int mode = searchMode != null ? searchMode : 2;
                                    boolean useDepth = mode == 1 && rawDepth != null;
                                    int depthLimit = useDepth ? rawDepth : -1;
                                    int movetimeMs = rawMovetimeMs == null ? 1000 : rawMovetimeMs;
                                    String rule = rulePreset == null ? "" : rulePreset.trim();
                                    String bookPath = openingBookPath == null ? "" : openingBookPath.trim();
                                    int hashMb = rawHashMb == null ? -1 : rawHashMb;
                                    int threads = rawThreads == null ? -1 : rawThreads;
                                    int multiPv = rawMultiPv == null ? -1 : rawMultiPv;
                                    // lines collects engine output returned to the caller;
                                    // commands is the trace of what was written, used only in the
                                    // log summary.
                                    ArrayList<String> lines = new ArrayList<>();
                                    ArrayList<String> commands = new ArrayList<>();

                                    // Discard output left over from earlier commands.
                                    int drained = 0;
                                    // Up to 40 stale lines are discarded, waiting at most 20 ms
                                    // for each, within the overall budget; a wait that brings no
                                    // line ends it.
                                    while (drained < 40) {
                                        int remainMs = (int) (bestMoveDeadlineMs - SystemClock.elapsedRealtime());
                                        if (remainMs <= 0) break;
                                        try {
                                            String stale = em.readLine(Math.min(20, remainMs));
                                            if (stale == null || stale.isEmpty()) break;
                                        } catch (Throwable ignore) {
                                            break;
                                        }
                                        drained++;
                                    }

                                    // If the engine does not answer isready, redo the uci handshake and reapply options.
                                    boolean forceReapplyOptions = true;
                                    // The probe window is 900 ms, capped by the overall deadline,
                                    // and reads wait at most 80 ms. Any failure, timeout or null
                                    // read leaves forceReapplyOptions true.
                                    try {
                                        writeLineWithTrace(em, "isready", commands);
                                        long probeUntilMs = Math.min(bestMoveDeadlineMs,
                                                SystemClock.elapsedRealtime() + 900L);
                                        while (interruptGuard.isCurrent(interruptTicket)
                                                && gate.isCurrent(operationGeneration)
                                                && SystemClock.elapsedRealtime() < probeUntilMs) {
                                            int remainMs = (int) (probeUntilMs - SystemClock.elapsedRealtime());
                                            if (remainMs <= 0) break;
                                            String line = em.readLine(Math.min(80, remainMs));
                                            if (line == null) break;
                                            if (line.isEmpty()) continue;
                                            lines.add(line);
                                            if ("readyok".equalsIgnoreCase(line)) {
                                                forceReapplyOptions = false;
                                                break;
                                            }
                                        }
                                    } catch (Throwable ignore) {
                                    }
                                    // Re-handshakes with uci for up to 1200 ms within the
                                    // deadline. The loop ends on uciok, null or timeout, and its
                                    // outcome is not checked; options are reapplied either way
                                    // because forceReapplyOptions stays true.
                                    if (forceReapplyOptions) {
                                        try {
                                            writeLineWithTrace(em, "uci", commands);
                                            long uciUntilMs = Math.min(bestMoveDeadlineMs,
                                                    SystemClock.elapsedRealtime() + 1200L);
                                            while (interruptGuard.isCurrent(interruptTicket)
                                                    && gate.isCurrent(operationGeneration)
                                                    && SystemClock.elapsedRealtime() < uciUntilMs) {
                                                int remainMs = (int) (uciUntilMs - SystemClock.elapsedRealtime());
                                                if (remainMs <= 0) break;
                                                String line = em.readLine(Math.min(200, remainMs));
                                                if (line == null) break;
                                                if (line.isEmpty()) continue;
                                                lines.add(line);
                                                if ("uciok".equalsIgnoreCase(line)) break;
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                    }

                                    // Checked after the probes, so an exhausted budget fails
                                    // before any option is written.
                                    if (SystemClock.elapsedRealtime() >= bestMoveDeadlineMs) {
                                        postError(result, "search_timeout", "Search preparation exhausted budget", null);
                                        return;
                                    }
                                    String optionSignature = buildBestMoveOptionSignature(wd, bookPath, rule,
                                            hashMb, threads, multiPv);
                                    // Options are resent when the engine missed the readiness
                                    // probe or when any signature field differs from the last
                                    // committed one.
                                    boolean optionsChanged = forceReapplyOptions
                                            || !optionSignature.equals(em.getLastBestMoveOptionSignature());
                                    if (optionsChanged) {
                                        // The stored signature is cleared before writing, so a
                                        // failure midway leaves none committed and the next
                                        // request sends every option again. The write-failure
                                        // generation read before the writes is later handed to
                                        // commitOptionSignature.
                                        em.clearLastBestMoveOptionSignature();
                                        long writeFailureGeneration = em.getWriteFailureGeneration();
                                        try {
                                            File nnue = new File(wd, "pikafish.nnue");
                                            if (nnue.exists()) {
                                                writeLineWithTrace(em,
                                                        "setoption name EvalFile value " + nnue.getAbsolutePath(),
                                                        commands);
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        // BookFile and OwnBook are sent together. Each setoption
                                        // failure is ignored separately so the later options still
                                        // go out.
                                        if (!bookPath.isEmpty()) {
                                            try {
                                                writeLineWithTrace(em, "setoption name BookFile value " + bookPath,
                                                        commands);
                                                writeLineWithTrace(em, "setoption name OwnBook value true", commands);
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                        if (!rule.isEmpty()) {
                                            try {
                                                writeLineWithTrace(em, "setoption name RulePreset value " + rule,
                                                        commands);
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                        // Positive values are clamped: hash to at most 16384,
                                        // threads to 16 and multiPv to 500. Example: threads 32
                                        // sends "Threads value 16". The request log shows the
                                        // clamped values, while the signature keeps the raw ones.
                                        if (hashMb > 0) {
                                            if (hashMb < 1) hashMb = 1;
                                            if (hashMb > 16384) hashMb = 16384;
                                            try {
                                                writeLineWithTrace(em, "setoption name Hash value " + hashMb, commands);
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                        if (threads > 0) {
                                            if (threads < 1) threads = 1;
                                            if (threads > 16) threads = 16;
                                            try {
                                                writeLineWithTrace(em, "setoption name Threads value " + threads,
                                                        commands);
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                        if (multiPv > 0) {
                                            if (multiPv < 1) multiPv = 1;
                                            if (multiPv > 500) multiPv = 500;
                                            try {
                                                writeLineWithTrace(em, "setoption name MultiPV value " + multiPv,
                                                        commands);
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                        // The readyok budget uses the clamped hash and is then
                                        // capped by the overall deadline. Example: 512 MB gives
                                        // 11740 ms, capped to 10000.
                                        int readyBudgetMs = optionsReadyBudgetMs(hashMb);
                                        boolean optionsAcked = false;
                                        try {
                                            writeLineWithTrace(em, "isready", commands);
                                            long readyUntilMs = Math.min(bestMoveDeadlineMs,
                                                    SystemClock.elapsedRealtime() + readyBudgetMs);
                                            while (interruptGuard.isCurrent(interruptTicket)
                                                    && gate.isCurrent(operationGeneration)
                                                    && SystemClock.elapsedRealtime() < readyUntilMs) {
                                                int remainMs = (int) (readyUntilMs - SystemClock.elapsedRealtime());
                                                if (remainMs <= 0) break;
                                                String line = em.readLine(Math.min(120, remainMs));
                                                if (line == null) break;
                                                if (line.isEmpty()) continue;
                                                lines.add(line);
                                                if ("readyok".equalsIgnoreCase(line)) {
                                                    optionsAcked = true;
                                                    break;
                                                }
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                        // Without readyok, stop and a 400 ms drain clear pending
                                        // output. The reply is engine_options_not_ready, or
                                        // search_cancelled if the ticket or generation went stale
                                        // meanwhile. The signature stays cleared.
                                        if (!optionsAcked) {
                                            stopAndDrainAfterOptionsFailure(em, commands,
                                                    SystemClock.elapsedRealtime() + 400L);
                                            if (interruptGuard.isCurrent(interruptTicket)
                                                    && gate.isCurrent(operationGeneration)) {
                                                postError(result, "engine_options_not_ready",
                                                        "Engine did not acknowledge options", null);
                                            } else {
                                                postError(result, "search_cancelled",
                                                        "Search cancelled while configuring options", null);
                                            }
                                            return;
                                        }
                                        // The signature is committed only after readyok. A false
                                        // return answers engine_write_failed and no search is
                                        // started.
                                        if (!em.commitOptionSignature(optionSignature, writeFailureGeneration)) {
                                            postError(result, "engine_write_failed",
                                                    "Configuration write failed or process changed", null);
                                            return;
                                        }
                                    }

                                    // An empty gameId never matches, so requests without one
                                    // always get ucinewgame.
                                    boolean sameGameId = !gameKey.isEmpty()
                                            && gameKey.equals(em.getLastBestMoveGameId());
                                    // Logs the session decision and mirrors a compact form through
                                    // NewFloatingWindowService.appendTestLog; any logging failure
                                    // is ignored.
                                    try {
                                        Log.i(TAG, "bestMove sessionCache: gameId=" + gameKey
                                                + ", sameGameId=" + sameGameId
                                                + ", optionsChanged=" + optionsChanged
                                                + ", forceReapplyOptions=" + forceReapplyOptions);
                                        String sessionSummary = "game=" + gameKey
                                                + " same=" + (sameGameId ? 1 : 0)
                                                + " opt=" + (optionsChanged ? 1 : 0)
                                                + " force=" + (forceReapplyOptions ? 1 : 0);
                                        try {
                                            NewFloatingWindowService.appendTestLog("engine", sessionSummary);
                                        } catch (Throwable ignore) {
                                        }
                                    } catch (Throwable ignore) {
                                    }
                                    try {
                                        Log.i(TAG, "bestMove request: gameId=" + gameKey
                                                + ", fen=" + fenText
                                                + ", positionCommand=" + (posCmd.isEmpty() ? "-" : posCmd)
                                                + ", searchMode=" + mode
                                                + ", depth=" + depthLimit
                                                + ", movetimeMs=" + movetimeMs
                                                + ", totalTimeoutMs=" + totalTimeoutMs
                                                + ", rulePreset=" + rule
                                                + ", openingBookPath=" + (bookPath.isEmpty() ? "-" : bookPath)
                                                + ", hashMb=" + hashMb
                                                + ", threads=" + threads
                                                + ", multiPv=" + multiPv);
                                    } catch (Throwable ignore) {
                                    }
                                    // ucinewgame is skipped only for the same non-empty game when
                                    // the readiness probe succeeded; a changed option signature
                                    // alone does not force it. After ucinewgame, isready waits up
                                    // to 600 ms, and its outcome is not checked.
                                    if (sameGameId && !forceReapplyOptions) {
                                        try {
                                            Log.i(TAG, "bestMove sessionCache: skip ucinewgame");
                                            NewFloatingWindowService.appendTestLog("engine", "skip ucinewgame");
                                        } catch (Throwable ignore) {
                                        }
                                    } else {
                                        try {
                                            Log.i(TAG, "bestMove sessionCache: send ucinewgame");
                                            NewFloatingWindowService.appendTestLog("engine", "send ucinewgame");
                                        } catch (Throwable ignore) {
                                        }
                                        try {
                                            writeLineWithTrace(em, "ucinewgame", commands);
                                        } catch (Throwable ignore) {
                                        }
                                        try {
                                            writeLineWithTrace(em, "isready", commands);
                                            long readyUntilMs = Math.min(bestMoveDeadlineMs,
                                                    SystemClock.elapsedRealtime() + 600L);
                                            while (interruptGuard.isCurrent(interruptTicket)
                                                    && gate.isCurrent(operationGeneration)
                                                    && SystemClock.elapsedRealtime() < readyUntilMs) {
                                                int remainMs = (int) (readyUntilMs - SystemClock.elapsedRealtime());
                                                if (remainMs <= 0) break;
                                                String line = em.readLine(Math.min(120, remainMs));
                                                if (line == null) break;
                                                if (line.isEmpty()) continue;
                                                lines.add(line);
                                                if ("readyok".equalsIgnoreCase(line)) break;
                                            }
                                        } catch (Throwable ignore) {
                                        }
                                    }

                                    // The game id is stored before the search runs, so the next
                                    // request for the same game skips ucinewgame even if this one
                                    // fails later.
                                    em.setLastBestMoveGameId(gameKey);
                                    if (posCmd.isEmpty()) {
                                        // Example: fen X becomes "position fen X".
                                        posCmd = "position fen " + fenText;
                                    }
                                    writeLineWithTrace(em, posCmd, commands);
                                    if (useDepth) {
                                        // Depth is clamped to 1..64 and movetime to 50..30000 ms.
                                        // Movetime is clamped even in depth mode, where it only
                                        // sets drain and grace choices and the logged value.
                                        if (depthLimit < 1) depthLimit = 1;
                                        if (depthLimit > 64) depthLimit = 64;
                                    }
                                    if (movetimeMs < 50) movetimeMs = 50;
                                    if (movetimeMs > 30000) movetimeMs = 30000;
                                    if (SystemClock.elapsedRealtime() >= bestMoveDeadlineMs) {
                                        postError(result, "search_timeout", "Search expired before go", null);
                                        return;
                                    }
                                    final String goCmd = useDepth
                                            ? "go depth " + depthLimit
                                            : "go movetime " + movetimeMs;
                                    String commandSummary = posCmd + " || " + goCmd;
                                    // go is written through the guard's start. A false return is
                                    // answered search_cancelled, after the position command has
                                    // already been sent.
                                    if (!interruptGuard.start(interruptTicket,
                                            () -> writeLineWithTrace(em, goCmd, commands))) {
                                        postError(result, "search_cancelled", "Search cancelled before go", null);
                                        return;
                                    }
                                    try {
                                        Log.i(TAG, "bestMove command: " + commandSummary);
                                    } catch (Throwable ignore) {
                                    }

                                    // softStopAtMs is when stop is sent in movetime mode; depth
                                    // mode never soft-stops. In movetime mode reading ends at
                                    // movetime plus a grace (900 ms for movetimes up to 600, else
                                    // 520), never past the overall deadline; depth mode reads
                                    // until the overall deadline. Example: movetime 1000 from g
                                    // gives a soft stop at g+1000, a hard end at g+1520 and a 320
                                    // ms drain. Movetime 300 gives a hard end at g+1200 and a 420
                                    // ms drain.
                                    long goStartedMs = SystemClock.elapsedRealtime();
                                    long softStopAtMs = useDepth ? Long.MAX_VALUE : goStartedMs + movetimeMs;
                                    int drainMs = (useDepth || movetimeMs > 600) ? 320 : 420;
                                    int graceMs = useDepth ? 320 : (movetimeMs <= 600 ? 900 : 520);
                                    long hardDeadlineMs = useDepth
                                            ? bestMoveDeadlineMs
                                            : Math.min(goStartedMs + movetimeMs + graceMs, bestMoveDeadlineMs);
                                    String lastPvMove = null;
                                    String earlyMove = null;
                                    String bestMoveToken = null;
                                    String stopLimitBy = null;
                                    Integer lastDepthSeen = null;
                                    Integer lastTimeMsSeen = null;
                                    boolean stopSent = false;
                                    boolean earlyReturn = false;
                                    boolean sawBestmove = false;
                                    boolean outputClosed = false;

                                    // Reads output until bestmove, the hard deadline, closed
                                    // output or an early return, or until the ticket or the gate
                                    // generation goes stale.
                                    while (gate.isCurrent(operationGeneration)
                                            && SystemClock.elapsedRealtime() < hardDeadlineMs
                                            && interruptGuard.isCurrent(interruptTicket)) {
                                        long nowMs = SystemClock.elapsedRealtime();
                                        int remainMs = (int) (hardDeadlineMs - nowMs);
                                        if (remainMs <= 0) break;
                                        // When the movetime is up, stop is sent once. If a PV move
                                        // is already known, it is returned at once without waiting
                                        // for bestmove.
                                        if (!useDepth && !stopSent && nowMs >= softStopAtMs) {
                                            try {
                                                writeLineWithTrace(em, "stop", commands);
                                            } catch (Throwable ignore) {
                                            }
                                            stopLimitBy = "time";
                                            stopSent = true;
                                            if (lastPvMove != null && !lastPvMove.isEmpty()) {
                                                earlyMove = lastPvMove;
                                                earlyReturn = true;
                                                break;
                                            }
                                        }
                                        // Each read waits at most 200 ms, so the soft-stop check
                                        // above runs at least that often.
                                        String line = em.readLine(Math.min(200, remainMs));
                                        // In this loop and in the drain below, null is taken as
                                        // closed output, and the search then fails as
                                        // engine_process_exited.
                                        if (line == null) {
                                            outputClosed = true;
                                            break;
                                        }
                                        // Empty lines are skipped without being recorded.
                                        if (line.isEmpty()) continue;
                                        lines.add(line);
                                        // A line containing CRITICAL ERROR ends the search and is
                                        // sent back as the message of engine_position_rejected,
                                        // unless the search is no longer current.
                                        if (line.contains("CRITICAL ERROR")) {
                                            if (interruptGuard.isCurrent(interruptTicket)
                                                    && gate.isCurrent(operationGeneration)) {
                                                postError(result, "engine_position_rejected", line, null);
                                            } else {
                                                postError(result, "search_cancelled", "Search superseded", null);
                                            }
                                            return;
                                        }
                                        // The line's own PV move is taken first, so an early return
                                        // carries the move of the depth the line reports.
                                        if (line.startsWith("info") && line.contains(" pv ")) {
                                            String pvMove = firstPvMove(line);
                                            if (pvMove != null) lastPvMove = pvMove;
                                        }
                                        // The first depth token is parsed; a non-numeric value is
                                        // ignored. In depth mode, reaching depthLimit sends stop
                                        // and returns the last PV move early when one exists.
                                        if (line.startsWith("info") && line.contains(" depth ")) {
                                            boolean depthReached = false;
                                            try {
                                                String[] parts = line.trim().split("\\s+");
                                                for (int k = 0; k + 1 < parts.length; k++) {
                                                    if ("depth".equals(parts[k])) {
                                                        int seen = Integer.parseInt(parts[k + 1]);
                                                        lastDepthSeen = seen;
                                                        depthReached = useDepth && seen >= depthLimit;
                                                        break;
                                                    }
                                                }
                                            } catch (Throwable ignore) {
                                            }
                                            if (depthReached) {
                                                stopLimitBy = "depth";
                                                try {
                                                    writeLineWithTrace(em, "stop", commands);
                                                } catch (Throwable ignore) {
                                                }
                                                stopSent = true;
                                                if (lastPvMove != null && !lastPvMove.isEmpty()) {
                                                    earlyMove = lastPvMove;
                                                    earlyReturn = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // Records the engine-reported search time, which later
                                        // feeds searchTimeMs.
                                        if (line.startsWith("info") && line.contains(" time ")) {
                                            try {
                                                String[] parts = line.trim().split("\\s+");
                                                for (int k = 0; k + 1 < parts.length; k++) {
                                                    if ("time".equals(parts[k])) {
                                                        lastTimeMsSeen = Integer.parseInt(parts[k + 1]);
                                                        break;
                                                    }
                                                }
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                        // A bestmove line ends the loop. Its second token is kept
                                        // unvalidated, or null when the line has a single token.
                                        if (!line.startsWith("bestmove")) continue;
                                        String[] parts = line.trim().split("\\s+");
                                        bestMoveToken = parts.length >= 2 ? parts[1] : null;
                                        sawBestmove = true;
                                        break;
                                    }

                                    // No bestmove yet: stop the search and give the engine a short window to answer.
                                    if (bestMoveToken == null) {
                                        if (!stopSent) {
                                            try {
                                                writeLineWithTrace(em, "stop", commands);
                                            } catch (Throwable ignore) {
                                            }
                                        }
                                        // The drain waits at most drainMs and never past the hard
                                        // deadline. It still watches for CRITICAL ERROR and closed
                                        // output, and takes a bestmove token unless an early
                                        // return already fixed the answer.
                                        long drainUntilMs = Math.min(hardDeadlineMs,
                                                SystemClock.elapsedRealtime() + drainMs);
                                        while (gate.isCurrent(operationGeneration)
                                                && SystemClock.elapsedRealtime() < drainUntilMs) {
                                            int remainMs = (int) (drainUntilMs - SystemClock.elapsedRealtime());
                                            if (remainMs <= 0) break;
                                            String line = em.readLine(Math.min(120, remainMs));
                                            if (line == null) {
                                                outputClosed = true;
                                                break;
                                            }
                                            if (line.isEmpty()) continue;
                                            lines.add(line);
                                            if (line.contains("CRITICAL ERROR")) {
                                                if (interruptGuard.isCurrent(interruptTicket)
                                                        && gate.isCurrent(operationGeneration)) {
                                                    postError(result, "engine_position_rejected", line, null);
                                                } else {
                                                    postError(result, "search_cancelled", "Search superseded", null);
                                                }
                                                return;
                                            }
                                            if (line.startsWith("info") && line.contains(" pv ")) {
                                                String pvMove = firstPvMove(line);
                                                if (pvMove != null) lastPvMove = pvMove;
                                            }
                                            if (!line.startsWith("bestmove")) continue;
                                            sawBestmove = true;
                                            if (!earlyReturn) {
                                                String[] parts = line.trim().split("\\s+");
                                                if (parts.length >= 2) bestMoveToken = parts[1];
                                            }
                                            break;
                                        }
                                    }

                                    // After an early return, the PV move taken when stop was sent
                                    // is used over any bestmove seen in the drain; otherwise the
                                    // engine's bestmove token is used.
                                    String bestMove = (earlyReturn && bestMoveToken == null
                                            && earlyMove != null && !earlyMove.isEmpty())
                                            ? earlyMove
                                            : bestMoveToken;
                                    // Closed output takes precedence over any move already found.
                                    if (outputClosed) {
                                        if (interruptGuard.isCurrent(interruptTicket)
                                                && gate.isCurrent(operationGeneration)) {
                                            postError(result, "engine_process_exited",
                                                    "Engine output closed during search", null);
                                        } else {
                                            postError(result, "search_cancelled", "Search superseded", null);
                                        }
                                        return;
                                    }
                                    // Falls back to the last first-PV move when no bestmove token
                                    // arrived; bestMove stays null only when neither exists.
                                    if (bestMove == null && lastPvMove != null && !lastPvMove.isEmpty()) {
                                        bestMove = lastPvMove;
                                    }
                                    // When this code did not send stop, the limit is inferred:
                                    // depth if the reported depth reached the target, time if at
                                    // least movetime − 50 ms passed since go. Example: movetime
                                    // 1000 with bestmove after 970 ms gives time. Otherwise it
                                    // stays null.
                                    if (stopLimitBy == null) {
                                        if (useDepth && lastDepthSeen != null && lastDepthSeen >= depthLimit) {
                                            stopLimitBy = "depth";
                                        } else if (!useDepth
                                                && SystemClock.elapsedRealtime() - goStartedMs >= movetimeMs - 50) {
                                            stopLimitBy = "time";
                                        }
                                    }
                                    try {
                                        Log.i(TAG, "bestMove rawResult: bestMove=" + bestMove
                                                + ", earlyReturn=" + (earlyReturn ? 1 : 0)
                                                + ", sawBestmove=" + (sawBestmove ? 1 : 0)
                                                + ", lastPvFirstMove=" + lastPvMove
                                                + ", lastDepthSeen=" + lastDepthSeen
                                                + ", lastTimeMsSeen=" + lastTimeMsSeen
                                                + ", stopLimitBy=" + stopLimitBy
                                                + ", linesCount=" + lines.size()
                                                + ", linesHead=" + summarizeFirstLines(lines, 8)
                                                + ", linesTail=" + summarizeLastLines(lines, 6)
                                                + ", commandsHead=" + summarizeFirstLines(commands, 12)
                                                + ", commandsTail=" + summarizeLastLines(commands, 12));
                                    } catch (Throwable ignore) {
                                    }
                                    // In movetime mode, searchTimeMs is raised to at least
                                    // movetime when the search was stopped by time, and otherwise
                                    // to at least the measured time since go. Example: movetime
                                    // 1000, stopped by time, with the engine's last report at 940
                                    // gives 1000.
                                    if (!useDepth) {
                                        int searchedMs = (int) Math.max(0L,
                                                SystemClock.elapsedRealtime() - goStartedMs);
                                        int reportedMs = "time".equals(stopLimitBy) ? movetimeMs : searchedMs;
                                        lastTimeMsSeen = Math.max(lastTimeMsSeen == null ? 0 : lastTimeMsSeen,
                                                reportedMs);
                                    }
                                    // elapsedMs counts from when the call arrived, queueing
                                    // included; searchDepth, searchTimeMs, stopLimitBy and
                                    // bestMove may be null.
                                    HashMap<String, Object> payload = new HashMap<>();
                                    payload.put("bestMove", bestMove);
                                    payload.put("lines", lines);
                                    payload.put("elapsedMs", (int) (SystemClock.elapsedRealtime() - bestMoveStartedMs));
                                    payload.put("stopLimitBy", stopLimitBy);
                                    payload.put("searchDepth", lastDepthSeen);
                                    payload.put("searchTimeMs", lastTimeMsSeen);
                                    try {
                                        Log.i(TAG, "bestMove result: elapsedMs=" + payload.get("elapsedMs")
                                                + ", bestMove=" + bestMove
                                                + ", searchDepth=" + payload.get("searchDepth")
                                                + ", searchTimeMs=" + payload.get("searchTimeMs")
                                                + ", stopLimitBy=" + stopLimitBy
                                                + ", linesCount=" + lines.size());
                                    } catch (Throwable ignore) {
                                    }
                                    // A result finished after the overall deadline is refused with
                                    // search_timeout even when a move was found. A ticket that is
                                    // no longer current answers search_cancelled.
                                    if (interruptGuard.isCurrent(interruptTicket)) {
                                        if (SystemClock.elapsedRealtime() >= bestMoveDeadlineMs) {
                                            postError(result, "search_timeout", "Search result exceeded budget", null);
                                        } else {
                                            postSuccess(result, payload);
                                        }
                                    } else {
                                        postError(result, "search_cancelled", "Search cancelled", null);
                                    }
                                } catch (Throwable e) {
                                    // Failures from cancellation, or with a stale ticket or
                                    // generation, are reported as search_cancelled without error
                                    // logging; other failures are logged and replied as
                                    // engine_error.
                                    if (e instanceof CancellationException
                                            || !interruptGuard.isCurrent(interruptTicket)
                                            || !gate.isCurrent(operationGeneration)) {
                                        postError(result, "search_cancelled", "Search retired during execution", null);
                                        return;
                                    }
                                    try {
                                        Log.e(TAG, "bestMove error: " + e.getMessage(), e);
                                    } catch (Throwable ignore) {
                                    }
                                    postError(result, "engine_error", e.getMessage(), null);
                                }
                            } finally {
                                // Finishing the ticket in finally covers every return inside the
                                // try, the early ones included.
                                interruptGuard.finish(interruptTicket);
                            }
                        });
                    } catch (RuntimeException ex) {
                        // If queuing throws, the ticket is finished here and the exception is
                        // rethrown to onMethodCall's catch, which replies engine_error.
                        interruptGuard.finish(interruptTicket);
                        throw ex;
                    }
                    break;
                }
                default:
                    // Unknown method names get the standard not-implemented reply.
                    result.notImplemented();
            }
        } catch (Exception e) {
            // This reply is sent directly on the calling thread rather than through postError, so
            // it is not reported as a runtime issue.
            result.error("engine_error", e.getMessage(), null);
        }
    }

}

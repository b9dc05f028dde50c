/*
 * Measures, for each advice cycle, how long it takes from the first captured frame until the
 * advice is shown, and reports this through Android log lines and a compact overlay text. Frame
 * timings from onFrameSample and calc timings from onCalcResult first go into pending counters on
 * a single Session. They are then promoted or merged into the active totals, and onAdviceVisible
 * marks the cycle finalized. A new cycle starts when the game|board|side key changes, or when the
 * same key returns to searching long enough after being finalized. Every public method is
 * synchronized on the probe, which guards the session and the two outer string fields.
 */
package com.example.qnjisuanqi.debug;

import android.os.SystemClock;
import android.util.Log;

import com.example.qnjisuanqi.beans.CalcGameData;

import java.util.Locale;

/**
 * 轻量级耗时观察器（非侵入式）。
 * 聚合目标：一次完整 adviceKey 周期内的总耗时与分阶段耗时。
 */
public final class AdviceE2EProbe {
    private static final String TAG = "xq.native.trace";
    /**
     * Minimum time since the last finalize before a same-key return to advice_searching counts as
     * a new cycle instead of being dropped.
     */
    private static final long SAME_KEY_REENTER_MIN_DELAY_MS = 1200L;
    /**
     * Minimum number of pending frame samples needed for that same-key restart; with fewer, the
     * result is dropped.
     */
    private static final int SAME_KEY_REENTER_MIN_PENDING_FRAMES = 2;

    /**
     * Mutable state of the current cycle: the active totals describe the cycle being reported,
     * while the pending fields buffer samples that arrived since the last promote, merge or clear,
     * for the current or the next cycle to adopt.
     */
    private static final class Session {
        long startMs;
        long lastUpdateMs;

        long firstFrameSeq;
        long lastFrameSeq;
        int frameCount;
        int staleDroppedCount;

        int adviceRequestCount;
        int adviceReadyCount;
        int sameStableFenCount;
        boolean newScene;

        long acquireMsSum;
        long yoloMsSum;
        long calcMsSum;
        long displayMsSum;

        /**
         * -1 means no value yet; formatDuration renders it as "-".
         */
        long latestStableToDisplayMs = -1L;
        long latestEngineMs = -1L;

        /**
         * "-" marks an unknown value throughout, matching what safeTrim and compact produce for
         * null or blank input.
         */
        String gameId = "-";
        String stableFen = "-";
        String sideToMove = "-";
        String key = "-";

        String flowStep = "-";
        String flowStatus = "-";
        String transitionType = "-";
        String routePlan = "-";
        String sourceKind = "-";
        String fallbackReason = "-";
        String failureCode = "-";
        /**
         * Signature of the last route line written, used to skip identical route lines within one
         * cycle.
         */
        String lastRouteLogSignature = "";

        /**
         * Set by onAdviceVisible; while it is true, frames and calc results only feed the pending
         * counters or trigger a new cycle.
         */
        boolean finalized;
        long finalizedAtMs;

        /**
         * pendingStartMs and pendingFirstFrameSeq are taken from the first frame after a clear.
         */
        long pendingStartMs;
        long pendingFirstFrameSeq;
        int pendingFrameCount;
        long pendingAcquireMsSum;
        long pendingYoloMsSum;
        long pendingCalcMsSum;
        int pendingStaleDroppedCount;

        /**
         * Sets both timestamps to nowMs and restores every other field to its initial value,
         * pending counters included, so callers that adopt pending data copy it into locals first.
         */
        void reset(long nowMs) {
            startMs = nowMs;
            lastUpdateMs = nowMs;

            firstFrameSeq = 0;
            lastFrameSeq = 0;
            frameCount = 0;
            staleDroppedCount = 0;

            adviceRequestCount = 0;
            adviceReadyCount = 0;
            sameStableFenCount = 0;
            newScene = false;

            acquireMsSum = 0;
            yoloMsSum = 0;
            calcMsSum = 0;
            displayMsSum = 0;

            latestStableToDisplayMs = -1L;
            latestEngineMs = -1L;

            gameId = "-";
            stableFen = "-";
            sideToMove = "-";
            key = "-";

            flowStep = "-";
            flowStatus = "-";
            transitionType = "-";
            routePlan = "-";
            sourceKind = "-";
            fallbackReason = "-";
            failureCode = "-";
            lastRouteLogSignature = "";

            finalized = false;
            finalizedAtMs = 0L;

            pendingStartMs = 0L;
            pendingFirstFrameSeq = 0L;
            pendingFrameCount = 0;
            pendingAcquireMsSum = 0L;
            pendingYoloMsSum = 0L;
            pendingCalcMsSum = 0L;
            pendingStaleDroppedCount = 0;
        }
    }

    private final Session session = new Session();
    /**
     * Last non-dash board seen; it is kept outside Session so reset does not clear it, and it
     * drives newScene and sameStableFenCount across cycles.
     */
    private String lastStableFen = "";
    /**
     * Any value other than "-" replaces the computed key in onCalcResult.
     */
    private String forcedSessionKey = "-";

    public AdviceE2EProbe() {
        // elapsedRealtime is monotonic since boot, so durations are unaffected by wall-clock
        // changes.
        session.reset(SystemClock.elapsedRealtime());
    }

    /**
     * Splits a key on '|' into exactly three parts (game, board, side), padding missing parts with
     * "-" and ignoring extra ones; for example "7|F" gives [7, F, -]. The -1 limit keeps empty
     * parts, so "7||" gives [7, "", ""], with empty strings rather than dashes.
     */
    private static String[] splitKeyParts(String key) {
        if (key == null) {
            return new String[]{"-", "-", "-"};
        }
        String[] arr = key.split("\\|", -1);
        if (arr.length >= 3) {
            return new String[]{arr[0], arr[1], arr[2]};
        }
        return new String[]{
                arr.length > 0 ? arr[0] : "-",
                arr.length > 1 ? arr[1] : "-",
                arr.length > 2 ? arr[2] : "-"
        };
    }

    /**
     * Compares only the board and side parts; the game part is ignored.
     */
    private static boolean sameBoardAndSide(String keyA, String keyB) {
        String[] a = splitKeyParts(keyA);
        String[] b = splitKeyParts(keyB);
        return a[1].equals(b[1]) && a[2].equals(b[2]);
    }

    /**
     * "-" on either side acts as a wildcard.
     */
    private static boolean sameOrDash(String left, String right) {
        return left.equals(right) || "-".equals(left) || "-".equals(right);
    }

    /**
     * True when newKey only fills parts that were "-" in oldKey and contradicts none of them:
     * "-|F|w" to "12|F|w" is enriched, "11|F|w" to "12|F|w" is not, and equal keys never are.
     */
    private static boolean isKeyIdentityEnriched(String oldKey, String newKey) {
        if (oldKey == null || newKey == null || oldKey.equals(newKey)) return false;
        String[] oldParts = splitKeyParts(oldKey);
        String[] newParts = splitKeyParts(newKey);
        if (!sameOrDash(oldParts[0], newParts[0])) return false;
        if (!sameOrDash(oldParts[1], newParts[1])) return false;
        if (!sameOrDash(oldParts[2], newParts[2])) return false;

        boolean gameFilled = "-".equals(oldParts[0]) && !"-".equals(newParts[0]);
        boolean fenFilled = "-".equals(oldParts[1]) && !"-".equals(newParts[1]);
        boolean sideFilled = "-".equals(oldParts[2]) && !"-".equals(newParts[2]);
        return gameFilled || fenFilled || sideFilled;
    }

    /**
     * True when board and side match and the game part moves between "-" and a value in either
     * direction, e.g. "12|F|w" to "-|F|w"; two different real game ids give false.
     */
    private static boolean onlyGameIdChanged(String oldKey, String newKey) {
        if (oldKey == null || newKey == null) return false;
        if (!sameBoardAndSide(oldKey, newKey)) return false;
        String[] oldParts = splitKeyParts(oldKey);
        String[] newParts = splitKeyParts(newKey);
        if (oldParts[0].equals(newParts[0])) return false;
        return "-".equals(oldParts[0]) || "-".equals(newParts[0]);
    }

    /**
     * Stores a non-blank trace session id as the forced key. It also replaces the current session
     * key at once, without reset, but only when that key is blank or "-", or when the change is a
     * soft upgrade as tested above. Otherwise it takes effect on the next onCalcResult, where a
     * differing key starts a new cycle unless it counts as a soft upgrade.
     */
    public synchronized void updateForcedSessionKey(String traceSessionId) {
        String forced = traceSessionId == null ? "" : traceSessionId.trim();
        if (forced.isEmpty() || "-".equals(forced)) return;
        // Repeating the same id changes nothing and writes no log line.
        if (forced.equals(forcedSessionKey)) return;
        String prevForced = forcedSessionKey;
        forcedSessionKey = forced;
        if (session.key != null && !session.key.trim().isEmpty()
                && !"-".equals(session.key)
                && !isKeyIdentityEnriched(session.key, forced)
                && !onlyGameIdChanged(session.key, forced)) {
            return;
        }
        String oldKey = session.key;
        session.key = forced;
        Log.d(TAG, "key_soft_upgrade old="
                + compact(oldKey, 96)
                + " new="
                + compact(session.key, 96)
                + " reason=trace_session_id prevForced="
                + compact(prevForced, 24));
    }

    /**
     * Every frame is first counted into pending, even while finalized, so that a later cycle can
     * adopt frames captured before its first calc result; negative durations are clamped to zero.
     */
    public synchronized void onFrameSample(long frameSeq, long acquireMs, long yoloMs) {
        long nowMs = SystemClock.elapsedRealtime();
        if (session.pendingFrameCount == 0) {
            session.pendingStartMs = nowMs;
            session.pendingFirstFrameSeq = frameSeq;
        }
        session.pendingFrameCount++;
        session.pendingAcquireMsSum += Math.max(0L, acquireMs);
        session.pendingYoloMsSum += Math.max(0L, yoloMs);
        if (session.finalized) {
            return;
        }
        // The first frame of an open cycle that has no frames is promoted at once, which sets
        // startMs to that frame's time; later frames wait in pending until onCalcResult merges
        // them.
        if (session.frameCount == 0) {
            promotePendingIntoActive();
        }
        session.lastUpdateMs = nowMs;
        session.lastFrameSeq = frameSeq;
    }

    /**
     * Builds the cycle key, chooses between soft upgrade, same-key restart, dropping, or adopting
     * a new cycle, then moves pending totals into the active cycle and records the route fields
     * from data.
     */
    public synchronized void onCalcResult(long calcMs, boolean stale, CalcGameData data) {
        long nowMs = SystemClock.elapsedRealtime();
        // A stale result only adds its time and count to pending, and to the active stale count
        // while the cycle is open; it never changes the key or the flow state.
        if (stale) {
            session.pendingCalcMsSum += Math.max(0L, calcMs);
            session.pendingStaleDroppedCount++;
            if (!session.finalized) {
                session.staleDroppedCount++;
                session.lastUpdateMs = nowMs;
            }
            return;
        }
        // A non-stale result without data is ignored, and its time is not counted.
        if (data == null) {
            return;
        }

        String gameId = safeTrim(data.getGameLocalId() == null ? null : String.valueOf(data.getGameLocalId()), "-");
        // Only the board field of the FEN enters the key, so later FEN fields such as move
        // counters do not split a cycle.
        String stableFen = normalizeFenBoardOnly(data.getStableFen());
        String sideToMove = resolveSideToMove(data);
        String key = gameId + "|" + stableFen + "|" + sideToMove;
        // While a forced key is set, it replaces the computed key entirely, so gameId, board and
        // side no longer affect keyChanged.
        if (forcedSessionKey != null && !forcedSessionKey.trim().isEmpty() && !"-".equals(forcedSessionKey)) {
            key = forcedSessionKey;
        }
        String flowStep = safeTrim(data.getFlowStep(), "-");
        boolean ready = data.isAdviceReady();
        boolean keyChanged = !key.equals(session.key);
        // A soft upgrade swaps in the richer key without resetting the totals, and the result is
        // then handled as the same key.
        if (keyChanged && (onlyGameIdChanged(session.key, key) || isKeyIdentityEnriched(session.key, key))) {
            String oldKey = session.key;
            session.key = key;
            session.gameId = gameId;
            session.stableFen = stableFen;
            session.sideToMove = sideToMove;
            Log.d(TAG, "key_soft_upgrade old="
                    + compact(oldKey, 96)
                    + " new="
                    + compact(key, 96)
                    + " reason=identity_enriched");
            keyChanged = false;
        }

        // Long.MAX_VALUE when the cycle was never finalized; finalizedAtMs is only set by
        // onAdviceVisible.
        long sinceFinalizedMs = session.finalizedAtMs > 0L
                ? Math.max(0L, nowMs - session.finalizedAtMs)
                : Long.MAX_VALUE;
        boolean sameKeyReenterAfterReady = session.finalized
                && !keyChanged
                && !ready
                && "advice_searching".equals(flowStep);
        // 同 key、且上一轮已完成（通常是出 advice 后）再次回到 searching。
        boolean sameKeyReadyToSearchLoop = sameKeyReenterAfterReady
                && sinceFinalizedMs >= SAME_KEY_REENTER_MIN_DELAY_MS
                && session.pendingFrameCount >= SAME_KEY_REENTER_MIN_PENDING_FRAMES;
        // Example: finalized at 10000 ms, this result arrives at 11500 ms with 3 pending frames,
        // so sinceReady is 1500 ≥ 1200 and 3 ≥ 2. The pending frames then become the new cycle,
        // with this calc time added and startMs at the first pending frame.
        if (sameKeyReadyToSearchLoop) {
            long adoptStartMs = session.pendingStartMs > 0L ? session.pendingStartMs : nowMs;
            int adoptFrames = session.pendingFrameCount;
            long adoptAcquireMs = session.pendingAcquireMsSum;
            long adoptYoloMs = session.pendingYoloMsSum;
            long adoptCalcMs = session.pendingCalcMsSum + Math.max(0L, calcMs);
            int adoptStale = session.pendingStaleDroppedCount;
            long adoptFirstFrameSeq = session.pendingFirstFrameSeq;
            // reset clears pending, which is why the pending totals were copied into locals first.
            session.reset(nowMs);
            session.key = key;
            session.gameId = gameId;
            session.stableFen = stableFen;
            session.sideToMove = sideToMove;
            session.startMs = adoptStartMs;
            if (adoptFrames > 0) {
                session.frameCount = adoptFrames;
                session.acquireMsSum = adoptAcquireMs;
                session.yoloMsSum = adoptYoloMs;
                session.calcMsSum = adoptCalcMs;
                session.staleDroppedCount = adoptStale;
                session.firstFrameSeq = adoptFirstFrameSeq;
            }
            session.lastUpdateMs = nowMs;
            Log.d(TAG, "cycle_restart key="
                    + compact(session.key, 96)
                    + " reason=ready_to_searching_same_key sinceReady="
                    + sinceFinalizedMs
                    + "ms pendingFrames="
                    + adoptFrames);
        } else {
            // A same-key return to searching that misses either threshold is dropped without
            // counting its calc time.
            if (sameKeyReenterAfterReady) return;
            // Any other same-key result after finalize is dropped as well; only a different key
            // reopens the cycle.
            if (session.finalized && !keyChanged) return;
        }

        // This calc time reaches the active totals only through a branch below that takes in
        // pending frames.
        session.pendingCalcMsSum += Math.max(0L, calcMs);
        session.lastUpdateMs = nowMs;
        // A new key starts a fresh cycle that adopts every pending frame and time, so it starts at
        // the first pending frame rather than at this result.
        if (keyChanged) {
            long adoptStartMs = session.pendingStartMs;
            int adoptFrames = session.pendingFrameCount;
            long adoptAcquireMs = session.pendingAcquireMsSum;
            long adoptYoloMs = session.pendingYoloMsSum;
            long adoptCalcMs = session.pendingCalcMsSum;
            int adoptStale = session.pendingStaleDroppedCount;
            long adoptFirstFrameSeq = session.pendingFirstFrameSeq;
            session.reset(nowMs);
            session.key = key;
            session.gameId = gameId;
            session.stableFen = stableFen;
            session.sideToMove = sideToMove;
            if (adoptFrames > 0) {
                session.frameCount = adoptFrames;
                session.acquireMsSum = adoptAcquireMs;
                session.yoloMsSum = adoptYoloMs;
                session.calcMsSum = adoptCalcMs;
                session.staleDroppedCount = adoptStale;
                session.firstFrameSeq = adoptFirstFrameSeq;
                session.startMs = adoptStartMs > 0L ? adoptStartMs : nowMs;
            } else {
                session.startMs = nowMs;
            }
            session.lastUpdateMs = nowMs;
            Log.d(TAG, "adopt key="
                    + compact(session.key, 96)
                    + " frames="
                    + session.frameCount
                    + " acquire="
                    + formatDuration(session.acquireMsSum)
                    + " yolo="
                    + formatDuration(session.yoloMsSum)
                    + " calc="
                    + formatDuration(session.calcMsSum)
                    + " stale="
                    + session.staleDroppedCount);
        } else if (!session.finalized && session.frameCount == 0) {
            promotePendingIntoActive();
        } else if (!session.finalized) {
            mergePendingIntoActive();
        }
        // Counts every result that was not dropped, ready or not.
        session.adviceRequestCount++;
        // Compares against the previous board across cycles: a changed board sets newScene and
        // resets the repeat count to 0, while an identical one clears newScene and adds one. A "-"
        // board leaves both untouched.
        if (!"-".equals(stableFen)) {
            boolean samePosition = stableFen.equals(lastStableFen);
            session.newScene = !samePosition;
            session.sameStableFenCount = samePosition ? (session.sameStableFenCount + 1) : 0;
            lastStableFen = stableFen;
        }
        session.key = key;
        session.gameId = gameId;
        session.stableFen = stableFen;
        session.sideToMove = sideToMove;
        session.flowStep = safeTrim(data.getFlowStep(), "-");
        session.flowStatus = safeTrim(data.getFlowStatus(), "-");
        session.transitionType = safeTrim(data.getTransitionDebugType(), "-");
        session.routePlan = safeTrim(data.getAdviceRoutePlan(), "-");
        session.sourceKind = safeTrim(data.getAdviceSourceKind(), "-");
        session.fallbackReason = safeTrim(data.getAdviceFallbackReason(), "-");
        session.failureCode = safeTrim(data.getAdviceFailureCode(), "-");
        Integer searchTimeMs = data.getAdviceSearchTimeMs();
        // Missing or non-positive search times are stored as -1 and shown as "-".
        session.latestEngineMs = searchTimeMs != null && searchTimeMs > 0 ? searchTimeMs : -1L;
        // Only the searching, ready or failed steps, or any failure code, qualify for a route
        // line.
        boolean routeInteresting = "advice_searching".equals(session.flowStep)
                || "advice_ready".equals(session.flowStep)
                || "advice_failed".equals(session.flowStep)
                || !"-".equals(session.failureCode);
        if (routeInteresting) {
            // The signature uses the same truncated values as the log line, so a line is written
            // only when something visible in it changes.
            String sig = session.key
                    + "|" + session.flowStep
                    + "|" + session.flowStatus
                    + "|" + resolveSourceLabel()
                    + "|" + compact(session.routePlan, 24)
                    + "|" + compact(session.fallbackReason, 16)
                    + "|" + compact(session.failureCode, 12)
                    + "|" + formatDuration(session.latestEngineMs);
            if (!sig.equals(session.lastRouteLogSignature)) {
                session.lastRouteLogSignature = sig;
                Log.d(TAG, "route key="
                        + compact(session.key, 96)
                        + " step="
                        + session.flowStep
                        + " status="
                        + session.flowStatus
                        + " source="
                        + resolveSourceLabel()
                        + " route="
                        + compact(session.routePlan, 24)
                        + " fb="
                        + compact(session.fallbackReason, 16)
                        + " err="
                        + compact(session.failureCode, 12)
                        + " engine="
                        + formatDuration(session.latestEngineMs));
            }
        }
        // Empties the buffer so that later samples are counted from this point.
        if (!session.finalized) {
            clearPending();
        }
    }

    /**
     * Closes the cycle: counts the shown advice, adds the display time, sets finalized with its
     * time and logs the summary. It checks neither the key nor the finalized flag, so a repeated
     * call counts one more ready advice and moves finalizedAtMs forward, which also restarts the
     * 1200 ms wait for a same-key restart.
     */
    public synchronized void onAdviceVisible(CalcGameData data, long stableToDisplayMs, long displayMs) {
        long nowMs = SystemClock.elapsedRealtime();
        session.lastUpdateMs = nowMs;
        session.adviceReadyCount++;
        session.displayMsSum += Math.max(0L, displayMs);
        session.latestStableToDisplayMs = Math.max(0L, stableToDisplayMs);
        session.finalized = true;
        session.finalizedAtMs = nowMs;
        // Keeps the earlier engine time when data is null or has no positive search time.
        Integer searchTimeMs = data == null ? null : data.getAdviceSearchTimeMs();
        if (searchTimeMs != null && searchTimeMs > 0) {
            session.latestEngineMs = searchTimeMs;
        }
        Log.d(TAG, "done " + buildLogSummary());
    }

    /**
     * Builds the overlay with one metric per line. The total is lastUpdateMs minus startMs, and
     * acquire, recognition and calc are per-frame averages: for example, a 900 ms calc sum over 3
     * frames shows 300ms, and with no frames the averages show "-". Display is the summed display
     * time, not an average.
     */
    public synchronized String buildOverlayTextCompact() {
        long totalMs = Math.max(0L, session.lastUpdateMs - session.startMs);
        String engineSec = formatDuration(session.latestEngineMs);
        String d2aSec = formatDuration(session.latestStableToDisplayMs);
        String acquireAvg = formatDuration(avg(session.acquireMsSum, session.frameCount));
        String yoloAvg = formatDuration(avg(session.yoloMsSum, session.frameCount));
        String calcAvg = formatDuration(avg(session.calcMsSum, session.frameCount));
        return "局:" + shortGameId(session.gameId)
                + "\n总:" + formatDuration(totalMs)
                + "\n取:" + acquireAvg
                + "\n识:" + yoloAvg
                + "\n算:" + calcAvg
                + "\n引:" + engineSec
                + "\n显:" + formatDuration(session.displayMsSum)
                + "\n帧:" + session.frameCount + " s:" + session.staleDroppedCount
                + "\n路:" + compact(session.routePlan, 10)
                + "\n判:n" + (session.newScene ? 1 : 0) + " r" + session.sameStableFenCount
                + " q" + session.adviceRequestCount + " ok" + session.adviceReadyCount
                + "\n源:" + compact(resolveSourceLabel(), 8) + " fb:"
                + compact(session.fallbackReason, 8) + " err:"
                + compact(session.failureCode, 6)
                + "\nstb:" + d2aSec;
    }

    /**
     * A mention of cloud in the route or the source wins, then book, then engine; anything else
     * shows the first four characters of sourceKind, or "-" when it is empty.
     */
    private String resolveSourceLabel() {
        String route = session.routePlan == null ? "" : session.routePlan.toLowerCase(Locale.ROOT);
        String src = session.sourceKind == null ? "" : session.sourceKind.toLowerCase(Locale.ROOT);
        if (route.contains("cloud") || src.contains("cloud")) {
            return "云";
        }
        if (src.contains("book")) {
            return "书";
        }
        if (src.contains("engine")) {
            return "本";
        }
        return src.isEmpty() ? "-" : compact(session.sourceKind, 4);
    }

    /**
     * Formats by range: below 0 gives "-", 950 gives 950ms, 1234 gives 1.23s, 12345 gives 12.3s,
     * and 90000 gives 1.5m. Locale.US keeps a dot as the decimal separator.
     */
    private static String formatDuration(long ms) {
        if (ms < 0) return "-";
        if (ms < 1000) return ms + "ms";
        if (ms < 10_000L) return String.format(Locale.US, "%.2fs", ms / 1000.0);
        if (ms < 60_000L) return String.format(Locale.US, "%.1fs", ms / 1000.0);
        return String.format(Locale.US, "%.1fm", ms / 60000.0);
    }

    /**
     * Unlike the overlay, the summary prints raw sums rather than per-frame averages, and an
     * engine time that is not positive prints as "-".
     */
    private String buildLogSummary() {
        long totalMs = Math.max(0L, session.lastUpdateMs - session.startMs);
        return String.format(
                Locale.US,
                "key=%s frames=%d stale=%d total=%dms acquire=%dms yolo=%dms calc=%dms engine=%s display=%dms stableToDisplay=%s new=%d repeat=%d req=%d ready=%d flow=%s/%s transition=%s source=%s fallback=%s fail=%s",
                compact(session.key, 96),
                session.frameCount,
                session.staleDroppedCount,
                totalMs,
                session.acquireMsSum,
                session.yoloMsSum,
                session.calcMsSum,
                session.latestEngineMs > 0 ? session.latestEngineMs + "ms" : "-",
                session.displayMsSum,
                session.latestStableToDisplayMs >= 0 ? session.latestStableToDisplayMs + "ms" : "-",
                session.newScene ? 1 : 0,
                session.sameStableFenCount,
                session.adviceRequestCount,
                session.adviceReadyCount,
                session.flowStep,
                session.flowStatus,
                session.transitionType,
                session.sourceKind,
                session.fallbackReason,
                session.failureCode
        );
    }

    /**
     * Keeps only the last six characters, e.g. 1234567890 becomes 567890.
     */
    private static String shortGameId(String gameId) {
        if (gameId == null || gameId.trim().isEmpty() || "-".equals(gameId)) return "-";
        return gameId.length() > 6 ? gameId.substring(gameId.length() - 6) : gameId;
    }

    /**
     * Trims and cuts to maxLen characters, mapping null or blank to "-".
     */
    private static String compact(String s, int maxLen) {
        if (s == null) return "-";
        String t = s.trim();
        if (t.isEmpty()) return "-";
        return t.length() > maxLen ? t.substring(0, maxLen) : t;
    }

    private static String safeTrim(String s, String fallback) {
        if (s == null) return fallback;
        String t = s.trim();
        return t.isEmpty() ? fallback : t;
    }

    /**
     * Rounded mean, or -1 when there are no samples so that the caller prints "-"; e.g. 1000 over
     * 3 gives 333.
     */
    private static long avg(long sum, int count) {
        if (count <= 0) return -1L;
        return Math.max(0L, Math.round((sum * 1.0) / count));
    }

    /**
     * Keeps the first whitespace-separated field, or returns "-" when the FEN is missing or blank.
     */
    private static String normalizeFenBoardOnly(String fen) {
        String raw = safeTrim(fen, "-");
        if ("-".equals(raw)) return raw;
        String[] parts = raw.split("\\s+");
        return parts.length > 0 ? parts[0].trim() : raw;
    }

    /**
     * Prefers an explicit w or b side. Otherwise it takes the second FEN field, lower-cased, if
     * that is w or b, and else returns the trimmed side as given, or "-".
     */
    private static String resolveSideToMove(CalcGameData data) {
        String side = safeTrim(data.getSideToMove(), "-");
        if ("w".equals(side) || "b".equals(side)) return side;
        String fen = safeTrim(data.getStableFen(), "-");
        if ("-".equals(fen)) return side;
        String[] parts = fen.split("\\s+");
        if (parts.length >= 2) {
            String fenSide = parts[1].trim().toLowerCase(Locale.ROOT);
            if ("w".equals(fenSide) || "b".equals(fenSide)) return fenSide;
        }
        return side;
    }

    /**
     * Replaces the active totals with the pending ones and clears pending; with no pending frames
     * it only resets startMs to now and keeps the totals. The active stale count is overwritten
     * here, not added to.
     */
    private void promotePendingIntoActive() {
        long nowMs = SystemClock.elapsedRealtime();
        if (session.pendingFrameCount <= 0) {
            session.startMs = nowMs;
            return;
        }
        session.startMs = session.pendingStartMs > 0L ? session.pendingStartMs : nowMs;
        session.firstFrameSeq = session.pendingFirstFrameSeq;
        session.frameCount = session.pendingFrameCount;
        session.acquireMsSum = session.pendingAcquireMsSum;
        session.yoloMsSum = session.pendingYoloMsSum;
        session.calcMsSum = session.pendingCalcMsSum;
        session.staleDroppedCount = session.pendingStaleDroppedCount;
        session.lastUpdateMs = nowMs;
        clearPending();
    }

    /**
     * Adds pending frames and times to an open cycle that already has frames, falling back to
     * promote when it has none; with no pending frames nothing changes, pending calc time
     * included.
     */
    private void mergePendingIntoActive() {
        if (session.pendingFrameCount <= 0) {
            return;
        }
        if (session.frameCount <= 0) {
            promotePendingIntoActive();
            return;
        }
        session.frameCount += session.pendingFrameCount;
        session.acquireMsSum += session.pendingAcquireMsSum;
        session.yoloMsSum += session.pendingYoloMsSum;
        session.calcMsSum += session.pendingCalcMsSum;
        // Stale results of an open cycle were already added to the active count when they came.
        clearPending();
    }

    /**
     * Zeroes only the pending counters; the active totals and the key stay as they are.
     */
    private void clearPending() {
        session.pendingStartMs = 0L;
        session.pendingFirstFrameSeq = 0L;
        session.pendingFrameCount = 0;
        session.pendingAcquireMsSum = 0L;
        session.pendingYoloMsSum = 0L;
        session.pendingCalcMsSum = 0L;
        session.pendingStaleDroppedCount = 0;
    }
}

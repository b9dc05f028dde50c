/*
 * Process-wide singleton that owns the application context, an EngineManager, a single-thread
 * executor and a SearchInterruptGuard. shutdown retires the manager's operation gate and clears
 * the singleton, so the next get builds a fresh runtime. Warmup runs a uci then isready handshake
 * on the executor under one deadline. On success it records the engine identity, so repeat calls
 * return early while that engine is current. Cached health responses are served only for the same
 * engine identity and work directory.
 */
package com.example.qnjisuanqi.engine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EngineRuntime {
    private static final String TAG = "EngineRuntime";
    /**
     * Volatile so the lock-free fast path in get sees a fully constructed instance.
     */
    private static volatile EngineRuntime sInstance;

    private final Context appContext;
    private final EngineManager manager;
    private final ExecutorService executor;
    /**
     * Makes the body of shutdown run at most once, even under concurrent calls.
     */
    private final AtomicBoolean shutdownStarted = new AtomicBoolean();
    private final SearchInterruptGuard searchInterruptGuard = new SearchInterruptGuard();
    private volatile HealthSnapshot lastHealthOk;
    /**
     * Identity of the engine that last passed the full handshake; scheduleWarmup skips work while
     * the manager still reports it as current.
     */
    private volatile Object warmupEngineIdentity;
    /**
     * Set under the instance lock but cleared on the executor thread; volatile makes that reset
     * visible to the next scheduleWarmup.
     */
    private volatile boolean warmupRunning = false;

    private EngineRuntime(Context context) {
        this.appContext = context;
        this.manager = new EngineManager(context);
        this.executor = Executors.newSingleThreadExecutor();
    }

    public SearchInterruptGuard searchInterruptGuard() { return searchInterruptGuard; }

    private boolean isWarmupCurrent() {
        return manager.isCurrentEngineIdentity(warmupEngineIdentity);
    }

    private static final class HealthSnapshot {
        final long capturedNanos = System.nanoTime();
        final Object engineIdentity;
        final String workDir;
        final HashMap<String, Object> map;

        HealthSnapshot(Object engineIdentity, String workDir, HashMap<String, Object> map) {
            this.engineIdentity = engineIdentity;
            this.workDir = workDir;
            this.map = new HashMap<>(map);
        }
    }

    public static EngineRuntime get(Context context) {
        EngineRuntime instance = sInstance;
        if (instance != null) return instance;
        synchronized (EngineRuntime.class) {
            if (sInstance == null) {
                Context app = context != null ? context.getApplicationContext() : null;
                if (app == null) {
                    throw new IllegalStateException("EngineRuntime requires application context");
                }
                sInstance = new EngineRuntime(app);
            }
            return sInstance;
        }
    }

    public static EngineRuntime peek() { return sInstance; }

    public static void shutdownIfAny() {
        EngineRuntime instance = sInstance;
        if (instance == null) return;
        try {
            instance.shutdown();
        } catch (Throwable ignore) {}
    }

    public EngineManager manager() { return manager; }
    public ExecutorService executor() { return executor; }

    /**
     * Returns a copy only if the work directory matches, the snapshot's engine is still current
     * and its age fits. For example, maxAgeMs 5000 rejects a snapshot 6200 ms old, and a maxAgeMs
     * of 0 or less skips the age check.
     */
    public HashMap<String, Object> getCachedHealthOkIfFresh(long maxAgeMs, String expectedWorkDir) {
        HealthSnapshot snapshot = lastHealthOk;
        if (snapshot == null || !Objects.equals(snapshot.workDir, expectedWorkDir)) {
            return null;
        }
        if (!manager.isCurrentEngineIdentity(snapshot.engineIdentity)) return null;
        // Integer division truncates, so 5000.9 ms counts as 5000 and still passes a 5000 ms
        // limit.
        long ageMs = (System.nanoTime() - snapshot.capturedNanos) / 1_000_000L;
        if (maxAgeMs > 0 && ageMs > maxAgeMs) return null;
        return new HashMap<>(snapshot.map);
    }

    public void updateCachedHealthOk(HashMap<String, Object> resp, Object engineIdentity, String workDir) {
        // Only responses whose success entry is Boolean.TRUE are cached; any other response keeps
        // the previous snapshot.
        if (resp != null && Boolean.TRUE.equals(resp.get("success"))) {
            if (!manager.isCurrentEngineIdentity(engineIdentity)) {
                return;
            }
            lastHealthOk = new HealthSnapshot(engineIdentity, workDir, resp);
        }
    }

    public String defaultWorkDir() {
        try {
            return new File(appContext.getFilesDir(), "engine").getAbsolutePath();
        } catch (Throwable t) {
            return appContext.getFilesDir().getAbsolutePath();
        }
    }

    public void scheduleWarmup() {
        // Read before queuing, so a beginStop or retire that happens before the task starts makes
        // the task return at once.
        final long warmupGeneration = manager.operationGate().generation();
        if (isWarmupCurrent()) return;
        final String workDir = defaultWorkDir();
        synchronized (this) {
            // Rechecked under the lock; warmupRunning keeps a second handshake from being queued
            // while one is pending or running.
            if (isWarmupCurrent()) return;
            if (warmupRunning) return;
            warmupRunning = true;
        }
        // The whole uci/isready handshake must finish within 12 seconds.
        long deadlineNs = System.nanoTime() + 12_000_000_000L;
        final boolean[] uciOk = new boolean[] { false };
        final boolean[] readyOk = new boolean[] { false };
        final boolean[] ok = new boolean[] { false };
        try {
            executor.execute(() -> {
                try {
                    if (!manager.operationGate().isCurrent(warmupGeneration)) return;
                    if (System.nanoTime() >= deadlineNs) return;
                    Object warmupIdentity = manager.captureEngineIdentity();
                    // Skips the handshake if an external engine has a search in progress, so uci
                    // commands are not written into it.
                    if (warmupIdentity instanceof ExternalEngine
                            && ((ExternalEngine) warmupIdentity).hasPendingSearch()) {
                        return;
                    }
                    manager.ensureInternalEngine(workDir, err -> {
                        try { Log.e(TAG, "engine error: " + err); } catch (Throwable ignored) {}
                    });
                    // Captured again after ensureInternalEngine, so the checks below and the final
                    // identity comparison use the engine present now.
                    warmupIdentity = manager.captureEngineIdentity();
                    if (warmupIdentity instanceof ExternalEngine
                            && ((ExternalEngine) warmupIdentity).hasPendingSearch()) {
                        return;
                    }
                    if (System.nanoTime() >= deadlineNs) return;
                    try {
                        manager.writeLine("uci");
                        while (System.nanoTime() < deadlineNs && !uciOk[0]) {
                            // Each read is capped at 200 ms so the deadline is rechecked often;
                            // with 350 ms left, the reads are given 200 and then 150 ms.
                            int remainMs = (int) Math.max(0, (deadlineNs - System.nanoTime()) / 1_000_000L);
                            if (remainMs <= 0) break;
                            String line = manager.readLine(Math.min(200, remainMs));
                            if (line == null) break;
                            if ("uciok".equalsIgnoreCase(line)) uciOk[0] = true;
                        }
                    } catch (Throwable ignored) {}

                    if (System.nanoTime() >= deadlineNs) return;

                    try {
                        manager.writeLine("isready");
                        while (System.nanoTime() < deadlineNs && !readyOk[0]) {
                            int remainMs = (int) Math.max(0, (deadlineNs - System.nanoTime()) / 1_000_000L);
                            if (remainMs <= 0) break;
                            String line = manager.readLine(Math.min(200, remainMs));
                            if (line == null) break;
                            if ("readyok".equalsIgnoreCase(line)) readyOk[0] = true;
                        }
                    } catch (Throwable ignored) {}

                    // Success also requires the same engine to still be current, so a handshake on
                    // a replaced engine is not recorded.
                    ok[0] = uciOk[0] && readyOk[0]
                            && System.nanoTime() < deadlineNs
                            && manager.isCurrentEngineIdentity(warmupIdentity);
                    if (ok[0]) {
                        warmupEngineIdentity = warmupIdentity;
                    }
                } catch (Throwable t) {
                    try { Log.w(TAG, "warmup failed: " + t.getMessage()); } catch (Throwable ignored) {}
                } finally {
                    try { Log.i(TAG, "warmup done: uciok=" + uciOk[0] + ", readyok=" + readyOk[0] + ", ok=" + ok[0] + ", workDir=" + workDir); } catch (Throwable ignored) {}
                    // Runs on every exit path, including the early returns, so later warmups are
                    // not blocked.
                    warmupRunning = false;
                }
            });
        } catch (RuntimeException e) {
            // execute can throw, e.g. RejectedExecutionException after the executor is shut down;
            // the flag is reset before rethrowing so it does not stay set.
            warmupRunning = false;
            throw e;
        }
    }

    public void shutdown() {
        if (!shutdownStarted.compareAndSet(false, true)) return;
        // Retired first, so tasks already queued on the executor see a gate that is no longer
        // current and return.
        manager.operationGate().retire();
        synchronized (EngineRuntime.class) {
            // Clears only if this is still the registered instance, so the next get builds a new
            // runtime.
            if (sInstance == this) {
                sInstance = null;
            }
        }
        executor.shutdown();
        try {
            manager.shutdownEngine();
        } catch (Throwable ignored) {}
        searchInterruptGuard.cancelAll();
        lastHealthOk = null;
        warmupEngineIdentity = null;
    }
}

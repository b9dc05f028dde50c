/*
 * Tracks a generation counter and a stopping flag, so work tagged with one generation can tell
 * when a stop or retirement has made it stale.
 */
package com.example.qnjisuanqi.engine;

public final class EngineOperationGate {
    private long generation;
    private boolean stopping;
    private boolean retired;

    public synchronized long generation() { return generation; }
    public synchronized boolean isStopping() { return stopping; }
    public synchronized boolean isCurrent(long value) { return !stopping && generation == value; }

    /**
     * Returns -1 if a stop is already running; otherwise returns the new generation, e.g. 3
     * becomes 4, and finishStop(4) later clears stopping.
     */
    public synchronized long beginStop() {
        if (stopping) return -1L;
        stopping = true;
        generation++;
        return generation;
    }

    public synchronized void finishStop(long value) {
        if (!retired && stopping && generation == value) stopping = false;
    }

    public synchronized void retire() {
        if (retired) return;
        retired = true;
        stopping = true;
        generation++;
    }
}

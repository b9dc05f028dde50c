/*
 * Bounds the time engine writes may take on one thread. until stores a deadline in a ThreadLocal
 * and returns a handle meant for try-with-resources. The write path asks remainingNanos how long
 * it may wait. close puts back the outer deadline, so budgets can nest.
 */
package com.example.qnjisuanqi.engine;

/**
 * Per-thread deadline for engine writes. While a budget is open on a thread, every write that
 * thread makes gets at most the time left until the deadline.
 */
final class EngineWriteBudget implements AutoCloseable {
    /**
     * An absolute System.nanoTime deadline per thread; with no value, remainingNanos returns the
     * requested time unchanged.
     */
    private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<>();

    /** The deadline that was in force when this budget opened; close restores it. */
    private final Long previous;

    private EngineWriteBudget(Long previous) {
        this.previous = previous;
    }

    /** Opens a budget ending at deadlineNanos (System.nanoTime) on the calling thread. */
    static EngineWriteBudget until(long deadlineNanos) {
        // The outer deadline, if any, is saved before the new one replaces it, so an inner budget
        // may also end later than the outer one.
        EngineWriteBudget budget = new EngineWriteBudget(DEADLINE.get());
        DEADLINE.set(deadlineNanos);
        return budget;
    }

    /**
     * The requested time, cut to what is left of the calling thread's budget. It is never below
     * zero, so a passed deadline gives 0.
     */
    static long remainingNanos(long requested) {
        Long deadline = DEADLINE.get();
        if (deadline == null) return requested;
        // For example, a request of 20 ms with 5 ms left gives 5 ms. With the deadline 3 ms past,
        // min gives -3 ms and max turns that into 0.
        return Math.max(0L, Math.min(requested, deadline - System.nanoTime()));
    }

    @Override
    public void close() {
        // This must run on the thread that opened the budget, because the ThreadLocal is per
        // thread. The outermost close removes the entry rather than storing null.
        if (previous == null) {
            DEADLINE.remove();
        } else {
            DEADLINE.set(previous);
        }
    }
}

/*
 * Writes command bytes to an engine process's standard input on one daemon thread while the caller
 * waits against a deadline. Writes go through a single-thread executor, so they run one at a time
 * in submission order. Any timeout, interrupt or write failure closes the writer for good. Closing
 * cancels pending futures and shuts the worker down, and every later write throws IOException.
 */
package com.example.qnjisuanqi.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class EngineCommandWriter {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "engine-input");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Future<?>> pending = new HashSet<>();
    private boolean closed;

    void write(Process process, byte[] command, long timeoutMillis) throws IOException {
        // Negative timeouts count as zero before EngineWriteBudget.remainingNanos is applied; this
        // one deadline is used by both the enqueue check and the wait below.
        long deadline = System.nanoTime()
                + EngineWriteBudget.remainingNanos(TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis)));
        Future<?> future;
        synchronized (this) {
            if (closed) {
                throw new IOException("Engine input is closed");
            }
            if (System.nanoTime() >= deadline) {
                // close can be called here because Java monitors are reentrant and this thread
                // already holds the lock.
                close();
                throw new IOException("Engine command write timed out before enqueue");
            }
            future = worker.submit(() -> {
                OutputStream output = process.getOutputStream();
                output.write(command);
                output.flush();
                return null;
            });
            // Tracked so close can cancel a write that is still blocked on the process stream.
            pending.add(future);
        }
        try {
            future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (TimeoutException ex) {
            close();
            throw new IOException("Engine command write timed out", ex);
        } catch (InterruptedException ex) {
            close();
            Thread.currentThread().interrupt();
            throw new IOException("Engine command write interrupted", ex);
        } catch (ExecutionException | CancellationException ex) {
            close();
            throw new IOException("Engine command write failed", ex);
        } finally {
            synchronized (this) {
                // Removed on every outcome, so the set holds only writes that a caller is still
                // waiting on.
                pending.remove(future);
            }
        }
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        for (Future<?> future : pending) future.cancel(true);
        worker.shutdownNow();
    }
}

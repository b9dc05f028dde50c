package com.norbeza.runtime;

/** Marks older requests as stale once a newer one starts. */
public final class RequestGeneration {
  private volatile long generation;

  /** Starts a new generation and returns it. */
  public synchronized long advance() {
    // synchronized makes the increment atomic; volatile lets current and isCurrent read without
    // the lock.
    return generation += 1;
  }

  /** Returns the latest generation. */
  public long current() {
    return generation;
  }

  /** True if no newer generation has started since the given one. */
  public boolean isCurrent(long value) {
    return value == generation;
  }
}

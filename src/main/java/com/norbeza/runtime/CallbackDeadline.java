package com.norbeza.runtime;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/** Bounds a callback with a deadline while allowing exactly one producer to win. */
public final class CallbackDeadline {
  private final Handler handler;
  private final AtomicBoolean finished = new AtomicBoolean();
  private final Runnable timeout;

  /**
   * The timeout is posted here, so the deadline counts from construction.
   */
  public CallbackDeadline(Handler handler, long delayMillis, Runnable onTimeout) {
    this.handler = handler;
    this.timeout =
        () -> {
          // Only the first of the timeout or complete() gets to finish; a late producer is ignored.
          if (finished.compareAndSet(false, true)) {
            onTimeout.run();
          }
        };
    handler.postDelayed(timeout, delayMillis);
  }

  /** Returns true only for the producer allowed to publish the terminal callback. */
  public boolean complete() {
    if (!finished.compareAndSet(false, true)) return false;
    // The flag alone already blocks onTimeout; removal only drops the pending post.
    handler.removeCallbacks(timeout);
    return true;
  }
}

/*
 * Runs events only while the active supplier reports true, checking it when an event is submitted
 * and again when a posted event finally runs.
 */
package com.norbeza.runtime;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Delivers events only while their owner remains active. */
public final class MainThreadDispatcher {
  private final Handler handler;
  private final BooleanSupplier active;

  public MainThreadDispatcher(Handler handler, BooleanSupplier active) {
    this.handler = handler;
    this.active = active;
  }

  public void dispatch(Runnable event) {
    if (event == null || !active.getAsBoolean()) return;
    // Events submitted from the main thread run immediately, bypassing the handler queue and the
    // second active check.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      event.run();
    } else {
      handler.post(guard(event));
    }
  }

  public void postDelayed(Runnable event, long delayMillis) {
    if (event == null || !active.getAsBoolean()) return;
    // Negative delays are clamped to zero.
    handler.postDelayed(guard(event), Math.max(0L, delayMillis));
  }

  private Runnable guard(Runnable event) {
    return () -> {
      if (active.getAsBoolean()) event.run();
    };
  }
}

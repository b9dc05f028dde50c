/*
 * Lets a test act as Dart. call sends a method call to a native handler on a BinaryMessenger, with
 * itself as the Result. await then keeps pumping the main looper and SystemClock until an answer
 * sets done. The fields hold whichever answer came, and outcome sums them up as one string.
 */
package com.example.qnjisuanqi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Plays Dart: calls a native channel handler and waits for its Result, idling the main looper. */
public final class DartCall implements MethodChannel.Result {
    /**
     * All four fields are volatile, so an answer set on another thread is seen by the waiting
     * loop.
     */
    public volatile boolean done;
    public volatile Object value;
    public volatile String errorCode;
    public volatile boolean notImplemented;

    public static DartCall call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        DartCall result = new DartCall();
        messenger.callNative(channel, method, arguments, result);
        // One idle delivers the call on the main looper, along with any answer given right away.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Waits up to timeoutMs of real time until an answer comes (see {@link #pumpUntil}). */
    public DartCall await(long timeoutMs) {
        // Returns this even on timeout, so callers check done or outcome.
        pumpUntil(() -> done, timeoutMs);
        return this;
    }

    /**
     * Idles the main looper and moves SystemClock along with real time (it stands still in PAUSED
     * mode; the engine's loops key on it) until done holds or timeoutMs have passed; tells whether
     * it holds.
     */
    public static boolean pumpUntil(BooleanSupplier done, long timeoutMs) {
        long start = System.currentTimeMillis();
        long advanced = 0;
        // advanced is how far SystemClock has moved so far, and the loop stops once it reaches
        // timeoutMs.
        while (!done.getAsBoolean() && advanced < timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked again after idling, so a condition that is already met does not cost another
            // 10 ms sleep.
            if (done.getAsBoolean()) break;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
            long real = System.currentTimeMillis() - start;
            // Only the gap since the last step is added. For example, real times of 12 ms and then
            // 23 ms advance the clock by 12 and then 11, so SystemClock keeps pace with the real
            // time passed.
            ShadowSystemClock.advanceBy(Duration.ofMillis(real - advanced));
            advanced = real;
        }
        return done.getAsBoolean();
    }

    /** "success", the error code, "notImplemented", or null while no answer has come. */
    public String outcome() {
        if (!done) return null;
        // An error wins over notImplemented; the error message and details are not kept.
        return errorCode != null ? errorCode : notImplemented ? "notImplemented" : "success";
    }

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        done = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        done = true;
    }
}

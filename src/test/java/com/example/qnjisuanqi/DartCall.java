package com.example.qnjisuanqi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Plays Dart: calls a native channel handler and waits for its Result, idling the main looper. */
public final class DartCall implements MethodChannel.Result {
    public volatile boolean done;
    public volatile Object value;
    public volatile String errorCode;
    public volatile boolean notImplemented;

    public static DartCall call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        DartCall result = new DartCall();
        messenger.callNative(channel, method, arguments, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Waits up to timeoutMs of real time until an answer comes, idling the main looper and moving
     * SystemClock along with real time (it stands still in PAUSED mode; the engine's loops key on it).
     */
    public DartCall await(long timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        long advanced = 0;
        while (!done && advanced < timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            long real = System.currentTimeMillis() - start;
            ShadowSystemClock.advanceBy(Duration.ofMillis(real - advanced));
            advanced = real;
        }
        return this;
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

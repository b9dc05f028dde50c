package com.example.qnjisuanqi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

    /** Waits up to timeoutMs of real time, idling the main looper, until an answer comes. */
    public DartCall await(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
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

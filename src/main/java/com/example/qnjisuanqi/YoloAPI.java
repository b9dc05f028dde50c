/*
 * Wraps one native detection session whose handle is created when the object is constructed.
 * Callers run Init, then Detect for each bitmap, and finally close. Each call reads the handle
 * once, works on that value, and treats a handle that changed meanwhile as a failure.
 */
package com.example.qnjisuanqi;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongPredicate;

/**
 * A session id of 0 means closed. The calls and close() share this object's lock, so close() waits
 * for a running call before it frees the native session.
 */
public class YoloAPI implements AutoCloseable {
    static {
        System.loadLibrary("yolov8ncnn");
    }
    public class Obj {
        public int label;
        public String labelName;
        public float x;
        public float y;
        public float w;
        public float h;
        public float prob;
    }

    private final AtomicLong session = new AtomicLong(createSession());

    public long sessionId() {
        return session.get();
    }

    /**
     * Returns false when the session is closed, when the operation fails, or when the handle
     * changed during it. The operation runs while this lock is held.
     */
    public synchronized boolean withSession(LongPredicate operation) {
        long current = session.get();
        return current != 0L && operation.test(current) && session.get() == current;
    }

    public synchronized boolean Init() {
        long current = session.get();
        if (current == 0L || !initSession(current) || session.get() != current) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized void close() {
        long current = session.getAndSet(0L);
        if (current != 0L) {
            closeSession(current);
        }
    }

    /**
     * Null means the session is closed or was replaced during detection, so callers must handle
     * it.
     */
    public synchronized Obj[] Detect(Bitmap bitmap, boolean use_gpu) {
        long current = session.get();
        if (current == 0L) {
            return null;
        }
        Obj[] result = detectSession(bitmap, use_gpu, current);
        return session.get() == current ? result : null;
    }

    private static native long createSession();

    private static native void closeSession(long session);

    private native boolean initSession(long session);

    private native Obj[] detectSession(Bitmap bitmap, boolean use_gpu, long session);
}

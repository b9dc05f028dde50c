/*
 * Static entry points that start warmup on the shared EngineRuntime and shut it down, catching
 * every Throwable so callers never see an exception.
 */
package com.example.qnjisuanqi.engine;

import android.content.Context;
import android.util.Log;

public class EngineBootstrap {
    private static final String TAG = "EngineBootstrap";

    public static synchronized void initialize(Context context) {
        try {
            EngineRuntime.get(context).scheduleWarmup();
        } catch (Throwable t) {
            try { Log.e(TAG, "EngineBootstrap: scheduleWarmup failed: " + t.getMessage()); } catch (Throwable ignore) {}
        }
    }

    public static synchronized void shutdown() {
        // Does nothing when no runtime exists yet.
        try { EngineRuntime.shutdownIfAny(); } catch (Throwable ignore) {}
    }
}

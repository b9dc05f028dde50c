/*
 * Builds a map describing device resource state from PowerManager and ActivityManager, plus SDK
 * level, processor count and elapsed-realtime timestamps around the sampling. The optional keys
 * are inserted up front as null, so they are present whatever succeeds. Each system-service call
 * is wrapped so that a failure leaves its fields null instead of failing the sample.
 */
package com.norbeza.runtime;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Portable process-resource reader for Android.
 *
 * <p>Fields which require a higher Android SDK are returned as null rather than guessed.</p>
 */
public final class ResourceProbe {
  private ResourceProbe() {}

  /** Samples low-overhead Android resource pressure using only standard platform APIs. */
  public static Map<String, Object> sample(Context context) {
    Map<String, Object> result = new HashMap<>();
    result.put("schemaVersion", 1);
    result.put("platform", "android");
    // The started and completed elapsed-realtime values bracket the sampling, so their difference
    // is its duration in milliseconds.
    result.put("sampleStartedElapsedMs", SystemClock.elapsedRealtime());
    result.put("sdkInt", Build.VERSION.SDK_INT);
    result.put("availableProcessors", Runtime.getRuntime().availableProcessors());
    result.put("thermalStatus", null);
    result.put("powerSaveMode", null);
    result.put("lowMemory", null);
    result.put("lowRamDevice", null);
    result.put("availableMemoryBytes", null);
    result.put("totalMemoryBytes", null);
    result.put("memoryThresholdBytes", null);

    PowerManager powerManager = null;
    try {
      powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    } catch (RuntimeException ignored) {
      // Power fields stay null.
    }
    if (powerManager != null) {
      try {
        result.put("powerSaveMode", powerManager.isPowerSaveMode());
      } catch (RuntimeException ignored) {}
      // getCurrentThermalStatus exists only from API 29 (Q), so older devices keep thermalStatus
      // null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          int thermalStatus = powerManager.getCurrentThermalStatus();
          // A status outside the platform's NONE to SHUTDOWN range is not reported, which leaves
          // the field null.
          if (
              thermalStatus >= PowerManager.THERMAL_STATUS_NONE &&
                  thermalStatus <= PowerManager.THERMAL_STATUS_SHUTDOWN
          ) {
            result.put("thermalStatus", thermalStatus);
          }
        } catch (RuntimeException ignored) {}
      }
    }

    try {
      ActivityManager activityManager = (ActivityManager)
          context.getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager != null) {
        try {
          result.put("lowRamDevice", activityManager.isLowRamDevice());
        } catch (RuntimeException ignored) {}
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If getMemoryInfo throws, the outer catch skips all four memory fields, leaving them null
        // while lowRamDevice may already be set.
        activityManager.getMemoryInfo(memoryInfo);
        result.put("lowMemory", memoryInfo.lowMemory);
        result.put("availableMemoryBytes", memoryInfo.availMem);
        result.put("totalMemoryBytes", memoryInfo.totalMem);
        result.put("memoryThresholdBytes", memoryInfo.threshold);
      }
    } catch (RuntimeException ignored) {}
    result.put("sampleCompletedElapsedMs", SystemClock.elapsedRealtime());
    return result;
  }
}

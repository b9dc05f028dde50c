/*
 * Holds helpers for the service's floating overlay window. One reads the default display's metrics
 * and stores density, width and real screen height on the service. One builds non-focusable,
 * transparent LayoutParams at a given gravity and offset. applyLayout edits the service's own
 * params through a callback and then pushes them to the window manager for the float view.
 */
package com.example.qnjisuanqi.views;

import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.example.qnjisuanqi.ImageUtils;
import com.example.qnjisuanqi.NewFloatingWindowService;

import java.util.function.Consumer;

public final class FloatWindowLayoutHelper {
  private FloatWindowLayoutHelper() {
  }

  /**
   * Returns null and stores nothing when the service or its window manager is absent. The stored
   * height comes from ImageUtils.getRealScreenHeight, not metrics.heightPixels.
   */
  public static DisplayMetrics captureAndStoreScreenMetrics(
      NewFloatingWindowService service) {
    if (service == null || service.getWindowManagerInstance() == null)
      return null;
    DisplayMetrics metrics = new DisplayMetrics();
    // The width comes from these metrics, but the height is taken separately from
    // ImageUtils.getRealScreenHeight.
    service.getWindowManagerInstance().getDefaultDisplay().getMetrics(metrics);
    service.setScreenDensity(metrics.densityDpi);
    try {
      // Only a failure to store the density factor is swallowed. Failures in the other setters
      // propagate.
      service.setScreenDensityFactor(metrics.density);
    } catch (Throwable ignored) {
    }
    service.setScreenWidth(metrics.widthPixels);
    service.setScreenHeight(ImageUtils.getRealScreenHeight(service.getWindowManagerInstance()));
    return metrics;
  }

  public static WindowManager.LayoutParams createLayoutParams(
      int width,
      int height,
      int windowType,
      int gravity,
      int x,
      int y) {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        width,
        height,
        windowType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSPARENT);
    params.x = x;
    params.y = y;
    params.gravity = gravity;
    return params;
  }

  /**
   * service must not be null, since it is dereferenced without a check. When it has no params,
   * nothing is mutated or applied.
   */
  public static void applyLayout(
      NewFloatingWindowService service,
      Consumer<WindowManager.LayoutParams> mutator) {
    WindowManager.LayoutParams layoutParams = service.obtainFloatWindowLayoutParam();
    if (layoutParams == null)
      return;
    // An exception in the mutator is ignored, and whatever it changed before throwing is still
    // applied.
    try {
      if (mutator != null)
        mutator.accept(layoutParams);
    } catch (Exception ignored) {
    }
    WindowManager wm = service.getWindowManagerInstance();
    View floatView = service.getFloatView();
    // Changes stay only in the params object until both the window manager and the float view
    // exist.
    if (wm != null && floatView != null)
      wm.updateViewLayout(floatView, layoutParams);
  }
}

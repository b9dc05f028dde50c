/*
 * Builds the Mode 1 floating board window and scales it. attach inflates the layout, wraps its
 * root in a non-clipping FrameLayout with a transparent corner hotspot, adds the wrapper to the
 * WindowManager, and registers the binding, params and views on the service. applyScale later
 * reads those same views and params back from the service, so it does nothing until attach has run
 * and the content has a measured size. Scaling is applied to the content view from its top-left
 * corner, and the window is resized to the scaled base size plus a small pocket. The result is
 * clamped between a density-based minimum and a screen-based maximum, and the window position is
 * kept on screen. The hotspot arms after a 200 ms hold, resizes on a later drag, and saves the
 * scale when the finger lifts.
 */
package com.example.qnjisuanqi.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.views.binding.BindingAdapters;
import com.example.qnjisuanqi.views.binding.BindingFacade;

/** Mode 1 window scaling is separated from the service shell. */
final class Mode1WindowController {

    /**
     * Minimum pixel change before a layout pass counts as a new base size. With a stored base
     * width of 600, a new width of 601 is ignored, while 602 or 603 replaces the base.
     */
    private static final int BASE_SIZE_DELTA_THRESHOLD_PX = 2;
    /**
     * Side of the square invisible touch hotspot. It is much larger than the drawn corner so the
     * handle is easy to grab.
     */
    private static final int HANDLE_TOUCH_TARGET_DP = 84;
    private static final int HANDLE_SIZE_DP = 28;
    /**
     * Extra pixels added to both window dimensions beyond the scaled content, leaving room at the
     * bottom-end for the handle.
     */
    private static final int HANDLE_POCKET_DP = 4;
    /**
     * Hold time before a press on the handle arms resizing.
     */
    private static final long RESIZE_LONG_PRESS_MS = 200L;
    private static final String HANDLE_TAG = "mode1_external_resize_handle";

    private static final int MIN_TOTAL_WIDTH_DP = 268;
    private static final int MIN_TOTAL_HEIGHT_DP = 150;
    /**
     * Multiplier that turns finger travel, divided by the smaller base side, into a change in
     * scale.
     */
    private static final float RESIZE_SENSITIVITY = 1.45f;
    /**
     * Floor for the minimum scale. It is also applied to the current content size when deriving
     * the minimum pixel size.
     */
    private static final float HARD_MIN_SCALE = 0.78f;

    private Mode1WindowController() {}

/**
 * Returns null and adds nothing if any argument is null. Otherwise it returns the inflated binding
 * after the window is on screen.
 */
static FloatingLayoutBinding attach(
        NewFloatingWindowService service,
        WindowManager windowManager,
        Context windowContext) {
        if (service == null || windowManager == null || windowContext == null) {
            return null;
        }
        FloatingLayoutBinding binding =
                FloatingLayoutBinding.inflate(LayoutInflater.from(windowContext));
        View root = binding.getRoot();
        prepareContentContainers(binding);
        FrameLayout wrapper = new FrameLayout(windowContext);
        // Without clipping, the scaled content and the handle can draw outside their layout boxes
        // inside the wrapper.
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        FrameLayout.LayoutParams rootParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The root is pinned to the top-left, matching the zero pivot used by applyScale, so
        // scaling grows the content toward the bottom-right.
        rootParams.gravity = Gravity.TOP | Gravity.START;
        wrapper.addView(root, rootParams);

        // Resize is exposed only through the external corner handle in Mode 1.
        View builtInHandle = root.findViewById(R.id.ctrl_resize_handle);
        if (builtInHandle != null) {
            builtInHandle.setVisibility(View.GONE);
            builtInHandle.setOnTouchListener(null);
        }
        // The hotspot is a sibling of the root inside the wrapper. Because of this, scaling the
        // root never scales or moves the handle.
        View externalHandle = createExternalHandle(windowContext);
        externalHandle.setTag(HANDLE_TAG);
        FrameLayout.LayoutParams handleParams = buildHandleLayoutParams(windowContext);
        wrapper.addView(externalHandle, handleParams);

        int layoutType = service.getLayoutType();
        // The window starts as wrap-content at the saved position. applyScale replaces its width
        // and height with explicit pixel sizes.
        WindowManager.LayoutParams windowParams =
                FloatWindowLayoutHelper.createLayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        layoutType,
                        Gravity.TOP | Gravity.START,
                        SessionManager.floatBoardWindowXSafe(),
                        SessionManager.floatBoardWindowYSafe());

        windowManager.addView(wrapper, windowParams);
        // The service must hold these objects before any applyScale call, because applyScale reads
        // each of them back and returns early if one is null.
        service.setBinding(binding);
        service.setFloatWindowLayoutParam(windowParams);
        service.setFloatView(wrapper);
        service.setFloatContentView(root);

        // Each meaningful change in the root's unscaled layout size becomes the new base size. The
        // current scale is then reapplied so the window bounds follow. A scale of zero or less is
        // treated as 1.
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int w = right - left;
            int h = bottom - top;
            if (w <= 0 || h <= 0) {
                return;
            }
            boolean changed = Math.abs(w - service.getFloatWindowBaseWidthPx()) >= BASE_SIZE_DELTA_THRESHOLD_PX
                    || Math.abs(h - service.getFloatWindowBaseHeightPx()) >= BASE_SIZE_DELTA_THRESHOLD_PX;
            if (!changed) {
                return;
            }
            service.setFloatWindowBaseSizePx(w, h);
            float scale = service.getFloatWindowScale();
            applyScale(service, scale <= 0f ? 1f : scale, false);
        });

        // This is posted so that it runs after the root has had a chance to lay out, which lets
        // ensureBaseSize read a real size. The saved scale is applied without persisting, and the
        // board is then readied through the cached adapter.
        root.post(() -> {
            float savedScale = SessionManager.floatBoardWindowScaleSafe(1.0f);
            applyScale(service, savedScale <= 0f ? 1f : savedScale, false);
            try {
                BindingFacade facade = BindingAdapters.getAdapter(binding);
                NewFloatingWindowService.setCachedBindingAdapter(facade);
                GameDataDisplayManager display = service.getGameDataDisplayManagerSafe();
                if (display != null && facade != null) {
                    display.ensureBoardReady(facade);
                }
            } catch (Throwable ignored) {
            }
        });

        // Binding happens last because bindResizeHandle needs the content view that was registered
        // on the service above.
        bindResizeHandle(service, externalHandle);
        return binding;
    }

    /**
     * Mode 1 resizes by root scale and enlarges only WindowManager bounds.
     */
    static void applyScale(NewFloatingWindowService service, float rawScale, boolean persist) {
        // Every missing dependency, and the case where no base size is known yet, ends in a silent
        // return. Any exception is swallowed, so a failed call simply leaves the previous scale in
        // place.
        if (service == null) {
            return;
        }
        try {
            View contentView = service.getFloatContentView();
            View floatView = service.getFloatView();
            WindowManager wm = service.getWindowManagerInstance();
            WindowManager.LayoutParams wlp = service.obtainFloatWindowLayoutParam();
            if (contentView == null || floatView == null || wm == null || wlp == null) {
                return;
            }

            int[] baseSize = ensureBaseSize(service, contentView);
            if (baseSize == null) {
                return;
            }
            int baseWidth = baseSize[0];
            int baseHeight = baseSize[1];
            // Example at density 2: base 600x400 with scale 1.5 and a pocket of 8 px gives a
            // window of 908x608.
            int extraPx = dp(contentView.getContext(), HANDLE_POCKET_DP);
            float clampedScale = clampScale(service, contentView, baseWidth, baseHeight, rawScale);

            // Scale ONLY the content subtree. Setting the float root scale would carry the pocket and
            // external handle beyond the WindowManager bounds.
            contentView.setPivotX(0f);
            contentView.setPivotY(0f);
            contentView.setScaleX(clampedScale);
            contentView.setScaleY(clampedScale);

            int targetW = Math.max(1, Math.round(baseWidth * clampedScale) + extraPx);
            int targetH = Math.max(1, Math.round(baseHeight * clampedScale) + extraPx);

            wlp.width = targetW;
            wlp.height = targetH;
            // The position is clamped after the new size is set, because the largest allowed x and
            // y depend on wlp.width and wlp.height.
            clampWindowPosition(service, wlp);

            service.setFloatWindowScale(clampedScale);
            wm.updateViewLayout(floatView, wlp);

            // Only the end of a drag passes persist=true. Intermediate drag steps and
            // layout-driven updates change the scale in memory only.
            if (persist) {
                SessionManager.setFloatBoardWindowScale(clampedScale);
            }

            BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
            GameDataDisplayManager display = service.getGameDataDisplayManagerSafe();
            if (display != null && adapter != null) {
                display.ensureBoardReady(adapter);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns off clipping on the root and the two content containers, each in its own try. A
     * container that cannot be configured therefore does not stop the others.
     */
    private static void prepareContentContainers(FloatingLayoutBinding binding) {
        if (binding == null) return;
        try { binding.getRoot().setClipToPadding(false); } catch (Throwable ignored) {}
        try { binding.getRoot().setClipChildren(false); } catch (Throwable ignored) {}
        try {
            binding.gameRunningContentContainer.setClipToPadding(false);
            binding.gameRunningContentContainer.setClipChildren(false);
        } catch (Throwable ignored) {}
        try {
            binding.xqBoardContainer.setClipToPadding(false);
            binding.xqBoardContainer.setClipChildren(false);
        } catch (Throwable ignored) {}
    }

    private static FrameLayout.LayoutParams buildHandleLayoutParams(Context ctx) {
        int touchSize = dp(ctx, HANDLE_TOUCH_TARGET_DP);
        FrameLayout.LayoutParams handleParams =
                new FrameLayout.LayoutParams(touchSize, touchSize);
        handleParams.gravity = Gravity.END | Gravity.BOTTOM;
        return handleParams;
    }

    /**
     * Creates a transparent, clickable hotspot with the small corner drawable placed at its
     * bottom-end. The local name dp shadows the dp helper method only inside this method.
     */
    private static View createExternalHandle(Context ctx) {
        FrameLayout hotspot = new FrameLayout(ctx);
        hotspot.setClickable(true);
        hotspot.setFocusable(true);
        hotspot.setLongClickable(true);
        hotspot.setBackgroundResource(android.R.color.transparent);

        View drawable = new View(ctx);
        int visible = dp(ctx, HANDLE_SIZE_DP);
        FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(visible, visible);
        dp.gravity = Gravity.END | Gravity.BOTTOM;
        drawable.setLayoutParams(dp);
        drawable.setBackgroundResource(R.drawable.resize_handle_corner);
        hotspot.addView(drawable);
        return hotspot;
    }

    /**
     * Armed state shows the active hotspot background, full opacity and a 4% enlargement. Idle
     * state returns to a transparent background with slightly dimmed opacity.
     */
    private static void setResizeHandleArmedState(View handle, boolean armed) {
        if (handle == null) return;
        try {
            handle.setBackgroundResource(
                    armed ? R.drawable.resize_handle_hotspot_active : android.R.color.transparent);
            handle.setAlpha(armed ? 1f : 0.92f);
            handle.setScaleX(armed ? 1.04f : 1f);
            handle.setScaleY(armed ? 1.04f : 1f);
            if (handle instanceof ViewGroup && ((ViewGroup) handle).getChildCount() > 0) {
                ((ViewGroup) handle).getChildAt(0).setAlpha(armed ? 1f : 0.88f);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the base size stored on the service. If none is stored, it adopts the content view's
     * current layout size and stores it there. It returns null when neither is positive.
     */
    private static int[] ensureBaseSize(NewFloatingWindowService service, View contentView) {
        if (service == null || contentView == null) {
            return null;
        }
        int baseW = service.getFloatWindowBaseWidthPx();
        int baseH = service.getFloatWindowBaseHeightPx();
        if (baseW > 0 && baseH > 0) {
            return new int[]{baseW, baseH};
        }
        baseW = contentView.getWidth();
        baseH = contentView.getHeight();
        if (baseW > 0 && baseH > 0) {
            service.setFloatWindowBaseSizePx(baseW, baseH);
            return new int[]{baseW, baseH};
        }
        return null;
    }

    /**
     * A value of zero or less becomes 1. The minimum is applied first and the maximum second, so
     * if the minimum ever exceeds the maximum, the maximum wins.
     */
    private static float clampScale(
            NewFloatingWindowService service,
            View contentView,
            int baseWidth,
            int baseHeight,
            float raw) {
        if (raw <= 0f) {
            raw = 1f;
        }
        float minScale = computeMinScale(contentView, baseWidth, baseHeight);
        float maxScale = computeMaxScale(service, baseWidth, baseHeight);
        if (raw < minScale) {
            raw = minScale;
        }
        if (raw > maxScale) {
            raw = maxScale;
        }
        return raw;
    }

    /**
     * Example at density 2 with base and current size 600x400: the minimum width is max(536, 468)
     * = 536 and the minimum height is max(300, 312) = 312. The ratios are 0.893 and 0.78, so the
     * result is 0.893. The result is capped at 1 so the unscaled size is always allowed.
     */
    private static float computeMinScale(View contentView, int baseWidth, int baseHeight) {
        if (contentView == null || baseWidth <= 0 || baseHeight <= 0) {
            return HARD_MIN_SCALE;
        }
        float density = contentView.getResources().getDisplayMetrics().density;
        int minWidthPx = Math.round(MIN_TOTAL_WIDTH_DP * density);
        int minHeightPx = Math.round(MIN_TOTAL_HEIGHT_DP * density);
        int currentWidth = contentView.getWidth();
        int currentHeight = contentView.getHeight();
        if (currentWidth > 0) {
            minWidthPx = Math.max(minWidthPx, Math.round(currentWidth * HARD_MIN_SCALE));
        }
        if (currentHeight > 0) {
            minHeightPx = Math.max(minHeightPx, Math.round(currentHeight * HARD_MIN_SCALE));
        }
        float minScale = Math.max(
                HARD_MIN_SCALE,
                Math.max((float) minWidthPx / baseWidth, (float) minHeightPx / baseHeight));
        return Math.min(minScale, 1f);
    }

    /**
     * Example: on a 1080x2340 screen with a 600x400 base, the width ratio is 1026/600 = 1.71 and
     * the height ratio is 2223/400 = 5.56, so the result is 1.71. It falls back to 2.2 when sizes
     * are unknown or an exception occurs.
     */
    private static float computeMaxScale(NewFloatingWindowService service, int baseWidth, int baseHeight) {
        if (service == null || baseWidth <= 0 || baseHeight <= 0) {
            return 2.2f;
        }
        try {
            int screenW = service.getScreenWidth();
            int screenH = service.getScreenHeight();
            if (screenW <= 0 || screenH <= 0) {
                return 2.2f;
            }
            float maxScale = Math.min(
                    2.2f,
                    Math.min((screenW * 0.95f) / baseWidth, (screenH * 0.95f) / baseHeight));
            return maxScale;
        } catch (Throwable ignored) {
        }
        return 2.2f;
    }

    /**
     * Keeps the window fully on screen when it fits, and otherwise pins it to 0. For example, on a
     * 1080-wide screen a 908-wide window at x=300 moves to x=172. The clamped position is saved
     * and copied into the shared offsets on every scale update.
     */
    private static void clampWindowPosition(NewFloatingWindowService service, WindowManager.LayoutParams wlp) {
        if (service == null || wlp == null) {
            return;
        }
        try {
            int screenW = service.getScreenWidth();
            int screenH = service.getScreenHeight();
            if (screenW <= 0 || screenH <= 0) {
                return;
            }
            int maxX = Math.max(0, screenW - wlp.width);
            int maxY = Math.max(0, screenH - wlp.height);
            if (wlp.x < 0) {
                wlp.x = 0;
            }
            if (wlp.y < 0) {
                wlp.y = 0;
            }
            if (wlp.x > maxX) {
                wlp.x = maxX;
            }
            if (wlp.y > maxY) {
                wlp.y = maxY;
            }
            SessionManager.setFloatBoardWindowPosition(wlp.x, wlp.y);
            FloatWindowActions.layoutXOffset = wlp.x;
            FloatWindowActions.layoutYOffset = wlp.y;
        } catch (Throwable ignored) {
        }
    }

    private static void bindResizeHandle(NewFloatingWindowService service, View handle) {
        if (service == null || handle == null) {
            return;
        }
        View contentView = service.getFloatContentView();
        if (contentView == null) {
            return;
        }
        handle.setOnTouchListener(new View.OnTouchListener() {
            // The main-looper Handler runs the arming Runnable on the UI thread, which is the
            // thread that touch events arrive on.
            private final Handler mainHandler = new Handler(Looper.getMainLooper());
            // The system touch slop is used, but never less than 8 px, both to cancel arming and
            // to start resizing.
            private final int touchSlop =
                    Math.max(8, ViewConfiguration.get(handle.getContext()).getScaledTouchSlop());

            private boolean resizing;
            private boolean armed;
            private boolean armCanceled;
            private float startRawX;
            private float startRawY;
            private float latestRawX;
            private float latestRawY;
            private float armedRawX;
            private float armedRawY;
            private float startScale;
            private float armedScale;
            private int baseW;
            private int baseH;

            private final Runnable armResize = new Runnable() {
                @Override
                public void run() {
                    if (armCanceled) {
                        return;
                    }
                    armed = true;
                    // Uses the service's live scale when it is positive and falls back to the
                    // scale captured at ACTION_DOWN.
                    armedScale = service.getFloatWindowScale() > 0f
                            ? service.getFloatWindowScale()
                            : startScale;
                    // The finger position at the moment of arming becomes the drag origin, so any
                    // movement before arming does not count toward the resize.
                    armedRawX = latestRawX;
                    armedRawY = latestRawY;
                    setResizeHandleArmedState(handle, true);
                    try {
                        handle.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    } catch (Throwable ignored) {
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null) {
                    return false;
                }
                // These are updated on every event so that armResize can capture the finger's
                // position at the moment it fires.
                latestRawX = event.getRawX();
                latestRawY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Stops parent views from taking over the gesture while the handle is
                        // being held or dragged.
                        ViewParent parent = v.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        startScale = service.getFloatWindowScale();
                        if (startScale <= 0f) {
                            startScale = 1f;
                        }
                        int[] baseSize = ensureBaseSize(service, contentView);
                        // Without a base size, no arming is scheduled, so the gesture is consumed
                        // but cannot resize.
                        if (baseSize == null) {
                            return true;
                        }
                        baseW = baseSize[0];
                        baseH = baseSize[1];
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        latestRawX = startRawX;
                        latestRawY = startRawY;
                        armedRawX = startRawX;
                        armedRawY = startRawY;
                        armedScale = startScale;
                        resizing = false;
                        armed = false;
                        armCanceled = false;
                        setResizeHandleArmedState(handle, false);
                        mainHandler.removeCallbacks(armResize);
                        mainHandler.postDelayed(armResize, RESIZE_LONG_PRESS_MS);
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (baseW <= 0 || baseH <= 0) {
                            return true;
                        }
                        float totalDx = event.getRawX() - startRawX;
                        float totalDy = event.getRawY() - startRawY;
                        // Moving past the slop before the hold completes cancels arming, and the
                        // gesture then stays inert until it ends.
                        if (!armed) {
                            if ((float) Math.hypot(totalDx, totalDy) > touchSlop) {
                                armCanceled = true;
                                setResizeHandleArmedState(handle, false);
                                mainHandler.removeCallbacks(armResize);
                            }
                            return true;
                        }
                        float dx = event.getRawX() - armedRawX;
                        float dy = event.getRawY() - armedRawY;
                        // After arming, the drag must still exceed the slop before scaling starts.
                        // A tick of haptic feedback marks that point.
                        if (!resizing) {
                            if ((float) Math.hypot(dx, dy) < touchSlop) {
                                return true;
                            }
                            resizing = true;
                            try {
                                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                            } catch (Throwable ignored) {
                            }
                        }
                        // Example: with a 600x400 base, normalized is 400. A drag of dx=100 and
                        // dy=60 gives delta 80, and the target is 1 + 80 × 1.45 / 400 = 1.29
                        // before clamping.
                        float normalized = Math.max(
                                1f,
                                (float) Math.min(baseW, baseH));
                        float delta = (dx + dy) * 0.5f;
                        float target = armedScale + (delta * RESIZE_SENSITIVITY / normalized);
                        applyScale(service, target, false);
                        return true;
                    }

                    // Cancels any pending arm and resets the visuals. If scaling took place, the
                    // final clamped scale is reapplied with persistence.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        armCanceled = true;
                        mainHandler.removeCallbacks(armResize);
                        setResizeHandleArmedState(handle, false);
                        if (resizing) {
                            applyScale(service, service.getFloatWindowScale(), true);
                        }
                        resizing = false;
                        armed = false;
                        return true;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Converts dp to rounded pixels. With a null context, the dp value is returned unchanged.
     */
    private static int dp(Context ctx, int dpValue) {
        if (ctx == null) {
            return dpValue;
        }
        return Math.round(dpValue * ctx.getResources().getDisplayMetrics().density);
    }
}

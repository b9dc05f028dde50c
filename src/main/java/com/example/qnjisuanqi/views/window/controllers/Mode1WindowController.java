/*
 * Runs the mode-1 floating window. It inflates the board layout, wraps it with a transparent
 * resize handle and adds it to the WindowManager. It then settles the content's first usable
 * measured size into a base size and a render size kept on the service. Scale changes go through
 * applyScale, which sets the content's view scale and sizes the window to render size times scale,
 * while the handle's touch listener drives the same call on drag. The shared state is the
 * service's ready flag, base size, render size and scale, plus the scale and position persisted in
 * SessionManager. attach must run first, and until the initial reconcile sets the ready flag, the
 * layout listener treats measured sizes as the new base.
 */
package com.example.qnjisuanqi.views.window.controllers;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.utils.FloatUiContext;
import com.example.qnjisuanqi.views.FloatWindowActions;
import com.example.qnjisuanqi.views.GameDataDisplayManager;
import com.example.qnjisuanqi.views.RecordStatusIndicator;
import com.example.qnjisuanqi.views.binding.BindingAdapters;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.window.layout.FloatingWindowContentLayout;

/**
 * All members are static; the private constructor stops instantiation and the only mutable static
 * is the pending fallback watchdog.
 */
public final class Mode1WindowController {
    /**
     * Layout changes smaller than this in both axes are ignored by the layout listener (strict
     * less-than), while shouldRebaseSemanticBase treats a base within this many pixels of the
     * design size as design-sized.
     */
    private static final int BASE_SIZE_DELTA_THRESHOLD_PX = 2;

    private static final int HANDLE_SIZE_DP = 28;

    /**
     * Side of the square touch area of the external handle; syncExternalHandleToBoardCorner also
     * subtracts it so the handle's bottom-right corner lands on the board's corner.
     */
    private static final int HANDLE_TOUCH_TARGET_DP = 84;

    private static final String LOGTAG = "Mode1WindowCtrl";

    /**
     * Reference minimum total width; computeDynamicMinTotalSizePx shrinks this and the height
     * below together when they exceed the screen fraction.
     */
    private static final int MIN_TOTAL_WIDTH_REF_DP = 340;

    private static final int MIN_TOTAL_HEIGHT_REF_DP = 150;

    /**
     * Screen fraction used for the auto-fit scale, the screen-fit cap on the minimum scale and the
     * dynamic minimum total size.
     */
    private static final float MIN_TOTAL_SCREEN_FIT_FRACTION = 0.92f;

    /**
     * Larger fraction used only for the maximum scale, so the window may grow a little past the
     * auto-fit size.
     */
    private static final float MAX_TOTAL_SCREEN_FIT_FRACTION = 0.99f;

    /**
     * Floor factor: multiplies the screen-fit scale to give the lowest scale, and sets the soft
     * minimum at this fraction of the current laid-out content size.
     */
    private static final float HARD_MIN_SCALE = 0.78f;

    private static final float HARD_MAX_SCALE = 2.20f;

    /**
     * A measure below this in either axis is treated as not yet laid out.
     */
    private static final int MIN_USABLE_MEASURE_PX = 24;

    /**
     * Delay before forceInitialLayoutFallback runs if no layout pass produces a usable size.
     */
    private static final long RECONCILE_TIMEOUT_MS = 300L;

    /**
     * How long the handle must be held still before drag-resizing is armed.
     */
    private static final long RESIZE_LONG_PRESS_MS = 200L;

    private static final float RESIZE_SENSITIVITY = 1.45f;

    public static final String RESIZE_HANDLE_TAG = "mode1_external_resize_handle";

    /**
     * Bound to the main looper so the fallback watchdog runs on the UI thread alongside the view
     * callbacks.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /** The watchdog of the latest reconcile; a new reconcile drops the one still queued. */
    private static Runnable pendingFallbackWatchdog;

    private Mode1WindowController() {
    }

    /**
     * Prefixes the tag and message; any exception from logging is swallowed so sizing code never
     * fails because of a log call.
     */
    private static void logMode1Sizing(NewFloatingWindowService svc, String tag, String msg) {
        if (!shouldLogMode1Sizing()) return;
        String line = "[mode1.size] " + tag + " " + msg;
        try {
            Log.d(LOGTAG, line);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns false, so logMode1Sizing writes nothing.
     */
    private static boolean shouldLogMode1Sizing() {
        return false;
    }

    /**
     * Returns the binding, or null when an argument is null or the content cannot be wrapped. Work
     * after the window is added happens through posted callbacks, so sizing completes on later
     * frames.
     */
    public static FloatingLayoutBinding attach(NewFloatingWindowService svc, WindowManager wm, Context mainContext) {
        if (svc == null || wm == null || mainContext == null) return null;

        // Clears the sizing state so the layout listener and reconcile treat the next usable
        // measurement as the new base.
        svc.setMode1InitialLayoutReady(false);
        svc.setFloatWindowBaseSizePx(0, 0);
        svc.setFloatWindowRenderSizePx(0, 0);

        FloatingLayoutBinding binding = FloatingLayoutBinding.inflate(FloatUiContext.layoutInflater(mainContext));
        View contentView = binding.getRoot();

        FloatingWindowContentLayout.prepareMode1Containers(binding);
        FrameLayout wrapper = FloatingWindowContentLayout.createWrappedContent(mainContext, contentView);
        if (wrapper == null) return null;

        // The in-layout handle stays visible but passive; resizing goes through the external handle.
        View innerHandle = contentView.findViewById(R.id.ctrl_resize_handle);
        if (innerHandle != null) {
            innerHandle.setVisibility(View.VISIBLE);
            innerHandle.setOnTouchListener(null);
            innerHandle.setClickable(false);
            innerHandle.setFocusable(false);
        }

        // The tag is how findExternalHandle picks this child out of the wrapper later.
        View externalHandle = createExternalHandle(mainContext);
        externalHandle.setTag(RESIZE_HANDLE_TAG);

        FrameLayout.LayoutParams handleParams = buildHandleLayoutParams(mainContext);
        wrapper.addView(externalHandle, handleParams);

        // Placed at the persisted window position; size starts as wrap-content until applyScale
        // sets explicit pixels.
        WindowManager.LayoutParams layoutParam = FloatingWindowContentLayout.createWrapContentLayoutParams(
                svc.getLayoutType(),
                SessionManager.floatBoardWindowXSafe(),
                SessionManager.floatBoardWindowYSafe()
        );

        wm.addView(wrapper, layoutParam);

        // These setters must precede the posted work and bindResizeHandle, which read the views
        // and params back through the service getters.
        svc.setBinding(binding);
        svc.setFloatWindowLayoutParam(layoutParam);
        svc.setFloatView(wrapper);
        svc.setFloatContentView(contentView);

        // Before the ready flag is set, a change is measured against the base size and the first
        // usable size becomes both base and render size. For example, a 0x0 base followed by a
        // 720x400 layout stores 720x400. After the flag is set, the comparison uses the render
        // size and changes are only logged.
        contentView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int cw = right - left;
            int ch = bottom - top;
            if (cw <= 0 || ch <= 0) {
                return;
            }

            int sw = svc.isMode1InitialLayoutReady() ? svc.getFloatWindowRenderWidthPx() : svc.getFloatWindowBaseWidthPx();
            int sh = svc.isMode1InitialLayoutReady() ? svc.getFloatWindowRenderHeightPx() : svc.getFloatWindowBaseHeightPx();

            if (Math.abs(cw - sw) < BASE_SIZE_DELTA_THRESHOLD_PX && Math.abs(ch - sh) < BASE_SIZE_DELTA_THRESHOLD_PX) {
                return;
            }

            logMode1Sizing(svc, "layoutChange", "content=" + cw + "x" + ch + " stable=" + sw + "x" + sh + " ready=" + svc.isMode1InitialLayoutReady());

            if (!svc.isMode1InitialLayoutReady()) {
                if (isContentSizeReadyForScale(contentView, cw, ch)) {
                    svc.setFloatWindowBaseSizePx(cw, ch);
                    svc.setFloatWindowRenderSizePx(cw, ch);
                    logMode1Sizing(svc, "layoutChange-init", "setBase=" + cw + "x" + ch);
                }
            } else {
                logMode1Sizing(svc, "layoutChange-ignore", "content=" + cw + "x" + ch + " render=" + svc.getFloatWindowRenderWidthPx() + "x" + svc.getFloatWindowRenderHeightPx() + " scale=" + svc.getFloatWindowScale());
            }
        });

        // Runs after the view is attached. Binding setup failures are swallowed so the layout
        // request and reconcile below still run.
        contentView.post(() -> {
            try {
                BindingFacade adapter = BindingAdapters.getAdapter(binding);
                NewFloatingWindowService.setCachedBindingAdapter(adapter);

                GameDataDisplayManager gm = svc.getGameDataDisplayManagerSafe();
                if (gm != null && adapter != null) {
                    gm.ensureBoardReady(adapter);
                }

                RecordStatusIndicator ind = svc.getRecordStatusIndicator();
                if (ind != null) {
                    ind.onBindingReady();
                }
            } catch (Throwable ignore) {
            }

            contentView.requestLayout();
            // The nested post gives one more frame: if the reconcile has not finished, it forces
            // another layout and window update, then moves the handle to the board corner.
            scheduleInitialLayoutReconcile(svc, contentView);
            contentView.post(() -> {
                if (!svc.isMode1InitialLayoutReady()) {
                    contentView.requestLayout();
                    proactiveRefreshWindowLayout(svc);
                }
                syncExternalHandleToBoardCorner(svc);
            });
        });

        // Needs the content view already stored on the service, otherwise the listener is never
        // bound.
        bindResizeHandle(svc, externalHandle);
        return binding;
    }

    /**
     * Reapplies board sizing, clears the ready flag and sizes, then reruns the initial reconcile,
     * which refits using the persisted scale. If there is no content view, only the board sizing
     * is applied.
     */
    public static void refitForConfigurationChange(NewFloatingWindowService svc) {
        if (svc == null) return;

        FloatingLayoutBinding binding = svc.getBinding();
        if (binding != null) {
            FloatingWindowContentLayout.applyCurrentBoardSizing(binding);
        }

        View content = svc.getFloatContentView();
        if (content == null) return;

        svc.setMode1InitialLayoutReady(false);
        svc.setFloatWindowBaseSizePx(0, 0);
        svc.setFloatWindowRenderSizePx(0, 0);

        FloatingWindowContentLayout.resetContentLayoutSize(content);
        content.requestLayout();
        scheduleInitialLayoutReconcile(svc, content);
    }

    /**
     * Writes the live scale to SessionManager first, because the reconcile started by
     * refitForConfigurationChange reads the persisted scale rather than the service's current one.
     */
    public static void refitForBoardThemeChange(NewFloatingWindowService svc) {
        if (svc == null) return;

        try {
            float currentScale = svc.getFloatWindowScale();
            if (currentScale > 0f) {
                SessionManager.setFloatBoardWindowScale(currentScale);
            }
        } catch (Throwable ignore) {
        }

        FloatingLayoutBinding binding = svc.getBinding();
        if (binding != null) {
            FloatingWindowContentLayout.applyCurrentBoardSizing(binding);
        }

        refitForConfigurationChange(svc);
    }

    /**
     * Only acts after the initial reconcile. Width stays pinned to the current render width (or
     * base width if render is unset) while the height is remeasured. The new size is read one
     * frame later, after the requested layout.
     */
    public static void refitAfterContentHeightChange(NewFloatingWindowService svc) {
        if (svc == null) return;
        if (!svc.isMode1InitialLayoutReady()) return;

        View content = svc.getFloatContentView();
        if (content == null) return;

        int stableWidth = svc.getFloatWindowRenderWidthPx() > 0
                ? svc.getFloatWindowRenderWidthPx()
                : svc.getFloatWindowBaseWidthPx();

        FloatingWindowContentLayout.prepareContentForIntrinsicHeightMeasure(content, stableWidth);

        content.requestLayout();
        content.post(() -> {
            try {
                int contentWidth = content.getWidth();
                int contentHeight = content.getHeight();
                if (contentWidth <= 0 || contentHeight <= 0) return;

                applyCurrentScaleForContentSizeChange(svc, contentWidth, contentHeight);
            } catch (Throwable ignore) {
            }
        });
    }

    /**
     * Skips sizes under the usable minimum or a board column still narrower than its target.
     * Otherwise it stores the stable size as the render size, may lower the base, and reapplies
     * the current scale without persisting it.
     */
    private static void applyCurrentScaleForContentSizeChange(NewFloatingWindowService svc, int contentWidth, int contentHeight) {
        if (svc == null || contentWidth <= 0 || contentHeight <= 0) return;

        View content = svc.getFloatContentView();
        if (!isMeasuredContentSizeUsable(contentWidth, contentHeight) || !isBoardColumnReadyForScale(content)) {
            logMode1Sizing(svc, "contentSize-skip", "content=" + contentWidth + "x" + contentHeight + " usable=" + isMeasuredContentSizeUsable(contentWidth, contentHeight) + " boardReady=" + isBoardColumnReadyForScale(content));
            return;
        }

        int[] stable = computeStableRenderSizePx(content, contentWidth, contentHeight);
        int stableWidth = stable[0];
        int stableHeight = stable[1];

        int oldBaseWidth = svc.getFloatWindowBaseWidthPx();
        int oldBaseHeight = svc.getFloatWindowBaseHeightPx();

        // Example: a design-sized base of 900x500 and a new stable size of 900x460 rebases, since
        // 460+24 is below 500; a new size of 900x490 keeps the old base.
        if (shouldRebaseSemanticBase(content, oldBaseWidth, oldBaseHeight, stableWidth, stableHeight)) {
            svc.setFloatWindowBaseSizePx(stableWidth, stableHeight);
            logMode1Sizing(svc, "contentSize-rebase", "base=" + oldBaseWidth + "x" + oldBaseHeight + " -> " + stableWidth + "x" + stableHeight);
        }

        svc.setFloatWindowRenderSizePx(stableWidth, stableHeight);
        FloatingWindowContentLayout.setContentLayoutSize(content, stableWidth, stableHeight);

        // A scale not yet set (zero or negative) is treated as 1.
        float targetScale = svc.getFloatWindowScale();
        if (targetScale <= 0f) {
            targetScale = 1f;
        }
        logMode1Sizing(svc, "contentSize-apply", "content=" + contentWidth + "x" + contentHeight + " stable=" + stableWidth + "x" + stableHeight + " base=" + svc.getFloatWindowBaseWidthPx() + "x" + svc.getFloatWindowBaseHeightPx() + " render=" + svc.getFloatWindowRenderWidthPx() + "x" + svc.getFloatWindowRenderHeightPx() + " scale=" + targetScale);

        applyScale(svc, targetScale, false);
        proactiveRefreshWindowLayout(svc);
    }

    /**
     * Each call replaces any queued watchdog and registers a new global-layout listener. If the
     * observer is no longer alive, neither is scheduled.
     */
    private static void scheduleInitialLayoutReconcile(NewFloatingWindowService svc, View content) {
        if (svc == null || content == null) return;

        ViewTreeObserver observer = content.getViewTreeObserver();
        if (!observer.isAlive()) return;

        // Falls back to design sizes if the layout never becomes usable in time.
        final Runnable fallbackWatchdog = () -> {
            if (svc.isMode1InitialLayoutReady()) return;
            forceInitialLayoutFallback(svc, content);
        };

        MAIN_HANDLER.removeCallbacks(pendingFallbackWatchdog);
        pendingFallbackWatchdog = fallbackWatchdog;
        MAIN_HANDLER.postDelayed(fallbackWatchdog, RECONCILE_TIMEOUT_MS);

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Another path, such as the watchdog or an earlier listener, already finished;
                // this listener detaches without touching the sizes.
                if (svc.isMode1InitialLayoutReady()) {
                    MAIN_HANDLER.removeCallbacks(fallbackWatchdog);
                    removeSelf(content, this);
                    return;
                }

                int width = content.getWidth();
                int height = content.getHeight();
                // Keeps waiting through layout passes until both the raw and stable sizes are
                // usable and the board column has reached its target width.
                if (!isContentSizeReadyForScale(content, width, height)) {
                    return;
                }

                MAIN_HANDLER.removeCallbacks(fallbackWatchdog);
                completeInitialLayoutReconcile(svc, content, width, height);
                removeSelf(content, this);
            }
        });
    }

    /**
     * Does nothing once the ready flag is set, so the watchdog and the layout listeners cannot
     * both apply sizes. Base and render size both become the stable size before the persisted
     * scale is fitted to the screen.
     */
    private static void completeInitialLayoutReconcile(NewFloatingWindowService svc, View content, int snapshotWidth, int snapshotHeight) {
        if (svc == null || content == null) return;
        if (svc.isMode1InitialLayoutReady()) return;
        if (snapshotWidth <= 0 || snapshotHeight <= 0) return;

        int[] stable = normalizeInitialReconcileSize(content, snapshotWidth, snapshotHeight);
        int stableWidth = stable[0];
        int stableHeight = stable[1];

        svc.setFloatWindowBaseSizePx(stableWidth, stableHeight);
        svc.setFloatWindowRenderSizePx(stableWidth, stableHeight);

        float persistedScale = SessionManager.floatBoardWindowScaleSafe(1.0f);
        // A stored scale of zero or less falls back to 1.
        if (persistedScale <= 0f) persistedScale = 1.0f;

        logMode1Sizing(svc, "initial-reconcile", "base=" + stableWidth + "x" + stableHeight + " measured=" + snapshotWidth + "x" + snapshotHeight + " persistedScale=" + persistedScale);

        FloatingWindowContentLayout.setContentLayoutSize(content, stableWidth, stableHeight);
        float fittedScale = computeAutoFitScale(svc, content, stableWidth, stableHeight, persistedScale);

        applyScale(svc, fittedScale, false);
        // Set only after applyScale; from here on the layout-change listener compares against the
        // render size and only logs.
        svc.setMode1InitialLayoutReady(true);
        syncExternalHandleToBoardCorner(svc);
        proactiveRefreshWindowLayout(svc);
    }

    /**
     * Chooses each axis separately: the measured size if at least 24 px, else the cached render
     * size, else the design estimate. For example, measured 10x0, cached 0x0 and design 1020x560
     * resolves to 1020x560.
     */
    private static void forceInitialLayoutFallback(NewFloatingWindowService svc, View content) {
        if (svc == null || content == null) return;
        if (svc.isMode1InitialLayoutReady()) return;

        int[] design = computeDesignBaseSizePx(content);
        int cachedRenderWidth = svc.getFloatWindowRenderWidthPx();
        int cachedRenderHeight = svc.getFloatWindowRenderHeightPx();

        // If either render dimension is unset, both axes fall back to the larger of render and
        // base.
        if (cachedRenderWidth <= 0 || cachedRenderHeight <= 0) {
            cachedRenderWidth = Math.max(cachedRenderWidth, svc.getFloatWindowBaseWidthPx());
            cachedRenderHeight = Math.max(cachedRenderHeight, svc.getFloatWindowBaseHeightPx());
        }

        int width = chooseInitialStableSize(content.getWidth(), cachedRenderWidth, design[0]);
        int height = chooseInitialStableSize(content.getHeight(), cachedRenderHeight, design[1]);

        logMode1Sizing(svc, "initial-fallback", "measured=" + content.getWidth() + "x" + content.getHeight() + " cached=" + cachedRenderWidth + "x" + cachedRenderHeight + " design=" + design[0] + "x" + design[1] + " resolved=" + width + "x" + height);
        completeInitialLayoutReconcile(svc, content, width, height);
    }

    /**
     * Requests layout on both views and pushes the current params to the WindowManager; it returns
     * quietly if any of the window pieces are missing and swallows exceptions.
     */
    private static void proactiveRefreshWindowLayout(NewFloatingWindowService svc) {
        if (svc == null) return;

        try {
            View wrapper = svc.getFloatView();
            View content = svc.getFloatContentView();
            WindowManager wm = svc.getWindowManagerInstance();
            WindowManager.LayoutParams lp = svc.obtainFloatWindowLayoutParam();
            if (wrapper == null || wm == null || lp == null) return;

            wrapper.requestLayout();
            if (content != null) {
                content.requestLayout();
            }
            wm.updateViewLayout(wrapper, lp);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Fetches the view's current observer instead of the one captured at registration, and removes
     * the listener only if that observer is still alive.
     */
    private static void removeSelf(View content, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (content == null || listener == null) return;

        try {
            ViewTreeObserver observer = content.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(listener);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns without change when the base size is unknown and the content has no laid-out size.
     * Any exception mid-way is swallowed, so fields written before it keep their new values.
     */
    public static void applyScale(NewFloatingWindowService svc, float targetScale, boolean persist) {
        if (svc == null) return;

        try {
            View content = svc.getFloatContentView();
            View wrapper = svc.getFloatView();
            WindowManager wm = svc.getWindowManagerInstance();
            WindowManager.LayoutParams lp = svc.obtainFloatWindowLayoutParam();
            if (content == null || wrapper == null || wm == null || lp == null) return;

            int[] baseSize = ensureBaseSize(svc, content);
            if (baseSize == null) return;

            int baseWidth = baseSize[0];
            int baseHeight = baseSize[1];

            int[] minContent = computeExpectedMinContentSizePx(content);
            // The base is never allowed below the structural minimum, so the scale bounds are
            // never computed from an undersized measurement.
            baseWidth = Math.max(baseWidth, minContent[0]);
            baseHeight = Math.max(baseHeight, minContent[1]);

            int[] renderSize = ensureRenderSize(svc, content);
            int renderWidth = renderSize[0];
            int renderHeight = renderSize[1];

            float minScale = computeMinScale(svc, content, baseWidth, baseHeight);
            float maxScale = computeMaxScale(svc, baseWidth, baseHeight);
            float newScale = clampScale(svc, content, baseWidth, baseHeight, targetScale);

            // A top-left pivot makes the scaled content grow right and down from the window
            // origin, matching the window size set below.
            content.setPivotX(0f);
            content.setPivotY(0f);
            content.setScaleX(newScale);
            content.setScaleY(newScale);

            // Example: render 800x450 at scale 1.25 gives a 1000x563 window, since 562.5 rounds
            // up; a result of zero is raised to 1.
            lp.width = Math.max(1, Math.round(renderWidth * newScale));
            lp.height = Math.max(1, Math.round(renderHeight * newScale));

            clampWindowPosition(svc, lp);

            svc.setFloatWindowScale(newScale);
            svc.setFloatWindowBaseSizePx(baseWidth, baseHeight);
            svc.setFloatWindowRenderSizePx(renderWidth, renderHeight);

            // The content keeps its unscaled render size; only the view scale and the window size
            // change.
            FloatingWindowContentLayout.setContentLayoutSize(content, renderWidth, renderHeight);
            wm.updateViewLayout(wrapper, lp);
            syncExternalHandleToBoardCorner(svc);

            logMode1Sizing(svc, "applyScale", "req=" + targetScale + " resolved=" + newScale + " min=" + minScale + " max=" + maxScale + " base=" + baseWidth + "x" + baseHeight + " render=" + renderWidth + "x" + renderHeight + " measured=" + content.getWidth() + "x" + content.getHeight() + " lp=" + lp.width + "x" + lp.height);

            if (persist) {
                SessionManager.setFloatBoardWindowScale(newScale);
            }

            // Uses the adapter cached during attach; before that post runs it is unavailable and
            // the board refresh is skipped.
            BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
            GameDataDisplayManager gm = svc.getGameDataDisplayManagerSafe();
            if (gm != null && adapter != null) {
                gm.ensureBoardReady(adapter);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Takes the smaller of the persisted scale and the 92% screen fit, then clamps it. Example:
     * screen 1080x2340, base 900x500 and persisted 1.5 give min(1.104, 4.306) = 1.104, before
     * clamping to the bounds.
     */
    private static float computeAutoFitScale(NewFloatingWindowService svc, View content, int baseWidth, int baseHeight, float persistedScale) {
        if (svc == null || baseWidth <= 0 || baseHeight <= 0) return persistedScale > 0f ? persistedScale : 1f;

        int screenWidth = svc.getScreenWidth();
        int screenHeight = svc.getScreenHeight();

        float fittedScale = persistedScale > 0f ? persistedScale : 1f;
        if (screenWidth > 0 && screenHeight > 0) {
            float maxWidthScale = (screenWidth * MIN_TOTAL_SCREEN_FIT_FRACTION) / baseWidth;
            float maxHeightScale = (screenHeight * MIN_TOTAL_SCREEN_FIT_FRACTION) / baseHeight;
            fittedScale = Math.min(fittedScale, Math.min(maxWidthScale, maxHeightScale));
        }

        return clampScale(svc, content, baseWidth, baseHeight, fittedScale);
    }

    /**
     * Structural width and the larger of the control height (140 dp if the dimen cannot be read)
     * and the board height, each minus the tolerance and kept at least 1 px.
     */
    private static int[] computeExpectedMinContentSizePx(View content) {
        if (content == null) return new int[]{1, 1};

        int widthDp = FloatingWindowContentLayout.computeStructuralWidthDp(content);
        int heightDp = Math.max(
                resolveDimenDp(content, R.dimen.floating_control_height, 140),
                FloatingWindowContentLayout.resolveCurrentBoardHeightDp()
        );

        int minWidthPx = FloatingWindowContentLayout.dp(content.getContext(), widthDp) - FloatingWindowContentLayout.MIN_SIZE_TOLERANCE_PX;
        int minHeightPx = FloatingWindowContentLayout.dp(content.getContext(), heightDp) - FloatingWindowContentLayout.MIN_SIZE_TOLERANCE_PX;
        return new int[]{Math.max(1, minWidthPx), Math.max(1, minHeightPx)};
    }

    /**
     * Same as the expected minimum but with the tip height estimate added and no tolerance
     * removed; it is used as a fallback size and as the reference for rebasing.
     */
    private static int[] computeDesignBaseSizePx(View content) {
        if (content == null) return new int[]{1, 1};

        int widthDp = FloatingWindowContentLayout.computeStructuralWidthDp(content);
        int heightDp = Math.max(
                resolveDimenDp(content, R.dimen.floating_control_height, 140),
                FloatingWindowContentLayout.resolveCurrentBoardHeightDp()
        ) + FloatingWindowContentLayout.TIP_ESTIMATE_HEIGHT_DP;

        int widthPx = FloatingWindowContentLayout.dp(content.getContext(), widthDp);
        int heightPx = FloatingWindowContentLayout.dp(content.getContext(), heightDp);
        return new int[]{Math.max(1, widthPx), Math.max(1, heightPx)};
    }

    /**
     * Returns true only when the old base matches the design estimate and the new size is more
     * than 24 px smaller in at least one axis.
     */
    private static boolean shouldRebaseSemanticBase(View content, int oldBaseWidth, int oldBaseHeight, int newWidth, int newHeight) {
        if (content == null || oldBaseWidth <= 0 || oldBaseHeight <= 0 || newWidth <= 0 || newHeight <= 0) {
            return false;
        }

        int[] design = computeDesignBaseSizePx(content);
        boolean baseWasDesignSized =
                Math.abs(oldBaseWidth - design[0]) <= BASE_SIZE_DELTA_THRESHOLD_PX &&
                        Math.abs(oldBaseHeight - design[1]) <= BASE_SIZE_DELTA_THRESHOLD_PX;

        boolean newIsLarger =
                newWidth + 24 >= oldBaseWidth &&
                        newHeight + 24 >= oldBaseHeight;

        return baseWasDesignSized && !newIsLarger;
    }

    /**
     * Converts a pixel dimension back to dp, at least 1. Example: 420 px at density 3 gives 140.
     * Any failure reading the resource returns the fallback.
     */
    private static int resolveDimenDp(View content, int dimenRes, int fallbackDp) {
        if (content == null) return fallbackDp;
        try {
            float dimenPx = content.getResources().getDimension(dimenRes);
            float density = content.getResources().getDisplayMetrics().density;
            if (density <= 0f) density = 1f;
            return Math.max(1, Math.round(dimenPx / density));
        } catch (Throwable ignore) {
            return fallbackDp;
        }
    }

    /**
     * Compares the board container's laid-out width with the target board width in pixels minus
     * the tolerance; a missing container counts as not ready.
     */
    private static boolean isBoardColumnReadyForScale(View content) {
        if (content == null) return false;

        View floatBoardContainer = content.findViewById(R.id.xq_board_container);
        if (floatBoardContainer == null) return false;

        int targetWidthPx = FloatingWindowContentLayout.dp(
                content.getContext(),
                FloatingWindowContentLayout.resolveCurrentBoardWidthDp()
        );

        int minBoardWidth = targetWidthPx - FloatingWindowContentLayout.MIN_SIZE_TOLERANCE_PX;

        return floatBoardContainer.getWidth() >= Math.max(1, minBoardWidth);
    }

    /**
     * Requires the raw size to be usable, the board column to be wide enough and the stable size
     * derived from the raw size to be usable as well.
     */
    private static boolean isContentSizeReadyForScale(View content, int width, int height) {
        if (width <= 0 || height <= 0) return false;
        if (!isMeasuredContentSizeUsable(width, height)) return false;
        if (!isBoardColumnReadyForScale(content)) return false;

        int[] stable = computeStableRenderSizePx(content, width, height);
        return isMeasuredContentSizeUsable(stable[0], stable[1]);
    }

    private static FrameLayout.LayoutParams buildHandleLayoutParams(Context context) {
        int touchSizePx = dp(context, HANDLE_TOUCH_TARGET_DP);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(touchSizePx, touchSizePx);
        // Top-start gravity makes the margins set by syncExternalHandleToBoardCorner act as left
        // and top offsets inside the wrapper.
        lp.gravity = Gravity.TOP | Gravity.START;
        return lp;
    }

    /**
     * Transparent but clickable and long-clickable, so it receives touches over the board corner
     * without drawing anything until it is armed.
     */
    private static View createExternalHandle(Context context) {
        FrameLayout handleRoot = new FrameLayout(context);
        handleRoot.setClickable(true);
        handleRoot.setFocusable(true);
        handleRoot.setLongClickable(true);
        handleRoot.setBackgroundResource(android.R.color.transparent);
        return handleRoot;
    }

    /**
     * Armed shows the active hotspot drawable at full alpha and 4% larger, and disarmed reverts.
     * The first child's alpha changes only when a child is present.
     */
    private static void setResizeHandleArmedState(View handleRoot, boolean armed) {
        if (handleRoot == null) return;
        try {
            handleRoot.setBackgroundResource(armed
                    ? R.drawable.resize_handle_hotspot_active
                    : android.R.color.transparent);
            handleRoot.setAlpha(armed ? 1f : 0.92f);
            handleRoot.setScaleX(armed ? 1.04f : 1.0f);
            handleRoot.setScaleY(armed ? 1.04f : 1.0f);

            if (handleRoot instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) handleRoot;
                if (group.getChildCount() > 0) {
                    View innerVisual = group.getChildAt(0);
                    innerVisual.setAlpha(armed ? 1f : 0.88f);
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Prefers the cached base; otherwise it adopts any positive laid-out size as the base and
     * stores it. Returns null when neither exists.
     */
    private static int[] ensureBaseSize(NewFloatingWindowService svc, View content) {
        if (svc == null || content == null) return null;

        int baseWidth = svc.getFloatWindowBaseWidthPx();
        int baseHeight = svc.getFloatWindowBaseHeightPx();
        if (baseWidth > 0 && baseHeight > 0) {
            return new int[]{baseWidth, baseHeight};
        }

        int width = content.getWidth();
        int height = content.getHeight();
        if (width > 0 && height > 0) {
            svc.setFloatWindowBaseSizePx(width, height);
            return new int[]{width, height};
        }
        return null;
    }

    /**
     * Order: cached render size, then a stable size from a usable measurement with a ready board
     * (stored as render), then the base size (not stored as render), and 1x1 when even the base is
     * unknown.
     */
    private static int[] ensureRenderSize(NewFloatingWindowService svc, View content) {
        if (svc == null || content == null) return new int[]{1, 1};

        int renderWidth = svc.getFloatWindowRenderWidthPx();
        int renderHeight = svc.getFloatWindowRenderHeightPx();
        if (renderWidth > 0 && renderHeight > 0) {
            logMode1Sizing(svc, "renderSize-cache", "render=" + renderWidth + "x" + renderHeight);
            return new int[]{renderWidth, renderHeight};
        }

        int measuredWidth = content.getWidth();
        int measuredHeight = content.getHeight();
        if (isMeasuredContentSizeUsable(measuredWidth, measuredHeight) && isBoardColumnReadyForScale(content)) {
            int[] stable = computeStableRenderSizePx(content, measuredWidth, measuredHeight);
            svc.setFloatWindowRenderSizePx(stable[0], stable[1]);
            logMode1Sizing(svc, "renderSize-measured", "render=" + stable[0] + "x" + stable[1] + " measured=" + measuredWidth + "x" + measuredHeight);
            return stable;
        }

        int[] base = ensureBaseSize(svc, content);
        if (base == null) {
            return new int[]{1, 1};
        }

        logMode1Sizing(svc, "renderSize-fallback", "base=" + base[0] + "x" + base[1]);
        return base;
    }

    private static int[] normalizeInitialReconcileSize(View content, int measuredWidth, int measuredHeight) {
        return computeStableRenderSizePx(content, measuredWidth, measuredHeight);
    }

    /**
     * Without content, only clamps to at least 1 px. Otherwise it delegates with the raw
     * measurements, not the clamped ones.
     */
    private static int[] computeStableRenderSizePx(View content, int measuredWidth, int measuredHeight) {
        int safeWidth = Math.max(1, measuredWidth);
        int safeHeight = Math.max(1, measuredHeight);

        if (content == null) {
            return new int[]{safeWidth, safeHeight};
        }

        return FloatingWindowContentLayout.computeStableRenderSizePx(content, measuredWidth, measuredHeight);
    }

    /**
     * Example: measured 10, cached 600 and fallback 900 returns 600, because 10 is under the 24 px
     * usable minimum.
     */
    private static int chooseInitialStableSize(int measured, int cached, int fallback) {
        if (measured >= MIN_USABLE_MEASURE_PX) return measured;
        if (cached >= MIN_USABLE_MEASURE_PX) return cached;
        return Math.max(1, fallback);
    }

    /**
     * A target of zero or less becomes 1. If the maximum falls below the minimum, it is raised so
     * the minimum wins. Example: min 0.86, max 1.19 and target 1.5 returns 1.19.
     */
    private static float clampScale(NewFloatingWindowService svc, View content, int baseWidth, int baseHeight, float targetScale) {
        float s = targetScale > 0f ? targetScale : 1f;
        float minScale = computeMinScale(svc, content, baseWidth, baseHeight);
        float maxScale = computeMaxScale(svc, baseWidth, baseHeight);
        if (maxScale < minScale) maxScale = minScale;
        if (s < minScale) s = minScale;
        if (s > maxScale) s = maxScale;
        return s;
    }

    /**
     * The smaller per-axis ratio of 92% of the screen to the base; it returns 1 when the screen or
     * base is unknown, the calculation throws or the result is not positive.
     */
    private static float computeScreenFitScale(NewFloatingWindowService svc, int baseWidth, int baseHeight) {
        float screenFitScale = 1.0f;

        try {
            if (svc == null || baseWidth <= 0 || baseHeight <= 0) {
                return screenFitScale;
            }

            int screenWidth = svc.getScreenWidth();
            int screenHeight = svc.getScreenHeight();
            if (screenWidth > 0 && screenHeight > 0) {
                float maxWidthScale = (screenWidth * MIN_TOTAL_SCREEN_FIT_FRACTION) / baseWidth;
                float maxHeightScale = (screenHeight * MIN_TOTAL_SCREEN_FIT_FRACTION) / baseHeight;
                screenFitScale = Math.min(maxWidthScale, maxHeightScale);
            }
        } catch (Throwable ignore) {
            screenFitScale = 1.0f;
        }

        if (screenFitScale <= 0f) {
            return 1.0f;
        }
        return screenFitScale;
    }

    /**
     * Converts the screen to dp and shrinks the reference size proportionally until it fits 92% of
     * it. Example: 720 px wide at density 2 gives a 331.2 dp limit, so the ratio is 0.974 and the
     * size becomes 331.2x146.1 dp, which is 662x292 px.
     */
    private static int[] computeDynamicMinTotalSizePx(NewFloatingWindowService svc, View content) {
        float densityScale = 1.0f;

        if (content != null) {
            densityScale = content.getResources().getDisplayMetrics().density;
            if (densityScale <= 0f) {
                densityScale = 1.0f;
            }
        }

        float minWidthDp = MIN_TOTAL_WIDTH_REF_DP;
        float minHeightDp = MIN_TOTAL_HEIGHT_REF_DP;

        if (svc != null) {
            int screenWidth = svc.getScreenWidth();
            int screenHeight = svc.getScreenHeight();
            if (screenWidth > 0 && screenHeight > 0) {
                float maxWidthDp = (screenWidth / densityScale) * MIN_TOTAL_SCREEN_FIT_FRACTION;
                float maxHeightDp = (screenHeight / densityScale) * MIN_TOTAL_SCREEN_FIT_FRACTION;

                minWidthDp = MIN_TOTAL_WIDTH_REF_DP;
                minHeightDp = MIN_TOTAL_HEIGHT_REF_DP;

                // Shrink the reference size proportionally until it fits the screen.
                if (minWidthDp > maxWidthDp) {
                    float ratio = maxWidthDp / MIN_TOTAL_WIDTH_REF_DP;
                    minWidthDp = maxWidthDp;
                    minHeightDp = MIN_TOTAL_HEIGHT_REF_DP * ratio;
                }

                // If the height also overflows, the width is recomputed from the reference using
                // the height ratio, replacing the width adjustment above.
                if (minHeightDp > maxHeightDp) {
                    float ratio = maxHeightDp / MIN_TOTAL_HEIGHT_REF_DP;
                    minHeightDp = maxHeightDp;
                    minWidthDp = MIN_TOTAL_WIDTH_REF_DP * ratio;
                }
            }
        }

        int minWidthPx = Math.max(1, Math.round(minWidthDp * densityScale));
        int minHeightPx = Math.max(1, Math.round(minHeightDp * densityScale));
        return new int[]{minWidthPx, minHeightPx};
    }

    /**
     * The floor is the larger of the hard factor and the absolute-minimum ratio, times the
     * screen-fit scale, but never above the screen-fit scale itself.
     */
    private static float computeMinScale(NewFloatingWindowService svc, View content, int baseWidth, int baseHeight) {
        float screenFitScale = computeScreenFitScale(svc, baseWidth, baseHeight);

        if (content == null || baseWidth <= 0 || baseHeight <= 0) {
            return screenFitScale * HARD_MIN_SCALE;
        }

        int[] absoluteMinPx = computeDynamicMinTotalSizePx(svc, content);
        int absoluteMinWidth = absoluteMinPx[0];
        int absoluteMinHeight = absoluteMinPx[1];

        int viewWidth = content.getWidth();
        int viewHeight = content.getHeight();

        // The content's laid-out width is its unscaled render size, so the scale can never drop
        // below 78% of the current size in either axis.
        if (viewWidth > 0) {
            int softMinWidth = Math.round(viewWidth * HARD_MIN_SCALE);
            absoluteMinWidth = Math.max(absoluteMinWidth, softMinWidth);
        }

        if (viewHeight > 0) {
            int softMinHeight = Math.round(viewHeight * HARD_MIN_SCALE);
            absoluteMinHeight = Math.max(absoluteMinHeight, softMinHeight);
        }

        float minScaleByWidth = absoluteMinWidth / (float) baseWidth;
        float minScaleByHeight = absoluteMinHeight / (float) baseHeight;
        float absoluteMinScale = Math.max(minScaleByWidth, minScaleByHeight);

        // Example: base 900x500, screen fit 1.104 and soft minimums 702x390 give ratios of 0.78,
        // so the result is 0.78 × 1.104 = 0.861.
        return Math.min(Math.max(HARD_MIN_SCALE * screenFitScale, absoluteMinScale * screenFitScale), screenFitScale);
    }

    /**
     * The smaller of 2.2 and the per-axis ratio of 99% of the screen to the base. Example: 1080 px
     * wide and base 900 gives 1.188. It returns 2.2 when inputs are unknown.
     */
    private static float computeMaxScale(NewFloatingWindowService svc, int baseWidth, int baseHeight) {
        float maxScale = HARD_MAX_SCALE;
        try {
            if (svc == null || baseWidth <= 0 || baseHeight <= 0) return HARD_MAX_SCALE;
            int screenWidth = svc.getScreenWidth();
            int screenHeight = svc.getScreenHeight();
            if (screenWidth <= 0 || screenHeight <= 0) return HARD_MAX_SCALE;

            float maxWidthScale = (screenWidth * MAX_TOTAL_SCREEN_FIT_FRACTION) / baseWidth;
            float maxHeightScale = (screenHeight * MAX_TOTAL_SCREEN_FIT_FRACTION) / baseHeight;
            float fitMaxScale = Math.min(maxWidthScale, maxHeightScale);
            if (fitMaxScale > 0f) {
                maxScale = Math.min(HARD_MAX_SCALE, fitMaxScale);
            }
        } catch (Throwable ignore) {
        }
        return maxScale;
    }

    /**
     * Keeps the window inside the screen when it fits and pins it to 0 when it is larger. Example:
     * screen width 1080, window 1000 and x 200 gives x 80. The result is persisted and mirrored
     * into the FloatWindowActions offsets.
     */
    private static void clampWindowPosition(NewFloatingWindowService svc, WindowManager.LayoutParams lp) {
        if (svc == null || lp == null) return;

        try {
            int screenWidth = svc.getScreenWidth();
            int screenHeight = svc.getScreenHeight();
            if (screenWidth <= 0 || screenHeight <= 0) return;

            int maxX = Math.max(0, screenWidth - lp.width);
            int maxY = Math.max(0, screenHeight - lp.height);

            if (lp.x < 0) lp.x = 0;
            if (lp.y < 0) lp.y = 0;
            if (lp.x > maxX) lp.x = maxX;
            if (lp.y > maxY) lp.y = maxY;

            SessionManager.setFloatBoardWindowPosition(lp.x, lp.y);
            FloatWindowActions.layoutXOffset = lp.x;
            FloatWindowActions.layoutYOffset = lp.y;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns without binding if the content view is not yet stored on the service.
     */
    private static void bindResizeHandle(NewFloatingWindowService svc, View externalHandle) {
        if (svc == null || externalHandle == null) return;

        View content = svc.getFloatContentView();
        if (content == null) return;

        // Resizing is armed by a short press-and-hold; moving beyond the touch slop before that cancels it.
        externalHandle.setOnTouchListener(new View.OnTouchListener() {
            private final Handler mainHandler = new Handler(Looper.getMainLooper());
            // Never less than 8 px, even on displays whose scaled system slop is smaller.
            private final int touchSlop = Math.max(8, ViewConfiguration.get(externalHandle.getContext()).getScaledTouchSlop());

            private boolean armed;
            private boolean resizing;
            private boolean armCanceled;

            private float startScale;
            private int baseW;
            private int baseH;

            private float startRawX;
            private float startRawY;

            private float latestRawX;
            private float latestRawY;

            private float armedRawX;
            private float armedRawY;
            private float armedScale;

            // Runs 200 ms after the press unless canceled. It anchors scaling at the pointer
            // position and scale at arming time, so small movement during the hold never changes
            // the size.
            private final Runnable armResize = new Runnable() {
                @Override
                public void run() {
                    if (armCanceled) return;
                    armed = true;
                    armedScale = svc.getFloatWindowScale() > 0f ? svc.getFloatWindowScale() : startScale;
                    armedRawX = latestRawX;
                    armedRawY = latestRawY;
                    setResizeHandleArmedState(externalHandle, true);
                    try {
                        externalHandle.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                    } catch (Throwable ignore) {
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null) return false;

                // Updated before the switch on every event, so armResize always anchors at the
                // latest pointer position.
                latestRawX = event.getRawX();
                latestRawY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Stops parent views from taking the gesture while the handle is held.
                        ViewParent parent = v.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }

                        startScale = svc.getFloatWindowScale();
                        if (startScale <= 0f) startScale = 1.0f;

                        int[] baseSize = ensureBaseSize(svc, content);
                        // Without a known base size the gesture is consumed but arming is not
                        // scheduled.
                        if (baseSize == null) return true;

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
                        setResizeHandleArmedState(externalHandle, false);

                        mainHandler.removeCallbacks(armResize);
                        mainHandler.postDelayed(armResize, RESIZE_LONG_PRESS_MS);
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (baseW <= 0 || baseH <= 0) return true;

                        float startDdx = event.getRawX() - startRawX;
                        float startDdy = event.getRawY() - startRawY;

                        // Moving past the slop before arming cancels the long press for the rest
                        // of this gesture, since only a new press resets armCanceled.
                        if (!armed) {
                            if (Math.hypot(startDdx, startDdy) > touchSlop) {
                                armCanceled = true;
                                setResizeHandleArmedState(externalHandle, false);
                                mainHandler.removeCallbacks(armResize);
                            }
                            return true;
                        }

                        float armedDdx = event.getRawX() - armedRawX;
                        float armedDdy = event.getRawY() - armedRawY;

                        // After arming, the pointer must move another slop distance from the
                        // anchor before resizing starts; the first step gives a tick of haptic
                        // feedback.
                        if (!resizing) {
                            if (Math.hypot(armedDdx, armedDdy) < touchSlop) {
                                return true;
                            }
                            resizing = true;
                            try {
                                v.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                            } catch (Throwable ignore) {
                            }
                        }

                        // Averages the horizontal and vertical drag, so dragging right or down
                        // grows the window. Example: base 900x500 and a drag of +100,+60 gives
                        // 80/500 × 1.45 = 0.232, so 1.0 becomes 1.232 before clamping.
                        float delta = (armedDdx + armedDdy) * 0.5f;
                        float dragSpeed = 1.0f / Math.max(1f, Math.min(baseW, baseH));
                        float ns = armedScale + delta * dragSpeed * RESIZE_SENSITIVITY;
                        applyScale(svc, ns, false);
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Stops any pending arm; only a gesture that actually resized reapplies
                        // the final scale with persistence.
                        armCanceled = true;
                        mainHandler.removeCallbacks(armResize);
                        setResizeHandleArmedState(externalHandle, false);
                        if (resizing) {
                            applyScale(svc, svc.getFloatWindowScale(), true);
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
     * Moves the handle so its bottom-right corner sits on the scaled board's bottom-right corner
     * inside the wrapper.
     */
    private static void syncExternalHandleToBoardCorner(NewFloatingWindowService svc) {
        if (svc == null) return;

        View wrapper = svc.getFloatView();
        View content = svc.getFloatContentView();
        if (!(wrapper instanceof FrameLayout) || !(content instanceof ViewGroup)) return;

        View boardContainer = content.findViewById(R.id.xq_board_container);
        View handle = findExternalHandle((FrameLayout) wrapper);
        if (boardContainer == null || handle == null) return;

        Rect rect = new Rect();
        // Converts the board's bounds into content coordinates, then multiplies by the content
        // scale, which matches applyScale's top-left pivot.
        boardContainer.getDrawingRect(rect);
        ((ViewGroup) content).offsetDescendantRectToMyCoords(boardContainer, rect);

        float scale = content.getScaleX();
        if (scale <= 0f) scale = 1f;

        // Align the handle's bottom-right corner with the scaled board's bottom-right corner.
        int handleTouchSize = dp(content.getContext(), HANDLE_TOUCH_TARGET_DP);
        // Example: board corner at 600,450, scale 1.2 and a 252 px touch area (84 dp at density 3)
        // gives left 468 and top 288; negative values are clamped to 0.
        int handleLeft = Math.round(rect.right * scale) - handleTouchSize;
        int handleTop = Math.round(rect.bottom * scale) - handleTouchSize;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) handle.getLayoutParams();
        int newLeft = Math.max(0, handleLeft);
        int newTop = Math.max(0, handleTop);
        // Skips setLayoutParams when nothing moved, avoiding another layout request on every
        // applyScale.
        if (lp.leftMargin == newLeft && lp.topMargin == newTop) return;

        lp.leftMargin = newLeft;
        lp.topMargin = newTop;
        handle.setLayoutParams(lp);
    }

    /**
     * Searches only direct children of the wrapper and returns the first tagged one.
     */
    private static View findExternalHandle(FrameLayout wrapper) {
        if (wrapper == null) return null;
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            View child = wrapper.getChildAt(i);
            if (RESIZE_HANDLE_TAG.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Rounds to the nearest pixel; without a context the dp value is returned unchanged.
     */
    private static int dp(Context context, int dpValue) {
        if (context == null) return dpValue;
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dpValue * density);
    }

    private static boolean isMeasuredContentSizeUsable(int width, int height) {
        return width >= MIN_USABLE_MEASURE_PX && height >= MIN_USABLE_MEASURE_PX;
    }
}

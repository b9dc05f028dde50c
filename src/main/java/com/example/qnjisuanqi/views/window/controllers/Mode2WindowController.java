/*
 * Builds the Mode 2 floating window and keeps its cached pixel size in step with its content.
 * attach inflates the layout, prepares the board containers, wraps the content, adds the wrapper
 * to the WindowManager and stores the binding, layout params and views on the service. Board and
 * record-indicator setup is posted to run later, after which a one-shot layout listener stores the
 * measured, widened size as both base and render size. The refit methods read the binding and
 * content view that attach stored, so they only take effect after attach. They clear the cached
 * size, reset the content to wrap_content and cache the size again after the next layout.
 */
package com.example.qnjisuanqi.views.window.controllers;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.utils.FloatUiContext;
import com.example.qnjisuanqi.views.GameDataDisplayManager;
import com.example.qnjisuanqi.views.RecordStatusIndicator;
import com.example.qnjisuanqi.views.binding.BindingAdapters;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.window.layout.FloatingWindowContentLayout;

/**
 * Mode 2 浮窗的建立與尺寸重新套用。
 */
public final class Mode2WindowController {

    private static final String LOGTAG = "Mode2WindowCtrl";

    private Mode2WindowController() {
    }

    /**
     * Writes only when shouldLogMode2Sizing returns true, and swallows any Throwable from logging
     * so sizing work is never interrupted by it.
     */
    private static void logMode2Sizing(String phase, String msg) {
        if (!shouldLogMode2Sizing()) {
            return;
        }
        try {
            Log.d(LOGTAG, "[mode2.size] " + phase + " " + msg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Mode 2 用的 inflate + wrap content 包裝，並加入 WindowManager。
     */
    public static FloatingLayout2Binding attach(
            NewFloatingWindowService service,
            WindowManager windowManager,
            Context context
    ) {
        // Returns before touching any service state, so a failed attach leaves the previous
        // snapshot and views in place.
        if (service == null || windowManager == null || context == null) {
            return null;
        }

        // 清除舊的尺寸快照與內容 view
        service.setFloatWindowBaseSizePx(0, 0);
        service.setFloatWindowRenderSizePx(0, 0);
        service.setFloatContentView(null);

        FloatingLayout2Binding binding2 = FloatingLayout2Binding.inflate(FloatUiContext.layoutInflater(context));
        View contentView = binding2.getRoot();
        // Board sizing and clip flags must be applied before wrapping and adding the view, so the
        // first measure already uses the themed board size.
        FloatingWindowContentLayout.prepareMode2Containers(binding2);
        FrameLayout measuredRoot = FloatingWindowContentLayout.createWrappedContent(context, contentView);
        if (measuredRoot == null) {
            return null;
        }

        WindowManager.LayoutParams params = FloatingWindowContentLayout.createWrapContentLayoutParams(
                service.getLayoutType(),
                SessionManager.floatWindowXSafe(),
                SessionManager.floatWindowYSafe()
        );

        // If addView throws, none of the service setters below run, so the service keeps its
        // cleared size and null content view.
        windowManager.addView(measuredRoot, params);

        service.setBinding2(binding2);
        service.setFloatWindowLayoutParam(params);
        service.setFloatView(measuredRoot);
        service.setFloatContentView(contentView);

        // binding ready 後初始化棋盤與錄局提示
        contentView.post(() -> {
            try {
                BindingFacade adapter = BindingAdapters.getAdapter(binding2);
                NewFloatingWindowService.setCachedBindingAdapter(adapter);
                GameDataDisplayManager mgr = service.getGameDataDisplayManagerSafe();
                if (mgr != null && adapter != null) {
                    mgr.ensureBoardReady(adapter);
                }
                RecordStatusIndicator indicator = service.getRecordStatusIndicator();
                if (indicator != null) {
                    indicator.onBindingReady();
                }
            } catch (Throwable ignored) {
            }

            // The listener is registered right after requestLayout, so the pass it observes
            // includes the board and indicator changes made above.
            contentView.requestLayout();
            cacheStableSizeAfterLayout(service, contentView);
        });

        return binding2;
    }

    /**
     * Resizes after a configuration change. Board sizing is reapplied first, which still happens
     * when there is no content view. The content is then reset to wrap_content so it measures at
     * its natural size instead of a size fixed earlier.
     */
    public static void refitForConfigurationChange(NewFloatingWindowService service) {
        if (service == null) {
            return;
        }
        FloatingLayout2Binding binding = service.getBinding2();
        if (binding != null) {
            FloatingWindowContentLayout.applyCurrentBoardSizing(binding);
        }
        View content = service.getFloatContentView();
        if (content == null) {
            return;
        }
        service.setFloatWindowBaseSizePx(0, 0);
        service.setFloatWindowRenderSizePx(0, 0);
        FloatingWindowContentLayout.resetContentLayoutSize(content);
        logMode2Sizing("refit", "reset content lp to wrap_content");
        content.requestLayout();
        cacheStableSizeAfterLayout(service, content);
    }

    /**
     * Applies the new theme's board size and then runs the same reset-and-recache sequence as a
     * configuration change, which applies board sizing once more.
     */
    public static void refitForBoardThemeChange(NewFloatingWindowService service) {
        if (service == null) {
            return;
        }
        FloatingLayout2Binding binding = service.getBinding2();
        if (binding != null) {
            FloatingWindowContentLayout.applyCurrentBoardSizing(binding);
        }
        refitForConfigurationChange(service);
    }

    /**
     * If the observer is no longer alive nothing is registered, and the cached sizes stay at 0
     * until another refit.
     */
    private static void cacheStableSizeAfterLayout(NewFloatingWindowService service, View contentView) {
        if (service == null || contentView == null) {
            return;
        }
        ViewTreeObserver observer = contentView.getViewTreeObserver();
        if (!observer.isAlive()) {
            return;
        }

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = contentView.getWidth();
                int h = contentView.getHeight();
                // Passes where either side is below 24 px, such as a 0x0 first pass, are skipped
                // and the listener stays registered for the next layout.
                if (w < FloatingWindowContentLayout.MIN_USABLE_MEASURE_PX
                        || h < FloatingWindowContentLayout.MIN_USABLE_MEASURE_PX) {
                    return;
                }
                // The width may grow to the structural minimum while the height stays as measured,
                // and both base and render size receive the same pair.
                int[] stable = FloatingWindowContentLayout.computeStableRenderSizePx(contentView, w, h);
                service.setFloatWindowBaseSizePx(stable[0], stable[1]);
                service.setFloatWindowRenderSizePx(stable[0], stable[1]);
                logMode2Sizing("layout", "measured=" + w + "x" + h
                        + " stable=" + stable[0] + "x" + stable[1]
                        + " debugVisible=" + isDebugPanelVisible(contentView));
                // Removing the listener after the first usable pass keeps later layouts from
                // overwriting the cached size.
                removeSelf(contentView, this);
            }
        });
    }

    private static boolean shouldLogMode2Sizing() {
        return false;
    }

    /**
     * Used only for the log message; any lookup failure is reported as not visible.
     */
    private static boolean isDebugPanelVisible(View contentView) {
        if (contentView == null) {
            return false;
        }
        try {
            View debugPanel = contentView.findViewById(R.id.float_test_log_container);
            return debugPanel != null && debugPanel.getVisibility() == View.VISIBLE;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A fresh observer is fetched from the view because the one captured when the listener was
     * added may no longer be alive.
     */
    private static void removeSelf(View owner, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (owner == null || listener == null) {
            return;
        }
        try {
            ViewTreeObserver observer = owner.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(listener);
            }
        } catch (Throwable ignored) {
        }
    }
}

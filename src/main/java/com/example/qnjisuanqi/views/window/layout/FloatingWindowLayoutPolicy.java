/*
 * Sets the floating window's gravity, width and height for the current mode without measuring any
 * views. Mode 1 switches from wrap_content to the cached render size once the service reports its
 * initial layout as ready. Mode 2 always uses wrap_content. The caller must pass the result to
 * updateViewLayout.
 */
package com.example.qnjisuanqi.views.window.layout;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;

/**
 * Mode1 / Mode2 浮窗 LayoutParams 策略，与 View 內容測量解耦。
 *
 * <ul>
 *   <li><b>初始</b>：WRAP_CONTENT。</li>
 *   <li><b>Mode1 已完成初始佈局</b>：使用快取的 render 寬高（無效時仍為 WRAP_CONTENT）。</li>
 * </ul>
 */
public final class FloatingWindowLayoutPolicy {

    private FloatingWindowLayoutPolicy() {
    }

    /**
     * 僅套用 width/height/gravity；{@code windowManager.updateViewLayout} 由呼叫方負責。
     */
    public static void apply(NewFloatingWindowService service, WindowManager.LayoutParams lp) {
        if (service == null || lp == null) {
            return;
        }
        Mode mode = Mode.current();
        // Gravity is always top-start, matching the parameters built at attach time, so x and y
        // keep the same origin.
        lp.gravity = Gravity.TOP | Gravity.START;
        if (mode == Mode.MODE1) {
            applyMode1(service, lp);
        } else {
            applyMode2(service, lp);
        }
    }

    private static void applyMode1(NewFloatingWindowService service, WindowManager.LayoutParams lp) {
        // Until the initial layout is ready, wrap_content lets the first measure determine the
        // window size.
        if (!service.isMode1InitialLayoutReady()) {
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            return;
        }

        int renderW = service.getFloatWindowRenderWidthPx();
        int renderH = service.getFloatWindowRenderHeightPx();
        // A size of 0, such as right after the snapshot is cleared, falls back to wrap_content
        // instead of giving a zero-sized window.
        lp.width = renderW > 0 ? renderW : ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = renderH > 0 ? renderH : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Mode 2 ignores the cached render size, so its window always follows the content's measured
     * size.
     */
    private static void applyMode2(NewFloatingWindowService service, WindowManager.LayoutParams lp) {
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}

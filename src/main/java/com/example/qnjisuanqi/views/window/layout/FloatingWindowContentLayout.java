/*
 * Holds the sizing rules for floating-window content as static helpers. Board container sizes come
 * from ThemeBoardSizingResolver in dp and are converted to px with the view's display density. The
 * helpers turn off clipping on the content containers, wrap the content in a FrameLayout that
 * carries the background, and build wrap_content window parameters. They also compute a stable
 * render size that is at least the structural width. The layout-parameter setters skip
 * setLayoutParams when the value is unchanged, which avoids extra layout requests.
 */
package com.example.qnjisuanqi.views.window.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.views.FloatWindowLayoutHelper;

/**
 * 浮窗內容容器尺寸規则。
 *
 * <p>怎麼改：
 * - 改 Mode1 / Mode2 inflate 後，xqBoard 寬高 / wrap_content 下的棋盤區寬高。
 * - 改浮窗外層 clipChildren 規则。
 * - 改浮窗初始 width / height LayoutParams。</p>
 */
public final class FloatingWindowContentLayout {

    /**
     * Added to every structural width computed by computeStructuralWidthDp.
     */
    public static final int LEFT_COLUMN_WIDTH_DP = 218;
    /** 可用量測尺寸的最小值（px），低於此值不快取尺寸。 */
    public static final int MIN_USABLE_MEASURE_PX = 24;
    /** 條件變化後重新量測允許的尺寸誤差（px）。 */
    public static final int MIN_SIZE_TOLERANCE_PX = 8;
    public static final int TIP_ESTIMATE_HEIGHT_DP = 24;
    /**
     * Added to the structural width only while the debug log container is visible.
     */
    public static final int DEBUG_PANEL_WIDTH_DP = 48;

    private FloatingWindowContentLayout() {
    }

    /**
     * 初始化 Mode1 的內部容器：關鍵容器都不裁切 padding 與 children，並套用目前棋盤尺寸。
     */
    public static void prepareMode1Containers(FloatingLayoutBinding binding) {
        if (binding == null) {
            return;
        }
        // Each ViewGroup between the board and the wrapper must stop clipping; one clipping level
        // in the chain would still cut off anything drawn outside its bounds.
        setClipFlags(binding.getRoot());
        setClipFlags(binding.gameRunningContentContainer);
        setClipFlags(binding.xqBoardContainer);
        applyCurrentBoardSizing(binding);
    }

    /**
     * 初始化 Mode2 的內部容器：root/content/board 都不裁切 padding 與 children，並套用目前棋盤尺寸。
     */
    public static void prepareMode2Containers(FloatingLayout2Binding binding) {
        if (binding == null) {
            return;
        }
        setClipFlags(binding.getRoot());
        setClipFlags(binding.gameRunningContentContainer);
        setClipFlags(binding.xqBoardContainer);
        applyCurrentBoardSizing(binding);
    }

    /**
     * 讀取目前主題棋盤套用後的寬度（dp）。
     */
    public static int resolveCurrentBoardWidthDp() {
        // Each call goes through currentBoardSpec, which parses the theme JSON again.
        return ThemeBoardSizingResolver.currentBoardSpec().boardWidthDp;
    }

    public static int resolveCurrentBoardHeightDp() {
        return ThemeBoardSizingResolver.currentBoardSpec().boardHeightDp;
    }

    /**
     * 依目前主題棋盤尺寸設定棋盤容器寬高。
     */
    public static void applyCurrentBoardSizing(FloatingLayoutBinding binding) {
        if (binding == null) {
            return;
        }
        ThemeBoardSizingResolver.BoardSpec spec = ThemeBoardSizingResolver.currentBoardSpec();
        updateViewSizeDp(binding.xqBoardContainer, spec.boardWidthDp, spec.boardHeightDp);
    }

    public static void applyCurrentBoardSizing(FloatingLayout2Binding binding) {
        if (binding == null) {
            return;
        }
        ThemeBoardSizingResolver.BoardSpec spec = ThemeBoardSizingResolver.currentBoardSpec();
        updateViewSizeDp(binding.xqBoardContainer, spec.boardWidthDp, spec.boardHeightDp);
        // In Mode 2 the action column is held to the board's height, and the running-content
        // container is reset to wrap_content so its width follows the board width just set.
        updateViewHeightDp(binding.getRoot().findViewById(R.id.board_action_column), spec.boardHeightDp);
        setWrapContentWidth(binding.gameRunningContentContainer);
    }

    /**
     * 建立不裁切內容的包裝容器，圓角與底色只設在這個外層。
     */
    public static FrameLayout createWrappedContent(Context context, View content) {
        // Returns null when either argument is null; attach treats that as a failure.
        if (context == null || content == null) {
            return null;
        }
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setClipChildren(false);
        wrapper.setClipToPadding(false);
        wrapper.setBackgroundResource(R.drawable.shape_af000000_10);
        // The content's own background is removed so only the wrapper's rounded background is
        // drawn.
        content.setBackground(null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The content is anchored at top-start and keeps its wrap_content size inside the wrapper.
        lp.gravity = Gravity.TOP | Gravity.START;
        wrapper.addView(content, lp);
        return wrapper;
    }

    /**
     * 浮窗窗口只使用 WRAP_CONTENT。
     */
    public static WindowManager.LayoutParams createWrapContentLayoutParams(int layoutType, int x, int y) {
        return FloatWindowLayoutHelper.createLayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                Gravity.TOP | Gravity.START,
                x,
                y
        );
    }

    /**
     * 基於目前內容 measured size 與結構寬度計算 px 維度。
     */
    public static int[] computeStableRenderSizePx(View contentView, int measuredW, int measuredH) {
        // Both sides are clamped to at least 1 px, so a 0 or negative measurement never yields an
        // empty size.
        int w = Math.max(1, measuredW);
        int h = Math.max(1, measuredH);
        if (contentView == null) {
            return new int[]{w, h};
        }
        int structuralWidthDp = computeStructuralWidthDp(contentView);
        int structuralWidthPx = dp(contentView.getContext(), structuralWidthDp);
        // Example: left column 218 dp plus a visible 48 dp debug panel gives 266 dp; at density
        // 2.75 that rounds to 732 px, so a measured width of 700 px becomes 732 px.
        w = Math.max(w, structuralWidthPx);
        return new int[] { w, h };
    }

    /**
     * The board width is included only when the content has no board_action_column view, or when
     * contentView is null. Example: 218 plus a 127 dp board gives 345 dp.
     */
    public static int computeStructuralWidthDp(View contentView) {
        int res = LEFT_COLUMN_WIDTH_DP;
        if (contentView == null || contentView.findViewById(R.id.board_action_column) == null) {
            res += resolveCurrentBoardWidthDp();
        }
        if (contentView == null) {
            return res;
        }
        View debugPanel = contentView.findViewById(R.id.float_test_log_container);
        if (debugPanel != null && debugPanel.getVisibility() == View.VISIBLE) {
            res += DEBUG_PANEL_WIDTH_DP;
        }
        return res;
    }

    /**
     * Fixes the width at the target so the height is measured at that width; a width of 0 or less
     * falls back to wrap_content. Only FrameLayout.LayoutParams are changed, which is what
     * createWrappedContent gives the content.
     */
    public static void prepareContentForIntrinsicHeightMeasure(View contentView, int targetWidthPx) {
        if (contentView == null) {
            return;
        }
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
        frameParams.width = targetWidthPx <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : targetWidthPx;
        frameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(frameParams);
    }

    /**
     * Undoes any fixed size so the next measure uses the content's natural size;
     * refitForConfigurationChange depends on this.
     */
    public static void resetContentLayoutSize(View contentView) {
        if (contentView == null) {
            return;
        }
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
        frameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        frameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(frameParams);
    }

    public static void setContentLayoutSize(View contentView, int widthPx, int heightPx) {
        // A size of 0 or less in either dimension is ignored, so a cleared snapshot never
        // collapses the content.
        if (contentView == null || widthPx <= 0 || heightPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
        if (frameParams.width == widthPx && frameParams.height == heightPx) {
            return;
        }
        frameParams.width = widthPx;
        frameParams.height = heightPx;
        contentView.setLayoutParams(frameParams);
    }

    /**
     * A null context returns the value unscaled, and a density of 0 or less is treated as 1. The
     * result is at least 1, so 0 dp maps to 1 px.
     */
    public static int dp(Context context, int dpValue) {
        if (context == null) {
            return dpValue;
        }
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            density = 1f;
        }
        return Math.max(1, Math.round(dpValue * density));
    }

    private static void setClipFlags(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        // Each setter has its own try, so a failure in one does not stop the other.
        try {
            ((ViewGroup) view).setClipToPadding(false);
        } catch (Throwable ignored) {
        }
        try {
            ((ViewGroup) view).setClipChildren(false);
        } catch (Throwable ignored) {
        }
    }

    private static void updateViewSizeDp(View view, int widthDp, int heightDp) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params, for example one not yet added to a parent, is left
        // unchanged.
        if (params == null) {
            return;
        }
        int widthPx = dp(view.getContext(), widthDp);
        int heightPx = dp(view.getContext(), heightDp);
        // Comparing the px values first avoids a setLayoutParams call, and the new layout it
        // requests, when the size is already correct.
        if (params.width == widthPx && params.height == heightPx) {
            return;
        }
        params.width = widthPx;
        params.height = heightPx;
        view.setLayoutParams(params);
    }

    private static void updateViewHeightDp(View view, int heightDp) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        int heightPx = dp(view.getContext(), heightDp);
        // Only the height is changed, so the width from XML or earlier code is kept.
        if (params.height == heightPx) {
            return;
        }
        params.height = heightPx;
        view.setLayoutParams(params);
    }

    private static void setWrapContentWidth(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // A container that is already wrap_content triggers no new layout.
        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return;
        }
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
    }

}

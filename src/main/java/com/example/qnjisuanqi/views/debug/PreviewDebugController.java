/*
 * Switches the floating window into a debug preview of the most recent captured frame.
 * tryShowPreview hides the running-content container, shows the not-started panel, and puts the
 * service's last frame into the facade's crop-preview ImageView, drawing an overlay on it with
 * PreviewDebugRenderer. Before the frame is set it loosens the image view's layout, relaxes up to
 * three ancestors and may raise the floating window height so the preview is not squeezed. If the
 * view still has zero height afterwards, a fallback size is derived from the frame's aspect ratio.
 * ensurePreviewHidden reverses the visibility swap, and exceptions inside both public methods are
 * caught and logged or ignored.
 */
package com.example.qnjisuanqi.views.debug;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.views.binding.BindingFacade;

/**
 * 预览调试控制：显示最后一帧及覆盖层，并隐藏运行内容区。
 */
public final class PreviewDebugController {
    private static final String TAG = "GameDataPreview";
    /**
     * When false, tryShowPreview returns false at once and the caller keeps its regular display.
     */
    private static final boolean PREVIEW_DEBUG = true;

    private PreviewDebugController() {}

    /**
     * @return true 表示预览已处理；false 表示回退到常规显示。
     */
    public static boolean tryShowPreview(NewFloatingWindowService service, BindingFacade facade, CalcGameData data) {
        if (!PREVIEW_DEBUG) return false;
        ImageView iv;
        try {
            // This runs before the crop-view check, so the content container is already hidden
            // when the method later returns false.
            View content = facade.getGameRunningContentContainer();
            if (content != null) content.setVisibility(View.GONE);

            try {
                View notStartedPanel = facade.getGameNotStartedPanel();
                if (notStartedPanel != null) notStartedPanel.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {}

            View cropView = facade.getCropPreview();
            // With the mode 1 adapter getCropPreview is null, so this is the false path for that
            // layout.
            if (cropView == null || !(cropView instanceof ImageView)) {
                if (SessionManager.isDebug()) {
                    Log.i(TAG, "[preview] getCropPreview() not ImageView or null: " + cropView);
                }
                return false;
            }
            iv = (ImageView) cropView;
            iv.setVisibility(View.VISIBLE);

            // 确保布局不被压缩
            try {
                // Full width with wrap-content height, together with adjustViewBounds, lets the
                // view's height follow the bitmap's aspect ratio.
                ViewGroup.LayoutParams lp = iv.getLayoutParams();
                if (lp != null) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    iv.setLayoutParams(lp);
                }
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Parents and the window are enlarged before the bitmap is set, so the layout pass
                // that follows already has room.
                relaxParentHeightsForPreview(iv);
                bumpWindowHeightIfNeeded(service);
            } catch (Throwable ignored) {}

            Bitmap frame = service.getLastFrameBitmap();
            if (SessionManager.isDebug()) {
                String sizeText = frame == null ? "null" : frame.getWidth() + "x" + frame.getHeight();
                Log.i(TAG, "[preview] iv visible, frame=" + sizeText);
            }

            // A missing frame still counts as handled: the preview stays visible but shows
            // nothing.
            if (frame == null) {
                iv.setImageDrawable(null);
                return true; // 已处理：显示容器但无帧
            }

            try { iv.bringToFront(); } catch (Throwable ignored) {}
            iv.setImageBitmap(frame);

            try {
                // A failed overlay is only logged, leaving the plain frame visible.
                PreviewDebugRenderer.render(iv, frame, data);
            } catch (Throwable e) {
                Log.w(TAG, "[preview] overlay render failed: " + e.getMessage());
            }

            // 若预览高度仍为0，设置一个兜底尺寸，确保可见
            tryApplyFallbackSize(service, iv, frame);
        } catch (Throwable t) {
            // Returning true here means the caller does not fall back even though the preview
            // failed partway.
            Log.w(TAG, "preview debug render failed: " + t.getMessage());
            return true;
        }

        // iv is definitely assigned here, because every earlier path either assigns it or returns.
        try {
            iv.requestLayout();
            iv.invalidate();
            // The posted check runs after the next layout pass, so the logged size is the measured
            // one.
            iv.post(() -> {
                if (SessionManager.isDebug()) {
                    Log.i(TAG, "[preview] img size after layout: " + iv.getWidth() + "x" + iv.getHeight());
                }
            });
        } catch (Throwable ignored) {}

        return true;
    }

    /** 隐藏预览并恢复常规内容 */
    public static void ensurePreviewHidden(BindingFacade facade) {
        // Only the crop preview and content container are touched; the not-started panel made
        // visible by tryShowPreview keeps its visibility.
        try {
            View cv = facade.getCropPreview();
            if (cv != null) cv.setVisibility(View.GONE);
            View content = facade.getGameRunningContentContainer();
            if (content != null) content.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {}
    }

    // ===== 私有工具方法 =====

    private static void relaxParentHeightsForPreview(View child) {
        try {
            View view = child;
            // Walks at most three ancestors and stops early at a parent that is not a View, such
            // as the view root.
            for (int i = 0; i < 3; i++) {
                ViewParent parent = view.getParent();
                if (!(parent instanceof View)) break;
                view = (View) parent;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp == null) continue;
                boolean changed = false;
                // Fixed heights from 1 to 299 px become WRAP_CONTENT; for example 200 is relaxed,
                // while 300 and MATCH_PARENT (-1) stay as they are.
                if (lp.height > 0 && lp.height < 300) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    changed = true;
                }
                // A zero height with positive weight is a LinearLayout share; dropping the weight
                // and wrapping lets the preview's content decide the height.
                if (lp.height == 0 && lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) lp;
                    if (ll.weight > 0) {
                        ll.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        ll.weight = 0f;
                        changed = true;
                    }
                }
                if (changed) {
                    view.setLayoutParams(lp);
                    if (SessionManager.isDebug()) {
                        Log.i(TAG, "[preview] relax parent height: level=" + i + ", id=" + view.getId() + ", class=" + view.getClass().getSimpleName());
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void bumpWindowHeightIfNeeded(NewFloatingWindowService service) {
        try {
            WindowManager.LayoutParams wlp = service.getFloatWindowLayoutParam();
            WindowManager wm = service.getWindowManagerInstance();
            View root = service.getFloatView();
            DisplayMetrics metrics = service.getDisplayMetrics();
            if (wlp == null || wm == null || root == null || metrics == null) return;

            int screenH = metrics.heightPixels;
            // Example: a 2400 px screen gives a target of 840 px.
            int targetH = (int) (screenH * 0.35f);
            // Only a positive fixed window height below the target is raised; MATCH_PARENT and
            // WRAP_CONTENT are negative and are left alone.
            if (wlp.height > 0 && wlp.height < targetH) {
                wlp.height = targetH;
                wm.updateViewLayout(root, wlp);
                if (SessionManager.isDebug()) {
                    Log.i(TAG, "[preview] bump window height to " + targetH + "px");
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void tryApplyFallbackSize(NewFloatingWindowService service, ImageView iv, Bitmap frame) {
        try {
            int hNow = iv.getHeight();
            // Either a zero laid-out height or a zero measured height triggers the fallback.
            if (hNow == 0 || iv.getMeasuredHeight() == 0) {
                DisplayMetrics metrics = service.getDisplayMetrics();
                // Without metrics it assumes a width of 1080 px and a maximum height of 600 px.
                int screenW = metrics != null ? metrics.widthPixels : 1080;
                float maxH = metrics != null ? metrics.heightPixels * 0.5f : 600f;
                int wishW = Math.max(1, screenW);
                // Height follows the frame's aspect ratio and is capped at half the screen; the
                // long cast keeps the product from overflowing int and max(1, width) avoids
                // division by zero. Example: screen 1080x2400 and frame 1920x1080 give
                // 1080*1080/1920 = 607, under the 1200 cap, so wishH is 607.
                int wishH = Math.max(1, (int) Math.min(maxH, (long) wishW * frame.getHeight() / Math.max(1, frame.getWidth())));
                ViewGroup.LayoutParams lp2 = iv.getLayoutParams();
                if (lp2 != null) {
                    lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp2.height = wishH;
                    iv.setLayoutParams(lp2);
                }
                // The minimum height keeps the view at least this tall even when it has no layout
                // params to change.
                iv.setMinimumHeight(Math.max(1, wishH));
                if (SessionManager.isDebug()) {
                    Log.i(TAG, "[preview] apply fallback size: " + wishW + "x" + wishH);
                }
            }
        } catch (Throwable ignored) {}
    }
}

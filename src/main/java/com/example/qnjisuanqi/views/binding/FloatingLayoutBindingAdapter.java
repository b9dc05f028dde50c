/*
 * Adapts the mode 1 layout binding to BindingFacade, exposing only the reset button, record
 * indicators, status text and the two content containers. Every other accessor returns null, so
 * shared controller code must null-check before touching them. Because getCropPreview is null
 * here, PreviewDebugController.tryShowPreview returns false for this layout.
 */
package com.example.qnjisuanqi.views.binding;

import android.view.View;
import android.widget.TextView;

import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;

/**
 * 模式1 FloatingLayout 绑定适配：
 * - 不包含裁剪预览（crop_preview），getCropPreview() 返回 null
 * - 设置、退出、最小化、浮动栏等控件均不存在，返回 null
 */
public class FloatingLayoutBindingAdapter implements BindingFacade {
    /**
     * Read only by the getters that map to views this layout has.
     */
    private final FloatingLayoutBinding binding;

    public FloatingLayoutBindingAdapter(FloatingLayoutBinding binding) {
        this.binding = binding;
    }

    /**
     * Returning null instead of throwing lets shared callers skip a missing control with a simple
     * null check.
     */
    @Override public View getSetting() { return null; }
    @Override public View getCropPreview() { return null; }
    @Override public View getExitButton() { return null; }
    @Override public View getMinimizeButton() { return null; }
    @Override public View getOverlayToggleIcon() { return null; }
    @Override public View getOverlayPanel() { return null; }

    // 已弃用的跑动文本区域：始终返回 null
    @Deprecated public TextView getGameRunningText() { return null; }
    /**
     * Not declared in BindingFacade, so it is reachable only through this concrete type.
     */
    @Deprecated public View getGameRunningScroll() { return null; }

    @Override public View getGameRunningFloatBar() { return null; }
    @Override public View getShowset() { return null; }
    /**
     * The reset view is returned as a plain View here and as a TextView below.
     */
    @Override public View getManualResetBtn() { return binding.ctrlResetBoard; }
    @Override public TextView getManualResetBtnText() { return binding.ctrlResetBoard; }
    @Override public View getScoreModeToggle() { return null; }

    /**
     * With no not-started panel, the step in tryShowPreview that makes that panel visible is
     * skipped for this layout.
     */
    @Override public View getGameNotStartedPanel() { return null; }
    @Override public TextView getGameNotStartedText() { return null; }

    @Override public View getRecordAuthIndicator() { return binding.recordAuthIndicator; }
    @Override public View getRecordFrameIndicator() { return binding.recordFrameIndicator; }
    @Override public View getRecordAnalyzeIndicator() { return binding.recordAnalyzeIndicator; }
    @Override public TextView getRecordStatusText() { return binding.recordStatusText; }

    @Override public View getGameRunningContentContainer() { return binding.gameRunningContentContainer; }
    @Override public View getXqBoardContainer() { return binding.xqBoardContainer; }
}

/*
 * Adapts the mode 2 layout binding to BindingFacade, handing out its generated view fields
 * directly. It is the only shown adapter that returns non-null views for settings, exit, minimise,
 * overlay, crop preview, float bar and the not-started panel.
 */
package com.example.qnjisuanqi.views.binding;

import android.view.View;
import android.widget.TextView;

import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;

/**
 * 模式2 FloatingLayout2 绑定适配：
 * - 支持 crop_preview
 * - 无记分模式切换控件（getScoreModeToggle 返回 null）
 */
public class FloatingLayout2BindingAdapter implements BindingFacade {
    /**
     * Never reassigned; each getter reads the live field, so results always reflect this one
     * inflated layout.
     */
    private final FloatingLayout2Binding binding;

    public FloatingLayout2BindingAdapter(FloatingLayout2Binding binding) {
        this.binding = binding;
    }

    @Override public View getSetting() { return binding.setting; }
    /**
     * Non-null here, so PreviewDebugController can show its preview in mode 2 provided this view
     * is an ImageView.
     */
    @Override public View getCropPreview() { return binding.ivCropPreview; }
    @Override public View getShowset() { return binding.showset; }
    @Override public View getExitButton() { return binding.exitButton; }
    @Override public View getMinimizeButton() { return binding.minimizeButton; }
    @Override public View getOverlayToggleIcon() { return binding.overlayToggleIcon; }
    @Override public View getOverlayPanel() { return binding.overlayPanel; }

    @Override public View getGameRunningFloatBar() { return binding.gameRunningFloatBar; }
    /**
     * The same reset view is returned here and by getManualResetBtnText, so changes made through
     * either accessor affect one widget.
     */
    @Override public View getManualResetBtn() { return binding.ctrlResetBoard; }
    @Override public TextView getManualResetBtnText() { return binding.ctrlResetBoard; }
    /**
     * Callers must handle null here, as they do for every control the mode 1 adapter lacks.
     */
    @Override public View getScoreModeToggle() { return null; } // 2号无此控件

    @Override public View getGameNotStartedPanel() { return binding.gameNotStartedPanel; }
    @Override public TextView getGameNotStartedText() { return binding.gameNotStartedText; }

    @Override public View getRecordAuthIndicator() { return binding.recordAuthIndicator; }
    @Override public View getRecordFrameIndicator() { return binding.recordFrameIndicator; }
    @Override public View getRecordAnalyzeIndicator() { return binding.recordAnalyzeIndicator; }
    @Override public TextView getRecordStatusText() { return binding.recordStatusText; }

    @Override public View getGameRunningContentContainer() { return binding.gameRunningContentContainer; }
    @Override public View getXqBoardContainer() { return binding.xqBoardContainer; }
}

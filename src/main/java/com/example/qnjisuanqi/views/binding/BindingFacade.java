/*
 * Defines the layout-independent view accessors that controllers use so that one code path can
 * drive either floating layout; an implementation returns null for any control its layout lacks.
 */
package com.example.qnjisuanqi.views.binding;

import android.view.View;
import android.widget.TextView;

/**
 * 绑定抽象：隔离不同模式（floating_layout / floating_layout_2）之间的控件差异。
 */
public interface BindingFacade {
    // 基础控制/面板
    View getSetting();
    View getExitButton();
    View getMinimizeButton();
    View getOverlayToggleIcon();
    View getOverlayPanel();
    View getCropPreview(); // 部分模式无此控件，可返回 null

    // 画面区域
    View getGameRunningContentContainer();
    View getXqBoardContainer();

    // 运行浮动栏（含控制按钮）
    View getGameRunningFloatBar();
    View getShowset();
    View getManualResetBtn();
    /**
     * Both shown adapters return the same reset view from this method and from getManualResetBtn.
     */
    TextView getManualResetBtnText();
    View getScoreModeToggle();

    // 未开始提示区域
    View getGameNotStartedPanel();
    TextView getGameNotStartedText();

    // 录制状态指示
    View getRecordAuthIndicator();
    View getRecordFrameIndicator();
    View getRecordAnalyzeIndicator();
    TextView getRecordStatusText();
}

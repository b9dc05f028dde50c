/*
 * Static helpers that build and drive a floating overlay for a Chinese-chess (xiangqi) board
 * reader. They create the window for the current Mode, wire its buttons and drag handling, show
 * recognition and advice status in the control bar, set up the ImageReader and virtual display
 * used for screen capture, and save the current game as a replay record in SharedPreferences.
 * initFloatWindow attaches the Mode1 or Mode2 layout and then wires listeners. Later updates
 * arrive through updateHintForStartedState and updateXqControlHint, which look views up through
 * the service's bindings on each call. Cross-call state lives in static fields, and
 * createImageReader must run before createVirtualDisplay.
 */
package com.example.qnjisuanqi.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.RecorderTelemetryReporter;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.StartNotifyBridge;
import com.example.qnjisuanqi.UmengReporter;
import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.beans.SideAdviceSnapshot;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.utils.CommonUtils;
import com.example.qnjisuanqi.utils.GsonProvider;
import com.example.qnjisuanqi.views.binding.BindingAdapters;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.capture.CaptureSpec;
import com.example.qnjisuanqi.views.capture.CaptureSpecResolver;
import com.example.qnjisuanqi.views.window.controllers.Mode1WindowController;
import com.example.qnjisuanqi.views.window.controllers.Mode2WindowController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class FloatWindowActions {
    /**
     * Runs the settings panel's 3-second auto-hide. cancelAuto clears every callback on this
     * handler, so any button handler that calls cancelAuto also drops a pending auto-hide.
     */
    private static final Handler AUTO_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Main-thread handler for adding overlay toasts and for their delayed removal. Posting both
     * through one handler keeps three steps in order: cancelling an older hide task, removing the
     * old view and adding the new one.
     */
    private static final Handler OVERLAY_TOAST_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Main-thread handler for the reset button's temporary status label and for the task that
     * restores the label.
     */
    private static final Handler BUTTON_STATE_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Pending task that puts the reset button's label back. At most one is kept, because
     * updateButtonStatusText removes the old one before scheduling a new one.
     */
    private static Runnable sResetButtonRestoreTask;
    /**
     * The overlay toast now on screen and the WindowManager it was added to. Both are set together
     * after addView and cleared together by the hide task, so removal always goes through the
     * manager that owns the view.
     */
    private static View sOverlayToastView;
    private static WindowManager sOverlayToastWm;
    /**
     * Gold colour that updateHintForStartedState applies to the parenthesized part of the selected
     * game name.
     */
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#FFD54F");

    /**
     * Shows a temporary status on the manual-reset button label and, when resetDelayMs is
     * positive, restores the fixed reset label after that delay. All view work runs on the main
     * looper. Each call cancels the previous restore, so repeated taps extend the status: taps at
     * 0 ms and 1000 ms with an 1800 ms delay restore the label at 2800 ms. The restore re-reads
     * the cached binding at run time and writes the same reset label whatever status was shown.
     */
    private static void updateButtonStatusText(NewFloatingWindowService service, String status, long resetDelayMs) {
        if (service == null) return;
        BUTTON_STATE_HANDLER.post(() -> {
            try {
                BindingFacade b = NewFloatingWindowService.getCachedBindingAdapter();
                if (b == null) return;

                TextView tv = null;
                try {
                    tv = b.getManualResetBtnText();
                } catch (Throwable ignored) {
                }
                if (tv == null) return;

                tv.setText(status);

                if (sResetButtonRestoreTask != null) {
                    BUTTON_STATE_HANDLER.removeCallbacks(sResetButtonRestoreTask);
                }
                if (resetDelayMs > 0) {
                    sResetButtonRestoreTask = () -> {
                        try {
                            BindingFacade bb = NewFloatingWindowService.getCachedBindingAdapter();
                            if (bb == null) {
                                sResetButtonRestoreTask = null;
                                return;
                            }
                            TextView viewText = null;
                            try {
                                viewText = bb.getManualResetBtnText();
                            } catch (Throwable ignore) {
                            }
                            if (viewText != null) {
                                viewText.setText("重置棋盘");
                            }
                        } catch (Throwable ignore) {
                        }
                        sResetButtonRestoreTask = null;
                    };
                    BUTTON_STATE_HANDLER.postDelayed(sResetButtonRestoreTask, resetDelayMs);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Requests the service's manual reset first, then shows the in-progress label for 1800 ms. The
     * label change does not wait for the reset's outcome and does not reflect it.
     */
    private static void triggerManualResetWithButtonState(NewFloatingWindowService service) {
        if (service == null) return;
        service.requestManualReset();
        updateButtonStatusText(service, "识别中...", 1800L);
    }

    /**
     * Same flow as the manual reset, but it asks for the service's soft recovery reset and shows
     * its own status text. After 1800 ms the label still returns to the manual-reset text.
     */
    private static void triggerVariationResetWithButtonState(NewFloatingWindowService service) {
        if (service == null) return;
        service.requestSoftRecoveryReset();
        updateButtonStatusText(service, "变招中...", 1800L);
    }

    /**
     * Show a short center toast-like message using a small window overlay.
     * Runs on main looper and auto-removes after 1.6s.
     */
    private static void showCenterOverlayToast(NewFloatingWindowService service, String message) {
        if (service == null) return;
        final Context ctx = service.getFloatUiContext();
        // Prefers the service's own WindowManager and falls back to the UI context's window
        // service. With no manager, or with no context, the method returns before posting, so the
        // system Toast fallback is not shown either.
        WindowManager wm = null;
        if (service.getWindowManagerInstance() != null) {
            wm = service.getWindowManagerInstance();
        } else {
            Object o = ctx != null ? ctx.getSystemService(Context.WINDOW_SERVICE) : null;
            if (o instanceof WindowManager) wm = (WindowManager) o;
        }
        if (ctx == null || wm == null) return;

        final WindowManager wm1 = wm;

        // Every window change runs in one posted task, so the old toast is cancelled and removed
        // before the new one is added. A second call within 1.6 s replaces the first toast and
        // restarts the timer.
        OVERLAY_TOAST_HANDLER.post(() -> {
            // cancel any existing
            try {
                if (sOverlayToastHideTask != null) OVERLAY_TOAST_HANDLER.removeCallbacks(sOverlayToastHideTask);
            } catch (Throwable ignored) {}
            try {
                if (sOverlayToastView != null && sOverlayToastWm != null) sOverlayToastWm.removeView(sOverlayToastView);
            } catch (Throwable ignored) {}

            try {
                TextView tv = new TextView(ctx);
                tv.setText(message);
                tv.setTextColor(0xFF000000);
                tv.setGravity(Gravity.CENTER);
                // Padding and corner radius scale with density. At density 3.0 the left and right
                // padding is 54 px, and the top and bottom padding is 36 px because it reuses the
                // 36 px corner radius.
                float density = ctx.getResources().getDisplayMetrics().density;
                int pad = (int) (density * 18);
                float radius = density * 12;
                int pad2 = (int) radius;
                tv.setPadding(pad, pad2, pad, pad2);
                try {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(0xF2FFFFFF); // light background
                    bg.setCornerRadius(radius);
                    tv.setBackground(bg);
                } catch (Throwable ignored) {}

                // NOT_FOCUSABLE and NOT_TOUCHABLE let key and touch input reach whatever lies
                // beneath. The window type comes from the service, the same source the floating
                // window uses.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        service.getLayoutType(),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT
                );
                lp.gravity = Gravity.CENTER;
                lp.x = 0;
                lp.y = 0;

                wm1.addView(tv, lp);
                sOverlayToastView = tv;
                sOverlayToastWm = wm1;

                // The hide task removes the view recorded in the static fields. It then clears all
                // three fields, so the next call finds no toast to replace.
                sOverlayToastHideTask = () -> {
                    try {
                        if (sOverlayToastView != null && sOverlayToastWm != null) sOverlayToastWm.removeView(sOverlayToastView);
                    } catch (Throwable ignored) {}
                    sOverlayToastView = null;
                    sOverlayToastWm = null;
                    sOverlayToastHideTask = null;
                };
                OVERLAY_TOAST_HANDLER.postDelayed(sOverlayToastHideTask, 1600L);
            } catch (Throwable e) {
                // fallback to system Toast
                try {
                    // Any failure while building or adding the overlay falls back to a centred
                    // system Toast with the same text. Failures in the fallback itself are
                    // swallowed.
                    Toast t = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
                    try { t.setGravity(Gravity.CENTER, 0, 0); } catch (Throwable ignored) {}
                    t.show();
                } catch (Throwable ignored) {}
            }
        });
    }

    // overlay toast state
    private static Runnable sOverlayToastHideTask;

    /**
     * Removes every callback and message on AUTO_HANDLER, which here means the settings panel's
     * pending auto-hide. Button handlers call this first so that a delayed hide cannot undo the
     * state they set.
     */
    private static void cancelAuto() {
        AUTO_HANDLER.removeCallbacksAndMessages(null);
    }

    private static Mode currentMode() {
        return Mode.current();
    }

    /**
     * Last known window offsets in pixels, shared across all instances. initFloatWindow loads them
     * from the session store for the current mode, and the drag handler overwrites them on each
     * move.
     */
    public static double layoutXOffset = 0, layoutYOffset = 0;

    public double getLayoutXOffset() {
        return layoutXOffset;
    }

    public double getLayoutYOffset() {
        return layoutYOffset;
    }

    /**
     * Sends an empty map as the session-changed notice. Any failure is logged as a warning and is
     * not passed to the caller.
     */
    private static void sendSessionChanged(NewFloatingWindowService service) {
        try {
            StartNotifyBridge.notifySessionChanged(new HashMap<>());
        } catch (Throwable e) {
            Log.w("FloatWindowActions", "notify dart onSessionChanged failed", e);
        }
    }

    // initFloatWindow 构造悬浮窗上下文 WindowManager 和屏幕尺寸
    public static void initFloatWindow(NewFloatingWindowService service) {
        // The mode is read once here and used both for the saved-position keys and for the layout
        // choice below.
        Mode mode = currentMode();

        Context floatingContext = service.getFloatUiContext();
        // The WindowManager comes from the floating UI context and is stored on the service.
        // Overlay toasts and drag updates later use this same manager.
        WindowManager mWindowManager = (WindowManager) floatingContext.getSystemService(Context.WINDOW_SERVICE);
        service.setWindowManager(mWindowManager);
        FloatWindowLayoutHelper.captureAndStoreScreenMetrics(service);
        try {
            // The default position is x 0 and y Math.round(0.3f * sh), so a 2400 px screen gives y
            // 720. Mode1 reads the board-window position and every other mode reads the
            // float-window position, matching persistWindowPositionForMode. On any failure the
            // previous static offsets stay in place.
            int sh = service.getScreenHeight();
            if (mode == Mode.MODE1) {
                // Initialize Mode1 window position (x=0, y=30% of screen height), if not already set
                SessionManager.INSTANCE.ensureFloatBoardWindowPositionInitSafe(0, Math.round(0.3f * sh));
                layoutXOffset = SessionManager.INSTANCE.floatBoardWindowXSafe();
                layoutYOffset = SessionManager.INSTANCE.floatBoardWindowYSafe();
            } else {
                SessionManager.INSTANCE.ensureFloatWindowPositionInitSafe(0, Math.round(0.3f * sh));
                layoutXOffset = SessionManager.INSTANCE.floatWindowXSafe();
                layoutYOffset = SessionManager.INSTANCE.floatWindowYSafe();
            }
        } catch (Throwable ignored) {
        }

        // Any mode other than MODE2, including a future Mode value, gets the Mode1 window through
        // the default case.
        switch (mode) {
            case MODE2:
                initWindowMode2(service, mWindowManager, floatingContext);
                break;
            case MODE1:
            default:
                initMergedWindowMode1(service, mWindowManager, floatingContext);
                break;
        }
    }

    /**
     * Attaches the Mode1 layout and wires drag, the control-bar buttons and the save-button state
     * straight from the returned binding. Unlike the Mode2 path, it does not call
     * initFloatWindowPostBind, so no BindingFacade is cached and no hint is seeded here. Any
     * exception is logged and swallowed, and whatever the controller already attached is left in
     * place.
     */
    private static void initMergedWindowMode1(NewFloatingWindowService service, WindowManager mWindowManager, Context floatingContext) {
        if (service == null || mWindowManager == null || floatingContext == null) return;
        try {
            FloatingLayoutBinding binding = Mode1WindowController.attach(service, mWindowManager, floatingContext);
            if (binding == null) return;

            setupFloatWindowDrag(service);
            initControlBarActions(service, binding);
            refreshControlBarTexts(service, binding);
        } catch (Throwable t) {
            Log.w("FloatWindowActions", "initMergedWindowMode1 failed", t);
        }
    }

    /**
     * Attaches the Mode2 layout. If the controller returns null nothing else is wired, and all
     * listener and adapter setup happens in initFloatWindowPostBind.
     */
    private static void initWindowMode2(NewFloatingWindowService service, WindowManager mWindowManager, Context floatingContext) {
        if (service == null || mWindowManager == null || floatingContext == null) return;
        try {
            FloatingLayout2Binding binding2 = Mode2WindowController.attach(service, mWindowManager, floatingContext);
            if (binding2 == null) return;
            // Defer to common post-init to wire adapters, listeners and drag
            initFloatWindowPostBind(service);
        } catch (Throwable t) {
            Log.w("FloatWindowActions", "initWindowMode2 failed", t);
        }
    }

    /**
     * Wires the window once a layout is attached. It picks the BindingFacade for the current mode,
     * caches it, seeds the hint, installs drag and every control button, then asks the display
     * manager to prepare the board. The adapter is cached before updateHintForStartedState because
     * applyNoStartText falls back to the cached adapter when no control-hint view exists. With no
     * adapter for the mode nothing is wired.
     */
    private static void initFloatWindowPostBind(NewFloatingWindowService service) {
        final Mode mode = currentMode();

        BindingFacade b = BindingAdapters.getAdapterForMode(mode, service);

        if (b == null) return;
        // 缓存绑定，供按钮文案刷新使用
        NewFloatingWindowService.setCachedBindingAdapter(b);

        // seed baseline hint according to session start state
        updateHintForStartedState(service, false);

        // Both branches install drag. Mode1 also wires the control bar from the service's Mode1
        // binding, and failures there are swallowed so the shared buttons below still get wired.
        if (mode == Mode.MODE1) {
            setupFloatWindowDrag(service);
            try {
                final FloatingLayoutBinding binding = service.getBinding();
                initControlBarActions(service, binding);
                refreshControlBarTexts(service, binding);
            } catch (Throwable ignored) {
            }
        } else {
            setupFloatWindowDrag(service);
        }

        bindDebugPanelActions(service, b);
        bindSharedControlButtons(service);
        updateManualResetBtn(service);

        // 复用上方已获取的绑定 b
        View mySetting = null;
        // Each view is fetched in its own try, and a getter that throws leaves only that view
        // null. A layout missing one control therefore disables only the listeners that need it.
        try { mySetting = b.getSetting(); } catch (Throwable ignored) {}
        View myShowset = null;
        try { myShowset = b.getShowset(); } catch (Throwable ignored) {}
        View myExit = null;
        try { myExit = b.getExitButton(); } catch (Throwable ignored) {}
        View myMinimize = null;
        try { myMinimize = b.getMinimizeButton(); } catch (Throwable ignored) {}
        View myOverlayIcon = null;
        try { myOverlayIcon = b.getOverlayToggleIcon(); } catch (Throwable ignored) {}
        View myOverlayPanel = null;
        try { myOverlayPanel = b.getOverlayPanel(); } catch (Throwable ignored) {}
        View myRuningBar = null;
        try { myRuningBar = b.getGameRunningFloatBar(); } catch (Throwable ignored) {}

        if (mySetting != null && myShowset != null) {
            final View showset = myShowset;
            // Tapping settings toggles the panel. Opening it schedules an auto-close after 3000
            // ms, and a second tap closes it at once. The cancelAuto call at the start drops any
            // pending auto-close in both cases. applyLayout runs after each change so the window
            // matches the new content.
            mySetting.setOnClickListener(view -> {
                cancelAuto();
                if (!service.isSetting()) {
                    service.setSetting(true);
                    showset.setVisibility(View.VISIBLE);
                    AUTO_HANDLER.postDelayed(() -> {
                        service.setSetting(false);
                        showset.setVisibility(View.GONE);
                        service.applyLayout();
                    }, 3000);
                } else {
                    service.setSetting(false);
                    showset.setVisibility(View.GONE);
                }
                service.applyLayout();
            });
        }
        if (myExit != null) {
            myExit.setOnClickListener(view -> {
                cancelAuto();
                service.stopService(new Intent(service.getApplication(), NewFloatingWindowService.class));
            });
        }
        if (myMinimize != null && myShowset != null && myOverlayPanel != null && myRuningBar != null) {
            final View showset = myShowset;
            final View overlayPanel = myOverlayPanel;
            final View runingBar = myRuningBar;
            // Minimizing only acts when the window is not already popped. It then marks the
            // service popped, not setting and not running, hides settings and the running bar, and
            // shows the overlay panel. The overlay icon below reverses this.
            myMinimize.setOnClickListener(view -> {
                cancelAuto();
                if (!service.isPopWindow()) {
                    service.setPopWindow(true);
                    service.setSetting(false);
                    service.setRunning(false);
                    showset.setVisibility(View.GONE);
                    overlayPanel.setVisibility(View.VISIBLE);
                    runingBar.setVisibility(View.GONE);
                    service.applyLayout();
                }
            });
        }
        if (myOverlayIcon != null && myShowset != null && myOverlayPanel != null && myRuningBar != null) {
            final View showset = myShowset;
            final View overlayPanel = myOverlayPanel;
            final View runingBar = myRuningBar;
            // Restores the running state from minimized: it clears the popped and setting flags,
            // marks the service running, hides the overlay panel and shows the running bar. It
            // runs on every tap, whether or not the window was minimized.
            myOverlayIcon.setOnClickListener(view -> {
                cancelAuto();
                service.setPopWindow(false);
                service.setSetting(false);
                service.setRunning(true);
                showset.setVisibility(View.GONE);
                overlayPanel.setVisibility(View.GONE);
                runingBar.setVisibility(View.VISIBLE);
                service.applyLayout();
            });
        }
        // 得分模式切换按钮
        View scoreToggle = null;
        try { scoreToggle = b.getScoreModeToggle(); } catch (Throwable ignored) {}
        if (scoreToggle != null) {
            try {
                // Toggles the score mode in the session store, then re-renders the hint as
                // started. When a control-hint view exists that text is fixed, so only the
                // fallback branch shows the new mode label.
                scoreToggle.setOnClickListener(v -> {
                    SessionManager.INSTANCE.toggleScoreMode13();
                    // 立即刷新文案
                    updateHintForStartedState(service, true);
                });
            } catch (Throwable ignored) {}
        }
        try {
            // Asks the display manager to prepare its board with this adapter. A missing manager
            // or a failure leaves the board untouched.
            GameDataDisplayManager display = service.getGameDataDisplayManagerSafe();
            if (display != null) display.ensureBoardReady(b);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Update guidance text based on session start state.
     * - Not started: show the selected game name, e.g. "已选-未选择"
     * - Started: show the running text or the current score mode label
     */
    public static void updateHintForStartedState(NewFloatingWindowService service, boolean gameStarted) {
        // Passes no phase and no waiting hint, so the waiting-phase branch never applies through
        // this overload.
        updateHintForStartedState(service, gameStarted, null, null);
    }

    /**
     * Chooses one hint string and writes it through applyNoStartText. When the current layout has
     * a control-hint view, only three fixed texts are possible: recognizing when not started,
     * waiting when calcPhase equals PHASE_QUE_OR_EXCHANGE (105), and in-progress otherwise.
     * Without that view it shows the selected game name or the score-mode label through the cached
     * adapter's not-started text.
     */
    public static void updateHintForStartedState(
            NewFloatingWindowService service,
            boolean gameStarted,
            Integer calcPhase,
            CharSequence waitingHint
    ) {
        final TextView hintTv = getControlHintTextView(service);
        if (hintTv != null) {
            try {
                // Refreshes the save-button state from the Mode1 binding before the text changes.
                // When getBinding returns null this does nothing.
                refreshControlBarTexts(service, service.getBinding());
            } catch (Throwable ignored) {
            }
            if (!gameStarted) {
                applyNoStartText(service, "初始识别棋盘中");
                return;
            }
            if (calcPhase != null && calcPhase == PHASE_QUE_OR_EXCHANGE) {
                applyNoStartText(service, "等待中");
                return;
            }
            applyNoStartText(service, "对局进行中");
            return;
        }
        if (!gameStarted) {
            String name = SessionManager.INSTANCE.gameNameSafe();
            if (name == null) name = "";
            // A null or empty name shows the not-selected label after the prefix, and a name
            // containing a bracketed part gets that part coloured gold. If building the span
            // throws, the plain string is shown instead.
            String display = "已选-" + (name.isEmpty() ? "未选择" : name);
            try {
                // Highlight the parenthesized part in gold if present
                SpannableString ss = new SpannableString(display);
                highlightParenthesisContent(ss, display, HIGHLIGHT_COLOR);
                applyNoStartText(service, ss);
            } catch (Throwable ignored) {
                applyNoStartText(service, display);
            }
        } else {
            if (calcPhase != null && calcPhase == PHASE_QUE_OR_EXCHANGE) {
                applyNoStartText(service, "等待中");
                return;
            }
            // 模式1/2 统一文案
            int s = SessionManager.INSTANCE.scoreModeRuntimeSafe(2);
            String text;
            switch (s) {
                case 3:
                    text = "最大收益模式";
                    break;
                case 2:
                    text = "均衡模式";
                    break;
                case 1:
                    text = "最大进张模式";
                    break;
                default:
                    text = "对局进行中";
                    break;
            }
            applyNoStartText(service, text);
        }
    }

    // 象棋模式：刷新控制栏文本
    public static void updateXqControlHint(NewFloatingWindowService service, CalcGameData data) {
        // Fills the eval, status and hint views from one CalcGameData, then updates the trend
        // chart and speech output. There are three paths: null data, data without a normalized
        // game id, and data with one. Each path ends by logging the overlay state. Exceptions
        // while writing the text views are logged and rethrown, while trend and speech failures
        // are swallowed so the text update stands.
        if (service == null) return;

        final TextView hintTv = getControlHintTextView(service);
        final TextView evalTv = getControlEvalTextView(service);
        final TextView statusTv = getControlStatusTextView(service);
        // Returns when the current layout has none of the three views, for example in a mode other
        // than MODE1 or MODE2.
        if (hintTv == null && evalTv == null && statusTv == null) return;

        if (data == null) {
            // Defaults to true so that a failing isRunning() still clears the views. When the
            // service reports not running, the views are left as they were.
            boolean hasActiveGameApplied = true;
            try { hasActiveGameApplied = service.isRunning(); } catch (Throwable ignored) {}
            if (!hasActiveGameApplied) {
                logAppliedOverlayState(service, data, hintTv, statusTv);
                return;
            }
            // With no data, the eval shows its dash placeholder, the status and pending hint come
            // from capture state alone, and the trend chart is hidden.
            try {
                if (evalTv != null) evalTv.setText("局势：-");
                applyControlStatus(statusTv, null, service);
                reportFlowIssueIfNeeded(service, null);
                String pendingFallback = resolvePendingHintText(null, service);
                if (hintTv != null) hintTv.setText(pendingFallback);
            } catch (Throwable t) {
                logAppliedOverlayState(service, data, hintTv, statusTv);
                throw t;
            }
            try {
                setEvalTrendVisible(service, false);
            } catch (Throwable ignoredVisibleReset) {
            }
            try {
                FloatTtsController.onDisplayUpdated(service, null);
            } catch (Throwable ignoredTtsReset) {
            }
            logAppliedOverlayState(service, data, hintTv, statusTv);
            return;
        }

        String currentGameId = null;
        try {
            Object gid = data.getGameLocalId();
            // normalizeId decides whether the data belongs to a game. A null result sends the data
            // down the ungrouped path below.
            currentGameId = CommonUtils.normalizeId(gid == null ? null : String.valueOf(gid));
        } catch (Throwable ignored) {
        }

        if (currentGameId == null) {
            try {
                if (evalTv != null) evalTv.setText(resolveDisplayEvalText(data));
                applyControlStatus(statusTv, data, service);
                reportFlowIssueIfNeeded(service, data);
                String fallbackHint = resolvePendingHintText(data, service);
                // stripAdvicePrefix turns missing or blank advice into "-", so any real advice
                // line wins over the pending text. An empty hint becomes the recognizing text
                // before formatting, and formatFloatAdviceBody appends the search text in
                // parentheses.
                String fallbackLine = stripAdvicePrefix(resolveAdviceLine(data));
                if (!"-".equals(fallbackLine)) {
                    fallbackHint = fallbackLine;
                }
                String formattedHint = formatFloatAdviceBody(
                        data,
                        fallbackHint == null || fallbackHint.trim().isEmpty() ? "识别棋盘中" : fallbackHint,
                        resolveDisplaySearchText(data)
                );

                if (hintTv != null) {
                    logFinalHintTextIfNeeded(service, data, formattedHint, "ungrouped", 0);
                    hintTv.setText(buildHintText(formattedHint, null));
                }
            } catch (Throwable t) {
                logAppliedOverlayState(service, data, hintTv, statusTv);
                throw t;
            }
            try {
                setEvalTrendVisible(service, false);
            } catch (Throwable ignored) {
            }
            try {
                FloatTtsController.onDisplayUpdated(service, data);
            } catch (Throwable ignored) {
            }
            logAppliedOverlayState(service, data, hintTv, statusTv);
            return;
        }

        try {
            if (evalTv != null) evalTv.setText(resolveDisplayEvalText(data));
            applyControlStatus(statusTv, data, service);
            reportFlowIssueIfNeeded(service, data);

            String summary = resolvePendingHintText(data, service);
            // Lane order comes from AdviceLaneResolver. When the display snapshot wins, the lane
            // count is used only for logging.
            List<AdviceLaneResolver.AdviceLane> lanes = AdviceLaneResolver.buildOrderedLanes(data, null);
            StringBuilder combinedHint = new StringBuilder();

            String displayActionKind = AdviceTurnProjection.currentAction(data);
            String displayAdviceText = trimAdviceText(data.getDisplayAdviceText());
            // Priority order: first, a display snapshot (current action known and not "invalid",
            // with non-empty advice text) is shown alone. Next, when there are no lanes, a compat
            // lane summary is shown, or else a fallback built from advice or pending text.
            // Otherwise every lane's summary line is shown, one per line, so two lanes give two
            // lines.
            if (displayActionKind != null && !"invalid".equals(displayActionKind) && displayAdviceText != null) {
                String unifiedHint = stripAdvicePrefix(displayAdviceText);
                if (hintTv != null) {
                    hintTv.setText(buildHintText(unifiedHint, null));
                }
                logFinalHintTextIfNeeded(service, data, unifiedHint, "display_snapshot", lanes.size());
            } else if (lanes.isEmpty()) {
                AdviceLaneResolver.AdviceLane compatLane = AdviceLaneResolver.buildCompatAdviceLane(data, null);
                String fallback;
                // The compat lane's summary is shown as is, with no search text or history moves
                // appended.
                if (compatLane != null && trimAdviceText(compatLane.summaryLine) != null) {
                    fallback = compatLane.summaryLine;
                    logFinalHintTextIfNeeded(service, data, fallback, "compat", 0);
                } else {
                    String fallbackLine = stripAdvicePrefix(resolveAdviceLine(data));
                    if (!"-".equals(fallbackLine)) {
                        summary = fallbackLine;
                    }
                    if (summary == null || summary.trim().isEmpty()) {
                        summary = "请求建议中";
                    }
                    // A positive history-aware move count is appended by AdviceLaneResolver before
                    // the search text is merged. Zero or null leaves the summary unchanged.
                    Integer histMoves = AdviceLaneResolver.resolveHistoryAwareMovesForDisplay(data);
                    String text = (histMoves != null && histMoves > 0)
                            ? AdviceLaneResolver.appendHistoryMovesToAdviceText(summary, histMoves)
                            : summary;
                    fallback = formatFloatAdviceBody(data, text, resolveDisplaySearchText(data));
                    logFinalHintTextIfNeeded(service, data, fallback, "fallback", 0);
                }
                if (hintTv != null) hintTv.setText(buildHintText(fallback, null));
            } else {
                for (int i = 0; i < lanes.size(); i++) {
                    AdviceLaneResolver.AdviceLane lane = lanes.get(i);
                    if (i > 0) {
                        combinedHint.append("\n");
                    }
                    combinedHint.append(lane.summaryLine);
                }
                String text = combinedHint.toString();
                logFinalHintTextIfNeeded(service, data, text, "lanes", lanes.size());
                // Lane lines are set as plain text without going through buildHintText, so no
                // trimming or span is applied.
                if (hintTv != null) hintTv.setText(text);
            }
        } catch (Throwable t) {
            logAppliedOverlayState(service, data, hintTv, statusTv);
            throw t;
        }
        try {
            // Only the path with a game id shows the trend chart; the other two paths hide it.
            updateEvalTrendView(service, data);
        } catch (Throwable ignored) {
        }
        try {
            FloatTtsController.onDisplayUpdated(service, data);
        } catch (Throwable ignored) {
        }
        logAppliedOverlayState(service, data, hintTv, statusTv);
    }

    /**
     * Emits a throttled JSON snapshot of what the control bar shows, only when the test-log
     * overlay is enabled. flowUpdatedAt is taken out before the signature is built, so a new
     * timestamp alone never counts as a change, and it is put back for the emitted line. A log is
     * written when the hint or status text changed, when 250 ms have passed and the signature
     * differs from the last logged one, or every 5000 ms as a heartbeat. Failures are swallowed.
     */
    private static void logAppliedOverlayState(
            NewFloatingWindowService service,
            CalcGameData data,
            TextView hintTv,
            TextView statusTv
    ) {
        if (!NewFloatingWindowService.isTestLogOverlayEnabled()) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("phase", "controls_applied");
            payload.put("gameId", data == null ? "" : String.valueOf(data.getGameLocalId()));
            payload.put("adviceTurnState", data == null || data.getAdviceTurnState() == null
                    ? null
                    : new JSONObject(data.getAdviceTurnState()));
            payload.put("flowUpdatedAt", data == null ? null : data.getFlowUpdatedAt());
            payload.put("flowStep", data == null ? null : data.getFlowStep());
            payload.put("failureCode", data == null ? null : data.getAdviceFailureCode());
            payload.put("stableFen", data == null ? null : data.getStableFen());
            payload.put("recognizedFen", data == null ? null : data.getRecognizedFen());
            payload.put("displayedBoardFen", service.getGameDataDisplayManagerSafe().getDisplayedBoardFen());
            payload.put("adviceRaw", data == null ? null : data.getDisplayAdviceText());
            payload.put("searchRaw", data == null ? null : data.getDisplaySearchText());
            payload.put("hintText", hintTv == null ? "" : hintTv.getText().toString());
            payload.put("statusText", statusTv == null ? "" : statusTv.getText().toString());
            payload.put("hintShown", hintTv != null && hintTv.isShown());
            payload.put("statusShown", statusTv != null && statusTv.isShown());
            payload.put("attached", hintTv != null && hintTv.isAttachedToWindow());
            Object logFlowUpdatedAt = payload.remove("flowUpdatedAt");
            String signature = payload.toString();
            long now = SystemClock.elapsedRealtime();
            OverlayLogState state = overlayLogStates.get(service);
            if (state == null) {
                state = new OverlayLogState();
                overlayLogStates.put(service, state);
            }
            // textSince is zero only on the first call for a service, so the first call always
            // logs.
            String textSignature = payload.optString("hintText") + "|" + payload.optString("statusText");
            boolean textChanged = state.textSince == 0L || !textSignature.equals(state.textSignature);
            if (textChanged) {
                state.textSignature = textSignature;
                state.textSince = now;
            }
            boolean changed = !signature.equals(state.lastLoggedSignature);
            // unchangedSince resets whenever the signature differs from the previous call's.
            // unchangedMs therefore reports how long the current payload has held, for example
            // 6000 when it has been the same for six seconds.
            boolean wantsUnchanged = !signature.equals(state.signature);
            if (wantsUnchanged) {
                state.signature = signature;
                state.unchangedSince = now;
            }
            // Example with the text unchanged: a differing signature 100 ms after the last log is
            // skipped, then logged on any call 250 ms or more after it. An identical signature
            // waits 5000 ms.
            long interval = changed ? 250L : 5000L;
            // 字符串变化必须立即打出
            if (!textChanged && now - state.loggedAt < interval) return;
            state.loggedAt = now;
            state.lastLoggedSignature = signature;
            payload.put("flowUpdatedAt", logFlowUpdatedAt);
            payload.put("unchangedMs", now - state.unchangedSince);
            payload.put("textUnchangedMs", now - state.textSince);
            payload.put("uptimeMs", now);
            payload.put("changed", changed);
            StartNotifyBridge.notifyXqDisplayState("[xq.display.state] " + payload.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Finds eval_trend_view under the current mode's root and shows or hides it. It does nothing
     * in any other mode, with no binding or with no such view, and errors are swallowed.
     */
    private static void setEvalTrendVisible(NewFloatingWindowService service, boolean visible) {
        if (service == null) return;
        try {
            Mode mode = currentMode();
            View root = null;
            if (mode == Mode.MODE1) {
                FloatingLayoutBinding binding = service.getBinding();
                if (binding == null) return;
                root = binding.getRoot();
            } else if (mode == Mode.MODE2) {
                FloatingLayout2Binding binding = service.getBinding2();
                if (binding == null) return;
                root = binding.getRoot();
            } else {
                return;
            }
            View child = root.findViewById(R.id.eval_trend_view);
            if (child == null) return;
            child.setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the two opening source kinds count as book sources; any other value, null included,
     * does not.
     */
    private static boolean isOpeningBookAdviceSourceKind(String kind) {
        return "opening_cloud".equals(kind) || "opening_local".equals(kind);
    }

    /**
     * Returns the trimmed text, or null for null, empty or whitespace-only input, so callers can
     * test presence with one null check.
     */
    private static String trimAdviceText(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Uses advicePrimaryDisplaySide when it is exactly w or b after trimming. Otherwise it returns
     * b only when mySide is b, and w in every other case, null data included.
     */
    private static String resolvePrimaryAdviceDisplaySide(CalcGameData data) {
        if (data == null) return "w";
        String normalized = trimAdviceText(data.getAdvicePrimaryDisplaySide());
        if ("w".equals(normalized) || "b".equals(normalized)) {
            return normalized;
        }
        String mySide = trimAdviceText(data.getMySide());
        return "b".equals(mySide) ? "b" : "w";
    }

    /**
     * Decides whether advice comes from an opening book, which hides the trend chart. The checks
     * run in order: the eval text contains the book-guidance phrase; the primary side's snapshot
     * has an opening source kind or the source "book"; the same fields on the data itself; and
     * finally, at stage "opening", whether the eval trend series is absent or empty. For example,
     * stage opening with a three-value series returns false.
     */
    private static boolean isOpeningBookGuidanceMode(CalcGameData data) {
        if (data == null) return false;

        String displayEval = trimAdviceText(data.getDisplayEvalText());
        if (displayEval != null && displayEval.contains("正在使用开局库指导")) {
            return true;
        }

        boolean preferBlack = "b".equals(resolvePrimaryAdviceDisplaySide(data));
        SideAdviceSnapshot primarySide = preferBlack ? data.getBlackSideAdvice() : data.getRedSideAdvice();
        if (primarySide != null) {
            if (isOpeningBookAdviceSourceKind(trimAdviceText(primarySide.getAdviceSourceKind()))) {
                return true;
            }
            if ("book".equals(trimAdviceText(primarySide.getAdviceSource()))) {
                return true;
            }
        }

        if (isOpeningBookAdviceSourceKind(trimAdviceText(data.getAdviceSourceKind()))) {
            return true;
        }
        if ("book".equals(trimAdviceText(data.getAdviceSource()))) {
            return true;
        }
        if ("opening".equals(trimAdviceText(data.getAdviceStage()))) {
            List<Integer> history = data.getDisplayEvalTrendSeries();
            return history == null || history.isEmpty();
        }
        return false;
    }

    /**
     * Hides the chart in book mode. Otherwise it shows the chart with a copy of the trend series,
     * or with an empty list when the data or its series is null. The view must be an
     * EvalTrendView; any other view type is left untouched.
     */
    private static void updateEvalTrendView(NewFloatingWindowService service, CalcGameData data) {
        if (service == null) return;
        try {
            Mode mode = currentMode();
            View root = null;
            if (mode == Mode.MODE1) {
                FloatingLayoutBinding binding = service.getBinding();
                if (binding == null) return;
                root = binding.getRoot();
            } else if (mode == Mode.MODE2) {
                FloatingLayout2Binding binding = service.getBinding2();
                if (binding == null) return;
                root = binding.getRoot();
            } else {
                return;
            }
            View child = root.findViewById(R.id.eval_trend_view);
            if (!(child instanceof EvalTrendView)) return;

            EvalTrendView tv = (EvalTrendView) child;
            if (isOpeningBookGuidanceMode(data)) {
                tv.setVisibility(View.GONE);
                return;
            }

            ArrayList<Integer> series = new ArrayList<>();
            List<Integer> history = data == null ? null : data.getDisplayEvalTrendSeries();
            if (history != null) {
                series.addAll(history);
            }
            tv.setVisibility(View.VISIBLE);
            // The series is copied into a new list, so the view never holds the data's own list.
            tv.setData(series, 40);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Truncates Number values through intValue, so 3.9 becomes 3. Other values are parsed from
     * their string form: "12" gives 12, while "abc" fails the parse and gives null.
     */
    private static Integer asNullableInt(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Mode1 reads the binding field directly, while Mode2 searches by id. A Mode2 layout without
     * ctrl_hint_text, or with a non-TextView under that id, gives null, as do other modes and any
     * exception.
     */
    private static TextView getControlHintTextView(NewFloatingWindowService service) {
        if (service == null) return null;
        try {
            Mode mode = currentMode();
            if (mode == Mode.MODE1) {
                FloatingLayoutBinding binding = service.getBinding();
                return binding == null ? null : binding.ctrlHintText;
            }
            if (mode == Mode.MODE2) {
                FloatingLayout2Binding binding2 = service.getBinding2();
                if (binding2 == null) return null;
                View root = binding2.getRoot();
                View child = root.findViewById(R.id.ctrl_hint_text);
                return (child instanceof TextView) ? (TextView) child : null;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the Mode1 tip view when it is a TextView; every other mode gets null.
     */
    private static TextView getControlTipTextView(NewFloatingWindowService service) {
        if (service == null) return null;
        try {
            Mode mode = currentMode();
            if (mode == Mode.MODE1) {
                FloatingLayoutBinding binding = service.getBinding();
                if (binding == null) return null;
                View root = binding.getRoot();
                View child = root.findViewById(R.id.ctrl_tip_text);
                return (child instanceof TextView) ? (TextView) child : null;
            }
            if (mode == Mode.MODE2) {
                // Mode2 不显示顶部小字
                return null;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Uses the same ctrl_eval_text lookup for both layouts. It returns null when the mode has no
     * binding, or when the view is missing or is not a TextView.
     */
    private static TextView getControlEvalTextView(NewFloatingWindowService service) {
        if (service == null) return null;
        try {
            Mode mode = currentMode();
            if (mode == Mode.MODE1) {
                FloatingLayoutBinding binding = service.getBinding();
                if (binding == null) return null;
                View child = binding.getRoot().findViewById(R.id.ctrl_eval_text);
                return (child instanceof TextView) ? (TextView) child : null;
            }
            if (mode == Mode.MODE2) {
                FloatingLayout2Binding binding2 = service.getBinding2();
                if (binding2 == null) return null;
                View child = binding2.getRoot().findViewById(R.id.ctrl_eval_text);
                return (child instanceof TextView) ? (TextView) child : null;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Finds ctrl_status_text under the current mode's root, following the same rules as the eval
     * lookup.
     */
    private static TextView getControlStatusTextView(NewFloatingWindowService service) {
        if (service == null) return null;
        try {
            Mode mode = currentMode();
            if (mode == Mode.MODE1) {
                FloatingLayoutBinding binding = service.getBinding();
                if (binding == null) return null;
                View root = binding.getRoot();
                View child = root.findViewById(R.id.ctrl_status_text);
                return (child instanceof TextView) ? (TextView) child : null;
            }
            if (mode == Mode.MODE2) {
                FloatingLayout2Binding binding2 = service.getBinding2();
                if (binding2 == null) return null;
                View child = binding2.getRoot().findViewById(R.id.ctrl_status_text);
                return (child instanceof TextView) ? (TextView) child : null;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Maps the service's capture step to a label for the three known steps. Anything else,
     * including a null service or a throwing getter, gives the generic processing label.
     * resolveFlowLabel uses this as its final fallback.
     */
    private static String resolveCaptureFlowLabel(NewFloatingWindowService service) {
        String step = null;
        try {
            step = service == null ? null : service.getCaptureStep();
        } catch (Throwable ignored) {
        }
        if ("service_preparing".equals(step)) return "录屏就绪";
        if ("waiting_frame".equals(step)) return "取帧就绪";
        if ("board_detecting".equals(step)) return "识别棋盘";
        return "处理中";
    }

    /**
     * Picks the long status label in a fixed order. A failed capture comes first (its reason
     * label, or the frame-error text when there is none), then the flow reason text and the advice
     * failure text. Next comes the pending text, but only while the flow status is failed or
     * blocked, then the data's own step label, any pending text, and a known flow step. The
     * capture step is the last fallback. Each getter has its own try, so one failing field does
     * not hide the rest.
     */
    private static String resolveFlowLabel(CalcGameData data, NewFloatingWindowService service) {
        String flowStatus = null;
        String flowStep = null;
        String flowReasonCode = null;
        String flowReasonText = null;
        String adviceFailureCode = null;
        String adviceFailureText = null;
        String source = null;
        String captureStep = null;
        String captureStatus = null;
        String captureReasonCode = null;

        try {
            flowStatus = data == null ? null : data.getFlowStatus();
        } catch (Throwable ignored) {
        }
        try {
            flowStep = data == null ? null : data.getFlowStep();
        } catch (Throwable ignored) {
        }
        try {
            flowReasonCode = data == null ? null : data.getFlowReasonCode();
        } catch (Throwable ignored) {
        }
        try {
            flowReasonText = data == null ? null : data.getFlowReasonText();
        } catch (Throwable ignored) {
        }
        try {
            adviceFailureCode = data == null ? null : data.getAdviceFailureCode();
        } catch (Throwable ignored) {
        }
        try {
            adviceFailureText = data == null ? null : data.getAdviceFailureText();
        } catch (Throwable ignored) {
        }
        try {
            source = data == null ? null : data.getDisplayPendingText();
        } catch (Throwable ignored) {
        }
        try {
            captureStatus = service == null ? null : service.getCaptureStatus();
        } catch (Throwable ignored) {
        }
        try {
            captureStep = service == null ? null : service.getCaptureStep();
        } catch (Throwable ignored) {
        }
        try {
            captureReasonCode = service == null ? null : service.getCaptureReasonCode();
        } catch (Throwable ignored) {
        }

        // Only capture status "failed" short-circuits here; "blocked" is handled only by the
        // short-label summary.
        if ("failed".equals(captureStatus)) {
            String captureReason = resolveCaptureReasonLabel(captureReasonCode);
            return (captureReason != null && !captureReason.isEmpty()) ? captureReason : "取帧异常";
        }
        if (flowReasonText != null && !flowReasonText.trim().isEmpty()) return flowReasonText.trim();
        if (adviceFailureText != null && !adviceFailureText.trim().isEmpty()) return adviceFailureText.trim();
        if (("failed".equals(flowStatus) || "blocked".equals(flowStatus))
                && source != null && !source.trim().isEmpty()) {
            return source.trim();
        }
        String resolved = null;
        try {
            resolved = data == null ? null : data.getFlowStepLabel();
        } catch (Throwable ignored) {
        }
        if (resolved != null && !resolved.trim().isEmpty()) return resolved.trim();
        if (source != null && !source.trim().isEmpty()) return source.trim();
        if ("service_preparing".equals(flowStep)) return "录屏就绪";
        if ("waiting_frame".equals(flowStep)) return "取帧就绪";
        if ("board_detecting".equals(flowStep)) return "识别棋盘";
        if ("board_stabilizing".equals(flowStep)) return "局面确认中";
        if ("game_starting".equals(flowStep)) return "等待开局";
        if ("advice_searching".equals(flowStep)) return "建议分析中";
        if ("advice_ready".equals(flowStep)) return "建议完成";
        if ("advice_failed".equals(flowStep)) return "建议失败";
        return resolveCaptureFlowLabel(service);
    }

    /**
     * Trims the code. Null or blank gives null, two codes get fixed labels, and any other code is
     * returned trimmed, so " other " becomes "other".
     */
    private static String resolveCaptureReasonLabel(String captureReasonCode) {
        if (captureReasonCode == null) return null;
        String code = captureReasonCode.trim();
        if (code.isEmpty()) return null;
        if ("bitmap_null".equals(code)) return "帧图异常";
        if ("frame_loop_error".equals(code)) return "取帧异常";
        return code;
    }

    /**
     * Hides the status view when resolveFlowShortLabel yields nothing; otherwise sets the label
     * and shows the view.
     */
    private static void applyControlStatus(TextView statusTv, CalcGameData data, NewFloatingWindowService service) {
        if (statusTv == null) return;
        String statusLabel = resolveFlowShortLabel(data, service);
        if (statusLabel == null || statusLabel.trim().isEmpty()) {
            statusTv.setText("");
            statusTv.setVisibility(View.GONE);
            return;
        }
        statusTv.setText(statusLabel);
        statusTv.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the same show-or-hide rule as applyControlStatus to a given tip string, trimmed
     * first.
     */
    private static void applyControlTip(TextView tipTv, String tipText) {
        if (tipTv == null) return;
        String safeTip = tipText == null ? null : tipText.trim();
        if (safeTip == null || safeTip.isEmpty()) {
            tipTv.setText("");
            tipTv.setVisibility(View.GONE);
            return;
        }
        tipTv.setText(safeTip);
        tipTv.setVisibility(View.VISIBLE);
    }

    /**
     * Prefers the trimmed search text, then the pending text or flow label. It returns null only
     * when both are blank.
     */
    private static String resolveControlTipText(CalcGameData data, NewFloatingWindowService service, String hintText) {
        String searchText = resolveDisplaySearchText(data);
        if (searchText != null && !searchText.isEmpty()) {
            return searchText;
        }
        String pendingText = resolvePendingHintText(data, service);
        if (pendingText != null && !pendingText.trim().isEmpty()) {
            return pendingText.trim();
        }
        return null;
    }

    /**
     * Builds a short status label from codes first, in this order: capture failure or block, a
     * known flow reason code, a known advice failure code, then a known flow step. Only when none
     * match is the long label from resolveFlowLabel cut to six characters. For example, the
     * middle_occlusion reason yields its fixed label even when flowReasonText is set, while an
     * unknown reason code falls through to the later checks.
     */
    private static String resolveFlowShortLabel(CalcGameData data, NewFloatingWindowService service) {
        String fullLabel = resolveFlowLabel(data, service);
        String captureStatus = null;
        try { captureStatus = service == null ? null : service.getCaptureStatus(); } catch (Throwable ignored) {}

        String captureReasonCode = null;
        try { captureReasonCode = service == null ? null : service.getCaptureReasonCode(); } catch (Throwable ignored) {}

        String flowStep = null;
        try { flowStep = data == null ? null : data.getFlowStep(); } catch (Throwable ignored) {}

        String flowReasonCode = null;
        try { flowReasonCode = data == null ? null : data.getFlowReasonCode(); } catch (Throwable ignored) {}

        String adviceFailureCode = null;
        try { adviceFailureCode = data == null ? null : data.getAdviceFailureCode(); } catch (Throwable ignored) {}

        String captureReasonLabel = summarizeCaptureReason(captureStatus, captureReasonCode);
        if (captureReasonLabel != null) return captureReasonLabel;

        String flowReasonLabel = summarizeFlowReason(flowReasonCode);
        if (flowReasonLabel != null) return flowReasonLabel;

        String adviceFailureLabel = summarizeAdviceFailure(adviceFailureCode);
        if (adviceFailureLabel != null) return adviceFailureLabel;

        String flowStepLabel = summarizeFlowStep(flowStep);
        if (flowStepLabel != null) return flowStepLabel;

        return compressStatusLabel(fullLabel);
    }

    /**
     * Any capture status other than failed or blocked gives null. Otherwise bitmap_null gets the
     * frame-image label, and every other code, null included, gets the frame-error label.
     */
    private static String summarizeCaptureReason(String captureStatus, String captureReasonCode) {
        if (!"failed".equals(captureStatus) && !"blocked".equals(captureStatus)) return null;
        String code = captureReasonCode;
        if ("bitmap_null".equals(code)) return "帧图异常";
        return "取帧异常";
    }

    /**
     * Trims the code and maps eight known flow reason codes to short labels. Unknown or blank
     * codes give null, so the caller moves on to the next check.
     */
    private static String summarizeFlowReason(String flowReasonCode) {
        if (flowReasonCode == null) return null;
        String code = flowReasonCode.trim();
        if (code.isEmpty()) return null;
        if ("recovered_full_board".equals(code)) return "棋盘重置";
        if ("scene_change".equals(code)) return "场景变化";
        if ("geometry_reject_repeated".equals(code)) return "棋盘异常";
        if ("grid_invalid".equals(code)) return "棋盘无效";
        if ("missing_kings".equals(code)) return "棋子不全";
        if ("strict_validation_failed".equals(code)) return "待确认";
        if ("suspicious_piece_loss".equals(code)) return "棋子异常";
        if ("middle_occlusion".equals(code)) return "中路遮挡";
        return null;
    }

    /**
     * Maps five advice failure codes to short labels. stable_fen_missing shares its
     * pending-confirmation label with the strict_validation_failed flow reason.
     */
    private static String summarizeAdviceFailure(String adviceFailureCode) {
        if (adviceFailureCode == null) return null;
        String code = adviceFailureCode.trim();
        if (code.isEmpty()) return null;
        if ("stable_fen_missing".equals(code)) return "待确认";
        if ("engine_not_ready".equals(code)) return "待引擎";
        if ("engine_empty".equals(code)) return "无建议";
        if ("perpetual_check_loop".equals(code)) return "长将提示";
        if ("perpetual_chase_loop".equals(code)) return "长捉提示";
        return null;
    }

    /**
     * Covers the same eight steps as resolveFlowLabel's step list, but with shorter labels;
     * unknown steps give null.
     */
    private static String summarizeFlowStep(String flowStep) {
        if (flowStep == null) return null;
        String code = flowStep.trim();
        if (code.isEmpty()) return null;
        if ("service_preparing".equals(code)) return "录屏就绪";
        if ("waiting_frame".equals(code)) return "取帧就绪";
        if ("board_detecting".equals(code)) return "识别中";
        if ("board_stabilizing".equals(code)) return "确认中";
        if ("game_starting".equals(code)) return "待开局";
        if ("advice_searching".equals(code)) return "分析中";
        if ("advice_ready".equals(code)) return "已完成";
        if ("advice_failed".equals(code)) return "已失败";
        return null;
    }

    /**
     * Keeps at most the first six chars after trimming: a five-char label stays whole, and a
     * nine-char one is cut to six. substring counts UTF-16 units, so a character outside the basic
     * plane counts as two.
     */
    private static String compressStatusLabel(String source) {
        String text = source == null ? null : source.trim();
        if (text == null || text.isEmpty()) return null;
        if (text.length() <= 6) return text;
        return text.substring(0, 6);
    }

    /**
     * Prefers the data's trimmed pending text, otherwise the flow label. resolveFlowLabel always
     * returns a string, so the result is never null.
     */
    private static String resolvePendingHintText(CalcGameData data, NewFloatingWindowService service) {
        String pendingText = null;
        try {
            pendingText = data == null ? null : data.getDisplayPendingText();
        } catch (Throwable ignored) {
        }
        if (pendingText != null && !pendingText.trim().isEmpty()) {
            return pendingText.trim();
        }
        return resolveFlowLabel(data, service);
    }

    /**
     * Returns the trimmed advice text, or the prefixed dash placeholder when it is missing or
     * blank. stripAdvicePrefix later turns that placeholder into "-".
     */
    private static String resolveAdviceLine(CalcGameData data) {
        String line = null;
        try {
            line = data == null ? null : data.getDisplayAdviceText();
        } catch (Throwable ignored) {
        }
        if (line == null) return "建议：-";
        String trimmed = line.trim();
        return trimmed.isEmpty() ? "建议：-" : trimmed;
    }

    /**
     * Returns the trimmed eval text, or the eval dash placeholder when it is missing or blank.
     */
    private static String resolveDisplayEvalText(CalcGameData data) {
        String evalText = null;
        try {
            evalText = data == null ? null : data.getDisplayEvalText();
        } catch (Throwable ignored) {
        }
        if (evalText == null) return "局势：-";
        String trimmed = evalText.trim();
        return trimmed.isEmpty() ? "局势：-" : trimmed;
    }

    /**
     * Returns null for missing text, blank text or the turn-dash placeholder, so callers treat all
     * three as having no turn text.
     */
    private static String resolveDisplayTurnText(CalcGameData data) {
        String turnText = null;
        try {
            turnText = data == null ? null : data.getDisplayTurnText();
        } catch (Throwable ignored) {
        }
        if (turnText == null) return null;
        String trimmed = turnText.trim();
        if (trimmed.isEmpty() || "当前：-".equals(trimmed)) return null;
        return trimmed;
    }

    /**
     * Returns null for missing or blank search text; otherwise returns it trimmed.
     */
    private static String resolveDisplaySearchText(CalcGameData data) {
        String searchText = null;
        try {
            searchText = data == null ? null : data.getDisplaySearchText();
        } catch (Throwable ignored) {
        }
        if (searchText == null) return null;
        String trimmed = searchText.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Normalizes the advice body: blank text or "-" becomes the requesting text, and a leading
     * three-character advice prefix is dropped. mergeAdviceAndSearch then adds the search text in
     * parentheses, so prefixed advice "h2e2" with search "d18" gives "h2e2(d18)".
     */
    private static String formatFloatAdviceBody(CalcGameData data, String adviceText, String searchText) {
        String text = adviceText == null ? "" : adviceText.trim();
        if (text.isEmpty() || "-".equals(text)) {
            text = "请求建议中";
        }
        if (text.startsWith("建议：")) {
            text = text.substring(3).trim();
        }
        return mergeAdviceAndSearch(text, trimToNull(searchText));
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Leaves the advice as it is when the search text is blank, or when the advice already
     * contains '(' and ends with ')'. Merging twice therefore does not double the suffix:
     * "h2e2(d18)" plus "d20" stays "h2e2(d18)". Only ASCII parentheses are checked.
     */
    private static String mergeAdviceAndSearch(String adviceText, String searchText) {
        String safeAdvice = adviceText == null ? "" : adviceText.trim();
        String safeSearch = searchText == null ? "" : searchText.trim();
        if (safeAdvice.isEmpty()) {
            safeAdvice = "请求建议中";
        }
        if (safeSearch.isEmpty()) {
            return safeAdvice;
        }
        if (safeAdvice.contains("(") && safeAdvice.endsWith(")")) {
            return safeAdvice;
        }
        return safeAdvice + "(" + safeSearch + ")";
    }

    /**
     * Returns "-" for null, or for text that is empty once the prefix is removed. Callers compare
     * the result with "-" to mean no advice.
     */
    private static String stripAdvicePrefix(String line) {
        if (line == null) return "-";
        String trimmed = line.trim();
        if (trimmed.startsWith("建议：")) {
            trimmed = trimmed.substring(3).trim();
        }
        return trimmed.isEmpty() ? "-" : trimmed;
    }

    /**
     * Trims the text and, when turnText occurs in it, shrinks the first occurrence to 78% and
     * tints it translucent white. Every call in this class passes null for turnText, so the result
     * is the trimmed plain string, or an empty string for null or blank input.
     */
    private static CharSequence buildHintText(String rawText, String turnText) {
        if (rawText == null) return "";
        String text = rawText.trim();
        if (text.isEmpty()) return "";
        if (turnText == null || turnText.trim().isEmpty()) {
            return text;
        }
        String turnLabel = turnText.trim();
        int idx = text.indexOf(turnLabel);
        if (idx < 0) {
            return text;
        }
        SpannableString ss = new SpannableString(text);
        int end = idx + turnLabel.length();
        ss.setSpan(new RelativeSizeSpan(0.78f), idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#CCFFFFFF")), idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Writes one debug line describing the hint that was shown and the branch that chose it. The
     * service decides twice: whether this data should be logged at all, and whether this renderKey
     * was already reported. The same game, branch, lane count, history moves and text therefore
     * log once. Newlines become '|' so a multi-lane hint stays on one log line.
     */
    private static void logFinalHintTextIfNeeded(
            NewFloatingWindowService service,
            CalcGameData data,
            String hintText,
            String branch,
            int laneCount
    ) {
        if (service == null || hintText == null) return;
        try {
            if (!NewFloatingWindowService.shouldLogDisplayFinalRender(data)) return;
            String safeHintText = hintText.trim();
            if (safeHintText.isEmpty()) return;
            Integer histMoves = AdviceLaneResolver.resolveHistoryAwareMovesForDisplay(data);
            String gameId = null;
            try {
                Object rawGameId = data == null ? null : data.getGameLocalId();
                gameId = rawGameId == null ? null : CommonUtils.normalizeId(String.valueOf(rawGameId));
            } catch (Throwable ignored) {
            }
            String laneDiag = buildLaneSnapshotDiagnostics(data);
            String renderKey = "hint|" + gameId + "|" + branch + "|" + laneCount + "|" + histMoves + "|" + safeHintText;
            if (!service.shouldReportDisplayRender(renderKey)) return;
            Log.d("FloatWindowActions",
                    "[xq.display.final]"
                            + " hint"
                            + " branch=" + branch
                            + " laneCount=" + laneCount
                            + " histMoves=" + String.valueOf(histMoves)
                            + " adviceRaw=" + String.valueOf(data == null ? null : data.getDisplayAdviceText())
                            + " searchRaw=" + String.valueOf(data == null ? null : data.getDisplaySearchText())
                            + " route=" + String.valueOf(data == null ? null : data.getAdviceRoutePlan())
                            + laneDiag
                            + " text=" + safeHintText.replace('\n', '|'));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends red then black advice diagnostics, each as " red={...}" or " red=null". Null data
     * gives an empty string.
     */
    private static String buildLaneSnapshotDiagnostics(CalcGameData data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        appendSideAdviceDiag(sb, "red", data.getRedSideAdvice());
        appendSideAdviceDiag(sb, "black", data.getBlackSideAdvice());
        return sb.toString();
    }

    private static void appendSideAdviceDiag(StringBuilder sb, String tag, SideAdviceSnapshot snapshot) {
        if (snapshot == null) {
            sb.append(" ").append(tag).append("=null");
            return;
        }
        sb.append(" ").append(tag)
                .append("={route=").append(String.valueOf(snapshot.getAdviceRoutePlan()))
                .append(",depth=").append(String.valueOf(snapshot.getAdviceSearchDepth()))
                .append(",timeMs=").append(String.valueOf(snapshot.getAdviceSearchTimeMs()))
                .append(",zh=").append(String.valueOf(firstNonEmptyList(snapshot.getBestMovesZh())))
                .append(",cam=").append(String.valueOf(firstNonEmptyList(snapshot.getBestMoves())))
                .append(",hist=").append(String.valueOf(AdviceLaneResolver.resolveHistoryAwareMovesFromRoutePlan(snapshot.getAdviceRoutePlan())))
                .append("}");
    }

    /**
     * Returns the first item that is non-empty after trimming, trimmed. It returns null for a null
     * list or when every item is null or blank.
     */
    private static String firstNonEmptyList(List<String> items) {
        if (items == null) return null;
        for (String item : items) {
            if (item == null) continue;
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return null;
    }

    /**
     * Sends an analytics event when the flow or capture shows a problem: flow status failed, any
     * flow reason code, any advice failure code, capture status failed, or any capture reason
     * code. The report key joins the step and the three codes, for example
     * advice_searching|fr=-|af=engine_empty|cr=-. The service decides whether that key has already
     * been reported, so repeats of the same problem are filtered there.
     */
    private static void reportFlowIssueIfNeeded(NewFloatingWindowService service, CalcGameData data) {
        if (service == null) return;
        try {
            String captureStatus = null;
            String captureStep = null;
            String captureReason = null;
            try { captureStatus = service.getCaptureStatus(); } catch (Throwable ignored) {}
            try { captureStep = service.getCaptureStep(); } catch (Throwable ignored) {}
            try { captureReason = service.getCaptureReasonCode(); } catch (Throwable ignored) {}

            String flowStatus = null;
            try { flowStatus = data == null ? null : data.getFlowStatus(); } catch (Throwable ignored) {}
            String flowStep = null;
            try { flowStep = data == null ? null : data.getFlowStep(); } catch (Throwable ignored) {}
            String flowReasonCode = null;
            try { flowReasonCode = data == null ? null : data.getFlowReasonCode(); } catch (Throwable ignored) {}
            String flowReasonText = null;
            try { flowReasonText = data == null ? null : data.getFlowReasonText(); } catch (Throwable ignored) {}
            String adviceFailureCode = null;
            try { adviceFailureCode = data == null ? null : data.getAdviceFailureCode(); } catch (Throwable ignored) {}
            String adviceFailureText = null;
            try { adviceFailureText = data == null ? null : data.getAdviceFailureText(); } catch (Throwable ignored) {}

            boolean shouldReport =
                    "failed".equals(flowStatus) ||
                            safeNonEmpty(flowReasonCode) != null ||
                            safeNonEmpty(adviceFailureCode) != null ||
                            "failed".equals(captureStatus) ||
                            safeNonEmpty(captureReason) != null;
            if (!shouldReport) return;

            String reportKey = firstNonEmpty(
                    safeNonEmpty(flowStep),
                    safeNonEmpty(captureStep),
                    "unknown"
            ) + "|fr=" + firstNonEmpty(safeNonEmpty(flowReasonCode), "-")
                    + "|af=" + firstNonEmpty(safeNonEmpty(adviceFailureCode), "-")
                    + "|cr=" + firstNonEmpty(safeNonEmpty(captureReason), "-");
            if (!service.shouldReportFlowIssue(reportKey)) return;

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("flow_step", firstNonEmpty(safeNonEmpty(flowStep), ""));
            params.put("flow_status", firstNonEmpty(safeNonEmpty(flowStatus), ""));
            params.put("flow_reason_code", firstNonEmpty(safeNonEmpty(flowReasonCode), ""));
            params.put("flow_reason_text", firstNonEmpty(safeNonEmpty(flowReasonText), ""));
            params.put("advice_failure_code", firstNonEmpty(safeNonEmpty(adviceFailureCode), ""));
            params.put("advice_failure_text", firstNonEmpty(safeNonEmpty(adviceFailureText), ""));
            params.put("capture_step", firstNonEmpty(safeNonEmpty(captureStep), ""));
            params.put("capture_status", firstNonEmpty(safeNonEmpty(captureStatus), ""));
            params.put("capture_reason_code", firstNonEmpty(safeNonEmpty(captureReason), ""));
            Object rawGameId = null;
            try { rawGameId = data == null ? null : data.getGameLocalId(); } catch (Throwable ignored) {}
            params.put("game_local_id", rawGameId == null ? "" : String.valueOf(rawGameId));
            UmengReporter.trackEvent("xq_float_flow_issue", params);
        } catch (Throwable ignored) {
        }
    }

    private static String safeNonEmpty(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns the first argument that is non-empty after trimming, trimmed, or null when all are
     * null or blank. Report keys pass "unknown" or "-" as the final fallback.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (value == null) continue;
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return null;
    }

    /**
     * Colours from the opening bracket through the closing one, inclusive. Full-width brackets are
     * tried first, and ASCII ones only when those are absent or unclosed. In "ab（cd）", indices 2
     * through 5 are coloured (span end 6). With no matched pair nothing changes.
     */
    private static void highlightParenthesisContent(SpannableString ss, String text, int color) {
        if (ss == null || text == null) return;
        // Prefer CJK parentheses （ ）
        int open = text.indexOf('（');
        int close = open >= 0 ? text.indexOf('）', open + 1) : -1;
        if (open < 0 || close <= open) {
            // Fallback to ASCII ( )
            open = text.indexOf('(');
            close = open >= 0 ? text.indexOf(')', open + 1) : -1;
        }
        if (open >= 0 && close > open) {
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            ss.setSpan(span, open, close + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Writes to the control-hint view when the current layout has one, otherwise to the cached
     * adapter's not-started text view. With neither it does nothing, and exceptions are swallowed.
     */
    private static void applyNoStartText(NewFloatingWindowService service, CharSequence text) {
        try {
            TextView hintTv = getControlHintTextView(service);
            if (hintTv != null) {
                hintTv.setText(text);
                return;
            }
            BindingFacade adapter = NewFloatingWindowService.getCachedBindingAdapter();
            if (adapter == null || adapter.getGameNotStartedText() == null) return;
            adapter.getGameNotStartedText().setText(text);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 创建 ImageReader
     */

    public static void createImageReader(NewFloatingWindowService service) {
        // 若 ImageReader 已存在，直接复用，避免不必要的重建
        if (service.getImageReader() != null) return;

        // MODE1 captures the full screen with at most 5 buffered images; the other modes use the
        // resolved capture size with at most 12, the size createVirtualDisplay gives them. An existing
        // reader is kept even if the mode or screen size has changed since it was made.
        Mode mode = currentMode();

        if (mode == Mode.MODE1) {
            // mode1: 全屏采集
            int screenWidth = service.getScreenWidth();
            int screenHeight = service.getScreenHeight();
            service.setImageReader(ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 5));
        } else {
            // CaptureSpecResolver supplies the capture size, and the log line records it next to
            // the screen size and the spec's source.
            CaptureSpec spec = CaptureSpecResolver.resolve(service, mode);
            Log.d("FloatWindowActions",
                    "createImageReader mode=" + mode
                            + " capture=" + spec.width + "x" + spec.height
                            + " screen=" + service.getScreenWidth() + "x" + service.getScreenHeight()
                            + " source=" + spec.source);
            service.setImageReader(ImageReader.newInstance(spec.width, spec.height, PixelFormat.RGBA_8888, 12));
        }
    }

    /**
     * 创建虚拟屏幕
     */

    public static boolean createVirtualDisplay(NewFloatingWindowService service) {
        // Returns true at once when a display already exists, even if the mode or capture size has
        // changed since. A MediaProjection and an ImageReader are both required, so
        // createImageReader must run first. Otherwise a component_missing telemetry event is
        // reported and the method returns false.
        if (service == null) return false;

        if (service.getVirtualDisplay() != null) {
            return true;
        }
        if (service.getMediaProjection() == null || service.getImageReader() == null) {
            Map<String, String> extra = new HashMap<>();
            extra.put("projectionReady", String.valueOf(service.getMediaProjection() != null));
            extra.put("imageReaderReady", String.valueOf(service.getImageReader() != null));
            RecorderTelemetryReporter.reportException(
                    "float_window_actions",
                    "create_virtual_display",
                    "component_missing",
                    "virtual display prerequisites missing",
                    null,
                    extra,
                    30_000L
            );
            return false;
        }

        Mode mode = currentMode();
        try {
            // Both branches mirror into the ImageReader's surface at the screen density. Mode1
            // uses the full screen size, like its reader; other modes resolve the capture spec
            // again, as createImageReader did.
            if (mode == Mode.MODE1) {
                // mode1: 基于屏幕尺寸/密度创建
                service.setVirtualDisplay(service.getMediaProjection().createVirtualDisplay(
                        "screen-mirror",
                        service.getScreenWidth(),
                        service.getScreenHeight(),
                        service.getScreenDensity(),
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        service.getImageReader().getSurface(), null, null));
            } else {
                CaptureSpec spec = CaptureSpecResolver.resolve(service, mode);
                Log.d("FloatWindowActions",
                        "createVirtualDisplay mode=" + mode
                                + " capture=" + spec.width + "x" + spec.height
                                + " screen=" + service.getScreenWidth() + "x" + service.getScreenHeight()
                                + " source=" + spec.source);
                service.setVirtualDisplay(service.getMediaProjection().createVirtualDisplay(
                        "screen-mirror",
                        spec.width,
                        spec.height,
                        service.getScreenDensity(),
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        service.getImageReader().getSurface(), null, null));
            }
        } catch (Throwable t) {
            // A creation failure is reported with the screen size and density, and false is
            // returned. The service's virtual display stays as it was, which was null on entry.
            Map<String, String> extra = new HashMap<>();
            extra.put("screenWidth", String.valueOf(service.getScreenWidth()));
            extra.put("screenHeight", String.valueOf(service.getScreenHeight()));
            extra.put("densityDpi", String.valueOf(service.getScreenDensity()));
            RecorderTelemetryReporter.reportException(
                    "float_window_actions",
                    "create_virtual_display",
                    "virtual_display_create_failed",
                    String.valueOf(t.getMessage()),
                    t,
                    extra,
                    30_000L
            );
            return false;
        }
        // This final check also covers a createVirtualDisplay call that returns null instead of
        // throwing.
        return service.getVirtualDisplay() != null;
    }

    /**
     * 屏幕旋转时更新布局参数
     */

    public static void handleConfigurationChanged(NewFloatingWindowService service) {
        // New screen metrics are stored before the controller refit runs. Mode1 and Mode2 then
        // refit their windows, and other modes get only the new metrics.
        FloatWindowLayoutHelper.captureAndStoreScreenMetrics(service);
        if (service == null) return;
        try {
            if (currentMode() == Mode.MODE1) {
                Mode1WindowController.refitForConfigurationChange(service);
            } else if (currentMode() == Mode.MODE2) {
                Mode2WindowController.refitForConfigurationChange(service);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Delegates to the Mode1 controller whatever the current mode is; failures are swallowed.
     */
    public static void refitMode1AfterContentHeightChange(NewFloatingWindowService service) {
        try {
            Mode1WindowController.refitAfterContentHeightChange(service);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hooks the test-log switch found under resolveBindingRoot. Each tap advances the debug page,
     * redraws the overlay and shows the new page label in a centre toast.
     */
    private static void bindDebugPanelActions(NewFloatingWindowService service, BindingFacade b) {
        if (service == null || b == null) return;
        try {
            View root = resolveBindingRoot(service);
            if (root == null) return;
            View switchBtn = root.findViewById(R.id.float_test_log_switch);
            if (switchBtn == null) return;
            switchBtn.setOnClickListener(v -> {
                try {
                    service.cycleDebugInfoPage();
                    service.renderTestLogOverlay();
                    showCenterOverlayToast(service, "调试视图：" + service.getDebugInfoModeLabel());
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Wires the exit, save, reset and voice buttons found under the binding root. In Mode1,
     * initControlBarActions has already set listeners on the same ids; setOnClickListener replaces
     * them, so these handlers are the ones that remain.
     */
    private static void bindSharedControlButtons(NewFloatingWindowService service) {
        if (service == null) return;
        try {
            View root = resolveBindingRoot(service);
            if (root == null) return;

            View ctrlExit = root.findViewById(R.id.ctrl_exit);
            if (ctrlExit != null) {
                ctrlExit.setOnClickListener(v -> {
                    cancelAuto();
                    service.stopService(new Intent(service.getApplication(), NewFloatingWindowService.class));
                });
            }

            View ctrlSave = root.findViewById(R.id.ctrl_save_game);
            if (ctrlSave != null) {
                ctrlSave.setOnClickListener(v -> {
                    cancelAuto();
                    try {
                        boolean saved = saveGameSnapshotToPrefs(service, service.getLastCalcGameData());
                        showCenterOverlayToast(service, saved ? "对局已保存，后续可在【象大师-打谱页面-网络对战】查看" : "当前对局暂不可保存，请稍后再试");
                    } catch (Throwable ignored) {
                    }
                });
            }

            View ctrlReset = root.findViewById(R.id.ctrl_reset_board);
            if (ctrlReset != null) {
                ctrlReset.setOnClickListener(v -> {
                    cancelAuto();
                    triggerManualResetWithButtonState(service);
                });
            }

            bindVoiceToggle(service, root);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the Mode1 binding whenever the service holds one, regardless of the current mode,
     * then tries the Mode2 binding. Returns null when neither exists.
     */
    private static View resolveBindingRoot(NewFloatingWindowService service) {
        if (service == null) return null;
        try {
            FloatingLayoutBinding binding = service.getBinding();
            if (binding != null) return binding.getRoot();
        } catch (Throwable ignored) {
        }
        try {
            FloatingLayout2Binding binding2 = service.getBinding2();
            if (binding2 != null) return binding2.getRoot();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 设置浮窗拖拽
     */

    private static void setupFloatWindowDrag(NewFloatingWindowService service) {
        // Makes the window draggable from its content view, or from the float view when there is
        // no content view. The layout params are fetched once, when the listener is created. Later
        // moves edit that same object and push it with updateViewLayout. If the params are null,
        // every touch is left unhandled. Each move also stores the new offsets in the static
        // fields and in the session store for the current mode.
        if (service == null || service.getFloatView() == null) return;
        final View clickTarget = service.getFloatContentView() != null ? service.getFloatContentView() : service.getFloatView();
        final int touchSlop = ViewConfiguration.get(clickTarget.getContext()).getScaledTouchSlop();
        clickTarget.setOnTouchListener(new View.OnTouchListener() {
            WindowManager.LayoutParams lp = service.obtainFloatWindowLayoutParam();
            int startX, startY;
            float startRawX, startRawY;
            boolean dragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (lp == null) return false;

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The deepest view under the local touch point is found first. Touches
                        // that start on a listed control, the resize handle or any clickable view
                        // with a listener return false, so no drag begins from them.
                        View deepest = findDeepestTouchTarget(v, event.getX(), event.getY());
                        if (isDragExcludedTarget(v, deepest)) {
                            return false;
                        }
                        dragging = false;
                        startX = lp.x;
                        startY = lp.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!dragging) {
                            float dx = event.getRawX() - startRawX;
                            float dy = event.getRawY() - startRawY;
                            // Movement within the system touch slop is not a drag, and the check
                            // compares squares to avoid a square root. With an 8 px slop, a move
                            // of (5, 5) gives 50 < 64 and is ignored, while (6, 6) gives 72 and
                            // starts the drag.
                            if (dx * dx + dy * dy < touchSlop * touchSlop) {
                                return true;
                            }
                            dragging = true;
                            // 拖拽开始时让父级放弃拦截，避免滚动与拖拽冲突
                            ViewParent parent = v.getParent();
                            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                        }
                        // The position is the start offset plus the total raw finger travel since
                        // ACTION_DOWN, not a per-event increment, so missed events do not add up
                        // to drift. For example, a start of (0, 720) with a finger travel of (30,
                        // -40) moves the window to (30, 680).
                        lp.x = (int) (startX + event.getRawX() - startRawX);
                        lp.y = (int) (startY + event.getRawY() - startRawY);
                        layoutXOffset = lp.x;
                        layoutYOffset = lp.y;
                        try {
                            // The position is saved on every move event rather than once on
                            // release.
                            persistWindowPositionForMode(service, (int) layoutXOffset, (int) layoutYOffset);
                        } catch (Throwable ignored) {
                        }
                        try {
                            if (service.getWindowManagerInstance() != null) {
                                service.getWindowManagerInstance().updateViewLayout(service.getFloatView(), lp);
                            }
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        dragging = false;
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Walks children from last to first, skipping any that are not VISIBLE and any that do not
     * cover the point (null). The point is translated only by each child's left/top; scroll
     * offsets and transforms are not applied.
     */
    private static View findDeepestTouchTarget(View root, float x, float y) {
        if (root == null) return null;
        // Coordinates are relative to this view. A point outside its bounds returns null so the
        // parent tries an earlier sibling. A plain view inside its bounds is the hit, and a group
        // whose children all miss returns itself.
        if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight()) {
            return null;
        }
        if (!(root instanceof ViewGroup)) {
            return root;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            float childX = x - child.getLeft();
            float childY = y - child.getTop();
            View hit = findDeepestTouchTarget(child, childX, childY);
            if (hit != null) {
                return hit;
            }
        }
        return root;
    }

    /**
     * Walks from the touched view up to, but not including, root. A listed control id, a view
     * tagged as the Mode1 resize handle, or a clickable view with a click listener makes the touch
     * excluded. A null target, or reaching root, allows the drag.
     */
    private static boolean isDragExcludedTarget(View root, View target) {
        View current = target;
        while (current != null && current != root) {
            int id = current.getId();
            if (id == R.id.ctrl_exit
                    || id == R.id.ctrl_reset_board
                    || id == R.id.ctrl_new_variation
                    || id == R.id.ctrl_save_game
                    || id == R.id.ctrl_buttons_column
                    || id == R.id.ctrl_resize_handle) {
                return true;
            }
            if (Mode1WindowController.RESIZE_HANDLE_TAG.equals(current.getTag())) {
                return true;
            }
            if (current.isClickable() && current.hasOnClickListeners()) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Mode1 saves to the board-window position and all other modes to the float-window position;
     * initFloatWindow reads the same pair back.
     */
    private static void persistWindowPositionForMode(NewFloatingWindowService service, int x, int y) {
        if (service == null) return;
        if (currentMode() == Mode.MODE1) {
            SessionManager.INSTANCE.setFloatBoardWindowPosition(x, y);
        } else {
            SessionManager.INSTANCE.setFloatWindowPosition(x, y);
        }
    }

    /**
     * Wires the Mode1 control bar: the test-log switch, exit, save, reset, new-variation and voice
     * buttons. Each button is in its own try block, so one missing or failing view does not stop
     * the others. updateManualResetBtn also wires the variation button when the cached adapter
     * exists.
     */
    private static void initControlBarActions(NewFloatingWindowService service, FloatingLayoutBinding binding) {
        if (service == null || binding == null) return;
        try {
            View switchBtn = binding.getRoot().findViewById(R.id.float_test_log_switch);
            if (switchBtn != null) {
                switchBtn.setOnClickListener(v -> {
                    try {
                        service.cycleDebugInfoPage();
                        service.renderTestLogOverlay();
                        showCenterOverlayToast(service, "调试视图：" + service.getDebugInfoModeLabel());
                    } catch (Throwable ignored) {
                    }
                });
            }
        } catch (Throwable ignored) {
        }

        try {
            if (binding.ctrlExit != null) {
                binding.ctrlExit.setOnClickListener(v -> {
                    cancelAuto();
                    service.stopService(new Intent(service.getApplication(), NewFloatingWindowService.class));
                });
            }
        } catch (Throwable ignored) {
        }

        try {
            View saveBtn = binding.getRoot().findViewById(R.id.ctrl_save_game);
            if (saveBtn != null) {
                saveBtn.setOnClickListener(v -> {
                    cancelAuto();
                    try {
                        boolean saved = saveGameSnapshotToPrefs(service, service.getLastCalcGameData());
                        showCenterOverlayToast(service, saved ? "对局已保存，后续可在【象大师-打谱页面-网络对战】查看" : "当前对局暂不可保存，请稍后再试");
                    } catch (Throwable ignored) {
                    }
                });
            }
        } catch (Throwable ignored) {
        }

        try {
            View resetBtn = binding.getRoot().findViewById(R.id.ctrl_reset_board);
            if (resetBtn != null) {
                resetBtn.setOnClickListener(v -> {
                    cancelAuto();
                    triggerManualResetWithButtonState(service);
                });
            }
        } catch (Throwable ignored) {
        }

        try {
            View variationResetBtn = binding.getRoot().findViewById(R.id.ctrl_new_variation);
            if (variationResetBtn != null) {
                variationResetBtn.setOnClickListener(v -> {
                    cancelAuto();
                    triggerVariationResetWithButtonState(service);
                });
            }
        } catch (Throwable ignored) {
        }

        try {
            bindVoiceToggle(service, binding.getRoot());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Syncs the voice icon before wiring, makes the view clickable, and passes FloatTtsController
     * a callback that shows its messages in the centre overlay toast.
     */
    private static void bindVoiceToggle(NewFloatingWindowService service, View root) {
        if (service == null || root == null) return;
        View voiceBtn = root.findViewById(R.id.ctrl_voice_toggle);
        if (voiceBtn == null) return;

        FloatTtsController.refreshIcon(voiceBtn);
        voiceBtn.setClickable(true);
        voiceBtn.setOnClickListener(v -> FloatTtsController.onToggleClicked(
                service,
                v,
                msg -> showCenterOverlayToast(service, msg)
        ));
    }

    /**
     * Only updates the save button, which updateSaveGameBtn hides. A null binding does nothing.
     */
    private static void refreshControlBarTexts(NewFloatingWindowService service, FloatingLayoutBinding binding) {
        View root = binding == null ? null : binding.getRoot();
        updateSaveGameBtn(service, root);
    }

    /**
     * Reverses the rank order of a ten-rank board, turning it upside down row by row without
     * mirroring files, so "r0/r1/.../r9" becomes "r9/.../r1/r0". Input with any other rank count
     * is returned trimmed but otherwise unchanged, and null stays null.
     */
    private static String reverseFenRanks(String boardFen) {
        if (boardFen == null) return null;
        try {
            String fen = boardFen.trim();
            if (fen.isEmpty()) return fen;
            String[] ranks = fen.split("/");
            if (ranks.length != 10) return fen;
            StringBuilder sb = new StringBuilder();
            for (int i = ranks.length - 1; i >= 0; i--) {
                sb.append(ranks[i]);
                if (i > 0) sb.append('/');
            }
            return sb.toString();
        } catch (Throwable t) {
            return boardFen;
        }
    }

    /**
     * Splits at the first space and flips only the board part, and only when the orientation is
     * red_up. The rest of the FEN, including its leading space, is reattached unchanged. Any other
     * orientation, such as unknown, keeps the board as given.
     */
    private static String normalizeFenForEngine(String fen, String orientation) {
        if (fen == null) return null;
        try {
            String trimmed = fen.trim();
            if (trimmed.isEmpty()) return trimmed;
            int firstSpace = trimmed.indexOf(' ');
            String boardFen = firstSpace > 0 ? trimmed.substring(0, firstSpace) : trimmed;
            String tail = firstSpace > 0 ? trimmed.substring(firstSpace) : "";
            String normalizedBoard = "red_up".equals(orientation) ? reverseFenRanks(boardFen) : boardFen;
            return normalizedBoard + tail;
        } catch (Throwable t) {
            return fen;
        }
    }

    /**
     * Looks only at the board part and records the rank index of the last 'K' and the last 'k',
     * counting from the first rank in the string. Red's king on a later rank means red is at the
     * bottom, so K in rank 9 and k in rank 0 gives red_down. A missing king, a rank count other
     * than ten, or blank input gives unknown.
     */
    private static String inferOrientationFromBoardFen(String boardFen) {
        try {
            String clean = boardFen == null ? "" : boardFen.trim();
            int sp = clean.indexOf(' ');
            if (sp > 0) clean = clean.substring(0, sp).trim();
            if (clean.isEmpty()) return "unknown";
            String[] ranks = clean.split("/");
            if (ranks.length != 10) return "unknown";
            int redKingRank = -1;
            int blackKingRank = -1;
            for (int ri = 0; ri < ranks.length; ri++) {
                String row = ranks[ri];
                for (int ci = 0; ci < row.length(); ci++) {
                    char c = row.charAt(ci);
                    if (c == 'K') redKingRank = ri;
                    if (c == 'k') blackKingRank = ri;
                }
            }
            if (redKingRank < 0 || blackKingRank < 0) return "unknown";
            return redKingRank > blackKingRank ? "red_down" : "red_up";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Trims, collapses each whitespace run to one space, and caps the result at 120 characters
     * plus "...". Null gives an empty string.
     */
    private static String summarizeFenForLog(String fen) {
        if (fen == null) return "";
        try {
            String trimmed = fen.trim();
            String collapsed = trimmed.replaceAll("\\s+", " ");
            if (collapsed.length() <= 120) return collapsed;
            return collapsed.substring(0, 120) + "...";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the row count for a List value and 0 for anything else, null included.
     */
    private static int countListRows(Object value) {
        if (value instanceof List) return ((List<?>) value).size();
        return 0;
    }

    /**
     * Lists the moveEngineICCS values of at most the first 24 move rows, skipping non-map rows and
     * blank values. A longer list gets a total suffix, so 30 rows end with " ...(total=30)".
     */
    private static String summarizeSavedMovesForLog(Object value) {
        try {
            if (!(value instanceof List)) return "[]";
            List<?> moveRows = (List<?>) value;
            List<String> tokens = new ArrayList<>();
            int maxRows = Math.min(moveRows.size(), 24);
            for (int i = 0; i < maxRows; i++) {
                Object row = moveRows.get(i);
                if (!(row instanceof Map)) continue;
                Object iccs = ((Map<?, ?>) row).get("moveEngineICCS");
                String token = iccs == null ? "" : String.valueOf(iccs).trim();
                if (!token.isEmpty()) tokens.add(token);
            }
            String suffix = moveRows.size() > maxRows ? " ...(total=" + moveRows.size() + ")" : "";
            return tokens.toString() + suffix;
        } catch (Throwable ignored) {
            return "[]";
        }
    }

    /**
     * Returns the fen of the first snapshot whose stage is missing or stable and whose confirmed
     * flag is Boolean true or the text true or 1. Unlike extractConfirmedStableSnapshots, it
     * ignores kind and rejects "yes", so the logged FEN can differ from the replay start.
     */
    private static String findFirstConfirmedSnapshotFenForLog(Object value) {
        try {
            if (!(value instanceof List)) return "";
            List<?> rows = (List<?>) value;
            for (Object row : rows) {
                if (!(row instanceof Map)) continue;
                Map<?, ?> snapshot = (Map<?, ?>) row;
                Object stage = snapshot.get("stage");
                if (stage != null && !"stable".equals(String.valueOf(stage).trim())) continue;
                Object confirmed = snapshot.get("confirmed");
                boolean ok = confirmed instanceof Boolean ? ((Boolean) confirmed) : false;
                if (!ok) {
                    String confirmedText = confirmed == null ? "" : String.valueOf(confirmed).trim();
                    ok = "true".equalsIgnoreCase(confirmedText) || "1".equals(confirmedText);
                }
                if (!ok) continue;
                Object fen = snapshot.get("fen");
                if (fen == null) continue;
                String text = String.valueOf(fen).trim();
                if (!text.isEmpty()) return text;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Accepts Boolean values directly, and the strings true, 1 or yes in any letter case after
     * trimming. Everything else, null included, is false.
     */
    private static boolean isTruthy(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value == null) return false;
        String text = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text) || "yes".equalsIgnoreCase(text);
    }

    /**
     * Lower-cases the value and maps b or black to b. Any other value, including null, blank or
     * red, becomes w.
     */
    private static String normalizeReplaySide(String moveSide) {
        String side = moveSide == null ? "" : moveSide.trim().toLowerCase();
        if ("b".equals(side) || "black".equals(side)) return "b";
        return "w";
    }

    /**
     * Even plies keep the start side and odd plies switch, so a start of b at ply 3 gives w. Any
     * start side other than w switches to w on odd plies.
     */
    private static String sideAtReplayPly(String startSide, int plyIndex) {
        if ((plyIndex & 1) == 0) return startSide;
        return "w".equals(startSide) ? "b" : "w";
    }

    /**
     * Accepts exactly four chars: a from file a-i, a from rank 0-9, a to file a-i and a to rank
     * 0-9, as in h2e2. Upper-case letters fail, so callers lower-case first.
     */
    private static boolean isValidReplayMove(String moveIccs) {
        if (moveIccs == null || moveIccs.length() != 4) return false;
        char ff = moveIccs.charAt(0);
        char fr = moveIccs.charAt(1);
        char tf = moveIccs.charAt(2);
        char tr = moveIccs.charAt(3);
        return ff >= 'a' && ff <= 'i' && tf >= 'a' && tf <= 'i' && fr >= '0' && fr <= '9' && tr >= '0' && tr <= '9';
    }

    /**
     * Keeps each entry that, trimmed and lower-cased, is a valid four-char move. Invalid entries
     * are dropped silently, so the result can be shorter than the input.
     */
    private static List<String> extractReplayMoveList(Object verifiedMoves) {
        List<String> out = new ArrayList<>();
        try {
            if (!(verifiedMoves instanceof List)) return out;
            List<?> rows = (List<?>) verifiedMoves;
            for (Object row : rows) {
                if (row == null) continue;
                String move = String.valueOf(row).trim().toLowerCase();
                if (!isValidReplayMove(move)) continue;
                out.add(move);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Takes up to expectedSize Chinese move texts in order and turns null entries into empty
     * strings. It never pads, so a shorter source gives fewer names than moves.
     */
    private static List<String> extractReplayMoveZhList(Object verifiedMovesZh, int expectedSize) {
        List<String> out = new ArrayList<>();
        try {
            if (!(verifiedMovesZh instanceof List)) return out;
            List<?> rows = (List<?>) verifiedMovesZh;
            for (Object row : rows) {
                if (out.size() >= expectedSize) break;
                out.add(row == null ? "" : String.valueOf(row).trim());
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Reads the side from the FEN's second whitespace-separated field. normalizeReplaySide only
     * returns w or b, so any FEN with at least two fields decides the side, and an unknown token
     * counts as w. fallbackSide is used only for null or single-field input.
     */
    private static String resolveReplayStartSideFromFen(String startFen, String fallbackSide) {
        try {
            if (startFen != null) {
                String clean = startFen.trim();
                String[] parts = clean.split("\\s+");
                if (parts.length >= 2) {
                    String side = normalizeReplaySide(parts[1]);
                    if ("w".equals(side) || "b".equals(side)) return side;
                }
            }
        } catch (Throwable ignored) {
        }
        return normalizeReplaySide(fallbackSide);
    }

    /**
     * Writes the eight savedReplay fields into the payload, copying both move lists and
     * normalizing the side. snapshotCount is raised to at least 1, and the move count comes from
     * moveIccs, not from moveZh.
     */
    private static void writeSavedReplayPayload(
            Map<String, Object> payload,
            String startFen,
            String startSide,
            List<String> moveIccs,
            List<String> moveZh,
            String replayMode,
            String replaySource,
            int snapshotCount
    ) {
        if (payload == null) return;
        payload.put("savedReplayStartFen", startFen == null ? "" : startFen);
        payload.put("savedReplayStartSide", normalizeReplaySide(startSide));
        payload.put("savedReplayMoves", new ArrayList<>(moveIccs));
        payload.put("savedReplayMovesZh", new ArrayList<>(moveZh));
        payload.put("savedReplayMode", replayMode == null ? "" : replayMode);
        payload.put("savedReplaySource", replaySource == null ? "" : replaySource);
        payload.put("savedReplayMoveCount", moveIccs == null ? 0 : moveIccs.size());
        payload.put("savedReplaySnapshotCount", Math.max(1, snapshotCount));
    }

    /**
     * Builds a comparable full FEN from a board. It keeps the board part, appends the given side
     * plus "- - 0 1", and flips the ranks when the board shows red on top. Because the tail is
     * rebuilt, FENs that differ only in their counters compare equal. When both kings are present,
     * either orientation of a position ends with red at the bottom. A blank board or an error
     * gives an empty string.
     */
    private static String buildReplayFenForDisplay(String fen, String startSide) {
        if (fen == null) return "";
        try {
            String trimmed = fen.trim();
            int firstSpace = trimmed.indexOf(' ');
            String boardFen = firstSpace > 0 ? trimmed.substring(0, firstSpace).trim() : trimmed;
            if (boardFen.isEmpty()) return "";
            String fullFen = boardFen + " " + normalizeReplaySide(startSide) + " - - 0 1";
            return normalizeFenForEngine(fullFen, inferOrientationFromBoardFen(boardFen));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Checks in order: an explicit replayOrientation of red_up or red_down in the payload, then
     * boardGeometry's orientation, then the session's flipped flag (flipped means red_up). Values
     * are trimmed and lower-cased before matching, and anything else is ignored.
     */
    private static String resolveReplayOrientation(Map<String, Object> payload) {
        try {
            if (payload != null) {
                Object explicit = payload.get("replayOrientation");
                if (explicit != null) {
                    String value = String.valueOf(explicit).trim().toLowerCase();
                    if ("red_up".equals(value) || "red_down".equals(value)) return value;
                }
                Object geom = payload.get("boardGeometry");
                if (geom instanceof Map) {
                    Object uiOrientation = ((Map<?, ?>) geom).get("orientation");
                    if (uiOrientation != null) {
                        String value = String.valueOf(uiOrientation).trim().toLowerCase();
                        if ("red_up".equals(value) || "red_down".equals(value)) return value;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        boolean flip = SessionManager.INSTANCE.xqBoardFlipped();
        return flip ? "red_up" : "red_down";
    }

    /**
     * Copies confirmed stable snapshots that have a non-blank fen into new string-keyed maps, so
     * later edits such as setting sideToMove never touch the source list. A snapshot counts as
     * stable when its stage or kind is stable, or when both are blank. confirmed must pass
     * isTruthy. Non-map rows and null keys are skipped.
     */
    private static List<Map<String, Object>> extractConfirmedStableSnapshots(Object recordSnapshots) {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            if (!(recordSnapshots instanceof List)) return out;
            for (Object row : (List<?>) recordSnapshots) {
                if (!(row instanceof Map)) continue;
                Map<?, ?> snapshot = (Map<?, ?>) row;
                String fen = snapshot.get("fen") == null ? "" : String.valueOf(snapshot.get("fen")).trim();
                if (fen.isEmpty()) continue;
                String stage = snapshot.get("stage") == null ? "" : String.valueOf(snapshot.get("stage")).trim();
                String kind = snapshot.get("kind") == null ? "" : String.valueOf(snapshot.get("kind")).trim();
                boolean isStable = "stable".equals(stage) || "stable".equals(kind) || (stage.isEmpty() && kind.isEmpty());
                if (!isStable || !isTruthy(snapshot.get("confirmed"))) continue;
                Map<String, Object> copied = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : snapshot.entrySet()) {
                    if (entry.getKey() == null) continue;
                    copied.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                out.add(copied);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Rewrites a saved game map into a replayable record. Each confirmed stable snapshot gets a
     * side to move and a comparable FEN. Only the leading moves whose before and after FENs match
     * consecutive snapshots are kept. The replay source is verified history if usable, otherwise
     * those matched moves, otherwise the latest snapshot alone. The method returns false without
     * touching the map when there are no confirmed snapshots or a snapshot FEN cannot be built.
     */
    private static boolean normalizeSavedReplayPayloadInPlace(Map<String, Object> snapshotPayload) {
        if (snapshotPayload == null) return false;
        try {
            List<Map<String, Object>> confirmed = extractConfirmedStableSnapshots(snapshotPayload.get("recordSnapshots"));
            if (confirmed.isEmpty()) return false;
            Map<String, Object> firstSnapshot = confirmed.get(0);
            // The first snapshot's explicit sideToMove wins; otherwise the side field of its FEN
            // is used, defaulting to w.
            String startSide = firstSnapshot.get("sideToMove") == null
                    ? resolveReplayStartSideFromFen(String.valueOf(firstSnapshot.get("fen")), "w")
                    : normalizeReplaySide(String.valueOf(firstSnapshot.get("sideToMove")));

            List<String> computedFens = new ArrayList<>();
            for (int i = 0; i < confirmed.size(); i++) {
                Map<String, Object> snapshot = confirmed.get(i);
                // Each snapshot takes its explicit side, else its FEN's side, else the side
                // expected from alternating plies. With start w, no side fields and single-field
                // FENs, snapshots 0, 1 and 2 get w, b and w.
                String pendingSide = snapshot.get("sideToMove") == null
                        ? resolveReplayStartSideFromFen(String.valueOf(snapshot.get("fen")), sideAtReplayPly(startSide, i))
                        : normalizeReplaySide(String.valueOf(snapshot.get("sideToMove")));
                snapshot.put("sideToMove", pendingSide);
                String displayFen = buildReplayFenForDisplay(String.valueOf(snapshot.get("fen")), pendingSide);
                if (displayFen.isEmpty()) return false;
                computedFens.add(displayFen);
            }

            List<Map<String, Object>> rawMoves = new ArrayList<>();
            Object movesRaw = snapshotPayload.get("moves");
            if (movesRaw instanceof List) {
                for (Object row : (List<?>) movesRaw) {
                    // Reading stops at the first non-map row, so any later rows are dropped, even
                    // maps.
                    if (!(row instanceof Map)) break;
                    Map<String, Object> move = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet()) {
                        if (entry.getKey() == null) continue;
                        move.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    rawMoves.add(move);
                }
            }

            List<Map<String, Object>> normalizedMoves = new ArrayList<>();
            // At most one move fewer than the number of snapshots can match, because move i links
            // snapshot i to snapshot i+1. With 4 snapshots and 5 moves, up to 3 can match. If move
            // 2's fenAfter does not match snapshot 3, the loop stops with 2 moves kept, and
            // snapshots 0 to 2 are exported as prefix_replay.
            int matchable = Math.min(rawMoves.size(), Math.max(0, confirmed.size() - 1));
            for (int i = 0; i < matchable; i++) {
                Map<String, Object> move = rawMoves.get(i);
                String moveIccs = move.get("moveEngineICCS") == null ? "" : String.valueOf(move.get("moveEngineICCS")).trim().toLowerCase();
                String fenBefore = move.get("fenBefore") == null ? "" : String.valueOf(move.get("fenBefore")).trim();
                String fenAfter = move.get("fenAfter") == null ? "" : String.valueOf(move.get("fenAfter")).trim();
                if (moveIccs.isEmpty() || fenBefore.isEmpty() || fenAfter.isEmpty()) break;
                String displayedBefore = buildReplayFenForDisplay(fenBefore, sideAtReplayPly(startSide, i));
                String displayedAfter = buildReplayFenForDisplay(fenAfter, sideAtReplayPly(startSide, i + 1));
                // The move-side FENs are built with the side expected from alternation, while the
                // snapshot FENs use each snapshot's own side. A snapshot whose explicit side
                // breaks the alternation therefore ends the prefix there.
                if (!computedFens.get(i).equals(displayedBefore) || !computedFens.get(i + 1).equals(displayedAfter)) {
                    break;
                }
                move.put("moveEngineICCS", moveIccs);
                normalizedMoves.add(move);
            }

            List<Map<String, Object>> exportedSnapshots = new ArrayList<>();
            String replayMode;
            if (!normalizedMoves.isEmpty()) {
                for (int i = 0; i < normalizedMoves.size() + 1; i++) {
                    exportedSnapshots.add(new LinkedHashMap<>(confirmed.get(i)));
                }
                replayMode = "prefix_replay";
            } else {
                // With no matched move, only the last confirmed snapshot is exported, as a single
                // snapshot.
                Map<String, Object> copied = new LinkedHashMap<>(confirmed.get(confirmed.size() - 1));
                copied.put("sideToMove", copied.get("sideToMove") == null
                        ? normalizeReplaySide(snapshotPayload.get("sideToMove") == null ? "w" : String.valueOf(snapshotPayload.get("sideToMove")))
                        : normalizeReplaySide(String.valueOf(copied.get("sideToMove"))));
                exportedSnapshots.add(copied);
                replayMode = "single_snapshot";
            }

            String resolvedStartFen = "";
            List<String> movesForReplay = new ArrayList<>();
            List<String> movesZhForReplay = new ArrayList<>();
            String replaySource = !normalizedMoves.isEmpty() ? "record_moves" : "latest_snapshot";
            int replaySnapshotCount = !normalizedMoves.isEmpty() ? normalizedMoves.size() + 1 : 1;
            // Verified history replaces both recorded choices when it has a base FEN and at least
            // one valid move, and that base yields a FEN. Its side comes from the base FEN, or
            // else from the last exported snapshot. Chinese move names come from any existing
            // savedReplayMovesZh, cut to the move count.
            String verifiedBaseFen = snapshotPayload.get("verifiedHistoryBaseFen") == null
                    ? ""
                    : String.valueOf(snapshotPayload.get("verifiedHistoryBaseFen")).trim();
            List<String> verifiedMoves = extractReplayMoveList(snapshotPayload.get("verifiedHistoryMoves"));
            if (!verifiedBaseFen.isEmpty() && !verifiedMoves.isEmpty()) {
                String verifiedStartSide = resolveReplayStartSideFromFen(
                        verifiedBaseFen,
                        exportedSnapshots.isEmpty() ? startSide : String.valueOf(exportedSnapshots.get(exportedSnapshots.size() - 1).get("sideToMove"))
                );
                String replayStartFen = buildReplayFenForDisplay(verifiedBaseFen, verifiedStartSide);
                if (!replayStartFen.isEmpty()) {
                    resolvedStartFen = replayStartFen;
                    startSide = verifiedStartSide;
                    movesForReplay.addAll(verifiedMoves);
                    movesZhForReplay = extractReplayMoveZhList(snapshotPayload.get("savedReplayMovesZh"), verifiedMoves.size());
                    replaySnapshotCount = verifiedMoves.size() + 1;
                    replaySource = "verified_history";
                    replayMode = "verified_history";
                }
            }

            // Matched record moves replay from the first snapshot's normalized FEN. Moves that
            // fail isValidReplayMove are left out of the replay list but stay in the exported
            // moves.
            if (resolvedStartFen.isEmpty() && !normalizedMoves.isEmpty()) {
                resolvedStartFen = computedFens.get(0);
                for (Map<String, Object> move : normalizedMoves) {
                    String moveIccs = move.get("moveEngineICCS") == null ? "" : String.valueOf(move.get("moveEngineICCS")).trim().toLowerCase();
                    if (!isValidReplayMove(moveIccs)) continue;
                    movesForReplay.add(moveIccs);
                    movesZhForReplay.add(move.get("moveZh") == null ? "" : String.valueOf(move.get("moveZh")).trim());
                }
            }

            // Reached only when neither verified history nor matched moves applied. The latest
            // exported snapshot then becomes the start position, with no moves.
            if (resolvedStartFen.isEmpty()) {
                Map<String, Object> latestSnapshot = exportedSnapshots.get(exportedSnapshots.size() - 1);
                startSide = latestSnapshot.get("sideToMove") == null
                        ? startSide
                        : normalizeReplaySide(String.valueOf(latestSnapshot.get("sideToMove")));
                resolvedStartFen = buildReplayFenForDisplay(String.valueOf(latestSnapshot.get("fen")), startSide);
                movesForReplay.clear();
                movesZhForReplay.clear();
                replaySource = "latest_snapshot";
                replaySnapshotCount = 1;
                replayMode = "single_snapshot";
            }

            // The exported snapshots and matched moves replace the payload's original lists, so
            // records outside the matched prefix are not saved.
            writeSavedReplayPayload(snapshotPayload, resolvedStartFen, startSide, movesForReplay, movesZhForReplay, replayMode, replaySource, replaySnapshotCount);
            snapshotPayload.put("recordSnapshots", exportedSnapshots);
            snapshotPayload.put("moves", normalizedMoves);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Saves the current game as JSON in a private SharedPreferences file under its normalized game
     * id, so saving the same game again overwrites the earlier entry. It requires data with a
     * non-blank id and a payload that normalizeSavedReplayPayloadInPlace accepts. Orientation and
     * record-schema fields are added and several FEN keys removed first. apply writes
     * asynchronously, so a true result means the edit was queued. Any exception returns false.
     */
    private static boolean saveGameSnapshotToPrefs(NewFloatingWindowService service, CalcGameData data) {
        if (service == null || data == null) return false;

        String gid = null;
        try {
            Object rawGid = data.getGameLocalId();
            gid = CommonUtils.normalizeId(rawGid == null ? null : String.valueOf(rawGid));
        } catch (Throwable ignored) {
        }
        if (gid == null || gid.trim().isEmpty()) return false;

        try {
            Map<String, Object> snap = data.toMap();
            if (snap != null) {
                try {
                    // The orientation is saved both as replayOrientation and as a boolean in which
                    // red_up means flipped. A failure leaves both keys unset.
                    String orientation = resolveReplayOrientation(snap);
                    boolean boardFlipped = "red_up".equals(orientation);
                    snap.put("replayOrientation", orientation);
                    snap.put("replayBoardFlipped", boardFlipped);
                } catch (Throwable ignored) {
                }
                snap.put("recordSchema", "xq_record");
                snap.put("recordSchemaVersion", 3);
                snap.put("recordPrimary", "confirmed_record");
                snap.put("savedAt", System.currentTimeMillis());
                snap.remove("fenHistory");
                snap.remove("stableFenEngine");
                snap.remove("recognizedFenEngine");
                snap.remove("fenHistoryDeprecated");
                snap.remove("orientation");
                if (!normalizeSavedReplayPayloadInPlace(snap)) {
                    try {
                        android.util.Log.w(
                                "FloatWindowActions",
                                "saveGameSnapshotToPrefs skip_invalid_replay_payload"
                                        + " gameId=" + gid
                                        + " recordSnapshots=" + countListRows(snap.get("recordSnapshots"))
                                        + " movesCount=" + countListRows(snap.get("moves"))
                        );
                    } catch (Throwable ignored) {
                    }
                    return false;
                }
                // Used only for logging: it finds a start FEN for the log line from the first
                // confirmed snapshot, then from the other FEN keys in order. Failures here never
                // affect the save.
                try {
                    String logRecordSchema = String.valueOf(snap.get("recordSchema"));
                    String logRecordPrimary = String.valueOf(snap.get("recordPrimary"));
                    String logReplaySaveMode = String.valueOf(snap.get("savedReplayMode"));
                    String firstConfirmedFen = findFirstConfirmedSnapshotFenForLog(snap.get("recordSnapshots"));
                    String startFen = firstConfirmedFen;
                    if ((startFen == null || startFen.trim().isEmpty())) {
                        Object stableFenEngine = snap.get("stableFenEngine");
                        if (stableFenEngine != null && !String.valueOf(stableFenEngine).trim().isEmpty()) {
                            startFen = String.valueOf(stableFenEngine).trim();
                        }
                    }
                    if (startFen == null || startFen.trim().isEmpty()) {
                        Object recognizedFenEngine = snap.get("recognizedFenEngine");
                        if (recognizedFenEngine != null && !String.valueOf(recognizedFenEngine).trim().isEmpty()) {
                            startFen = String.valueOf(recognizedFenEngine).trim();
                        }
                    }
                    if (startFen == null || startFen.trim().isEmpty()) {
                        Object legacyStableFen = snap.get("stableFen");
                        if (legacyStableFen != null && !String.valueOf(legacyStableFen).trim().isEmpty()) {
                            startFen = String.valueOf(legacyStableFen).trim();
                        }
                    }
                    if (startFen == null || startFen.trim().isEmpty()) {
                        Object legacyRecognizedFen = snap.get("recognizedFen");
                        if (legacyRecognizedFen != null && !String.valueOf(legacyRecognizedFen).trim().isEmpty()) {
                            startFen = String.valueOf(legacyRecognizedFen).trim();
                        }
                    }
                    android.util.Log.i(
                            "FloatWindowActions",
                            "saveGameSnapshotToPrefs"
                                    + " gameId=" + gid
                                    + " schema=" + logRecordSchema
                                    + " primary=" + logRecordPrimary
                                    + " replayMode=" + logReplaySaveMode
                                    + " recordSnapshots=" + countListRows(snap.get("recordSnapshots"))
                                    + " movesCount=" + countListRows(snap.get("moves"))
                                    + " startFen=" + summarizeFenForLog(startFen)
                                    + " firstConfirmedSnapshotFen=" + summarizeFenForLog(firstConfirmedFen)
                                    + " moveList=" + summarizeSavedMovesForLog(snap.get("moves"))
                    );
                } catch (Throwable ignored) {
                }
            }
            // Gson serializes the whole map, including the normalized replay fields.
            String json = GsonProvider.get().toJson(snap);

            Context ctx = service.getFloatUiContext();
            if (ctx == null) return false;
            // Stores one string entry per game id under SAVED_GAMES_PREF.
            SharedPreferences sp = ctx.getSharedPreferences(SAVED_GAMES_PREF, Context.MODE_PRIVATE);
            sp.edit().putString(gid, json).apply();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Hides the save button whenever it is found under root; this method never shows it.
     */
    private static void updateSaveGameBtn(NewFloatingWindowService service, View root) {
        if (service == null || root == null) return;
        View btn = root.findViewById(R.id.ctrl_save_game);
        if (btn == null) return;
        btn.setVisibility(View.GONE);
    }

    /**
     * Sets the manual-reset button's label, wires it to the manual reset and makes it visible. It
     * does the same for the new-variation button when that button is present. It needs the cached
     * adapter; without it nothing changes, the save button included. Calling it again replaces the
     * listeners instead of adding more.
     */
    public static void updateManualResetBtn(NewFloatingWindowService service) {
        BindingFacade b = NewFloatingWindowService.getCachedBindingAdapter();
        if (b == null) return;
        updateSaveGameBtn(service, resolveBindingRoot(service));
        View solidBtn = b.getManualResetBtn();
        if (solidBtn == null) return;
        TextView tv = null;
        try {
            tv = b.getManualResetBtnText();
        } catch (Throwable ignored) {
        }
        if (tv != null) {
            try {
                tv.setText("重置棋盘");
            } catch (Throwable ignored) {
            }
        }
        try {
            if (b.getGameNotStartedPanel() != null) {
                b.getGameNotStartedPanel().getVisibility();
            }
        } catch (Throwable ignored) {
        }
        solidBtn.setOnClickListener(v -> {
            cancelAuto();
            triggerManualResetWithButtonState(service);
        });
        // 重置按钮始终可见
        solidBtn.setVisibility(View.VISIBLE);

        try {
            View root = resolveBindingRoot(service);
            if (root != null) {
                View variationBtn = root.findViewById(R.id.ctrl_new_variation);
                if (variationBtn != null) {
                    variationBtn.setOnClickListener(v -> {
                        cancelAuto();
                        triggerVariationResetWithButtonState(service);
                    });
                    variationBtn.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // local state
    private static final WeakHashMap<NewFloatingWindowService, OverlayLogState> overlayLogStates = new WeakHashMap<>();

    /**
     * Per-service throttle state for logAppliedOverlayState, held in a WeakHashMap keyed by
     * service so an entry goes away once its service is collected. signature is the last payload
     * seen, lastLoggedSignature the last payload logged, and textSignature the last hint and
     * status pair. The three times are elapsedRealtime values.
     */
    private static final class OverlayLogState {
        String signature = "";
        String lastLoggedSignature = "";
        String textSignature = "";
        long loggedAt;
        long unchangedSince;
        long textSince;
    }
    /**
     * SharedPreferences file that holds saved games, one JSON string per game id.
     */
    private static final String SAVED_GAMES_PREF = "xq_saved_games_v1";

    /**
     * Calc phase values. Only PHASE_QUE_OR_EXCHANGE is compared in this file, where it switches
     * the hint to the waiting text.
     */
    public static final int PHASE_NOT_STARTED = 0;
    public static final int PHASE_QUE_OR_EXCHANGE = 105;
    public static final int PHASE_RUNNING = 200;
}

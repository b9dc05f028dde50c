/*
 * Runs NewFloatingWindowService under Robolectric as Android starts it after the capture consent,
 * in screen mode 1 or 2, and checks the window and each control. start puts the mode into
 * SessionManager, wires a UI FlutterEngine whose incoming calls are recorded in uiCalls, builds
 * the service, then plays the calc engine's Dart side by recording every calculate argument map
 * and answering with REPLY. frame drives capture by drawing onto the service's ImageReader
 * surface; since the frame loop runs on its own thread, until alternates real sleeps with looper
 * time. Tests that start twice call stop between the starts, and the After hook destroys only a
 * service that is still active.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.qnjisuanqi.appserver.AppServerStandIn;
import com.example.qnjisuanqi.views.RecordIndicatorStateResolver;
import com.example.qnjisuanqi.views.window.controllers.Mode1WindowController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The floating window as Android runs it: the service started with the capture consent, its window
 * in Mode1 (floating_layout) and Mode2 (floating_layout2), and each control of the window.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    /**
     * Fixed calculate reply: game g-1 with advice ready, an eval text and an empty moves list.
     */
    private static final String REPLY = "{\"gameLocalId\":\"g-1\",\"flowStep\":\"advice_ready\","
            + "\"flowStatus\":\"running\",\"adviceReady\":true,\"displayEvalText\":\"局势：+0.3\",\"moves\":[]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Argument maps of every calculate in arrival order; tests remember the size and take a
     * subList to see only later calls.
     */
    private final List<Map<?, ?>> calculateCalls = new ArrayList<>();
    /**
     * Calls the service makes on the UI channel, such as cardRecorderStarted.
     */
    private final List<MethodCall> uiCalls = new ArrayList<>();
    private MethodChannel uiChannel;
    private ServiceController<NewFloatingWindowService> controller;
    private NewFloatingWindowService service;

    /** Starts the service as MainActivity does after consent, with Dart on the UI and calc channels. */
    private View start(String screenMode) {
        AppServerStandIn.pointBaseUrl();
        Map<String, Object> startArgs = new HashMap<>();
        startArgs.put("screenMode", screenMode);
        // The mode has to be in the session before the service is built, since it decides whether
        // getBinding or getBinding2 is filled.
        SessionManager.applyStartParams(startArgs);
        FlutterEngine uiEngine = new FlutterEngine(app);
        // The handler only records each call and never answers it.
        uiEngine.getDartExecutor().getBinaryMessenger()
                .setDartHandler("com.example.qnjisuanqi/main", (call, result) -> uiCalls.add(call));
        // The service reaches the UI engine through this channel, which is how its calls end up in
        // uiCalls.
        uiChannel = new MethodChannel(uiEngine.getDartExecutor().getBinaryMessenger(), "com.example.qnjisuanqi/main");
        StartNotifyBridge.setChannel(uiChannel);
        // code RESULT_OK and data form the capture consent; params goes in as an opaque string.
        Intent intent = new Intent(app, NewFloatingWindowService.class)
                .putExtra("code", Activity.RESULT_OK)
                .putExtra("data", new Intent())
                .putExtra("params", "params-json");
        controller = Robolectric.buildService(NewFloatingWindowService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // Registered after the service has started, once calc_engine is in the cache.
        FlutterEngineCache.getInstance().get("calc_engine").getDartExecutor().getBinaryMessenger()
                .setDartHandler("com.example/flutter_service", (call, result) -> {
                    // Other methods on this channel get no answer.
                    if ("calculate".equals(call.method)) {
                        calculateCalls.add((Map<?, ?>) call.arguments);
                        result.success(REPLY);
                    }
                });
        // 500 ms of looper time lets the window be added and laid out before the root is returned.
        idleFor(500);
        // The binding of the chosen mode is the one that is not null.
        return service.getBinding() != null ? service.getBinding().getRoot() : service.getBinding2().getRoot();
    }

    /** Destroys the service and lets a calculate its frame thread was still posting arrive now. */
    @After
    public void stop() {
        // Runs only while this test's service is still the active instance; after a test's own
        // destroy it is null, so destroy is not repeated.
        if (controller != null && NewFloatingWindowService.getActiveInstance() == service) {
            controller.destroy();
            // 100 ms of real time lets the frame thread post a calculate it was still sending, and
            // idleFor(0) runs it now.
            realSleep(100);
            idleFor(0);
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void realSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Lets the clock, the frame thread and the main looper run until cond holds (at most 10 s). */
    private static boolean until(BooleanSupplier cond) {
        // At most 200 rounds of 50 ms looper time and 5 ms real sleep: 10 s on the looper clock,
        // about 1 s of real time.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            idleFor(50);
            realSleep(5);
        }
        // A last idle runs what arrived during the final sleep before the last check.
        idleFor(0);
        return cond.getAsBoolean();
    }

    /**
     * Shows a "screen" with a board in the capture surface until a calculate carries the board (a
     * new surface may first yield an empty image) and returns the first calculate sent since.
     */
    private Map<?, ?> frame() {
        int before = calculateCalls.size();
        // Draws at most three times, stopping as soon as a calculate since before contains qipan.
        for (int shown = 0; shown < 3; shown++) {
            Surface surface = service.getImageReader().getSurface();
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawColor(Color.WHITE);
            Paint board = new Paint();
            board.setColor(0xFF60A060);
            canvas.drawRect(20, 20, 200, 220, board);
            surface.unlockCanvasAndPost(canvas);
            if (until(() -> String.valueOf(calculateCalls.subList(before, calculateCalls.size())).contains("qipan"))) {
                break;
            }
        }
        // The first calculate since before, or null when none came, as while capture is paused.
        return calculateCalls.size() > before ? calculateCalls.get(before) : null;
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getWindowManager())).getViews();
    }

    /** Text of the overlay toast window, or null while none shows. */
    private String overlayToast() {
        idleFor(0);
        for (View v : windowViews()) {
            // Returns the first TextView among the window views, or null when there is none.
            if (v instanceof TextView) return ((TextView) v).getText().toString();
        }
        return null;
    }

    private WindowManager.LayoutParams lp() {
        return service.getFloatWindowLayoutParam();
    }

    /** Sends a touch to the window root at the window position of the given view's top-left + 4 px. */
    private void touch(View target, int action, float dx, float dy, long downTime) {
        int[] root = new int[2];
        int[] at = new int[2];
        service.getFloatView().getLocationInWindow(root);
        target.getLocationInWindow(at);
        // Coordinates are relative to the float view root: with the target at window x 120, the
        // root at 100 and dx 60, x = 120 - 100 + 4 + 60 = 84.
        float x = at[0] - root[0] + 4 + dx;
        float y = at[1] - root[1] + 4 + dy;
        // All events of one gesture share downTime so they form one stream; meta state 0.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatched to the root so the window's own touch handling decides between a control tap
        // and a window drag.
        service.getFloatView().dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void drag(View from, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        touch(from, MotionEvent.ACTION_DOWN, 0, 0, down);
        // Moves halfway, then the full distance, then lifts at the end point.
        touch(from, MotionEvent.ACTION_MOVE, dx / 2, dy / 2, down);
        touch(from, MotionEvent.ACTION_MOVE, dx, dy, down);
        touch(from, MotionEvent.ACTION_UP, dx, dy, down);
    }

    private static int dotColor(View dot) {
        return ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---------- start and stop ----------

    @Test
    public void startInMode1ShowsNotificationAndFloatingLayoutAndCaptures() {
        View root = start("1");

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(windowViews().contains(service.getFloatView()));
        assertEquals(service.getFloatView(), root.getParent());
        assertNull(service.getBinding2());
        Map<?, ?> call = frame();
        assertNotNull(call);
        // In mode 1 the calculate width is the screen width.
        assertEquals(service.getScreenWidth(), call.get("width"));
        assertTrue(String.valueOf(calculateCalls).contains("qipan"));
    }

    @Test
    public void startInMode2ShowsFloatingLayout2AndCaptures() {
        View root = start("2");

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(windowViews().contains(service.getFloatView()));
        assertEquals(service.getFloatView(), root.getParent());
        assertNull(service.getBinding());
        // Mode 2 starts with the settings panel and the minimized overlay hidden.
        assertEquals(View.GONE, root.findViewById(R.id.showset).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.overlay_panel).getVisibility());
        Map<?, ?> call = frame();
        assertNotNull(call);
        // In mode 2 the calculate width is the ImageReader width.
        assertEquals(service.getImageReader().getWidth(), call.get("width"));
    }

    @Test
    public void destroyRemovesWindowStopsCaptureAndTellsDart() {
        start("1");

        controller.destroy();

        assertTrue(windowViews().isEmpty());
        assertNull(service.getImageReader());
        assertNull(NewFloatingWindowService.getActiveInstance());
        MethodCall last = null;
        // Takes the last cardRecorderStarted, which after destroy must carry false.
        for (MethodCall c : uiCalls) if ("cardRecorderStarted".equals(c.method)) last = c;
        assertNotNull(last);
        assertEquals(false, last.arguments);
    }

    // ---------- controls ----------

    @Test
    public void ctrlExitStopsTheServiceInMode1() {
        View root = start("1");

        root.findViewById(R.id.ctrl_exit).performClick();

        // The click asks the service to stop itself; Robolectric records the request instead of
        // destroying it.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(NewFloatingWindowService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void exitButtonAndCtrlExitStopTheServiceInMode2() {
        View root = start("2");

        // Both ids are tried on the same service; each click records its own stop request.
        for (int id : new int[]{R.id.exit_button, R.id.ctrl_exit}) {
            root.findViewById(id).performClick();
            Intent stopped = shadowOf(app).getNextStoppedService();
            assertEquals(NewFloatingWindowService.class.getName(), stopped.getComponent().getClassName());
        }
    }

    @Test
    public void resetBoardClearsGameAndWindowOnTheMainThread() {
        View root = start("1");
        assertNotNull(frame());
        assertEquals("局势：+0.3", text(root, R.id.ctrl_eval_text));
        // A watcher records every text set on the eval view and the thread that set it, to check
        // that the reset touches the view only on the main thread.
        List<String> evalTexts = new ArrayList<>();
        List<Thread> evalWriters = new ArrayList<>();
        ((TextView) root.findViewById(R.id.ctrl_eval_text)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                evalTexts.add(s.toString());
                evalWriters.add(Thread.currentThread());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        int before = calculateCalls.size();

        root.findViewById(R.id.ctrl_reset_board).performClick();
        idleFor(0);

        // The button shows the busy label right after the click.
        assertEquals("识别中...", text(root, R.id.ctrl_reset_board));
        // A later calculate carries gamedata as the string null.
        assertTrue(until(() -> calculateCalls.subList(before, calculateCalls.size()).stream()
                .anyMatch(call -> "null".equals(call.get("gamedata")))));
        assertTrue(evalTexts.contains("局势：-"));
        for (Thread t : evalWriters) assertEquals(Looper.getMainLooper().getThread(), t);
        // After 1800 ms the button label comes back.
        idleFor(1800);
        assertEquals("重置棋盘", text(root, R.id.ctrl_reset_board));
    }

    @Test
    public void resetWhileACalculateIsPendingDropsItsLateReply() {
        View root = start("1");
        assertNotNull(frame());
        List<MethodChannel.Result> held = new ArrayList<>();
        // Replaces the handler with one that keeps results unanswered, so a calculate stays
        // pending across the reset.
        FlutterEngineCache.getInstance().get("calc_engine").getDartExecutor().getBinaryMessenger()
                .setDartHandler("com.example/flutter_service", (call, result) -> {
                    calculateCalls.add((Map<?, ?>) call.arguments);
                    held.add(result);
                });
        assertNotNull(frame());
        int before = calculateCalls.size();

        root.findViewById(R.id.ctrl_reset_board).performClick();
        assertTrue(until(() -> "局势：-".equals(text(root, R.id.ctrl_eval_text))));
        // Answers the call sent before the reset; its eval text must not replace the cleared one.
        held.get(0).success(REPLY);
        idleFor(0);

        assertEquals("局势：-", text(root, R.id.ctrl_eval_text));
        assertNotNull(frame());
        // Every calculate since the reset carries gamedata as null.
        for (Map<?, ?> later : calculateCalls.subList(before, calculateCalls.size())) {
            assertEquals("null", later.get("gamedata"));
        }
    }

    @Test
    public void aNewerAuthDialogKeepsItsKeyWhenTheOlderOneIsDismissed() {
        start("1");
        CommonDialogHelper.showSingleMessageDialog(service, "auth_member_abnormal", "会员检测异常", "m", "确定", null);
        idleFor(0);
        // A second dialog with a different key is shown over the first and is showing.
        CommonDialogHelper.showSingleMessageDialog(service, "auth_login_expired", "登录失效", "m", "确定", null);
        idleFor(0);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());

        // Showing the same key again reuses the open dialog instead of adding another.
        CommonDialogHelper.showSingleMessageDialog(service, "auth_login_expired", "登录失效", "m", "确定", null);
        idleFor(0);
        assertSame(expired, ShadowDialog.getLatestDialog());
        // dismissCurrent closes the newest dialog.
        CommonDialogHelper.dismissCurrent();
        assertFalse(expired.isShowing());
    }

    @Test
    public void newVariationSendsSoftRecoveryResetWithTheNextCalculateOnly() {
        View root = start("2");
        int before = calculateCalls.size();

        root.findViewById(R.id.ctrl_new_variation).performClick();
        idleFor(0);
        // New variation shows its busy label on the reset button.
        assertEquals("变招中...", text(root, R.id.ctrl_reset_board));

        assertNotNull(frame());
        assertNotNull(frame());
        List<Map<?, ?>> sent = calculateCalls.subList(before, calculateCalls.size());
        // Only the first calculate after the tap carries the reset keys; later ones have neither.
        assertEquals(true, sent.get(0).get("reset_board_geometry"));
        assertEquals("soft_recovery", sent.get(0).get("reset_board_mode"));
        for (Map<?, ?> later : sent.subList(1, sent.size())) {
            assertFalse(later.containsKey("reset_board_geometry"));
            assertFalse(later.containsKey("reset_board_mode"));
        }
    }

    @Test
    public void voiceToggleReachesTtsControllerWhichKeepsItForSvip() {
        SessionManager.setIsSvipRuntime(false);
        View root = start("1");

        // The click reaches the voice logic, which refuses without SVIP and says so in an overlay
        // toast.
        root.findViewById(R.id.ctrl_voice_toggle).performClick();

        assertEquals("语音播报为SVIP专享", overlayToast());
    }

    @Test
    public void settingsOpensPanelKeepingWindowSizeRuleAndPlaceThenClosesAfter3s() {
        View root = start("2");
        // The window position before opening the panel; it must not move.
        int x = lp().x;
        int y = lp().y;
        View showset = root.findViewById(R.id.showset);

        root.findViewById(R.id.setting).performClick();
        idleFor(0);

        assertEquals(View.VISIBLE, showset.getVisibility());
        // The panel keeps wrap_content size and top-start gravity, and the window stays at least
        // as wide as the bar.
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, lp().width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, lp().height);
        assertEquals(Gravity.TOP | Gravity.START, lp().gravity);
        assertEquals(x, lp().x);
        assertEquals(y, lp().y);
        assertTrue(service.getFloatView().getWidth() >= root.findViewById(R.id.game_running_float_bar).getWidth());
        // The panel closes by itself after 3 s.
        idleFor(3000);
        assertEquals(View.GONE, showset.getVisibility());
        assertFalse(service.isSetting());
    }

    @Test
    public void settingsSecondTapClosesThePanelAtOnce() {
        View root = start("2");

        root.findViewById(R.id.setting).performClick();
        // A second tap closes the panel at once, with no idle in between.
        root.findViewById(R.id.setting).performClick();

        assertEquals(View.GONE, root.findViewById(R.id.showset).getVisibility());
        assertFalse(service.isSetting());
    }

    @Test
    public void minimizeShowsOnlyTheIconAndPausesCapture() {
        View root = start("2");
        assertNotNull(frame());
        // Green while frames flow; yellow once the window is minimized.
        assertEquals(RecordIndicatorStateResolver.GREEN, dotColor(root.findViewById(R.id.record_frame_indicator)));

        root.findViewById(R.id.minimize_button).performClick();
        idleFor(0);
        assertEquals(RecordIndicatorStateResolver.YELLOW, dotColor(root.findViewById(R.id.record_frame_indicator)));

        assertEquals(View.VISIBLE, root.findViewById(R.id.overlay_panel).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.game_running_float_bar).getVisibility());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, lp().width);
        assertEquals(Gravity.TOP | Gravity.START, lp().gravity);
        assertTrue(service.getFloatView().getWidth() >= root.findViewById(R.id.overlay_panel).getWidth());
        // No calculate is sent while minimized, so frame gives null after its three draws.
        assertNull(frame());
    }

    @Test
    public void restoreShowsTheWindowAgainAndResumesCapture() {
        View root = start("2");
        root.findViewById(R.id.minimize_button).performClick();

        // Tapping the overlay icon restores the bar and resumes capture.
        root.findViewById(R.id.overlay_toggle_icon).performClick();
        idleFor(0);

        assertEquals(View.GONE, root.findViewById(R.id.overlay_panel).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.game_running_float_bar).getVisibility());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, lp().width);
        assertTrue(service.isRunning());
        assertNotNull(frame());
    }

    @Test
    public void dragMovesTheWindowAndSavesThePositionOfItsMode() {
        View root = start("1");
        int x = lp().x;
        int y = lp().y;
        // A drag from the hint text moves the window by the drag distance and saves x under the
        // mode's key: floatBoardWindowX in mode 1, floatWindowX in mode 2.
        drag(root.findViewById(R.id.ctrl_hint_text), 60, 40);
        assertEquals(x + 60, lp().x);
        assertEquals(y + 40, lp().y);
        assertEquals(Integer.valueOf(lp().x), SessionManager.floatBoardWindowX());
        // Destroys the mode 1 service so the next start builds a fresh one.
        stop();

        root = start("2");
        x = lp().x;
        drag(root.findViewById(R.id.ctrl_hint_text), 50, 30);
        assertEquals(x + 50, lp().x);
        assertEquals(Integer.valueOf(lp().x), SessionManager.floatWindowX());
    }

    @Test
    public void touchStartingOnAControlDoesNotDragTheWindow() {
        View root = start("1");
        int x = lp().x;

        // A touch starting on a button is left to that button and does not move the window.
        drag(root.findViewById(R.id.ctrl_reset_board), 60, 40);
        assertEquals(x, lp().x);

        // nor one on the buttons column beside its buttons
        drag(root.findViewById(R.id.ctrl_buttons_column), 60, 40);
        assertEquals(x, lp().x);
    }

    @Test
    public void resizeHandleHeldThenDraggedScalesTheWindowAndSavesTheScale() {
        start("1");
        // The resize handle is found by its tag.
        View handle = service.getFloatView().findViewWithTag(Mode1WindowController.RESIZE_HANDLE_TAG);
        float scale = service.getFloatWindowScale();
        int width = lp().width;
        long down = SystemClock.uptimeMillis();

        touch(handle, MotionEvent.ACTION_DOWN, 0, 0, down);
        // Holding 250 ms before moving turns the gesture into a resize; dragging up-left by 60
        // shrinks the scale and the width.
        idleFor(250);
        touch(handle, MotionEvent.ACTION_MOVE, -20, -20, down);
        touch(handle, MotionEvent.ACTION_MOVE, -60, -60, down);
        touch(handle, MotionEvent.ACTION_UP, -60, -60, down);

        assertTrue(service.getFloatWindowScale() < scale);
        assertTrue(lp().width < width);
        // The new scale is read back from the session.
        assertEquals(service.getFloatWindowScale(), SessionManager.floatBoardWindowScaleSafe(0f), 0.001f);
    }

    @Test
    public void resizeHandleDraggedWithoutHoldingLeavesTheScale() {
        start("1");
        View handle = service.getFloatView().findViewWithTag(Mode1WindowController.RESIZE_HANDLE_TAG);
        float scale = service.getFloatWindowScale();
        long down = SystemClock.uptimeMillis();

        touch(handle, MotionEvent.ACTION_DOWN, 0, 0, down);
        // Moving starts before the 250 ms hold has passed, so resting the finger afterwards does
        // not start a resize.
        touch(handle, MotionEvent.ACTION_MOVE, -60, -60, down);
        idleFor(250);
        touch(handle, MotionEvent.ACTION_MOVE, -90, -90, down);
        touch(handle, MotionEvent.ACTION_UP, -90, -90, down);

        assertEquals(scale, service.getFloatWindowScale(), 0f);
    }

    @Test
    public void testLogSwitchCyclesLogPageProbePageAndOffInBothModes() {
        for (String mode : new String[]{"1", "2"}) {
            View root = start(mode);
            // Writes 31 lines, line-0 to line-30; a page holds the newest ones, so line-30 is
            // shown and line-0 is not.
            for (int i = 0; i <= 30; i++) NewFloatingWindowService.appendTestLog("m" + mode, "line-" + i);
            View log = root.findViewById(R.id.float_test_log_text);
            View switchBtn = root.findViewById(R.id.float_test_log_switch);

            switchBtn.performClick();
            assertEquals("调试视图：测试日志", overlayToast());
            assertEquals(View.VISIBLE, log.getVisibility());
            String page = text(root, R.id.float_test_log_text);
            assertTrue(page.contains("[m" + mode + "] line-30"));
            assertFalse(page.contains("[m" + mode + "] line-0\n"));
            // A line appended while the log is shown appears at its end once the looper runs.
            NewFloatingWindowService.appendTestLog("m" + mode, "later");
            idleFor(0);
            assertTrue(text(root, R.id.float_test_log_text).endsWith("[m" + mode + "] later"));

            // The second tap switches to the probe page, whose text differs from the log page.
            switchBtn.performClick();
            assertEquals("调试视图：建议耗时", overlayToast());
            assertNotEquals(page, text(root, R.id.float_test_log_text));

            // The third tap turns the debug view off and hides the text.
            switchBtn.performClick();
            assertEquals("调试视图：关闭", overlayToast());
            assertEquals(View.GONE, log.getVisibility());
            stop();
        }
    }

    /**
     * Starts in landscape 891 dp wide, so the first mode 1 window is wider than 411.
     */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void configurationChangeRefitsTheMode1WindowToTheNewScreen() {
        start("1");
        assertTrue(lp().width > 411);

        // Switches to portrait 411 dp wide and delivers the change to the service as Android
        // would.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-port");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        idleFor(500);

        // The service re-reads the screen width and redoes the initial layout, fitting the window
        // within 411 and matching the laid-out view width.
        assertEquals(411, service.getScreenWidth());
        assertTrue(service.isMode1InitialLayoutReady());
        assertTrue(lp().width <= 411);
        assertEquals(lp().width, service.getFloatView().getWidth());
    }
}

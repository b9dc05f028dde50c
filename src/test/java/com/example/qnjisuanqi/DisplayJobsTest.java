/*
 * Drives NewFloatingWindowService under Robolectric in screen mode 1 and plays the Dart side of
 * the calc engine's method channel, so a test can feed a calculate reply or an adviceCacheReady
 * push and then read what the window shows. startService resets the SessionManager values and
 * points the app server before startWindow builds the service. startWindow then registers a Dart
 * handler that answers every calculate with the current value of reply, so a test sets reply first
 * and then asks the service to call Dart. The main looper runs only when idle advances its virtual
 * clock, which lets timed behaviour such as the arrow and board alternating, tip rotation and
 * audio focus be checked step by step.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ImageReader;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.example.qnjisuanqi.appserver.AppServerStandIn;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.views.RecordIndicatorStateResolver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;

/**
 * The display jobs of the floating window: NewFloatingWindowService started in Mode1 as Android
 * starts it, Dart played on the calc engine's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    /**
     * Channel on the cached calc_engine that carries both the service's calculate calls and the
     * pushes sent by push.
     */
    private static final String CALC_CHANNEL = "com.example/flutter_service";

    private ServiceController<NewFloatingWindowService> controller;
    private NewFloatingWindowService svc;
    private BinaryMessenger dart;
    private AppServerStandIn server;
    /**
     * JSON text the Dart handler returns for calculate, read at the moment Dart is called; every
     * other method gets null.
     */
    private String reply;

    @Before
    public void startService() {
        // Every test starts from the same session values: mode 1, no SVIP, voice off and no tips
        // config.
        SessionManager.setScreenMode("1");
        SessionManager.setIsSvipRuntime(false);
        SessionManager.setFloatTtsEnabled(false);
        SessionManager.setGameTipsConfigJson(null);
        // The returned server records what the service posts; newGameIdIsPostedToTheAppServerOnce
        // reads its gameRecords.
        server = AppServerStandIn.pointBaseUrl();
        startWindow();
    }

    /** Starts the service as MainActivity does once the capture consent comes. */
    private void startWindow() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, NewFloatingWindowService.class).putExtra("data", new Intent());
        // create then startCommand with flags 0 and startId 1 follows Android's order, so onCreate
        // has run before onStartCommand.
        controller = Robolectric.buildService(NewFloatingWindowService.class, intent).create().startCommand(0, 1);
        svc = controller.get();
        // 300 ms of looper time lets the start work posted to the main looper finish before the
        // cached calc_engine and the binding are read.
        idle(300);
        dart = FlutterEngineCache.getInstance().get("calc_engine").getDartExecutor().getBinaryMessenger();
        // The handler ignores the call's arguments; changing reply between calls changes the next
        // answer.
        dart.setDartHandler(CALC_CHANNEL, (call, result) -> result.success("calculate".equals(call.method) ? reply : null));
    }

    @After
    public void stopService() {
        // controller is null when a test has already destroyed the service itself.
        if (controller != null) controller.destroy();
        // The next test's service must not reach this test's Dart side while it starts.
        dart.setDartHandler(CALC_CHANNEL, null);
    }

    @Test
    public void calculateReplyShowsBoardArrowTextsAndTrend() throws Exception {
        // notes() gives the reply whose board, arrow and texts the assertions below expect.
        calculate(CalcReply.notes());
        FloatingLayoutBinding b = svc.getBinding();

        // piece(row, col) reads the piece text of one cell of the 9-column board grid.
        assertEquals("车", piece(0, 0).getText().toString());
        assertEquals("炮", piece(7, 7).getText().toString());
        // The colour is compared as a full ARGB int, alpha included.
        assertEquals(0xFFD32F2F, piece(7, 7).getCurrentTextColor());
        assertNotNull("advice arrow over the board", arrow());
        assertEquals("局势：+0.3", b.ctrlEvalText.getText().toString());
        assertEquals("炮二平五", b.ctrlHintText.getText().toString());
        assertEquals("已完成", b.ctrlStatusText.getText().toString());
        assertEquals(View.VISIBLE, b.evalTrendView.getVisibility());
        // Writes the drawn window to a PNG for viewing; nothing is asserted on the image.
        saveScreenshot(new File("/tmp/display-mode1.png"));

        // hold_side_only: the arrow, then the board after the move, then the arrow again
        idle(500);
        // After 500 ms the arrow is gone and the piece stands on its target (7,4) with its origin
        // (7,7) empty; another 500 ms restores the arrow and the original square.
        assertNull(arrow());
        assertEquals("炮", piece(7, 4).getText().toString());
        assertEquals("", piece(7, 7).getText().toString());
        idle(500);
        assertNotNull(arrow());
        assertEquals("炮", piece(7, 7).getText().toString());
    }

    @Test
    public void adviceCacheReadyPushOfTheCurrentGameUpdatesTheWindow() {
        // Revision 1 becomes the shown presentation that later pushes are judged against.
        JsonObject first = CalcReply.notes();
        first.addProperty("presentationRevision", 1);
        calculate(first);

        JsonObject otherGame = CalcReply.notes();
        // A different gameLocalId makes this push belong to another game, so it leaves the window
        // alone even at revision 5.
        otherGame.addProperty("gameLocalId", "g-2");
        otherGame.addProperty("presentationRevision", 5);
        otherGame.addProperty("displayAdviceText", "马二进三");
        // Dart gets success even for a push that changes nothing, so only the window text tells an
        // applied push from an ignored one.
        assertEquals("success", push(otherGame));
        JsonObject sameRevision = CalcReply.notes();
        // Same game and the same revision as the one shown, so its new advice text is not applied
        // and the hint keeps the first reply's move.
        sameRevision.addProperty("presentationRevision", 1);
        sameRevision.addProperty("displayAdviceText", "马二进三");
        assertEquals("success", push(sameRevision));
        assertEquals("炮二平五", svc.getBinding().ctrlHintText.getText().toString());

        JsonObject newer = CalcReply.notes();
        // A higher revision of the same game is applied: both the hint and the eval text change.
        newer.addProperty("presentationRevision", 2);
        newer.addProperty("displayAdviceText", "马二进三");
        newer.addProperty("displayEvalText", "局势：+0.5");
        assertEquals("success", push(newer));
        assertEquals("马二进三", svc.getBinding().ctrlHintText.getText().toString());
        assertEquals("局势：+0.5", svc.getBinding().ctrlEvalText.getText().toString());
    }

    @Test
    public void newGameIdIsPostedToTheAppServerOnce() throws Exception {
        JsonObject data = CalcReply.notes();
        data.addProperty("gameLocalId", "g-record");
        calculate(data);
        // The same game id is sent twice but must be recorded only once.
        calculate(data);

        // Exact JSON body the server is expected to have received.
        String expected = "{\"pid\":\"g-record\"}";
        // The post arrives outside the main looper, so this polls real time for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (!server.gameRecords().contains(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // A further 200 ms gives any duplicate post time to arrive before the count is taken.
        Thread.sleep(200);
        assertEquals(1, server.gameRecords().stream().filter(expected::equals).count());
    }

    @Test
    public void gameTipsShowOneTipEvery8Seconds() {
        // Two tips; which shows first is not fixed, so either is accepted and the other is
        // expected after one rotation.
        SessionManager.setGameTipsConfigJson("{\"enabled\":true,\"tips\":[\"先手炮\",\"马后炮\"]}");
        svc.reloadGameTipsFromSession();
        idle(0);
        TextView tip = svc.getBinding().ctrlTipText;
        assertEquals(View.VISIBLE, tip.getVisibility());
        String first = tip.getText().toString();
        assertTrue(first.equals("先手炮") || first.equals("马后炮"));

        // replies keep coming (every 2 s here) while the tip rotates
        for (int i = 0; i < 4; i++) {
            calculate(CalcReply.notes());
            idle(2000);
        }
        assertEquals(first.equals("先手炮") ? "马后炮" : "先手炮", tip.getText().toString());
    }

    @Test
    public void voiceIsSvipOnlySpeaksTheAdviceOnceAndAgainAfterARestart() {
        View toggle = svc.getBinding().ctrlVoiceToggle;
        toggle.performClick();
        idle(0);
        assertEquals("语音播报为SVIP专享", lastOverlayText());
        // Without SVIP the tap only shows the overlay notice and no TextToSpeech is created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        SessionManager.setIsSvipRuntime(true);
        // Robolectric's TextToSpeech reports this locale as available only once it is added.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        toggle.performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set before onInit so the announcement made on enabling succeeds.
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(200);
        assertEquals("语音播报已开启", lastOverlayText());
        // Enabling first announces a fixed text.
        assertEquals("正在识别", tts.getLastSynthesizeToFileText());

        calculate(CalcReply.notes());
        idle(200);
        // Advice is announced with a fixed prefix before the move text.
        assertEquals("AI建议 炮二平五", tts.getLastSynthesizeToFileText());
        File spoken = tts.getLastSynthesizeToFile();
        calculate(CalcReply.notes());
        idle(200);
        // The second identical advice starts no new synthesis, so the last file stays the same
        // object.
        assertSame("the same advice is not said twice", spoken, tts.getLastSynthesizeToFile());

        // onDestroy hands on: speech shut down, detector closed
        controller.destroy();
        // Cleared so stopService does not destroy this controller a second time.
        controller = null;
        assertTrue(tts.isShutdown());
        assertEquals(0L, svc.yoloAPI.sessionId());

        // voice left on: the next window readies a new engine and speaks its advice
        startWindow();
        calculate(CalcReply.notes());
        ShadowTextToSpeech next = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The restarted window uses a new TextToSpeech rather than the shut-down one.
        assertNotSame(tts, next);
        next.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        next.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(200);
        assertEquals("AI建议 炮二平五", next.getLastSynthesizeToFileText());
    }

    @Test
    public void voiceEngineStillStartingWhenTheWindowClosesStartsNoOther() {
        SessionManager.setIsSvipRuntime(true);
        svc.getBinding().ctrlVoiceToggle.performClick();
        // The engine has not finished initialising when the service is destroyed.
        TextToSpeech starting = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.destroy();
        controller = null;

        // onInit arriving after destroy must neither create another engine nor leave voice enabled
        // in the session.
        shadowOf(starting).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(500);
        assertSame(starting, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(SessionManager.floatTtsEnabled());
    }

    @Test
    public void voiceDucksOtherAudioWhileAnAnnouncementPlaysAndGivesTheFocusBackAfter() {
        SessionManager.setIsSvipRuntime(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        svc.getBinding().ctrlVoiceToggle.performClick();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech tts = shadowOf(engine);
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(0);
        // the stand-in engine writes only the text into the file; a real one writes a clip
        UtteranceProgressListener ours = tts.getUtteranceProgressListener();
        // Wraps the service's listener so that onDone first writes 4096 bytes into the synthesized
        // file, then hands on to the service as before.
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { ours.onStart(id); }
            @Override public void onError(String id) { ours.onError(id); }
            @Override public void onDone(String id) {
                try {
                    Files.write(tts.getLastSynthesizeToFile().toPath(), new byte[4096]);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                ours.onDone(id);
            }
        });
        // ShadowAudioManager records each focus request and each abandoned listener.
        ShadowAudioManager audio = shadowOf((AudioManager) svc.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));

        idle(200);
        assertEquals("正在识别", tts.getLastSynthesizeToFileText());
        // Focus is requested as transient with ducking, so other audio lowers instead of stopping.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
        assertNull("focus kept while the announcement plays", audio.getLastAbandonedAudioFocusListener());
        // After 2 s of looper time the clip has played and focus is abandoned with the very
        // listener that requested it.
        idle(2000);
        assertNotNull("focus given back once it has played", audio.getLastAbandonedAudioFocusListener());
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void frameLoopErrorTurnsTheFrameDotRed() throws Exception {
        // A 64x64 reader replaces the service's own, which is closed first; the frame drawn onto
        // it ends the frame loop with frame_loop_error.
        ImageReader reader = ImageReader.newInstance(64, 64, PixelFormat.RGB_565, 2);
        svc.getImageReader().close();
        svc.setImageReader(reader);
        Canvas canvas = reader.getSurface().lockHardwareCanvas();
        canvas.drawColor(0xFFFFFFFF);
        reader.getSurface().unlockCanvasAndPost(canvas);
        // the frame loop runs on its own thread: let it reach the frame
        for (int i = 0; i < 100 && !"failed".equals(svc.getCaptureStatus()); i++) {
            idle(200);
            Thread.sleep(20);
        }
        // Runs the UI work the failure posted so the dots are up to date.
        idle(0);

        FloatingLayoutBinding b = svc.getBinding();
        assertEquals("frame_loop_error", svc.getCaptureReasonCode());
        // Only the frame dot turns red; the auth dot stays green.
        assertEquals(RecordIndicatorStateResolver.GREEN, dotColor(b.recordAuthIndicator));
        assertEquals(RecordIndicatorStateResolver.RED, dotColor(b.recordFrameIndicator));
    }

    @Test
    public void hintWhileWaitingForTheOpponentShowsDartsPendingText() {
        JsonObject waiting = CalcReply.notes();
        // With the advice fields removed, adviceReady false and black to move, the hint shows
        // Dart's pending text instead of a move.
        waiting.remove("adviceTurnState");
        waiting.remove("redSideAdvice");
        waiting.remove("bestMoves");
        waiting.remove("bestMovesZh");
        waiting.remove("displayAdviceText");
        waiting.addProperty("adviceReady", false);
        waiting.addProperty("sideToMove", "b");
        waiting.addProperty("displayPendingText", "等待对方走棋");
        calculate(waiting);
        assertEquals("等待对方走棋", svc.getBinding().ctrlHintText.getText().toString());
    }

    private void calculate(JsonObject data) {
        // Serialized before the call because the handler reads reply when Dart is invoked.
        reply = data.toString();
        // The arguments do not matter here, since the Dart handler ignores them and returns reply.
        svc.callFlutterMethod(100, 100, "[]", new HashMap<String, Object>(), "null", 1L, 0L);
        // Runs the reply's posted UI work without advancing the clock.
        idle(0);
    }

    private String push(JsonObject data) {
        // Sends adviceCacheReady from the Dart side to the service and returns the outcome Dart
        // receives.
        return DartCall.call(dart, CALC_CHANNEL, "adviceCacheReady", data.toString()).outcome();
    }

    private static void idle(long ms) {
        // Advances the main looper's virtual clock by ms and runs every task due by then; 0 runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private TextView piece(int row, int col) {
        ViewGroup board = svc.getBinding().xqBoardContainer;
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof GridLayout) {
                // Cells are in row-major order, 9 per row, so (7,4) is child 7*9+4 = 67; child 1
                // of each cell is the piece text.
                FrameLayout cell = (FrameLayout) ((GridLayout) board.getChildAt(i)).getChildAt(row * 9 + col);
                return (TextView) cell.getChildAt(1);
            }
        }
        throw new AssertionError("no board grid");
    }

    private View arrow() {
        ViewGroup board = svc.getBinding().xqBoardContainer;
        for (int i = 0; i < board.getChildCount(); i++) {
            // The arrow view is found by its simple class name; null means no arrow is shown.
            if (board.getChildAt(i).getClass().getSimpleName().equals("ArrowView")) return board.getChildAt(i);
        }
        return null;
    }

    private String lastOverlayText() {
        ShadowWindowManagerImpl wm = Shadow.extract(svc.getWindowManager());
        String text = null;
        // The last TextView among the window manager's views wins, so the most recently added
        // overlay's text is returned.
        for (View v : wm.getViews()) {
            if (v instanceof TextView) text = ((TextView) v).getText().toString();
        }
        return text;
    }

    private static int dotColor(View dot) {
        // Reads the solid colour set on the dot's GradientDrawable background.
        return ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor();
    }

    /** The window root at 3x (the float UI runs at density 1 here), as a phone would show it. */
    private void saveScreenshot(File file) throws Exception {
        View root = svc.getFloatView();
        // The bitmap is three times the laid-out size and the canvas is scaled by 3, so the same
        // drawing fills it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() * 3, root.getHeight() * 3, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(3f, 3f);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Runs NewFloatingWindowService's recognition loop under Robolectric, with the YOLO API and model
 * loader replaced by recording shadows, so the detections a frame yields are the areas drawn into
 * CaptureHarness. Each test starts the service through the harness, draws areas, runs one frame
 * and inspects the calculate calls sent to Dart. Replying to such a call feeds the JSON back into
 * the service's game data and display. The tests also cover one calculate in flight at a time with
 * a deadline, the pipeline flush, settings that survive a process restart, the perf summary and
 * rotated screen modes. SessionManager is static, so tests restore what they change.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.qnjisuanqi.CaptureHarness.Area;
import com.example.qnjisuanqi.CaptureHarness.DartCall;
import com.example.qnjisuanqi.CaptureHarness.RecordingYoloAPI;
import com.example.qnjisuanqi.CaptureHarness.RecordingYolov8Ncnn;
import com.example.qnjisuanqi.utils.GsonProvider;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The frame loop under Robolectric: a drawn board becomes Dart's calculate, the reply the display. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingYoloAPI.class, RecordingYolov8Ncnn.class})
public class RecognitionFrameLoopTest {
    // The standard opening position's board field. REPLY appends side and counters to it for
    // stableFen and uses it bare as cameraBoard.
    static final String FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
    /** The reply of NOTES.md. */
    static final String REPLY = "{\"gameLocalId\":\"g-1\",\"flowStep\":\"advice_ready\",\"flowStatus\":\"running\","
            + "\"stableFen\":\"" + FEN + " w - - 0 1\",\"mySide\":\"w\",\"sideToMove\":\"w\","
            + "\"adviceDisplayMode\":\"hold_side_only\",\"adviceTurnState\":{\"version\":1,\"session\":\"g-1\","
            + "\"mySide\":\"w\",\"cameraBoard\":\"" + FEN + "\",\"action\":\"retainAdvice\"},"
            + "\"redSideAdvice\":{\"bestMoves\":[\"h2e2\"],\"bestMovesZh\":[\"炮二平五\"],"
            + "\"bestMoveAfterFens\":[\"rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR b - - 1 1\"],"
            + "\"adviceSourceKind\":\"engine\",\"adviceReady\":true,\"adviceSearchDepth\":18,\"adviceSearchTimeMs\":1499},"
            + "\"adviceReady\":true,\"bestMoves\":[\"h2e2\"],\"bestMovesZh\":[\"炮二平五\"],\"displayAdviceText\":\"炮二平五\","
            + "\"displayEvalText\":\"局势：+0.3\",\"displayEvalTrendSeries\":[12,0,-30,45],\"moves\":[]}";

    // Area(label, x, y, w, h) in screen pixels. The "qipan" board area travels with the pieces as
    // an ordinary candidate.
    static final Area BOARD = new Area("qipan", 20, 40, 200, 220);
    static final Area[] FRAME_A = {BOARD, new Area("RJ", 40, 60, 20, 24), new Area("HP", 100, 200, 30, 16), new Area("Z", 150, 100, 18, 18)};
    // Differs from FRAME_A so a later calculate can be told apart from the first by its
    // candidates.
    static final Area[] FRAME_B = {BOARD, new Area("HC", 60, 80, 22, 22)};

    private CaptureHarness h;

    @After
    public void tearDown() {
        // Stops the harness even when an assertion failed. h is null when a test never started one
        // or already stopped it.
        if (h != null) h.stop();
    }

    // aimodel 2, cpuOrgpu 1 and modelPlatform 3 are the triple the model load must receive. The
    // override holds only threads, so any multipv found in it later was merged in.
    private static Map<String, Object> startParams(String screenMode) {
        Map<String, Object> params = new HashMap<>();
        params.put("screenMode", screenMode);
        params.put("screenType", 1);
        params.put("aimodel", 2);
        params.put("cpuOrgpu", 1);
        params.put("modelPlatform", 3);
        params.put("scoreMode", 3);
        params.put("chess_engine_multipv", 2);
        Map<String, Object> override = new HashMap<>();
        override.put("chess_engine_threads", 2);
        params.put("userConfigOverride", override);
        return params;
    }

    /** labelName, x, y, w, h of each candidate, sorted. */
    private static List<String> boxes(Object candidates) {
        List<String> out = new ArrayList<>();
        // Candidate numbers print as they arrived, e.g. 40.0. Sorting makes the comparison
        // independent of detection order.
        for (Object o : (List<?>) candidates) {
            Map<?, ?> m = (Map<?, ?>) o;
            out.add(m.get("labelName") + " " + m.get("x") + "," + m.get("y") + " " + m.get("w") + "x" + m.get("h"));
        }
        Collections.sort(out);
        return out;
    }

    private static List<String> boxes(Area... areas) {
        List<String> out = new ArrayList<>();
        for (Area a : areas) {
            // The float casts make the text match the candidates': the area at 40,60 sized 20 by
            // 24 becomes "RJ 40.0,60.0 20.0x24.0".
            out.add(a.label + " " + (float) a.x + "," + (float) a.y + " " + (float) a.w + "x" + (float) a.h);
        }
        Collections.sort(out);
        return out;
    }

    /** As in a new process: SessionManager not initialised, the model and backend not read yet. */
    private static void newProcessSession() throws Exception {
        // Clearing inited and the two cached fields means later reads can only get the model and
        // backend from what was stored before.
        for (String name : new String[] {"inited", "_aiModel", "_cpuOrgpu"}) {
            Field field = SessionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "inited".equals(name) ? false : null);
        }
    }

    @Test
    public void theStoredModelAndBackendLoadAgainAfterAProcessRestart() throws Exception {
        newProcessSession();
        SessionManager.safeInit(RuntimeEnvironment.getApplication());
        SessionManager.applyStartParams(startParams("1"));
        newProcessSession();
        RecordingYolov8Ncnn.lastLoad = null;
        // Started directly with code -1, which is Activity.RESULT_OK, and without start params, so
        // only the stored settings can supply the triple checked next.
        h = CaptureHarness.startService(new Intent().putExtra("code", -1).putExtra("data", new Intent()));
        assertArrayEquals(new int[] {2, 1, 3}, RecordingYolov8Ncnn.lastLoad);
        assertEquals(Integer.valueOf(2), SessionManager.aiModel());
    }

    @Test
    public void drawnBoardReachesCalculateAndTheReplyIsDisplayed() {
        h = CaptureHarness.start(startParams("1"));
        // The model loads with the start params' model, CPU choice and platform.
        assertArrayEquals(new int[] {2, 1, 3}, RecordingYolov8Ncnn.lastLoad);

        h.drawFrame(FRAME_A);
        h.runFrame();
        List<DartCall> calcs = h.calls("calculate");
        assertEquals(1, calcs.size());
        Map<?, ?> args = calcs.get(0).args();
        assertEquals(Boolean.FALSE, RecordingYoloAPI.lastUseGpu); // cpuOrgpu 1 is CPU
        // 320 by 470 is the capture size in screen mode 1. The rotated modes below swap it.
        assertEquals(320, args.get("width"));
        assertEquals(470, args.get("height"));
        Map<?, ?> input = (Map<?, ?>) args.get("boardAnalysisInput");
        assertEquals(boxes(FRAME_A), boxes(input.get("pieceCandidates")));
        assertEquals(boxes(FRAME_A), boxes(GsonProvider.get().fromJson((String) args.get("yolov8datas"), List.class)));
        // No reply has come yet, so gamedata is the string "null" rather than a missing key.
        assertEquals("null", args.get("gamedata"));
        assertEquals("board_detecting", args.get("captureStep"));
        assertEquals("running", args.get("captureStatus"));
        assertTrue(args.containsKey("captureReasonCode"));
        assertEquals(3, args.get("scoremode"));
        assertEquals(2, args.get("chess_engine_multipv"));
        Map<?, ?> override = (Map<?, ?>) args.get("userConfigOverride");
        // The override's own value comes back as the double 2.0, while chess_engine_multipv,
        // copied in from the top-level parameter, stays the integer 2.
        assertEquals(2.0, override.get("chess_engine_threads"));
        assertEquals(2, override.get("chess_engine_multipv"));
        // screenType goes out as the string "1", although it was given as the integer 1.
        assertEquals("1", args.get("screenType"));

        // Replying applies the JSON: the flow step, the displayed board (stableFen without its
        // side and counters) and displayAdviceText in the hint view.
        h.reply(calcs.get(0), REPLY);
        assertEquals("advice_ready", h.service.getLastCalcGameData().getFlowStep());
        assertEquals(FEN, h.service.getGameDataDisplayManagerSafe().getDisplayedBoardFen());
        assertEquals("炮二平五", h.service.getBinding().ctrlHintText.getText().toString());

        // The next calculate carries the reply as gamedata.
        h.drawFrame(FRAME_B);
        h.runFrame();
        // The earlier reply is sent back verbatim as gamedata.
        assertEquals(REPLY, h.calls("calculate").get(1).args().get("gamedata"));
    }

    @Test
    public void frameDuringCalculateIsSkippedAndALateReplyDropped() {
        h = CaptureHarness.start(startParams("1"));
        h.drawFrame(FRAME_A);
        h.runFrame();
        DartCall first = h.calls("calculate").get(0);
        h.drawFrame(FRAME_B);
        // This frame arrives while the first calculate is unanswered, so it produces no call.
        h.runFrame();
        assertEquals(1, h.calls("calculate").size());

        // Dart does not answer: after the 8 s deadline the next frame goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        h.drawFrame(FRAME_B);
        h.runFrame();
        List<DartCall> calcs = h.calls("calculate");
        assertEquals(2, calcs.size());
        assertEquals(boxes(FRAME_B), boxes(((Map<?, ?>) calcs.get(1).args().get("boardAnalysisInput")).get("pieceCandidates")));

        // The first reply arrives after its deadline and is dropped, leaving no game data. Only
        // the second call's reply is applied.
        h.reply(first, REPLY);
        assertNull(h.service.getLastCalcGameData());
        h.reply(calcs.get(1), REPLY);
        assertEquals("g-1", h.service.getLastCalcGameData().getGameLocalId());
    }

    @Test
    public void engineRejectPipelineFlushDropsWhatTheLoopKept() {
        h = CaptureHarness.start(startParams("1"));
        h.drawFrame(FRAME_A);
        h.runFrame();
        // Four candidates: FRAME_A's board plus its three pieces.
        assertEquals(4, h.service.getLastBoardAnalysisInput().pieceCandidates.size());

        // Fully qualified because the imported CaptureHarness.DartCall hides the package's own
        // DartCall. Here a call is made, not inspected.
        com.example.qnjisuanqi.DartCall flush = com.example.qnjisuanqi.DartCall.call(
                CaptureHarness.calcMessenger(), CaptureHarness.CALC_CHANNEL, "engineRejectPipelineFlush", null);
        assertEquals("success", flush.outcome());
        assertNull(flush.value);
        // The flush empties the candidates kept from the last frame and drops its bitmap.
        assertTrue(h.service.getLastBoardAnalysisInput().pieceCandidates.isEmpty());
        assertNull(h.service.getLastFrameBitmap());
    }

    /** The perf summary's accepted-frame latency (接受) is detection plus calc time. */
    @Test
    public void perfSummaryCountsDetectionInTheAcceptedFrameLatency() {
        XqPerformanceSampler sampler = new XqPerformanceSampler(RuntimeEnvironment.getApplication());
        sampler.startSession(1);
        // The two times 40 and 60 add up to the 100 the summary must show. With a single frame,
        // both figures equal it.
        sampler.recordFrameAccepted(40, 60, 3, true, true);
        sampler.stopSession("stop");
        // The summary is logged under xq.perf when the session stops and is the first entry there.
        String summary = ShadowLog.getLogsForTag("xq.perf").get(0).msg;
        assertTrue(summary, summary.contains(" 接受=100/100ms "));
    }

    /** MODE3 turns the frame 90 degrees anticlockwise, MODE4 clockwise, before detection. */
    @Test
    public void mode3AndMode4FramesAreTurnedBeforeDetection() {
        Area piece = new Area("RJ", 40, 60, 20, 24);
        try {
            for (String mode : new String[] {"3", "4"}) {
                h = CaptureHarness.start(startParams(mode));
                h.drawFrame(BOARD, piece);
                h.runFrame();
                Map<?, ?> args = h.calls("calculate").get(0).args();
                assertEquals(470, args.get("width"));
                assertEquals(320, args.get("height"));
                assertEquals(boxes(turned(BOARD, mode), turned(piece, mode)),
                        boxes(((Map<?, ?>) args.get("boardAnalysisInput")).get("pieceCandidates")));
                // Each mode needs its own service. h is cleared after stopping so tearDown does
                // not stop it again.
                h.stop();
                h = null;
            }
        } finally {
            // Screen mode lives in static SessionManager, so it is put back to 1 for later tests
            // even if an assertion fails.
            SessionManager.setScreenMode("1");
        }
    }

    /** Where an area of the 320x470 screen lands in the turned 470x320 frame. */
    private static Area turned(Area a, String mode) {
        // Mode 3 maps (x, y) to (y, 320 - x - w) and mode 4 to (470 - y - h, x), both swapping
        // width and height. RJ at 40,60 sized 20x24 becomes 60,260 24x20 in mode 3 and 386,40
        // 24x20 in mode 4.
        return "3".equals(mode)
                ? new Area(a.label, a.y, 320 - a.x - a.w, a.h, a.w)
                : new Area(a.label, 470 - a.y - a.h, a.x, a.h, a.w);
    }
}

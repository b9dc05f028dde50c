/*
 * Plays one full round from start to displayed advice and reports it, as a single Robolectric run
 * rather than a set of checks. The FEN is turned into detector areas by screen and drawn into the
 * capture harness. The resulting calculate is answered with a reply built around the move the
 * engine channel's bestMove returns for the same position, named in Chinese notation by chinese.
 * The floating window is then rendered to a PNG, the game record the app server received is
 * awaited, and one summary line is printed before the hint is checked.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.qnjisuanqi.CaptureHarness.Area;
import com.example.qnjisuanqi.appserver.AppServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The start command (README): runs the program under Robolectric, the Android host. It launches
 * App and MainActivity, plays the Dart UI (consent, then start in screen mode 1), answers the
 * screen-capture consent, lets the service start, draws the opening position into the capture
 * reader, plays Dart's calc side (answers calculate with the engine's bestMove on that position),
 * writes a screenshot of the floating window and prints one line. Not a test: mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    static final String FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
    static final String ENGINE_CHANNEL = "com.example.qnjisuanqi/engine";
    /**
     * Maps each FEN piece letter to the detection label used for it.
     */
    static final Map<Character, String> LABELS = new HashMap<>();

    static {
        String[][] pairs = {{"K", "RJ"}, {"A", "RS"}, {"B", "RX"}, {"N", "RM"}, {"R", "RC"}, {"C", "RP"}, {"P", "B"},
                {"k", "HJ"}, {"a", "HS"}, {"b", "HX"}, {"n", "HM"}, {"r", "HC"}, {"c", "HP"}, {"p", "Z"}};
        for (String[] p : pairs) LABELS.put(p[0].charAt(0), p[1]);
    }

    /** The board and each piece of the FEN as the detector's areas, on a 9x10 grid of 30 px. */
    static Area[] screen(String fen) {
        List<Area> areas = new ArrayList<>();
        // The board area spans the grid, whose files start at x 18 and ranks at y 68, 31 px apart.
        areas.add(new Area("qipan", 10, 60, 290, 320));
        String[] rows = fen.split("/");
        for (int row = 0; row < 10; row++) {
            int file = 0;
            for (char c : rows[row].toCharArray()) {
                if (Character.isDigit(c)) {
                    // A digit skips that many empty files; a letter places one piece and moves on
                    // by one file.
                    file += c - '0';
                } else {
                    // A piece on file f of row r gets a 14 px square at (18 + 31f, 68 + 31r). The
                    // black chariot at row 0, file 0 lands at 18,68, and the red cannon at row 7,
                    // file 1 lands at 49,285.
                    areas.add(new Area(LABELS.get(c), 18 + file * 31, 68 + row * 31, 14, 14));
                    file++;
                }
            }
        }
        return areas.toArray(new Area[0]);
    }

    /** Red's move in Chinese notation, e.g. h2e2 -> 炮二平五 (files counted from red's right). */
    static String chinese(String fen, String move) {
        // The strings are index-aligned, the space at index 3 included, so a letter's index in
        // names picks its character in zh. Only red (uppercase) letters appear, so the move must
        // start on a red piece.
        String names = "KAB NRCP", zh = "帅仕相 马车炮兵";
        String numerals = "零一二三四五六七八九";
        // Files are letters a to i and ranks are 0 to 9 from red's side, so h2 is file 7, rank 2.
        int fromFile = move.charAt(0) - 'a', fromRank = move.charAt(1) - '0';
        int toFile = move.charAt(2) - 'a', toRank = move.charAt(3) - '0';
        char piece = ' ';
        // Rank 0 is the last FEN row, so rank r is row 9 - r. For h2 this is row 7, "1C5C1".
        String row = fen.split("/")[9 - fromRank];
        int file = 0;
        for (char c : row.toCharArray()) {
            if (Character.isDigit(c)) {
                file += c - '0';
            } else {
                // Keeps the piece whose file equals the from-file. In "1C5C1" at file 7, that is
                // the second C.
                if (file == fromFile) piece = c;
                file++;
            }
        }
        String name = String.valueOf(zh.charAt(names.indexOf(piece)));
        // Red advances toward higher ranks, so a higher to-rank gives 进 and a lower one gives 退.
        String action = toRank == fromRank ? "平" : toRank > fromRank ? "进" : "退";
        boolean straight = "KRCP".indexOf(piece) >= 0;
        // A forward or backward move by king, chariot, cannon or pawn counts the ranks moved.
        // Sideways moves, and all moves of the other pieces, give the target file, counted 9 -
        // file from red's right.
        int target = toRank == fromRank || !straight ? 9 - toFile : Math.abs(toRank - fromRank);
        // h2e2 traces to 炮 at file 7, 二 from 9 - 7, 平 since the rank stays the same, and 五 from 9
        // - 4, giving 炮二平五.
        return name + numerals.charAt(9 - fromFile) + action + numerals.charAt(target);
    }

    /** The game record the display posts off the main thread, as the app server stand-in got it. */
    static List<String> awaitGameRecord() throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 s), then returns whatever is there, which
        // may be empty.
        for (int i = 0; i < 500 && AppServerStandIn.pointBaseUrl().gameRecords().isEmpty(); i++) Thread.sleep(10);
        return AppServerStandIn.pointBaseUrl().gameRecords();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger ui = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Every call the app makes to the Dart UI is answered with success(null) so it completes.
        ui.setDartHandler(MainActivity.CHANNEL, (call, result) -> result.success(null));

        Map<String, Object> consent = new HashMap<>();
        consent.put("accepted", true);
        DartCall.call(ui, MainActivity.CHANNEL, "setPrivacyAccepted", consent);
        ShadowSettings.setCanDrawOverlays(true);
        Map<String, Object> startArgs = new HashMap<>();
        startArgs.put("screenMode", "1");
        startArgs.put("authBundle", new HashMap<String, Object>());
        DartCall start = DartCall.call(ui, MainActivity.CHANNEL, "start", startArgs);
        ShadowActivity shadow = shadowOf(activity);
        // Consent is answered with RESULT_OK and an empty Intent, which completes start.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(Boolean.TRUE, start.value);
        // The service runs from the exact Intent the activity started, so its extras are the real
        // start payload.
        CaptureHarness h = CaptureHarness.startService(shadowOf(app).getNextStartedService());

        h.drawFrame(screen(FEN));
        h.runFrame();
        CaptureHarness.DartCall calculate = h.calls("calculate").get(0);
        List<?> candidates = (List<?>) ((Map<?, ?>) calculate.args().get("boardAnalysisInput")).get("pieceCandidates");

        Map<String, Object> search = new HashMap<>();
        // The engine is asked about the same position with red to move, so bestMove is a red move
        // that chinese can name.
        search.put("fen", FEN + " w - - 0 1");
        search.put("gameId", "g-1");
        search.put("requestId", "r-1");
        search.put("searchMode", 2);
        search.put("movetimeMs", 500);
        search.put("totalTimeoutMs", 5000);
        // await blocks until the engine answers, bounded by the 20000 passed in.
        DartCall best = DartCall.call(CaptureHarness.calcMessenger(), ENGINE_CHANNEL, "bestMove", search).await(20000);
        String move = String.valueOf(((Map<?, ?>) best.value).get("bestMove"));
        String moveZh = chinese(FEN, move);
        // Same shape as the frame-loop test's reply, with the engine's move and its Chinese name
        // in the advice fields, so the hint view shows that name.
        String reply = "{\"gameLocalId\":\"g-1\",\"flowStep\":\"advice_ready\",\"flowStatus\":\"running\","
                + "\"stableFen\":\"" + FEN + " w - - 0 1\",\"mySide\":\"w\",\"sideToMove\":\"w\","
                + "\"adviceDisplayMode\":\"hold_side_only\",\"adviceTurnState\":{\"version\":1,\"session\":\"g-1\","
                + "\"mySide\":\"w\",\"cameraBoard\":\"" + FEN + "\",\"action\":\"retainAdvice\"},"
                + "\"redSideAdvice\":{\"bestMoves\":[\"" + move + "\"],\"bestMovesZh\":[\"" + moveZh + "\"],"
                + "\"adviceSourceKind\":\"engine\",\"adviceReady\":true},"
                + "\"adviceReady\":true,\"bestMoves\":[\"" + move + "\"],\"bestMovesZh\":[\"" + moveZh + "\"],"
                + "\"displayAdviceText\":\"" + moveZh + "\",\"displayEvalText\":\"局势：+0.3\","
                + "\"displayEvalTrendSeries\":[0,12],\"moves\":[]}";
        h.reply(calculate, reply);

        View window = h.service.getFloatView();
        // Drawn at 3x: the host's screen is 320 px wide at density 1.
        Bitmap shot = Bitmap.createBitmap(window.getWidth() * 3, window.getHeight() * 3, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.scale(3, 3);
        window.draw(canvas);
        File png = new File("target/start-run.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String hint = h.service.getBinding().ctrlHintText.getText().toString();
        List<String> records = awaitGameRecord();
        System.out.println("START RUN: sent calculate with " + candidates.size() + " detections (board + pieces)"
                + "; engine bestMove " + move + "; window shows hint \"" + hint + "\""
                + "; app server got game record " + records + "; screenshot " + png.getAbsolutePath());
        // Checked after printing, so the summary line appears even when the hint does not match.
        assertTrue(hint.contains(moveZh));
        h.stop();
    }
}

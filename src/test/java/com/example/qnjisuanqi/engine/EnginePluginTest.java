/*
 * Tests EnginePlugin end to end under Robolectric. Each test builds a FlutterEngine, adds the
 * plugin to it, and sends method calls on the engine channel through the Dart executor's
 * BinaryMessenger, with a DartCall collecting each reply. Replies arrive asynchronously, so every
 * wait pumps until a condition holds or 20 seconds pass. The running engine is read back through
 * the static EngineRuntime.peek() to check its class, process and paths. Moves in replies are
 * checked against the FEN by decoding the board here, not by asking the engine.
 */
package com.example.qnjisuanqi.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.qnjisuanqi.DartCall;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * EnginePlugin joined to a FlutterEngine as FlutterChannelManager joins it, and called on its
 * channel as Dart calls it, against the stand-in engine asset.
 */
@RunWith(RobolectricTestRunner.class)
public class EnginePluginTest {
    /**
     * Every call in this class goes to this channel, so it must equal the name EnginePlugin
     * listens on.
     */
    private static final String CHANNEL = "com.example.qnjisuanqi/engine";
    /**
     * Xiangqi start position in FEN: ten ranks listed from black's back rank down to red's, digits
     * are runs of empty squares, and 'w' means red moves.
     */
    private static final String OPENING = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1";
    /** The opening after h2e2: black to move. */
    private static final String BLACK_TO_MOVE = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR b - - 1 1";
    /** Rook against horse, black to move and mated: the engine's lines come a few ms apart for seconds. */
    private static final String ENDGAME = "3k5/9/9/9/9/9/9/9/4n4/R3K4 b - - 0 1";

    /**
     * The Robolectric application; its files directory holds the engine folder and the work
     * folders used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by attach(), which send() relies on, so every test that talks to the channel must
     * call attach() first.
     */
    private BinaryMessenger dart;

    @After
    public void tearDown() {
        EngineBootstrap.shutdown();
    }

    /** Joins the plugin as FlutterChannelManager does and waits out the warm-up it schedules. */
    private void attach() {
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new EnginePlugin());
        dart = engine.getDartExecutor().getBinaryMessenger();
        // peek() can give null (runningEngine() checks for it), so this line needs the plugin add
        // above to have created the runtime. The empty task is done only after the tasks queued
        // before it if the executor runs them one at a time in order; then the warm-up is over
        // before the first call.
        Future<?> queued = EngineRuntime.peek().executor().submit(() -> { });
        pumpUntil(queued::isDone);
    }

    /** Waits, at most 20 s, until done holds (DartCall.pumpUntil). */
    private static void pumpUntil(BooleanSupplier done) {
        // DartCall.pumpUntil returns false when the 20 000 ms run out with done still false, and
        // that fails the test with "timed out".
        assertTrue("timed out", DartCall.pumpUntil(done, 20_000));
    }

    /**
     * kv holds key, value pairs: send("read", "timeout", 300) sends {timeout=300}, and no pairs
     * send an empty map. An odd count throws at kv[i + 1], and a key that is not a String throws
     * ClassCastException.
     */
    private DartCall send(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        DartCall r = new DartCall();
        // send() does not wait: r fills in when the reply comes. This lets a test issue stop or
        // interruptSearch while a bestMove is still open.
        dart.callNative(CHANNEL, method, args, r);
        return r;
    }

    private DartCall call(String method, Object... kv) {
        DartCall r = send(method, kv);
        pumpUntil(() -> r.done);
        return r;
    }

    /**
     * Fails on any error code before the value is read, then casts the value to a map. A reply
     * that is a plain value, such as true, would throw ClassCastException here.
     */
    private Map<?, ?> ok(DartCall r) {
        assertEquals("error", null, r.errorCode);
        return (Map<?, ?>) r.value;
    }

    private String engineDir() {
        return new File(app.getFilesDir(), "engine").getAbsolutePath();
    }

    /**
     * Gives null when no runtime exists yet. Otherwise it gives the engine the manager reports,
     * cast to UciEngine.
     */
    private static UciEngine runningEngine() {
        EngineRuntime runtime = EngineRuntime.peek();
        return runtime == null ? null : (UciEngine) runtime.manager().captureEngineIdentity();
    }

    /**
     * Only an ExternalEngine can report a pending search. The stop tests wait on this so that the
     * cancel reaches a search the engine is running.
     */
    private static boolean searching() {
        UciEngine e = runningEngine();
        return e instanceof ExternalEngine && ((ExternalEngine) e).hasPendingSearch();
    }

    /** A move in Pikafish coordinates (files a-i, ranks 0-9 from red's side) of a piece of the side to move. */
    private static void assertMoveOfSideToMove(String fen, Object move) {
        // Only the form is checked, four characters of file a-i and rank 0-9. Legality is not
        // checked, only that the side to move moves its own piece and does not land on another of
        // its own.
        assertTrue("move " + move, String.valueOf(move).matches("[a-i][0-9][a-i][0-9]"));
        String m = (String) move;
        // Red pieces are upper case in FEN, so with 'w' to move the from-square must hold an
        // upper-case letter. For h2e2 on OPENING, h2 is 'C' and e2 is '.', so both checks pass.
        boolean red = fen.split(" ")[1].equals("w");
        char from = square(fen, m.charAt(0), m.charAt(1));
        char to = square(fen, m.charAt(2), m.charAt(3));
        assertTrue("no own piece on " + m.substring(0, 2), from != '.' && Character.isUpperCase(from) == red);
        assertTrue("own piece on " + m.substring(2), to == '.' || Character.isUpperCase(to) != red);
    }

    private static char square(String fen, char file, char rank) {
        // Rank 0 is red's back rank, which is the last of the ten FEN rows, so rank r is row 9 -
        // r. Rank 2 gives row 7, "1C5C1".
        String row = fen.split(" ")[0].split("/")[9 - (rank - '0')];
        StringBuilder cells = new StringBuilder();
        for (char c : row.toCharArray()) {
            // Appends c dots for a digit, so "1C5C1" expands to ".C.....C."; file h, index 7, is
            // then 'C'.
            if (Character.isDigit(c)) cells.append(".........", 0, c - '0');
            else cells.append(c);
        }
        return cells.charAt(file - 'a');
    }

    @Test
    public void engineDirIsEngineFolderOfFilesDir() {
        attach();
        // The reply is the path string itself, not a map.
        assertEquals(engineDir(), call("engineDir").value);
    }

    @Test
    public void warmUpFromAttachStartsEngineWhoseOptionsGetOptionsLists() {
        attach();
        // No start call: the engine whose options come back is the one the warm-up started.
        Map<?, ?> options = ok(call("getOptions"));
        // Option values come back as strings. An option with no value, such as Clear Hash, reads
        // as an empty string.
        assertEquals("16", options.get("Hash"));
        assertEquals("20", options.get("Skill Level"));
        assertEquals("", options.get("SyzygyPath"));
        assertEquals("", options.get("Clear Hash"));
    }

    @Test
    public void engineBootstrapWarmUpStartsInternalEngine() {
        // No attach here: the bootstrap alone starts the warm-up, so the test pumps until an
        // internal engine's process is alive instead of waiting on the executor.
        EngineBootstrap.initialize(app);
        pumpUntil(() -> runningEngine() instanceof InternalStockFish
                && ((ExternalEngine) runningEngine()).isProcessAliveCompat());
        // The engine asset ends up as an executable file named "engine" in the engine folder.
        assertTrue(new File(engineDir(), "engine").canExecute());
    }

    @Test
    public void startInternalRunsAssetEngineInWorkDir() {
        File workDir = new File(app.getFilesDir(), "work");
        // mkdirs() gives false if the folder already exists, so this also asserts that it was not
        // there.
        assertTrue(workDir.mkdirs());
        attach();
        assertEquals(true, call("startInternal", "workDir", workDir.getAbsolutePath()).value);
        ExternalEngine engine = (ExternalEngine) runningEngine();
        assertTrue(engine instanceof InternalStockFish && engine.isProcessAliveCompat());
        // The internal engine runs in the work directory it is given, and from the copy at
        // engine/engine rather than from the asset path it reports as its source.
        assertEquals(workDir.getAbsolutePath(), engine.getEngineWorkDirPath());
        assertEquals("engine/pikafish-armv8", engine.getExecutableSource());
        assertEquals(new File(engineDir(), "engine").getAbsolutePath(), engine.getExecutablePath());
    }

    @Test
    public void startKeepsNnueSignatureAndClearsOtherFiles() throws Exception {
        File dir = new File(engineDir());
        assertTrue(dir.mkdirs());
        File sig = new File(dir, "pikafish.nnue.sig");
        File stale = new File(dir, "stale.bin");
        // Both files exist before attach(), so the warm-up start and the explicit startInternal
        // both find them; the test checks only the end state.
        assertTrue(sig.createNewFile() && stale.createNewFile());
        attach();
        assertEquals(true, call("startInternal", "workDir", engineDir()).value);
        assertTrue(sig.exists());
        assertFalse(stale.exists());
    }

    @Test
    public void startExternalRunsGivenExecutable() {
        attach();
        // A relative path, resolved against the working directory of the test JVM.
        String path = new File("stubs/assets/engine/pikafish-armv8").getAbsolutePath();
        assertEquals(true, call("startExternal", "path", path, "workDir", engineDir()).value);
        UciEngine engine = runningEngine();
        // assertSame on the class rules out a subclass such as InternalStockFish: an external
        // start must give a plain ExternalEngine.
        assertSame(ExternalEngine.class, engine.getClass());
        assertTrue(((ExternalEngine) engine).isProcessAliveCompat());
        // The engine runs from engine.exe in the engine folder, not from the path passed in.
        assertEquals(new File(engineDir(), "engine.exe").getAbsolutePath(),
                ((ExternalEngine) engine).getExecutablePath());
    }

    @Test
    public void writeThenReadGivesEngineReply() {
        attach();
        assertEquals(true, call("write", "line", "isready").value);
        boolean readyok = false;
        // Each read waits at most 300 ms. Up to 20 reads (about 6 s) let other lines already
        // queued from the engine be skipped before readyok shows up.
        for (int i = 0; i < 20 && !readyok; i++) {
            readyok = "readyok".equals(call("read", "timeout", 300).value);
        }
        assertTrue(readyok);
    }

    @Test
    public void healthCheckReportsUciokAndReadyok() {
        attach();
        // Under 2.4 s: an answer that waited out its budget after readyok would come as a timeout.
        Map<?, ?> health = ok(call("healthCheck", "timeout", 2000, "workDir", engineDir()));
        // All three flags must be true, and engineSource names the bundled asset, as
        // getExecutableSource does for startInternal.
        assertEquals(true, health.get("uciok"));
        assertEquals(true, health.get("readyok"));
        assertEquals(true, health.get("success"));
        assertEquals("engine/pikafish-armv8", health.get("engineSource"));
    }

    @Test
    public void bestMoveByMovetimeOnOpeningFen() {
        attach();
        // An 800 ms budget for a 200 ms search: the preparation before go must leave room for it.
        Map<?, ?> res = ok(call("bestMove", "fen", OPENING, "gameId", "g1", "requestId", "r1",
                "workDir", engineDir(), "searchMode", 2, "movetimeMs", 200, "totalTimeoutMs", 800));
        System.out.println("bestMove for the opening FEN: " + res.get("bestMove")
                + " (depth " + res.get("searchDepth") + ")");
        assertMoveOfSideToMove(OPENING, res.get("bestMove"));
    }

    @Test
    public void bestMoveByDepthOnBlackToMovePositionCommandWithOptions() {
        attach();
        // The position is given as a ready UCI position command instead of a fen. The opening book
        // path does not exist, yet ok() asserts that the request still succeeds.
        Map<?, ?> res = ok(call("bestMove", "positionCommand", "position fen " + OPENING + " moves h2e2",
                "gameId", "g2", "requestId", "r2", "workDir", engineDir(), "searchMode", 1, "depth", 3,
                "totalTimeoutMs", 3000, "hashMb", 16, "threads", 1, "multiPv", 1,
                "rulePreset", "asian", "openingBookPath", "/nonexistent/book.obk"));
        System.out.println("bestMove for black after h2e2: " + res.get("bestMove"));
        assertMoveOfSideToMove(BLACK_TO_MOVE, res.get("bestMove"));
        // With searchMode 1 and depth 3, the search is reported as limited by depth.
        assertEquals("depth", res.get("stopLimitBy"));
        // Here depths 2 and 3 disagree: the answer is the engine's own depth-3 move.
        List<?> lines = (List<?>) res.get("lines");
        assertNotEquals(pvMoveAtDepth(lines, 2), pvMoveAtDepth(lines, 3));
        assertEquals(pvMoveAtDepth(lines, 3), res.get("bestMove"));
    }

    /** The first pv move of the engine's info line of that depth. */
    private static String pvMoveAtDepth(List<?> lines, int depth) {
        for (Object line : lines) {
            // The prefix "info depth N " keeps its trailing space, so depth 3 does not match a
            // line for depth 30. The text after " pv " starts with the first move.
            String[] parts = ((String) line).split(" pv ");
            if (parts.length > 1 && parts[0].startsWith("info depth " + depth + " ")) return parts[1].split(" ")[0];
        }
        throw new AssertionError("no pv at depth " + depth + " in " + lines);
    }

    @Test
    public void bestMoveWithoutPositionIsBadArgs() {
        attach();
        // Neither fen nor positionCommand is given, and that is rejected as bad_args before any
        // search.
        assertEquals("bad_args", call("bestMove", "gameId", "g1", "requestId", "r1").errorCode);
    }

    @Test
    public void stopCancelsRunningSearchAndEngineComesBack() {
        attach();
        // Each stop lands 30 to 310 ms into a movetime search, while engine lines keep arriving.
        for (int stop = 0; stop < 8; stop++) {
            DartCall search = send("bestMove", "fen", ENDGAME, "requestId", "long", "movetimeMs", 20000,
                    "totalTimeoutMs", 25000);
            // Waits until the search is pending in the engine, so the stop below hits a running
            // search and not its preparation.
            pumpUntil(EnginePluginTest::searching);
            long runUntil = System.currentTimeMillis() + 30 + 40 * stop;
            pumpUntil(() -> System.currentTimeMillis() >= runUntil);
            assertEquals(true, call("stop").value);
            pumpUntil(() -> search.done);
            // Each of the eight requests must end as search_cancelled, not with a move or a
            // timeout.
            assertEquals("search_cancelled", search.errorCode);
        }
        // After eight cancelled searches, an ordinary short search must still return a valid move,
        // which shows the engine is usable again.
        Map<?, ?> res = ok(call("bestMove", "fen", BLACK_TO_MOVE, "requestId", "after",
                "movetimeMs", 100, "totalTimeoutMs", 3000));
        assertMoveOfSideToMove(BLACK_TO_MOVE, res.get("bestMove"));
    }

    @Test
    public void interruptSearchCancelsThatRequest() {
        attach();
        // Depth 60 cannot finish within the test, so only the interrupt can end this request.
        DartCall search = send("bestMove", "fen", OPENING, "requestId", "r9", "searchMode", 1, "depth", 60,
                "totalTimeoutMs", 15000);
        pumpUntil(EnginePluginTest::searching);
        // The interrupt names the request by its requestId, r9.
        assertEquals(true, call("interruptSearch", "requestId", "r9").value);
        pumpUntil(() -> search.done);
        assertEquals("search_cancelled", search.errorCode);
    }

    @Test
    public void writeBudgetCutsWritesToItsDeadlineAndCloseRestoresOuter() {
        long requested = 2_000_000_000L;
        // With no budget open, remainingNanos gives back the requested amount unchanged.
        assertEquals(requested, EngineWriteBudget.remainingNanos(requested));
        try (EngineWriteBudget outer = EngineWriteBudget.until(System.nanoTime() + 500_000_000L)) {
            long left = EngineWriteBudget.remainingNanos(requested);
            // Inside a 500 ms budget, the 2 s request is cut to what is left of it, so the result
            // is above 0 and at most 500 000 000.
            assertTrue(left > 0 && left <= 500_000_000L);
            try (EngineWriteBudget passed = EngineWriteBudget.until(System.nanoTime() - 1)) {
                // A budget whose deadline has already passed gives 0, and the innermost open
                // budget is the one that applies.
                assertEquals(0L, EngineWriteBudget.remainingNanos(requested));
            }
            // Closing the inner budget brings back the outer deadline, which still has time left.
            assertTrue(EngineWriteBudget.remainingNanos(requested) > 0);
        }
        assertEquals(requested, EngineWriteBudget.remainingNanos(requested));
    }
}

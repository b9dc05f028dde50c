/*
 * Tests the decisions behind the advice display. Each case builds a CalcGameData with the app's
 * Gson from a CalcReply.notes() JSON fixture that it has edited in one field. The cases cover
 * which advice lanes appear, what AdviceTurnProjection allows, when AdvicePresentation keeps
 * earlier advice, the record indicator colours, and the move FloatTtsController speaks. The
 * unedited fixture is the baseline: one red lane with ready advice h2e2, and a turn state whose
 * action is retainAdvice.
 */
package com.example.qnjisuanqi.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.qnjisuanqi.CalcReply;
import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.utils.GsonProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the display rests on: lanes, turn projection, retained advice, indicator colours, spoken move. */
@RunWith(RobolectricTestRunner.class)
public class AdviceRulesTest {

    /**
     * The JSON is turned into a string and parsed again, so field names follow the Gson that
     * GsonProvider configures.
     */
    private static CalcGameData parse(JsonObject json) {
        return GsonProvider.get().fromJson(json.toString(), CalcGameData.class);
    }

    private static JsonObject withAction(String action) {
        // notes() must include an adviceTurnState object, or the call on the next line throws a
        // NullPointerException.
        JsonObject json = CalcReply.notes();
        json.getAsJsonObject("adviceTurnState").addProperty("action", action);
        return json;
    }

    @Test
    public void lanesFollowTheSideSnapshotsTheModeAndTheTurn() {
        List<AdviceLaneResolver.AdviceLane> lanes = AdviceLaneResolver.buildOrderedLanes(parse(CalcReply.notes()), null);
        assertEquals(1, lanes.size());
        assertTrue(lanes.get(0).ready);
        assertEquals("(AI)红:炮二平五(深18,时1)", lanes.get(0).summaryLine);
        assertEquals("h2e2", lanes.get(0).bestMove);
        // afterFen holds only the board field of the position after h2e2; the side and counters
        // are left out.
        assertEquals("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR", lanes.get(0).afterFen);

        JsonObject bothSides = CalcReply.notes();
        bothSides.remove("adviceTurnState");
        bothSides.addProperty("adviceDisplayMode", "both_sides");
        lanes = AdviceLaneResolver.buildOrderedLanes(parse(bothSides), null);
        // With the turn state removed and both_sides mode set, both lanes are listed, red first.
        // The black lane has no ready advice, so it shows waiting text.
        assertEquals(Arrays.asList("w", "b"), Arrays.asList(lanes.get(0).side, lanes.get(1).side));
        assertEquals("黑:请求建议中", lanes.get(1).summaryLine);
        assertFalse(lanes.get(1).ready);

        JsonObject topLevelOnly = CalcReply.notes();
        topLevelOnly.remove("redSideAdvice");
        // With redSideAdvice removed, the top-level advice still fills the red lane.
        lanes = AdviceLaneResolver.buildOrderedLanes(parse(topLevelOnly), null);
        assertEquals(1, lanes.size());
        assertTrue(lanes.get(0).ready);
        assertEquals("h2e2", lanes.get(0).bestMove);

        JsonObject opponentsTurn = CalcReply.notes();
        opponentsTurn.remove("adviceTurnState");
        opponentsTurn.addProperty("sideToMove", "b");
        // With black to move and no turn state, no lane is shown.
        assertTrue(AdviceLaneResolver.buildOrderedLanes(parse(opponentsTurn), null).isEmpty());

        assertTrue(AdviceLaneResolver.buildOrderedLanes(parse(withAction("awaitOpponent")), null).isEmpty());
        // requestOwnAdvice gives a waiting lane that is not ready, even though the fixture holds
        // advice.
        lanes = AdviceLaneResolver.buildOrderedLanes(parse(withAction("requestOwnAdvice")), null);
        assertEquals("红:请求建议中", lanes.get(0).summaryLine);
        assertFalse(lanes.get(0).ready);
    }

    @Test
    public void turnStateCountsOnlyForThisSessionSideAndBoard() {
        assertEquals("retainAdvice", AdviceTurnProjection.currentAction(parse(CalcReply.notes())));

        JsonObject otherSession = CalcReply.notes();
        otherSession.getAsJsonObject("adviceTurnState").addProperty("session", "g-0");
        // The turn state applies only if its session, its board, its version and its action all
        // match. A change to any one of them gives "invalid".
        assertEquals("invalid", AdviceTurnProjection.currentAction(parse(otherSession)));

        JsonObject boardMoved = CalcReply.notes();
        boardMoved.addProperty("stableFen", "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR b - - 1 1");
        assertEquals("invalid", AdviceTurnProjection.currentAction(parse(boardMoved)));

        JsonObject version2 = CalcReply.notes();
        version2.getAsJsonObject("adviceTurnState").addProperty("version", 2);
        assertEquals("invalid", AdviceTurnProjection.currentAction(parse(version2)));
        assertEquals("invalid", AdviceTurnProjection.currentAction(parse(withAction("guess"))));

        JsonObject unconfirmed = CalcReply.notes();
        unconfirmed.addProperty("flowReasonCode", "observation_unconfirmed");
        // An unconfirmed observation takes priority over the turn state: the action becomes
        // observation_pending, and own advice is not allowed.
        assertEquals("observation_pending", AdviceTurnProjection.currentAction(parse(unconfirmed)));
        assertFalse(AdviceTurnProjection.allowsOwnAdvice(parse(unconfirmed)));
    }

    @Test
    public void retainedAdviceStaysForTheSameGameAndTextOnly() {
        AdvicePresentation<String> shown = new AdvicePresentation<>();
        // The first update shows the moves it is given.
        assertEquals(Collections.singletonList("h2e2"), shown.update("g-1", "炮二平五", "board-1", false, Collections.singletonList("h2e2")));

        // Same game and same text on a new board with no moves: the earlier moves are kept and
        // retaining is set. Animation stays limited to board-1.
        assertEquals(Collections.singletonList("h2e2"), shown.update("g-1", "炮二平五", "board-2", false, Collections.<String>emptyList()));
        assertTrue(shown.retaining);
        assertFalse("animates only on the board it was captured on", shown.canAnimate("board-2"));
        assertTrue(shown.canAnimate("board-1"));

        // Different text drops what was kept, even in the same game.
        assertTrue(shown.update("g-1", "马二进三", "board-2", false, Collections.<String>emptyList()).isEmpty());
        assertFalse(shown.retaining);

        shown.update("g-1", "炮二平五", "board-1", false, Collections.singletonList("h2e2"));
        // With the fourth argument true, the same game, text, board and moves give an empty list.
        assertTrue(shown.update("g-1", "炮二平五", "board-1", true, Collections.singletonList("h2e2")).isEmpty());
    }

    @Test
    public void indicatorColoursPutAuthBeforeFrameBeforeAnalysis() {
        int g = RecordIndicatorStateResolver.GREEN, y = RecordIndicatorStateResolver.YELLOW;
        int r = RecordIndicatorStateResolver.RED, x = RecordIndicatorStateResolver.GRAY;
        // The first three arguments of resolve are the same in these rows except where noted.
        // Frame reasons "frame_loop_error" and "media_projection_on_stop" turn auth red and grey
        // out the others. A stall reason keeps auth green and turns frame red.
        assertColours(r, x, x, RecordIndicatorStateResolver.resolve(true, "frame_loop_error", false, true, true));
        assertColours(r, x, x, RecordIndicatorStateResolver.resolve(true, "media_projection_on_stop", false, false, true));
        assertColours(g, r, x, RecordIndicatorStateResolver.resolve(true, "frame_stall_gap=6200", false, false, true));
        // With "frame_ok", the third argument true greys out analysis; with it false, all three
        // are green. The last argument false gives yellow for all three.
        assertColours(g, g, x, RecordIndicatorStateResolver.resolve(true, "frame_ok", true, false, true));
        assertColours(g, g, g, RecordIndicatorStateResolver.resolve(true, "frame_ok", false, false, true));
        assertColours(y, y, y, RecordIndicatorStateResolver.resolve(true, null, false, false, false));
    }

    @Test
    public void spokenMoveIsThePrimarySidesFirstMove() {
        JsonObject withHistory = CalcReply.notes();
        // The first entry gains text after a space, and only the part before the space is spoken.
        withHistory.getAsJsonObject("redSideAdvice").getAsJsonArray("bestMovesZh").set(0, new JsonPrimitive("炮二平五 12着"));
        assertEquals("炮二平五", FloatTtsController.resolvePrimaryMoveZh(parse(withHistory)));

        JsonObject unconfirmed = CalcReply.notes();
        unconfirmed.addProperty("flowReasonCode", "observation_unconfirmed");
        // An unconfirmed observation speaks nothing.
        assertNull(FloatTtsController.resolvePrimaryMoveZh(parse(unconfirmed)));
    }

    private static void assertColours(int auth, int frame, int analyze, RecordIndicatorStateResolver.RecordIndicatorState s) {
        // The three colours are compared as one list, so a failure shows all of them at once.
        assertEquals(Arrays.asList(auth, frame, analyze), Arrays.asList(s.auth, s.frame, s.analyze));
    }
}

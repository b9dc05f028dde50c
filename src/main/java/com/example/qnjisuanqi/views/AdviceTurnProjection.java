/*
 * Decides which advice-turn action applies to the current game data. An unconfirmed observation
 * short-circuits to "observation_pending". Otherwise the turn-state map must be version 1, match
 * the session, own side and board field of the stable FEN, and carry one of three known actions,
 * or the result is "invalid".
 */
package com.example.qnjisuanqi.views;

import com.example.qnjisuanqi.beans.CalcGameData;

import java.util.Map;

public final class AdviceTurnProjection {
    private AdviceTurnProjection() {}

    public static String currentAction(CalcGameData data) {
        if (data == null) return null;
        if ("observation_unconfirmed".equals(data.getFlowReasonCode())) return "observation_pending";
        Map<String, Object> turn = data.getAdviceTurnState();
        if (turn == null) return null;
        Object versionObject = turn.get("version");
        String mySide = text(data.getMySide());
        String sessionId = text(data.getGameLocalId());
        String cameraBoard = board(data.getStableFen());
        // The version is compared as a double, so integer 1 and 1.0 both pass.
        if (!(versionObject instanceof Number)
                || ((Number) versionObject).doubleValue() != 1d
                || sessionId.isEmpty()
                || (!mySide.equals("w") && !mySide.equals("b"))
                || !sessionId.equals(text(turn.get("session"))) || !mySide.equals(text(turn.get("mySide")))
                || cameraBoard.isEmpty() || !cameraBoard.equals(text(turn.get("cameraBoard")))) {
            return "invalid";
        }
        String action = text(turn.get("action"));
        return action.equals("requestOwnAdvice") || action.equals("retainAdvice")
                || action.equals("awaitOpponent") ? action : "invalid";
    }

    public static boolean allowsOwnAdvice(CalcGameData data) {
        String action = currentAction(data);
        return "requestOwnAdvice".equals(action) || "retainAdvice".equals(action);
    }

    private static String text(Object value) { return value == null ? "" : value.toString().trim(); }
    private static String board(String fen) {
        String text = text(fen);
        // Keeps only the first whitespace field, so "<board> b - - 0 1" gives "<board>".
        return text.isEmpty() ? "" : text.split("\\s+", 2)[0];
    }
}

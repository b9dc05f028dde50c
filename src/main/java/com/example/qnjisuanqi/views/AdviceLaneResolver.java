/*
 * Turns a CalcGameData snapshot into the advice lines shown for each side. Each lane carries
 * labels, a source badge, the best move, the board after it, search metadata and a one-line
 * summary. buildOrderedLanes is the core. It first asks AdviceTurnProjection whether any advice
 * may show and whether to collapse to the primary side. It then builds the primary lane and, in
 * both-sides mode, the opposite lane from per-side snapshots, and falls back to one compat lane
 * from the top-level advice fields when no per-side lane results. The other static helpers parse
 * route-plan strings, count history-aware moves, map failure codes and source kinds, and format
 * summary text, and no state is kept between calls.
 */
package com.example.qnjisuanqi.views;

import android.text.TextUtils;

import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.beans.SideAdviceSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AdviceLaneResolver {

    /**
     * Shown after the colon whenever a lane has no body text, so pending placeholder lanes and
     * lanes with neither advice nor failure text read the same.
     */
    static final String PENDING_ADVICE_TEXT = "请求建议中";

    /**
     * Immutable view of one side's advice. Both builders in this class store the same string in
     * summaryLine and pendingLine, and ready is true only when the source marks advice ready and a
     * non-empty move text exists.
     */
    static final class AdviceLane {
        final String side;
        final String labelShort;
        final String labelLong;
        final String sourceBadge;
        final String sourceKind;
        final String stage;
        final String bestMove;
        final String bestMoveZh;
        final String afterFen;
        final String summaryLine;
        final String pendingLine;
        final String searchText;
        final boolean ready;

        AdviceLane(
                String side,
                String labelShort,
                String labelLong,
                String sourceBadge,
                String sourceKind,
                String stage,
                String bestMove,
                String bestMoveZh,
                String afterFen,
                String summaryLine,
                String pendingLine,
                String searchText,
                boolean ready
        ) {
            this.side = side;
            this.labelShort = labelShort;
            this.labelLong = labelLong;
            this.sourceBadge = sourceBadge;
            this.sourceKind = sourceKind;
            this.stage = stage;
            this.bestMove = bestMove;
            this.bestMoveZh = bestMoveZh;
            this.afterFen = afterFen;
            this.summaryLine = summaryLine;
            this.pendingLine = pendingLine;
            this.searchText = searchText;
            this.ready = ready;
        }

        /**
         * Identifies what an animation would show: side, raw move and the board after it, with
         * nulls as empty strings. Lanes that differ only in badge, search text or history suffix
         * share a signature; side "w" with move and FEN both null gives "w||".
         */
        String animationSignature() {
            return side + "|" + nullToEmpty(bestMove) + "|" + nullToEmpty(afterFen);
        }
    }

    private AdviceLaneResolver() {
    }

    /**
     * Builds at most two lanes, primary first, and an empty list means nothing should show.
     * latestConfirmedEvalSide only affects the compat lane, through its mate lookup and its
     * decision to return null.
     */
    static List<AdviceLane> buildOrderedLanes(CalcGameData data, String latestConfirmedEvalSide) {
        List<AdviceLane> out = new ArrayList<>();
        if (data == null) return out;
        String primarySide = resolvePrimaryAdviceSide(data);
        String displayMode = resolveDisplayMode(data);
        String routePlan = trimToNull(data.getAdviceRoutePlan());
        String adviceAction = AdviceTurnProjection.currentAction(data);
        // A turn state that is invalid, awaiting the opponent or an unconfirmed observation
        // returns an empty list, skipping the compat fallback too.
        if (adviceAction != null && !AdviceTurnProjection.allowsOwnAdvice(data)) return out;
        // With a valid own-advice action, only the player's own lane is shown whatever mode the
        // data configures.
        if (adviceAction != null) displayMode = "hold_side_only";
        // Without turn state, hold-side-only mode hides everything while the side to move differs
        // from my side.
        if (adviceAction == null && "hold_side_only".equals(displayMode) && isTurnMismatch(data)) return out;
        SideAdviceSnapshot primarySnapshot = resolveSideAdviceSnapshot(data, primarySide);
        // Pending lanes stand in only for a side that has no snapshot while the other has one;
        // with no per-side snapshot at all the lanes stay empty and the compat lane below is used.
        boolean ensureLanes = primarySnapshot != null
                || resolveSideAdviceSnapshot(data, "w".equals(primarySide) ? "b" : "w") != null;
        // The primary count comes from the side snapshot's route plan, then the top-level route
        // plan, then the verified history size.
        Integer primaryMoves = resolveHistoryAwareMovesForSideDisplay(data, resolveSideAdviceSnapshot(data, primarySide), routePlan);
        // When a fresh own request is due and the snapshot already claims ready advice, the
        // snapshot is dropped; ensureLanes is then true, so a not-ready pending lane replaces the
        // old advice.
        AdviceLane primaryLane = buildLaneFromSnapshot(
                "requestOwnAdvice".equals(adviceAction) && primarySnapshot != null && primarySnapshot.isAdviceReady()
                        ? null : primarySnapshot,
                primarySide,
                latestConfirmedEvalSide,
                ensureLanes,
                primaryMoves
        );
        if (primaryLane != null) out.add(primaryLane);
        if (!"hold_side_only".equals(displayMode)) {
            String secondarySide = "w".equals(primarySide) ? "b" : "w";
            // The opposite side gets no top-level route plan, so its count comes only from its own
            // snapshot's plan or the verified history.
            Integer secondaryMoves = resolveHistoryAwareMovesForSideDisplay(data, resolveSideAdviceSnapshot(data, secondarySide), null);
            AdviceLane secondaryLane = buildLaneFromSnapshot(resolveSideAdviceSnapshot(data, secondarySide), secondarySide, latestConfirmedEvalSide, ensureLanes, secondaryMoves);
            if (secondaryLane != null) out.add(secondaryLane);
        }
        // The compat lane is reached only when both per-side snapshots are absent, since any
        // snapshot makes ensureLanes true and yields at least the primary lane.
        if (!out.isEmpty()) return out;
        AdviceLane fallback = buildCompatLane(data, primarySide, latestConfirmedEvalSide, resolveHistoryAwareMovesFromRoutePlan(routePlan));
        if (fallback != null) out.add(fallback);
        return out;
    }

    /**
     * Single-lane counterpart built from the top-level fields, with the same action gate as
     * buildOrderedLanes. A due own request over ready data yields a pending placeholder lane
     * instead of the ready advice.
     */
    public static AdviceLane buildCompatAdviceLane(CalcGameData data, String latestConfirmedEvalSide) {
        if (data == null) return null;
        String adviceAction = AdviceTurnProjection.currentAction(data);
        if (adviceAction != null && !AdviceTurnProjection.allowsOwnAdvice(data)) return null;
        String primarySide = resolvePrimaryAdviceSide(data);
        if ("requestOwnAdvice".equals(adviceAction) && data.isAdviceReady()) {
            return buildLaneFromSnapshot(null, primarySide, latestConfirmedEvalSide, true, null);
        }
        Integer compatMoves = resolveHistoryAwareMovesFromRoutePlan(trimToNull(data.getAdviceRoutePlan()));
        return buildCompatLane(data, primarySide, latestConfirmedEvalSide, compatMoves);
    }

    /**
     * Keeps only ready lanes that have a raw move to animate. Passing null as the eval side makes
     * the compat lane's mate lookup accept the newest confirmed stable mate of either side.
     */
    static List<AdviceLane> buildReadyAnimationLanes(CalcGameData data) {
        List<AdviceLane> out = new ArrayList<>();
        for (AdviceLane lane : buildOrderedLanes(data, null)) {
            if (!lane.ready || TextUtils.isEmpty(lane.bestMove)) continue;
            out.add(lane);
        }
        return out;
    }

    /**
     * The explicit side-to-move wins. Otherwise the second whitespace field of the stable FEN is
     * used, so "<board> b - - 0 1" gives "b", and anything else defaults to "w".
     */
    static String resolveSideToMove(CalcGameData data) {
        if (data != null) {
            String explicit = trimToNull(data.getSideToMove());
            if ("b".equals(explicit) || "w".equals(explicit)) return explicit;
            String stableFen = trimToNull(data.getStableFen());
            if (stableFen != null) {
                String[] parts = stableFen.trim().split("\\s+");
                if (parts.length >= 2) {
                    String parsed = trimToNull(parts[1]);
                    if ("b".equals(parsed) || "w".equals(parsed)) return parsed;
                }
            }
        }
        return "w";
    }

    static String resolvePrimaryAdviceSide(CalcGameData data) {
        // allowsOwnAdvice holds only after currentAction checked that mySide trims to "w" or "b",
        // so getMySide is non-null here.
        if (AdviceTurnProjection.allowsOwnAdvice(data)) return data.getMySide().trim();
        String displaySide = trimToNull(data == null ? null : data.getAdvicePrimaryDisplaySide());
        // Otherwise a valid display side from the data is used, then the side to move.
        if ("b".equals(displaySide) || "w".equals(displaySide)) return displaySide;
        displaySide = resolveSideToMove(data);
        if ("b".equals(displaySide) || "w".equals(displaySide)) return displaySide;
        return "b".equals(trimToNull(data == null ? null : data.getMySide())) ? "b" : "w";
    }

    /**
     * Only an exact "hold_side_only" after trimming selects single-side mode; null, blank or any
     * other value means both sides.
     */
    static String resolveDisplayMode(CalcGameData data) {
        return "hold_side_only".equals(trimToNull(data == null ? null : data.getAdviceDisplayMode()))
                ? "hold_side_only"
                : "both_sides";
    }

    /**
     * An unknown or missing own side never counts as a mismatch, so it cannot hide lanes.
     */
    public static boolean isTurnMismatch(CalcGameData data) {
        if (data == null) return false;
        String mySide = trimToNull(data.getMySide());
        if (!"b".equals(mySide) && !"w".equals(mySide)) return false;
        return !mySide.equals(resolveSideToMove(data));
    }

    /**
     * Mate takes precedence over depth: a positive mate uses one prefix, a negative mate the other
     * with its absolute value, and mate 0 falls through to depth. Mate -3 with 1400 ms and no
     * fixed moves gives "被杀3,时1". Returns null when no part applies.
     */
    public static String buildSearchMetaText(Integer evalMate, Integer evalDepth, Integer evalThinkMs, Integer fixedMoves) {
        StringBuilder meta = new StringBuilder();
        if (evalMate != null && evalMate != 0) {
            meta.append(evalMate > 0 ? "杀" : "被杀").append(Math.abs(evalMate));
        } else if (evalDepth != null) {
            meta.append("深").append(evalDepth);
        }
        if (fixedMoves != null && fixedMoves > 0) {
            if (meta.length() > 0) meta.append(",");
            meta.append(fixedMoves).append("着");
        }
        if (evalThinkMs != null) {
            if (meta.length() > 0) meta.append(",");
            // Rounds half up to whole seconds (2499 ms gives 2, 2500 ms gives 3) and never shows
            // less than 1, so 0 ms prints 1.
            int thinkSec = (evalThinkMs + 500) / 1000;
            meta.append("时").append(Math.max(1, thinkSec));
        }
        return meta.length() == 0 ? null : meta.toString();
    }

    /**
     * Walks record snapshots newest first and returns the first evalMate from a confirmed "stable"
     * entry whose side is unset or matches the caller's, or any such entry when the caller gives
     * no side; entries for the other side are skipped. Any exception yields null.
     */
    private static Integer resolveLatestMateForDisplay(CalcGameData data, String latestConfirmedEvalSide) {
        if (data == null) return null;
        try {
            List<Map<String, Object>> snapshots = data.getRecordSnapshots();
            if (snapshots == null || snapshots.isEmpty()) return null;
            for (int i = snapshots.size() - 1; i >= 0; i--) {
                Map<String, Object> item = snapshots.get(i);
                if (item == null || !Boolean.TRUE.equals(item.get("confirmed")) || !"stable".equals(asString(item.get("kind")))) {
                    continue;
                }
                Integer mate = asNullableInt(item.get("evalMate"));
                if (mate == null) continue;
                String evalAdviceSide = trimToNull(asString(item.get("evalAdviceSide")));
                if (evalAdviceSide == null || latestConfirmedEvalSide == null || latestConfirmedEvalSide.equals(evalAdviceSide)) {
                    return mate;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adds a " N着" suffix once to advice text, so text "X" with 12 moves becomes "X 12着". Calling
     * again on that result leaves it unchanged because the suffix is already contained.
     */
    public static String appendHistoryMovesToAdviceText(String bestMoveZh, Integer historyMoves) {
        String text = trimToNull(bestMoveZh);
        if (text == null) return null;
        if (historyMoves == null || historyMoves <= 0) return text;
        String suffix = historyMoves + "着";
        if (text.contains(suffix)) return text;
        return text + " " + suffix;
    }

    /**
     * Precedence is the route-plan count, then the verified history length, then the newest record
     * snapshot with a positive historyAwareMoves. Failures in either data lookup are swallowed so
     * the next source is tried.
     */
    public static Integer resolveHistoryAwareMovesForDisplay(CalcGameData data) {
        if (data == null) return null;
        Integer routePlanMoves = resolveHistoryAwareMovesFromRoutePlan(trimToNull(data.getAdviceRoutePlan()));
        if (routePlanMoves != null) return routePlanMoves;
        try {
            List<String> verified = data.getVerifiedHistoryMoves();
            if (verified != null && !verified.isEmpty()) {
                return verified.size();
            }
        } catch (Throwable ignored) {
        }
        try {
            List<Map<String, Object>> snapshots = data.getRecordSnapshots();
            if (snapshots != null && !snapshots.isEmpty()) {
                for (int i = snapshots.size() - 1; i >= 0; i--) {
                    Map<String, Object> item = snapshots.get(i);
                    if (item == null) continue;
                    Integer moves = asNullableInt(item.get("historyAwareMoves"));
                    if (moves != null && moves > 0) return moves;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The plan is a semicolon list of key=value pairs, so "histUsed=1;histMoves=24" gives 24. A
     * histUsed other than 1, or a histMoves that is missing, zero or negative, gives null.
     */
    public static Integer resolveHistoryAwareMovesFromRoutePlan(String adviceRoutePlan) {
        String routePlan = trimToNull(adviceRoutePlan);
        if (routePlan == null) return null;
        Integer histUsed = extractRoutePlanInt(routePlan, "histUsed");
        if (histUsed == null || histUsed != 1) return null;
        Integer histMoves = extractRoutePlanInt(routePlan, "histMoves");
        return histMoves == null || histMoves <= 0 ? null : histMoves;
    }

    /**
     * Like resolveHistoryAwareMovesForDisplay, but it checks the side snapshot's plan first and
     * never scans record snapshots.
     */
    static Integer resolveHistoryAwareMovesForSideDisplay(CalcGameData data, SideAdviceSnapshot sideSnapshot, String adviceRoutePlan) {
        Integer sideRoutePlanMoves = resolveHistoryAwareMovesFromRoutePlan(sideSnapshot == null ? null : trimToNull(sideSnapshot.getAdviceRoutePlan()));
        if (sideRoutePlanMoves != null) return sideRoutePlanMoves;
        Integer routePlanMoves = resolveHistoryAwareMovesFromRoutePlan(adviceRoutePlan);
        if (routePlanMoves != null) return routePlanMoves;
        if (data == null) return null;
        try {
            List<String> verified = data.getVerifiedHistoryMoves();
            if (verified != null && !verified.isEmpty()) {
                return verified.size();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The first segment that starts with exactly "key=" decides: an empty or non-numeric value
     * returns null rather than trying later segments. Whitespace before the "=", as in "histUsed
     * =1", does not match.
     */
    private static Integer extractRoutePlanInt(String routePlan, String key) {
        String text = trimToNull(routePlan);
        String wantedKey = trimToNull(key);
        if (text == null || wantedKey == null) return null;
        String[] parts = text.split(";");
        for (String part : parts) {
            if (part == null) continue;
            String item = part.trim();
            if (!item.startsWith(wantedKey + "=")) continue;
            String value = item.substring(wantedKey.length() + 1).trim();
            if (value.isEmpty()) return null;
            try {
                return Integer.parseInt(value);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Produces "label:body" or "label:body(meta)". With no body it shows the pending text and
     * drops the search metadata.
     */
    static String formatLaneDisplayLine(String side, String sourceBadge, String adviceTextOrFallback, String searchText) {
        String sourceLabel = buildLaneSourceLabel(side, sourceBadge);
        String body = trimToNull(adviceTextOrFallback);
        if (body == null) {
            return sourceLabel + ":" + PENDING_ADVICE_TEXT;
        }
        String searchMeta = trimToNull(searchText);
        if (searchMeta == null) {
            return sourceLabel + ":" + body;
        }
        return sourceLabel + ":" + body + "(" + searchMeta + ")";
    }

    /**
     * A missing side falls back to the red label, and a badge, when present, is put in parentheses
     * in front of the side label.
     */
    private static String buildLaneSourceLabel(String side, String sourceBadge) {
        String turnSide = trimToNull(side);
        if (turnSide == null) turnSide = "红";
        String badge = trimToNull(sourceBadge);
        if (badge == null) return turnSide;
        return "(" + badge + ")" + turnSide;
    }

    /**
     * A null snapshot yields a not-ready placeholder lane only when ensureLane is set, and no lane
     * otherwise.
     */
    private static AdviceLane buildLaneFromSnapshot(
            SideAdviceSnapshot snapshot,
            String side,
            String latestConfirmedEvalSide,
            boolean ensureLane,
            Integer historyAwareMoves
    ) {
        String labelShort = "b".equals(side) ? "黑" : "红";
        String labelLong = labelShort + "方";
        if (snapshot == null) {
            if (!ensureLane) return null;
            String summaryLine = formatLaneDisplayLine(labelShort, null, null, null);
            return new AdviceLane(side, labelShort, labelLong, null, null, null, null, null, null, summaryLine, summaryLine, null, false);
        }
        String bestMove = firstNonEmpty(snapshot.getBestMoves());
        String bestMoveZh = firstNonEmpty(snapshot.getBestMovesZh());
        // When no localized move exists, the raw move text is shown instead.
        bestMoveZh = bestMoveZh == null ? trimToNull(bestMove) : trimToNull(bestMoveZh);
        // Only the first field of the first after-move FEN is kept.
        String bestMoveAfterFen = normalizeFenLayout(firstNonEmpty(snapshot.getBestMoveAfterFens()));
        String sourceBadge = resolveSourceBadge(snapshot.getAdviceSourceBadge(), snapshot.getAdviceSourceKind(), snapshot.getAdviceSource());
        String sourceKind = resolveSourceKind(snapshot.getAdviceSourceKind(), snapshot.getAdviceSource());
        String stage = trimToNull(snapshot.getAdviceStage());
        // Fixed moves are passed as null, so the history count appears only as the suffix on the
        // move text and never in the metadata.
        String searchText = buildSearchMetaText(snapshot.getAdviceSearchMate(), snapshot.getAdviceSearchDepth(), snapshot.getAdviceSearchTimeMs(), null);
        String failureText = trimToNull(snapshot.getAdviceFailureText());
        String failureCode = mapFailureCode(snapshot.getAdviceFailureCode());
        // Free failure text wins over the mapped failure code.
        String fallback = failureText == null ? failureCode : failureText;
        boolean ready = snapshot.isAdviceReady() && trimToNull(bestMoveZh) != null;
        // The history suffix goes only on ready lanes. Not-ready lanes keep the bare move text in
        // bestMoveZh while their summary shows the failure fallback.
        String displayBestMoveText = ready ? appendHistoryMovesToAdviceText(bestMoveZh, historyAwareMoves) : bestMoveZh;
        String summaryLine = ready
                ? formatLaneDisplayLine(labelShort, sourceBadge, displayBestMoveText, searchText)
                : formatLaneDisplayLine(labelShort, sourceBadge, fallback, null);
        return new AdviceLane(
                side,
                labelShort,
                labelLong,
                sourceBadge,
                sourceKind,
                stage,
                bestMove,
                displayBestMoveText,
                bestMoveAfterFen,
                summaryLine,
                summaryLine,
                searchText,
                ready
        );
    }

    /**
     * Same shape as buildLaneFromSnapshot but reads the top-level fields, and its mate comes from
     * confirmed record snapshots rather than a search field.
     */
    private static AdviceLane buildCompatLane(
            CalcGameData data,
            String side,
            String latestConfirmedEvalSide,
            Integer historyAwareMoves
    ) {
        if (data == null) return null;
        String labelShort = "b".equals(side) ? "黑" : "红";
        String labelLong = labelShort + "方";
        String bestMove = firstNonEmpty(data.getBestMoves());
        String bestMoveZh = firstNonEmpty(data.getBestMovesZh());
        bestMoveZh = bestMoveZh == null ? trimToNull(bestMove) : trimToNull(bestMoveZh);
        String bestMoveAfterFen = normalizeFenLayout(firstNonEmpty(data.getBestMoveAfterFens()));
        String sourceBadge = resolveSourceBadge(data.getAdviceSourceBadge(), data.getAdviceSourceKind(), data.getAdviceSource());
        String sourceKind = resolveSourceKind(data.getAdviceSourceKind(), data.getAdviceSource());
        String stage = trimToNull(data.getAdviceStage());
        String searchText = buildSearchMetaText(
                resolveLatestMateForDisplay(data, latestConfirmedEvalSide),
                data.getAdviceSearchDepth(),
                data.getAdviceSearchTimeMs(),
                null
        );
        String failureText = trimToNull(data.getAdviceFailureText());
        String failureCode = mapFailureCode(data.getAdviceFailureCode());
        String fallback = failureText == null ? failureCode : failureText;
        boolean ready = data.isAdviceReady() && trimToNull(bestMoveZh) != null;
        // Returns no lane only when nothing could be shown: not ready, no failure text or code, no
        // confirmed eval side and no raw move.
        if (!ready && fallback == null && trimToNull(latestConfirmedEvalSide) == null && trimToNull(bestMove) == null) return null;
        String displayBestMoveText = ready ? appendHistoryMovesToAdviceText(bestMoveZh, historyAwareMoves) : bestMoveZh;
        String summaryLine = ready
                ? formatLaneDisplayLine(labelShort, sourceBadge, displayBestMoveText, searchText)
                : formatLaneDisplayLine(labelShort, sourceBadge, fallback, null);
        return new AdviceLane(
                side,
                labelShort,
                labelLong,
                sourceBadge,
                sourceKind,
                stage,
                bestMove,
                displayBestMoveText,
                bestMoveAfterFen,
                summaryLine,
                summaryLine,
                searchText,
                ready
        );
    }

    /**
     * Any side other than "b", including null, reads the red snapshot.
     */
    private static SideAdviceSnapshot resolveSideAdviceSnapshot(CalcGameData data, String side) {
        if (data == null) return null;
        return "b".equals(side) ? data.getBlackSideAdvice() : data.getRedSideAdvice();
    }

    /**
     * Known codes become readable text, and unknown codes are shown as they are.
     */
    private static String mapFailureCode(String failureCode) {
        String code = trimToNull(failureCode);
        if (code == null) return null;
        if ("stable_fen_missing".equals(code)) return "待确认";
        if ("engine_not_ready".equals(code)) return "引擎未就绪";
        if ("engine_empty".equals(code)) return "当前无可用建议";
        return code;
    }

    /**
     * Skips null and blank entries and returns the first trimmed value.
     */
    private static String firstNonEmpty(List<String> items) {
        if (items == null) return null;
        for (String item : items) {
            String trimmed = trimToNull(item);
            if (trimmed != null) return trimmed;
        }
        return null;
    }

    /**
     * Keeps the text before the first space, so "<board> w - - 0 1" gives "<board>".
     */
    private static String normalizeFenLayout(String fen) {
        String trimmed = trimToNull(fen);
        if (trimmed == null) return null;
        int space = trimmed.indexOf(' ');
        if (space > 0) trimmed = trimmed.substring(0, space).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3. Other values are parsed from their string
     * form, with null on failure.
     */
    private static Integer asNullableInt(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return Integer.valueOf(((Number) value).intValue());
        try {
            return Integer.valueOf(Integer.parseInt(String.valueOf(value)));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String resolveSourceKind(String rawSourceKind, String rawSource) {
        String sourceKind = trimToNull(rawSourceKind);
        if (sourceKind != null) return sourceKind;
        return mapLegacySourceKind(rawSource);
    }

    /**
     * An explicit badge is cut at its first '|', so "AI|cloud" gives "AI", while a leading '|'
     * keeps the whole string. Without a badge, one is derived from the resolved source kind, and
     * unknown kinds give none.
     */
    private static String resolveSourceBadge(String rawSourceBadge, String rawSourceKind, String rawSource) {
        String sourceBadge = trimToNull(rawSourceBadge);
        if (sourceBadge != null) {
            int split = sourceBadge.indexOf('|');
            return split > 0 ? sourceBadge.substring(0, split) : sourceBadge;
        }
        String sourceKind = resolveSourceKind(rawSourceKind, rawSource);
        if ("opening_cloud".equals(sourceKind) || "opening_local".equals(sourceKind)) return "开";
        if ("endgame_cloud".equals(sourceKind) || "endgame_local".equals(sourceKind)) return "残";
        return "engine".equals(sourceKind) ? "AI" : null;
    }

    /**
     * Translates older source values: "book" maps to an opening kind, the listed engine results
     * and loop-escape values map to "engine", and anything else maps to null.
     */
    private static String mapLegacySourceKind(String source) {
        String value = trimToNull(source);
        if (value == null) return null;
        if ("book".equals(value)) return "opening_cloud";
        if ("engine".equals(value)
                || "engine_empty".equals(value)
                || "engine_not_ready".equals(value)
                || "check_loop_escape_local".equals(value)
                || "check_loop_escape_retry".equals(value)
                || "chase_loop_escape_local".equals(value)) {
            return "engine";
        }
        return null;
    }
}

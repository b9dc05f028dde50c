package com.example.qnjisuanqi.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built with the no-argument constructor, every field starts as null, 0, false or an empty
 * collection until a setter or fromMap fills it.
 */
public class CalcGameData {

    /**
     * Typed as Object, so fromMap copies the stored value without coercion and toMap writes back
     * whatever type it holds; a Long stays a Long and a String stays a String.
     */
    private Object gameLocalId;
    private String flowStep;
    private String flowStepLabel;
    private String flowStatus;
    private String flowReasonCode;
    private String flowReasonText;
    private Long flowUpdatedAt;
    /**
     * Has a getter but no setter here, so it only changes through fromMap and is written out again
     * unchanged by toMap.
     */
    private Long presentationRevision;
    private String captureStep;
    private String captureStatus;
    private String captureReasonCode;
    /**
     * Primitive, so fromMap turns a missing or unparsable value into 0 rather than null: "5" gives
     * 5, "five" gives 0.
     */
    private int entryCount = 0;
    /**
     * No getter or setter exists for this field, so it only travels in through fromMap and out
     * through toMap.
     */
    private String boardObservationInputSignature;
    /**
     * Stored by reference; toMap writes it as a nested map via BoardGeometry.toMap, and fromMap
     * rebuilds it only when the stored value is a Map.
     */
    private BoardGeometry boardGeometry;
    private String boardGeometrySource;
    private Double boardGeometrySourceScore;
    /**
     * Primitive flags such as this one default to false, and fromMap sets them to true only when
     * the stored value is exactly Boolean.TRUE.
     */
    private boolean boardGeometryFastPath = false;
    private boolean boardGeometryUsedStrongCache = false;
    /**
     * A three-state Boolean: null stays distinct from false in both toMap and fromMap, and fromMap
     * also accepts text such as "true", "1", "false" or "0".
     */
    private Boolean boardGeometryQipanValidated;
    private String boardGeometryQipanValidationCode;
    private String boardRecoveryState;
    private String boardRecoveryReason;
    /**
     * Primitive counters such as this one and geometryRejectCount default to 0, and fromMap falls
     * back to 0 when the value is missing or cannot be parsed.
     */
    private int boardRecoveryForceRefreshStreak = 0;
    private int geometryRejectCount = 0;
    /**
     * Nullable Long; fromMap accepts either a Number or a digit string and leaves it null
     * otherwise.
     */
    private Long geometryRejectFirstAt;
    private String geometryRejectReason;

    /**
     * These text fields are stored as given; fromMap stringifies any non-null stored value, so a
     * number there comes back as its decimal text.
     */
    private String recognizedFen;
    private String stableFen;
    private String previousStableFen;
    private String mySide;
    private String sideToMove;

    private String adviceDisplayMode;
    private String advicePrimaryDisplaySide;
    /**
     * Kept as a private copy; the getter and setter below copy it, so callers never share this map
     * instance.
     */
    private Map<String, Object> adviceTurnState;
    /**
     * The two per-side snapshots are stored by reference and serialized through
     * SideAdviceSnapshot.toMap and fromMap.
     */
    private SideAdviceSnapshot redSideAdvice;
    private SideAdviceSnapshot blackSideAdvice;

    private String transitionDebugType;
    private Integer transitionAcceptedDiff;
    /**
     * List fields start as empty lists so callers can append without a null check, and the setters
     * and fromMap keep them non-null.
     */
    private List<String> transitionResolvedMoves = new ArrayList<String>();
    private List<String> verifiedHistoryMoves = new ArrayList<String>();
    private List<String> bestMoves = new ArrayList<String>();
    private List<String> bestMovesZh = new ArrayList<String>();
    private List<String> bestMoveAfterFens = new ArrayList<String>();
    private List<Map<String, Object>> fenHistory = new ArrayList<Map<String, Object>>();

    private Long gameStartAt;
    private Long gameEndAt;

    private String displayEvalText;
    private String displayTurnText;
    private String displayAdviceText;
    private String displayPendingText;
    private String displaySearchText;
    private String displayCompactEvalText;
    private String displayCompactAdviceText;
    private String displayCompactSearchText;
    private String displayCompactSourceText;
    private String displayCompactFailureText;
    private String fullMoveTrailStatus;
    private List<Map<String, Object>> fullMoveTrailSegments = new ArrayList<Map<String, Object>>();
    private boolean debugDisplayFinalRender = false;
    /**
     * Elements are Integer; fromMap drops any element that cannot be read as an int rather than
     * storing null.
     */
    private List<Integer> displayEvalTrendSeries = new ArrayList<Integer>();
    private String adviceSource;
    private String adviceStage;
    private String adviceStageReason;
    private String adviceSourceKind;
    private String adviceSourceBadge;
    private String adviceRoutePlan;
    private String adviceFallbackReason;
    /**
     * Defaults to false; fromMap leaves it false unless the stored value is Boolean.TRUE itself.
     */
    private boolean adviceReady = false;
    private String adviceFailureCode;
    private String adviceFailureText;
    /**
     * These search figures are nullable Integers, so an absent or unparsable value stays null
     * rather than 0.
     */
    private Integer adviceSearchDepth;
    private Integer adviceSearchTimeMs;
    private Integer adviceSearchNps;
    private String adviceSearchLimitBy;
    private String recordStage;
    private String recordIssueCode;
    private List<Map<String, Object>> recordTimeline = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> recordSnapshots = new ArrayList<Map<String, Object>>();

    /**
     * Unlike the other collections this starts as null, its setter stores null as given, and
     * fromMap leaves it null when the key holds no list.
     */
    private List<List<String>> stableGrid;
    /**
     * A HashMap, so key order is not kept through toMap; fromMap always builds a new HashMap from
     * whatever map was stored.
     */
    private Map<String, Integer> fenCounters = new HashMap<String, Integer>();
    /**
     * May hold null entries if a caller adds them; toMap skips those when it builds the output
     * list.
     */
    private List<MoveRecord> moves = new ArrayList<MoveRecord>();

    public Object getGameLocalId() {
        return gameLocalId;
    }

    public void setGameLocalId(Object gameLocalId) {
        this.gameLocalId = gameLocalId;
    }

    public String getFlowStep() {
        return flowStep;
    }

    public void setFlowStep(String flowStep) {
        this.flowStep = flowStep;
    }

    public String getFlowStepLabel() {
        return flowStepLabel;
    }

    public void setFlowStepLabel(String flowStepLabel) {
        this.flowStepLabel = flowStepLabel;
    }

    public String getFlowStatus() {
        return flowStatus;
    }

    public void setFlowStatus(String flowStatus) {
        this.flowStatus = flowStatus;
    }

    public String getFlowReasonCode() {
        return flowReasonCode;
    }

    public void setFlowReasonCode(String flowReasonCode) {
        this.flowReasonCode = flowReasonCode;
    }

    public String getFlowReasonText() {
        return flowReasonText;
    }

    public void setFlowReasonText(String flowReasonText) {
        this.flowReasonText = flowReasonText;
    }

    public Long getFlowUpdatedAt() {
        return flowUpdatedAt;
    }

    public Long getPresentationRevision() {
        return presentationRevision;
    }

    public void setFlowUpdatedAt(Long flowUpdatedAt) {
        this.flowUpdatedAt = flowUpdatedAt;
    }

    public String getCaptureStep() {
        return captureStep;
    }

    public void setCaptureStep(String captureStep) {
        this.captureStep = captureStep;
    }

    public String getCaptureStatus() {
        return captureStatus;
    }

    public void setCaptureStatus(String captureStatus) {
        this.captureStatus = captureStatus;
    }

    public String getCaptureReasonCode() {
        return captureReasonCode;
    }

    public void setCaptureReasonCode(String captureReasonCode) {
        this.captureReasonCode = captureReasonCode;
    }

    /**
     * Plain int, so callers get 0 rather than null before anything has set it.
     */
    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public BoardGeometry getBoardGeometry() {
        return boardGeometry;
    }

    public void setBoardGeometry(BoardGeometry boardGeometry) {
        this.boardGeometry = boardGeometry;
    }

    public String getBoardGeometrySource() {
        return boardGeometrySource;
    }

    public void setBoardGeometrySource(String boardGeometrySource) {
        this.boardGeometrySource = boardGeometrySource;
    }

    public Double getBoardGeometrySourceScore() {
        return boardGeometrySourceScore;
    }

    public void setBoardGeometrySourceScore(Double boardGeometrySourceScore) {
        this.boardGeometrySourceScore = boardGeometrySourceScore;
    }

    public boolean isBoardGeometryFastPath() {
        return boardGeometryFastPath;
    }

    public void setBoardGeometryFastPath(boolean boardGeometryFastPath) {
        this.boardGeometryFastPath = boardGeometryFastPath;
    }

    public boolean isBoardGeometryUsedStrongCache() {
        return boardGeometryUsedStrongCache;
    }

    public void setBoardGeometryUsedStrongCache(boolean boardGeometryUsedStrongCache) {
        this.boardGeometryUsedStrongCache = boardGeometryUsedStrongCache;
    }

    /**
     * May return null, meaning neither true nor false has been set or loaded.
     */
    public Boolean getBoardGeometryQipanValidated() {
        return boardGeometryQipanValidated;
    }

    public void setBoardGeometryQipanValidated(Boolean boardGeometryQipanValidated) {
        this.boardGeometryQipanValidated = boardGeometryQipanValidated;
    }

    public String getBoardGeometryQipanValidationCode() {
        return boardGeometryQipanValidationCode;
    }

    public void setBoardGeometryQipanValidationCode(String boardGeometryQipanValidationCode) {
        this.boardGeometryQipanValidationCode = boardGeometryQipanValidationCode;
    }

    public String getBoardRecoveryState() {
        return boardRecoveryState;
    }

    public void setBoardRecoveryState(String boardRecoveryState) {
        this.boardRecoveryState = boardRecoveryState;
    }

    public String getBoardRecoveryReason() {
        return boardRecoveryReason;
    }

    public void setBoardRecoveryReason(String boardRecoveryReason) {
        this.boardRecoveryReason = boardRecoveryReason;
    }

    public int getBoardRecoveryForceRefreshStreak() {
        return boardRecoveryForceRefreshStreak;
    }

    public void setBoardRecoveryForceRefreshStreak(int boardRecoveryForceRefreshStreak) {
        this.boardRecoveryForceRefreshStreak = boardRecoveryForceRefreshStreak;
    }

    public int getGeometryRejectCount() {
        return geometryRejectCount;
    }

    public void setGeometryRejectCount(int geometryRejectCount) {
        this.geometryRejectCount = geometryRejectCount;
    }

    public Long getGeometryRejectFirstAt() {
        return geometryRejectFirstAt;
    }

    public void setGeometryRejectFirstAt(Long geometryRejectFirstAt) {
        this.geometryRejectFirstAt = geometryRejectFirstAt;
    }

    public String getGeometryRejectReason() {
        return geometryRejectReason;
    }

    public void setGeometryRejectReason(String geometryRejectReason) {
        this.geometryRejectReason = geometryRejectReason;
    }

    public String getRecognizedFen() {
        return recognizedFen;
    }

    public void setRecognizedFen(String recognizedFen) {
        this.recognizedFen = recognizedFen;
    }

    public String getStableFen() {
        return stableFen;
    }

    public void setStableFen(String stableFen) {
        this.stableFen = stableFen;
    }

    public String getPreviousStableFen() {
        return previousStableFen;
    }

    public void setPreviousStableFen(String previousStableFen) {
        this.previousStableFen = previousStableFen;
    }

    public String getMySide() {
        return mySide;
    }

    public void setMySide(String mySide) {
        this.mySide = mySide;
    }

    public String getSideToMove() {
        return sideToMove;
    }

    public void setSideToMove(String sideToMove) {
        this.sideToMove = sideToMove;
    }

    public String getAdviceDisplayMode() {
        return adviceDisplayMode;
    }

    public void setAdviceDisplayMode(String adviceDisplayMode) {
        this.adviceDisplayMode = adviceDisplayMode;
    }

    public String getAdvicePrimaryDisplaySide() {
        return advicePrimaryDisplaySide;
    }

    public void setAdvicePrimaryDisplaySide(String advicePrimaryDisplaySide) {
        this.advicePrimaryDisplaySide = advicePrimaryDisplaySide;
    }

    /**
     * Returns a new LinkedHashMap each call, so edits to the result never reach this object; the
     * copy is shallow, so nested mutable values are still shared.
     */
    public Map<String, Object> getAdviceTurnState() {
        return adviceTurnState == null ? null : new LinkedHashMap<String, Object>(adviceTurnState);
    }

    /**
     * Copies the argument into a new LinkedHashMap, keeping its iteration order and protecting
     * this object from later top-level changes the caller makes to its own map; null clears the
     * field.
     */
    public void setAdviceTurnState(Map<String, Object> adviceTurnState) {
        this.adviceTurnState = adviceTurnState == null ? null : new LinkedHashMap<String, Object>(adviceTurnState);
    }

    public SideAdviceSnapshot getRedSideAdvice() {
        return redSideAdvice;
    }

    public void setRedSideAdvice(SideAdviceSnapshot redSideAdvice) {
        this.redSideAdvice = redSideAdvice;
    }

    public SideAdviceSnapshot getBlackSideAdvice() {
        return blackSideAdvice;
    }

    public void setBlackSideAdvice(SideAdviceSnapshot blackSideAdvice) {
        this.blackSideAdvice = blackSideAdvice;
    }

    public String getTransitionDebugType() {
        return transitionDebugType;
    }

    public void setTransitionDebugType(String transitionDebugType) {
        this.transitionDebugType = transitionDebugType;
    }

    public Integer getTransitionAcceptedDiff() {
        return transitionAcceptedDiff;
    }

    public void setTransitionAcceptedDiff(Integer transitionAcceptedDiff) {
        this.transitionAcceptedDiff = transitionAcceptedDiff;
    }

    /**
     * Returns the live list, not a copy, so adding to or removing from the result changes this
     * object and any map from toMap that still holds the same list.
     */
    public List<String> getTransitionResolvedMoves() {
        return transitionResolvedMoves;
    }

    /**
     * Null is replaced by a fresh empty list; a non-null list is stored by reference, so the
     * caller's later changes to it show here.
     */
    public void setTransitionResolvedMoves(List<String> transitionResolvedMoves) {
        this.transitionResolvedMoves = transitionResolvedMoves == null ? new ArrayList<String>() : transitionResolvedMoves;
    }

    public List<String> getVerifiedHistoryMoves() {
        return verifiedHistoryMoves;
    }

    public void setVerifiedHistoryMoves(List<String> verifiedHistoryMoves) {
        this.verifiedHistoryMoves = verifiedHistoryMoves == null ? new ArrayList<String>() : verifiedHistoryMoves;
    }

    public List<String> getBestMoves() {
        return bestMoves;
    }

    public void setBestMoves(List<String> bestMoves) {
        this.bestMoves = bestMoves == null ? new ArrayList<String>() : bestMoves;
    }

    public List<String> getBestMovesZh() {
        return bestMovesZh;
    }

    public void setBestMovesZh(List<String> bestMovesZh) {
        this.bestMovesZh = bestMovesZh == null ? new ArrayList<String>() : bestMovesZh;
    }

    public List<String> getBestMoveAfterFens() {
        return bestMoveAfterFens;
    }

    public void setBestMoveAfterFens(List<String> bestMoveAfterFens) {
        this.bestMoveAfterFens = bestMoveAfterFens == null ? new ArrayList<String>() : bestMoveAfterFens;
    }

    public List<Map<String, Object>> getFenHistory() {
        return fenHistory;
    }

    /**
     * Like the other list setters, null becomes an empty list and a given list is kept as the same
     * instance.
     */
    public void setFenHistory(List<Map<String, Object>> fenHistory) {
        this.fenHistory = fenHistory == null ? new ArrayList<Map<String, Object>>() : fenHistory;
    }

    public Long getGameStartAt() {
        return gameStartAt;
    }

    public void setGameStartAt(Long gameStartAt) {
        this.gameStartAt = gameStartAt;
    }

    public Long getGameEndAt() {
        return gameEndAt;
    }

    public void setGameEndAt(Long gameEndAt) {
        this.gameEndAt = gameEndAt;
    }

    public String getDisplayEvalText() {
        return displayEvalText;
    }

    public void setDisplayEvalText(String displayEvalText) {
        this.displayEvalText = displayEvalText;
    }

    public String getDisplayTurnText() {
        return displayTurnText;
    }

    public void setDisplayTurnText(String displayTurnText) {
        this.displayTurnText = displayTurnText;
    }

    public String getDisplayAdviceText() {
        return displayAdviceText;
    }

    public void setDisplayAdviceText(String displayAdviceText) {
        this.displayAdviceText = displayAdviceText;
    }

    public String getDisplayPendingText() {
        return displayPendingText;
    }

    public void setDisplayPendingText(String displayPendingText) {
        this.displayPendingText = displayPendingText;
    }

    public String getDisplaySearchText() {
        return displaySearchText;
    }

    public void setDisplaySearchText(String displaySearchText) {
        this.displaySearchText = displaySearchText;
    }

    public String getDisplayCompactEvalText() {
        return displayCompactEvalText;
    }

    public void setDisplayCompactEvalText(String displayCompactEvalText) {
        this.displayCompactEvalText = displayCompactEvalText;
    }

    public String getDisplayCompactAdviceText() {
        return displayCompactAdviceText;
    }

    public void setDisplayCompactAdviceText(String displayCompactAdviceText) {
        this.displayCompactAdviceText = displayCompactAdviceText;
    }

    public String getDisplayCompactSearchText() {
        return displayCompactSearchText;
    }

    public void setDisplayCompactSearchText(String displayCompactSearchText) {
        this.displayCompactSearchText = displayCompactSearchText;
    }

    public String getDisplayCompactSourceText() {
        return displayCompactSourceText;
    }

    public void setDisplayCompactSourceText(String displayCompactSourceText) {
        this.displayCompactSourceText = displayCompactSourceText;
    }

    public String getDisplayCompactFailureText() {
        return displayCompactFailureText;
    }

    public void setDisplayCompactFailureText(String displayCompactFailureText) {
        this.displayCompactFailureText = displayCompactFailureText;
    }

    public String getFullMoveTrailStatus() {
        return fullMoveTrailStatus;
    }

    public void setFullMoveTrailStatus(String fullMoveTrailStatus) {
        this.fullMoveTrailStatus = fullMoveTrailStatus;
    }

    public List<Map<String, Object>> getFullMoveTrailSegments() {
        return fullMoveTrailSegments;
    }

    public void setFullMoveTrailSegments(List<Map<String, Object>> fullMoveTrailSegments) {
        this.fullMoveTrailSegments = fullMoveTrailSegments == null ? new ArrayList<Map<String, Object>>() : fullMoveTrailSegments;
    }

    public boolean isDebugDisplayFinalRender() {
        return debugDisplayFinalRender;
    }

    public void setDebugDisplayFinalRender(boolean debugDisplayFinalRender) {
        this.debugDisplayFinalRender = debugDisplayFinalRender;
    }

    public List<Integer> getDisplayEvalTrendSeries() {
        return displayEvalTrendSeries;
    }

    public void setDisplayEvalTrendSeries(List<Integer> displayEvalTrendSeries) {
        this.displayEvalTrendSeries = displayEvalTrendSeries == null ? new ArrayList<Integer>() : displayEvalTrendSeries;
    }

    public String getAdviceSource() {
        return adviceSource;
    }

    public void setAdviceSource(String adviceSource) {
        this.adviceSource = adviceSource;
    }

    public String getAdviceStage() {
        return adviceStage;
    }

    public void setAdviceStage(String adviceStage) {
        this.adviceStage = adviceStage;
    }

    public String getAdviceStageReason() {
        return adviceStageReason;
    }

    public void setAdviceStageReason(String adviceStageReason) {
        this.adviceStageReason = adviceStageReason;
    }

    public String getAdviceSourceKind() {
        return adviceSourceKind;
    }

    public void setAdviceSourceKind(String adviceSourceKind) {
        this.adviceSourceKind = adviceSourceKind;
    }

    public String getAdviceSourceBadge() {
        return adviceSourceBadge;
    }

    public void setAdviceSourceBadge(String adviceSourceBadge) {
        this.adviceSourceBadge = adviceSourceBadge;
    }

    public String getAdviceRoutePlan() {
        return adviceRoutePlan;
    }

    public void setAdviceRoutePlan(String adviceRoutePlan) {
        this.adviceRoutePlan = adviceRoutePlan;
    }

    public String getAdviceFallbackReason() {
        return adviceFallbackReason;
    }

    public void setAdviceFallbackReason(String adviceFallbackReason) {
        this.adviceFallbackReason = adviceFallbackReason;
    }

    public boolean isAdviceReady() {
        return adviceReady;
    }

    public void setAdviceReady(boolean adviceReady) {
        this.adviceReady = adviceReady;
    }

    public String getAdviceFailureCode() {
        return adviceFailureCode;
    }

    public void setAdviceFailureCode(String adviceFailureCode) {
        this.adviceFailureCode = adviceFailureCode;
    }

    public String getAdviceFailureText() {
        return adviceFailureText;
    }

    public void setAdviceFailureText(String adviceFailureText) {
        this.adviceFailureText = adviceFailureText;
    }

    public Integer getAdviceSearchDepth() {
        return adviceSearchDepth;
    }

    public void setAdviceSearchDepth(Integer adviceSearchDepth) {
        this.adviceSearchDepth = adviceSearchDepth;
    }

    public Integer getAdviceSearchTimeMs() {
        return adviceSearchTimeMs;
    }

    public void setAdviceSearchTimeMs(Integer adviceSearchTimeMs) {
        this.adviceSearchTimeMs = adviceSearchTimeMs;
    }

    public Integer getAdviceSearchNps() {
        return adviceSearchNps;
    }

    public void setAdviceSearchNps(Integer adviceSearchNps) {
        this.adviceSearchNps = adviceSearchNps;
    }

    public String getAdviceSearchLimitBy() {
        return adviceSearchLimitBy;
    }

    public void setAdviceSearchLimitBy(String adviceSearchLimitBy) {
        this.adviceSearchLimitBy = adviceSearchLimitBy;
    }

    public String getRecordStage() {
        return recordStage;
    }

    public void setRecordStage(String recordStage) {
        this.recordStage = recordStage;
    }

    public String getRecordIssueCode() {
        return recordIssueCode;
    }

    public void setRecordIssueCode(String recordIssueCode) {
        this.recordIssueCode = recordIssueCode;
    }

    public List<Map<String, Object>> getRecordTimeline() {
        return recordTimeline;
    }

    public void setRecordTimeline(List<Map<String, Object>> recordTimeline) {
        this.recordTimeline = recordTimeline == null ? new ArrayList<Map<String, Object>>() : recordTimeline;
    }

    public List<Map<String, Object>> getRecordSnapshots() {
        return recordSnapshots;
    }

    public void setRecordSnapshots(List<Map<String, Object>> recordSnapshots) {
        this.recordSnapshots = recordSnapshots == null ? new ArrayList<Map<String, Object>>() : recordSnapshots;
    }

    /**
     * Returns the live grid or null; callers must check for null before iterating.
     */
    public List<List<String>> getStableGrid() {
        return stableGrid;
    }

    /**
     * Stores the argument unchanged, null included, which is why stableGrid is the one collection
     * field that can be null.
     */
    public void setStableGrid(List<List<String>> stableGrid) {
        this.stableGrid = stableGrid;
    }

    /**
     * Returns the live map, so incrementing a count through it updates this object directly.
     */
    public Map<String, Integer> getFenCounters() {
        return fenCounters;
    }

    /**
     * Null becomes an empty HashMap; any other map is kept as passed, so a map of a different type
     * keeps its own ordering.
     */
    public void setFenCounters(Map<String, Integer> fenCounters) {
        this.fenCounters = fenCounters == null ? new HashMap<String, Integer>() : fenCounters;
    }

    public List<MoveRecord> getMoves() {
        return moves;
    }

    /**
     * Null becomes an empty list; the given list is stored by reference and may contain nulls,
     * which toMap skips.
     */
    public void setMoves(List<MoveRecord> moves) {
        this.moves = moves == null ? new ArrayList<MoveRecord>() : moves;
    }

    /**
     * Writes each field into a LinkedHashMap in the order listed below, so serialized keys keep a
     * fixed order. Every key is always present, even when its value is null. Primitives are
     * autoboxed, nested objects become maps, and lists, fenCounters and stableGrid are placed by
     * reference, so changing a list inside the result also changes this object.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("gameLocalId", gameLocalId);
        out.put("flowStep", flowStep);
        out.put("flowStepLabel", flowStepLabel);
        out.put("flowStatus", flowStatus);
        out.put("flowReasonCode", flowReasonCode);
        out.put("flowReasonText", flowReasonText);
        out.put("flowUpdatedAt", flowUpdatedAt);
        out.put("presentationRevision", presentationRevision);
        out.put("captureStep", captureStep);
        out.put("captureStatus", captureStatus);
        out.put("captureReasonCode", captureReasonCode);
        out.put("entryCount", entryCount);
        out.put("boardObservationInputSignature", boardObservationInputSignature);
        // A null geometry still writes the key with a null value; fromMap treats that the same as
        // a missing key.
        out.put("boardGeometry", boardGeometry == null ? null : boardGeometry.toMap());
        out.put("boardGeometrySource", boardGeometrySource);
        out.put("boardGeometrySourceScore", boardGeometrySourceScore);
        out.put("boardGeometryFastPath", boardGeometryFastPath);
        out.put("boardGeometryUsedStrongCache", boardGeometryUsedStrongCache);
        out.put("boardGeometryQipanValidated", boardGeometryQipanValidated);
        out.put("boardGeometryQipanValidationCode", boardGeometryQipanValidationCode);
        out.put("boardRecoveryState", boardRecoveryState);
        out.put("boardRecoveryReason", boardRecoveryReason);
        out.put("boardRecoveryForceRefreshStreak", boardRecoveryForceRefreshStreak);
        out.put("geometryRejectCount", geometryRejectCount);
        out.put("geometryRejectFirstAt", geometryRejectFirstAt);
        out.put("geometryRejectReason", geometryRejectReason);
        out.put("recognizedFen", recognizedFen);
        out.put("stableFen", stableFen);
        out.put("previousStableFen", previousStableFen);
        out.put("mySide", mySide);
        out.put("sideToMove", sideToMove);
        out.put("adviceDisplayMode", adviceDisplayMode);
        out.put("advicePrimaryDisplaySide", advicePrimaryDisplaySide);
        // Goes through the getter, so the output holds a copy of the turn-state map rather than
        // the field itself.
        out.put("adviceTurnState", getAdviceTurnState());
        out.put("redSideAdvice", redSideAdvice == null ? null : redSideAdvice.toMap());
        out.put("blackSideAdvice", blackSideAdvice == null ? null : blackSideAdvice.toMap());
        out.put("transitionDebugType", transitionDebugType);
        out.put("transitionAcceptedDiff", transitionAcceptedDiff);
        // Placed by reference rather than copied, as are the other lists that follow.
        out.put("transitionResolvedMoves", transitionResolvedMoves);
        out.put("verifiedHistoryMoves", verifiedHistoryMoves);
        out.put("bestMoves", bestMoves);
        out.put("bestMovesZh", bestMovesZh);
        out.put("bestMoveAfterFens", bestMoveAfterFens);
        out.put("fenHistory", fenHistory);
        out.put("gameStartAt", gameStartAt);
        out.put("gameEndAt", gameEndAt);
        out.put("displayEvalText", displayEvalText);
        out.put("displayTurnText", displayTurnText);
        out.put("displayAdviceText", displayAdviceText);
        out.put("displayPendingText", displayPendingText);
        out.put("displaySearchText", displaySearchText);
        out.put("displayCompactEvalText", displayCompactEvalText);
        out.put("displayCompactAdviceText", displayCompactAdviceText);
        out.put("displayCompactSearchText", displayCompactSearchText);
        out.put("displayCompactSourceText", displayCompactSourceText);
        out.put("displayCompactFailureText", displayCompactFailureText);
        out.put("fullMoveTrailStatus", fullMoveTrailStatus);
        out.put("fullMoveTrailSegments", fullMoveTrailSegments);
        out.put("debugDisplayFinalRender", debugDisplayFinalRender);
        out.put("displayEvalTrendSeries", displayEvalTrendSeries);
        out.put("adviceSource", adviceSource);
        out.put("adviceStage", adviceStage);
        out.put("adviceStageReason", adviceStageReason);
        out.put("adviceSourceKind", adviceSourceKind);
        out.put("adviceSourceBadge", adviceSourceBadge);
        out.put("adviceRoutePlan", adviceRoutePlan);
        out.put("adviceFallbackReason", adviceFallbackReason);
        out.put("adviceReady", adviceReady);
        out.put("adviceFailureCode", adviceFailureCode);
        out.put("adviceFailureText", adviceFailureText);
        out.put("adviceSearchDepth", adviceSearchDepth);
        out.put("adviceSearchTimeMs", adviceSearchTimeMs);
        out.put("adviceSearchNps", adviceSearchNps);
        out.put("adviceSearchLimitBy", adviceSearchLimitBy);
        out.put("recordStage", recordStage);
        out.put("recordIssueCode", recordIssueCode);
        out.put("recordTimeline", recordTimeline);
        out.put("recordSnapshots", recordSnapshots);
        out.put("stableGrid", stableGrid);
        out.put("fenCounters", fenCounters);
        // The moves list is the one collection rebuilt on output: a new list of per-move maps made
        // with MoveRecord.toMap.
        List<Map<String, Object>> moveMaps = new ArrayList<Map<String, Object>>();
        // Guarding null means the "moves" key always holds a list, empty when there are no moves.
        if (moves != null) {
            for (MoveRecord move : moves) {
                // Null entries are skipped, so three moves with a null in the middle give two maps
                // and output positions no longer match indices in moves.
                if (move == null) {
                    continue;
                }
                moveMaps.add(move.toMap());
            }
        }
        out.put("moves", moveMaps);
        return out;
    }

    /**
     * Starts from a default instance, so any key that is absent or of the wrong type leaves that
     * field at its default, and a null map returns the default object as is. Fields are assigned
     * directly rather than through setters, except adviceTurnState, which goes through its copying
     * setter.
     */
    public static CalcGameData fromMap(Map<String, Object> map) {
        CalcGameData data = new CalcGameData();
        if (map == null) {
            return data;
        }
        // Copied raw with no coercion, matching the Object type of the field.
        data.gameLocalId = map.get("gameLocalId");
        data.flowStep = asString(map.get("flowStep"));
        data.flowStepLabel = asString(map.get("flowStepLabel"));
        data.flowStatus = asString(map.get("flowStatus"));
        data.flowReasonCode = asString(map.get("flowReasonCode"));
        data.flowReasonText = asString(map.get("flowReasonText"));
        // asLong accepts a Number or a digit string; anything else, such as "12:00", leaves the
        // field null.
        data.flowUpdatedAt = asLong(map.get("flowUpdatedAt"));
        data.presentationRevision = asLong(map.get("presentationRevision"));
        data.captureStep = asString(map.get("captureStep"));
        data.captureStatus = asString(map.get("captureStatus"));
        data.captureReasonCode = asString(map.get("captureReasonCode"));
        // A default of 0 keeps the primitive field valid when the key is missing or holds text
        // that parseInt rejects.
        data.entryCount = asInt(map.get("entryCount"), 0);
        data.boardObservationInputSignature = asString(map.get("boardObservationInputSignature"));
        Object boardGeometryObj = map.get("boardGeometry");
        // Only a Map is converted; any other stored value, such as a string, is ignored and the
        // geometry stays null.
        if (boardGeometryObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> geometryMap = (Map<String, Object>) boardGeometryObj;
            data.boardGeometry = BoardGeometry.fromMap(geometryMap);
        }
        data.boardGeometrySource = asString(map.get("boardGeometrySource"));
        // Numbers and numeric text are accepted, so both 0.8 and "0.8" give 0.8.
        data.boardGeometrySourceScore = asNullableDouble(map.get("boardGeometrySourceScore"));
        // Only a real Boolean true sets this flag; the string "true" or the number 1 leaves it
        // false, unlike the Qipan-validated field on the next lines, which accepts both.
        data.boardGeometryFastPath = Boolean.TRUE.equals(map.get("boardGeometryFastPath"));
        data.boardGeometryUsedStrongCache = Boolean.TRUE.equals(map.get("boardGeometryUsedStrongCache"));
        // Read through asNullableBoolean so text such as "TRUE" or "0" maps to true or false while
        // unreadable values stay null.
        data.boardGeometryQipanValidated = asNullableBoolean(map.get("boardGeometryQipanValidated"));
        data.boardGeometryQipanValidationCode = asString(map.get("boardGeometryQipanValidationCode"));
        data.boardRecoveryState = asString(map.get("boardRecoveryState"));
        data.boardRecoveryReason = asString(map.get("boardRecoveryReason"));
        // Both counters fall back to 0, so a corrupted value resets the count rather than failing
        // the load.
        data.boardRecoveryForceRefreshStreak = asInt(map.get("boardRecoveryForceRefreshStreak"), 0);
        data.geometryRejectCount = asInt(map.get("geometryRejectCount"), 0);
        data.geometryRejectFirstAt = asLong(map.get("geometryRejectFirstAt"));
        data.geometryRejectReason = asString(map.get("geometryRejectReason"));
        data.recognizedFen = asString(map.get("recognizedFen"));
        data.stableFen = asString(map.get("stableFen"));
        data.previousStableFen = asString(map.get("previousStableFen"));
        data.mySide = asString(map.get("mySide"));
        data.sideToMove = asString(map.get("sideToMove"));
        data.adviceDisplayMode = asString(map.get("adviceDisplayMode"));
        data.advicePrimaryDisplaySide = asString(map.get("advicePrimaryDisplaySide"));
        Object adviceTurnStateObj = map.get("adviceTurnState");
        // The setter copies the map, so later edits to the input map do not reach this object.
        if (adviceTurnStateObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> adviceTurnState = (Map<String, Object>) adviceTurnStateObj;
            data.setAdviceTurnState(adviceTurnState);
        }
        Object redSideAdviceObj = map.get("redSideAdvice");
        // Each side snapshot is rebuilt only when a Map is stored; otherwise that side stays null.
        if (redSideAdviceObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> redMap = (Map<String, Object>) redSideAdviceObj;
            data.redSideAdvice = SideAdviceSnapshot.fromMap(redMap);
        }
        Object blackSideAdviceObj = map.get("blackSideAdvice");
        if (blackSideAdviceObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> blackMap = (Map<String, Object>) blackSideAdviceObj;
            data.blackSideAdvice = SideAdviceSnapshot.fromMap(blackMap);
        }
        data.transitionDebugType = asString(map.get("transitionDebugType"));
        // Kept nullable so an absent diff stays distinct from a diff of 0.
        data.transitionAcceptedDiff = asNullableInt(map.get("transitionAcceptedDiff"));
        // castStringList always returns a new list, empty when the key is missing or not a list,
        // so these fields stay non-null.
        data.transitionResolvedMoves = castStringList(map.get("transitionResolvedMoves"));
        data.verifiedHistoryMoves = castStringList(map.get("verifiedHistoryMoves"));
        data.bestMoves = castStringList(map.get("bestMoves"));
        data.bestMovesZh = castStringList(map.get("bestMovesZh"));
        data.bestMoveAfterFens = castStringList(map.get("bestMoveAfterFens"));
        // castMapList copies each element map, so the loaded history does not share top-level maps
        // with the input.
        data.fenHistory = castMapList(map.get("fenHistory"));
        data.gameStartAt = asLong(map.get("gameStartAt"));
        data.gameEndAt = asLong(map.get("gameEndAt"));
        data.displayEvalText = asString(map.get("displayEvalText"));
        data.displayTurnText = asString(map.get("displayTurnText"));
        data.displayAdviceText = asString(map.get("displayAdviceText"));
        data.displayPendingText = asString(map.get("displayPendingText"));
        data.displaySearchText = asString(map.get("displaySearchText"));
        data.displayCompactEvalText = asString(map.get("displayCompactEvalText"));
        data.displayCompactAdviceText = asString(map.get("displayCompactAdviceText"));
        data.displayCompactSearchText = asString(map.get("displayCompactSearchText"));
        data.displayCompactSourceText = asString(map.get("displayCompactSourceText"));
        data.displayCompactFailureText = asString(map.get("displayCompactFailureText"));
        data.fullMoveTrailStatus = asString(map.get("fullMoveTrailStatus"));
        data.fullMoveTrailSegments = castMapList(map.get("fullMoveTrailSegments"));
        // Same strict Boolean.TRUE rule as the other primitive flags.
        data.debugDisplayFinalRender = Boolean.TRUE.equals(map.get("debugDisplayFinalRender"));
        // Elements that cannot be read as ints are dropped, so the series may come back shorter
        // than it was stored.
        data.displayEvalTrendSeries = castIntegerList(map.get("displayEvalTrendSeries"));
        data.adviceSource = asString(map.get("adviceSource"));
        data.adviceStage = asString(map.get("adviceStage"));
        data.adviceStageReason = asString(map.get("adviceStageReason"));
        data.adviceSourceKind = asString(map.get("adviceSourceKind"));
        data.adviceSourceBadge = asString(map.get("adviceSourceBadge"));
        data.adviceRoutePlan = asString(map.get("adviceRoutePlan"));
        data.adviceFallbackReason = asString(map.get("adviceFallbackReason"));
        data.adviceReady = Boolean.TRUE.equals(map.get("adviceReady"));
        data.adviceFailureCode = asString(map.get("adviceFailureCode"));
        data.adviceFailureText = asString(map.get("adviceFailureText"));
        // These three stay null when absent or unparsable, rather than taking a 0 that would look
        // like a real measurement.
        data.adviceSearchDepth = asNullableInt(map.get("adviceSearchDepth"));
        data.adviceSearchTimeMs = asNullableInt(map.get("adviceSearchTimeMs"));
        data.adviceSearchNps = asNullableInt(map.get("adviceSearchNps"));
        data.adviceSearchLimitBy = asString(map.get("adviceSearchLimitBy"));
        data.recordStage = asString(map.get("recordStage"));
        data.recordIssueCode = asString(map.get("recordIssueCode"));
        data.recordTimeline = castMapList(map.get("recordTimeline"));
        data.recordSnapshots = castMapList(map.get("recordSnapshots"));
        // May be null, the one loaded collection that can be, because castGrid returns null for a
        // non-list value.
        data.stableGrid = castGrid(map.get("stableGrid"));
        // Always non-null; a missing key gives an empty HashMap.
        data.fenCounters = castFenCounters(map.get("fenCounters"));
        // Elements that are not maps are skipped before MoveRecord.fromMap is called.
        data.moves = castMoveList(map.get("moves"));
        return data;
    }

    /**
     * Uses String.valueOf, so 42 becomes "42" and true becomes "true", while null stays null
     * rather than the text "null".
     */
    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers go through intValue, which truncates and wraps: 3.9 gives 3, and the long 4294967297
     * gives 1. Other values are parsed as text with no trimming, so "12" gives 12 while " 12" or
     * "12.0" gives the fallback.
     */
    private static int asInt(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Catching Exception covers the NumberFormatException from parseInt, so bad text yields
        // the fallback instead of aborting the whole load.
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same conversion rules as asInt, but every failure gives null, so callers can tell "absent"
     * from 0.
     */
    private static Integer asNullableInt(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * parseDouble trims surrounding whitespace and accepts forms such as "NaN" and "1e3", so " 1.5
     * " gives 1.5 while "abc" gives null.
     */
    private static Double asNullableDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A Boolean is returned as is; any other value is turned into text, trimmed and lower-cased,
     * then matched. "TRUE" and " 1 " give true, "0" gives false, and "yes" gives null. The Integer
     * 1 becomes "1" and so gives true, but the Double 1.0 becomes "1.0" and gives null.
     */
    private static Boolean asNullableBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim().toLowerCase();
        if ("true".equals(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equals(text) || "0".equals(text)) {
            return false;
        }
        return null;
    }

    /**
     * Numbers go through longValue, so 1.9 gives 1; text must be a plain integer for parseLong, so
     * "1700" gives 1700 while "1.5e3" gives null.
     */
    private static Long asLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns a new list even for a non-list input. Null items are dropped and others stringified,
     * so ["a", null, 5] becomes ["a", "5"] and later items move up one index.
     */
    private static List<String> castStringList(Object value) {
        List<String> out = new ArrayList<String>();
        if (!(value instanceof List)) {
            return out;
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) value;
        for (Object item : list) {
            if (item != null) {
                out.add(String.valueOf(item));
            }
        }
        return out;
    }

    /**
     * Each item goes through asNullableInt and failures are dropped: [10, "x", "7", 2.6] becomes
     * [10, 7, 2].
     */
    private static List<Integer> castIntegerList(Object value) {
        List<Integer> out = new ArrayList<Integer>();
        if (!(value instanceof List)) {
            return out;
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) value;
        for (Object item : list) {
            Integer numberValue = asNullableInt(item);
            if (numberValue != null) {
                out.add(numberValue);
            }
        }
        return out;
    }

    /**
     * Items that are not maps are skipped, and each kept map is copied into a new LinkedHashMap.
     * The copy is shallow and key types are not checked, so non-String keys pass through the
     * unchecked cast.
     */
    private static List<Map<String, Object>> castMapList(Object value) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if (!(value instanceof List)) {
            return out;
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) value;
        for (Object item : list) {
            if (item instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) item;
                out.add(new LinkedHashMap<String, Object>(map));
            }
        }
        return out;
    }

    /**
     * Returns null rather than an empty list when the value is not a list. Rows that are not lists
     * are skipped, but null cells are kept, so a kept row keeps its width: [["r", null], "x", [1]]
     * becomes [["r", null], ["1"]].
     */
    private static List<List<String>> castGrid(Object value) {
        if (!(value instanceof List)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Object> rows = (List<Object>) value;
        List<List<String>> out = new ArrayList<List<String>>();
        for (Object rowObj : rows) {
            if (!(rowObj instanceof List)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Object> row = (List<Object>) rowObj;
            List<String> outRow = new ArrayList<String>();
            for (Object cell : row) {
                outRow.add(cell == null ? null : String.valueOf(cell));
            }
            out.add(outRow);
        }
        return out;
    }

    /**
     * Keys are stringified and counts read with asInt defaulting to 0, so {"a": "3", 7: "bad"}
     * becomes {"a": 3, "7": 0}. Source keys that stringify to the same text, such as 1 and "1",
     * collapse into one entry, and whichever the source iterates last wins.
     */
    private static Map<String, Integer> castFenCounters(Object value) {
        Map<String, Integer> out = new HashMap<String, Integer>();
        if (!(value instanceof Map)) {
            return out;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            out.put(String.valueOf(entry.getKey()), asInt(entry.getValue(), 0));
        }
        return out;
    }

    /**
     * Items that are not maps are skipped; each map is handed to MoveRecord.fromMap, and the
     * result is added as returned, in the source order.
     */
    private static List<MoveRecord> castMoveList(Object value) {
        List<MoveRecord> out = new ArrayList<MoveRecord>();
        if (!(value instanceof List)) {
            return out;
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) value;
        for (Object item : list) {
            if (!(item instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) item;
            out.add(MoveRecord.fromMap(map));
        }
        return out;
    }
}

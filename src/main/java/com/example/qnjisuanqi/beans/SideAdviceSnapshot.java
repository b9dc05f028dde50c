package com.example.qnjisuanqi.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SideAdviceSnapshot {
    private String side;
    private List<String> bestMoves = new ArrayList<>();
    private List<String> bestMovesZh = new ArrayList<>();
    private List<String> bestMoveAfterFens = new ArrayList<>();
    private String adviceSource;
    private String adviceStage;

    private String adviceSourceKind;
    private String adviceSourceBadge;
    private String adviceRoutePlan;
    private boolean adviceReady = false;
    private String adviceFailureCode;
    private String adviceFailureText;
    private Integer adviceSearchMate;
    private Integer adviceSearchDepth;
    private Integer adviceSearchTimeMs;
    private String adviceSearchLimitBy;

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public List<String> getBestMoves() {
        return bestMoves;
    }

    public void setBestMoves(List<String> v) {
        bestMoves = v == null ? new ArrayList<>() : v;
    }

    public List<String> getBestMovesZh() {
        return bestMovesZh;
    }

    public void setBestMovesZh(List<String> v) {
        bestMovesZh = v == null ? new ArrayList<>() : v;
    }

    public List<String> getBestMoveAfterFens() {
        return bestMoveAfterFens;
    }

    public void setBestMoveAfterFens(List<String> v) {
        bestMoveAfterFens = v == null ? new ArrayList<>() : v;
    }

    public String getAdviceSource() {
        return adviceSource;
    }

    public void setAdviceSource(String v) {
        adviceSource = v;
    }

    public String getAdviceStage() {
        return adviceStage;
    }

    public void setAdviceStage(String v) {
        adviceStage = v;
    }

    public String getAdviceSourceKind() {
        return adviceSourceKind;
    }

    public void setAdviceSourceKind(String v) {
        adviceSourceKind = v;
    }

    public String getAdviceSourceBadge() {
        return adviceSourceBadge;
    }

    public void setAdviceSourceBadge(String v) {
        adviceSourceBadge = v;
    }

    public String getAdviceRoutePlan() {
        return adviceRoutePlan;
    }

    public void setAdviceRoutePlan(String v) {
        adviceRoutePlan = v;
    }

    public boolean isAdviceReady() {
        return adviceReady;
    }

    public void setAdviceReady(boolean v) {
        adviceReady = v;
    }

    public String getAdviceFailureCode() {
        return adviceFailureCode;
    }

    public void setAdviceFailureCode(String v) {
        adviceFailureCode = v;
    }

    public String getAdviceFailureText() {
        return adviceFailureText;
    }

    public void setAdviceFailureText(String v) {
        adviceFailureText = v;
    }

    public Integer getAdviceSearchMate() {
        return adviceSearchMate;
    }

    public void setAdviceSearchMate(Integer v) {
        adviceSearchMate = v;
    }

    public Integer getAdviceSearchDepth() {
        return adviceSearchDepth;
    }

    public void setAdviceSearchDepth(Integer v) {
        adviceSearchDepth = v;
    }

    public Integer getAdviceSearchTimeMs() {
        return adviceSearchTimeMs;
    }

    public void setAdviceSearchTimeMs(Integer v) {
        adviceSearchTimeMs = v;
    }

    public String getAdviceSearchLimitBy() {
        return adviceSearchLimitBy;
    }

    public void setAdviceSearchLimitBy(String v) {
        adviceSearchLimitBy = v;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("side", side);
        m.put("bestMoves", bestMoves);
        m.put("bestMovesZh", bestMovesZh);
        m.put("bestMoveAfterFens", bestMoveAfterFens);
        m.put("adviceSource", adviceSource);
        m.put("adviceStage", adviceStage);
        m.put("adviceSourceKind", adviceSourceKind);
        m.put("adviceSourceBadge", adviceSourceBadge);
        m.put("adviceRoutePlan", adviceRoutePlan);
        m.put("adviceReady", adviceReady);
        m.put("adviceFailureCode", adviceFailureCode);
        m.put("adviceFailureText", adviceFailureText);
        m.put("adviceSearchMate", adviceSearchMate);
        m.put("adviceSearchDepth", adviceSearchDepth);
        m.put("adviceSearchTimeMs", adviceSearchTimeMs);
        m.put("adviceSearchLimitBy", adviceSearchLimitBy);
        return m;
    }

    public static SideAdviceSnapshot fromMap(Map<String, Object> m) {
        SideAdviceSnapshot a = new SideAdviceSnapshot();
        if (m == null) return a;
        a.side = asString(m.get("side"));
        a.bestMoves = castStringList(m.get("bestMoves"));
        a.bestMovesZh = castStringList(m.get("bestMovesZh"));
        a.bestMoveAfterFens = castStringList(m.get("bestMoveAfterFens"));
        a.adviceSource = asString(m.get("adviceSource"));
        a.adviceStage = asString(m.get("adviceStage"));
        a.adviceSourceKind = asString(m.get("adviceSourceKind"));
        a.adviceSourceBadge = asString(m.get("adviceSourceBadge"));
        a.adviceRoutePlan = asString(m.get("adviceRoutePlan"));
        a.adviceReady = Boolean.TRUE.equals(m.get("adviceReady"));
        a.adviceFailureCode = asString(m.get("adviceFailureCode"));
        a.adviceFailureText = asString(m.get("adviceFailureText"));
        a.adviceSearchMate = asNullableInt(m.get("adviceSearchMate"));
        a.adviceSearchDepth = asNullableInt(m.get("adviceSearchDepth"));
        a.adviceSearchTimeMs = asNullableInt(m.get("adviceSearchTimeMs"));
        a.adviceSearchLimitBy = asString(m.get("adviceSearchLimitBy"));
        return a;
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static Integer asNullableInt(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<String> castStringList(Object value) {
        List<String> out = new ArrayList<>();
        if (!(value instanceof List)) return out;
        for (Object item : (List<?>) value) {
            if (item != null) out.add(String.valueOf(item));
        }
        return out;
    }
}

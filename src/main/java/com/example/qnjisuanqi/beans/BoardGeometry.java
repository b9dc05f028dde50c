package com.example.qnjisuanqi.beans;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 棋盘（Board Geometry）标定结果。
 * <p>
 * 该对象只负责承载“棋盘几何标定”所需的数据结构与序列化字段。
 * <p>
 * - `rows/cols` 与 `origin/u/v/du/dv` 描述棋盘网格
 * - `inputWidth/inputHeight` 为输入帧的尺寸
 */
public class BoardGeometry {
    // 坐标架构
    private CoordinateSpace coordinateSpace;
    // Input frame dimensions
    private double inputWidth = 0.0;
    private double inputHeight = 0.0;
    private int rows = 10;
    private int cols = 9;
    private List<Double> origin = vecDefaults(0.0, 0.0);
    private List<Double> u = vecDefaults(1.0, 0.0);
    private List<Double> v = vecDefaults(0.0, 1.0);
    private double du = 1.0;
    private double dv = 1.0;
    private List<Double> p00 = vecDefaults(0.0, 0.0);
    private List<Double> p90 = vecDefaults(9.0, 0.0);
    private List<Double> p09 = vecDefaults(0.0, 10.0);
    private List<Double> p99 = vecDefaults(9.0, 10.0);
    // Meta
    private String orientation = "unknown";
    private double score = 0.0;
    private int updatedFrame = 0;

    public BoardGeometry() {
    }

    public Map<String, Object> getCoordinateSpace() {
        return coordinateSpace == null ? null : coordinateSpace.toMap();
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int v) {
        this.rows = v;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int v) {
        this.cols = v;
    }

    public List<Double> getOrigin() {
        return origin;
    }

    public void setOrigin(List<Double> v) {
        this.origin = safeVec(v, 2);
    }

    public List<Double> getU() {
        return u;
    }

    public void setU(List<Double> v) {
        this.u = safeVec(v, 2);
    }

    public List<Double> getV() {
        return v;
    }

    public void setV(List<Double> v) {
        this.v = safeVec(v, 2);
    }

    public double getDu() {
        return du;
    }

    public void setDu(double v) {
        this.du = v;
    }

    public double getDv() {
        return dv;
    }

    public void setDv(double v) {
        this.dv = v;
    }

    public List<Double> getP00() {
        return p00;
    }

    public void setP00(List<Double> v) {
        this.p00 = safeVec(v, 2);
    }

    public List<Double> getP90() {
        return p90;
    }

    public void setP90(List<Double> v) {
        this.p90 = safeVec(v, 2);
    }

    public List<Double> getP09() {
        return p09;
    }

    public void setP09(List<Double> v) {
        this.p09 = safeVec(v, 2);
    }

    public List<Double> getP99() {
        return p99;
    }

    public void setP99(List<Double> v) {
        this.p99 = safeVec(v, 2);
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String v) {
        this.orientation = v;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double v) {
        this.score = v;
    }

    public int getUpdatedFrame() {
        return updatedFrame;
    }

    public void setUpdatedFrame(int v) {
        this.updatedFrame = v;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (coordinateSpace != null) m.put("coordinateSpace", coordinateSpace.toMap());
        m.put("inputWidth", inputWidth);
        m.put("inputHeight", inputHeight);
        m.put("rows", rows);
        m.put("cols", cols);
        m.put("origin", origin);
        m.put("u", u);
        m.put("v", v);
        m.put("du", du);
        m.put("dv", dv);
        m.put("p00", p00);
        m.put("p90", p90);
        m.put("p09", p09);
        m.put("p99", p99);
        m.put("orientation", orientation);
        m.put("score", score);
        m.put("updatedFrame", updatedFrame);
        return m;
    }

    public static BoardGeometry fromMap(Map<String, Object> m) {
        BoardGeometry bg = new BoardGeometry();
        if (m == null) return bg;
        Object csObj = m.get("coordinateSpace");
        if (csObj instanceof Map) bg.coordinateSpace = CoordinateSpace.fromMap((Map) csObj);
        bg.inputWidth = asDouble(m.get("inputWidth"), 0.0);
        bg.inputHeight = asDouble(m.get("inputHeight"), 0.0);
        bg.rows = asInt(m.get("rows"), 10);
        bg.cols = asInt(m.get("cols"), 9);
        bg.origin = castDoubleList(m.get("origin"), 2, 0.0, 0.0);
        bg.u = castDoubleList(m.get("u"), 2, 1.0, 0.0);
        bg.v = castDoubleList(m.get("v"), 2, 0.0, 1.0);
        bg.du = asDouble(m.get("du"), 1.0);
        bg.dv = asDouble(m.get("dv"), 1.0);
        bg.p00 = castDoubleList(m.get("p00"), 2, 0.0, 0.0);
        bg.p90 = castDoubleList(m.get("p90"), 2, 9.0, 0.0);
        bg.p09 = castDoubleList(m.get("p09"), 2, 0.0, 10.0);
        bg.p99 = castDoubleList(m.get("p99"), 2, 9.0, 10.0);
        bg.orientation = m.get("orientation") == null ? "unknown" : String.valueOf(m.get("orientation"));
        bg.score = asDouble(m.get("score"), 0.0);
        bg.updatedFrame = asInt(m.get("updatedFrame"), 0);
        return bg;
    }

    private static List<Double> safeVec(List<Double> v, int expected) {
        if (v == null) v = new ArrayList<>();
        if (v.size() == expected) return v;
        List<Double> out = new ArrayList<>(expected);
        for (int i = 0; i < expected; i++) {
            double val = i < v.size() ? v.get(i) : 0.0;
            out.add(val);
        }
        return out;
    }

    private static List<Double> vecDefaults(double x, double y) {
        List<Double> r = new ArrayList<>(2);
        r.add(x);
        r.add(y);
        return r;
    }

    private static int asInt(Object o, int fallback) {
        if (o == null) return fallback;
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return Integer.parseInt(String.valueOf(o));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double asDouble(Object o, double fallback) {
        if (o == null) return fallback;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static List<Double> castDoubleList(Object o, int expected, double d0, double d1) {
        if (!(o instanceof List)) {
            return vecDefaults(d0, d1);
        }
        List<?> l = (List<?>) o;
        List<Double> out = new ArrayList<>(expected);
        for (int i = 0; i < expected; i++) {
            Object v = i < l.size() ? l.get(i) : null;
            out.add(asDouble(v, 0.0));
        }
        return out;
    }

    private static final class CoordinateSpace {
        int schemaVersion;
        String sessionId;
        String sourceId;
        String transformId;
        int width;
        int height;

        static CoordinateSpace fromMap(Map<?, ?> map) {
            CoordinateSpace coordinateSpace = new CoordinateSpace();
            coordinateSpace.schemaVersion = asInt(map.get("schemaVersion"), 0);
            coordinateSpace.sessionId = map.get("sessionId") instanceof String ? (String) map.get("sessionId") : null;
            coordinateSpace.sourceId = map.get("sourceId") instanceof String ? (String) map.get("sourceId") : null;
            coordinateSpace.transformId = map.get("transformId") instanceof String ? (String) map.get("transformId") : null;
            coordinateSpace.width = asInt(map.get("width"), 0);
            coordinateSpace.height = asInt(map.get("height"), 0);
            return coordinateSpace;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("schemaVersion", schemaVersion);
            map.put("sessionId", sessionId);
            map.put("sourceId", sourceId);
            map.put("transformId", transformId);
            map.put("width", width);
            map.put("height", height);
            return map;
        }
    }
}

/*
 * Carries one move between Dart and native code as four strings, converting to and from the
 * key-value map that a method channel passes.
 */
package com.example.qnjisuanqi.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One move of the game record, as Dart sends it in CalcGameData's moves.
 */
public class MoveRecord {
    private String moveEngineICCS;
    private String fenBefore;
    private String fenAfter;
    private String moveZh;

    /**
     * A LinkedHashMap keeps the keys in this order, and null fields stay in the map as null
     * values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("moveEngineICCS", moveEngineICCS);
        m.put("fenBefore", fenBefore);
        m.put("fenAfter", fenAfter);
        m.put("moveZh", moveZh);
        return m;
    }

    /**
     * A null map gives a record with every field null, and a missing key leaves its own field
     * null.
     */
    public static MoveRecord fromMap(Map<String, Object> m) {
        MoveRecord r = new MoveRecord();
        if (m == null) return r;
        r.moveEngineICCS = asString(m.get("moveEngineICCS"));
        r.fenBefore = asString(m.get("fenBefore"));
        r.fenAfter = asString(m.get("fenAfter"));
        r.moveZh = asString(m.get("moveZh"));
        return r;
    }

    private static String asString(Object value) {
        // Non-string values are kept as text; for example, the number 12 becomes "12".
        return value == null ? null : String.valueOf(value);
    }
}

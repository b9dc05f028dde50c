package com.example.qnjisuanqi.utils;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 通用工具集合（纯函数、无业务语义绑定，供各处显式引用）。
 * <p>
 * 设计目标：统一集中常用的轻量化工具方法，减少分散在各处的重复实现。
 * </p>
 * <p>
 * 注意：该类仅包含无副作用、纯函数式方法；不访问 Android 组件实例。
 * </p>
 */
public final class CommonUtils {

    private CommonUtils() { /* no-instance */ }

    /**
     * null 安全的字符串相等比较。
     *
     * @param a 字符串A，可为空
     * @param b 字符串B，可为空
     * @return 如果 a == b 或者内容相等且均非空返回 true；否则返回 false
     */
    public static boolean equalsNullable(String a, String b) {
        if (a == b) return true; // 引用相同或都为 null
        if (a == null || b == null) return false; // 一个为空另一个不空
        return a.equals(b);
    }

    /**
     * 规范化标识（稳定 ID / key）：
     * <ul>
     *     <li>trim() 去除首尾空格</li>
     *     <li>空串或 "null"（忽略大小写）直接返回 null，方便上层逻辑判空</li>
     * </ul>
     *
     * @param raw 原始标识字符串
     * @return 规范化结果或 null
     */
    public static String normalizeId(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        if (raw.length() == 0) return null;
        // " NULL " also normalizes to null because the check runs after trimming.
        if ("null".equalsIgnoreCase(raw)) return null;
        return raw;
    }

    /**
     * 安全地从 JsonObject 中按字段名读取任意类型的值。
     * 规则：
     * - obj 或 key 为空、字段不存在、字段值为 JsonNull 时，返回 null
     * - 其他情况返回底层 JsonElement（后续可通过 asString / isJsonObject 等自行解析）
     */
    public static Object getObj(JsonObject obj, String key) {
        if (obj == null || key == null) return null;
        try {
            if (!obj.has(key)) return null;
            JsonElement e = obj.get(key);
            if (e == null || e.isJsonNull()) return null;
            // Returns the JsonElement itself; callers convert it with safeString or safeInt.
            return e;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 从 JsonObject 中按给定的多个 key 顺序查找，返回第一个非空字符串值。
     * key 查找顺序即参数顺序；仅当对应字段存在且其字符串表示非空时被认为有效。
     */
    public static String getFirstNonEmptyString(JsonObject root, String... keys) {
        // A null keys array returns null; a JSON object or array value is returned as its JSON
        // text.
        if (root == null || keys == null) return null;
        for (String k : keys) {
            Object v = getObj(root, k);
            String s = safeString(v);
            if (!TextUtils.isEmpty(s)) return s;
        }
        return null;
    }

    /**
     * 从可变参数中返回第一个非空（非 null 且非空串）的字符串。
     */
    public static String firstNonEmpty(String... arr) {
        if (arr == null) return null;
        for (String s : arr) {
            if (!TextUtils.isEmpty(s)) return s;
        }
        return null;
    }

    /**
     * 从 JsonElement 或普通对象安全提取字符串：
     * - null 或 JsonNull 返回 null
     * - 基础类型按字符串返回
     * - 复合类型返回其 toString()
     */
    public static String safeString(Object o) {
        if (o == null) return null;
        try {
            if (o instanceof JsonElement) {
                JsonElement e = (JsonElement) o;
                if (e.isJsonNull()) return null;
                // Primitive strings come back unquoted; a JSON string whose content is "null" is
                // returned as is, since only the toString path filters that word.
                if (e.isJsonPrimitive()) {
                    try {
                        return e.getAsString();
                    } catch (Throwable ignored) {
                    }
                }
                String s = e.toString();
                return (TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s)) ? null : s;
            }
            String s = String.valueOf(o);
            // For plain objects, any value printing as "null" in any letter case maps to null.
            return "null".equalsIgnoreCase(s) ? null : s;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 安全提取整型：
     * - 直接 Number -> intValue()
     * - JsonElement -> getAsInt()，失败时尝试 parse(asString)，再失败时按下面的字符串方式处理
     * - 其他 -> 取 String.valueOf 再 parse
     * 失败返回 null；此处对格式非法不抛异常
     */
    public static Integer safeInt(Object o) {
        if (o == null) return null;
        try {
            if (o instanceof Number) {
                // Non-integer numbers truncate toward zero, e.g. 3.9 becomes 3.
                return ((Number) o).intValue();
            }
            if (o instanceof JsonElement) {
                JsonElement e = (JsonElement) o;
                if (e.isJsonNull()) return null;
                try {
                    return e.getAsInt();
                } catch (Throwable ignored) {
                    try {
                        // If this also fails, the element falls through to the string path below,
                        // where its quoted JSON text is unwrapped.
                        return Integer.parseInt(e.getAsString());
                    } catch (Throwable ignoredAgain) {
                    }
                }
            }
            String s = String.valueOf(o);
            if (TextUtils.isEmpty(s)) return null;
            // 去掉英文双引号或单引号包裹
            s = s.trim();
            // Strips one pair of matching quotes, e.g. "42" in quotes becomes 42; text inside the
            // quotes is not trimmed again.
            if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))) {
                s = s.substring(1, s.length() - 1);
            }
            // Overflowing, decimal or padded text throws here and becomes null.
            return Integer.parseInt(s);
        } catch (Throwable ignored) {
            return null;
        }
    }
}

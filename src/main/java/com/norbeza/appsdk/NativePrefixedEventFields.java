/*
 * Reduces event ids, field keys and values for native events to bounded strings. normalizeToken
 * keeps lowercase ASCII letters, digits and single underscores, and the public sanitizers add the
 * required prefixes and then trim to fixed lengths. sanitizeValue also flattens line breaks, and
 * stacktraceToString passes a throwable's printed stack trace through it.
 */
package com.norbeza.appsdk;

import java.util.Set;

/**
 * Event and field policy for native events.
 *
 * <p>Native events use the dedicated "native_custom" default when the input id is empty.
 * Supplied ids receive the native_ prefix after local token normalization.
 */
public final class NativePrefixedEventFields {
  public static final String EVENT_CUSTOM = "native_custom";
  public static final int MAX_VALUE_LENGTH = 256;

  private static final int MAX_EVENT_ID_LENGTH = 64;
  private static final int MAX_KEY_LENGTH = 64;
  private static final Set<String> RESERVED_KEYS = new java.util.HashSet<>();

  static {
    RESERVED_KEYS.add("id");
    RESERVED_KEYS.add("ts");
    RESERVED_KEYS.add("du");
    RESERVED_KEYS.add("ds");
    RESERVED_KEYS.add("pn");
    RESERVED_KEYS.add("pv");
    RESERVED_KEYS.add("ct");
    RESERVED_KEYS.add("st");
    RESERVED_KEYS.add("tt");
    RESERVED_KEYS.add("error");
    RESERVED_KEYS.add("event");
    RESERVED_KEYS.add("label");
    RESERVED_KEYS.add("value");
  }

  private NativePrefixedEventFields() {
  }

  /**
   * Trimming happens after prefixing, so the result is at most 64 characters, and an id already
   * starting with native_ is not prefixed twice. For example, "Level Up!" normalizes to "level_up"
   * and becomes "native_level_up".
   */
  public static String sanitizeEventId(String value) {
    // Empty id => default "native_custom"; a non-empty id only gets the native_ prefix.
    String raw = normalizeToken(value);
    if (raw.isEmpty()) {
      raw = EVENT_CUSTOM;
    }
    if (!raw.startsWith("native_")) {
      raw = "native_" + raw;
    }
    raw = trimToLength(raw, MAX_EVENT_ID_LENGTH);
    return raw;
  }

  /**
   * Results always start with x_, and reserved names get k_ first, so "ID" becomes "x_k_id". An
   * empty key falls back to field_ plus the index, so index 3 gives "x_field_3".
   */
  public static String nextSafeKey(String key, int index) {
    String raw = normalizeToken(key);
    if (raw.isEmpty()) {
      raw = "field_" + index;
    }
    if (RESERVED_KEYS.contains(raw)) {
      raw = "k_" + raw;
    }
    if (!raw.startsWith("x_")) {
      raw = "x_" + raw;
    }
    raw = trimToLength(raw, MAX_KEY_LENGTH);
    return raw;
  }

  private static String normalizeToken(String value) {
    String raw = value == null ? "" : value.trim().toLowerCase(java.util.Locale.US);
    StringBuilder normalized = new StringBuilder();
    boolean lastUnderscore = false;
    for (int i = 0; i < raw.length(); i++) {
      char ch = raw.charAt(i);
      // Only ASCII a-z and 0-9 survive after lowercasing. Any run of other characters, including
      // non-ASCII letters, collapses to one underscore because lastUnderscore suppresses repeats.
      boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9');
      if (ok) {
        normalized.append(ch);
        lastUnderscore = false;
      } else {
        if (!lastUnderscore) {
          normalized.append('_');
          lastUnderscore = true;
        }
      }
    }
    String out = normalized.toString();
    while (out.startsWith("_")) {
      out = out.substring(1);
    }
    while (out.endsWith("_")) {
      out = out.substring(0, out.length() - 1);
    }
    // Input with no ASCII letters or digits, such as "!!!" or null, yields the empty string, which
    // callers replace with their own defaults.
    if (out.isEmpty()) {
      return "";
    }
    char first = out.charAt(0);
    // A token starting with a digit gets k_ in front, so "42abc" becomes "k_42abc".
    if (first < 'a' || first > 'z') {
      out = "k_" + out;
    }
    return out;
  }

  public static String sanitizeValue(Object value) {
    if (value == null) {
      return "";
    }
    String raw;
    try {
      // String.valueOf calls the object's toString, which can throw; such a failure yields an
      // empty value.
      raw = String.valueOf(value);
    } catch (Throwable ex) {
      raw = "";
    }
    raw = raw.replace('\n', ' ').replace('\r', ' ').trim();
    return trimToLength(raw, MAX_VALUE_LENGTH);
  }

  public static String trimToLength(String value, int maxLength) {
    if (value == null) {
      return "";
    }
    if (value.length() <= maxLength) {
      return value;
    }
    return value.substring(0, maxLength);
  }

  public static String stacktraceToString(Throwable exception) {
    if (exception == null) {
      return "";
    }
    try {
      java.io.StringWriter sw = new java.io.StringWriter();
      java.io.PrintWriter pw = new java.io.PrintWriter(sw);
      exception.printStackTrace(pw);
      pw.flush();
      // The printed trace goes through sanitizeValue, so newlines become spaces and only the first
      // 256 characters remain.
      return sanitizeValue(sw.toString());
    } catch (Throwable ex) {
      return sanitizeValue(exception.toString());
    }
  }
}

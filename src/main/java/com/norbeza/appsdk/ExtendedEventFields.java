package com.norbeza.appsdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Native event field policy.
 *
 * <p>Extends generic report context fields with deterministic event fields that do not overwrite
 * protected identity and diagnostic keys.
 */
public final class ExtendedEventFields {
  public static final String EXT_PREFIX = "ext_";

  private static final int MAX_FIELD_LENGTH = 256;
  private static final int MAX_KEY_LENGTH = 64;

  private static final Set<String> RESERVED_KEYS =
      new HashSet<>(
          Arrays.asList(
              "ts",
              "tag",
              "msg",
              "message",
              "exception",
              "source",
              "appversion",
              "deviceuuid",
              "sdkint",
              "deviceinfo"));

  private ExtendedEventFields() {
  }

  /** Sanitizes a field key, falling back to the given default when it is blank. */
  public static String sanitizeKey(String rawKey, String event) {
    // event must be non-empty: a blank key becomes event, and charAt(0) below needs at least one
    // character.
    String newKey = rawKey == null ? "" : rawKey.trim();
    if (newKey.isEmpty()) {
      newKey = event;
    }

    StringBuilder sanitized = new StringBuilder();
    for (int i = 0; i < newKey.length(); i++) {
      char value = newKey.charAt(i);
      // isLetterOrDigit accepts Unicode letters and digits. Every other character becomes '_', so
      // the length never changes.
      if (Character.isLetterOrDigit(value) || value == '_') {
        sanitized.append(value);
      } else {
        sanitized.append('_');
      }
    }

    String key = sanitized.toString();
    if (key.isEmpty()) {
      key = event;
    }

    // Reserved names match case-insensitively, and a leading digit also gets the prefix: "TS" ->
    // "ext_TS", "9a" -> "ext_9a".
    if (RESERVED_KEYS.contains(key.toLowerCase(Locale.US))
        || (!Character.isLetter(key.charAt(0)) && key.charAt(0) != '_')) {
      key = EXT_PREFIX + key;
    }
    // Truncation runs after prefixing, so the 64 characters include ext_.
    if (key.length() > MAX_KEY_LENGTH) {
      key = key.substring(0, MAX_KEY_LENGTH);
    }
    return key;
  }

  /** Replaces line breaks with spaces and truncates a field value. */
  public static String sanitizeValue(String value) {
    // Only line breaks are replaced; ';' and '=' pass through unchanged.
    String newValue = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    if (newValue.length() > MAX_FIELD_LENGTH) {
      newValue = newValue.substring(0, MAX_FIELD_LENGTH);
    }
    return newValue;
  }

  /** Serializes entries in map iteration order as key=value pairs separated by ';'. */
  public static String mapToString(Map<String, String> map) {
    if (map == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    // Keys and values are not escaped, and a null key or value prints as "null".
    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (!first) {
        builder.append(";");
      }
      builder.append(entry.getKey()).append("=").append(entry.getValue());
      first = false;
    }
    return builder.toString();
  }
}

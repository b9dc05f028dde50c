package com.example.qnjisuanqi.views;

import java.util.Map;
import java.util.Objects;

/**
 * UI commit/freshness helpers: only schedule when the displayed value changes;
 * only treat a policy as newer within the same session; only apply async results
 * if still visible (identity + pre-launch flag).
 */
public final class DisplayCommitTracker {
  private String committed;

  /**
   * Returns true when nothing is committed yet or the value differs from the last commit. json
   * must not be null.
   */
  public boolean shouldSchedule(String json) {
    synchronized (this) {
      return !json.equals(committed);
    }
  }

  public void commit(String json) {
    synchronized (this) {
      committed = json;
    }
  }

  public void clear() {
    synchronized (this) {
      committed = null;
    }
  }

  /**
   * Revisions are compared only within the same session. A missing or non-numeric revision gives
   * false. Example: same session, revision 3 to 4 is newer.
   */
  public static boolean isNewerPolicy(Map<String, Object> prev, Map<String, Object> next) {
    if (prev == null || next == null)
      return false;
    Object ps = prev.get("session"), ns = next.get("session");
    if (!Objects.equals(ps, ns))
      return false;
    Object pr = prev.get("revision"), nr = next.get("revision");
    return pr instanceof Number && nr instanceof Number && ((Number) nr).longValue() > ((Number) pr).longValue();
  }

  /**
   * Positive when target is ahead of current. An unknown side returns 0, the same as equal.
   */
  public static int compareRevision(Long current, Long target) {
    if (current == null || target == null)
      return 0;
    return Long.compare(target, current);
  }

  public static boolean canApply(Object popupIdentity, Object currentIdentity, boolean prelaunch) {
    // Uses reference identity, not equals, so a result applies only to the exact popup object it
    // was launched for.
    return prelaunch && popupIdentity != null && popupIdentity == currentIdentity;
  }
}

/*
 * Tracks one capture session, its current source object and a transform snapshot, minting random
 * UUID tokens for the session, the source and each new transform. setSource throws until start has
 * been called. snapshot returns the cached Snapshot while the observed source, transform key and
 * size stay unchanged, and mints one with a fresh transformId when any of them changes. Changing
 * the source, stopping or restarting drops the active snapshot, so isCurrent rejects snapshots
 * handed out earlier. All public owner methods are synchronized.
 */
package com.norbeza.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Mints session-scoped capture coordinate transform snapshots. */
public final class CaptureCoordinateOwner {
  public static final class Snapshot {
    public final String sessionId;
    public final String sourceId;
    public final String transformId;
    public final int width;
    public final int height;
    /**
     * Built once in the constructor as an unmodifiable insertion-ordered map, so toMap returns the
     * same keys in a fixed order on every call.
     */
    private final Map<String, Object> payload;

    private Snapshot(
        String sessionId,
        String sourceId,
        String transformId,
        int width,
        int height) {
      this.sessionId = sessionId;
      this.sourceId = sourceId;
      this.transformId = transformId;
      this.width = width;
      this.height = height;
      Map<String, Object> values = new LinkedHashMap<>();
      values.put("schemaVersion", 1);
      values.put("sessionId", sessionId);
      values.put("sourceId", sourceId);
      values.put("transformId", transformId);
      values.put("width", width);
      values.put("height", height);
      payload = Collections.unmodifiableMap(values);
    }

    public Map<String, Object> toMap() {
      return payload;
    }
  }

  private String sessionId;
  private Object source;
  private String sourceId;
  private String transformKey;
  private Snapshot active;

  public synchronized void start() {
    sessionId = token();
    clearSource();
  }

  public synchronized void setSource(Object nextSource) {
    if (sessionId == null) throw new IllegalStateException("Capture session is not started");
    // Passing the same object again keeps the existing sourceId and snapshot; reference identity,
    // not equals, decides.
    if (source == nextSource) return;
    clearSource();
    source = nextSource;
    // A null source leaves sourceId null, so snapshot returns null until a non-null source is set.
    if (nextSource != null) sourceId = token();
  }

  /** Returns a current snapshot or null when the source or transform is stale. */
  public synchronized Snapshot snapshot(
      Object observedSource,
      String currentTransformKey,
      int width,
      int height) {
    // The reference comparison discards calls from a caller still holding an older source object.
    if (
        sessionId == null ||
            source == null ||
            source != observedSource
    ) {
      return null;
    }
    if (
        currentTransformKey == null ||
            currentTransformKey.trim().isEmpty() ||
            width <= 0 ||
            height <= 0
    ) {
      // An invalid transform or size also clears the cached snapshot, so a later valid call mints
      // a new transformId even for the previous key.
      transformKey = null;
      active = null;
      return null;
    }
    if (
        active == null ||
            !currentTransformKey.equals(transformKey) ||
            active.width != width ||
            active.height != height
    ) {
      transformKey = currentTransformKey;
      active = new Snapshot(sessionId, sourceId, token(), width, height);
    }
    return active;
  }

  public synchronized boolean isCurrent(Snapshot candidate) {
    // Compared by identity, so a snapshot minted earlier with the same values is not current.
    return candidate != null && candidate == active;
  }

  public synchronized void stop() {
    sessionId = null;
    clearSource();
  }

  private void clearSource() {
    source = null;
    sourceId = null;
    transformKey = null;
    active = null;
  }

  private static String token() {
    return UUID.randomUUID().toString();
  }
}

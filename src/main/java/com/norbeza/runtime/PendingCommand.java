package com.norbeza.runtime;

/** Holds the newest pending command; offering a new one replaces the previous. */
public final class PendingCommand<T> {
  public static final class Taken<T> {
    private final PendingCommand<T> owner;
    /**
     * Identifies the offer this value came from; compared by identity.
     */
    private final Object revision;
    private boolean restored;
    public final T value;

    private Taken(PendingCommand<T> owner, Object revision, T value) {
      this.owner = owner;
      this.revision = revision;
      this.value = value;
    }
  }

  private T pending;
  private Object revision = new Object();

  /** Replaces any pending command and starts a new revision. */
  public synchronized void offer(T value) {
    if (value == null) throw new IllegalArgumentException("Null command");
    // A fresh object per offer makes every earlier Taken fail restoreUndispatched, even with an
    // equal value.
    revision = new Object();
    pending = value;
  }

  public synchronized boolean hasPending() {
    return pending != null;
  }

  /** Removes the pending command and hands it to the caller. */
  public synchronized Taken<T> take() {
    // take leaves revision unchanged, so the value stays restorable until the next offer.
    if (pending == null) return null;
    Taken<T> taken = new Taken<>(this, revision, pending);
    pending = null;
    return taken;
  }

  /** Puts a taken value back once, only if nothing newer was offered and nothing is pending. */
  public synchronized boolean restoreUndispatched(Taken<T> taken) {
    // A newer offer blocks restoring even if that newer command was already taken.
    if (
        taken == null ||
            taken.owner != this ||
            taken.restored ||
            taken.revision != revision ||
            pending != null
    ) {
      return false;
    }
    taken.restored = true;
    pending = taken.value;
    return true;
  }
}

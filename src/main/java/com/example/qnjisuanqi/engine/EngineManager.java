package com.example.qnjisuanqi.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds at most one engine at a time. Every public method is synchronized on this instance, so
 * start, shutdown and line I/O never interleave.
 */
public class EngineManager {

  private UciEngine engine;
  private final Context context;

  private String lastWorkDir;

  private final EngineOperationGate operationGate = new EngineOperationGate();
  /** Game id of the last bestMove; the same id next time skips ucinewgame. */
  private String lastBestMoveGameId = "";
  /** Option set last applied to the running engine; null when none is known to be applied. */
  private String lastBestMoveOptionSignature;
  /**
   * Raised by every failed write and every engine start or shutdown, so a signature captured
   * before either is not committed.
   */
  private long writeFailureGeneration;

  public EngineManager(Context context) {
    this.context = context;
  }

  /**
   * Maps null to "" so work-dir comparisons never see null.
   */
  private static String norm(String s) {
    return s == null ? "" : s;
  }

  /**
   * Reports running only for an ExternalEngine instance. Any other type, or any exception, gives
   * false.
   */
  private boolean isEngineRunning() {
    try {
      if (engine instanceof ExternalEngine) {
        return ((ExternalEngine) engine).isProcessAliveCompat();
      }
    } catch (Throwable ignored) {}
    return false;
  }

  private String currentWorkDir() {
    try {
      if (engine instanceof ExternalEngine) {
        return norm(((ExternalEngine) engine).getEngineWorkDirPath());
      }
    } catch (Throwable ignored) {}
    return norm(lastWorkDir);
  }

  /**
   * Keeps the current engine only if it exists, is running, is internal and uses the same dir;
   * otherwise it restarts. A null workDir is treated as "".
   */
  public synchronized void ensureInternalEngine(String workDir, UciEngine.Report reportError) {
    final String wd = norm(workDir);
    final boolean running = isEngineRunning();
    final boolean sameDir = wd.equals(currentWorkDir());
    final boolean isInternal = (engine instanceof InternalStockFish);

    if (engine == null || !running || !isInternal || !sameDir) {
      startInternalEngine(wd, reportError);
    }
  }

  /**
   * Shuts down any previous engine first, so only one engine exists at a time.
   */
  public synchronized void startInternalEngine(String workDir, UciEngine.Report reportError) {
    shutdownEngine();
    lastWorkDir = workDir;
    engine = new InternalStockFish(reportError, workDir, context);
    engine.initialize();
  }

  public synchronized void startExternalEngine(String execPath, String workDir, UciEngine.Report reportError) {
    shutdownEngine();
    lastWorkDir = workDir;
    engine = new ExternalEngine(execPath, workDir, reportError, context);
    engine.initialize();
  }

  /**
   * Every start goes through here first, so starts and shutdowns both raise the write-failure
   * generation and forget the session of the engine that is gone.
   */
  public synchronized void shutdownEngine() {
    writeFailureGeneration++;
    resetBestMoveSessionCache();
    if (engine != null) {
      engine.shutDown();
      engine = null;
    }
  }

  public synchronized void writeLine(String line) {
    try {
      if (engine != null) engine.writeLineToEngine(line);
    } catch (RuntimeException e) {
      writeFailureGeneration++;
      throw e;
    }
  }

  public synchronized String readLine(int timeoutMs) {
    return engine != null ? engine.readLineFromEngine(timeoutMs) : null;
  }

  /**
   * Not synchronized: the gate is final and has its own lock, so it can be read while an engine
   * call holds this one.
   */
  public EngineOperationGate operationGate() {
    return operationGate;
  }

  /** The running engine itself stands for its identity; null when there is none. */
  public synchronized Object captureEngineIdentity() {
    return engine;
  }

  public synchronized boolean isCurrentEngineIdentity(Object identity) {
    return identity != null && identity == engine;
  }

  /** Forgets the game id and the applied options, so the next bestMove starts a fresh session. */
  public synchronized void resetBestMoveSessionCache() {
    lastBestMoveGameId = "";
    lastBestMoveOptionSignature = null;
  }

  public synchronized String getLastBestMoveGameId() {
    return lastBestMoveGameId;
  }

  public synchronized void setLastBestMoveGameId(String gameId) {
    lastBestMoveGameId = gameId;
  }

  public synchronized String getLastBestMoveOptionSignature() {
    return lastBestMoveOptionSignature;
  }

  public synchronized void clearLastBestMoveOptionSignature() {
    lastBestMoveOptionSignature = null;
  }

  public synchronized long getWriteFailureGeneration() {
    return writeFailureGeneration;
  }

  /**
   * Stores the signature only if no write failed and no engine started or stopped since
   * generation was read.
   */
  public synchronized boolean commitOptionSignature(String signature, long generation) {
    if (generation != writeFailureGeneration) return false;
    lastBestMoveOptionSignature = signature;
    return true;
  }

  /**
   * A search still waiting for its bestmove gets stop, and its output is read and dropped until
   * the bestmove, for at most timeoutMs. True when no search is pending afterwards.
   */
  public synchronized boolean finishPreviousSearch(int timeoutMs) {
    if (!(engine instanceof ExternalEngine)) return true;
    ExternalEngine ee = (ExternalEngine) engine;
    if (!ee.hasPendingSearch()) return true;
    try {
      writeLine("stop");
    } catch (RuntimeException e) {
      return false;
    }
    long deadline = System.nanoTime() + Math.max(0, timeoutMs) * 1_000_000L;
    while (ee.hasPendingSearch()) {
      int remainMs = (int) ((deadline - System.nanoTime()) / 1_000_000L);
      if (remainMs <= 0) break;
      if (readLine(remainMs) == null) break;
    }
    return !ee.hasPendingSearch();
  }

  /**
   * Always returns a new map, which is empty when no engine or no options are loaded.
   */
  public synchronized Map<String, String> getUCIOptionsMap() {
    UCIOptions opts = engine != null ? engine.getUCIOptions() : null;
    Map<String, String> map = new HashMap<>();
    if (opts != null) {
      for (String name : opts.getOptionNames()) {
        UCIOptions.OptionBase o = opts.getOption(name);
        if (o != null) {
          map.put(name, o.getStringValue());
        }
      }
    }
    return map;
  }

  /**
   * 获取当前外部引擎的诊断信息（路径、来源、是否运行）；非外部引擎时返回空 Map。
   */
  public synchronized Map<String, Object> getEngineDiagnostics() {
    Map<String, Object> m = new HashMap<>();
    try {
      if (engine instanceof ExternalEngine) {
        ExternalEngine ee = (ExternalEngine) engine;
        m.put("enginePath", ee.getExecutablePath());
        m.put("engineSource", ee.getExecutableSource());
        m.put("engineRunning", ee.isProcessRunning());
      }
    } catch (Throwable ignored) {}
    return m;
  }
}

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

  public synchronized void shutdownEngine() {
    if (engine != null) {
      engine.shutDown();
      engine = null;
    }
  }

  public synchronized void writeLine(String line) {
    if (engine != null) engine.writeLineToEngine(line);
  }

  public synchronized String readLine(int timeoutMs) {
    return engine != null ? engine.readLineFromEngine(timeoutMs) : null;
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

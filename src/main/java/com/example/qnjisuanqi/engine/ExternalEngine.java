package com.example.qnjisuanqi.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a uci engine as a separate process and talks to it via stdin/stdout.
 */
public class ExternalEngine extends UCIEngineBase {

    private static final String TAG = "ExternalEngine";
    private static final String PREFS_NAME = "engine_prefs";
    private static final String KEY_PREFER_LINKER = "prefer_linker_exec";
    private static final long COMMAND_WRITE_TIMEOUT_MS = 2000;

    private final AtomicReference<Process> engineProc = new AtomicReference<>();
    private final AtomicBoolean retired = new AtomicBoolean();
    private final EngineCommandWriter commandWriter = new EngineCommandWriter();
    private final AtomicBoolean searchPending = new AtomicBoolean();

    protected final Context context;
    private final UciEngine.Report reportCb;

    private File engineFileName;

    private File engineWorkDir;

    protected String executablePath;
    protected String executableSource; // Original source path of the executable, or null

    private Thread stdInThread;
    private Thread stdErrThread;
    private final LocalPipe inLines;
    private volatile boolean stdoutDone;
    private volatile boolean stderrDone;
    private boolean startedOk;
    private volatile boolean isRunning;

    private void maybeClosePipe() {
        // Called by both readers; only the second one to finish closes the pipe.
        if (stdoutDone && stderrDone) {
            try { inLines.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * @param pathToEngine
     *     the path to the uci engine executable
     * @param engineWorkDir
     *     the engine working directory
     * @param rep
     *     a Report object to get back to the framework
     * @param ct
     *     the context
     */
    public ExternalEngine(String pathToEngine,
                          String engineWorkDir,
                          UciEngine.Report rep, Context ct) {
        context = ct;
        reportCb = rep;
        engineFileName = new File(pathToEngine);
        this.engineWorkDir = new File(engineWorkDir);
        executablePath = null;
        executableSource = null;
        stdInThread = null;
        stdErrThread = null;
        inLines = new LocalPipe();
        stdoutDone = false;
        stderrDone = false;
        startedOk = false;
        isRunning = false;
    }

    /**
     * Start the engine process.
     */
    @Override
    protected void startProcess() {
        // Once shutDown or a failed write has retired this instance, it can never start again.
        if (retired.get()) throw new IllegalStateException("Engine startup retired");
        String exePath = null;
        File exeDir = null;
        try {
            exeDir = new File(context.getFilesDir(), "engine");
            // The mkdir result is ignored, so an existing directory is fine.
            exeDir.mkdir();
            exePath = copyFile(engineFileName, exeDir);
            executablePath = exePath;
            chmod(exePath);
            cleanUpExeDir(exeDir, exePath);

            // Fast path: prefer linker execution if previously learned needed
            if (getPreferLinkerExec()) {
                // If the preferred linker launch fails, direct execution follows.
                if (exePath != null && tryRunViaLinker(new File(exePath))) {
                    return;
                }
            }

            ProcessBuilder pb = new ProcessBuilder(exePath);
            if (engineWorkDir.canRead() && engineWorkDir.isDirectory()) {
                pb.directory(engineWorkDir);
            }
            // Start and publish happen under EngineUtil.nativeLock. Retired is checked again
            // inside the lock so a shutDown that ran before the lock was taken stops the launch.
            synchronized (EngineUtil.nativeLock) {
                if (retired.get()) throw new IOException("Engine startup retired");
                publishProcess(pb.start());
            }
            reNice();
            // Log primary start and pid
            try {
                int pid = -1;
                try {
                    // pid comes from a private field via reflection; if it cannot be read, -1 is
                    // logged.
                    Field f = engineProc.get().getClass().getDeclaredField("pid");
                    f.setAccessible(true); pid = f.getInt(engineProc.get());
                } catch (Throwable ignore) {}
                Log.i(TAG, "process started pid=" + pid + " from primary exePath");
            } catch (Throwable ignore) {}
            // Set an initial EvalFile option early so first 'go' can use it.
            sendInitialEvalFileOption();
            setUpIoThreads();
        } catch (IOException | SecurityException ex) {
            // Try fallback to linker
            boolean retrying = false;
            try {
                try { Log.e(TAG, "startProcess failed: " + ex.getMessage()); } catch (Throwable ignore) {}
                String msg = ex.getMessage();
                // Fallbacks run only when the message contains "Permission denied"; any other
                // failure is reported directly.
                boolean permissionDenied = msg != null && msg.contains("Permission denied");
                if (permissionDenied) {
                    // Next time prefer linker path
                    setPreferLinkerExec(true);
                    // Try linker immediately
                    if (exePath != null && tryRunViaLinker(new File(exePath))) {
                        return;
                    }

                    // fallback path: copy non-dotprod engine into exeDir and try again
                    if (exeDir == null) exeDir = new File(context.getFilesDir(), "engine");
                    // The fallback binary is written as "engine", not "engine.exe". On the next
                    // start cleanUpExeDir deletes it unless keepExeDirFile keeps it.
                    boolean copied = tryFallbackToNonDotProd(exeDir);
                    if (copied) {
                        retrying = true;
                        // executablePath is updated so getExecutablePath reports the fallback
                        // binary.
                        exePath = new File(exeDir, "engine").getAbsolutePath();
                        executablePath = exePath;
                        chmod(exePath);
                        if (tryRunViaLinker(new File(exePath))) {
                            return;
                        }
                        ProcessBuilder pb2 = new ProcessBuilder(exePath);
                        if (engineWorkDir.canRead() && engineWorkDir.isDirectory()) {
                            pb2.directory(engineWorkDir);
                        }
                        synchronized (EngineUtil.nativeLock) {
                            if (retired.get()) throw new IOException("Engine startup retired");
                            publishProcess(pb2.start());
                        }
                        reNice();
                        setUpIoThreads();
                        return;
                    }
                    // Copy once more and run the non-dotprod binary via linker
                    if (tryFallbackToNonDotProd(exeDir) && tryRunViaLinker(new File(exeDir, "engine"))) {
                        retrying = true;
                        executablePath = new File(exeDir, "engine").getAbsolutePath();
                        return;
                    }
                }
            } catch (Throwable t2) {
                try { Log.e(TAG, "fallback retry failed: " + t2.getMessage()); } catch (Throwable ignore) {}
                // A fallback copy that then fails to start leaves no engine process either.
                retrying = false;
            }
            // The error is reported unless a fallback start returned above.
            if (!retrying && reportCb != null) reportCb.reportError(ex.getMessage());
        }
    }

    /**
     * Atomically publishes the running process, destroying it if the engine was retired meanwhile.
     */
    private void publishProcess(Process process) throws IOException {
        // Two checks are needed because shutDown can set retired between the first check and the
        // set. After the set, compareAndSet decides who destroys the process: if shutDown already
        // took it with getAndSet, the CAS fails and shutDown destroys it. Otherwise it is
        // destroyed here. Either way it is destroyed exactly once.
        if (retired.get()) {
            process.destroy();
            throw new IOException("Engine startup retired");
        }
        engineProc.set(process);
        if (retired.get()) {
            if (engineProc.compareAndSet(process, null)) process.destroy();
            throw new IOException("Engine startup retired");
        }
    }

    /** Returns the actual executable path used at runtime */
    public String getExecutablePath() {
        return executablePath;
    }

    /** Returns the actual engine working directory path used at runtime */
    public String getEngineWorkDirPath() {
        try {
            return engineWorkDir != null ? engineWorkDir.getAbsolutePath() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Returns the original source path used to copy the executable (may be null) */
    public String getExecutableSource() {
        return executableSource;
    }

    /**
     * Report if the process is running
     */
    public boolean isProcessRunning() {
        return isRunning;
    }

    /**
     * API-compatible check for process alive state (API 24+ compatible).
     */
    public boolean isProcessAliveCompat() {
        try {
            Process p = engineProc.get();
            if (p == null) return false;
            // Uses isAlive on API 26+. Older versions use exitValue, which throws while the
            // process runs.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    return p.isAlive(); // API 26+
                } catch (Throwable ignore) {}
            }
            try {
                p.exitValue(); // throws if still running
                return false;
            } catch (IllegalThreadStateException ite) {
                return true; // still running
            }
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean tryRunViaLinker(File exeFile) {
        try {
            // The 64-bit linker is tried first. Any failure, including retirement, moves on to the
            // next linker.
            String[] linkers = {"/system/bin/linker64", "/system/bin/linker"};
            for (String linker : linkers) {
                try {
                    // The binary is passed to the linker as its argument instead of being executed
                    // directly.
                    ProcessBuilder pb = new ProcessBuilder(linker, exeFile.getAbsolutePath());
                    if (engineWorkDir.canRead() && engineWorkDir.isDirectory()) {
                        pb.directory(engineWorkDir);
                    }
                    synchronized (EngineUtil.nativeLock) {
                        if (retired.get()) throw new IOException("Engine startup retired");
                        publishProcess(pb.start());
                    }
                    reNice();
                    // Log linker start and pid
                    try {
                        int pid = -1;
                        try {
                            Field f = engineProc.get().getClass().getDeclaredField("pid");
                            f.setAccessible(true); pid = f.getInt(engineProc.get());
                        } catch (Throwable ignore) {}
                        Log.i(TAG, "linker started pid=" + pid + " via " + linker);
                    } catch (Throwable ignore) {}
                    sendInitialEvalFileOption();
                    setUpIoThreads();
                    return true;
                } catch (Throwable t) {
                    // try next linker
                }
            }
            return false;
        } catch (Throwable t) {
            try {
                Log.w(TAG, "linker execution failed: " + t.getMessage());
            } catch (Throwable ignore2) {}
        }
        return false;
    }

    private boolean tryFallbackToNonDotProd(File exeDir) {
        try {
            String source = "engine/pikafish-armv8"; // non-dotprod binary
            // The fallback must be listed among the "engine" assets; any exception counts as no
            // fallback.
            String[] assets = context.getAssets().list("engine");
            if (assets == null) return false;
            boolean hasNonDot = false;
            for (String a : assets) { if ("pikafish-armv8".equals(a)) { hasNonDot = true; break; } }
            if (!hasNonDot) return false;
            File destFile = new File(exeDir, "engine");
            try (InputStream in = context.getAssets().open(source);
                 FileOutputStream out = new FileOutputStream(destFile)) {
                byte[] buf = new byte[8192]; int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Attempt to set EvalFile option at startup if an NNUE exists in engine work dir. */
    private void sendInitialEvalFileOption() {
        try {
            if (engineWorkDir != null) {
                File nnue = new File(engineWorkDir, "pikafish.nnue");
                if (nnue.exists()) {
                    // Sent only if the file exists. The absolute path does not depend on the
                    // process working directory.
                    writeLineToEngine("setoption name EvalFile value " + nnue.getAbsolutePath());
                }
            }
        } catch (Throwable ignore) {}
    }

    private void setUpIoThreads() {
        // Add a monitor thread to report process exit code
        Thread monitor = new Thread(() -> {
            try {
                Process p = engineProc.get();
                if (p != null) {
                    int code = p.waitFor();
                    try {
                        try { Log.w(TAG, "engine process exited code=" + code); } catch (Throwable ignore) {}
                        // The exit is delivered as an ordinary line, so consumers of
                        // readLineFromEngine see it in order with the engine output.
                        synchronized (inLines) { inLines.addLine("exit: code=" + code); }
                    } catch (Throwable ignore) {}
                }
                // If waitFor is interrupted, isRunning stays as it was.
                isRunning = false;
            } catch (InterruptedException ignore) { }
        });
        monitor.start();

        stdInThread = new Thread(() -> {
            try {
                Process process = engineProc.get();
                if (process == null) return;
                BufferedReader inReader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
                try {
                    boolean first = true;
                    String line;
                    while ((line = inReader.readLine()) != null) {
                        // The interrupt is seen only between lines. A blocked readLine returns
                        // when the stream ends, e.g. after process.destroy.
                        if (Thread.currentThread().isInterrupted()) break;
                        synchronized (inLines) {
                            inLines.addLine(line);
                            // isRunning and startedOk turn true on the first stdout line, not when
                            // the process starts. An engine that prints nothing is never marked
                            // running.
                            if (first) { startedOk = true; isRunning = true; first = false; }
                        }
                    }
                } finally {
                    inReader.close();
                }
            } catch (IOException ignore) {
            } finally {
                // The pipe closes only after both the stdout and the stderr reader have finished,
                // so stderr lines can still arrive after stdout ends.
                stdoutDone = true; maybeClosePipe();
            }
        });
        stdInThread.start();
        stdErrThread = new Thread(() -> {
            try {
                Process process = engineProc.get();
                if (process == null) return;
                try (BufferedReader errReader =
                             new BufferedReader(new InputStreamReader(process.getErrorStream()), 8192)) {
                    String line;
                    while ((line = errReader.readLine()) != null) {
                        if (Thread.currentThread().isInterrupted()) break;
                        try {
                            // Empty stderr lines are dropped; the rest carry a "stderr: " prefix
                            // to set them apart from engine output.
                            if (line != null && !line.isEmpty()) {
                                try { Log.w(TAG, "engine stderr: " + line); } catch (Throwable ignore) {}
                                synchronized (inLines) { inLines.addLine("stderr: " + line); }
                            }
                        } catch (Throwable ignore) {}
                    }
                }
            } catch (IOException ignore) {
            } finally {
                stderrDone = true; maybeClosePipe();
            }
        });
        stdErrThread.start();
    }

    /**
     * Lower the engine process priority.
     */
    private void reNice() {
        try {
            Field f = engineProc.get().getClass().getDeclaredField("pid");
            f.setAccessible(true);
            // Niceness 10. Any failure, including an unreadable pid, leaves the priority
            // unchanged.
            EngineUtil.reNice(f.getInt(engineProc.get()), 10);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Remove all files from the directory except the ones who need to stay there (see keepExeDirFile()).
     *
     * @param dir
     *     the directory to clean up
     * @param keepPath
     *     the path of the file not to delete.
     */
    private void cleanUpExeDir(File dir, String keepPath) {
        try {
            keepPath = new File(keepPath).getCanonicalPath();
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File c : files) {
                // Canonical paths make different spellings of the same file compare equal. An
                // IOException stops the whole cleanup.
                if (!c.getCanonicalPath().equals(keepPath)
                        && !keepExeDirFile(c)) {
                    c.delete();
                }
            }
        } catch (IOException ignore) {
        }
    }

    /** Delegates to the UCIEngineBase implementation
     * @param engineOptions the options
     */
    @Override
    public void initOptions(EngineOptions engineOptions) {
        super.initOptions(engineOptions);
    }

    /** The engine options file is the engine path with ".ini" appended */
    @Override
    protected File getOptionsFile() {
        // Uses the source path, not the copy: "/x/eng" gives "/x/eng.ini".
        return new File(engineFileName.getAbsolutePath()+".ini");
    }

    // implementation of communication with external engine

    @Override
    public String readLineFromEngine(int millisecondsTimeout) {
        String line = inLines.readLine(millisecondsTimeout);
        if (line != null) {
            String trimmed = line.trim();
            // Only lines consumed through this method clear the pending search. "bestmove" must
            // stand alone or be followed by a space.
            if (trimmed.equals("bestmove") || trimmed.startsWith("bestmove ")) {
                searchPending.set(false);
            }
        }
        return line;
    }

    /** True while a go command is still waiting for its bestmove. */
    public boolean hasPendingSearch() { return searchPending.get(); }

    /** Retires the engine, closes the writer and pipe, interrupts the readers and destroys the process. */
    @Override
    public void shutDown() {
        // Retired is set before the process is taken, so a concurrent publishProcess sees it and
        // destroys its own process. getAndSet(null) makes this call the only owner of the process
        // it destroys.
        retired.set(true);
        Process process = engineProc.getAndSet(null);
        commandWriter.close(); inLines.close();
        Thread stdin = stdInThread; if (stdin != null) stdin.interrupt();
        Thread stderr = stdErrThread; if (stderr != null) stderr.interrupt();
        if (process != null) {
            try { process.destroy(); } catch (Throwable ignore) {}
        }
        super.shutDown();
    }

    @Override
    public void writeLineToEngine(String data) {
        String trimmed = data.trim();
        // Only "go" alone or followed by a space counts as a search; "gox" does not.
        boolean searchRequested = trimmed.equals("go") || trimmed.startsWith("go ");
        String commandText = data + '\n';
        Process process = engineProc.get();
        if (process == null) return;
        try {
            // A second "go" before a "bestmove" throws without writing anything. This check comes
            // after the null-process return, so with no process nothing throws and the flag is
            // unchanged.
            if (searchRequested && !searchPending.compareAndSet(false, true)) {
                throw new IllegalStateException("Previous search has not completed");
            }
            // Each write gives up after COMMAND_WRITE_TIMEOUT_MS (2000 ms). getBytes uses the
            // platform default charset.
            commandWriter.write(process, commandText.getBytes(), COMMAND_WRITE_TIMEOUT_MS);
        } catch (IOException e) {
            // Only the writer whose compareAndSet wins retires the engine and destroys the
            // process; other failing writers just rethrow. Destroy runs on a daemon thread so the
            // caller is not blocked by it.
            if (engineProc.compareAndSet(process, null)) {
                retired.set(true); inLines.close(); isRunning = false; searchPending.set(false);
                // Destroy the process off the calling thread.
                Thread reaper = new Thread(() -> {
                    try { process.destroy(); } catch (Throwable ignore) {}
                }, "engine-input-retire");
                reaper.setDaemon(true); reaper.start();
            }
            // Always rethrows, even when another thread already retired the engine.
            throw new IllegalStateException("Engine command write failed", e);
        }
    }

    // override methods to taste

    /** Implement to check if loaded options are ok
     *
     * @param engineOptions the loaded options
     * @return true if ok.
     */
    @Override
    public boolean optionsOk(EngineOptions engineOptions) { return true; }

    /** Implement to prevent an engine to delete files from its executable directory
     *
     * @param f the file
     * @return true if the file must be kept
     */
    protected boolean keepExeDirFile(File f) { return false; }

    // helper methods

    /**
     * Copy the engine executable to the executable dir.
     */
    protected String copyFile(File src, File destDir) throws IOException {
        // The copy is always named "engine.exe" inside filesDir/engine.
        File destFile = new File(destDir, "engine.exe");
        // skip if dest appears identical to source (size+mtime heuristic)
        if (destFile.exists() && src.length() == destFile.length() && src.lastModified() == destFile.lastModified()) {
            return destFile.getAbsolutePath();
        }
        try (FileInputStream is = new FileInputStream(src);
             FileChannel iChannel = is.getChannel();
             FileOutputStream os = new FileOutputStream(destFile);
             FileChannel oChannel = os.getChannel()) {
            // A single transferFrom call; a short transfer throws instead of retrying.
            long xfer = oChannel.transferFrom(iChannel, 0, iChannel.size());
            if (xfer < iChannel.size()) throw new IOException("File copy failed");
        } finally {
            // keep lastModified equal to source for next startup check
            destFile.setLastModified(src.lastModified());
        }
        return destFile.getAbsolutePath();
    }

    /** chmod +x the given file */
    private void chmod(String exePath) throws IOException {
        if (!EngineUtil.chmod(exePath)) {
            throw new IOException("chmod failed");
        }
    }

    private boolean getPreferLinkerExec() {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sp.getBoolean(KEY_PREFER_LINKER, false);
        } catch (Throwable t) { return false; }
    }

    private void setPreferLinkerExec(boolean v) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_PREFER_LINKER, v).apply();
        } catch (Throwable ignore) {}
    }

}

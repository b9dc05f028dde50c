/*
 * Handles the part of a UCI engine that is common to every way of running one. Subclasses start
 * the process and move lines in and out. initialize calls startProcess, sends uci and feeds every
 * reply line to UCIOptions until uciok. getUCIOptions and initOptions therefore see the engine's
 * options only after initialize; shutDown empties them.
 */
package com.example.qnjisuanqi.engine;

import java.io.File;

/**
 * The part of a UCI engine that does not depend on how the engine runs: start-up with the uci
 * handshake, and the options the engine lists.
 */
public abstract class UCIEngineBase implements UciEngine {
    /** The uci handshake in initialize gives up after this long. */
    private static final long HANDSHAKE_TIMEOUT_MS = 2000;

    /**
     * Filled during initialize and emptied by shutDown; getUCIOptions hands out this same object.
     */
    private final UCIOptions options = new UCIOptions();

    /** Start the engine process. */
    protected abstract void startProcess();

    /** The file that holds this engine's saved options. */
    protected abstract File getOptionsFile();

    /** Check if loaded options are ok. */
    public abstract boolean optionsOk(EngineOptions engineOptions);

    /**
     * Starts the process, sends "uci" and registers each option the engine lists until uciok.
     * The handshake also ends when the output closes or HANDSHAKE_TIMEOUT_MS has passed.
     */
    @Override
    public void initialize() {
        startProcess();
        writeLineToEngine("uci");
        // HANDSHAKE_TIMEOUT_MS in nanoseconds, 2000 * 1_000_000 = 2_000_000_000 ns, counted from
        // just after the uci line was sent.
        long deadline = System.nanoTime() + HANDSHAKE_TIMEOUT_MS * 1_000_000L;
        while (true) {
            // Rounded down to whole milliseconds, so less than 1 ms left counts as 0 and ends the
            // loop rather than asking for a 0 ms read.
            int remainMs = (int) ((deadline - System.nanoTime()) / 1_000_000L);
            if (remainMs <= 0) break;
            String line = readLineFromEngine(remainMs);
            // A timed-out read returns "", which addOption ignores, so the loop reads again until
            // the deadline.
            if (line == null || "uciok".equals(line.trim())) break;
            // Lines such as "id name ..." are passed in too, and addOption skips them.
            options.addOption(line);
        }
    }

    /** Sends the hash size of the engine options when the engine has a Hash option. */
    public void initOptions(EngineOptions engineOptions) {
        // Only an engine that listed Hash during the handshake gets this line; before initialize
        // nothing is listed, so nothing is sent.
        if (options.getOption("Hash") != null) {
            writeLineToEngine("setoption name Hash value " + engineOptions.hashMB);
        }
    }

    /** The engine is gone, and so are its options. */
    @Override
    public void shutDown() {
        options.clear();
    }

    @Override
    public UCIOptions getUCIOptions() {
        return options;
    }
}

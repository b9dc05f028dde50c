/*
 * Declares how EngineManager talks to a UCI engine: initialize it once, write command lines, read
 * reply lines with a timeout, read its options and shut it down.
 */
package com.example.qnjisuanqi.engine;

/**
 * A UCI engine as EngineManager drives it: started once, then fed lines and read line by line.
 */
public interface UciEngine {

    /** Reports engine failures back to the caller. */
    interface Report {
        void reportError(String errMsg);
    }

    /** Starts the engine process and runs the uci handshake. */
    void initialize();

    /** Stops the engine process; the instance is not started again. */
    void shutDown();

    /**
     * Callers pass the line without a trailing newline, as UCIEngineBase does with "uci".
     */
    void writeLineToEngine(String data);

    /**
     * @return the next line; "" when nothing arrived within the timeout, null when the output is
     *     closed
     */
    String readLineFromEngine(int millisecondsTimeout);

    /** The options the engine listed during the handshake. */
    UCIOptions getUCIOptions();
}

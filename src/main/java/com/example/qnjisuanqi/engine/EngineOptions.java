/*
 * Mutable holder of engine settings with defaults of a 16 MB hash and every boolean off; the four
 * path fields are visible only inside this package.
 */
package com.example.qnjisuanqi.engine;

public final class EngineOptions {
    public int hashMB = 16;
    public boolean unSafeHash = false;

    public boolean hints = false;
    public boolean hintsEdit = false;
    public boolean rootProbe = false;
    public boolean engineProbe = false;
    String gtbPath = "";
    String gtbPathNet = "";
    String rtbPath = "";
    String rtbPathNet = "";
    public String networkID = "";
    public String workDir = "";
}

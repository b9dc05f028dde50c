/*
 * Static helpers used around running an engine binary: classifying an engine file, making it
 * executable, lowering a process's priority, probing CPU features in /proc/cpuinfo, reading the
 * ELF header, and checking for a noexec mount. The helpers that read files or start processes
 * catch their own I/O and process failures and fall back to a fixed answer, so callers get a
 * boolean, int or string instead of an exception. They keep no mutable state.
 */
package com.example.qnjisuanqi.engine;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class EngineUtil {
    private static final String TAG = "EngineUtil";


    /**
     * Directory name that marks an open-exchange engine; isOpenExchangeEngine compares it with the
     * name of the engine file's immediate parent.
     */
    public static final String openExchangeDir = "oex";

    public static final Object nativeLock = new Object();

    public static String internalStockFishName() {
        return "stockfish";
    }

    /**
     * Reads the first four chars, decoded with the platform default charset, and matches them to
     * NETE; a file shorter than four chars, a read that returns fewer, or an IOException yields
     * false.
     */
    public static boolean isNetEngine(String engineFilePath) {
        try (InputStream inputStream = new FileInputStream(engineFilePath);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
            char[] netIdent = new char[4];
            int cnt = inputStreamReader.read(netIdent);
            if (cnt == 4) {
                String s = new String(netIdent);
                return "NETE".equals(s);
            }
        } catch (IOException ignore) {
        }
        return false;
    }

    /**
     * Only the immediate parent's name counts: /a/oex/sf gives true, /a/oex/sub/sf gives false,
     * and a bare file name with no parent gives false.
     */
    public static boolean isOpenExchangeEngine(String enginePath) {
        File file = new File(enginePath);
        File parent = file.getParentFile();
        if (parent == null) return false;
        return openExchangeDir.equals(parent.getName());
    }

    /**
     * Tries four ways in turn to make the file owner-executable and returns as soon as canExecute
     * reports true, so an already executable file starts no process; if all four fail it logs and
     * returns the final canExecute result.
     */
    static boolean chmod(String elfFilePath) {
        File f = new File(elfFilePath);
        if (f.canExecute()) return true;
        // ① Java API 尝试 700
        try {
            f.setReadable(true, true);
            f.setExecutable(true, true);
            if (f.canExecute()) return true;
        } catch (Throwable ignore) {}
        // ② Android 原生接口（0700 == 448）
        try {
            // Os.chmod is reached by reflection; any failure, including the class or method being
            // absent, just moves on to the shell commands.
            Class<?> osCls = Class.forName("android.system.Os");
            Method chmod = osCls.getMethod("chmod", String.class, int.class);
            chmod.invoke(null, elfFilePath, 0700);
            if (f.canExecute()) return true;
        } catch (Throwable ignore) {}
        // ③ chmod 命令
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"chmod", "700", elfFilePath});
            // A zero exit status alone is not taken as success; the file must also test
            // executable.
            if (p.waitFor() == 0 && f.canExecute()) return true;
        } catch (Exception ignore) {}
        // ④ /system/bin/toybox
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/toybox", "chmod", "700", elfFilePath});
            if (p.waitFor() == 0 && f.canExecute()) return true;
        } catch (Exception ignore) {}
        Log.w(TAG, "chmod failed, executable=" + f.canExecute());
        return f.canExecute();
    }


    /**
     * Starts renice for the given pid without waiting for it or reading its exit status, so the
     * call returns before the priority changes and a failure is never seen.
     */
    static void reNice(int pid, int niceValue) {
        try {
            Runtime.getRuntime().exec(new String[] {
                    "renice", "-n", String.valueOf(niceValue), "-p", String.valueOf(pid)
            });
        } catch (Exception ignore) {
            // 失败静默即可
        }
    }

    static boolean isSimdSupported() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String lower = line.toLowerCase();
                if (lower.contains("neon") ||
                        lower.contains("asimd") ||
                        lower.contains("asimddp") ||   // 点乘指令
                        lower.contains("sse4_1"))      // x86 场景
                {
                    return true;
                }
            }
        } catch (IOException ignore) { /* 读不到就当平台默认支持 */ }
        return true;
    }

    /**
     * Scans every line of /proc/cpuinfo for a dot-product feature name; an unreadable file or no
     * match gives false.
     */
    static boolean supportsDotProd() {
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String l = line.toLowerCase();
                if (l.contains("asimddp") || l.contains("dotprod")) return true;
            }
        } catch (IOException ignore) {}
        return false;
    }

    /**
     * Returns the 16-bit e_type read little-endian from header bytes 16 and 17, or -1 when one
     * read yields fewer than 20 bytes, the ELF magic is absent, or the file cannot be opened;
     * bytes 03 00 give 3.
     */
    static int elfType(String path) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            byte[] hdr = new byte[20];
            if (raf.read(hdr) < 20) return -1;
            if (hdr[0] != 0x7f || hdr[1] != 'E' || hdr[2] != 'L' || hdr[3] != 'F') return -1;
            return ((hdr[16] & 0xFF) | ((hdr[17] & 0xFF) << 8)); // e_type
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Builds a summary such as ELF64 LE AARCH64 ET_DYN(PIE) from the class byte 4, byte order byte
     * 5, type bytes 16-17 and machine bytes 18-19; values outside the table show their number, for
     * example MACHINE_21.
     */
    static String describeElf(String path) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            byte[] hdr = new byte[64];
            int n = raf.read(hdr);
            if (n < 24) return "unknown";
            if (hdr[0] != 0x7f || hdr[1] != 'E' || hdr[2] != 'L' || hdr[3] != 'F') return "not-elf";
            int eiClass = hdr[4] & 0xFF; // 1=ELF32, 2=ELF64
            int eiData  = hdr[5] & 0xFF; // 1=LE, 2=BE
            String bits = (eiClass == 2) ? "ELF64" : (eiClass == 1) ? "ELF32" : ("ELF?" + eiClass);
            String endi = (eiData == 1) ? "LE" : (eiData == 2) ? "BE" : ("E?" + eiData);
            int type = (hdr[16] & 0xFF) | ((hdr[17] & 0xFF) << 8); // e_type
            int machine = (hdr[18] & 0xFF) | ((hdr[19] & 0xFF) << 8); // e_machine
            String etype = (type == 3) ? "ET_DYN(PIE)" : (type == 2) ? "ET_EXEC" : (type == 1) ? "ET_REL" : ("ET_" + type);
            String mach = (machine == 183) ? "AARCH64" : (machine == 40) ? "ARM" : (machine == 62) ? "X86_64" : (machine == 3) ? "X86" : (machine == 8) ? "MIPS" : ("MACHINE_" + machine);
            return bits + " " + endi + " " + mach + " " + etype;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    static boolean isPIE(String path) {
        return elfType(path) == 3; // ET_DYN=3
    }

    /**
     * Picks the mount point that is the longest string prefix of the canonical path and reports
     * true only if that entry's comma-separated options include noexec; with / and /data both
     * listed, /data/app/x takes the /data options.
     */
    static boolean isOnNoExecMount(String filePath) {
        try {
            File target = new File(filePath);
            String absPath = target.getCanonicalFile().getAbsolutePath();

            BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            String best = null;
            String opts = null;

            while ((line = br.readLine()) != null) {
                String[] parts = line.split(" ");
                // Lines are split on single spaces; field 1 is the mount point, field 3 the
                // options, and lines with fewer than four fields are skipped.
                if (parts.length < 4) continue;

                String mp = parts[1];
                String options = parts[3];

                if (absPath.startsWith(mp)) {
                    if (best == null || mp.length() > best.length()) {
                        best = mp;
                        opts = options;
                    }
                }
            }
            br.close();

            if (opts == null) return false;

            for (String o : opts.split(",")) {
                if ("noexec".equals(o)) return true;
            }
            return false;
        } catch (Throwable ignore) {
            return false;
        }
    }
}

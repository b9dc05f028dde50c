/*
 * Prepares the built-in engine for launch: it copies an engine binary out of the APK assets into
 * the engine directory, places an NNUE network file beside it, and marks the binary executable.
 * The parent ExternalEngine calls copyFile with the target directory. findEngineAssetPathNoAbi and
 * pickPreferredBinary choose which binary under assets/engine to copy, preferring the dotprod
 * build when EngineUtil reports support. The NNUE copy is reused only when its size, a
 * pointer-file check, a companion .sig file and a CRC32 of its first 64 KiB all agree with the
 * asset; otherwise it is deleted, copied again and re-signed. The helpers swallow their errors and
 * report failure through null, empty strings or -1.
 */
package com.example.qnjisuanqi.engine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * ExternalEngine 资产查找与复制适配到内置引擎与 NNUE 文件的定位与拷贝
 */
public class InternalStockFish extends ExternalEngine {
    private static final String TAG = "InternalStockFish";
    /**
     * Source of the AssetManager that every asset listing, open and CRC read in copyFile goes
     * through.
     */
    private final Context context;

    /**
     * 构造内置引擎实例。
     *
     * @param report 上报句柄
     * @param workDir 引擎工作目录
     * @param context Android 上下文
     */
    public InternalStockFish(UciEngine.Report report, String workDir, Context context) {
        // The empty engine path is not used here, because copyFile ignores engineSrc and selects
        // the binary from assets instead.
        super("", workDir, report, context);
        this.context = context;
    }

    /**
     * 由 ExternalEngine 创建时调用，返回实际要执行的可执行文件绝对路径
     *
     * @param engineSrc 未使用；引擎资产从 assets/engine/ 中挑选
     * @param engineDir 本地引擎目录
     * @return 拷贝后的 engine 可执行文件绝对路径。
     * @throws IOException 找不到引擎资产或拷贝引擎失败时
     */
    @Override
    protected String copyFile(File engineSrc, File engineDir) throws IOException {
        // 将 assets 下的引擎拷贝到本地。
        String asset = findEngineAssetPathNoAbi(context, "engine", EngineUtil.supportsDotProd());
        // Without a binary there is nothing to run, so this case reaches the caller as an
        // IOException rather than as a null path.
        if (asset == null) {
            throw new IOException("InternalStockFish: engine asset not found under assets/engine/");
        }
        executableSource = asset;
        // The mkdirs result is not checked; if the directory still cannot be created, the
        // FileOutputStream below throws and copyFile fails with an IOException.
        if (!engineDir.exists()) engineDir.mkdirs();
        // The binary is always written under the fixed name engine, whatever asset name was
        // chosen, so each call overwrites the previous copy.
        File dst = new File(engineDir, "engine");
        try (InputStream is = context.getAssets().open(asset);
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        }
        // Copy NNUE from the assets root next to the engine; reuse an existing copy only if it still matches the asset.
        try {
            final String nnueDstName = "pikafish.nnue";
            final String sigName = nnueDstName + ".sig";
            final File nnueDst = new File(engineDir, nnueDstName);
            final File nnueSig = new File(engineDir, sigName);

            // A reference CRC exists only when the root-level asset exists; otherwise this is
            // null, the expected CRC is empty, both the signature check and the CRC check below
            // fail, and any existing copy is deleted.
            final String defaultNnueAssetForCrc = assetExists(context, nnueDstName) ? nnueDstName : null;
            // Only the first 64 * 1024 = 65536 bytes are hashed, so a cold-start check costs one
            // small read instead of hashing the whole network file.
            final String expectedAssetCrc32 = (defaultNnueAssetForCrc != null) ? assetCrc32Sample(context, defaultNnueAssetForCrc, 64 * 1024) : "";

            // Starts true so that a missing destination, or any exception thrown during
            // validation, ends in a fresh copy.
            boolean needCopy = true;
            try {
                if (nnueDst.exists()) {
                    final long len0 = nnueDst.length();
                    final boolean canRead0 = nnueDst.canRead();
                    final boolean lfs0 = looksLikeGitLfsPointer(nnueDst);
                    // readSmallText returns null when the .sig file is absent or unreadable, which
                    // forces sigMatches to false.
                    final String sigText = readSmallText(nnueSig);
                    // The signature must name the same asset and record the asset's current 64 KiB
                    // CRC, so a changed asset forces a recopy even when the old file is intact.
                    final boolean sigMatches = (sigText != null) && (defaultNnueAssetForCrc != null) && !expectedAssetCrc32.isEmpty()
                            && sigText.contains("asset=" + defaultNnueAssetForCrc)
                            && sigText.contains("crc32_64k=" + expectedAssetCrc32);

                    // Also hashes the existing copy itself, which catches a truncated or altered
                    // file whose signature text still matches.
                    final boolean dstCrcMatches = (defaultNnueAssetForCrc != null) && !expectedAssetCrc32.isEmpty()
                            && expectedAssetCrc32.equals(fileCrc32Sample(nnueDst, 64 * 1024));

                    // Reasonable lower-bound for nnue sizes.
                    // Also require signature match to ensure we overwrite stale files when assets change.
                    final boolean looksValid = canRead0 && !lfs0 && len0 >= 20 * 1024 * 1024 && sigMatches && dstCrcMatches;
                    // Worked case: a readable 30 MiB file with matching signature and CRC is kept;
                    // a file of a few hundred bytes fails the 20 * 1024 * 1024 = 20971520 byte
                    // floor and is deleted.
                    if (looksValid) {
                        needCopy = false;
                    } else {
                        // The stale copy is removed before recopying; the delete result is only
                        // logged, and the copy below overwrites the file in any case.
                        final boolean deleted = nnueDst.delete();
                        Log.w(TAG, "nnue exists but looks invalid or asset changed; delete=" + deleted + ", len=" + len0 + ", canRead=" + canRead0 + ", lfs=" + lfs0 + ", asset=" + defaultNnueAssetForCrc + ", assetCrc32_64k=" + expectedAssetCrc32);
                    }
                }
            } catch (Throwable ignored) {}

            if (needCopy) {
                // These stay null and -1 unless the root asset copies, and the byte count picks
                // between the warning branch and the success branch below.
                String nnueAssetName = null;
                long nnueBytesWritten = -1;

                // assets 根目录下的默认 NNUE
                if (defaultNnueAssetForCrc != null) {
                    // copyAssetIfExistsBytes returns -1 on any failure, so a failed copy takes the
                    // same not-found warning path as a missing asset.
                    nnueBytesWritten = copyAssetIfExistsBytes(context, defaultNnueAssetForCrc, nnueDst);
                    if (nnueBytesWritten >= 0) {
                        nnueAssetName = defaultNnueAssetForCrc;
                    }
                }

                if (nnueBytesWritten < 0) {
                    Log.w(TAG, "nnue not found in assets: tried 'pikafish.nnue'");
                } else {
                    // These diagnostics are read back from disk after the copy, so the log shows
                    // what landed in engineDir, not what was read from the asset.
                    final long fileLen = nnueDst.exists() ? nnueDst.length() : -1;
                    final String head = fileHeadHex(nnueDst, 32);
                    final boolean lfs = looksLikeGitLfsPointer(nnueDst);
                    final String dstCrc32Sample = fileCrc32Sample(nnueDst, 64 * 1024);
                    // The next start compares the asset name and the asset CRC against this
                    // signature; the file CRC, length and timestamp are written for the log only
                    // and are not read by the check above.
                    try {
                        Log.i(TAG, "nnue copied: asset=" + nnueAssetName
                                + ", to=" + nnueDst.getAbsolutePath()
                                + ", bytesWritten=" + nnueBytesWritten
                                + ", fileLen=" + fileLen
                                + ", canRead=" + nnueDst.canRead()
                                + ", headHex=" + head
                                + ", looksLikeLfsPointer=" + lfs
                                + ", crc32_64k=" + dstCrc32Sample);
                        // Persist signature for future cold-start validation.
                        writeSmallText(nnueSig,
                                "asset=" + nnueAssetName + "\n"
                                        + "crc32_64k=" + expectedAssetCrc32 + "\n"
                                        + "file_crc32_64k=" + dstCrc32Sample + "\n"
                                        + "len=" + fileLen + "\n"
                                        + "ts=" + System.currentTimeMillis() + "\n");
                    } catch (Throwable ignored) { }
                }
            }
        } catch (Throwable ignored) { }

        // chmod runs whether or not the NNUE step succeeded; a failure here is swallowed and the
        // path is still returned.
        try {
            EngineUtil.chmod(dst.getAbsolutePath());
        } catch (Throwable ignored) { }
        return dst.getAbsolutePath();
    }

    @Override
    protected boolean keepExeDirFile(File file) {
        // Matches the two file names used in copyFile; the engine binary is not listed, and
        // copyFile rewrites it on every call.
        try {
            // The NNUE file and its signature are kept, so a validated copy can be reused on the
            // next start.
            return "pikafish.nnue".equals(file.getName()) || "pikafish.nnue.sig".equals(file.getName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 不依赖 CPU ABI 的 assets 定位器：在 assets/&lt;dir&gt; 下寻找合适的引擎可执行文件名。
     *
     * @param context Android 上下文
     * @param dir 在 assets 中的目录名
     * @param supportsDotProd 是否优先选择带 dotprod 的变体
     * @return 找到的相对 assets 的路径；找不到或无法打开时为 null
     */
    private static String findEngineAssetPathNoAbi(Context context, String dir, boolean supportsDotProd) {
        try {
            String[] children = context.getAssets().list(dir);
            // A null or empty listing means there is no candidate, so the caller gets null and
            // throws.
            if (children == null || children.length == 0) return null;

            // 先选候选名，再用真实存在性验证。
            String chosen = pickPreferredBinary(children, supportsDotProd);

            // Falls back to whichever name the listing returns first when neither known binary
            // name is present.
            if (chosen == null) {
                chosen = children[0];
            }

            // 忽略目录
            if (chosen.endsWith("/")) return null;

            // Opening and closing the asset checks that the path can be read; if the open fails,
            // the IOException is caught and null is returned.
            String path = dir + "/" + chosen;
            // 确保资产可以打开
            context.getAssets().open(path).close();
            return path;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * 在资产清单中挑选最合适的引擎二进制文件名。
     *
     * @param children 资产清单中的文件名数组
     * @param supportsDotProd 设备是否支持 dotprod
     * @return 选中的文件名；没有已知名称时为 null
     */
    private static String pickPreferredBinary(String[] children, boolean supportsDotProd) {
        String dotprod = null;
        String plain = null;
        // The whole array is scanned, so entry order does not matter: with both names present,
        // supportsDotProd true returns the dotprod name and false returns the plain one.
        for (String child : children) {
            if ("pikafish-armv8-dotprod".equals(child)) {
                dotprod = child;
            }
            if ("pikafish-armv8".equals(child)) {
                plain = child;
            }
        }
        // If only the dotprod name exists on a device without dotprod, this returns null and the
        // caller falls back to children[0].
        if (supportsDotProd && dotprod != null) return dotprod;
        if (plain != null) return plain;
        return null;
    }

    /**
     * 拷贝资产文件，返回写入的实际字节数。
     *
     * @param context Android 上下文
     * @param assetName 源资产名
     * @param dst 目标文件
     * @return 实际写入字节数；失败则为 -1
     */
    private static long copyAssetIfExistsBytes(Context context, String assetName, File dst) {
        // Catching Throwable turns a missing asset, an unwritable destination or a mid-copy error
        // into -1; both streams are closed by try-with-resources.
        try (InputStream is = context.getAssets().open(assetName);
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int len;
            // The counter is a long, so sizes beyond Integer.MAX_VALUE do not overflow.
            long total = 0;
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
                total += len;
            }
            // An empty asset returns 0, which copyFile treats as a successful copy because it
            // tests for >= 0.
            return total;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * 以十六进制形式输出文件前若干字节，便于调试文件头部内容。
     *
     * @param f 目标文件
     * @param maxBytes 最大读取字节数
     * @return 前缀字节的十六进制字符串
     */
    private static String fileHeadHex(File f, int maxBytes) {
        if (f == null || !f.exists()) return "";
        // Clamps the sample to between 1 and 128 bytes; the call in copyFile asks for 32.
        final int n = Math.max(1, Math.min(128, maxBytes));
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] b = new byte[n];
            // A single read may return fewer bytes than requested; only the r bytes actually read
            // are formatted.
            int r = fis.read(b);
            if (r <= 0) return "";
            StringBuilder sb = new StringBuilder(r * 2);
            for (int i = 0; i < r; i++) {
                // Masking turns a signed byte such as -1 into 255, printed as ff; single-digit
                // values get a leading zero, so 10 prints as 0a.
                int v = b[i] & 0xFF;
                if (i > 0) sb.append(' ');
                String h = Integer.toHexString(v);
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * 简单启发式检测文件是否是 Git LFS 指针文件。
     *
     * @param f 目标文件
     * @return 是否疑似 LFS 指针
     */
    private static boolean looksLikeGitLfsPointer(File f) {
        if (f == null || !f.exists()) return false;
        try {
            long len = f.length();
            // Empty files and files over 2048 bytes count as not pointers without being opened, so
            // a real multi-megabyte network file costs only a length check.
            if (len <= 0) return false;
            // Pointer files are tiny; don't read huge files.
            if (len > 2048) return false;
            // At most the first 256 bytes are decoded, which is enough to see the header text
            // tested below.
            byte[] b = new byte[(int) Math.min(256, len)];
            try (FileInputStream fis = new FileInputStream(f)) {
                int r = fis.read(b);
                if (r <= 0) return false;
                String head = new String(b, 0, r, StandardCharsets.UTF_8);
                if (head.contains("git-lfs") || head.startsWith("version https://git-lfs.github.com/spec/v1"))
                    return true;
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 检测 assets 中是否存在指定名称的资产。
     *
     * @param context Android 上下文
     * @param assetName 资产名
     * @return 是否存在
     */
    private static boolean assetExists(Context context, String assetName) {
        // Opening the asset is the existence test; the stream is closed at once, and a failure to
        // close still counts as existing.
        InputStream is;
        try {
            is = context.getAssets().open(assetName);
        } catch (Throwable ignored) {
            return false;
        }
        try {
            is.close();
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * 计算文件前 N 字节的 CRC32（仅用于轻量完整性校验）。
     *
     * @param file 目标文件
     * @param maxBytes 最大读取字节数
     * @return CRC32 十六进制字符串
     */
    private static String fileCrc32Sample(File file, int maxBytes) {
        if (file == null || !file.exists()) return "";
        // A maxBytes below 1 is raised to 1, so at least one byte is requested.
        final int limit = Math.max(1, maxBytes);
        final CRC32 crc = new CRC32();
        final byte[] buf = new byte[8192];
        try (FileInputStream fis = new FileInputStream(file)) {
            int remaining = limit;
            // Stops at the limit or at end of file; a file shorter than 64 KiB is hashed in full.
            while (remaining > 0) {
                int r = fis.read(buf, 0, Math.min(buf.length, remaining));
                if (r <= 0) break;
                crc.update(buf, 0, r);
                remaining -= r;
            }
            // Long.toHexString adds no zero padding; this matches assetCrc32Sample, so equal data
            // gives equal strings.
            return Long.toHexString(crc.getValue());
        } catch (Throwable ignored) {
            // The empty string returned on failure never equals the expected CRC in copyFile,
            // because copyFile rejects an empty expected value first.
            return "";
        }
    }

    /**
     * 仅计算资产文件前 N 字节的 CRC32（用于校验产物是否发生变化）。
     *
     * @param context Android 上下文
     * @param assetName 资产名
     * @param maxBytes 最大读取字节数
     * @return CRC32 十六进制字符串
     */
    private static String assetCrc32Sample(Context context, String assetName, int maxBytes) {
        // Uses the same windowed loop and formatting as fileCrc32Sample, so an asset and an
        // unchanged copy of it produce identical strings.
        try (InputStream is = context.getAssets().open(assetName)) {
            final int limit = Math.max(1, maxBytes);
            final CRC32 crc = new CRC32();
            final byte[] buf = new byte[8192];
            int remaining = limit;
            while (remaining > 0) {
                int r = is.read(buf, 0, Math.min(buf.length, remaining));
                if (r <= 0) break;
                crc.update(buf, 0, r);
                remaining -= r;
            }
            return Long.toHexString(crc.getValue());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * 读取小文本文件内容（用于签名文件）。
     *
     * @param file 目标文件
     * @return 文件内容；文件不存在或失败时返回 null
     */
    private static String readSmallText(File file) {
        try {
            if (file == null || !file.exists()) return null;
            final long len = file.length();
            // Keeps null for a missing file or an error apart from an empty string for a
            // zero-length file.
            if (len <= 0) return "";
            // signature file is tiny; avoid reading large files
            final int cap = (int) Math.min(4096, len);
            byte[] b = new byte[cap];
            try (FileInputStream fis = new FileInputStream(file)) {
                int r = fis.read(b);
                if (r <= 0) return "";
                return new String(b, 0, r, StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 写入小文本文件（用于签名文件）。
     *
     * @param file 目标文件
     * @param text 文件内容
     */
    private static void writeSmallText(File file, String text) {
        if (file == null) return;
        try {
            File parent = file.getParentFile();
            // Creates the parent directory first so that FileOutputStream can open the file;
            // errors are swallowed here and in the write below.
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
        } catch (Throwable ignored) {}
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // A null text produces an empty file; FileOutputStream truncates any earlier content.
            byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
            fos.write(data);
        } catch (Throwable ignored) {
            // best-effort
        }
    }
}

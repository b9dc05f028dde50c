package com.example.qnjisuanqi.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.example.qnjisuanqi.SessionManager;

/**
 * 字体工具类。
 * <p>
 * 提供象棋棋子 Unicode 符号字体的加载功能，
 * 负责加载内置的 "NotoSansSymbols2-Regular.ttf" 字体文件。
 * </p>
 * 使用缓存机制，避免重复加载字体文件，提高性能。
 *
 * @see android.graphics.Typeface
 */
public final class Fonts {
    /** 象棋棋子字体资源名称 */
    private static final String TILE_FONT_ASSET = "NotoSansSymbols2-Regular.ttf";
    /** 缓存的字体对象，避免重复加载 */
    private static volatile Typeface sTileTypeface = null;
    /** 标记是否已尝试加载字体，避免重试 */
    private static volatile boolean sTriedLoadTile = false;

    private Fonts() {
    }

    /**
     * 获取象棋棋子字体（Unicode）。
     * <p>
     * 延迟加载并缓存字体对象，确保多次调用返回同一实例。
     * 字体文件位于 assets 目录下的 "NotoSansSymbols2-Regular.ttf"。
     * </p>
     *
     * @param ctx 应用上下文
     * @return 字体对象；未启用 Unicode 棋子或加载失败时返回 null
     */
    public static Typeface getTileTypeface(Context ctx) {

        // Checked on every call, so turning Unicode tiles off takes effect without touching the
        // cache.
        if (!SessionManager.unicodeTileEnabled()) return null;
        // 避免在 UI 线程频繁触发异常，先检查缓存
        if (sTileTypeface != null) return sTileTypeface;
        // 如果已经尝试过加载且失败，直接返回 null
        if (sTriedLoadTile) return null;
        // Double-checked on volatile fields so the asset is read at most once per process.
        synchronized (Fonts.class) {
            if (sTileTypeface == null && !sTriedLoadTile) {
                try {
                    sTileTypeface = Typeface.createFromAsset(ctx.getAssets(), TILE_FONT_ASSET);
                } catch (Throwable ignore) {
                    sTileTypeface = null;
                } finally {
                    // Set even on failure, including a null ctx, so a failed first load disables
                    // the font until the process restarts.
                    sTriedLoadTile = true;
                }
            }
        }
        return sTileTypeface;
    }

}

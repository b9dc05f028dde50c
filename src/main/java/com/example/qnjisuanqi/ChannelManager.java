/*
 * Reads the CHANNEL value from the manifest meta-data once and caches it along with its lower-case
 * form. It then answers whether that value is one of several fixed channel codes. Each is* check
 * goes through channelLower, which calls getChannel on first use. Because the codes are stored in
 * lower case, input in any case matches, for example "AND888". When the value is missing or cannot
 * be read, "" is cached; it matches no code and is never read again.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 渠道管理器
 * - 从 AndroidManifest 的 CHANNEL meta-data 读取渠道号
 * - 提供百度系列 / 抖音 / 广点通 / 快手 渠道判断
 */
public final class ChannelManager {

    private static final String META_KEY_CHANNEL = "CHANNEL";

    private ChannelManager() {}

    // =============================================
    // 百度系列渠道
    // =============================================
    private static final Set<String> BAIDU_CHANNELS;
    static {
        // Plain HashSet filled once in the static initializer. Lookups must use the lower-cased
        // channel because every entry is lower case.
        Set<String> set = new HashSet<>();
        set.add("and333");
        set.add("and336");
        set.add("and338");
        set.add("and339");
        BAIDU_CHANNELS = set;
    }

    // =============================================
    // 单一渠道
    // =============================================
    private static final String DOUYIN_CHANNEL = "and888";
    private static final String GDT_CHANNEL = "gdt555";
    private static final String KUAISHOU_CHANNEL = "ks555";

    /**
     * Null only before the first getChannel call. After that it is the trimmed value, or "" when
     * none is available.
     */
    private static String sChannel;         // null=未初始化
    private static String sChannelLower;    // 小写缓存

    /* =====================================================
     *  读取渠道（主方法）
     * ===================================================== */
    public static String getChannel(Context context) {
        // A cached value, including "", skips the PackageManager lookup. Unlike AppInfoCache, this
        // reads no volatile flag and takes no lock.
        if (sChannel != null) return sChannel;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String channel = appInfo.metaData.getString(META_KEY_CHANNEL);
                // Empty values and the literal "null" (in any case) are rejected before trimming.
                // A value of spaces passes this test and is stored as "".
                if (!TextUtils.isEmpty(channel) && !"null".equalsIgnoreCase(channel)) {
                    sChannel = channel.trim();
                }
            }
        } catch (Exception e) {
            Log.w("ChannelManager", "读取渠道失败: " + e.getMessage());
        }
        // Guarantees a non-null result, so the callers and the lower-casing below never see null.
        if (sChannel == null) sChannel = "";

        // 缓存小写版本，避免每次 toLowerCase()
        sChannelLower = sChannel.toLowerCase();
        Log.d("ChannelManager", "Channel=" + sChannel);
        return sChannel;
    }

    /** 获取渠道小写（内部使用） */
    private static String channelLower(Context context) {
        // The lower-case cache is null only before the first read. getChannel fills it, so the
        // return value is non-null afterwards.
        if (sChannelLower == null) getChannel(context);
        return sChannelLower;
    }

    /* =====================================================
     *  百度系列渠道
     * ===================================================== */
    public static boolean isBaiduChannel(Context context) {
        String c = channelLower(context);
        // Membership is tested on the lower-cased value. For example, "AND336" becomes "and336"
        // and gives true.
        return c != null && BAIDU_CHANNELS.contains(c);
    }

    /* =====================================================
     *  抖音渠道
     * ===================================================== */
    public static boolean isDouyinChannel(Context context) {
        String c = channelLower(context);
        return c != null && DOUYIN_CHANNEL.equals(c);
    }

    /* =====================================================
     *  广点通渠道
     * ===================================================== */
    public static boolean isGdtChannel(Context context) {
        String c = channelLower(context);
        return c != null && GDT_CHANNEL.equals(c);
    }

    /* =====================================================
     *  快手渠道
     * ===================================================== */
    public static boolean isKuaishouChannel(Context context) {
        String c = channelLower(context);
        return c != null && KUAISHOU_CHANNEL.equals(c);
    }
}

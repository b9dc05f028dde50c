/*
 * Holds process-wide session values in static fields. init() loads the persisted ones once through
 * PrefUtils, and most setters write back through it. Runtime-only values such as score mode,
 * isSvip and the native chess engine parameters live only in memory. Every method that calls
 * ensure() throws IllegalStateException until init() has completed. applyStartParams turns a
 * loosely typed launch map into values through parseIntObj/parseBoolObj and routes many of them
 * through the same setters, so start params overwrite persisted state. Numbers are stored as
 * strings and parsed back in init, and unparsable values fall back to null or a default.
 */
package com.example.qnjisuanqi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * SessionManager (Java)
 * 作用：管理应用运行期会话级数据（Token、游戏名、截屏/屏幕参数、隐私同意、应用包名）。
 * - 使用 PrefUtils 在 init() 时加载已持久化的值，避免进程重启后丢失。
 * - 多数 setter 会同步到 SharedPreferences；运行时参数只保存在内存中。
 * - getter 返回缓存值（可能为 null）。
 */
public final class SessionManager {
    /**
     * Application context kept only so applicationId() can fall back to its package name.
     */
    private static Context appCtx;
    /**
     * Null until init(); setters that dereference it rely on ensure() having passed first.
     */
    private static PrefUtils pref;
    /**
     * Set to true only as the last step of init(), so an exception part-way through leaves it
     * false and a later init() call starts over from the top.
     */
    private static boolean inited = false;

    /**
     * All state and behaviour are static; this instance carries no state of its own.
     */
    public static final SessionManager INSTANCE = new SessionManager();
    private SessionManager() {}

    /**
     * Guard shared by setters and several getters; plain getters that skip it return the field's
     * initial value before init().
     */
    private static void ensure() {
        if (!inited) throw new IllegalStateException("SessionManager not initialized");
    }

    // === Keys ===
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_GAME_NAME = "gameName";
    private static final String KEY_SCREEN_MODE = "screenMode";
    private static final String KEY_SCREEN_TYPE = "screenType";
    /**
     * The stored key "aimodel" matches the start-param key read in applyStartParams.
     */
    private static final String KEY_AI_MODEL = "aimodel";
    private static final String KEY_CPU_OR_GPU = "cpuOrgpu";
    private static final String KEY_MODEL_PLATFORM = "modelPlatform";
    /**
     * Present in preferences only while a non-blank override is set; clearing removes the key so
     * init() reloads null.
     */
    private static final String KEY_USER_CONFIG_OVERRIDE_JSON = "userConfigOverrideJson";
    private static final String KEY_ACCEPTED = "accepted";

    private static final String KEY_APP_ID = "appId";
    private static final String KEY_OAID = "oaid";
    // Float window (Android overlay) position
    private static final String KEY_FLOAT_X = "float_x";
    private static final String KEY_FLOAT_Y = "float_y";
    private static final String KEY_FLOAT_BOARD_X = "float_board_x";
    private static final String KEY_FLOAT_BOARD_Y = "float_board_y";
    private static final String KEY_FLOAT_BOARD_SCALE = "float_board_scale";

    // XiangQi runtime state (may come from start params)
    private static final String KEY_RUNNING_COLLAPSED = "running_collapsed";
    private static final String KEY_XQ_THEME = "xq_theme";
    private static final String KEY_XQ_THEME_METRICS_JSON = "xq_theme_metrics_json";
    private static final String KEY_XQ_MY_SIDE = "xq_my_side";
    private static final String KEY_XQ_BOARD_FLIPPED = "xq_board_flipped";

    // Game tips config (JSON string)
    private static final String KEY_GAME_TIPS_JSON = "xq_game_tips_json";
    /**
     * Value format is a comma-separated list of positive ints, such as "12,7", written by
     * persistGdtReportedOrderIds and parsed back in init().
     */
    private static final String KEY_GDT_REPORTED_ORDER_IDS = "gdt_reported_order_ids";

    /**
     * Persisted as a decimal string; init() accepts it only when it parses to a value greater than
     * zero.
     */
    private static final String KEY_MAX_ADVICE_ITEMS = "max_advice_items";

    // Float window TTS setup (switch)
    private static final String KEY_FLOAT_TTS_ENABLED = "xq_float_tts_enabled";

    // === State fields (cached) ===
    private static String _accessToken = "";
    /**
     * Cached mirrors of persisted values: null means never set, or not parsable when init() loaded
     * it.
     */
    private static String _gameName = null;
    private static String _screenMode = null;
    private static String _screenType = null;
    private static Integer _aiModel = null;
    private static Integer _cpuOrgpu = null;
    private static Integer _modelPlatform = null;
    private static String _userConfigOverrideJson = null;
    private static String _oaid = null;
    private static Integer _floatX = null;
    private static Integer _floatY = null;
    private static Integer _floatBoardX = null;
    private static Integer _floatBoardY = null;
    private static Float _floatBoardScale = null;
    private static Boolean _runningCollapsed = null;
    private static String _xqTheme = null;
    private static String _xqThemeMetricsJson = null;
    private static String _xqMySide = null;
    private static Boolean _xqBoardFlipped = null;
    private static String _gameTipsJson = null;
    /**
     * Memory-only flags with no ensure() in their setters, so they reset to false on each process
     * start.
     */
    private static boolean sUnicodeTileEnabled = false;
    private static boolean sUseFanAbbr = false;
    /**
     * Starts at 1 and only ever holds a value greater than zero.
     */
    private static int sMaxAdviceItems = 1;
    // Runtime scoreMode from start params (not persisted)
    private static Integer _scoreModeRuntime = null;
    // Native chess engine params (来自启动参数 chess_*)
    private static Integer _chessAiSkillLevel = null;
    /**
     * Filled only by applyStartParams and never persisted, so each stays null in a new process
     * until start params arrive.
     */
    private static Integer _chessOpponentSkillLevel = null;
    private static String _rulePreset = null;
    private static Integer _chessEngineSearchMode = null;
    private static Integer _chessEngineSearchDepth = null;
    private static Integer _chessEngineSearchTimeMs = null;
    private static Integer _chessEngineRouteMode = null;
    private static Integer _chessEngineHashMb = null;
    private static Integer _chessEngineThreads = null;
    private static Integer _chessEngineMultiPv = null;
    /**
     * Kept in the range 1..5; applyStartParams maps any other supplied value to 1.
     */
    private static Integer _xqRecognitionEfficiencyPreset = null;
    private static Integer _chessOpeningBookSource = null;
    private static Integer _chessOpeningLocalBookId = null;
    private static Integer _chessOpeningOffbookMoves = null;
    /**
     * Filled only from start params; the seconds value is kept at 1 or more.
     */
    private static Boolean _xqTurnStuckPromoteEnabled = null;
    private static Integer _xqTurnStuckPromoteSeconds = null;
    /**
     * LinkedHashSet keeps insertion order, so the persisted string lists ids in the order they
     * were marked and duplicates are stored once.
     */
    private static final Set<Integer> sGdtReportedOrderIds = new LinkedHashSet<>();

    // === Initialization ===
    public static void init(Context context) {
        // A repeated call returns at once, even with a different context, so the first successful
        // call fixes the state.
        if (inited) return;
        // Uses the application context so the static fields never retain an Activity.
        pref = new PrefUtils(context.getApplicationContext());
        appCtx = context.getApplicationContext();

        // Load persisted values into cached fields
        _accessToken = pref.getString(KEY_ACCESS_TOKEN, "");
        _gameName = pref.getString(KEY_GAME_NAME, null);
        _screenMode = pref.getString(KEY_SCREEN_MODE, null);
        _screenType = pref.getString(KEY_SCREEN_TYPE, null);
        // The field is declared further down, but its null initializer runs at class
        // initialization, before init() can be called, so the loaded value is kept.
        _acceptedPrivacy = pref.getBoolean(KEY_ACCEPTED, false);
        // The package name is cached in memory and also written to preferences; a failed write is
        // ignored because only the memory copy is read back.
        _appId = context.getPackageName();
        try {
            pref.putString(KEY_APP_ID, _appId);
        } catch (Throwable ignored) {}

        _oaid = pref.getString(KEY_OAID, null);
        try {
            // Positions are stored as strings; a value such as "abc" throws NumberFormatException,
            // leaving null so ensureFloatWindowPositionInit later supplies defaults.
            String fx = pref.getString(KEY_FLOAT_X, null);
            _floatX = fx != null ? Integer.parseInt(fx) : null;
        } catch (Throwable ignored) { _floatX = null; }
        try {
            String fy = pref.getString(KEY_FLOAT_Y, null);
            _floatY = fy != null ? Integer.parseInt(fy) : null;
        } catch (Throwable ignored) { _floatY = null; }

        try {
            String fx = pref.getString(KEY_FLOAT_BOARD_X, null);
            _floatBoardX = fx != null ? Integer.parseInt(fx) : null;
        } catch (Throwable ignored) { _floatBoardX = null; }
        try {
            String fy = pref.getString(KEY_FLOAT_BOARD_Y, null);
            _floatBoardY = fy != null ? Integer.parseInt(fy) : null;
        } catch (Throwable ignored) { _floatBoardY = null; }

        try {
            String fs = pref.getString(KEY_FLOAT_BOARD_SCALE, null);
            _floatBoardScale = fs != null ? Float.parseFloat(fs) : null;
        } catch (Throwable ignored) { _floatBoardScale = null; }

        // Optional persisted ints/jsons
        try {
            String mp = pref.getString(KEY_MODEL_PLATFORM, null);
            _modelPlatform = mp != null ? Integer.parseInt(mp) : null;
        } catch (Throwable ignored) { _modelPlatform = null; }
        try {
            String am = pref.getString(KEY_AI_MODEL, null);
            _aiModel = am != null ? Integer.parseInt(am) : null;
        } catch (Throwable ignored) { _aiModel = null; }
        try {
            String cg = pref.getString(KEY_CPU_OR_GPU, null);
            _cpuOrgpu = cg != null ? Integer.parseInt(cg) : null;
        } catch (Throwable ignored) { _cpuOrgpu = null; }
        try {
            _userConfigOverrideJson = pref.getString(KEY_USER_CONFIG_OVERRIDE_JSON, null);
        } catch (Throwable ignored) { _userConfigOverrideJson = null; }

        // Float panel UI state
        try {
            // Defaults to collapsed (true), so after init() this field is never null.
            _runningCollapsed = pref.getBoolean(KEY_RUNNING_COLLAPSED, true);
        } catch (Throwable ignored) { _runningCollapsed = true; }

        // XiangQi runtime state
        try { _xqTheme = pref.getString(KEY_XQ_THEME, "default"); } catch (Throwable ignored) { _xqTheme = "default"; }
        // Theme defaults to "default" and side to "w"; later getters repeat these defaults for the
        // pre-init case.
        try { _xqThemeMetricsJson = pref.getString(KEY_XQ_THEME_METRICS_JSON, null); } catch (Throwable ignored) { _xqThemeMetricsJson = null; }
        try { _xqMySide = pref.getString(KEY_XQ_MY_SIDE, "w"); } catch (Throwable ignored) { _xqMySide = "w"; }
        try { _xqBoardFlipped = pref.getBoolean(KEY_XQ_BOARD_FLIPPED, false); } catch (Throwable ignored) { _xqBoardFlipped = false; }

        // Game tips JSON cache
        try { _gameTipsJson = pref.getString(KEY_GAME_TIPS_JSON, null); } catch (Throwable ignored) { _gameTipsJson = null; }

        // Clears first so the set mirrors preferences exactly; for example "12, 0,x,,7" yields
        // {12, 7}, because blanks, non-numbers and non-positive ids are skipped one by one.
        try {
            sGdtReportedOrderIds.clear();
            String persistedIds = pref.getString(KEY_GDT_REPORTED_ORDER_IDS, null);
            if (persistedIds != null) {
                String[] parts = persistedIds.split(",");
                for (String part : parts) {
                    if (part == null) continue;
                    String trimmed = part.trim();
                    if (trimmed.isEmpty()) continue;
                    try {
                        int id = Integer.parseInt(trimmed);
                        if (id > 0) sGdtReportedOrderIds.add(id);
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {
            sGdtReportedOrderIds.clear();
        }

        // 推荐条数
        try {
            // Only a value above zero replaces the default; "0", "-3" or unparsable text keep
            // sMaxAdviceItems at 1.
            String mai = pref.getString(KEY_MAX_ADVICE_ITEMS, null);
            if (mai != null) {
                int n = Integer.parseInt(mai);
                if (n > 0) sMaxAdviceItems = n;
            }
        } catch (Throwable ignored) {}

        // === Debug flag: read from applicationInfo.metaData[IS_DEBUG] ===
        // 支持字符串（"1"/"true"）、布尔值和整数 1 三种写法。
        try {
            // Any exception while reading metadata, including a missing package, leaves the debug
            // flag false.
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Bundle.getString returns null when IS_DEBUG holds a non-String value, which
                // routes booleans and ints to the containsKey branch.
                Object v = ai.metaData.getString("IS_DEBUG");
                if (v != null) v = v.toString().trim();

                if (v != null) {
                    // Only "1" or any casing of "true" turns debug on; "yes" or "0" turn it off.
                    _isDebug = "1".equals(v) || "true".equalsIgnoreCase((String) v);
                } else if (ai.metaData.containsKey("IS_DEBUG")) {
                    // getBoolean yields false for an int entry, so the getInt check catches the
                    // value 1; a boolean true passes the first test.
                    _isDebug = ai.metaData.getBoolean("IS_DEBUG", false)
                            || ai.metaData.getInt("IS_DEBUG", 0) == 1;
                } else {
                    _isDebug = false;
                }
            } else {
                _isDebug = false;
            }
        } catch (Exception ignored) {
            _isDebug = false;
        }
        // Marked initialized only after every load step has run, so ensure() callers always see
        // fully loaded fields.
        inited = true;
    }

    /**
     * 安全初始化：可被多处调用，保证不会因未初始化抛异常。
     */
    public static void safeInit(Context context) {
        // If init() throws, the failure is only logged and inited stays false, so later methods
        // that call ensure() still throw.
        if (!inited) {
            try { init(context); } catch (Throwable t) {
                android.util.Log.w("SessionManager", "safeInit failed: " + t.getMessage());
            }
        }
    }

    // === Getters / Setters (Java-friendly) ===
    public static void setAccessToken(String token) { ensure(); _accessToken = token; pref.putString(KEY_ACCESS_TOKEN, token); }
    /**
     * Stores an empty string rather than removing the key, so accessToken() returns "" and not
     * null after clearing.
     */
    public static void clearAccessToken() { setAccessToken(""); }
    public static String accessToken() { ensure(); return _accessToken; }

    public static void setGameName(String name) { ensure(); _gameName = name; pref.putString(KEY_GAME_NAME, name); }
    /**
     * Skips ensure(), so it returns null before init() instead of throwing.
     */
    public static String gameName() { return _gameName; }

    // screenMode 以字符串持久化
    public static void setScreenMode(String mode) { ensure(); _screenMode = mode; pref.putString(KEY_SCREEN_MODE, mode); }
    /**
     * Holds whatever string was set; applyStartParams converts numeric modes to their decimal
     * text, for example 2 becomes "2".
     */
    public static String screenMode() { return _screenMode; }

    public static void setScreenType(String type) { ensure(); _screenType = type; pref.putString(KEY_SCREEN_TYPE, type); }
    public static String screenType() { return _screenType; }

    // aiModel int 存储为字符串
    public static void setAiModel(int model) { ensure(); _aiModel = model; pref.putString(KEY_AI_MODEL, Integer.toString(model)); }
    /**
     * Returns null when never set or when the persisted text failed to parse in init().
     */
    public static Integer aiModel() { return _aiModel; }

    public static void setCpuOrgpu(int mode) { ensure(); _cpuOrgpu = mode; pref.putString(KEY_CPU_OR_GPU, Integer.toString(mode)); }
    public static Integer cpuOrgpu() { return _cpuOrgpu; }

    // modelPlatform 存储为字符串
    public static void setModelPlatform(int mode) { ensure(); _modelPlatform = mode; pref.putString(KEY_MODEL_PLATFORM, Integer.toString(mode)); }
    public static Integer modelPlatform() { return _modelPlatform; }

    /**
     * Null, empty or whitespace-only input clears both the cache and the stored key; other input
     * is stored trimmed.
     */
    public static void setUserConfigOverrideJson(String json) {
        ensure();
        String trimmed = json == null ? "" : json.trim();
        if (trimmed.isEmpty()) {
            _userConfigOverrideJson = null;
            try { pref.remove(KEY_USER_CONFIG_OVERRIDE_JSON); } catch (Throwable ignored) {}
            return;
        }
        _userConfigOverrideJson = trimmed;
        try { pref.putString(KEY_USER_CONFIG_OVERRIDE_JSON, trimmed); } catch (Throwable ignored) {}
    }
    public static String userConfigOverrideJson() { return _userConfigOverrideJson; }

    // oaid
    public static String oaid() { return _oaid; }
    /**
     * Passing null stores null through PrefUtils, and oaidSafe() then reports it as "".
     */
    public static void setOaid(String oaid) { ensure(); _oaid = oaid; pref.putString(KEY_OAID, oaid); }

    /**
     * Trims and maps the Chinese aliases to ids, for example "  玉石 " becomes "yushi" and null or
     * blank becomes "default"; any other text is kept as given, case included.
     */
    public static void setXqTheme(String theme) {
        ensure();
        String t = theme == null ? "" : theme.trim();
        if (t.isEmpty()) t = "default";
        // Normalize a few common aliases
        if ("默认".equals(t)) t = "default";
        if ("玉石".equals(t)) t = "yushi";
        if ("简约".equals(t)) t = "simple";
        _xqTheme = t;
        try { pref.putString(KEY_XQ_THEME, t); } catch (Throwable ignored) {}
    }

    public static void setXqThemeMetricsJson(String json) {
        ensure();
        String trimmed = json == null ? "" : json.trim();
        if (trimmed.isEmpty()) {
            _xqThemeMetricsJson = null;
            try { pref.remove(KEY_XQ_THEME_METRICS_JSON); } catch (Throwable ignored) {}
            return;
        }
        _xqThemeMetricsJson = trimmed;
        try { pref.putString(KEY_XQ_THEME_METRICS_JSON, trimmed); } catch (Throwable ignored) {}
    }

    /**
     * Normalizes to "b" or "w" only; for example "Black" becomes "b", "红" becomes "w", and
     * unrecognized input such as "x" also becomes "w".
     */
    public static void setXqMySide(String side) {
        ensure();
        String s = side == null ? "" : side.trim();
        // The Chinese forms are compared against the trimmed original s, while the Latin forms use
        // the lowercased copy, so "BLACK" and "black" match alike.
        String norm = s.toLowerCase();
        // Accept: 'b'/'black'/'hei'/'黑' or 'w'/'red'/'hong'/'r'/'红'; anything else means 'w'
        if ("b".equals(norm) || "black".equals(norm) || "hei".equals(norm) || "黑".equals(s)) norm = "b";
        else if ("w".equals(norm) || "red".equals(norm) || "hong".equals(norm) || "r".equals(norm) || "红".equals(s)) norm = "w";
        else norm = "w";
        _xqMySide = norm;
        try { pref.putString(KEY_XQ_MY_SIDE, norm); } catch (Throwable ignored) {}
    }

    public static void setXqBoardFlipped(boolean flipped) {
        ensure();
        _xqBoardFlipped = flipped;
        try { pref.putBoolean(KEY_XQ_BOARD_FLIPPED, flipped); } catch (Throwable ignored) {}
    }

    /**
     * Memory-only setters without ensure(); safe to call before init().
     */
    public static void setUnicodeTileEnabled(boolean enabled) { sUnicodeTileEnabled = enabled; }
    public static boolean unicodeTileEnabled() { return sUnicodeTileEnabled; }

    public static void setUseFanAbbr(boolean enabled) { sUseFanAbbr = enabled; }
    public static boolean useFanAbbr() { return sUseFanAbbr; }

    /**
     * No ensure(): before init() pref is null, so the value stays in memory only, and init() later
     * replaces it if a persisted count exists. Values of zero or less are ignored.
     */
    public static void setMaxAdviceItems(int n) {
        if (n > 0) {
            sMaxAdviceItems = n;
            // 同步持久化
            try {
                if (pref != null) pref.putString(KEY_MAX_ADVICE_ITEMS, Integer.toString(n));
            } catch (Throwable ignored) {}
        }
    }
    /**
     * Both accessors return the same cached count.
     */
    public static int maxAdviceItems() { return sMaxAdviceItems; }
    public static int getMaxAdviceItems() { return sMaxAdviceItems; }

    // ===== 悬浮窗：折叠状态 =====
    public static void setRunningPanelCollapsed(boolean collapsed) {
        // Persists the collapsed flag so init() restores it on the next start.
        ensure();
        _runningCollapsed = collapsed;
        try { pref.putBoolean(KEY_RUNNING_COLLAPSED, collapsed); } catch (Throwable ignored) {}
    }
    public static Boolean runningPanelCollapsed() { return _runningCollapsed; }
    /**
     * After init() the field is never null, so def only takes effect before init().
     */
    public static boolean runningPanelCollapsedSafe(boolean def) {
        return _runningCollapsed != null ? _runningCollapsed : def;
    }

    // ===== Float window position =====
    public static void setFloatWindowPosition(int x, int y) {
        // Memory is updated before the writes; if the first put throws, the second is skipped and
        // only memory holds the new y.
        ensure();
        _floatX = x;
        _floatY = y;
        try {
            pref.putString(KEY_FLOAT_X, Integer.toString(x));
            pref.putString(KEY_FLOAT_Y, Integer.toString(y));
        } catch (Throwable ignored) {}
    }

    /**
     * Board window position is kept separately from the panel position but follows the same
     * store-as-string scheme.
     */
    public static void setFloatBoardWindowPosition(int x, int y) {
        ensure();
        _floatBoardX = x;
        _floatBoardY = y;
        try {
            pref.putString(KEY_FLOAT_BOARD_X, Integer.toString(x));
            pref.putString(KEY_FLOAT_BOARD_Y, Integer.toString(y));
        } catch (Throwable ignored) {}
    }

    /**
     * A scale of zero or below is replaced by 1.0 before caching and storing, so -2 is saved as
     * 1.0.
     */
    public static void setFloatBoardWindowScale(float scale) {
        ensure();
        if (scale <= 0f) scale = 1.0f;
        _floatBoardScale = scale;
        try { pref.putString(KEY_FLOAT_BOARD_SCALE, Float.toString(scale)); } catch (Throwable ignored) {}
    }

    public static Float floatBoardWindowScale() { return _floatBoardScale; }
    /**
     * Also rejects a non-positive scale that init() may have loaded from preferences without
     * checking.
     */
    public static float floatBoardWindowScaleSafe(float def) {
        return (_floatBoardScale != null && _floatBoardScale > 0f) ? _floatBoardScale : def;
    }

    public static Integer floatWindowX() { return _floatX; }
    public static Integer floatWindowY() { return _floatY; }

    public static Integer floatBoardWindowX() { return _floatBoardX; }
    public static Integer floatBoardWindowY() { return _floatBoardY; }

    /**
     * Missing coordinates read as 0; the boxed getters above report null instead.
     */
    public static int floatWindowXSafe() { return _floatX != null ? _floatX : 0; }
    public static int floatWindowYSafe() { return _floatY != null ? _floatY : 0; }

    /**
     * Replaces both coordinates when either is missing, so a stored x with an unparsable y is
     * still reset to (defX, defY).
     */
    public static void ensureFloatWindowPositionInit(int defX, int defY) {
        ensure();
        if (_floatX == null || _floatY == null) {
            _floatX = defX;
            _floatY = defY;
            try {
                pref.putString(KEY_FLOAT_X, Integer.toString(defX));
                pref.putString(KEY_FLOAT_Y, Integer.toString(defY));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Same as the non-Safe version, including the ensure() throw before init().
     */
    public static void ensureFloatWindowPositionInitSafe(int defX, int defY) { ensureFloatWindowPositionInit(defX, defY); }

    public static int floatBoardWindowXSafe() { return _floatBoardX != null ? _floatBoardX : 0; }
    public static int floatBoardWindowYSafe() { return _floatBoardY != null ? _floatBoardY : 0; }

    /**
     * The board default copies the panel position axis by axis; for example panel (100, null) with
     * defaults (0, 50) gives board (100, 50).
     */
    public static void ensureFloatBoardWindowPositionInit(int defX, int defY) {
        ensure();
        if (_floatBoardX == null || _floatBoardY == null) {
            // Default to the float panel position if available
            if (_floatX != null) defX = _floatX;
            if (_floatY != null) defY = _floatY;
            _floatBoardX = defX;
            _floatBoardY = defY;
            try {
                pref.putString(KEY_FLOAT_BOARD_X, Integer.toString(defX));
                pref.putString(KEY_FLOAT_BOARD_Y, Integer.toString(defY));
            } catch (Throwable ignored) {}
        }
    }

    public static void ensureFloatBoardWindowPositionInitSafe(int defX, int defY) { ensureFloatBoardWindowPositionInit(defX, defY); }

    /**
     * Stored through putBooleanSync, unlike the other flags here, which use putBoolean.
     */
    public static void setAccepted(boolean accepted) {
        ensure();
        _acceptedPrivacy = accepted;
        try { pref.putBooleanSync(KEY_ACCEPTED, accepted); } catch (Throwable ignored) {}
    }

    /**
     * Usable before init(): with pref null, the persisted value logs as null, and the in-memory
     * value is null too.
     */
    public static void dumpAcceptedState() {
        try {
            Boolean persisted = pref != null ? Boolean.valueOf(pref.getBoolean(KEY_ACCEPTED, false)) : null;
            android.util.Log.d("SessionManager", "dumpAcceptedState: persisted=" + persisted + ", in-memory=" + _acceptedPrivacy);
        } catch (Throwable t) {
            android.util.Log.w("SessionManager", "dumpAcceptedState failed: " + t.getMessage());
        }
    }

    // 从启动参数读取会话设置
    public static void applyStartParams(Map<?, ?> map) {
        // A null map passes the guarded log call but then throws NullPointerException at the first
        // map.get.
        ensure();
        try {
            android.util.Log.d("SessionManager", "applyStartParams incoming=" + map.toString());
        } catch (Throwable ignored) {}

        Object o;
        // A non-String name is ignored and leaves the current game name unchanged.
        if ((o = map.get("name")) instanceof String) setGameName((String) o);
        // 允许传入整数；否则按字符串处理
        if ((o = map.get("screenMode")) instanceof String) {
            String sm = ((String) o).trim();
            if (!sm.isEmpty()) setScreenMode(sm);
        } else {
            Integer smInt = parseIntObj(map.get("screenMode"));
            if (smInt != null) setScreenMode(Integer.toString(smInt));
        }
        // Only an Integer value is accepted here; a String or Long screenType is ignored.
        if ((o = map.get("screenType")) instanceof Integer) setScreenType(Integer.toString((Integer)o));
        // parseIntObj accepts 3, 3.0 or "3" alike, and each accepted value is persisted through
        // its setter.
        Integer aimodel = parseIntObj(map.get("aimodel")); if (aimodel != null) setAiModel(aimodel);
        Integer cpuOrgpu = parseIntObj(map.get("cpuOrgpu")); if (cpuOrgpu != null) setCpuOrgpu(cpuOrgpu);
        Integer modelPlatform = parseIntObj(map.get("modelPlatform")); if (modelPlatform != null) setModelPlatform(modelPlatform);

        // 启动参数覆盖 UserConfig
        try {
            // A Map is serialized to JSON with Gson; an absent or null key clears the override;
            // any other type, such as a String, leaves it unchanged.
            Object uco = map.get("userConfigOverride");
            if (uco instanceof Map) {
                setUserConfigOverrideJson(new Gson().toJson(uco));
            } else if (uco == null) {
                // 缺失或显式传 null 表示清除覆盖
                setUserConfigOverrideJson(null);
            }
        } catch (Throwable ignored) {}

        // scoreMode：若 map 中出现则同步运行时值（不写 SharedPreferences）
        Integer scoreModeInt = parseIntObj(map.get("scoreMode"));
        // Changed only when the key parses to an int; the value is never written to preferences.
        if (scoreModeInt != null) {
            _scoreModeRuntime = scoreModeInt;
        }
        // isSvip：运行时会员参数，用于门控悬浮窗 TTS 等功能
        try {
            // Accepts Boolean, number or strings such as "1"/"yes"; an unrecognized value leaves
            // the runtime flag unchanged.
            Boolean isSvip = parseBoolObj(map.get("isSvip"));
            if (isSvip != null) _isSvipRuntime = isSvip;
        } catch (Throwable ignored) {}

        // XiangQi runtime params (best-effort)
        try {
            // boardTheme is consulted only when xqTheme is absent or null; a non-String xqTheme
            // such as 5 blocks the fallback and nothing is set.
            Object ut = map.get("xqTheme");
            if (ut == null) ut = map.get("boardTheme");
            if (ut instanceof String) {
                String t = ((String) ut).trim();
                if (!t.isEmpty()) setXqTheme(t);
            }
        } catch (Throwable ignored) {}
        try {
            // Same rule as userConfigOverride: a Map is stored as JSON, null or absent clears, and
            // any other type is ignored.
            Object metrics = map.get("xqThemeMetrics");
            if (metrics instanceof Map) {
                setXqThemeMetricsJson(new Gson().toJson(metrics));
            } else if (metrics == null) {
                // missing or explicit null means clear metrics
                setXqThemeMetricsJson(null);
            }
        } catch (Throwable ignored) {}
        try {
            // mySide wins over xqMySide; normalization to "b"/"w" happens in setXqMySide.
            Object ms = map.get("mySide");
            if (ms == null) ms = map.get("xqMySide");
            if (ms instanceof String) {
                String t = ((String) ms).trim();
                if (!t.isEmpty()) setXqMySide(t);
            }
        } catch (Throwable ignored) {}
        try {
            // Takes the first non-null among five alias keys; text parseBoolObj does not know,
            // such as "maybe", yields null and leaves the flag unchanged.
            Object fb = map.get("xqBoardFlipped");
            if (fb == null) fb = map.get("boardFlipped");
            if (fb == null) fb = map.get("flipBoard");
            if (fb == null) fb = map.get("boardFlip");
            if (fb == null) fb = map.get("boardRotate");
            Boolean flipped = parseBoolObj(fb);
            if (flipped != null) setXqBoardFlipped(Boolean.TRUE.equals(flipped));
        } catch (Throwable ignored) {}

        // MultiPV（限制在 1~500）同时作为推荐条数
        try {
            // Clamped to 1..500, for example 0 becomes 1 and 800 becomes 500. The advice count is
            // persisted through setMaxAdviceItems, while _chessEngineMultiPv stays in memory only.
            Integer pv = parseIntObj(map.get("chess_engine_multipv"));
            if (pv == null) pv = parseIntObj(map.get("multiPv"));
            if (pv == null) pv = parseIntObj(map.get("multipv"));
            if (pv != null) {
                int v = pv;
                if (v < 1) v = 1;
                if (v > 500) v = 500;
                setMaxAdviceItems(v);
                _chessEngineMultiPv = v;
            }
        } catch (Throwable ignored) {}

        // Native engine params
        try {
            Integer v = parseIntObj(map.get("chess_ai_skill_level"));
            if (v != null) _chessAiSkillLevel = v;
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("chess_opponent_skill_level"));
            if (v != null) _chessOpponentSkillLevel = v;
        } catch (Throwable ignored) {}
        try {
            Object r = map.get("rulePreset");
            // Falls through to the next alias when a key is missing or holds a non-String, and a
            // blank string keeps the previous preset.
            if (!(r instanceof String)) r = map.get("rule_preset");
            if (!(r instanceof String)) r = map.get("chess_repetition_rule");
            if (r instanceof String) {
                String s = ((String) r).trim();
                if (!s.isEmpty()) _rulePreset = s;
            }
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("chess_engine_search_mode"));
            if (v != null) _chessEngineSearchMode = v;
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("chess_engine_search_depth"));
            if (v != null) _chessEngineSearchDepth = v;
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("chess_engine_search_time_ms"));
            // Raised to at least 1000 ms, so a supplied 200 is stored as 1000.
            if (v != null) _chessEngineSearchTimeMs = Math.max(1000, v);
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("chess_engine_route_mode"));
            if (v != null) _chessEngineRouteMode = v;
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("chess_engine_hash_mb"));
            if (v != null) _chessEngineHashMb = v;
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("chess_engine_threads"));
            if (v != null) _chessEngineThreads = v;
        } catch (Throwable ignored) {}
        try {
            Integer v = parseIntObj(map.get("xq_recognition_efficiency_preset"));
            // Values 1..5 are kept and anything else becomes 1; for example 7 gives 1 and 3 gives
            // 3.
            if (v != null) _xqRecognitionEfficiencyPreset = (v >= 1 && v <= 5) ? v : 1;
        } catch (Throwable ignored) {}

        // 开局库来源
        try {
            Integer v = parseIntObj(map.get("chess_opening_book_source"));
            if (v != null) _chessOpeningBookSource = v;
        } catch (Throwable ignored) {}
        // 选中的本地开局库 id
        try {
            Integer v = parseIntObj(map.get("chess_opening_local_book_id"));
            if (v != null) _chessOpeningLocalBookId = v;
        } catch (Throwable ignored) {}
        // 出库步数
        try {
            Integer v = parseIntObj(map.get("chess_opening_offbook_moves"));
            if (v != null) _chessOpeningOffbookMoves = v;
        } catch (Throwable ignored) {}

        // 回合卡住时的提升设置
        try {
            // Only Boolean or Number values count here, with non-zero meaning true; a String such
            // as "true" is ignored, unlike the parseBoolObj keys.
            Object en = map.get("xq_turn_stuck_promote_enabled");
            if (en instanceof Boolean) {
                _xqTurnStuckPromoteEnabled = (Boolean) en;
            } else if (en instanceof Number) {
                _xqTurnStuckPromoteEnabled = (((Number) en).intValue() != 0);
            }
        } catch (Throwable ignored) {}
        try {
            Integer sec = parseIntObj(map.get("xq_turn_stuck_promote_seconds"));
            // Raised to at least 1, so 0 or -5 are stored as 1.
            if (sec != null) _xqTurnStuckPromoteSeconds = Math.max(1, sec);
        } catch (Throwable ignored) {}
        try {
            // Logs the values after all updates, so the log shows merged state rather than the
            // incoming map.
            android.util.Log.d("SessionManager", "applyStartParams stored gameName=" + _gameName
                    + ", screenMode=" + _screenMode + ", screenType=" + _screenType
                    + ", aiModel=" + _aiModel + ", cpuOrgpu=" + _cpuOrgpu + ", modelPlatform=" + _modelPlatform
                    + ", scoreMode=" + _scoreModeRuntime);
            android.util.Log.d("xq.native.trace", "native_params routeMode=" + _chessEngineRouteMode
                    + " searchMode=" + _chessEngineSearchMode
                    + " timeMs=" + _chessEngineSearchTimeMs
                    + " hashMb=" + _chessEngineHashMb
                    + " threads=" + _chessEngineThreads);
        } catch (Throwable ignored) {}
    }

        /**
         * Getters for start-param engine values; each returns null until applyStartParams supplied
         * it in this process.
         */
        public static Integer chessAiSkillLevel() { return _chessAiSkillLevel; }
        public static Integer chessOpponentSkillLevel() { return _chessOpponentSkillLevel; }
        public static String rulePreset() { return _rulePreset; }
        public static Integer chessEngineSearchMode() { return _chessEngineSearchMode; }
        public static Integer chessEngineSearchDepth() { return _chessEngineSearchDepth; }
        public static Integer chessEngineSearchTimeMs() { return _chessEngineSearchTimeMs; }
        public static Integer chessEngineRouteMode() { return _chessEngineRouteMode; }
        public static Integer chessEngineHashMb() { return _chessEngineHashMb; }
        public static Integer chessEngineThreads() { return _chessEngineThreads; }
        public static Integer chessEngineMultiPv() { return _chessEngineMultiPv; }
        public static Integer xqRecognitionEfficiencyPreset() { return _xqRecognitionEfficiencyPreset; }
        public static Integer chessOpeningBookSource() { return _chessOpeningBookSource; }
        public static Integer chessOpeningLocalBookId() { return _chessOpeningLocalBookId; }
        public static Integer chessOpeningOffbookMoves() { return _chessOpeningOffbookMoves; }

    public static Boolean xqTurnStuckPromoteEnabled() { return _xqTurnStuckPromoteEnabled; }
    public static Integer xqTurnStuckPromoteSeconds() { return _xqTurnStuckPromoteSeconds; }

    /**
     * Defaults cover the pre-init case, when the fields are still null.
     */
    public static String xqTheme() { return _xqTheme != null ? _xqTheme : "default"; }
    public static String xqThemeMetricsJson() { return _xqThemeMetricsJson; }
    public static String xqMySide() { return _xqMySide != null ? _xqMySide : "w"; }
    /**
     * A null flag reads as not flipped.
     */
    public static boolean xqBoardFlipped() { return Boolean.TRUE.equals(_xqBoardFlipped); }

    /**
     * Blank or null input removes the stored JSON; other input is trimmed and persisted.
     */
    public static void setGameTipsConfigJson(String json) {
        ensure();
        String trimmed = json == null ? "" : json.trim();
        if (trimmed.isEmpty()) {
            _gameTipsJson = null;
            try { pref.remove(KEY_GAME_TIPS_JSON); } catch (Throwable ignored) {}
            return;
        }
        _gameTipsJson = trimmed;
        try { pref.putString(KEY_GAME_TIPS_JSON, trimmed); } catch (Throwable ignored) {}
    }

    public static String gameTipsConfigJson() { return _gameTipsJson; }

    /**
     * Writes ids in insertion order, for example {5, 9} becomes "5,9"; an empty set removes the
     * key rather than storing "".
     */
    private static void persistGdtReportedOrderIds() {
        ensure();
        if (sGdtReportedOrderIds.isEmpty()) {
            try { pref.remove(KEY_GDT_REPORTED_ORDER_IDS); } catch (Throwable ignored) {}
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Integer id : sGdtReportedOrderIds) {
            if (id == null) continue;
            int value = id.intValue();
            if (value <= 0) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(value);
        }
        try { pref.putString(KEY_GDT_REPORTED_ORDER_IDS, sb.toString()); } catch (Throwable ignored) {}
    }

    /**
     * Ids of zero or below are never stored, so they always report false.
     */
    public static boolean hasReportedGdtOrder(int orderId) {
        ensure();
        if (orderId <= 0) return false;
        return sGdtReportedOrderIds.contains(orderId);
    }

    /**
     * add() returns false for an id already present, so duplicates skip the preferences rewrite.
     */
    public static void markGdtOrderReported(int orderId) {
        ensure();
        if (orderId <= 0) return;
        if (sGdtReportedOrderIds.add(orderId)) {
            persistGdtReportedOrderIds();
        }
    }

    // === Float window board: TTS enable ===
    // Return whether the user enabled TTS for float window.
    public static boolean floatTtsEnabled() {
        // Reads preferences on every call instead of a cached field.
        ensure();
        try { return pref.getBoolean(KEY_FLOAT_TTS_ENABLED, false); }
        catch (Throwable ignored) { return false; }
    }

    public static void setFloatTtsEnabled(boolean enabled) {
        ensure();
        try { pref.putBoolean(KEY_FLOAT_TTS_ENABLED, enabled); } catch (Throwable ignored) {}
    }

    // TTS takes effect only for SVIP users with the switch on.
    public static boolean floatTtsEffectivelyEnabled() {
        // && short-circuits: when isSvip() is false, floatTtsEnabled() and its ensure() are not
        // reached, so this returns false even before init().
        return isSvip() && floatTtsEnabled();
    }

    /**
     * Memory-only; a restart leaves score mode null until start params or this setter provide it.
     */
    public static void setScoreModeRuntime(int mode) {
        ensure();
        _scoreModeRuntime = mode;
    }
    public static Integer scoreModeRuntime() { return _scoreModeRuntime; }
    /**
     * def is used only while no score mode has been set.
     */
    public static int scoreModeRuntimeSafe(int def) { return _scoreModeRuntime != null ? _scoreModeRuntime : def; }

    // 切换 1<->3 并写入运行时（不持久化）
    public static int toggleScoreMode13() {
        ensure();
        // An unset mode counts as 1 and so becomes 3; any current value other than 1, such as 2 or
        // 3, becomes 1.
        int cur = scoreModeRuntimeSafe(1);
        int next = (cur == 1) ? 3 : 1;
        _scoreModeRuntime = next;
        try { android.util.Log.d("SessionManager", "toggleScoreMode13: " + cur + " -> " + next); } catch (Throwable ignored) {}
        return next;
    }

    // === Helpers ===
    private static Integer parseIntObj(Object o) {
        // Numbers are narrowed with intValue, so 2.9 gives 2. Strings are trimmed and must be
        // plain integers: " 7 " gives 7, while "2.9" fails parsing and gives null.
        if (o == null) return null;
        try {
            if (o instanceof Integer) return (Integer) o;
            if (o instanceof Number) return ((Number) o).intValue();
            if (o instanceof String) {
                String s = ((String) o).trim();
                if (s.isEmpty()) return null;
                return Integer.parseInt(s);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Numbers are truncated before the zero test, so 0.5 reads as false. Strings match 1/0,
     * true/false or yes/no ignoring case, and anything else, such as "on", gives null.
     */
    private static Boolean parseBoolObj(Object o) {
        if (o == null) return null;
        try {
            if (o instanceof Boolean) return (Boolean) o;
            if (o instanceof Number) return ((Number) o).intValue() != 0;
            if (o instanceof String) {
                String s = ((String) o).trim();
                if (s.isEmpty()) return null;
                if ("1".equals(s)) return Boolean.TRUE;
                if ("0".equals(s)) return Boolean.FALSE;
                if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
                if ("yes".equalsIgnoreCase(s)) return Boolean.TRUE;
                if ("no".equalsIgnoreCase(s)) return Boolean.FALSE;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Alias of runningPanelCollapsedSafe with the same default rule.
     */
    public static boolean isRunningPanelCollapsedSafe(boolean def) { return runningPanelCollapsedSafe(def); }

    // === Debug & Runtime flags ===
    /**
     * 调试模式总开关：由 init() 从 meta-data 的 `IS_DEBUG` 读取。
     * - 未设置或读取失败时为 false。
     */
    private static Boolean _isDebug = null;
    /**
     * False when the flag is null, which is its state before init().
     */
    public static boolean isDebug() { return Boolean.TRUE.equals(_isDebug); }

    // 手动重置引擎能力已关闭
    public static boolean manualResetEnabled() { return false; }

    // 应用包名缓存（运行时初始化后提供）
    private static String _appId = null;
    /**
     * After init() _appId holds the package name captured there; the appCtx lookup, or "" when
     * appCtx is null, applies only if _appId is null.
     */
    public static String applicationId() {
        ensure();
        String id = _appId;
        if (id == null) {
            id = SessionManager.appCtx != null ? SessionManager.appCtx.getPackageName() : "";
        }
        return id;
    }
    /**
     * Same behaviour as applicationId(), including the throw before init().
     */
    public static String applicationIdSafe() { return applicationId(); }

    /**
     * These wrappers turn null into "" for callers that need a non-null string.
     */
    public static String gameNameSafe() { String g = gameName(); return g != null ? g : ""; }
    public static String screenModeSafe() { String s = screenMode(); return s != null ? s : ""; }
    public static String oaidSafe() { String v = oaid(); return v != null ? v : ""; }

    // === Compatibility helpers ===
    public static boolean acceptedSafe() { return accepted(); }

    // === Privacy accepted flag ===
    private static Boolean _acceptedPrivacy = null;
    /**
     * Reads false until init() loads the persisted flag or setAccepted runs.
     */
    public static boolean accepted() { return Boolean.TRUE.equals(_acceptedPrivacy); }

    // === Runtime member flag ===
    // 运行时 isSvip 缓存（不持久化）
    private static Boolean _isSvipRuntime = null;
    /**
     * Set only by applyStartParams or setIsSvipRuntime and never persisted, so it reads false at
     * each process start.
     */
    public static boolean isSvip() { return Boolean.TRUE.equals(_isSvipRuntime); }
    /**
     * Unlike the value from applyStartParams, this setter requires init() to have run.
     */
    public static void setIsSvipRuntime(boolean isSvip) { ensure(); _isSvipRuntime = isSvip; }
}

/*
 * Application subclass that sets up app-wide state at process start and gates every tracking and
 * analytics SDK on privacy consent. onCreate always initializes AppInfoCache and the session, then
 * returns early if consent is missing. onPrivacyAcceptedChanged(true) later runs the same chain:
 * base URL, each SDK init, FlutterChannelManager and EngineBootstrap. Each init method checks
 * consent, and most also check a boolean flag, the package name, the channel from ChannelManager
 * and manifest meta-data. A missing value skips the init without setting the flag, so a later call
 * can try again.
 */
package com.example.qnjisuanqi;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mobads.action.BaiduAction;
import com.example.qnjisuanqi.engine.EngineBootstrap;
import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.IGetter;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.norbeza.appsdk.BaiduAttributionFlow;
import com.norbeza.appsdk.DouyinAttributionInitializer;
import com.qq.gdt.action.ChannelType;
import com.qq.gdt.action.GDTAction;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {


    /**
     * Read from SessionManager in onCreate and overwritten by onPrivacyAcceptedChanged; every init
     * method except initDouyinIfNeeded re-checks it itself, so calling one directly without
     * consent does nothing.
     */
    private boolean privacyAccepted = false;
    private final DouyinAttributionInitializer douyinInitializer = new DouyinAttributionInitializer();
    private boolean umengInited = false;
    private boolean gdtInited = false;
    /**
     * Set before GDTAction.init runs, while gdtInited is set only after success, so a GDT init
     * that throws is never retried in this process.
     */
    private boolean gdtInitAttempted = false;
    private boolean kuaishouInited = false;
    private boolean baiduInited = false;

    private static final String TAG = "AppLife";
    private static final String META_GDT_ACTION_SET_ID = "GDT_ACTION_SET_ID";
    private static final String META_GDT_ACTION_SECRET_KEY = "GDT_ACTION_SECRET_KEY";
    private static final String META_KS_MONITOR_APP_ID = "KS_MONITOR_APP_ID";
    private static final String META_KS_MONITOR_APP_NAME = "KS_MONITOR_APP_NAME";
    /**
     * Per-package attribution settings that resolveBaiduCfg returns; fetchOaid is passed to
     * BaiduAttributionFlow.initialize.
     */
    private static final class BaiduCfg {
        final int siteId;
        final String appKey;
        final boolean fetchOaid;

        BaiduCfg(int siteId, String appKey, boolean fetchOaid) {
            this.siteId = siteId;
            this.appKey = appKey;
            this.fetchOaid = fetchOaid;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything below reads AppInfoCache, including isDebug and getUmengKey.
        AppInfoCache.init(this);

        // Session setup runs even without consent, because acceptedSafe below reads the stored
        // consent from SessionManager.
        initSessionAndCache();

        Log.setDebug(AppInfoCache.isDebug());
        boolean debug = AppInfoCache.isDebug();
        android.util.Log.i("AppInit", "isDebug=" + debug + ", nativeHttpLogging=" + (debug ? "enabled" : "disabled"));
        privacyAccepted = SessionManager.acceptedSafe();
        Log.e(TAG, "privacyAccepted=" + privacyAccepted);

        // Without consent, onCreate stops here and onPrivacyAcceptedChanged(true) runs the SDK
        // inits later, and sets up the base URL, FlutterChannelManager and EngineBootstrap too.
        if (!privacyAccepted) {
            return;
        }
        com.example.qnjisuanqi.Constants.initBaseUrlByPackage(getPackageName());


        initUmengIfAccepted();
        // Loaded here whatever the channel; initBaiduIfNeeded loads it again, and a second
        // System.loadLibrary of an already loaded library is ignored.
        safeLoadMsaoaid();
        initBaiduIfNeeded();
        initDouyinIfNeeded();
        initGdtIfNeeded();
        initKuaishouIfNeeded();
        FlutterChannelManager.getInstance(this);

        try {
            // A bootstrap failure is logged rather than rethrown, so onCreate still completes.
            EngineBootstrap.initialize(this);
        } catch (Throwable t) {
            Log.w(TAG, "EngineBootstrap init fail: " + t.getMessage());
        }
    }

    /**
     * Any failure in SessionManager is logged and shown as a toast. The toast has its own try
     * because it can fail too. logDebugInfo runs in both cases.
     */
    private void initSessionAndCache() {
        try {
            SessionManager.init(this);
            SessionManager.accessToken();
        } catch (Throwable t) {
            Log.w(TAG, "SessionManager init failed: " + t.getMessage());
            try {
                Toast.makeText(this, "Session init fail", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
        }

        AppInfoCache.logDebugInfo(this);
    }

    /**
     * A null or blank key returns before umengInited is set, so a later call retries. preInit must
     * come before init.
     */
    private void initUmengIfAccepted() {
        if (!privacyAccepted) return;
        if (umengInited) return;

        String key = AppInfoCache.getUmengKey();
        if (key == null || key.trim().isEmpty()) {
            Log.w(TAG, "umeng key missing, skip init");
            return;
        }

        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(this, key, "android");
        UMConfigure.init(this, key, "android", UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        UmengReporter.init(this);
        umengInited = true;
    }

    /** True if this process is the chess app package. */
    private boolean isChessFlavor() {
        // The comparison ignores case, so an upper-case package name also counts as the chess
        // package.
        return "com.laojiefang.chess".equalsIgnoreCase(getPackageName());
    }

    /**
     * Checks run in order: consent, done flag, chess package, channel, app id. The app name falls
     * back from KS_MONITOR_APP_NAME to APP_NAME and then to the package name. For example, with
     * neither meta-data entry set, the package name is used.
     */
    private void initKuaishouIfNeeded() {
        if (!privacyAccepted) return;
        if (kuaishouInited) return;
        if (!isChessFlavor()) {
            Log.i(TAG, "skip Kuaishou init: package=" + getPackageName());
            return;
        }
        if (!ChannelManager.isKuaishouChannel(this)) return;

        String appId = getManifestString(META_KS_MONITOR_APP_ID);
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "skip Kuaishou init: missing KS_MONITOR_APP_ID");
            return;
        }

        String appName = getManifestString(META_KS_MONITOR_APP_NAME);
        if (TextUtils.isEmpty(appName)) {
            appName = getManifestString("APP_NAME");
        }
        if (TextUtils.isEmpty(appName)) {
            appName = getPackageName();
        }

        try {
            String channel = ChannelManager.getChannel(this);
            TurboAgent.init(
                    TurboConfig.TurboConfigBuilder.create(this)
                            .setAppId(appId)
                            .setAppName(appName)
                            .setAppChannel(channel)
                            .setEnableDebug(AppInfoCache.isDebug())
                            .build()
            );
            // kuaishouInited is set only after both init and onAppActive succeed; a throw leaves
            // it false so a later call retries.
            TurboAgent.onAppActive();
            kuaishouInited = true;
            Log.i(TAG, "Kuaishou monitor init done, channel=" + channel);
        } catch (Throwable t) {
            Log.w(TAG, "Kuaishou monitor init fail: " + t.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent consent changes run the init chain one at a time. Passing
     * false only records the flag and tears nothing down. Passing true repeats onCreate's chain,
     * apart from the separate native library load, and the done flags turn repeat calls into
     * no-ops for Umeng, Baidu, GDT and Kuaishou.
     */
    public synchronized void onPrivacyAcceptedChanged(boolean accepted) {
        this.privacyAccepted = accepted;
        if (accepted) {
            Log.setDebug(AppInfoCache.isDebug());
            com.example.qnjisuanqi.Constants.initBaseUrlByPackage(getPackageName());
            initUmengIfAccepted();
            initBaiduIfNeeded();
            initDouyinIfNeeded();
            initGdtIfNeeded();
            initKuaishouIfNeeded();
            FlutterChannelManager.getInstance(this);
            try {
                EngineBootstrap.initialize(this);
            } catch (Throwable t) {
                Log.w(TAG, "EngineBootstrap init fail: " + t.getMessage());
            }
        }
    }

    private void initGdtIfNeeded() {
        if (!privacyAccepted) return;
        if (gdtInited) return;
        // A missing package, channel or manifest value returns before this flag is set, so only a
        // real init attempt blocks later ones.
        if (gdtInitAttempted) {
            Log.i(TAG, "skip GDT init: already attempted in this process");
            return;
        }
        if (!isChessFlavor()) {
            Log.i(TAG, "skip GDT init: package=" + getPackageName());
            return;
        }
        if (!ChannelManager.isGdtChannel(this)) return;

        String actionSetId = getManifestString(META_GDT_ACTION_SET_ID);
        String secretKey = getManifestString(META_GDT_ACTION_SECRET_KEY);
        if (TextUtils.isEmpty(actionSetId) || TextUtils.isEmpty(secretKey)) {
            Log.w(TAG, "skip GDT init: missing setId/secretKey in AndroidManifest meta-data");
            return;
        }

        try {
            gdtInitAttempted = true;
            String channelId = ChannelManager.getChannel(this);
            GDTAction.init(this, actionSetId, secretKey, ChannelType.CHANNEL_TENCENT, channelId);
            GDTAction.start();
            gdtInited = true;
            Log.i(TAG, "GDTAction init done, channelId=" + channelId + ", package=" + getPackageName());
        } catch (Throwable t) {
            Log.w(TAG, "GDTAction init fail: " + t.getMessage());
        }
    }

    /**
     * Returns "" when metaData is absent, the key is missing or the lookup throws, so callers only
     * test TextUtils.isEmpty. Non-string values go through String.valueOf and trim; an integer
     * entry 42 comes back as "42".
     */
    private String getManifestString(String key) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                    getPackageName(),
                    PackageManager.GET_META_DATA
            );
            if (info.metaData == null) return "";
            Object value = info.metaData.get(key);
            if (value == null) return "";
            return String.valueOf(value).trim();
        } catch (Throwable t) {
            Log.w(TAG, "read manifest meta fail key=" + key + " err=" + t.getMessage());
            return "";
        }
    }

    /**
     * Checks the channel before consent and keeps no flag of its own, so repeat calls go straight
     * to douyinInitializer.
     */
    private void initDouyinIfNeeded() {
        if (!ChannelManager.isDouyinChannel(this)) return;
        if (!privacyAccepted) {
            return;
        }
        douyinInitializer.initialize(this, TAG);
    }

    /**
     * An unmatched package returns before baiduInited is set. The flag is set once initBaiduSdk
     * returns; if it throws, the flag stays false.
     */
    private void initBaiduIfNeeded() {
        if (!ChannelManager.isBaiduChannel(this)) {
            return;
        }
        if (!privacyAccepted) {
            return;
        }
        if (baiduInited) return;

        String pkg = getPackageName();
        BaiduCfg cfg = resolveBaiduCfg(pkg);
        if (cfg == null) {
            Log.w(TAG, "未匹配到百度配置, pkg=" + pkg);
            return;
        }

        safeLoadMsaoaid();
        initBaiduSdk(cfg);
        baiduInited = true;
    }

    /**
     * Failure is only logged, so a device without the library still starts.
     */
    private void safeLoadMsaoaid() {
        try {
            System.loadLibrary("msaoaidsec");
            Log.e(TAG, "msaoaidsec loaded");
        } catch (Throwable t) {
            Log.w(TAG, "load msaoaidsec fail: " + t.getMessage());
        }
    }

    /**
     * Connects BaiduAttributionFlow to its dependencies: BaiduAction calls for the SDK steps,
     * SessionManager for the cached and persisted OAID, DeviceID for a fresh OAID, a main-looper
     * Handler as the executor, and Log for tracing.
     */
    private void initBaiduSdk(BaiduCfg cfg) {
        new BaiduAttributionFlow(
                new BaiduAttributionFlow.Sdk() {
                    @Override
                    public void initialize() {
                        BaiduAction.setPrintLog(true);
                        BaiduAction.init(App.this, cfg.siteId, cfg.appKey);
                    }

                    @Override
                    public void setOaid(String oaid) {
                        BaiduAction.setOaid(oaid);
                    }

                    @Override
                    public void setActivateInterval() {
                        BaiduAction.setActivateInterval(App.this, 7);
                    }

                    @Override
                    public void agreePrivacy() {
                        BaiduAction.setPrivacyStatus(1);
                    }
                },
                new BaiduAttributionFlow.OaidSource() {
                    @Override
                    public String cached() {
                        return SessionManager.oaidSafe();
                    }

                    @Override
                    public void persist(String oaid) {
                        SessionManager.setOaid(oaid);
                    }

                    @Override
                    public void request(BaiduAttributionFlow.OaidListener listener) {
                        // Forwards the DeviceID callback to the flow's listener: complete with the
                        // OAID on success, error with the exception otherwise.
                        DeviceID.getOAID(App.this, new IGetter() {
                            @Override
                            public void onOAIDGetComplete(String oaid) {
                                listener.complete(oaid);
                            }

                            @Override
                            public void onOAIDGetError(Exception error) {
                                listener.error(error);
                            }
                        });
                    }
                },
                command -> new Handler(Looper.getMainLooper()).post(command),
                new BaiduAttributionFlow.Trace() {
                    @Override
                    public void info(String message) {
                        Log.e(TAG, message);
                    }

                    @Override
                    public void warning(String message) {
                        Log.w(TAG, message);
                    }
                }
        ).initialize(cfg.fetchOaid, cfg.siteId, "Baidu_Action init fail: ");
    }


    /**
     * Only the chess package has a config. Any other package gets null, and initBaiduIfNeeded then
     * skips the init.
     */
    private BaiduCfg resolveBaiduCfg(String pkg) {
        switch (pkg) {
            case "com.laojiefang.chess":
                return new BaiduCfg(
                        22855,
                        "YOUR_BAIDU_APP_KEY",
                        true
                );
            default:
                return null;
        }
    }

}

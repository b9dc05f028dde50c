/*
 * Speaks the chess advice shown in a floating window as Chinese speech. Display updates are
 * debounced, turned into a dedupe key and text, and either synthesized at once with
 * synthesizeToFile or held while another utterance is busy. The engine's done callback then plays
 * the wav through AudioTrack or MediaPlayer and drains the held item. All state is static and
 * shared, and callbacks are posted onto the main looper before they touch it. ensureReady must
 * ready the engine first, walking candidate packages until one accepts Chinese; shutdown or
 * rebuildEngine tear it down and reset the state.
 */
package com.example.qnjisuanqi.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.UmengReporter;
import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.beans.SideAdviceSnapshot;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 悬浮窗语音播报控制器。
 * <p>
 * 先用 {@code synthesizeToFile} 把播报内容合成为 wav，再优先用 AudioTrack 播放，失败时回退到 {@link MediaPlayer}。
 * 引擎选择优先尝试讯飞/华为/小米等中文引擎包名；{@link TextToSpeech#setLanguage} 探测失败时仍按回退规则尝试接受引擎。
 */
public final class FloatTtsController {

    private static final String TAG = "FloatTts";
    /**
     * Quiet period for onDisplayUpdated. Each update within 150 ms of the last one restarts the
     * delay. For example, five updates 50 ms apart lead to a single speakForDisplay call, about
     * 150 ms after the final update, carrying only the last data.
     */
    private static final long DISPLAY_DEBOUNCE_MS = 150L;
    /**
     * Text spoken when no advice move can be resolved. It is package-visible and paired with
     * STATE_PENDING as its dedupe key.
     */
    static final String UTTERANCE_PENDING = "正在识别";

    /**
     * Dedupe key for the pending text. Advice keys are STATE_ADVICE_PREFIX plus the move, so a
     * different move gives a different key, while a repeated pending state gives the same key and
     * stays silent.
     */
    private static final String STATE_PENDING = "pending";
    private static final String STATE_ADVICE_PREFIX = "advice|";

    /**
     * Ordered list read by pickInstalledPreferredEngine, which starts the first installed entry.
     * pickNextEngineCandidate uses it as its second tier of fallbacks.
     */
    private static final String[] KNOWN_CHINESE_ENGINE_PACKAGES = {
            "com.iflytek.speechcloud",
            "com.iflytek.inputmethod",
            "com.huawei.hivoice",
            "com.huawei.vassistant",
            "com.baidu.duersdk.opensdk",
            "com.samsung.SMT",
            "com.svox.pico",
            "com.xiaomi.mibrain.speech",
            "com.miui.voiceassist",
    };

    /**
     * Main-looper handler. Listener callbacks, debounce runs and polling are posted here, so the
     * static state below is changed on that looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The single shared engine. ttsReady is set only by markEngineReady. ttsInitializing spans
     * from startEngine until onEngineInited runs or construction throws.
     */
    private static TextToSpeech tts;
    private static boolean ttsReady;
    private static boolean ttsInitializing;
    /**
     * True when the engine was accepted through acceptEngineDespiteLocaleCheck rather than through
     * a successful language or voice choice; it is reported with utterance errors.
     */
    private static boolean localeBypassAccepted;
    /**
     * Application context kept from the last ensureReady or markEngineReady. Cache-dir wav files,
     * audio focus and rebuildEngine all depend on it, so they do nothing before an engine was
     * first requested.
     */
    private static Context appContextRef;
    private static String currentEnginePackage = "";
    /**
     * Packages already attempted in the current engine search, in insertion order. ensureReady and
     * rebuildEngine clear it, and pickNextEngineCandidate skips its members so the fallback chain
     * ends instead of looping.
     */
    private static final LinkedHashSet<String> triedEngines = new LinkedHashSet<>();

    /** {@code advice|<着法>} 或 {@link #STATE_PENDING}；相同则当次不出声。 */
    private static String lastSpokenKey = "";
    /**
     * busy is true from a successful synthesizeToFile until playback finishes or fails.
     * activeContentKey and activeUtteranceId name that one utterance, and callbacks carrying any
     * other id are handled as stale.
     */
    private static boolean busy;
    private static String activeContentKey;
    private static String activeUtteranceId;
    /**
     * One-slot queue for content that arrived while busy. A newer arrival overwrites it, so only
     * the latest held content is spoken after the current utterance.
     */
    private static String heldKey;
    private static String heldUtterance;
    /**
     * Set when the pending text arrives while advice is playing or was last spoken.
     * flushDeferredPendingIfNeeded speaks it once nothing is held, and new advice clears it.
     */
    private static boolean deferredPending;
    /**
     * Inputs to the idle recycle: successful playbacks since the engine became ready, and the
     * elapsedRealtime at that moment, where 0 means not set.
     */
    private static int successfulSpeakCount;
    private static long engineReadyAtMs;
    /**
     * Increasing counter that gives each utterance id and wav file name a distinct number.
     */
    private static long utteranceSeq;

    /** 引擎重建进行中。 */
    private static boolean recycling;
    /** Set once onDisplayUpdated has asked for the engine since the last shutdown. */
    private static boolean readyAskedAfterShutdown;

    /** 说过这么多句或引擎就绪这么久后，在空闲时重建一次客户端。 */
    private static final int RECYCLE_AFTER_SPEAKS = 40;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, that is, one hour of engine age.
     */
    private static final long RECYCLE_AFTER_MS = 60L * 60 * 1000L;

    /**
     * Prefix of every wav written to the cache dir. cleanupTempWavs deletes files by this prefix,
     * so other cache files must not start with it.
     */
    private static final String WAV_PREFIX = "float_tts_";

    /**
     * The MediaPlayer currently owned by playback. releasePlayback clears both this and
     * audioTrack.
     */
    private static MediaPlayer mediaPlayer;
    /** wav 优先走 AudioTrack 播放。 */
    private static android.media.AudioTrack audioTrack;
    /** 正在合成或正在播放的 wav，release 时统一删除。 */
    private static File activeWav;

    /** Names the focus {@link #requestTransientAudioFocus} takes, so it can be abandoned. */
    private static final AudioManager.OnAudioFocusChangeListener AUDIO_FOCUS_OWNER = focusChange -> {
    };

    /**
     * Latest arguments stored by onDisplayUpdated for the debounced flushDisplayUpdate;
     * cancelPendingDisplay clears them.
     */
    private static NewFloatingWindowService pendingService;
    private static CalcGameData pendingData;
    /**
     * Takes and clears the stored arguments before speaking, so an update that arrives during the
     * speak stores fresh ones. A null service means the run has nothing to do.
     */
    private static final Runnable flushDisplayUpdate = new Runnable() {
        @Override
        public void run() {
            NewFloatingWindowService svc = pendingService;
            CalcGameData data = pendingData;
            pendingService = null;
            pendingData = null;
            if (svc == null) {
                return;
            }
            speakForDisplay(svc, data);
        }
    };

    private FloatTtsController() {
    }

    /**
     * Shows the on or muted icon according to SessionManager's effective setting, and dims the
     * muted one to 55% alpha. Views that are not an ImageView are left untouched.
     */
    public static void refreshIcon(View toggleView) {
        if (!(toggleView instanceof ImageView)) {
            return;
        }
        ImageView iv = (ImageView) toggleView;
        boolean on = SessionManager.floatTtsEffectivelyEnabled();
        iv.setImageResource(on ? R.drawable.ic_float_tts_on : R.drawable.ic_float_tts_mute);
        iv.setAlpha(on ? 1.0f : 0.55f);
    }

    /**
     * Looks up the voice toggle inside a window root. A missing view fails refreshIcon's type
     * check, and any lookup error is swallowed.
     */
    public static void refreshIconInRoot(View root) {
        if (root == null) {
            return;
        }
        try {
            refreshIcon(root.findViewById(R.id.ctrl_voice_toggle));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Flips voice output from the toggle. Non-SVIP users get only a toast and a blocked event.
     * Turning off clears the setting, drops any debounced update, stops audio and clears dedupe.
     * Turning on sets the preference only after ensureReady reports success, so a device with no
     * usable engine stays off and shows the failure message.
     */
    public static void onToggleClicked(NewFloatingWindowService svc, View toggleView, ToastHost toastHost) {
        if (svc == null) {
            return;
        }
        if (!SessionManager.isSvip()) {
            if (toastHost != null) {
                toastHost.showToast("语音播报为SVIP专享");
            }
            trackBlockedNonSvip();
            return;
        }

        if (SessionManager.floatTtsEnabled()) {
            SessionManager.setFloatTtsEnabled(false);
            cancelPendingDisplay();
            stopSpeaking();
            clearDedupe();
            refreshIcon(toggleView);
            if (toastHost != null) {
                toastHost.showToast("语音播报已关闭");
            }
            trackToggle(false);
            return;
        }

        // Prefers the floating window's UI context and falls back to the service's application
        // context. Either way, only an application context reaches ensureReady.
        Context uiContext = null;
        try {
            uiContext = svc.getFloatUiContext();
        } catch (Throwable ignored) {
        }
        if (uiContext == null) {
            try {
                uiContext = svc.getApplicationContext();
            } catch (Throwable ignored) {
            }
        }
        if (uiContext == null) {
            return;
        }
        // Handled on the main looper. After enabling, clearDedupe makes the current display speak
        // even if it matches what was said last.
        ensureReady(uiContext.getApplicationContext(), (ok, failMsg) -> MAIN.post(() -> {
            if (!ok) {
                if (toastHost != null) {
                    String msg = failMsg == null ? "当前设备不支持中文语音" : failMsg;
                    toastHost.showToast(msg);
                }
                return;
            }
            SessionManager.setFloatTtsEnabled(true);
            refreshIcon(toggleView);
            if (toastHost != null) {
                toastHost.showToast("语音播报已开启");
            }
            trackToggle(true);
            try {
                clearDedupe();
                onDisplayUpdated(svc, svc.getLastCalcGameData());
            } catch (Throwable ignored) {
            }
        }));
    }

    /**
     * Entry point for each display refresh. When the engine is ready, it stores the newest
     * arguments and restarts the debounce delay. Otherwise it asks for the engine at most once
     * until the next shutdown and replays this same data when the engine is ready; updates
     * arriving meanwhile are dropped, not queued.
     */
    public static void onDisplayUpdated(NewFloatingWindowService svc, CalcGameData data) {
        if (!SessionManager.floatTtsEffectivelyEnabled()) {
            return;
        }
        if (svc == null) {
            return;
        }
        if (!ttsReady || tts == null) {
            // Voice left on while no engine runs (shutdown on the window's stop): the engine is
            // readied once for this window, and the update is spoken when it is ready.
            if (!ttsInitializing && !readyAskedAfterShutdown) {
                readyAskedAfterShutdown = true;
                ensureReady(svc.getApplicationContext(), (ok, failMsg) -> {
                    if (ok) {
                        onDisplayUpdated(svc, data);
                    }
                });
            }
            return;
        }
        pendingService = svc;
        pendingData = data;
        MAIN.removeCallbacks(flushDisplayUpdate);
        MAIN.postDelayed(flushDisplayUpdate, DISPLAY_DEBOUNCE_MS);
    }

    /**
     * Turns data into a key and text. A resolved move M gives the key "advice|M" and the text
     * "AI建议 M", and clears any deferred pending text. No move gives the pending key. The setting
     * and the engine are checked again because either can change during the debounce delay.
     */
    private static void speakForDisplay(NewFloatingWindowService svc, CalcGameData data) {
        if (!SessionManager.floatTtsEffectivelyEnabled()) {
            return;
        }
        if (!ttsReady || tts == null) {
            return;
        }

        String move = resolvePrimaryMoveZh(data);
        if (move != null && !move.isEmpty()) {
            deferredPending = false;
            speakIfChanged(STATE_ADVICE_PREFIX + move, "AI建议 " + move);
        } else {
            speakIfChanged(STATE_PENDING, UTTERANCE_PENDING);
        }
    }

    /**
     * Full teardown. It cancels queued display work, stops audio, clears dedupe and every
     * per-engine field, then shuts the engine down and deletes stray wav files.
     * readyAskedAfterShutdown is reset so the next onDisplayUpdated may ready a new engine.
     * appContextRef is kept, and cleanupTempWavs at the end relies on it.
     */
    public static void shutdown() {
        cancelPendingDisplay();
        stopSpeaking();
        clearDedupe();
        triedEngines.clear();
        busy = false;
        activeContentKey = null;
        activeUtteranceId = null;
        successfulSpeakCount = 0;
        engineReadyAtMs = 0L;
        recycling = false;
        readyAskedAfterShutdown = false;
        deferredPending = false;
        heldKey = null;
        heldUtterance = null;
        currentEnginePackage = "";
        localeBypassAccepted = false;
        // The field is nulled and the listener detached before shutdown, so no later progress
        // callback from the old engine reaches the state here.
        TextToSpeech old = tts;
        tts = null;
        ttsReady = false;
        ttsInitializing = false;
        if (old != null) {
            try {
                old.setOnUtteranceProgressListener(null);
            } catch (Throwable ignored) {
            }
            try {
                old.shutdown();
            } catch (Throwable ignored) {
            }
        }
        cleanupTempWavs();
    }

    /**
     * Abandons the current utterance and the held one, but keeps the engine and lastSpokenKey.
     * Because activeUtteranceId becomes null, later done or playback callbacks of the stopped
     * utterance are treated as stale. Playback and focus are released before the engine is
     * stopped.
     */
    public static void stopSpeaking() {
        busy = false;
        activeContentKey = null;
        activeUtteranceId = null;
        heldKey = null;
        heldUtterance = null;
        deferredPending = false;
        releasePlayback();
        abandonTransientAudioFocus();
        deleteActiveWav();
        if (tts != null) {
            try {
                tts.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Forgets what was last spoken and the held item, so the next speakIfChanged speaks whatever
     * key it gets.
     */
    public static void clearDedupe() {
        lastSpokenKey = "";
        heldKey = null;
        heldUtterance = null;
    }

    /**
     * Calls cb with true once an engine is ready, or with false and a message otherwise. A ready
     * engine is answered at once, possibly on the caller's thread. During an init it polls every
     * 120 ms until the engine is ready or the init ended without success. Otherwise it starts a
     * search at the first installed preferred package, or at the system default when none is
     * installed.
     */
    private static void ensureReady(Context app, ReadyCallback cb) {
        if (app == null) {
            if (cb != null) {
                cb.onResult(false, "当前设备不支持中文语音");
            }
            return;
        }
        appContextRef = app.getApplicationContext();
        if (tts != null && ttsReady) {
            if (cb != null) {
                cb.onResult(true, null);
            }
            return;
        }
        if (ttsInitializing) {
            MAIN.postDelayed(() -> {
                if (ttsReady && tts != null) {
                    if (cb != null) {
                        cb.onResult(true, null);
                    }
                } else if (!ttsInitializing) {
                    if (cb != null) {
                        cb.onResult(false, "当前设备不支持中文语音");
                    }
                } else {
                    ensureReady(app, cb);
                }
            }, 120L);
            return;
        }

        // A fresh search forgets earlier attempts, and records the preferred package first so the
        // fallbacks do not retry it.
        triedEngines.clear();
        String preferred = pickInstalledPreferredEngine(app);
        if (preferred != null) {
            triedEngines.add(preferred);
        }
        startEngine(app, preferred, cb);
    }

    /**
     * Constructs the engine and assigns tts at once; the outcome arrives later through
     * onEngineInited. If construction throws, the engine list of whatever tts holds is used to try
     * the next candidate, and cb gets false only when no candidate is left.
     */
    private static void startEngine(Context app, String enginePackage, ReadyCallback cb) {
        ttsInitializing = true;
        try {
            // An init that arrives once this engine is no longer tts (shutdown or a newer start)
            // is dropped, so it neither starts another engine nor answers cb.
            TextToSpeech[] started = new TextToSpeech[1];
            // The one-slot array lets the listener lambda compare against the engine it belongs
            // to, which is only assigned after the constructor returns.
            TextToSpeech.OnInitListener listener = status -> MAIN.post(() -> {
                if (tts != null && tts == started[0]) {
                    onEngineInited(app, enginePackage, status, cb);
                }
            });
            if (enginePackage != null && !enginePackage.isEmpty()) {
                tts = started[0] = new TextToSpeech(app, listener, enginePackage);
            } else {
                tts = started[0] = new TextToSpeech(app, listener);
            }
        } catch (Throwable t) {
            ttsInitializing = false;
            List<TextToSpeech.EngineInfo> engines = safeGetEngines(tts);
            releaseEngineQuietly();
            if (!tryNextChineseEngine(app, engines, cb) && cb != null) {
                cb.onResult(false, "当前设备不支持中文语音");
            }
        }
    }

    /**
     * On success it records the package, then accepts the engine if a Chinese language or voice
     * applies, or else if the bypass checks accept it. Failing both, it releases the engine and
     * tries the next candidate. On a failure status it records the package and moves on the same
     * way. The chain ends when pickNextEngineCandidate finds nothing untried, and cb then gets
     * false.
     */
    private static void onEngineInited(Context app, String enginePackage, int status, ReadyCallback cb) {
        ttsInitializing = false;
        if (status == TextToSpeech.SUCCESS && tts != null) {
            // With no explicit package, the engine's default package is recorded, so the default
            // engine is not picked again as a fallback.
            String pkg = trimToNull(enginePackage);
            if (pkg == null) {
                try {
                    pkg = trimToNull(tts.getDefaultEngine());
                } catch (Throwable ignored) {
                }
            }
            if (pkg != null) {
                triedEngines.add(pkg);
            }

            if (tryApplyChineseLanguage(tts)) {
                markEngineReady(app, pkg, false);
                if (cb != null) {
                    cb.onResult(true, null);
                }
                return;
            }

            if (acceptEngineDespiteLocaleCheck(tts, app, pkg)) {
                markEngineReady(app, pkg, true);
                if (cb != null) {
                    cb.onResult(true, null);
                }
                return;
            }

            // The engine list is read before release because safeGetEngines needs the engine still
            // held.
            List<TextToSpeech.EngineInfo> engines = safeGetEngines(tts);
            releaseEngineQuietly();
            if (!tryNextChineseEngine(app, engines, cb) && cb != null) {
                cb.onResult(false, "当前设备不支持中文语音");
            }
            return;
        }

        String pkg = trimToNull(enginePackage);
        if (pkg == null && tts != null) {
            try {
                pkg = trimToNull(tts.getDefaultEngine());
            } catch (Throwable ignored) {
            }
        }
        if (pkg != null) {
            triedEngines.add(pkg);
        }
        List<TextToSpeech.EngineInfo> engines = safeGetEngines(tts);
        releaseEngineQuietly();
        if (!tryNextChineseEngine(app, engines, cb) && cb != null) {
            cb.onResult(false, "当前设备不支持中文语音");
        }
    }

    /**
     * Resets the speak count and the age so the idle recycle measures from now, and installs the
     * progress listener. ttsReady is set last among the state changes, and the bypass flag is kept
     * for error reports.
     */
    private static void markEngineReady(Context app, String enginePackage, boolean bypassLocaleCheck) {
        if (app != null) {
            appContextRef = app.getApplicationContext();
        }
        currentEnginePackage = enginePackage == null ? "" : enginePackage;
        localeBypassAccepted = bypassLocaleCheck;
        configureSynthesisDefaults(tts);
        attachProgressListener(tts);
        busy = false;
        activeContentKey = null;
        activeUtteranceId = null;
        successfulSpeakCount = 0;
        engineReadyAtMs = SystemClock.elapsedRealtime();
        recycling = false;
        ttsReady = true;
        trackEngineReady(bypassLocaleCheck);
        Log.i(TAG, "engine ready package=" + currentEnginePackage
                + " bypass=" + bypassLocaleCheck
                + " voice=" + safeVoiceName(tts));
    }

    /**
     * Pins rate and pitch to 1.0. startFileSynth also calls it before each synthesis.
     */
    private static void configureSynthesisDefaults(TextToSpeech engine) {
        if (engine == null) {
            return;
        }
        try {
            engine.setSpeechRate(1.0f);
        } catch (Throwable ignored) {
        }
        try {
            engine.setPitch(1.0f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Media usage with the speech content type, shared by the AudioTrack and MediaPlayer paths so
     * both route the same way.
     */
    private static AudioAttributes speechAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /**
     * Every callback is posted to the main looper before it touches state. onStart only marks busy
     * for the active id, and onDone leads to playback. Both error forms go to handleSynthError,
     * with -1 as the code for the one that gives none.
     */
    private static void attachProgressListener(TextToSpeech engine) {
        if (engine == null) {
            return;
        }
        try {
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    MAIN.post(() -> {
                        if (utteranceId != null && utteranceId.equals(activeUtteranceId)) {
                            busy = true;
                        }
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    MAIN.post(() -> onSynthDone(utteranceId));
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onError(String utteranceId) {
                    MAIN.post(() -> handleSynthError(utteranceId, -1));
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    MAIN.post(() -> handleSynthError(utteranceId, errorCode));
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synthesis finished writing the wav; ids other than the active one are ignored. A file no
     * larger than a bare 44-byte WAV header holds no audio, so it is deleted and the queue drained
     * as a failure that does not count toward the recycle.
     */
    private static void onSynthDone(String utteranceId) {
        if (utteranceId == null || !utteranceId.equals(activeUtteranceId)) {
            return;
        }
        File wav = activeWav;
        if (wav == null || !wav.exists() || wav.length() <= 44L) {
            Log.w(TAG, "synth done but wav missing/empty id=" + utteranceId);
            deleteActiveWav();
            finishCurrentAndDrain(false);
            return;
        }
        playWav(wav, utteranceId);
    }

    /**
     * For the active id, deletes the partial wav and clears the active state. If something is
     * held, the queue drains to that item. Otherwise it clears dedupe and rebuilds the engine, so
     * the next update may speak the same content again.
     */
    private static void handleSynthError(String utteranceId, int errorCode) {
        if (utteranceId == null || !utteranceId.equals(activeUtteranceId)) {
            return;
        }
        Log.w(TAG, "synth error id=" + utteranceId + " code=" + errorCode
                + " engine=" + currentEnginePackage);
        trackUtteranceError(errorCode, "synth");
        deleteActiveWav();
        busy = false;
        activeContentKey = null;
        activeUtteranceId = null;
        if (heldKey != null && heldUtterance != null) {
            finishCurrentAndDrain(false);
            return;
        }
        clearDedupe();
        rebuildEngine();
    }

    /** 先尝试 AudioTrack 播放，失败时回退到 MediaPlayer。 */
    private static void playWav(File wav, String utteranceId) {
        // Focus is requested before either path; finishCurrentAndDrain or stopSpeaking abandons
        // it.
        requestTransientAudioFocus();
        if (playWavWithAudioTrack(wav, utteranceId)) {
            return;
        }
        playWavWithMediaPlayer(wav, utteranceId);
    }

    /**
     * Reads the whole file, parses its PCM header and plays the samples from a static buffer. It
     * returns false when the file is not mono or stereo 8- or 16-bit PCM, or when setup fails, so
     * the caller falls back to MediaPlayer. A marker at the last frame signals the end.
     */
    private static boolean playWavWithAudioTrack(File wav, String utteranceId) {
        try {
            byte[] bytes = readAllBytes(wav);
            WavInfo info = parseWavPcm(bytes);
            if (info == null) {
                return false;
            }
            int channelMask = info.channels == 1
                    ? android.media.AudioFormat.CHANNEL_OUT_MONO
                    : android.media.AudioFormat.CHANNEL_OUT_STEREO;
            int encoding = info.bitsPerSample == 8
                    ? android.media.AudioFormat.ENCODING_PCM_8BIT
                    : android.media.AudioFormat.ENCODING_PCM_16BIT;
            // Bytes per frame: mono 16-bit gives 1 × 16/8 = 2. Then 32,000 data bytes give 16,000
            // frames, which is one second at 16,000 Hz. The max(1, …) keeps the division defined.
            int frameSizeBytes = Math.max(1, info.channels * (info.bitsPerSample / 8));
            int totalFrames = info.dataLength / frameSizeBytes;
            if (totalFrames <= 0) {
                return false;
            }
            int minBuf = android.media.AudioTrack.getMinBufferSize(info.sampleRate,
                    channelMask, encoding);
            if (minBuf <= 0) {
                return false;
            }
            // Static mode needs the whole clip in the buffer, so the buffer is at least the data
            // length.
            int bufSize = Math.max(minBuf, info.dataLength);
            android.media.AudioTrack track = new android.media.AudioTrack.Builder()
                    .setAudioAttributes(speechAudioAttributes())
                    .setAudioFormat(new android.media.AudioFormat.Builder()
                            .setSampleRate(info.sampleRate)
                            .setEncoding(encoding)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(bufSize)
                    .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                    .build();
            // Static mode needs all data written before play. A short write would cut the clip, so
            // the track is released and MediaPlayer is tried instead.
            int written = track.write(bytes, info.dataOffset, info.dataLength);
            if (written < info.dataLength) {
                track.release();
                return false;
            }
            // The marker at totalFrames fires once the last frame has played and serves as the
            // completion signal. The handler checks the id again on the main looper.
            track.setNotificationMarkerPosition(totalFrames);
            track.setPlaybackPositionUpdateListener(
                    new android.media.AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(android.media.AudioTrack t) {
                            MAIN.post(() -> endPlaybackAndDelete(
                                    wav, utteranceId, null, track, true));
                        }

                        @Override
                        public void onPeriodicNotification(android.media.AudioTrack t) {
                        }
                    });
            // The track is stored and busy set before play, so stopSpeaking or releasePlayback can
            // reach it.
            audioTrack = track;
            busy = true;
            track.play();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "AudioTrack play failed, fallback MediaPlayer", t);
            releaseAudioTrackOnly();
            return false;
        }
    }

    /**
     * Fallback path: it prepares synchronously, fixes rate and pitch, then starts. Completion and
     * error go through endPlaybackAndDelete on the main looper with this player, so a stale
     * callback releases exactly this player. Returning true from the error listener keeps
     * MediaPlayer from also calling the completion listener.
     */
    private static void playWavWithMediaPlayer(File wav, String utteranceId) {
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(speechAudioAttributes());
            mp.setDataSource(wav.getAbsolutePath());
            mp.setOnCompletionListener(p -> MAIN.post(() ->
                    endPlaybackAndDelete(wav, utteranceId, mp, null, true)));
            mp.setOnErrorListener((p, what, extra) -> {
                MAIN.post(() -> {
                    Log.w(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
                    trackUtteranceError(what, "play");
                    endPlaybackAndDelete(wav, utteranceId, mp, null, false);
                });
                return true;
            });
            mediaPlayer = mp;
            busy = true;
            mp.prepare();
            lockMediaPlayerRate(mp);
            mp.start();
        } catch (Throwable t) {
            Log.w(TAG, "playWav MediaPlayer failed", t);
            trackUtteranceError(-2, "play");
            // Any setup failure ends the utterance as unsuccessful, with -2 reported as the
            // play-stage error code.
            endPlaybackAndDelete(wav, utteranceId, null, null, false);
        }
    }

    /**
     * Forces speed and pitch 1.0 on the prepared player. Any failure is ignored, and playback
     * keeps the player's current parameters.
     */
    private static void lockMediaPlayerRate(MediaPlayer mp) {
        if (mp == null) {
            return;
        }
        try {
            PlaybackParams params = mp.getPlaybackParams();
            params.setSpeed(1.0f);
            params.setPitch(1.0f);
            mp.setPlaybackParams(params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Transient focus that lets other audio duck, requested before each playback and abandoned
     * when that playback ends, fails or is stopped.
     */
    private static void requestTransientAudioFocus() {
        Context app = appContextRef;
        if (app == null) {
            return;
        }
        try {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) {
                return;
            }
            // Uses the stream-based request and does not check the result, so playback starts even
            // if focus is denied.
            am.requestAudioFocus(AUDIO_FOCUS_OWNER, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        } catch (Throwable ignored) {
        }
    }

    private static void abandonTransientAudioFocus() {
        Context app = appContextRef;
        if (app == null) {
            return;
        }
        try {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.abandonAudioFocus(AUDIO_FOCUS_OWNER);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The single end point for both players. For the active id it releases playback, deletes the
     * wav, counts a success when there was one and drains the queue. For any other id the callback
     * belongs to an abandoned utterance, so only that callback's own player, track and file are
     * disposed.
     */
    private static void endPlaybackAndDelete(File wav, String utteranceId,
                                             MediaPlayer releasedPlayer,
                                             android.media.AudioTrack releasedTrack,
                                             boolean playbackSuccess) {
        if (utteranceId != null && utteranceId.equals(activeUtteranceId)) {
            releasePlayback();
            if (activeWav == wav) {
                activeWav = null;
            }
            deleteFileQuietly(wav);
            if (playbackSuccess) {
                successfulSpeakCount++;
            }
            finishCurrentAndDrain(playbackSuccess);
            return;
        }
        disposeStalePlayback(wav, releasedPlayer, releasedTrack);
    }

    /** 旧请求被 {@code stopSpeaking} 作废后播放器才回调完成/出错，此处只释放资源，不碰当前 active。 */
    private static void disposeStalePlayback(File wav, MediaPlayer releasedPlayer,
                                             android.media.AudioTrack releasedTrack) {
        // Only objects no longer installed as current are released, so a stale callback cannot
        // stop a newer utterance's player. The file is kept if it is the current active wav.
        if (releasedPlayer != null && releasedPlayer != mediaPlayer) {
            releaseSpecificMediaPlayer(releasedPlayer);
        }
        if (releasedTrack != null && releasedTrack != audioTrack) {
            releaseSpecificAudioTrack(releasedTrack);
        }
        if (wav != null && (activeWav == null || !wav.equals(activeWav))) {
            deleteFileQuietly(wav);
        }
    }

    /**
     * Clears the active utterance, then starts synthesis of the held item if there is one. With
     * nothing held, it deletes leftover wavs, speaks any deferred pending text and, after a
     * successful playback, considers an idle recycle. That recycle returns early if the deferred
     * text made the controller busy again.
     */
    private static void finishCurrentAndDrain(boolean playbackSuccess) {
        busy = false;
        activeContentKey = null;
        activeUtteranceId = null;
        releasePlayback();
        abandonTransientAudioFocus();
        deleteActiveWav();
        if (heldKey != null && heldUtterance != null) {
            String nextKey = heldKey;
            String nextText = heldUtterance;
            heldKey = null;
            heldUtterance = null;
            deferredPending = false;
            startFileSynth(nextKey, nextText);
            return;
        }
        cleanupTempWavs();
        flushDeferredPendingIfNeeded();
        if (playbackSuccess) {
            maybeRecycleEngineIdle();
        }
    }

    /**
     * Rebuilds once 40 playbacks have succeeded or the engine has been ready for an hour. Example:
     * 40 successes at 10 minutes of age trigger on the count; 3 successes at 61 minutes trigger on
     * the age. An engineReadyAtMs of 0 gives age 0.
     */
    private static void maybeRecycleEngineIdle() {
        if (busy || recycling || tts == null || !ttsReady) {
            return;
        }
        long ageMs = engineReadyAtMs > 0L
                ? SystemClock.elapsedRealtime() - engineReadyAtMs
                : 0L;
        if (successfulSpeakCount < RECYCLE_AFTER_SPEAKS && ageMs < RECYCLE_AFTER_MS) {
            return;
        }
        Log.i(TAG, "idle recycle speaks=" + successfulSpeakCount + " ageMs=" + ageMs);
        trackIdleRecycle(successfulSpeakCount, ageMs);
        rebuildEngine();
    }

    /**
     * Tears down the engine and restarts it at the first installed preferred package. The
     * recycling flag blocks reentry until the new engine's callback runs, which only clears the
     * flag and logs a failure; nothing is spoken until the next update. If voice is off or no
     * context is known, it stops after the teardown.
     */
    private static void rebuildEngine() {
        if (recycling) {
            return;
        }
        recycling = true;
        Context app = appContextRef;
        cancelPendingDisplay();
        stopSpeaking();
        releaseEngineQuietly();
        successfulSpeakCount = 0;
        engineReadyAtMs = 0L;
        if (app == null || !SessionManager.floatTtsEffectivelyEnabled()) {
            recycling = false;
            return;
        }
        triedEngines.clear();
        String preferred = pickInstalledPreferredEngine(app);
        if (preferred != null) {
            triedEngines.add(preferred);
        }
        startEngine(app, preferred, (ok, failMsg) -> MAIN.post(() -> {
            recycling = false;
            if (ok) {
                return;
            }
            Log.w(TAG, "rebuild failed: " + failMsg);
        }));
    }

    /**
     * Returns true once a step gives the engine a Chinese language or voice. It tries the fixed
     * locale candidates first, then installed voices, then the available languages. It is
     * package-visible.
     */
    static boolean tryApplyChineseLanguage(TextToSpeech engine) {
        if (engine == null) {
            return false;
        }

        // Order matters: mainland Simplified tags first, then bare Chinese, then the device
        // default when it is Chinese, then Traditional variants. Null entries are skipped.
        Locale[] candidates = new Locale[] {
                Locale.SIMPLIFIED_CHINESE,
                new Locale("zh", "CN"),
                localeForTag("zh-CN"),
                localeForTag("zh-Hans-CN"),
                localeForTag("zh-Hans"),
                Locale.CHINESE,
                localeForTag("zh"),
                new Locale("cmn", "CN"),
                localeForTag("cmn-Hans-CN"),
                isChineseLocale(Locale.getDefault()) ? Locale.getDefault() : null,
                Locale.TRADITIONAL_CHINESE,
                new Locale("zh", "TW"),
                localeForTag("zh-TW"),
                Locale.CHINA,
                Locale.TAIWAN,
        };

        for (Locale locale : candidates) {
            if (locale == null) {
                continue;
            }
            if (applyLocale(engine, locale)) {
                return true;
            }
        }

        // Chinese voices whose country is set and is not CN, Hans or SG are only remembered,
        // keeping the first one. That voice is applied only if no other Chinese voice is accepted;
        // voices with no country are tried directly.
        try {
            Set<Voice> voices = engine.getVoices();
            if (voices != null) {
                // 非大陆地区的中文声音只作为兜底
                Voice chineseVoice = null;
                for (Voice voice : voices) {
                    if (voice == null) {
                        continue;
                    }
                    Locale voiceLocale = voice.getLocale();
                    if (!isChineseLocale(voiceLocale)) {
                        continue;
                    }
                    String country = voiceLocale.getCountry();
                    if (country != null && !country.isEmpty()
                            && !"CN".equalsIgnoreCase(country)
                            && !"Hans".equalsIgnoreCase(country)
                            && !"SG".equalsIgnoreCase(country)) {
                        if (chineseVoice == null) {
                            chineseVoice = voice;
                        }
                        continue;
                    }
                    if (applyVoice(engine, voice)) {
                        return true;
                    }
                }
                if (chineseVoice != null && applyVoice(engine, chineseVoice)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        // Last resort: any available language that isChineseLocale accepts.
        try {
            Set<Locale> languages = engine.getAvailableLanguages();
            if (languages != null) {
                for (Locale locale : languages) {
                    if (!isChineseLocale(locale)) {
                        continue;
                    }
                    if (applyLocale(engine, locale)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Accepts an engine whose language probe failed when some sign suggests it may still speak
     * Chinese. The signs are a package matching the keyword family check, a Chinese device
     * default, a Chinese app configuration, a Chinese voice, or a Chinese available language. In
     * those cases it returns true whether or not the language or voice it then sets is accepted.
     */
    private static boolean acceptEngineDespiteLocaleCheck(TextToSpeech engine,
                                                          Context app,
                                                          String enginePackage) {
        if (engine == null) {
            return false;
        }

        if (isXiaomiFamilyEngine(enginePackage)) {
            tryApplyDefaultOrChineseLocale(engine);
            return true;
        }

        try {
            if (isChineseLocale(Locale.getDefault())) {
                tryApplyDefaultOrChineseLocale(engine);
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (app != null && isChineseLocale(app.getResources().getConfiguration().locale)) {
                tryApplyDefaultOrChineseLocale(engine);
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            Set<Voice> voices = engine.getVoices();
            if (voices != null) {
                for (Voice voice : voices) {
                    if (voice == null) {
                        continue;
                    }
                    if (isChineseLocale(voice.getLocale())) {
                        applyVoice(engine, voice);
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            Set<Locale> languages = engine.getAvailableLanguages();
            if (languages != null) {
                for (Locale locale : languages) {
                    if (!isChineseLocale(locale)) {
                        continue;
                    }
                    applyLocale(engine, locale);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Tries Simplified Chinese, zh-CN and the device default, then reapplies the engine's current
     * language, stopping at the first one accepted. The outcome is not returned.
     */
    private static void tryApplyDefaultOrChineseLocale(TextToSpeech engine) {
        if (applyLocale(engine, Locale.SIMPLIFIED_CHINESE)) {
            return;
        }
        if (applyLocale(engine, new Locale("zh", "CN"))) {
            return;
        }
        if (applyLocale(engine, Locale.getDefault())) {
            return;
        }
        try {
            Locale current = engine.getLanguage();
            applyLocale(engine, current);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches on the language code only, ignoring case: any code starting with zh, plus cmn, yue
     * and zho. So zh-TW and yue-HK both count, and the country plays no part.
     */
    private static boolean isChineseLocale(Locale locale) {
        if (locale == null) {
            return false;
        }
        String lang = locale.getLanguage();
        if (lang == null || lang.isEmpty()) {
            return false;
        }
        String code = lang.toLowerCase(Locale.ROOT);
        return code.startsWith("zh") || "cmn".equals(code) || "yue".equals(code) || "zho".equals(code);
    }

    /**
     * Case-insensitive match on three keywords in the package name; null or empty never matches.
     */
    private static boolean isXiaomiFamilyEngine(String enginePackage) {
        if (enginePackage == null || enginePackage.isEmpty()) {
            return false;
        }
        String pkg = enginePackage.toLowerCase(Locale.ROOT);
        return pkg.contains("xiaomi") || pkg.contains("miui") || pkg.contains("mibrain");
    }

    /**
     * True for an exact case-insensitive match in the known list, or for a package name containing
     * one of the listed keywords.
     */
    private static boolean isKnownChineseEnginePackage(String enginePackage) {
        if (enginePackage == null || enginePackage.isEmpty()) {
            return false;
        }
        String pkg = enginePackage.toLowerCase(Locale.ROOT);
        for (String known : KNOWN_CHINESE_ENGINE_PACKAGES) {
            if (known.equalsIgnoreCase(enginePackage)) {
                return true;
            }
        }
        return pkg.contains("xiaomi")
                || pkg.contains("miui")
                || pkg.contains("mibrain")
                || pkg.contains("iflytek")
                || pkg.contains("xfyun")
                || pkg.contains("huawei")
                || pkg.contains("baidu");
    }

    /**
     * Any setLanguage result other than missing data or not supported counts as success, so the
     * available and country-available results both pass. Exceptions count as failure.
     */
    private static boolean applyLocale(TextToSpeech engine, Locale locale) {
        if (engine == null || locale == null) {
            return false;
        }
        try {
            int available = engine.setLanguage(locale);
            return available != TextToSpeech.LANG_MISSING_DATA
                    && available != TextToSpeech.LANG_NOT_SUPPORTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only a SUCCESS result counts; exceptions are treated as failure.
     */
    private static boolean applyVoice(TextToSpeech engine, Voice voice) {
        try {
            return engine.setVoice(voice) == TextToSpeech.SUCCESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null on any exception; tryApplyChineseLanguage skips null entries.
     */
    private static Locale localeForTag(String tag) {
        try {
            return Locale.forLanguageTag(tag);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Marks the next candidate as tried before starting it. It returns false only when no context
     * is given or no candidate is left, which lets the caller report failure.
     */
    private static boolean tryNextChineseEngine(Context app,
                                                List<TextToSpeech.EngineInfo> engines,
                                                ReadyCallback cb) {
        if (app == null) {
            return false;
        }
        String candidate = pickNextEngineCandidate(engines);
        if (candidate == null) {
            return false;
        }
        triedEngines.add(candidate);
        startEngine(app, candidate, cb);
        return true;
    }

    /**
     * Never returns null: no engine, a null list or an exception all give an empty list.
     */
    private static List<TextToSpeech.EngineInfo> safeGetEngines(TextToSpeech engine) {
        if (engine == null) {
            return Collections.emptyList();
        }
        try {
            List<TextToSpeech.EngineInfo> list = engine.getEngines();
            return list == null ? Collections.emptyList() : list;
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Three tiers, each skipping tried packages. First come installed engines whose package or
     * label contains a keyword, checked keyword by keyword, so keyword order wins over list order.
     * Then come the known packages, then any remaining installed engine. Example: with untried
     * engines matching pico and baidu installed, baidu is returned because it appears earlier
     * among the keywords.
     */
    private static String pickNextEngineCandidate(List<TextToSpeech.EngineInfo> engines) {
        if (engines != null && !engines.isEmpty()) {
            String[] keywords = new String[] {
                    "iflytek", "xfyun", "huawei", "baidu", "sogou",
                    "samsung", "pico", "xiaomi", "mibrain", "miui",
            };
            for (String key : keywords) {
                for (TextToSpeech.EngineInfo engine : engines) {
                    if (engine == null) {
                        continue;
                    }
                    String pkg = trimToNull(engine.name);
                    if (pkg == null || triedEngines.contains(pkg)) {
                        continue;
                    }
                    String lowerPkg = pkg.toLowerCase(Locale.ROOT);
                    String lowerLabel = engine.label == null
                            ? ""
                            : engine.label.toLowerCase(Locale.ROOT);
                    if (lowerPkg.contains(key) || lowerLabel.contains(key)) {
                        return pkg;
                    }
                }
            }
        }

        // Known packages are returned here without checking that they are installed.
        for (String known : KNOWN_CHINESE_ENGINE_PACKAGES) {
            if (known != null && !triedEngines.contains(known)) {
                return known;
            }
        }

        if (engines != null) {
            for (TextToSpeech.EngineInfo engine : engines) {
                if (engine == null) {
                    continue;
                }
                String pkg = trimToNull(engine.name);
                if (pkg != null && !triedEngines.contains(pkg)) {
                    return pkg;
                }
            }
        }
        return null;
    }

    /**
     * Drops the engine and all utterance state but leaves lastSpokenKey, triedEngines and the
     * counters untouched. It runs between fallback attempts and inside rebuildEngine. Unlike
     * stopSpeaking, it does not abandon audio focus itself.
     */
    private static void releaseEngineQuietly() {
        TextToSpeech old = tts;
        tts = null;
        ttsReady = false;
        busy = false;
        activeContentKey = null;
        activeUtteranceId = null;
        deferredPending = false;
        heldKey = null;
        heldUtterance = null;
        currentEnginePackage = "";
        localeBypassAccepted = false;
        releasePlayback();
        deleteActiveWav();
        if (old != null) {
            try {
                old.setOnUtteranceProgressListener(null);
            } catch (Throwable ignored) {
            }
            try {
                old.shutdown();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Removes the scheduled debounce run and its arguments; otherwise flushDisplayUpdate would
     * still fire later with them.
     */
    private static void cancelPendingDisplay() {
        MAIN.removeCallbacks(flushDisplayUpdate);
        pendingService = null;
        pendingData = null;
    }

    /**
     * The flag is consumed even when nothing can be spoken now. A deferred pending text is
     * therefore dropped, not retried, if voice is off, no engine is ready or playback is busy.
     */
    private static void flushDeferredPendingIfNeeded() {
        if (!deferredPending) {
            return;
        }
        deferredPending = false;
        if (!SessionManager.floatTtsEffectivelyEnabled()) {
            return;
        }
        if (!ttsReady || tts == null || busy) {
            return;
        }
        speakIfChanged(STATE_PENDING, UTTERANCE_PENDING);
    }

    /**
     * Core dedupe and queueing. The same key as lastSpokenKey does nothing. Pending text while
     * busy after advice sets deferredPending, so the advice plays out first. Other content while
     * busy is held and recorded as last spoken, and idle content is synthesized now. Example:
     * while advice|A plays, pending arrives and is deferred; then advice|B arrives, is held and
     * clears the deferral; when A ends, B is synthesized.
     */
    private static void speakIfChanged(String contentKey, String text) {
        if (contentKey == null || text == null || text.isEmpty()) {
            return;
        }
        if (contentKey.equals(lastSpokenKey)) {
            return;
        }
        if (tts == null || !ttsReady) {
            return;
        }

        boolean pendingKey = STATE_PENDING.equals(contentKey);
        boolean activeAdvice = activeContentKey != null
                && activeContentKey.startsWith(STATE_ADVICE_PREFIX);
        boolean lastAdvice = lastSpokenKey != null
                && lastSpokenKey.startsWith(STATE_ADVICE_PREFIX);
        if (pendingKey && busy && (activeAdvice || lastAdvice)) {
            deferredPending = true;
            return;
        }

        if (busy) {
            heldKey = contentKey;
            heldUtterance = text;
            // lastSpokenKey is set when content is held, so repeats of the held content are
            // ignored while it waits.
            lastSpokenKey = contentKey;
            if (!pendingKey) {
                deferredPending = false;
            }
            return;
        }

        if (pendingKey) {
            deferredPending = false;
        }
        startFileSynth(contentKey, text);
    }

    /**
     * Example: the 7th id for key k is "tts_7_" followed by k.hashCode(); the sequence part alone
     * keeps ids distinct.
     */
    private static String nextUtteranceId(String contentKey) {
        utteranceSeq++;
        return "tts_" + utteranceSeq + "_" + (contentKey != null ? contentKey.hashCode() : 0);
    }

    /**
     * Starts asynchronous synthesis into a new cache-dir wav and marks it active; completion
     * arrives in onSynthDone. If the call fails or throws, lastSpokenKey is reset so the next
     * update retries the same content, and nothing is left active.
     */
    private static void startFileSynth(String contentKey, String text) {
        if (tts == null || !ttsReady || appContextRef == null) {
            return;
        }
        releasePlayback();
        deleteActiveWav();
        try {
            configureSynthesisDefaults(tts);
            String utteranceId = nextUtteranceId(contentKey);
            // The name combines the sequence number just taken by nextUtteranceId with nanoTime,
            // so each request writes a new file.
            File wav = new File(appContextRef.getCacheDir(),
                    WAV_PREFIX + utteranceSeq + "_" + System.nanoTime() + ".wav");
            int result = tts.synthesizeToFile(text, null, wav, utteranceId);
            if (result != TextToSpeech.SUCCESS) {
                Log.w(TAG, "synthesizeToFile failed result=" + result
                        + " key=" + contentKey);
                deleteFileQuietly(wav);
                lastSpokenKey = "";
                busy = false;
                activeContentKey = null;
                activeUtteranceId = null;
                return;
            }
            lastSpokenKey = contentKey;
            activeContentKey = contentKey;
            activeUtteranceId = utteranceId;
            activeWav = wav;
            busy = true;
        } catch (Throwable t) {
            Log.w(TAG, "synthesizeToFile threw", t);
            lastSpokenKey = "";
            busy = false;
            activeContentKey = null;
            activeUtteranceId = null;
            deleteActiveWav();
        }
    }

    /**
     * Releases whichever player is current. It neither abandons focus nor deletes files.
     */
    private static void releasePlayback() {
        releaseMediaPlayerOnly();
        releaseAudioTrackOnly();
    }

    /**
     * Listeners are cleared first, so stopping and releasing cannot raise another completion or
     * error callback. Each step has its own guard, so a failure in one still lets release run.
     */
    private static void releaseSpecificMediaPlayer(MediaPlayer mp) {
        if (mp == null) {
            return;
        }
        try {
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
        } catch (Throwable ignored) {
        }
        try {
            if (mp.isPlaying()) {
                mp.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            mp.reset();
        } catch (Throwable ignored) {
        }
        try {
            mp.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The position listener is cleared first so the end marker cannot fire after disposal. Stop is
     * called only while the track is playing, and release always runs.
     */
    private static void releaseSpecificAudioTrack(android.media.AudioTrack track) {
        if (track == null) {
            return;
        }
        try {
            track.setPlaybackPositionUpdateListener(null);
        } catch (Throwable ignored) {
        }
        try {
            if (track.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
                track.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            track.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The field is cleared before release, so code that checks mediaPlayer sees no player while
     * this one is being torn down.
     */
    private static void releaseMediaPlayerOnly() {
        MediaPlayer mp = mediaPlayer;
        mediaPlayer = null;
        releaseSpecificMediaPlayer(mp);
    }

    private static void releaseAudioTrackOnly() {
        android.media.AudioTrack track = audioTrack;
        audioTrack = null;
        releaseSpecificAudioTrack(track);
    }

    /**
     * Returns the first known package that PackageManager finds installed. The lookup exception
     * for an absent package is caught and the next one tried. Null means the system default engine
     * is used.
     */
    private static String pickInstalledPreferredEngine(Context app) {
        if (app == null) {
            return null;
        }
        PackageManager pm = app.getPackageManager();
        for (String pkg : KNOWN_CHINESE_ENGINE_PACKAGES) {
            if (pkg != null && !pkg.isEmpty()) {
                try {
                    pm.getPackageInfo(pkg, 0);
                    return pkg;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Reads a whole wav into memory and rejects empty files and anything over 8 × 1024 × 1024 =
     * 8,388,608 bytes. It loops because read may return fewer bytes than requested, and it throws
     * if the stream ends early.
     */
    private static byte[] readAllBytes(File f) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
            long length = f.length();
            if (length <= 0L || length > 8 * 1024 * 1024) {
                throw new IllegalArgumentException("bad wav size=" + length);
            }
            int len = (int) length;
            byte[] buf = new byte[len];
            int readPos = 0;
            while (readPos < len) {
                int n = in.read(buf, readPos, len - readPos);
                if (n < 0) {
                    break;
                }
                readPos += n;
            }
            if (readPos != len) {
                throw new IllegalArgumentException("short read");
            }
            return buf;
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Result of parseWavPcm: the format values from the fmt chunk, plus the offset and length of
     * the samples inside the file's byte array.
     */
    private static final class WavInfo {
        final int sampleRate;
        final int channels;
        final int bitsPerSample;
        final int dataOffset;
        final int dataLength;

        WavInfo(int sampleRate, int channels, int bitsPerSample,
                int dataOffset, int dataLength) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitsPerSample = bitsPerSample;
            this.dataOffset = dataOffset;
            this.dataLength = dataLength;
        }
    }

    /** 仅支持 PCM WAV（format tag=1），fmt 块须位于 data 块之前。 */
    private static WavInfo parseWavPcm(byte[] data) {
        // Checks the RIFF and WAVE tags, then walks chunks that each start with an 8-byte header
        // (id and little-endian size) until it reaches the data chunk.
        if (data == null || data.length < 44) {
            return null;
        }
        if (data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F'
                || data[8] != 'W' || data[9] != 'A' || data[10] != 'V' || data[11] != 'E') {
            return null;
        }
        int pos = 12;
        int sampleRate = 0;
        int channels = 0;
        int bitsPerSample = 0;
        int dataOffset = -1;
        int dataLength = -1;
        boolean haveFmt = false;

        while (pos + 8 <= data.length) {
            int id = (data[pos] & 0xff)
                    | ((data[pos + 1] & 0xff) << 8)
                    | ((data[pos + 2] & 0xff) << 16)
                    | ((data[pos + 3] & 0xff) << 24);
            int size = (data[pos + 4] & 0xff)
                    | ((data[pos + 5] & 0xff) << 8)
                    | ((data[pos + 6] & 0xff) << 16)
                    | ((data[pos + 7] & 0xff) << 24);
            pos += 8;
            // A size that reads as negative (above 2^31 as unsigned) or runs past the array
            // rejects the file.
            if (size < 0 || pos + size > data.length) {
                return null;
            }
            if (id == 0x20746d66) { // fmt
                if (size < 16) {
                    return null;
                }
                int format = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
                if (format != 1) {
                    return null;
                }
                channels = (data[pos + 2] & 0xff) | ((data[pos + 3] & 0xff) << 8);
                sampleRate = (data[pos + 4] & 0xff)
                        | ((data[pos + 5] & 0xff) << 8)
                        | ((data[pos + 6] & 0xff) << 16)
                        | ((data[pos + 7] & 0xff) << 24);
                // Bits per sample sit 14 bytes into the fmt body, after format, channels, sample
                // rate, byte rate and block align.
                bitsPerSample = (data[pos + 14] & 0xff) | ((data[pos + 15] & 0xff) << 8);
                haveFmt = true;
            } else if (id == 0x61746164) { // data
                dataOffset = pos;
                dataLength = Math.min(size, data.length - pos);
                break;
            }
            // RIFF chunks are padded to an even length, so a 17-byte chunk moves pos 18 bytes past
            // its header.
            pos += size + (size & 1);
        }
        if (!haveFmt || dataOffset < 0 || dataLength <= 0) {
            return null;
        }
        // Accepted ranges: 8,000 to 96,000 Hz, mono or stereo, 8 or 16 bits. Anything else makes
        // playback fall back to MediaPlayer.
        if (sampleRate < 8000 || sampleRate > 96000 || channels < 1 || channels > 2) {
            return null;
        }
        if (bitsPerSample != 8 && bitsPerSample != 16) {
            return null;
        }
        return new WavInfo(sampleRate, channels, bitsPerSample, dataOffset, dataLength);
    }

    /**
     * The field is cleared before deleting, so no later code treats the deleted file as active.
     */
    private static void deleteActiveWav() {
        File wav = activeWav;
        activeWav = null;
        deleteFileQuietly(wav);
    }

    /**
     * A failed delete is retried once after 300 ms on the main looper, and the result of the retry
     * is ignored.
     */
    private static void deleteFileQuietly(File f) {
        if (f == null) {
            return;
        }
        try {
            if (!f.exists()) {
                return;
            }
            if (!f.delete()) {
                Log.w(TAG, "failed to delete wav: " + f.getAbsolutePath());
                MAIN.postDelayed(() -> {
                    try {
                        f.delete();
                    } catch (Throwable ignored) {
                    }
                }, 300L);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Deletes every cache file with the wav prefix except the active one, which catches files left
     * behind by failed or stale utterances.
     */
    private static void cleanupTempWavs() {
        Context app = appContextRef;
        if (app == null) {
            return;
        }
        try {
            File cacheDir = app.getCacheDir();
            if (cacheDir == null) {
                return;
            }
            File active = activeWav;
            File[] files = cacheDir.listFiles((dir, name) ->
                    name != null && name.startsWith(WAV_PREFIX));
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (active != null && active.equals(f)) {
                    continue;
                }
                deleteFileQuietly(f);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 优先取当前执子方建议的首手走法。 */
    static String resolvePrimaryMoveZh(CalcGameData data) {
        // Returns null for an unconfirmed observation, so the pending text is spoken. Otherwise it
        // tries the primary side's advice, then the overall advice, then the first ready lane. In
        // each source the Chinese move list comes before the plain one, and only Chinese text has
        // its move-count suffix stripped. A failure in one source falls through to the next.
        if (data == null) {
            return null;
        }
        if ("observation_unconfirmed".equals(data.getFlowReasonCode())) {
            return null;
        }
        try {
            // The side "b" selects black's advice; any other value selects red's.
            SideAdviceSnapshot side = "b".equals(AdviceLaneResolver.resolvePrimaryAdviceSide(data))
                    ? data.getBlackSideAdvice()
                    : data.getRedSideAdvice();
            if (side != null && side.isAdviceReady()) {
                String zh = firstNonEmpty(side.getBestMovesZh());
                if (zh != null) {
                    return stripHistoryMovesSuffix(zh);
                }
                zh = firstNonEmpty(side.getBestMoves());
                if (zh != null) {
                    return zh;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (data.isAdviceReady()) {
                String zh = firstNonEmpty(data.getBestMovesZh());
                if (zh != null) {
                    return stripHistoryMovesSuffix(zh);
                }
                zh = firstNonEmpty(data.getBestMoves());
                if (zh != null) {
                    return zh;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            List<AdviceLaneResolver.AdviceLane> lanes =
                    AdviceLaneResolver.buildOrderedLanes(data, null);
            if (lanes != null) {
                for (AdviceLaneResolver.AdviceLane lane : lanes) {
                    if (lane == null || !lane.ready) {
                        continue;
                    }
                    String zh = stripHistoryMovesSuffix(trimToNull(lane.bestMoveZh));
                    if (zh != null) {
                        return zh;
                    }
                    zh = trimToNull(lane.bestMove);
                    if (zh != null) {
                        return zh;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Removes a suffix made of whitespace, digits and 着 at the end, so "X 12着" becomes "X". Blank
     * input gives null.
     */
    private static String stripHistoryMovesSuffix(String zh) {
        String trimmed = trimToNull(zh);
        if (trimmed == null) {
            return null;
        }
        String stripped = trimmed.replaceFirst("\\s+\\d+着$", "").trim();
        return stripped.isEmpty() ? null : stripped;
    }

    /**
     * Returns the first element that is non-blank after trimming, in trimmed form. A null list, or
     * one where every element is blank, gives null.
     */
    private static String firstNonEmpty(List<String> list) {
        if (list == null) {
            return null;
        }
        for (String s : list) {
            String t = trimToNull(s);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Gives an empty string rather than null, for the log line and the analytics parameter.
     */
    private static String safeVoiceName(TextToSpeech engine) {
        if (engine == null) {
            return "";
        }
        try {
            Voice voice = engine.getVoice();
            return voice != null && voice.getName() != null ? voice.getName() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reports the toggle with enabled set to 1 or 0 and the current mode code. Both the mode
     * lookup and the whole report are guarded, so analytics failures never reach the caller.
     */
    static void trackToggle(boolean on) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("enabled", on ? "1" : "0");
            try {
                params.put("mode", Mode.current().code());
            } catch (Throwable ignored) {
            }
            UmengReporter.trackEvent("xq_float_tts_toggle", params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports a toggle that was blocked for a non-SVIP user, with only the mode code attached.
     */
    static void trackBlockedNonSvip() {
        try {
            Map<String, String> params = new HashMap<>();
            try {
                params.put("mode", Mode.current().code());
            } catch (Throwable ignored) {
            }
            UmengReporter.trackEvent("xq_float_tts_blocked_non_svip", params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports the engine package, voice, bypass flag and a fixed playback tag. markEngineReady
     * calls it after tts and currentEnginePackage are set.
     */
    private static void trackEngineReady(boolean bypass) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("engine", currentEnginePackage == null ? "" : currentEnginePackage);
            params.put("voice", safeVoiceName(tts));
            params.put("locale_bypass", bypass ? "1" : "0");
            params.put("playback", "file_audiotrack");
            try {
                params.put("mode", Mode.current().code());
            } catch (Throwable ignored) {
            }
            UmengReporter.trackEvent("xq_float_tts_engine_ready", params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * stage is synth or play. The code comes from the engine or MediaPlayer, or is -1 from the
     * error callback without a code, or -2 for a player setup failure.
     */
    private static void trackUtteranceError(int errorCode, String stage) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("engine", currentEnginePackage == null ? "" : currentEnginePackage);
            params.put("error", String.valueOf(errorCode));
            params.put("stage", stage == null ? "" : stage);
            params.put("locale_bypass", localeBypassAccepted ? "1" : "0");
            try {
                params.put("mode", Mode.current().code());
            } catch (Throwable ignored) {
            }
            UmengReporter.trackEvent("xq_float_tts_utterance_error", params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports the speak count and the engine age at the moment an idle recycle starts.
     */
    private static void trackIdleRecycle(int speaks, long ageMs) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("engine", currentEnginePackage == null ? "" : currentEnginePackage);
            params.put("speaks", String.valueOf(speaks));
            params.put("age_ms", String.valueOf(ageMs));
            try {
                params.put("mode", Mode.current().code());
            } catch (Throwable ignored) {
            }
            UmengReporter.trackEvent("xq_float_tts_idle_recycle", params);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Supplied by the caller of onToggleClicked to show short messages. It may be null, and then
     * no message is shown.
     */
    public interface ToastHost {
        void showToast(String text);
    }

    /**
     * Outcome of an engine start. ok is true on success; on failure message carries text for the
     * user. It may be invoked synchronously or from a main-looper post.
     */
    private interface ReadyCallback {
        void onResult(boolean ok, String message);
    }
}

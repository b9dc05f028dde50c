package com.example.qnjisuanqi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.qnjisuanqi.auth.AnalysisAuthManager;
import com.example.qnjisuanqi.auth.AnalysisAuthRenewScheduler;
import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.debug.AdviceE2EProbe;
import com.example.qnjisuanqi.databinding.FloatingLayout2Binding;
import com.example.qnjisuanqi.databinding.FloatingLayoutBinding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotated2Binding;
import com.example.qnjisuanqi.databinding.LayoutFloatRotatedBinding;
import com.example.qnjisuanqi.recognition.common.BoardAnalysisInput;
import com.example.qnjisuanqi.recognition.common.BoardAnalysisInputCompatAdapter;
import com.example.qnjisuanqi.recognition.pipeline.FrameContext;
import com.example.qnjisuanqi.recognition.pipeline.PipelineRegistry;
import com.example.qnjisuanqi.recognition.pipeline.RecognitionPipelineResult;
import com.example.qnjisuanqi.recognition.pipeline.YoloRecognitionPipeline;
import com.example.qnjisuanqi.recognition.yolo.YoloDetectionPayloadFactory;
import com.example.qnjisuanqi.utils.CommonUtils;
import com.example.qnjisuanqi.utils.FloatUiContext;
import com.example.qnjisuanqi.utils.GsonProvider;
import com.example.qnjisuanqi.utils.UiMetrics;
import com.example.qnjisuanqi.views.DisplayCommitTracker;
import com.example.qnjisuanqi.views.FloatTtsController;
import com.example.qnjisuanqi.views.FloatWindowActions;
import com.example.qnjisuanqi.views.FloatWindowLayoutHelper;
import com.example.qnjisuanqi.views.GameDataDisplayManager;
import com.example.qnjisuanqi.views.RecordStatusIndicator;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.screens.LayoutEnv;
import com.example.qnjisuanqi.views.screens.LayoutResult;
import com.example.qnjisuanqi.views.screens.ModeProfile;
import com.example.qnjisuanqi.views.window.layout.FloatingWindowLayoutPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * 棋盘识别浮窗服务核心类。
 *
 * 负责创建、管理并显示浮动悬浮窗；集成屏幕捕获、YOLO 推理与 Flutter 的通信。
 *
 */
public class NewFloatingWindowService extends Service {
    private static final String LOGTAG = "NewFloatingWindowService";

    // 浮窗缩放（用户可配置）
    private float floatWindowScale = 1.0f;
    private int floatWindowBaseWidthPx = 0;
    private int floatWindowBaseHeightPx = 0;
    // 浮窗内容的渲染尺寸（未缩放），0 表示尚未测得
    private int floatWindowRenderWidthPx = 0;
    private int floatWindowRenderHeightPx = 0;
    // Mode1 首次布局是否已完成尺寸校准
    private volatile boolean mode1InitialLayoutReady = false;

    private static final int FRAME_INTERVAL_MS = 200; // when not throttled by advice search
    private static final int ADVICE_SEARCH_FRAME_INTERVAL_MS = 800; // during advice_searching
    private static final long GAME_TIPS_ROTATE_INTERVAL_MS = 8000;

    public CalcGameData getLastCalcGameData() {
        return calcGameData;
    }

    // ========== 实例查找器（供悬浮窗按钮取 service）==========
    private static volatile NewFloatingWindowService activeInstance = null;
    private static BindingFacade sBindingAdapterCache;

    /**
     * 当前活动的 NewFloatingWindowService 实例，供悬浮窗内按钮回调代码获取。
     */
    public static NewFloatingWindowService getActiveInstance() {
        return activeInstance;
    }

    public static BindingFacade getCachedBindingAdapter() {
        return sBindingAdapterCache;
    }

    public static void setCachedBindingAdapter(BindingFacade bindingAdapter) {
        sBindingAdapterCache = bindingAdapter;
    }

    // ========== 捕获流程状态 ==========
    private static final String CAPTURE_STEP_SERVICE_PREPARING = "service_preparing";
    private static final String CAPTURE_STEP_WAITING_FRAME = "waiting_frame";
    private static final String CAPTURE_STEP_BOARD_DETECTING = "board_detecting";
    private static final String FLOW_STEP_ADVICE_SEARCHING = "advice_searching";
    private static final String CAPTURE_STATUS_RUNNING = "running";
    private static final String CAPTURE_STATUS_FAILED = "failed";

    private volatile long frameSeq = 0L;
    private volatile String captureStep = CAPTURE_STEP_SERVICE_PREPARING;
    private volatile String captureStatus = CAPTURE_STATUS_RUNNING;
    private volatile String captureReasonCode = null;
    private volatile String lastReportedFlowIssueSignature = null;
    private volatile String lastReportedDisplayRenderKey = null;
    private volatile boolean adviceSearchThrottleActive = false;
    private final List<String> gameTips = new ArrayList<>();
    private volatile boolean gameTipsEnabled = false;
    private volatile int gameTipsIndex = 0;
    private volatile boolean gameTipsSuspended = false;
    private volatile String gameTipsSignature = "";
    // True while a rotation is posted, so a calculate reply does not restart the 8 s wait.
    private volatile boolean gameTipsRotationPosted = false;

    private final Runnable gameTipsRotateRunnable = new Runnable() {
        @Override
        public void run() {
            gameTipsRotationPosted = false;
            if (!gameTipsEnabled || gameTipsSuspended || gameTips.isEmpty()) {
                return;
            }
            if (gameTips.size() > 1) {
                gameTipsIndex = (gameTipsIndex + 1) % gameTips.size();
            }
            renderCurrentGameTip();
            scheduleNextGameTip();
        }
    };

    /**
     * 捕获流程当前步骤（诊断用，例如 "service_preparing" / "waiting_frame" / "board_detecting"）。
     */
    public String getCaptureStep() {
        return captureStep;
    }

    /**
     * 捕获流程当前状态（"running" 或 "failed"）。
     */
    public String getCaptureStatus() {
        return captureStatus;
    }

    /**
     * 最近一次捕获失败的原因码（成功或未知时为 null）。
     */
    public String getCaptureReasonCode() {
        return captureReasonCode;
    }

    /**
     * 尝试上报一个流程异常；同签名异常去重，不重复上报。
     *
     * @param flowIssueSignature 异常签名；为 null 或空串时返回 false
     * @return 首次上报返回 true；重复签名返回 false
     */
    public boolean shouldReportFlowIssue(String flowIssueSignature) {
        if (flowIssueSignature == null) {
            return false;
        }
        String normalized = flowIssueSignature.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.equals(lastReportedFlowIssueSignature)) {
            return false;
        }
        lastReportedFlowIssueSignature = normalized;
        return true;
    }

    /**
     * 展示结果日志去重：与上一次上报的 key 相同则不再上报。
     *
     * @param renderKey 展示 key；为 null 或空串时返回 false
     * @return 首次出现的 key 返回 true；重复 key 返回 false
     */
    public boolean shouldReportDisplayRender(String renderKey) {
        if (renderKey == null) {
            return false;
        }
        String normalized = renderKey.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.equals(lastReportedDisplayRenderKey)) {
            return false;
        }
        lastReportedDisplayRenderKey = normalized;
        return true;
    }

    /**
     * 是否输出 [xq.display.final] 展示日志：有数据且处于调试包或调试视图打开时。
     */
    public static boolean shouldLogDisplayFinalRender(CalcGameData data) {
        return data != null && (shouldLogDebugTimings() || isTestLogOverlayEnabled());
    }

    private void updateCaptureState(String step, String status, String reasonCode) {
        this.captureStep = step;
        this.captureStatus = status;
        this.captureReasonCode = reasonCode;
        if (recordStatusIndicator != null) {
            recordStatusIndicator.onCaptureReasonChanged(reasonCode);
        }
    }

    // ========== 布局绑定与窗口参数 ==========
    private FloatingLayoutBinding binding;
    private FloatingLayout2Binding binding2;
    private LayoutFloatRotatedBinding bindingRotated;
    private LayoutFloatRotated2Binding bindingRotated2;
    private WindowManager.LayoutParams floatWindowLayoutParam;
    private WindowManager windowManager;
    private int mScreenWidth;
    private int mScreenHeight;
    private DisplayMetrics cachedDisplayMetrics;
    private int layoutType = -1;

    // 屏幕帧读取器与最近一帧位图
    private ImageReader mImageReader;
    private Bitmap lastFrameBitmap;

    // ========== Yolo模型 ==========
    YoloAPI yoloAPI = new YoloAPI();
    Yolov8Ncnn yolov8ncnn = new Yolov8Ncnn(yoloAPI);
    private final PipelineRegistry recognitionPipelineRegistry = createRecognitionPipelineRegistry();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final IBinder binder = new LocalBinder();

    private String gameDataString = "null";
    private boolean isSetting = false;
    // 弹窗状态标记
    private boolean isPopWindow = false;
    // ========== Ai模型配置缓存 ==========
    private int cachedCpuOrgpu = -1;
    private int cachedAiModel = -1;
    // Whether the last model load succeeded.
    private boolean aiModelLoaded = false;

    private boolean running = true;

    // Frame overlap protection: when a calculation request is already in-flight,
    // directly skip rotate+recognize of later frames to avoid backlog distortion.
    private volatile boolean calcInFlight = false;
    // Logical id of current calculation request; earlier calls may return stale results.
    private volatile long calcSeq = 0L;

    private volatile boolean authBlocked = false;

    /**
     * 会员/登录校验失败后为 true，帧循环停止识别。
     */
    public boolean isAuthBlocked() {
        return authBlocked;
    }

    // ========== 窗口布局配置与资源桥接 ==========

    public DisplayMetrics getDisplayMetrics() {
        if (cachedDisplayMetrics == null) {
            try {
                cachedDisplayMetrics = getResources().getDisplayMetrics();
            } catch (Throwable ignored) {
                cachedDisplayMetrics = new DisplayMetrics();
                cachedDisplayMetrics.density = 1.0f;
                cachedDisplayMetrics.scaledDensity = 1.0f;
            }
        }
        return cachedDisplayMetrics;
    }

    private static String formatCostMs(long durationNs) {
        return String.format(Locale.US, "%.1f", durationNs / 1_000_000.0);
    }

    private static boolean shouldLogDebugTimings() {
        try {
            return com.example.qnjisuanqi.AppInfoCache.isDebug();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 获取完整悬浮窗布局绑定。
     */
    public FloatingLayoutBinding getBinding() {
        return binding;
    }

    /**
     * 获取第二套悬浮窗布局绑定。
     */
    public FloatingLayout2Binding getBinding2() {
        return binding2;
    }

    /**
     * 获取旋转布局绑定。
     */
    public LayoutFloatRotatedBinding getBindingRotated() {
        return bindingRotated;
    }

    /**
     * 获取第二套旋转布局绑定。
     */
    public LayoutFloatRotated2Binding getBindingRotated2() {
        return bindingRotated2;
    }

    /**
     * 获取当前悬浮窗参数对象。
     */
    public WindowManager.LayoutParams getFloatWindowLayoutParam() {
        return floatWindowLayoutParam;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public View getFloatView() {
        return floatView;
    }

    /**
     * 获取悬浮窗内容视图；未单独设置时返回悬浮窗根视图。
     */
    public View getFloatContentView() {
        View contentView = this.floatContentView;
        return contentView == null ? floatView : contentView;
    }

    public void setFloatContentView(View floatContentView) {
        this.floatContentView = floatContentView;
    }

    public float getFloatWindowScale() {
        return floatWindowScale;
    }

    public void setFloatWindowScale(float floatWindowScale) {
        this.floatWindowScale = floatWindowScale;
    }

    public int getFloatWindowBaseWidthPx() {
        return floatWindowBaseWidthPx;
    }

    public int getFloatWindowBaseHeightPx() {
        return floatWindowBaseHeightPx;
    }

    public void setFloatWindowBaseSizePx(int baseWidthPx, int baseHeightPx) {
        this.floatWindowBaseWidthPx = baseWidthPx;
        this.floatWindowBaseHeightPx = baseHeightPx;
    }

    public int getFloatWindowRenderWidthPx() {
        return floatWindowRenderWidthPx;
    }

    public int getFloatWindowRenderHeightPx() {
        return floatWindowRenderHeightPx;
    }

    public void setFloatWindowRenderSizePx(int renderWidthPx, int renderHeightPx) {
        this.floatWindowRenderWidthPx = renderWidthPx;
        this.floatWindowRenderHeightPx = renderHeightPx;
    }

    public boolean isMode1InitialLayoutReady() {
        return mode1InitialLayoutReady;
    }

    public void setMode1InitialLayoutReady(boolean mode1InitialLayoutReady) {
        this.mode1InitialLayoutReady = mode1InitialLayoutReady;
    }

    /**
     * 悬浮窗 UI 使用的 Context：忽略用户的字体缩放与显示大小设置。
     */
    public Context getFloatUiContext() {
        return FloatUiContext.wrap(this);
    }

    // ========== General UI/display helpers ==========

    public int getScreenDensity() {
        return (UiMetrics.get() == null) ? DisplayMetrics.DENSITY_DEFAULT : UiMetrics.get().getDensityDpi();
    }

    public float getScreenDensityFactor() {
        return (UiMetrics.get() == null) ? 1.0f : UiMetrics.get().getDensity();
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public ImageReader getImageReader() {
        return mImageReader;
    }

    public void setImageReader(ImageReader imageReader) {
        this.mImageReader = imageReader;
    }

    // ========== Latest captured frame / MediaProjection / VirtualDisplay ==========

    public Bitmap getLastFrameBitmap() {
        return lastFrameBitmap;
    }

    public android.media.projection.MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public android.hardware.display.VirtualDisplay getVirtualDisplay() {
        return mVirtualDisplay;
    }

    public void setVirtualDisplay(android.hardware.display.VirtualDisplay virtualDisplay) {
        this.mVirtualDisplay = virtualDisplay;
    }

    // ========== Advanced runtime flags ==========

    public boolean isPortrait() {
        return getScreenHeight() >= getScreenWidth();
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public WindowManager getWindowManagerInstance() {
        return windowManager;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setScreenDensity(int screenDensity) {
        if (UiMetrics.get() != null) UiMetrics.get().setDensityDpi(screenDensity);
    }

    public void setScreenDensityFactor(float screenDensityFactor) {
        if (UiMetrics.get() != null) UiMetrics.get().setDensity(screenDensityFactor);
    }

    public void setScreenWidth(int screenWidth) {
        this.mScreenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.mScreenHeight = screenHeight;
    }

    public void setFloatWindowLayoutParam(WindowManager.LayoutParams layoutParam) {
        this.floatWindowLayoutParam = layoutParam;
    }

    public void setFloatView(View floatView) {
        this.floatView = floatView;
    }

    // ========== Binding setters ==========

    public void setBinding(FloatingLayoutBinding binding) {
        this.binding = binding;
        try {
            if (recordStatusIndicator != null) {
                recordStatusIndicator.onBindingReady();
            }
        } catch (Throwable ignored) {
        }
    }

    public void setBinding2(FloatingLayout2Binding binding2) {
        this.binding2 = binding2;
    }

    public void setBindingRotated(LayoutFloatRotatedBinding bindingRotated) {
        this.bindingRotated = bindingRotated;
    }

    public void setBindingRotated2(LayoutFloatRotated2Binding bindingRotated2) {
        this.bindingRotated2 = bindingRotated2;
    }

    // ========== Layout params helpers ==========

    public WindowManager.LayoutParams obtainFloatWindowLayoutParam() {
        return floatWindowLayoutParam;
    }

    public void safeUpdateFloatViewLayout() {
        try {
            WindowManager windowManager = getWindowManagerInstance();
            View floatView = getFloatView();
            WindowManager.LayoutParams layoutParams = obtainFloatWindowLayoutParam();
            if (windowManager == null || floatView == null || layoutParams == null) {
                return;
            }
            // Apply the shared layout offset before updating layout
            layoutParams.x = (int) FloatWindowActions.layoutXOffset;
            layoutParams.y = (int) FloatWindowActions.layoutYOffset;
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Throwable ex) {
            android.util.Log.w(LOGTAG, "safeUpdateFloatViewLayout failed", ex);
        }
    }

    // ========== UI / process state helpers ==========

    public boolean isSetting() {
        return isSetting;
    }

    public void setSetting(boolean setting) {
        this.isSetting = setting;
    }

    public boolean isPopWindow() {
        return isPopWindow;
    }

    public void setPopWindow(boolean popWindow) {
        this.isPopWindow = popWindow;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
        try {
            if (recordStatusIndicator != null) {
                recordStatusIndicator.onRunningStateChanged(running);
            }
        } catch (Throwable ignored) {
        }
    }

    public int getLayoutType() {
        if (layoutType == -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutType = WindowManager.LayoutParams.TYPE_TOAST;
            }
        }
        return layoutType;
    }

    // ========== Screen-related helpers ==========

    MediaProjection mMediaProjection;
    MediaProjectionManager mediaProjectionManager;
    private VirtualDisplay mVirtualDisplay;

    private FlutterChannelManager flutterChannelManager;
    private GameDataDisplayManager gameDataDisplayManager;
    // Frame-capture loop thread: runs acquireLatestImage + imageToBitmap off the main thread.
    private HandlerThread frameLoopThread;
    private Handler frameLoopHandler;

    // ========== 捕获上下文 ==========

    private Runnable frameCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long t0 = SystemClock.elapsedRealtimeNanos();
                // 录制状态指示灯的定期刷新（心跳）
                if (recordStatusIndicator != null) {
                    recordStatusIndicator.onFrameLoopTick();
                }
                performManualResetIfPending();
                if (!running) {
                    return;
                }
                if (authBlocked) {
                    return;
                }
                if (mImageReader == null) {
                    return;
                }
                Image image = mImageReader.acquireLatestImage();
                if (image == null) {
                    updateCaptureState(CAPTURE_STEP_WAITING_FRAME, CAPTURE_STATUS_RUNNING, null);
                    return;
                }
                // 单帧 in-flight 守卫：前一帧 calculate 仍在进行时，跳过当前帧的
                // rotate+recognize，避免回调排队；image 在 finally 中关闭。
                long capturedFrameSeq = ++frameSeq;
                long capturedTimestampNs = image.getTimestamp();
                try {
                    if (calcInFlight) {
                        return;
                    }
                    long tAfterAcquire = SystemClock.elapsedRealtimeNanos();
                    lastFrameBitmap = ImageUtils.imageToBitmap(image);
                    if (lastFrameBitmap == null) {
                        updateCaptureState(CAPTURE_STEP_WAITING_FRAME, CAPTURE_STATUS_RUNNING, "bitmap_null");
                        return;
                    }
                    long tAfterBitmap = SystemClock.elapsedRealtimeNanos();
                    if (recordStatusIndicator != null) {
                        recordStatusIndicator.onFrameSuccess();
                    }

                    Mode currentMode = Mode.current();
                    if (currentMode == Mode.MODE3) {
                        lastFrameBitmap = ImageUtils.rotateMinus90AndScale(lastFrameBitmap, 1.0f);
                    } else if (currentMode == Mode.MODE4) {
                        lastFrameBitmap = ImageUtils.rotatePlus90AndScale(lastFrameBitmap, 1.0f);
                    }
                    long tAfterRotate = SystemClock.elapsedRealtimeNanos();

                    boolean useCpu = (cachedCpuOrgpu != 2);
                    updateCaptureState(CAPTURE_STEP_BOARD_DETECTING, CAPTURE_STATUS_RUNNING, null);
                    RecognitionPipelineResult recognitionResult = buildRecognitionResult(lastFrameBitmap, useCpu);
                    long tAfterRecognize = SystemClock.elapsedRealtimeNanos();
                    adviceE2EProbe.onFrameSample(capturedFrameSeq,
                            (tAfterBitmap - t0) / 1_000_000L,
                            (tAfterRecognize - tAfterRotate) / 1_000_000L);

                    lastBoardAnalysisInput = recognitionResult.analysisInput;

                    String json = GsonProvider.get()
                            .toJson(BoardAnalysisInputCompatAdapter.toLegacyYoloV8datas(lastBoardAnalysisInput));

                    // Dispatch result to Flutter.
                    int imageWidth = lastFrameBitmap.getWidth();
                    int imageHeight = lastFrameBitmap.getHeight();
                    callFlutterMethod(imageWidth, imageHeight, json, lastBoardAnalysisInput.toMap(), gameDataString, capturedFrameSeq, capturedTimestampNs);

                    long tAfterDispatch = SystemClock.elapsedRealtimeNanos();
                    if (shouldLogDebugTimings()) {
                        int candidateCount = lastBoardAnalysisInput != null && lastBoardAnalysisInput.pieceCandidates != null
                                ? lastBoardAnalysisInput.pieceCandidates.size()
                                : -1;
                        Log.d(LOGTAG, "frame pipeline frameSeq=" + capturedFrameSeq
                                + " acquire=" + formatCostMs(tAfterAcquire - t0) + "ms"
                                + " bitmap=" + formatCostMs(tAfterBitmap - tAfterAcquire) + "ms"
                                + " rotate=" + formatCostMs(tAfterRotate - tAfterBitmap) + "ms"
                                + " recognize=" + formatCostMs(tAfterRecognize - tAfterRotate) + "ms"
                                + " dispatch=" + formatCostMs(tAfterDispatch - tAfterRecognize) + "ms"
                                + " total=" + formatCostMs(tAfterDispatch - t0) + "ms"
                                + " cards=" + candidateCount);
                    }
                } finally {
                    image.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                updateCaptureState(CAPTURE_STEP_BOARD_DETECTING, CAPTURE_STATUS_FAILED, "frame_loop_error");
                lastFrameBitmap = null;
            } finally {
                // Post the next frame-capture round to the dedicated frame thread.
                if (!authBlocked && frameLoopHandler != null) {
                    frameLoopHandler.postDelayed(this, resolveNextFrameDelayMs());
                }
            }
        }
    };

    // ========== 前端 ChannelManager 调用 ==========

    /**
     * 计算下一次识别循环的延迟。
     *
     * <p>当计算结果处于 advice_searching 且尚未给出建议时，放慢帧抓取频率；
     * 否则保持默认的快速帧间隔。
     *
     * @return 下一次帧捕获循环的延迟时间（毫秒）
     */
    private int resolveNextFrameDelayMs() {
        CalcGameData data = calcGameData;
        boolean throttle;
        try {
            throttle = shouldThrottleFrameDuringAdviceSearch(data);
        } catch (Throwable ignored) {
            throttle = false;
        }
        if (throttle != adviceSearchThrottleActive) {
            adviceSearchThrottleActive = throttle;
            if (shouldLogDebugTimings()) {
                Log.d(LOGTAG, "frame throttle " + (throttle ? "enabled" : "disabled")
                        + " delayMs=" + (throttle ? ADVICE_SEARCH_FRAME_INTERVAL_MS : FRAME_INTERVAL_MS)
                        + " step=" + (data != null ? data.getFlowStep() : "null")
                        + " status=" + (data != null ? data.getFlowStatus() : "null")
                        + " adviceReady=" + (data != null && data.isAdviceReady())
                        + " stable=" + (data != null && !TextUtils.isEmpty(data.getStableFen())));
            }
        }
        return throttle ? ADVICE_SEARCH_FRAME_INTERVAL_MS : FRAME_INTERVAL_MS;
    }

    private boolean shouldThrottleFrameDuringAdviceSearch(CalcGameData data) {
        if (data == null) {
            return false;
        }
        if (data.isAdviceReady()) {
            return false;
        }
        if (TextUtils.isEmpty(data.getStableFen())) {
            return false;
        }
        if (!FLOW_STEP_ADVICE_SEARCHING.equals(data.getFlowStep())) {
            return false;
        }
        return CAPTURE_STATUS_RUNNING.equals(data.getFlowStatus());
    }

    public void callFlutterMethod(int imageWidth, int imageHeight, Object json, Object boardInputMap, String gameDataString, long frameSeq, long imageTimestampNs) {
        if (flutterChannelManager == null) {
            flutterChannelManager = FlutterChannelManager.getInstance(this);
        }
        if (gameDataDisplayManager == null) {
            gameDataDisplayManager = new GameDataDisplayManager(this);
        }

        final long seq = ++calcSeq;
        final long requestStartMs = SystemClock.elapsedRealtime();
        calcInFlight = true; // 本帧识别已发给 Flutter，标记忙
        boolean forceNextStepAdvice = pendingForceNextStepAdvice;
        pendingForceNextStepAdvice = false;
        boolean resetBoardGeometry = pendingSoftRecoveryReset;
        pendingSoftRecoveryReset = false;
        String resetBoardMode = resetBoardGeometry ? RESET_BOARD_MODE_SOFT_RECOVERY : null;
        flutterChannelManager.calculate(this, imageWidth, imageHeight, json, boardInputMap, gameDataString, params, forceNextStepAdvice, resetBoardGeometry, resetBoardMode, new FlutterChannelManager.FlutterCalculateCallback() {
            @Override
            public void onSuccess(String resultJson) {
                if (seq != calcSeq) {
                    adviceE2EProbe.onCalcResult(SystemClock.elapsedRealtime() - requestStartMs, true, null);
                    Log.w(LOGTAG, "calculate stale success seq=" + seq
                            + " currentSeq=" + calcSeq
                            + " frameSeq=" + frameSeq
                            + " tsNs=" + imageTimestampNs);
                    return;
                }
                long elapsedMs = SystemClock.elapsedRealtime() - requestStartMs;
                if (resultJson != null) {
                    NewFloatingWindowService.this.gameDataString = resultJson;
                    calcInFlight = false; // Flutter 返回，释放忙标志（新的 gameDataString 之后）
                    calcGameData = GsonProvider.get().fromJson(resultJson, CalcGameData.class);
                    adviceE2EProbe.onCalcResult(elapsedMs, false, calcGameData);
                    updateGameTipsPlaybackForData(calcGameData);
                    if (shouldLogDebugTimings()) {
                        Log.d(LOGTAG, "calculate success seq=" + seq
                                + " frameSeq=" + frameSeq
                                + " tsNs=" + imageTimestampNs
                                + " costMs=" + elapsedMs
                                + " step=" + (calcGameData != null ? calcGameData.getFlowStep() : "null")
                                + " status=" + (calcGameData != null ? calcGameData.getFlowStatus() : "null")
                                + " stable=" + (calcGameData != null && calcGameData.getStableFen() != null)
                                + " adviceReady=" + (calcGameData != null && calcGameData.isAdviceReady()));
                    }
                    long tResultReturned = SystemClock.elapsedRealtimeNanos();
                    // 切到主线程执行 UI 展示
                    mainHandler.post(() -> {
                        long tDisplayStart = SystemClock.elapsedRealtimeNanos();
                        try {
                            if (gameDataDisplayManager != null) {
                                gameDataDisplayManager.display(calcGameData);
                            }
                            long tDisplayEnd = SystemClock.elapsedRealtimeNanos();
                            if (calcGameData != null && calcGameData.isAdviceReady()) {
                                adviceE2EProbe.onAdviceVisible(calcGameData,
                                        (tDisplayEnd - requestStartMs * 1_000_000L) / 1_000_000L,
                                        (tDisplayEnd - tDisplayStart) / 1_000_000L);
                            }
                            if (isTestLogOverlayEnabled()) {
                                renderTestLogOverlay();
                            }
                            if (shouldLogDebugTimings()) {
                                long totalNs = tDisplayEnd - (requestStartMs * 1_000_000L);
                                Log.d(LOGTAG, "calculate display seq=" + seq
                                        + " frameSeq=" + frameSeq
                                        + " parse=" + formatCostMs(tResultReturned - requestStartMs * 1_000_000L) + "ms"
                                        + " uiWait=" + formatCostMs(tDisplayStart - tResultReturned) + "ms"
                                        + " display=" + formatCostMs(tDisplayEnd - tDisplayStart) + "ms"
                                        + " totalToVisible=" + formatCostMs(totalNs) + "ms");
                            }
                        } catch (Throwable ex) {
                            Log.w(LOGTAG, "display calc result failed", ex);
                        }
                    });
                } else {
                    calcInFlight = false;
                    Log.w(LOGTAG, "calculate returned null resultJson seq=" + seq
                            + " frameSeq=" + frameSeq
                            + " tsNs=" + imageTimestampNs
                            + " costMs=" + elapsedMs);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage, Object errorDetails) {
                if (seq != calcSeq) {
                    Log.w(LOGTAG, "calculate stale error seq=" + seq
                            + " currentSeq=" + calcSeq
                            + " frameSeq=" + frameSeq
                            + " tsNs=" + imageTimestampNs);
                    return;
                }
                calcInFlight = false;
                long elapsedMs = SystemClock.elapsedRealtime() - requestStartMs;
                Log.e(LOGTAG, "calculate error seq=" + seq
                        + " frameSeq=" + frameSeq
                        + " tsNs=" + imageTimestampNs
                        + " costMs=" + elapsedMs
                        + " code=" + errorCode
                        + " msg=" + errorMessage
                        + " details=" + errorDetails);
            }
        });

    }

    private RecognitionPipelineResult buildRecognitionResult(Bitmap bitmap, boolean useCpu) {
        try {
            return recognitionPipelineRegistry.run(
                    XiangqiDetectionAdapter.MODE_YOLO,
                    new FrameContext(bitmap, !useCpu)
            );
        } catch (Throwable ex) {
            Log.w(LOGTAG, "recognition pipeline failed, retry direct yolo detect", ex);
            XiangqiDetectionAdapter.DetectionPayload fallbackPayload = YoloDetectionPayloadFactory.detect(!useCpu, yoloAPI, bitmap);
            BoardAnalysisInput analysisInput = BoardAnalysisInput.fromDetectionPayload(
                    "yolo",
                    fallbackPayload.backend,
                    bitmap == null ? 0 : bitmap.getWidth(),
                    bitmap == null ? 0 : bitmap.getHeight(),
                    fallbackPayload.detections,
                    fallbackPayload.rawCount
            );
            return new RecognitionPipelineResult(fallbackPayload, analysisInput);
        }
    }

    private volatile BoardAnalysisInput lastBoardAnalysisInput = BoardAnalysisInput.empty("");

    /**
     * 最近一次 calculate 已传给 Flutter 的棋盘识别输入。
     */
    public BoardAnalysisInput getLastBoardAnalysisInput() {
        return lastBoardAnalysisInput;
    }

    private PipelineRegistry createRecognitionPipelineRegistry() {
        return new PipelineRegistry(new YoloRecognitionPipeline(yoloAPI));
    }

    private volatile boolean pendingManualReset = false;
    private volatile boolean pendingForceNextStepAdvice = false;
    private volatile boolean pendingSoftRecoveryReset = false;
    private static final String RESET_BOARD_MODE_SOFT_RECOVERY = "soft_recovery";

    /**
     * Reload game tips from Session.
     */
    public void reloadGameTipsFromSession() {
        String json = null;
        try {
            json = SessionManager.gameTipsConfigJson();
        } catch (Throwable ignored) {
        }

        boolean nextEnabled = false;
        List<String> nextTips = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(json)) {
                Map<String, Object> map = GsonProvider.get().fromJson(json, Map.class);
                if (map != null) {
                    Object enabledObj = map.get("enabled");
                    if (enabledObj instanceof Boolean) {
                        nextEnabled = (Boolean) enabledObj;
                    } else if (enabledObj instanceof Number) {
                        nextEnabled = ((Number) enabledObj).intValue() != 0;
                    } else if (enabledObj != null) {
                        String enabledStr = String.valueOf(enabledObj).trim().toLowerCase(Locale.US);
                        nextEnabled = "true".equals(enabledStr) || "1".equals(enabledStr);
                    }

                    Object tipsObj = map.get("tips");
                    if (tipsObj instanceof List) {
                        for (Object item : (List<?>) tipsObj) {
                            if (item == null) continue;
                            String tip = String.valueOf(item).trim();
                            if (!tip.isEmpty()) {
                                nextTips.add(tip);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            nextEnabled = false;
            nextTips.clear();
        }

        String newSignature = nextEnabled + "|" + TextUtils.join("\u0001", nextTips);
        boolean signatureChanged = !newSignature.equals(gameTipsSignature);
        gameTipsEnabled = nextEnabled;
        gameTips.clear();
        gameTips.addAll(nextTips);

        if (signatureChanged) {
            gameTipsSignature = newSignature;
            // Shuffle tips when the config changes
            if (!gameTips.isEmpty()) {
                Collections.shuffle(gameTips, new Random(SystemClock.elapsedRealtime()));
            }
            gameTipsIndex = 0;
        } else if (gameTipsIndex >= gameTips.size()) {
            gameTipsIndex = 0;
        }
        updateGameTipsPlaybackForData(calcGameData);
    }

    /**
     * Schedule next game tip rotation.
     */
    private void scheduleNextGameTip() {
        mainHandler.removeCallbacks(gameTipsRotateRunnable);
        gameTipsRotationPosted = false;
        if (!gameTipsEnabled || gameTipsSuspended || gameTips.size() <= 1) {
            return;
        }
        mainHandler.postDelayed(gameTipsRotateRunnable, GAME_TIPS_ROTATE_INTERVAL_MS);
        gameTipsRotationPosted = true;
    }

    /**
     * Stop game tip rotation.
     */
    private void stopGameTipsRotation() {
        mainHandler.removeCallbacks(gameTipsRotateRunnable);
        gameTipsRotationPosted = false;
    }

    /**
     * Render current game tip to UI.
     */
    private void renderCurrentGameTip() {
        mainHandler.post(() -> {
            try {
                FloatingLayoutBinding b = getBinding();
                if (b == null || b.ctrlTipText == null) {
                    return;
                }
                if (!gameTipsEnabled || gameTipsSuspended || gameTips.isEmpty()) {
                    b.ctrlTipText.setText("");
                    b.ctrlTipText.setVisibility(View.GONE);
                    return;
                }
                int index = Math.max(0, Math.min(gameTipsIndex, gameTips.size() - 1));
                b.ctrlTipText.setText(gameTips.get(index));
                b.ctrlTipText.setVisibility(View.VISIBLE);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Update game tip playback based on calc data state.
     */
    private void updateGameTipsPlaybackForData(CalcGameData data) {
        // Tips are never suspended based on flow state.
        gameTipsSuspended = false;
        if (gameTipsSuspended) {
            stopGameTipsRotation();
        }
        renderCurrentGameTip();
        if (!gameTipsSuspended && !gameTipsRotationPosted) {
            scheduleNextGameTip();
        }
    }

    /**
     * Get or create the game data display manager.
     *
     * @return The game data display manager instance
     */
    public GameDataDisplayManager getGameDataDisplayManagerSafe() {
        if (gameDataDisplayManager == null) {
            gameDataDisplayManager = new GameDataDisplayManager(this);
        }
        return gameDataDisplayManager;
    }

    /**
     * 请求在下一次帧循环中执行清空态。
     */
    public void requestManualReset() {
        pendingManualReset = true;
    }

    /**
     * 请求下一次计算强制给出下一步建议。
     */
    public void requestForceNextStepAdvice() {
        pendingForceNextStepAdvice = true;
    }

    /**
     * 请求下一次计算携带 reset_board_geometry / reset_board_mode（变招：重新定位棋盘）。
     */
    public void requestSoftRecoveryReset() {
        pendingSoftRecoveryReset = true;
    }

    /**
     * 引擎拒绝当前局面时，丢弃识别管线在帧间保留的结果，下一帧重新识别。
     */
    public void flushRecognitionPipelineForEngineReject() {
        lastBoardAnalysisInput = BoardAnalysisInput.empty("");
        lastFrameBitmap = null;
    }

    /**
     * Dart 在 calculate 之外推送的建议：属于当前对局且 presentationRevision 更新时才展示。
     */
    public void onAdviceCacheReady(String payloadJson) {
        CalcGameData pushed = GsonProvider.get().fromJson(payloadJson, CalcGameData.class);
        CalcGameData current = calcGameData;
        if (pushed == null || current == null) return;
        String currentGameId = CommonUtils.normalizeId(String.valueOf(current.getGameLocalId()));
        String pushedGameId = CommonUtils.normalizeId(String.valueOf(pushed.getGameLocalId()));
        if (currentGameId == null || !currentGameId.equals(pushedGameId)) return;
        if (DisplayCommitTracker.compareRevision(current.getPresentationRevision(), pushed.getPresentationRevision()) <= 0) return;
        gameDataString = payloadJson;
        calcGameData = pushed;
        mainHandler.post(() -> {
            try {
                getGameDataDisplayManagerSafe().display(pushed);
            } catch (Throwable ex) {
                Log.w(LOGTAG, "display advice cache failed", ex);
            }
        });
    }

    /**
     * Dart 推送的建议链路 trace：traceSessionId 作为耗时观察器的会话 key。
     */
    public void onAdviceTraceUpdate(String traceJson) {
        Map<String, Object> map = GsonProvider.get().fromJson(traceJson, Map.class);
        Object traceSessionId = map == null ? null : map.get("traceSessionId");
        if (traceSessionId != null) {
            adviceE2EProbe.updateForcedSessionKey(String.valueOf(traceSessionId));
        }
    }

    // ========== 调试视图（悬浮窗测试日志区） ==========

    private static final int DEBUG_INFO_PAGE_OFF = 0;
    private static final int DEBUG_INFO_PAGE_TEST_LOG = 1;
    private static final int DEBUG_INFO_PAGE_ADVICE_PROBE = 2;
    private static final int DEBUG_INFO_PAGE_COUNT = 3;
    private static final int TEST_LOG_MAX_LINES = 30;
    private static volatile int debugInfoPage = DEBUG_INFO_PAGE_OFF;
    private static final ArrayDeque<String> testLogLines = new ArrayDeque<>();
    private final AdviceE2EProbe adviceE2EProbe = new AdviceE2EProbe();

    /**
     * 调试视图是否打开（任一页面）。
     */
    public static boolean isTestLogOverlayEnabled() {
        return debugInfoPage != DEBUG_INFO_PAGE_OFF;
    }

    /**
     * 切换到下一页调试视图：关闭 -> 测试日志 -> 建议耗时 -> 关闭。
     */
    public void cycleDebugInfoPage() {
        debugInfoPage = (debugInfoPage + 1) % DEBUG_INFO_PAGE_COUNT;
    }

    public String getDebugInfoModeLabel() {
        switch (debugInfoPage) {
            case DEBUG_INFO_PAGE_TEST_LOG:
                return "测试日志";
            case DEBUG_INFO_PAGE_ADVICE_PROBE:
                return "建议耗时";
            default:
                return "关闭";
        }
    }

    /**
     * 收集测试日志页显示的行（保留最近 TEST_LOG_MAX_LINES 行）。
     */
    public static void appendTestLog(String tag, String line) {
        if (line == null) return;
        synchronized (testLogLines) {
            testLogLines.addLast(TextUtils.isEmpty(tag) ? line : "[" + tag + "] " + line);
            while (testLogLines.size() > TEST_LOG_MAX_LINES) {
                testLogLines.removeFirst();
            }
        }
        NewFloatingWindowService svc = activeInstance;
        if (svc != null && debugInfoPage == DEBUG_INFO_PAGE_TEST_LOG) {
            svc.mainHandler.post(svc::renderTestLogOverlay);
        }
    }

    /**
     * 把当前调试页的内容写到悬浮窗测试日志区；关闭时隐藏。须在主线程调用。
     */
    public void renderTestLogOverlay() {
        TextView logText = null;
        if (binding != null) {
            logText = binding.floatTestLogText;
        } else if (binding2 != null) {
            logText = binding2.floatTestLogText;
        }
        if (logText == null) return;
        int page = debugInfoPage;
        if (page == DEBUG_INFO_PAGE_OFF) {
            logText.setText("");
            logText.setVisibility(View.GONE);
            return;
        }
        String text;
        if (page == DEBUG_INFO_PAGE_TEST_LOG) {
            synchronized (testLogLines) {
                text = testLogLines.isEmpty() ? "暂无日志" : TextUtils.join("\n", testLogLines);
            }
        } else {
            text = adviceE2EProbe.buildOverlayTextCompact();
        }
        logText.setText(text);
        logText.setVisibility(View.VISIBLE);
    }

    private void performManualResetIfPending() {
        if (!pendingManualReset) return;
        pendingManualReset = false;
        performManualResetInternal();
    }

    private void performManualResetInternal() {
        // A calculate still pending answers for the game before the reset: it becomes stale.
        calcSeq++;
        calcInFlight = false;
        gameDataString = "null";
        calcGameData = null;
        gameLocalId = null;
        updateGameTipsPlaybackForData(null);
        // Reset the display manager's cached state on the main thread: reset() touches views, and
        // this runs on the frame thread.
        mainHandler.post(() -> {
            try {
                GameDataDisplayManager mgr = gameDataDisplayManager;
                if (mgr != null) {
                    mgr.reset();
                }
            } catch (Throwable ignored) {
            }
        });
    }

    public synchronized void updateAiConfig(Integer aiModel, Integer cpuOrgpu) {
        boolean changed = false;
        if (aiModel != null && aiModel != cachedAiModel) {
            cachedAiModel = aiModel;
            SessionManager.setAiModel(aiModel);
            changed = true;
        }
        if (cpuOrgpu != null && cpuOrgpu != cachedCpuOrgpu) {
            cachedCpuOrgpu = cpuOrgpu;
            SessionManager.setCpuOrgpu(cpuOrgpu);
            changed = true;
        }
        int currentPlatform;
        try {
            Integer platform = SessionManager.modelPlatform();
            currentPlatform = platform != null ? platform : 1;
        } catch (Throwable ignored) {
            currentPlatform = 1;
        }
        if (currentPlatform != cachedModelPlatform) {
            cachedModelPlatform = currentPlatform;
            changed = true;
        }
        if (!changed) {
            // Nothing changed: skip reloading models
            return;
        }
        // Key config changed: reload YOLO model
        boolean yolov8ncnnResult = yolov8ncnn.loadModel(getAssets(), cachedAiModel, cachedCpuOrgpu, cachedModelPlatform);
        boolean yoloAPIResult = yoloAPI.Init();
        aiModelLoaded = yolov8ncnnResult && yoloAPIResult;
    }

    private int cachedModelPlatform = -1;

    public CalcGameData getGameData() {
        return calcGameData;
    }

    CalcGameData calcGameData;

    public ModeProfile getModeProfile() {
        return currentModeProfile;
    }

    private ModeProfile currentModeProfile;

    public void applyLayout() {
        try {
            ModeProfile profile = currentModeProfile;
            if (profile == null) return;

            // MODE1 keeps the window at wrap-content size instead of the computed size.
            boolean wrapContent = Mode.current() == Mode.MODE1;

            // Resolve overlay window size from the mode profile and currently cached display metrics.
            android.util.DisplayMetrics dm = getDisplayMetrics();
            int screenW = getScreenWidth();
            int screenH = getScreenHeight();
            boolean portrait = isPortrait();
            boolean isSetting = isSetting();
            boolean isPopWindow = isPopWindow();
            boolean manualResetEnabled = SessionManager.manualResetEnabled();
            int layoutType = getLayoutType();
            float density = dm.density;
            if (density <= 0f) density = 1.0f;
            float scaledDensity = dm.scaledDensity;
            if (scaledDensity <= 0f) scaledDensity = 1.0f;

            LayoutEnv env = new LayoutEnv(screenW, screenH, portrait, isSetting, isPopWindow, manualResetEnabled, layoutType, density, scaledDensity);
            LayoutResult result = profile.compute(env);

            // Without LayoutParams, build them from the computed size and position; existing ones take
            // their size and gravity from FloatingWindowLayoutPolicy. Then push the update to WindowManager.
            android.view.WindowManager.LayoutParams lp = obtainFloatWindowLayoutParam();
            if (lp == null) {
                setFloatWindowLayoutParam(FloatWindowLayoutHelper.createLayoutParams(
                        wrapContent ? android.view.WindowManager.LayoutParams.WRAP_CONTENT : result.widthPx,
                        wrapContent ? android.view.WindowManager.LayoutParams.WRAP_CONTENT : result.heightPx,
                        result.layoutType,
                        result.gravity,
                        result.x,
                        result.y
                ));
            } else {
                FloatingWindowLayoutPolicy.apply(this, lp);
            }
            safeUpdateFloatViewLayout();
        } catch (Throwable ex) {
            Log.w(LOGTAG, "applyLayout failed", ex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        activeInstance = this;
        updateCaptureState(CAPTURE_STEP_SERVICE_PREPARING, CAPTURE_STATUS_RUNNING, null);
        createNotificationChannel();

        flutterChannelManager = FlutterChannelManager.getInstance(this);

        // 初始化录制状态指示灯
        recordStatusIndicator = new RecordStatusIndicator(this);

        analysisAuthRenewScheduler = new AnalysisAuthRenewScheduler(getApplicationContext(), this::handleAuthExpired);
        if (com.example.qnjisuanqi.auth.AnalysisAuthManager.isBypassed()) {
            Log.i(LOGTAG, "analysis auth bypass enabled, skip renew scheduler start");
        } else {
            analysisAuthRenewScheduler.start();
        }

        Context context = this.getApplicationContext();
        try {
            UiMetrics.init(context);
        } catch (Throwable ignored) {
        }

        try {
            this.cachedDisplayMetrics = context.getResources().getDisplayMetrics();
        } catch (Throwable ignored) {
            this.cachedDisplayMetrics = new DisplayMetrics();
            this.cachedDisplayMetrics.density = 1.0f;
            this.cachedDisplayMetrics.scaledDensity = 1.0f;
        }

        this.context = context;
        try {
            SessionManager.safeInit(context);
        } catch (Throwable ignored) {
        }
        // 初始化模型
        Integer storedAiModel = SessionManager.aiModel();
        Integer storedCpuOrgpu = SessionManager.cpuOrgpu();
        updateAiConfig(storedAiModel != null ? storedAiModel : 0, storedCpuOrgpu != null ? storedCpuOrgpu : 0);

        // 加载布局
        getLayoutType();

        int mode = 1;
        try {
            String s = SessionManager.screenType();
            if (s != null) mode = Integer.parseInt(s);
        } catch (Throwable ignored) {
        }
        currentModeProfile = ModeProfile.initProfile(Mode.current(), mode);

        FloatWindowActions.initFloatWindow(this);
        FloatWindowActions.createImageReader(this);

        updateCaptureState(CAPTURE_STEP_WAITING_FRAME, CAPTURE_STATUS_RUNNING, null);

        reloadGameTipsFromSession();

        // Start the frame-capture loop on its own thread.
        frameLoopThread = new HandlerThread("ocr-frame-loop");
        frameLoopThread.start();
        frameLoopHandler = new Handler(frameLoopThread.getLooper());
        frameLoopHandler.postDelayed(frameCaptureRunnable, FRAME_INTERVAL_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            cachedDisplayMetrics = getResources().getDisplayMetrics();
        } catch (Throwable ignored) {
        }
        FloatWindowActions.handleConfigurationChanged(this);
    }

    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("通知栏帮助保持后台运行，防止无端闪退")
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "notification_id";
            String channelName = "notification_name";
            builder.setChannelId(channelId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        startForeground(120, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        if (intent != null) {
            int code = intent.getIntExtra("code", -1);
            params = intent.getStringExtra("params");
            Intent data = intent.getParcelableExtra("data");
            mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            mMediaProjection = mediaProjectionManager.getMediaProjection(code, Objects.requireNonNull(data));
            if (mMediaProjection != null) {
                FloatWindowActions.createVirtualDisplay(this);
                // MediaProjection 获取成功，通知已启动
                try {
                    StartNotifyBridge.notifyStarted();
                } catch (Throwable ignored) {
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private String params;

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopGameTipsRotation();
        if (activeInstance == this) {
            activeInstance = null;
        }
        try {
            if (analysisAuthRenewScheduler != null) {
                analysisAuthRenewScheduler.stop();
                analysisAuthRenewScheduler = null;
            }
        } catch (Throwable ignored) {
        }
        com.example.qnjisuanqi.auth.AnalysisAuthManager.clear();
        // Stop the frame-capture loop thread before tearing down its consumers.
        if (frameLoopHandler != null) {
            frameLoopHandler.removeCallbacksAndMessages(null);
        }
        if (frameLoopThread != null) {
            try { frameLoopThread.quitSafely(); } catch (Throwable ignored) { }
            frameLoopThread = null;
            frameLoopHandler = null;
        }
        FloatTtsController.shutdown();
        yoloAPI.close();
        if (floatView != null && windowManager != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
        if (flutterChannelManager != null) {
            flutterChannelManager.destroy();
            flutterChannelManager = null;
        }
        try {
            if (mVirtualDisplay != null) {
                try { mVirtualDisplay.release(); } catch (Throwable ignored) { }
                mVirtualDisplay = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (mMediaProjection != null) {
                try { mMediaProjection.stop(); } catch (Throwable ignored) { }
                mMediaProjection = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (mImageReader != null) {
                try { mImageReader.close(); } catch (Throwable ignored) { }
                mImageReader = null;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Drop display manager references.
            gameDataDisplayManager = null;
        } catch (Throwable ignored) {
        }
        try {
            binding = null;
            binding2 = null;
            bindingRotated = null;
            bindingRotated2 = null;
        } catch (Throwable ignored) {
        }
        try {
            setCachedBindingAdapter(null);
        } catch (Throwable ignored) {
        }
        // Notify that recording has stopped.
        try {
            StartNotifyBridge.notifyStopped();
        } catch (Throwable ignored) {
        }
    }

    // ========== 悬浮窗与控制面板状态 ==========

    private android.content.Context context;
    public android.view.View floatView;
    private android.view.View floatContentView;
    private AnalysisAuthRenewScheduler analysisAuthRenewScheduler;
    private String gameLocalId = null;

    /**
     * 录制状态指示灯。
     */
    private com.example.qnjisuanqi.views.RecordStatusIndicator recordStatusIndicator;

    public RecordStatusIndicator getRecordStatusIndicator() {
        return recordStatusIndicator;
    }

    private void handleAuthExpired(String notice, boolean forceLogin) {
        try {
            Log.w(LOGTAG, "handleAuthExpired reason=" + notice + " loginExpired=" + forceLogin);
        } catch (Throwable ignored) {
        }
        authBlocked = true;
        calcInFlight = false;
        try {
            if (recordStatusIndicator != null) {
                recordStatusIndicator.onBlocked();
            }
        } catch (Throwable ignored) {
        }

        String title = forceLogin ? "登录失效" : "会员检测异常";
        String message = forceLogin ? "登录已失效，请重新登录" : "会员检测异常，请联系客服";
        if (forceLogin) {
            try {
                SessionManager.clearAccessToken();
            } catch (Throwable ignored) {
            }
            try {
                StartNotifyBridge.notifyAuthTokenExpired(
                        "analysis_auth_renew",
                        message
                );
            } catch (Throwable ignored) {
            }
        }

        try {
            GameDataDisplayManager mgr = gameDataDisplayManager;
            if (mgr != null) {
                mgr.reset();
            }
        } catch (Throwable ignored) {
        }
        CommonDialogHelper.showSingleMessageDialog(
                this,
                forceLogin ? "auth_login_expired" : "auth_member_abnormal",
                title,
                message,
                "确定",
                null
        );
    }

    public class LocalBinder extends Binder {
        NewFloatingWindowService getService() {
            return NewFloatingWindowService.this;
        }
    }
}

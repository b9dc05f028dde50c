/*
 * Keeps one process-wide YOLO detector that loads its model lazily and runs detection on a single
 * photo on demand. ensureLoaded and detectBitmap both take the same lock and go through
 * ensureLoadedLocked. That method reloads only when the model or platform setting read from
 * SessionManager differs from the last successful load. detectBitmap converts the bitmap to
 * ARGB_8888 if needed, runs detection with useGpu false through YoloDetectionPayloadFactory, and
 * returns the resulting board analysis input as a map.
 */
package com.example.qnjisuanqi.recognition.yolo;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.XiangqiDetectionAdapter;
import com.example.qnjisuanqi.YoloAPI;
import com.example.qnjisuanqi.Yolov8Ncnn;
import com.example.qnjisuanqi.recognition.common.BoardAnalysisInput;

import java.util.Collections;
import java.util.Map;

public final class YoloOnDemandDetector {
    private static final String TAG = "YoloOnDemandDetector";
    /**
     * YOLO 单次识别模式标识。
     * <p>
     * 使用方式：
     * <pre>{@code
     * // 首次使用会触发模型加载和初始化
     * Map<String, Object> result = YoloOnDemandDetector.getInstance()
     *     .detectBitmap(context, bitmap, false);
     * }</pre>
     * </p>
     *
     * @see #detectBitmap(Context, Bitmap, boolean)
     */
    public static final String MODE_ID = "yolo_photo";

    private static final YoloOnDemandDetector INSTANCE = new YoloOnDemandDetector();

    /**
     * The same YoloAPI object is passed to Yolov8Ncnn for model loading and to the payload factory
     * for detection.
     */
    private final YoloAPI yoloAPI = new YoloAPI();
    private final Yolov8Ncnn yolov8ncnn = new Yolov8Ncnn(yoloAPI);
    /**
     * Guards the load state below and every detection call, so a reload cannot overlap a
     * detection.
     */
    private final Object lock = new Object();

    /**
     * These values describe the last successful load, and -1 means there has been none yet.
     * cachedCpuOrGpu is only ever set to 2.
     */
    private boolean modelLoaded = false;
    private boolean yoloApiInited = false;
    private int cachedAiModel = -1;
    private int cachedCpuOrGpu = -1;
    private int cachedModelPlatform = -1;

    private YoloOnDemandDetector() {
    }

    public static YoloOnDemandDetector getInstance() {
        return INSTANCE;
    }

    /**
     * A null context returns false without touching any state. Otherwise the loader is given the
     * application context.
     */
    public boolean ensureLoaded(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        synchronized (lock) {
            return ensureLoadedLocked(context.getApplicationContext());
        }
    }

    @NonNull
    public Map<String, Object> detectBitmap(@Nullable Context context,
                                            @NonNull Bitmap bitmap,
                                            boolean classifyOnly) {
        // Checked before the lock is taken, so a null or recycled bitmap fails at once with
        // IllegalArgumentException.
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("bitmap is null or recycled");
        }
        synchronized (lock) {
            Context appContext = context == null ? null : context.getApplicationContext();
            // A null context or a failed load becomes IllegalStateException, so callers get either
            // a map or an exception.
            if (appContext == null || !ensureLoadedLocked(appContext)) {
                throw new IllegalStateException("yolo model not loaded");
            }
            Bitmap safeBitmap = bitmap;
            Bitmap copied = null;
            try {
                // Bitmaps in another config, such as RGB_565, are copied to an immutable ARGB_8888
                // bitmap. Only that copy is recycled later; the caller's bitmap never is.
                if (safeBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    copied = safeBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    if (copied == null) {
                        throw new IllegalStateException("failed to copy bitmap to ARGB_8888");
                    }
                    safeBitmap = copied;
                }
                XiangqiDetectionAdapter.DetectionPayload payload =
                        YoloDetectionPayloadFactory.detect(false, yoloAPI, safeBitmap);
                // Width and height are taken from safeBitmap, which is the image that was actually
                // detected.
                BoardAnalysisInput input = BoardAnalysisInput.fromDetectionPayload(
                        MODE_ID,
                        payload.backend,
                        safeBitmap.getWidth(),
                        safeBitmap.getHeight(),
                        payload.detections,
                        payload.rawCount
                );
                Map<String, Object> out = input.toMap();
                return out != null ? out : Collections.emptyMap();
            } finally {
                // Runs even when detection throws, so the temporary copy is always released. On
                // success, the result map has already been built by then.
                if (copied != null && !copied.isRecycled()) {
                    copied.recycle();
                }
            }
        }
    }

    private boolean ensureLoadedLocked(Context context) {
        if (context == null) {
            return false;
        }
        int aiModel = resolveAiModel();
        int modelPlatform = resolveModelPlatform();
        // Reload is skipped only when the model is loaded, init has succeeded and both settings
        // match the cache. The check against 2 holds after any successful load.
        if (modelLoaded && aiModel == cachedAiModel && 2 == cachedCpuOrGpu && modelPlatform == cachedModelPlatform && yoloApiInited) {
            return true;
        }
        try {
            AssetManager assetManager = context.getAssets();
            // loadModel runs on every slow-path entry, including when only one setting has
            // changed.
            boolean modelOk = yolov8ncnn.loadModel(assetManager, aiModel, 0, modelPlatform);
            // Init is attempted until it first succeeds. After that, yoloApiInited stays true even
            // if a later loadModel fails.
            boolean initOk = yoloApiInited || yoloAPI.Init();
            if (!yoloApiInited) {
                yoloApiInited = initOk;
            }
            modelLoaded = modelOk && initOk;
            // The cache is updated only on success, so a failed load leaves the old values and the
            // next call tries again.
            if (modelLoaded) {
                cachedAiModel = aiModel;
                cachedModelPlatform = modelPlatform;
                cachedCpuOrGpu = 2;
            }
            Log.i(TAG, "ensureLoaded ok=" + modelLoaded + " model=" + aiModel + " native=cpu platform=" + modelPlatform);
            return modelLoaded;
        } catch (Throwable t) {
            Log.e(TAG, "ensureLoaded failed", t);
            modelLoaded = false;
            return false;
        }
    }

    /**
     * A null or negative setting, or one that throws when read, gives model 0.
     */
    private static int resolveAiModel() {
        try {
            Integer value = SessionManager.aiModel();
            if (value != null && value >= 0) {
                return value;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * The platform must be positive; 0, a negative value, null or a failed read all give 1.
     */
    private static int resolveModelPlatform() {
        try {
            Integer value = SessionManager.modelPlatform();
            if (value != null && value > 0) {
                return value;
            }
        } catch (Throwable ignored) {
        }
        return 1;
    }
}

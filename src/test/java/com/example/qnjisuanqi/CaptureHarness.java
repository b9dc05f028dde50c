/*
 * Drives NewFloatingWindowService end to end in Robolectric tests. start puts params into
 * SessionManager and starts the service with a consent intent. drawFrame paints labelled
 * rectangles into the service's ImageReader, and runFrame moves the "ocr-frame-loop" looper on by
 * 200 ms and then runs the main looper. Every call the service makes on CALC_CHANNEL is recorded
 * in dartCalls, and a test answers it with reply. The two recording shadows keep the last
 * detection and model-load arguments for tests that install them.
 */
package com.example.qnjisuanqi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ImageReader;
import android.os.Looper;

import com.example.qnjisuanqi.appserver.AppServerStandIn;
import com.example.qnjisuanqi.shadows.ShadowYoloAPI;
import com.example.qnjisuanqi.shadows.ShadowYolov8Ncnn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Test helper: starts NewFloatingWindowService as Android does, draws "screen" frames into the
 * capture reader the service made (solid rectangles in the detector stand-in's colours, NOTES.md),
 * runs the frame loop, and plays Dart's calc side of channel com.example/flutter_service.
 */
public final class CaptureHarness {
    /**
     * The channel on the cached calc_engine through which the service calls Dart; the harness
     * answers in Dart's place.
     */
    public static final String CALC_CHANNEL = "com.example/flutter_service";

    /** The detector stand-in's colour per label. */
    public static final Map<String, Integer> COLORS = new HashMap<>();

    static {
        // Fully opaque ARGB colours. drawFrame looks up each area's label here, and a label
        // missing from the map makes setColor fail on the null colour.
        COLORS.put("qipan", 0xFF60A060);
        COLORS.put("RJ", 0xFFFF0000);
        COLORS.put("RS", 0xFFFF6000);
        COLORS.put("RX", 0xFFFFA000);
        COLORS.put("RM", 0xFFFF0060);
        COLORS.put("RC", 0xFFFF00A0);
        COLORS.put("RP", 0xFFA00000);
        COLORS.put("B", 0xFFA06000);
        COLORS.put("HJ", 0xFF0000FF);
        COLORS.put("HS", 0xFF0060FF);
        COLORS.put("HX", 0xFF00A0FF);
        COLORS.put("HM", 0xFF6000FF);
        COLORS.put("HC", 0xFFA000FF);
        COLORS.put("HP", 0xFF0000A0);
        COLORS.put("Z", 0xFF0060A0);
    }

    /** A labelled box: top-left x, y and size w, h in frame pixels (the detector's form). */
    public static final class Area {
        /**
         * Must be a key of COLORS for drawFrame to paint the area.
         */
        public final String label;
        public final int x, y, w, h;

        public Area(String label, int x, int y, int w, int h) {
            this.label = label;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /** What native code sent to Dart, with the reply handle Dart answers through. */
    public static final class DartCall {
        /**
         * This nested type holds calls that native code makes to Dart; the package's top-level
         * DartCall plays calls in the other direction.
         */
        public final MethodCall call;
        public final MethodChannel.Result result;

        DartCall(MethodCall call, MethodChannel.Result result) {
            this.call = call;
            this.result = result;
        }

        public Map<?, ?> args() {
            // Assumes the service sent a map; any other argument type throws ClassCastException.
            return (Map<?, ?>) call.arguments;
        }
    }

    /** The detector stand-in, recording the GPU flag of the last Detect (use with @Config(shadows)). */
    @Implements(YoloAPI.class)
    public static class RecordingYoloAPI extends ShadowYoloAPI {
        /**
         * null until a detection runs after start resets it; volatile, so a value written on
         * another thread is seen by the test.
         */
        public static volatile Boolean lastUseGpu;

        @Implementation
        @Override
        protected YoloAPI.Obj[] detectSession(Bitmap bitmap, boolean use_gpu, long session) {
            // Recorded before delegating, so the flag is kept even if the detection then throws.
            lastUseGpu = use_gpu;
            return super.detectSession(bitmap, use_gpu, session);
        }
    }

    /** The model-load stand-in, recording the last load's model id, CPU/GPU choice and platform. */
    @Implements(Yolov8Ncnn.class)
    public static class RecordingYolov8Ncnn extends ShadowYolov8Ncnn {
        /**
         * Holds modelid, cpugpu and target_size of the last load, in that order; null until a load
         * happens after start.
         */
        public static volatile int[] lastLoad;

        @Implementation
        @Override
        protected boolean loadModelForSession(AssetManager mgr, int modelid, int cpugpu, int target_size, long session) {
            lastLoad = new int[] {modelid, cpugpu, target_size};
            return super.loadModelForSession(mgr, modelid, cpugpu, target_size, session);
        }
    }

    /**
     * Robolectric's controller of the service, used by stop to destroy it.
     */
    public final ServiceController<NewFloatingWindowService> controller;
    public final NewFloatingWindowService service;
    /**
     * Every call on CALC_CHANNEL, in arrival order. The list is guarded by its own lock because
     * the handler and calls both touch it.
     */
    public final List<DartCall> dartCalls = new ArrayList<>();

    private CaptureHarness(ServiceController<NewFloatingWindowService> controller) {
        this.controller = controller;
        this.service = controller.get();
        // The handler records calls without answering, so the service's Dart calls stay pending
        // until a test uses reply.
        calcMessenger().setDartHandler(CALC_CHANNEL, (call, result) -> {
            synchronized (dartCalls) {
                dartCalls.add(new DartCall(call, result));
            }
        });
    }

    /**
     * As MainActivity's start does: the start params into SessionManager, then the service started
     * with the capture consent's "data" extra (no MediaProjection here: the onCreate reader is the
     * frame source).
     */
    public static CaptureHarness start(Map<String, Object> startParams) {
        // Reset so that a test sees only this start's detection and load.
        RecordingYoloAPI.lastUseGpu = null;
        RecordingYolov8Ncnn.lastLoad = null;
        SessionManager.safeInit(org.robolectric.RuntimeEnvironment.getApplication());
        SessionManager.applyStartParams(startParams);
        // -1 is Activity.RESULT_OK, the code MainActivity passes on once consent is given.
        return startService(new Intent().putExtra("code", -1).putExtra("data", new Intent()));
    }

    /**
     * Starts the service as Android does with the intent that MainActivity handed on; the app
     * server is the local stand-in.
     */
    public static CaptureHarness startService(Intent intent) {
        // Done before create, so the app server is already set when the service's onCreate runs.
        AppServerStandIn.pointBaseUrl();
        ServiceController<NewFloatingWindowService> controller =
                Robolectric.buildService(NewFloatingWindowService.class, intent).create().startCommand(0, 1);
        // Runs what create and startCommand posted to the main looper before the harness is handed
        // back.
        idleMain();
        return new CaptureHarness(controller);
    }

    /**
     * The handler is removed after destroy, so later calls on the channel are no longer recorded
     * in this harness.
     */
    public void stop() {
        controller.destroy();
        calcMessenger().setDartHandler(CALC_CHANNEL, null);
    }

    public static BinaryMessenger calcMessenger() {
        // Throws a NullPointerException when no engine is cached as "calc_engine".
        return FlutterEngineCache.getInstance().get("calc_engine").getDartExecutor().getBinaryMessenger();
    }

    /** Draws one frame into the service's capture reader: white, then each area in its colour. */
    public void drawFrame(Area... areas) {
        ImageReader reader = service.getImageReader();
        // A hardware canvas on the reader's surface; unlockCanvasAndPost queues the drawn image to
        // the reader.
        Canvas canvas = reader.getSurface().lockHardwareCanvas();
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        // With anti-aliasing off, rectangle edges keep the exact label colour with no blended
        // pixels. Areas are drawn in order, so a later area covers an earlier one where they
        // overlap.
        paint.setAntiAlias(false);
        for (Area a : areas) {
            paint.setColor(COLORS.get(a.label));
            canvas.drawRect(a.x, a.y, a.x + a.w, a.y + a.h, paint);
        }
        reader.getSurface().unlockCanvasAndPost(canvas);
    }

    /** Lets one frame interval pass on the frame loop's thread, then runs what it posted to main. */
    public void runFrame() {
        // Moves that looper's clock on by 200 ms, one frame interval. Whatever the frame posts to
        // main then runs in idleMain.
        shadowOf(frameLooper()).idleFor(Duration.ofMillis(200));
        idleMain();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a copy taken under the lock, in arrival order, so calls that arrive later do not
     * change it.
     */
    public List<DartCall> calls(String method) {
        List<DartCall> out = new ArrayList<>();
        synchronized (dartCalls) {
            for (DartCall c : dartCalls) {
                if (method.equals(c.call.method)) out.add(c);
            }
        }
        return out;
    }

    /** Dart answers a call; the reply reaches native code on the main looper. */
    public void reply(DartCall call, Object value) {
        // The result is answered from the test thread. The first idle delivers it on the main
        // looper, and the second runs what that delivery posted.
        call.result.success(value);
        idleMain();
        idleMain();
    }

    private static Looper frameLooper() {
        Looper found = null;
        // Scans all loopers for a live thread named "ocr-frame-loop"; when several match, the last
        // one found is used.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if ("ocr-frame-loop".equals(thread.getName()) && thread.isAlive()) found = looper;
        }
        // Thrown when the service has not started its loop, or has stopped it.
        if (found == null) throw new IllegalStateException("frame loop not running");
        return found;
    }
}

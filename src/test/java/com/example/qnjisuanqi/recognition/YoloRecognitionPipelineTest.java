/*
 * Tests two parts of recognition without a trained model. In the first, a YoloAPI subclass whose
 * Detect returns fixed objects feeds one frame through PipelineRegistry, and the result is read
 * both as a map and through the legacy adapter. In the second, latches hold a withSession task
 * open on one thread while close() runs on another, to show that the session outlives the task.
 */
package com.example.qnjisuanqi.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.example.qnjisuanqi.YoloAPI;
import com.example.qnjisuanqi.recognition.common.BoardAnalysisInputCompatAdapter;
import com.example.qnjisuanqi.recognition.pipeline.FrameContext;
import com.example.qnjisuanqi.recognition.pipeline.PipelineRegistry;
import com.example.qnjisuanqi.recognition.pipeline.RecognitionPipelineResult;
import com.example.qnjisuanqi.recognition.pipeline.YoloRecognitionPipeline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class YoloRecognitionPipelineTest {
    /** Boxes without a label name are left out of the candidates and the legacy view, yet counted raw. */
    @Test
    public void unnamedBoxesAreDroppedButCountedRaw() {
        YoloAPI api = new YoloAPI() {
            @Override
            public Obj[] Detect(Bitmap bitmap, boolean use_gpu) {
                // Four entries: one named, one with a label of only a space, a null entry, and one
                // with a null label. Only "RJ" survives as a candidate, yet rawCount counts all
                // four.
                return new Obj[] {obj(this, "RJ"), obj(this, " "), null, obj(this, null)};
            }
        };
        // The 64 px width comes back as imageWidth in the analysis input.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        RecognitionPipelineResult result = new PipelineRegistry(new YoloRecognitionPipeline(api))
                .run(1, new FrameContext(frame, false));

        Map<String, Object> input = result.analysisInput.toMap();
        assertEquals(1, ((List<?>) input.get("pieceCandidates")).size());
        Map<?, ?> debug = (Map<?, ?>) input.get("debugInfo");
        assertEquals(4, debug.get("rawCount"));
        assertEquals(1, debug.get("pieceCandidateCount"));
        assertEquals(64, input.get("imageWidth"));
        List<Map<String, Object>> legacy = BoardAnalysisInputCompatAdapter.toLegacyYoloV8datas(result.analysisInput);
        assertEquals(1, legacy.size());
        assertEquals("RJ", legacy.get(0).get("labelName"));
        // x comes back as a Float, so the expected value must be 5f; an Integer 5 would not equal
        // it.
        assertEquals(5f, legacy.get(0).get("x"));
    }

    /** close() on another thread waits for a model load running on the session before freeing it. */
    @Test
    public void closeWaitsForTheRunningLoad() throws InterruptedException {
        // A real YoloAPI: sessionId() is non-zero while a session is held and 0 after close() has
        // freed it.
        YoloAPI api = new YoloAPI();
        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch loaded = new CountDownLatch(1);
        Thread load = new Thread(() -> api.withSession(session -> {
            loading.countDown();
            try {
                loaded.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return true;
        }));
        load.start();
        // Waits until the task holds the session before close starts, so close cannot free it
        // first.
        loading.await();
        Thread close = new Thread(api::close);
        close.start();
        close.join(300);
        // After 300 ms close() has not freed the session, because the task still holds it.
        assertNotEquals(0L, api.sessionId());
        // Releasing the task lets withSession return; close can then finish, and the session id
        // drops to 0.
        loaded.countDown();
        load.join();
        close.join();
        assertEquals(0L, api.sessionId());
    }

    private static YoloAPI.Obj obj(YoloAPI api, String labelName) {
        // Obj is an inner class, so each one needs an enclosing YoloAPI instance.
        YoloAPI.Obj obj = api.new Obj();
        obj.labelName = labelName;
        obj.x = 5;
        obj.y = 6;
        obj.w = 7;
        obj.h = 8;
        obj.prob = 0.9f;
        return obj;
    }
}

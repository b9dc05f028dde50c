// Stand-in for the YOLO native library yolov8ncnn behind YoloAPI: a Robolectric shadow of its natives
// with a plain detector that reports each solid-colour area of the frame, one colour per label.
package com.example.qnjisuanqi.shadows;

import android.graphics.Bitmap;

import com.example.qnjisuanqi.YoloAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(YoloAPI.class)
public class ShadowYoloAPI {
    private static final String[] LABELS = {
            "qipan", "RJ", "HJ", "RC", "HC", "RM", "HM", "RP", "HP", "RX", "HX", "RS", "HS", "B", "Z"};
    private static final int[] COLORS = {
            0xFF60A060, 0xFFFF0000, 0xFF0000FF, 0xFFFF00A0, 0xFFA000FF, 0xFFFF0060, 0xFF6000FF, 0xFFA00000,
            0xFF0000A0, 0xFFFFA000, 0xFF00A0FF, 0xFFFF6000, 0xFF0060FF, 0xFFA06000, 0xFF0060A0};
    private static final int TOLERANCE = 24;
    private static final AtomicLong nextSession = new AtomicLong();

    @RealObject
    private YoloAPI real;

    @Implementation
    protected static long createSession() {
        return nextSession.incrementAndGet();
    }

    @Implementation
    protected static void closeSession(long session) {
    }

    @Implementation
    protected boolean initSession(long session) {
        return true;
    }

    /**
     * Pieces: one box per 4-connected area of one colour. The board (label 0): the bounding box of
     * all its pixels, as pieces drawn on it split its area. prob is the share of the box's pixels
     * that match (for the board, pixels of any label, the pieces on it included).
     */
    @Implementation
    protected YoloAPI.Obj[] detectSession(Bitmap bitmap, boolean use_gpu, long session) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] labels = new byte[w * h];
        int boardLeft = w, boardTop = h, boardRight = -1, boardBottom = -1;
        int lastPixel = 0, lastLabel = labelOf(0);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != lastPixel) {
                lastPixel = pixels[i];
                lastLabel = labelOf(lastPixel);
            }
            labels[i] = (byte) lastLabel;
            if (lastLabel == 0) {
                int x = i % w, y = i / w;
                boardLeft = Math.min(boardLeft, x);
                boardTop = Math.min(boardTop, y);
                boardRight = Math.max(boardRight, x);
                boardBottom = Math.max(boardBottom, y);
            }
        }
        List<YoloAPI.Obj> found = new ArrayList<>();
        if (boardRight >= 0) {
            int matching = 0;
            for (int y = boardTop; y <= boardBottom; y++) {
                for (int x = boardLeft; x <= boardRight; x++) {
                    if (labels[y * w + x] >= 0) matching++;
                }
            }
            found.add(obj(0, boardLeft, boardTop, boardRight, boardBottom, matching));
        }
        int[] queue = pixels; // the pixels are all labelled by now
        for (int start = 0; start < labels.length; start++) {
            int label = labels[start];
            if (label <= 0) continue;
            // Breadth-first over the area; visited pixels are marked -1.
            int head = 0, tail = 0;
            queue[tail++] = start;
            labels[start] = -1;
            int left = w, top = h, right = -1, bottom = -1;
            while (head < tail) {
                int i = queue[head++];
                int x = i % w, y = i / w;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
                if (x > 0 && labels[i - 1] == label) { labels[i - 1] = -1; queue[tail++] = i - 1; }
                if (x < w - 1 && labels[i + 1] == label) { labels[i + 1] = -1; queue[tail++] = i + 1; }
                if (y > 0 && labels[i - w] == label) { labels[i - w] = -1; queue[tail++] = i - w; }
                if (y < h - 1 && labels[i + w] == label) { labels[i + w] = -1; queue[tail++] = i + w; }
            }
            found.add(obj(label, left, top, right, bottom, tail));
        }
        return found.toArray(new YoloAPI.Obj[0]);
    }

    private YoloAPI.Obj obj(int label, int left, int top, int right, int bottom, int matching) {
        YoloAPI.Obj obj = real.new Obj();
        obj.label = label;
        obj.labelName = LABELS[label];
        obj.x = left;
        obj.y = top;
        obj.w = right - left + 1;
        obj.h = bottom - top + 1;
        obj.prob = (float) matching / (obj.w * obj.h);
        return obj;
    }

    /** Index of the first colour within the tolerance on each channel, else -1. */
    private static int labelOf(int pixel) {
        for (int k = 0; k < COLORS.length; k++) {
            int c = COLORS[k];
            if (Math.abs(((pixel >> 16) & 0xFF) - ((c >> 16) & 0xFF)) <= TOLERANCE
                    && Math.abs(((pixel >> 8) & 0xFF) - ((c >> 8) & 0xFF)) <= TOLERANCE
                    && Math.abs((pixel & 0xFF) - (c & 0xFF)) <= TOLERANCE) {
                return k;
            }
        }
        return -1;
    }
}

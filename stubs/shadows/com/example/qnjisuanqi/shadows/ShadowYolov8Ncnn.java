// Stand-in for the YOLO native library yolov8ncnn behind Yolov8Ncnn: a Robolectric shadow whose model
// load succeeds (the detector of ShadowYoloAPI needs no model).
package com.example.qnjisuanqi.shadows;

import android.content.res.AssetManager;

import com.example.qnjisuanqi.Yolov8Ncnn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Yolov8Ncnn.class)
public class ShadowYolov8Ncnn {
    @Implementation
    protected boolean loadModelForSession(AssetManager mgr, int modelid, int cpugpu, int target_size, long session) {
        return true;
    }
}

/*
 * Loads a model from the app's assets into the native session owned by a YoloAPI, using that
 * object's session handle and lock.
 */
package com.example.qnjisuanqi;

import android.content.res.AssetManager;

public class Yolov8Ncnn {
    static {
        System.loadLibrary("yolov8ncnn");
    }

    private final YoloAPI owner;

    public Yolov8Ncnn(YoloAPI owner) {
        this.owner = owner;
    }

    public boolean loadModel(AssetManager mgr, int modelid, int cpugpu, int target_size) {
        // Returns false if the owner's session is closed.
        return owner.withSession(session -> loadModelForSession(mgr, modelid, cpugpu, target_size, session));
    }

    private native boolean loadModelForSession(AssetManager mgr, int modelid, int cpugpu, int target_size, long session);
}

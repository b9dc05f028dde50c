/*
 * Adds the app's two plugins to a Flutter engine's plugin registry, one after the other. Each add
 * has its own try, so when one plugin's construction or registration throws, it is logged and the
 * next plugin is still added.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins on an engine. A plugin that fails to register is logged and
 * skipped.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * The plugins are added in a fixed order, and AppStartTest calls this on a fresh engine to
     * check that they answer.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.norbeza.appsdk.AppAndroidSdkPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin app_android_sdk, com.norbeza.appsdk.AppAndroidSdkPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.norbeza.runtime.MobileRuntimePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin mobile_runtime, com.norbeza.runtime.MobileRuntimePlugin", e);
        }
    }
}

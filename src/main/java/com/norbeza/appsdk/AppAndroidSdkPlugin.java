/*
 * Registers a Flutter plugin whose attach and detach callbacks do nothing, so this Android side
 * exposes no platform channels.
 */
package com.norbeza.appsdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Android 平台插件入口；当前没有原生通道。
 */
public final class AppAndroidSdkPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // Android 平台嵌入当前没有原生通道。
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Android 平台嵌入当前没有原生通道。
  }
}

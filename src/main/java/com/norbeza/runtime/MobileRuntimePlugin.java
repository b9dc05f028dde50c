/*
 * Registers a Flutter method channel that answers sampleResources with the map from ResourceProbe
 * and reports every other method as not implemented.
 */
package com.norbeza.runtime;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

/** Exposes mobile-only runtime probes. */
public final class MobileRuntimePlugin implements FlutterPlugin {
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    BinaryMessenger messenger = binding.getBinaryMessenger();
    // The serial background task queue runs handler calls off the platform thread and one at a
    // time, so resource sampling does not block the UI.
    BinaryMessenger.TaskQueue taskQueue = messenger.makeBackgroundTaskQueue(
        new BinaryMessenger.TaskQueueOptions().setIsSerial(true));
    channel = new MethodChannel(
        messenger,
        "norbeza/mobile_runtime",
        StandardMethodCodec.INSTANCE,
        taskQueue);
    channel.setMethodCallHandler(
        (call, result) -> {
          if ("sampleResources".equals(call.method)) {
            result.success(ResourceProbe.sample(binding.getApplicationContext()));
          } else {
            result.notImplemented();
          }
        });
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Clearing the handler releases the lambda, which captures the binding, before the channel
    // reference is dropped.
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }
    channel = null;
  }
}

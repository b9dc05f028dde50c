/*
 * Initializes the BDConvert SDK with automatic launch events and logging enabled, guarded by an
 * instance flag so calls after a success do nothing. A failed attempt leaves the flag false, so a
 * later call retries.
 */
package com.norbeza.appsdk;

import android.app.Application;
import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;

/** 以 B 模式参数初始化 BDConvert 归因 SDK，仅一次。 */
public final class DouyinAttributionInitializer {
  private boolean initialized;

  public void initialize(Application application, String logTag) {
    if (initialized) {
      return;
    }
    try {
      BDConvertConfig config = new BDConvertConfig();
      config.setAutoSendLaunchEvent(true);
      config.setEnableLog(true);
      BDConvert.INSTANCE.init(application, config);
      initialized = true;
      Log.e(logTag, "BDConvert init done (B-mode)");
    } catch (Throwable error) {
      Log.w(logTag, "BDConvert init fail(B-mode): " + error.getMessage());
    }
  }
}

/*
 * Runs attribution SDK setup through injected interfaces: the SDK is initialized first. When OAID
 * is enabled, an OAID is then taken from a cache or requested asynchronously and handed to the
 * SDK, and the activation interval and privacy consent steps run afterwards in a completion posted
 * to the mainThread executor. SDK and source failures are caught and reported through Trace rather
 * than thrown, so initialize itself does not propagate them.
 */
package com.norbeza.appsdk;

import java.util.concurrent.Executor;

/** 编排百度归因的初始化流程，可选先获取 OAID。 */
public final class BaiduAttributionFlow {
  public interface Sdk {
    void initialize();

    void setOaid(String oaid);

    void setActivateInterval();

    void agreePrivacy();
  }

  public interface OaidSource {
    String cached();

    void request(OaidListener listener);

    void persist(String oaid);
  }

  public interface OaidListener {
    void complete(String oaid);

    void error(java.lang.Exception exception);
  }

  public interface Trace {
    void info(String message);

    void warning(String message);
  }

  private final Sdk sdk;
  private final OaidSource source;
  private final Executor mainThread;
  private final Trace trace;

  public BaiduAttributionFlow(
      Sdk sdk, OaidSource source, Executor mainThread, Trace trace) {
    this.sdk = sdk;
    this.source = source;
    this.mainThread = mainThread;
    this.trace = trace;
  }

  /**
   * Without OAID the two steps run synchronously, and a failure in the first skips the second and
   * the done log. In the OAID path each step has its own try, so one failing does not stop the
   * other. exceptionTag is prepended to the caught error's message, which may be null.
   */
  public void initialize(boolean oaidEnabled, int baiduSiteId, String exceptionTag) {
    try {
      sdk.initialize();
      if (oaidEnabled) {
        // The completion ignores the OAID it receives, since fetchOaid already passed it to the
        // SDK. A null OAID, from an empty result or a failure, still finishes initialization.
        fetchOaid(
            oaid -> {
              try {
                sdk.setActivateInterval();
              } catch (Throwable ignored) {
                // 忽略失败，继续完成初始化。
              }
              try {
                sdk.agreePrivacy();
              } catch (Throwable ignored) {
                // 忽略失败，继续完成初始化。
              }
              trace.info("Baidu_Action init done, siteId=" + baiduSiteId);
            });
      } else {
        sdk.setActivateInterval();
        sdk.agreePrivacy();
        trace.info("Baidu_Action init done, siteId=" + baiduSiteId);
      }
    } catch (Throwable error) {
      trace.warning(exceptionTag + error.getMessage());
    }
  }

  /**
   * Every exit posts the callback to mainThread. It passes the OAID on success, and null for an
   * empty result, a reported error, or an exception thrown while reading the cache or starting the
   * request.
   */
  private void fetchOaid(Completion callback) {
    try {
      String cached = source.cached();
      // A non-empty cached value skips the request entirely and is applied to the SDK on the
      // calling thread, whereas a freshly obtained one is applied on mainThread.
      if (cached != null && !cached.isEmpty()) {
        trace.info("Baidu_Action(use cache)=" + cached);
        try {
          sdk.setOaid(cached);
        } catch (Throwable ignored) {
          // SDK 调用失败不得阻止百度初始化。
        }
        if (callback != null) {
          mainThread.execute(() -> callback.onDone(cached));
        }
        return;
      }

      source.request(
          new OaidListener() {
            @Override
            public void complete(String oaid) {
              trace.info("Baidu_Action(obtained)=" + oaid);
              // An empty or null OAID is neither persisted nor given to the SDK.
              if (oaid == null || oaid.isEmpty()) {
                if (callback != null) {
                  mainThread.execute(() -> callback.onDone(null));
                }
                return;
              }
              try {
                // Persisting happens on the listener's thread before the SDK call is scheduled, so
                // a later initialize can take the cached path.
                source.persist(oaid);
              } catch (Throwable ignored) {
                // 缓存更新失败无碍本次设置。
              }
              mainThread.execute(
                  () -> {
                    try {
                      sdk.setOaid(oaid);
                    } catch (Throwable ignored) {
                      // 原生调用失败不得中断百度初始化。
                    }
                    if (callback != null) {
                      callback.onDone(oaid);
                    }
                  });
            }

            @Override
            public void error(java.lang.Exception error) {
              trace.warning(
                  "Baidu_Action error: "
                      + (error == null ? "null" : error.getMessage()));
              if (callback != null) {
                mainThread.execute(() -> callback.onDone(null));
              }
            }
          });
    } catch (Throwable error) {
      trace.warning("fetchOaidViaLibAsync fail: " + error.getMessage());
      if (callback != null) {
        mainThread.execute(() -> callback.onDone(null));
      }
    }
  }

  private interface Completion {
    void onDone(String oaid);
  }
}

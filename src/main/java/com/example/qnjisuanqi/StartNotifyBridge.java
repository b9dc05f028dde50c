/*
 * Pushes recorder and session events from native code to the Flutter side through a single weakly
 * held MethodChannel. Each notify method first resolves the channel and returns without doing
 * anything if it was never set, was cleared, or has been collected. Any exception from
 * invokeMethod is swallowed, so callers never see delivery failures. setChannel must run before
 * anything can be delivered; events sent earlier are dropped, not queued.
 */
package com.example.qnjisuanqi;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class StartNotifyBridge {
    /**
     * A weak reference, so this static holder does not keep the channel alive. Once the channel is
     * collected, every send is a no-op until setChannel is called again.
     */
    private static WeakReference<MethodChannel> sChannelRef = null;

    private StartNotifyBridge() {}

    public static void setChannel(MethodChannel channel) {
        if (channel == null) {
            sChannelRef = null;
        } else {
            sChannelRef = new WeakReference<MethodChannel>(channel);
        }
    }

    /**
     * Builds the onSessionChanged payload with a fixed source value; a null phase is reported as
     * idle.
     */
    private static Map<String, Object> aiLinkSessionMap(String phase, boolean started) {
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("source", "android_recorder");
        session.put("started", started);
        session.put("phase", phase == null ? "idle" : phase);
        return session;
    }

    public static void notifyAiLinkUiPhase(String phase, boolean started) {
        notifySessionChanged(aiLinkSessionMap(phase, started));
    }

    /**
     * Sends the started flag first and then a session change with phase extensionActive. The
     * session update looks up the channel again on its own.
     */
    public static void notifyStarted() {
        MethodChannel ch = sChannelRef == null ? null : sChannelRef.get();
        if (ch == null) return;
        try {
            ch.invokeMethod("cardRecorderStarted", true);
        } catch (Throwable ignored) {}
        notifySessionChanged(aiLinkSessionMap("extensionActive", true));
    }

    public static void notifyStopped() {
        MethodChannel ch = sChannelRef == null ? null : sChannelRef.get();
        if (ch == null) return;
        try {
            ch.invokeMethod("cardRecorderStarted", false);
        } catch (Throwable ignored) {}
        notifySessionChanged(aiLinkSessionMap("idle", false));
    }

    public static void notifySessionChanged(Map<String, Object> session) {
        MethodChannel ch = sChannelRef == null ? null : sChannelRef.get();
        if (ch == null) return;
        // A null session still fires onSessionChanged, but with an empty map.
        Map<String, Object> payload = session != null ? session : new HashMap<String, Object>();
        try {
            ch.invokeMethod("onSessionChanged", payload);
        } catch (Throwable ignored) {}
    }

    public static void notifyAuthTokenExpired(String source, String message) {
        MethodChannel ch = sChannelRef == null ? null : sChannelRef.get();
        if (ch == null) return;
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("source", source == null ? "native" : source);
        // A null source is reported as native, and a null message falls back to a fixed Chinese
        // default text.
        payload.put("message", message == null ? "登录已失效，请重新登录" : message);
        try {
            ch.invokeMethod("authTokenExpired", payload);
        } catch (Throwable ignored) {}
    }

    public static void notifyXqDisplayState(String state) {
        MethodChannel ch = sChannelRef == null ? null : sChannelRef.get();
        // A null or empty state is never sent.
        if (ch == null || state == null || state.isEmpty()) return;
        try {
            ch.invokeMethod("xqDisplayState", state);
        } catch (Throwable ignored) {}
    }

    public static void notifyXqPerfSummary(String json) {
        MethodChannel ch = sChannelRef == null ? null : sChannelRef.get();
        if (ch == null) return;
        // Null or empty JSON is dropped. Any other string is forwarded as-is without parsing.
        if (json == null || json.isEmpty()) return;
        try {
            ch.invokeMethod("xqPerfSummary", json);
        } catch (Throwable ignored) {}
    }
}

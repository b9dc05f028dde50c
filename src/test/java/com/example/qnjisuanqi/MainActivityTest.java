/*
 * Drives MainActivity under Robolectric through its Flutter method channel, the way the Dart UI
 * would, and checks what each call does on the Android side. Every test starts from a set-up
 * activity whose messenger has a Dart-side handler that records native-to-Dart calls, so traffic
 * in both directions can be checked. The start path is tested step by step: overlay permission,
 * then the auth bundle, then the capture-consent activity, and only after its result the service
 * start and Dart's answer. SessionManager is static, so values set here are read back through it
 * directly.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the recorder test can destroy the activity partway through. setup() has already
     * taken it through create, start and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger messenger;
    /**
     * Filled by the handler installed in launch. Each entry is the method and its arguments joined
     * by '=', e.g. cardRecorderStarted=true.
     */
    private final List<String> dartHeard = new ArrayList<>();

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Answers every call the native side makes on CHANNEL with success(null) after recording
        // it, so those calls complete inside the test.
        messenger.setDartHandler(MainActivity.CHANNEL, (call, result) -> {
            dartHeard.add(call.method + "=" + call.arguments);
            result.success(null);
        });
    }

    /**
     * An empty authBundle still counts as present. Only removing the key triggers
     * AUTH_BUNDLE_MISSING.
     */
    private static Map<String, Object> startArgs() {
        Map<String, Object> args = new HashMap<>();
        args.put("screenMode", "2");
        args.put("authBundle", new HashMap<String, Object>());
        return args;
    }

    @Test
    public void startAsksConsentThenStartsTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed, start's result stays pending while the consent activity is open,
        // but the screen mode is already stored.
        DartCall start = DartCall.call(messenger, MainActivity.CHANNEL, "start", startArgs());
        assertFalse("answered only after the consent", start.done);
        assertEquals("2", SessionManager.screenMode());

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertNotNull(consent);
        Intent data = new Intent("consent");
        // Feeding the consent result back is what completes start. The action "consent" tags this
        // Intent so it can be found again among the service's extras.
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, data);

        assertEquals(Boolean.TRUE, start.value);
        // The service Intent carries the consent result code as "code", the consent Intent as
        // "data", and the start arguments as a string under "params".
        Intent service = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NewFloatingWindowService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0));
        assertEquals("consent", ((Intent) service.getParcelableExtra("data")).getAction());
        assertTrue(service.getStringExtra("params").contains("screenMode"));
    }

    @Test
    public void refusedConsentStartsNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        DartCall start = DartCall.call(messenger, MainActivity.CHANNEL, "start", startArgs());
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_CANCELED with no data makes start answer false, and no service is started.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.FALSE, start.value);
        assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void startWithoutOverlayPermissionOpensItsSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        DartCall start = DartCall.call(messenger, MainActivity.CHANNEL, "start", startArgs());
        // Overlay permission is checked first: start fails with overlay_permission and the system
        // overlay-permission settings screen is opened.
        assertEquals("overlay_permission", start.errorCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void startWithoutAuthBundleIsRefused() {
        ShadowSettings.setCanDrawOverlays(true);
        Map<String, Object> args = startArgs();
        args.remove("authBundle");
        DartCall start = DartCall.call(messenger, MainActivity.CHANNEL, "start", args);
        // The auth bundle is checked before consent is asked, so no activity-for-result is started
        // when it is missing.
        assertEquals("AUTH_BUNDLE_MISSING", start.errorCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void stopStopsTheService() {
        // Even without a prior start, stop issues a stop for NewFloatingWindowService.
        DartCall.call(messenger, MainActivity.CHANNEL, "stop", null);
        Intent stopped = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NewFloatingWindowService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void settersReachTheSession() {
        Map<String, Object> accepted = new HashMap<>();
        accepted.put("accepted", true);
        assertEquals(Boolean.TRUE, DartCall.call(messenger, MainActivity.CHANNEL, "setPrivacyAccepted", accepted).value);
        assertTrue(SessionManager.accepted());

        Map<String, Object> token = new HashMap<>();
        token.put("token", "t-1");
        DartCall.call(messenger, MainActivity.CHANNEL, "setAccessToken", token);
        assertEquals("t-1", SessionManager.accessToken());

        Map<String, Object> tips = new HashMap<>();
        tips.put("json", "{\"tips\":[\"a\"]}");
        DartCall.call(messenger, MainActivity.CHANNEL, "setGameTipsConfig", tips);
        assertEquals("{\"tips\":[\"a\"]}", SessionManager.gameTipsConfigJson());

        // An unknown method name is answered as not implemented rather than as an error.
        assertTrue(DartCall.call(messenger, MainActivity.CHANNEL, "nope", null).notImplemented);
    }

    @Test
    public void gameTipsReachTheRunningWindow() {
        SessionManager.setScreenMode("1");
        SessionManager.setGameTipsConfigJson("{\"enabled\":true,\"tips\":[\"乙\"]}");
        // The service is built directly, with an empty Intent as its "data" extra. Screen mode and
        // tips config are put into SessionManager first so the window can read them when it
        // starts.
        Intent intent = new Intent(activity, NewFloatingWindowService.class).putExtra("data", new Intent());
        ServiceController<NewFloatingWindowService> window =
                Robolectric.buildService(NewFloatingWindowService.class, intent).create().startCommand(0, 1);
        TextView tip = window.get().getBinding().ctrlTipText;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("乙", tip.getText().toString());

        Map<String, Object> tips = new HashMap<>();
        tips.put("json", "{\"enabled\":true,\"tips\":[\"甲\"]}");
        // No looper idle follows this call: setGameTipsConfig updates the live window within the
        // call itself.
        DartCall.call(messenger, MainActivity.CHANNEL, "setGameTipsConfig", tips);
        assertEquals("甲", tip.getText().toString());
        window.destroy();
    }

    @Test
    public void recorderStateReachesDartUntilDestroyed() {
        StartNotifyBridge.notifyStarted();
        assertTrue(dartHeard.contains("cardRecorderStarted=true"));
        // Once the activity is destroyed, the bridge no longer reaches Dart. Clearing the list
        // first makes any later call visible.
        controller.destroy();
        dartHeard.clear();
        StartNotifyBridge.notifyStarted();
        assertTrue(dartHeard.isEmpty());
    }
}

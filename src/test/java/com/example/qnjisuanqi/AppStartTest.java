/*
 * Checks app start under Robolectric, with and without privacy consent. relaunch sets the consent
 * in SessionManager, clears the recorded analytics events and runs App.onCreate again on the test
 * application. The tests then check reporting, the base URL, the cached calc engine with its
 * plugins, and the plugin registrant. DartCall plays the Dart side of the channel calls.
 */
package com.example.qnjisuanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * onCreate runs again on the same application object, so static state left by earlier tests,
     * such as Constants.baseUrl or the engine cache, is still there unless a test resets it.
     */
    private static App relaunch(boolean consent) {
        SessionManager.setAccepted(consent);
        MobclickAgent.clear();
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    @Test
    public void withoutConsentNothingIsReported() {
        relaunch(false);
        // trackEvent returns false when nothing is sent, and no event reaches MobclickAgent.
        assertFalse(UmengReporter.trackEvent("opened", Collections.emptyMap()));
        assertTrue(MobclickAgent.EVENTS.isEmpty());
    }

    @Test
    public void consentGivenDuringTheSessionSetsUpTheBaseUrl() {
        // Cleared first, so the assertion below shows that onCreate without consent does not set
        // it.
        Constants.baseUrl = null;
        App app = relaunch(false);
        assertNull(Constants.baseUrl);
        // Consent that arrives later, as MainActivity's setPrivacyAccepted passes it on, sets the
        // base URL without another onCreate.
        app.onPrivacyAcceptedChanged(true);
        assertEquals("https://www.service-host.example/ces/", Constants.baseUrl);
    }

    @Test
    public void withConsentTheCalcEngineRunsWithItsPlugins() throws Exception {
        relaunch(true);
        // The engine that App started is cached under "calc_engine" and runs the "calc_entry"
        // function.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("calc_engine");
        assertNotNull(engine);
        assertEquals("calc_entry", engine.getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        // engineDir on the engine's own channel and sampleResources on the plugin's channel must
        // both answer within 5 s.
        DartCall engineDir = DartCall.call(messenger, "com.example.qnjisuanqi/engine", "engineDir", null).await(5000);
        assertTrue(String.valueOf(engineDir.value).endsWith("engine"));
        assertTrue(DartCall.call(messenger, "norbeza/mobile_runtime", "sampleResources", null).await(5000).done);

        assertTrue(UmengReporter.trackEvent("opened", Collections.emptyMap()));
        // The reported event id gets the "native_" prefix in front of "opened".
        assertEquals("native_opened", MobclickAgent.EVENTS.get(0).id);
    }

    @Test
    public void registrantAddsTheAppPlugins() throws Exception {
        // A fresh engine rather than the cached one, so only the registrant can have added the
        // plugin.
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();
        DartCall sample = DartCall.call(messenger, "norbeza/mobile_runtime", "sampleResources", null).await(5000);
        Map<?, ?> resources = (Map<?, ?>) sample.value;
        assertEquals("android", resources.get("platform"));
        assertEquals(1, resources.get("schemaVersion"));
        // A method the plugin does not know answers notImplemented rather than failing.
        assertTrue(DartCall.call(messenger, "norbeza/mobile_runtime", "other", null).await(5000).notImplemented);
    }
}

/*
 * Bridges the Flutter UI to the native side over one method channel. Dart's start call stores the
 * start params, installs analysis auth, checks the overlay permission and then waits for the
 * user's screen-capture consent. onActivityResult answers that pending call and, on consent,
 * starts NewFloatingWindowService in the foreground with the consent intent and the params as
 * JSON. The other calls write into SessionManager and answer at once. The channel is lent to
 * StartNotifyBridge while the engine is attached and taken back in cleanUpFlutterEngine.
 */
package com.example.qnjisuanqi;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.Settings;

import com.example.qnjisuanqi.auth.AnalysisAuthManager;
import com.example.qnjisuanqi.utils.GsonProvider;

import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter host activity. Its channel carries Dart's start, stop, privacy consent, access token and
 * game tips calls, and is handed to StartNotifyBridge so recorder and session state reach Dart.
 */
public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "com.example.qnjisuanqi/main";
    private static final int REQUEST_SCREEN_CAPTURE = 1001;

    /**
     * Set in configureFlutterEngine and cleared in cleanUpFlutterEngine, so it is null while no
     * engine is attached.
     */
    private MethodChannel channel;
    /**
     * Held from start until onActivityResult answers it, then cleared so it is answered once.
     */
    private MethodChannel.Result pendingStartResult;
    /**
     * The start args as JSON, handed to the service as the "params" extra.
     */
    private String pendingStartParams;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this::onMethodCall);
        StartNotifyBridge.setChannel(channel);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "start":
                // Any argument that is not a map, including none at all, becomes null, so start
                // answers bad_args.
                start(call.arguments instanceof Map ? (Map<?, ?>) call.arguments : null, result);
                break;
            case "stop":
                // Answers with what stopService returns: true when a running service was found and
                // stopped, false otherwise.
                result.success(stopService(new Intent(this, NewFloatingWindowService.class)));
                break;
            case "setPrivacyAccepted":
                // Only a Boolean true counts as acceptance; null, false or any other value counts
                // as refusal.
                boolean accepted = Boolean.TRUE.equals(call.argument("accepted"));
                SessionManager.setAccepted(accepted);
                ((App) getApplication()).onPrivacyAcceptedChanged(accepted);
                result.success(true);
                break;
            case "setAccessToken":
                // The token is stored as given, so a call without the argument stores null.
                SessionManager.setAccessToken(call.argument("token"));
                result.success(true);
                break;
            case "setGameTipsConfig":
                SessionManager.setGameTipsConfigJson(call.argument("json"));
                // A running service reloads the tips on the UI thread; with no service running,
                // only SessionManager is updated.
                NewFloatingWindowService service = NewFloatingWindowService.getActiveInstance();
                if (service != null) runOnUiThread(service::reloadGameTipsFromSession);
                result.success(true);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Applies the start args, then asks for the overlay permission and the screen-capture consent.
     * The result is answered when the consent comes back: true once the service is started.
     */
    private void start(Map<?, ?> args, MethodChannel.Result result) {
        if (args == null) {
            result.error("bad_args", "start args must be a map", null);
            return;
        }
        // The params go into SessionManager before auth is checked, so they stay applied even when
        // start then fails.
        SessionManager.applyStartParams(args);
        AnalysisAuthManager.InstallResult auth = AnalysisAuthManager.installFromStartArgs(this, args);
        // A failed install fails the call with the code and message that the auth result carries.
        if (!auth.success) {
            result.error(auth.code, auth.message, null);
            return;
        }
        // Without the overlay permission, the settings page is opened and the call fails at once;
        // Dart has to call start again after the user grants it.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            result.error("overlay_permission", "overlay permission not granted", null);
            return;
        }
        // The result is kept until the consent screen returns. The args become JSON here because
        // the service receives them as a string extra.
        pendingStartResult = result;
        pendingStartParams = GsonProvider.get().toJson(args);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and a result with no start waiting, are handled by the superclass
        // only.
        if (requestCode != REQUEST_SCREEN_CAPTURE || pendingStartResult == null) return;
        MethodChannel.Result result = pendingStartResult;
        // Cleared before answering, so a repeated result cannot answer the same call twice.
        pendingStartResult = null;
        // Consent counts only with RESULT_OK and a consent intent. Otherwise no service is started
        // and Dart gets false.
        boolean granted = resultCode == RESULT_OK && data != null;
        if (granted) {
            // resultCode, which is RESULT_OK at this point, and the consent intent go to the
            // service as the "code" and "data" extras, next to the JSON params.
            startForegroundService(new Intent(this, NewFloatingWindowService.class)
                    .putExtra("code", resultCode)
                    .putExtra("data", data)
                    .putExtra("params", pendingStartParams));
        }
        result.success(granted);
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Unhooked first, so no native push is sent on a channel whose engine is going away.
        StartNotifyBridge.setChannel(null);
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        super.cleanUpFlutterEngine(flutterEngine);
    }
}

// Stand-in for Flutter's FlutterActivity: the host activity of the UI engine (no Dart UI is drawn).
// onCreate makes the activity's engine, registers the app's plugins on it and hands it to
// configureFlutterEngine, as Flutter does; onDestroy hands it to cleanUpFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always a new engine with no Dart run; Flutter's may reuse a cached engine and runs Dart.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }
}

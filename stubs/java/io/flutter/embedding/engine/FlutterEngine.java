// Stand-in for Flutter's FlutterEngine: a messenger hub and the plugins added to it (no Dart VM).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public final class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();

        /**
         * Attaches a plugin again if its class was already added; Flutter's engine skips such a
         * duplicate.
         */
        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dartExecutor.getBinaryMessenger()));
        }
    }
}

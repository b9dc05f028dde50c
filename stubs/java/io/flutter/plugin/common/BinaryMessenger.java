// Stand-in for Flutter's BinaryMessenger (no Flutter engine here). One messenger per engine is the
// hub where native channels and the Dart side meet, keyed by channel name: it holds the native
// handler that MethodChannel.setMethodCallHandler sets and the Dart-side handler that a run or a test
// sets to play Dart. No Dart code runs.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new ConcurrentHashMap<>();
    private final Map<String, TaskQueue> nativeQueues = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    /** A queue that runs the native handlers of the channels made with it off the main thread. */
    public static final class TaskQueue {
        final Executor executor = Executors.newSingleThreadExecutor();
    }

    public static final class TaskQueueOptions {
        /**
         * The flag is ignored: every queue here has one thread, so setIsSerial(false) still gives
         * serial calls, unlike Flutter.
         */
        public TaskQueueOptions setIsSerial(boolean serial) {
            return this;
        }
    }

    public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
        return new TaskQueue();
    }

    void setNativeHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue queue) {
        if (handler == null) {
            nativeHandlers.remove(channel);
            nativeQueues.remove(channel);
            return;
        }
        nativeHandlers.put(channel, handler);
        if (queue != null) nativeQueues.put(channel, queue);
    }

    /** Plays Dart: the handler that answers what native code invokes on this channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    /** Native invokeMethod: reaches the Dart-side handler; replies come back on the main looper. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result == null ? null : new MainThreadResult(result);
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart == null) {
            if (reply != null) reply.notImplemented();
            return;
        }
        dart.onMethodCall(call, reply != null ? reply : new MainThreadResult(null));
    }

    /** Plays Dart: calls the native handler of a channel as Dart would (main looper, or its task queue). */
    public void callNative(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodCall call = new MethodCall(method, arguments);
        Runnable dispatch = () -> {
            MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
            if (handler == null) {
                result.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // Flutter answers a thrown handler exception the same way but sends the stack
                // trace as details; here details are null.
                result.error("error", e.getMessage(), null);
            }
        };
        TaskQueue queue = nativeQueues.get(channel);
        if (queue != null) queue.executor.execute(dispatch);
        else new Handler(Looper.getMainLooper()).post(dispatch);
    }

    private static final class MainThreadResult implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private final Handler main = new Handler(Looper.getMainLooper());

        MainThreadResult(MethodChannel.Result target) {
            this.target = target;
        }

        @Override
        public void success(Object value) {
            if (target != null) main.post(() -> target.success(value));
        }

        @Override
        public void error(String code, String message, Object details) {
            if (target != null) main.post(() -> target.error(code, message, details));
        }

        @Override
        public void notImplemented() {
            if (target != null) main.post(target::notImplemented);
        }
    }
}

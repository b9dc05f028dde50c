/*
 * Defers a stop request by capturing its arguments and passing them unchanged to
 * EnginePlugin.handleStopRequest when the task runs on whichever executor receives it.
 */
package com.example.qnjisuanqi.engine;

import io.flutter.plugin.common.MethodChannel;

final class EnginePluginStopTask implements Runnable {
    private final EnginePlugin plugin;
    private final EngineOperationGate gate;
    private final long generation;
    private final MethodChannel.Result result;
    private final String handlerName;
    private final long operationLeaseId;
    private final EngineRuntime runtime;

    EnginePluginStopTask(
            EnginePlugin plugin,
            EngineOperationGate gate,
            long generation,
            MethodChannel.Result result,
            String handlerName,
            long operationLeaseId,
            EngineRuntime runtime
    ) {
        this.plugin = plugin;
        this.gate = gate;
        this.generation = generation;
        this.result = result;
        this.handlerName = handlerName;
        this.operationLeaseId = operationLeaseId;
        this.runtime = runtime;
    }

    @Override
    public void run() {
        // Argument order must match handleStopRequest; generation and operationLeaseId are both
        // long, so swapping them would compile without error.
        plugin.handleStopRequest(gate, generation, result, handlerName, operationLeaseId, runtime);
    }
}

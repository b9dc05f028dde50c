/*
 * Freezes every argument of one search request so the search can run later as a Runnable. When
 * executed, it hands all of them to EnginePlugin.handleSearchOnGate. The gate travels with a
 * generation value, which is the form EngineOperationGate.isCurrent takes. The task has no logic
 * of its own and no state beyond these final fields.
 */
package com.example.qnjisuanqi.engine;

import io.flutter.plugin.common.MethodChannel;

final class EnginePluginSearchTask implements Runnable {
    private final EnginePlugin plugin;
    private final EngineOperationGate gate;
    /**
     * Paired with gate; once that gate's beginStop or retire increments its counter, isCurrent
     * returns false for this value.
     */
    private final long generation;
    private final SearchInterruptGuard guard;
    private final SearchInterruptGuard.Ticket ticket;
    private final MethodChannel.Result result;
    private final long operationLeaseId;
    private final String fen;
    private final String moves;
    private final String searchMode;
    private final String engineVariant;
    private final EngineRuntime runtime;
    /**
     * Boxed, so null values reach handleSearchOnGate unchanged.
     */
    private final Integer hashMBInput;
    private final Integer multiPVInput;
    private final Integer threadsInput;
    private final String networkIDInput;
    private final String workDir;
    private final Integer maxDepthInput;
    private final Integer maxNodesInput;
    private final Integer maxTimeMsInput;
    private final int retryCount;
    private final long softDeadlineExclusiveNanos;

    EnginePluginSearchTask(
            EnginePlugin plugin,
            EngineOperationGate gate,
            long generation,
            SearchInterruptGuard guard,
            SearchInterruptGuard.Ticket ticket,
            MethodChannel.Result result,
            long operationLeaseId,
            String fen,
            String moves,
            String searchMode,
            String engineVariant,
            EngineRuntime runtime,
            Integer hashMBInput,
            Integer multiPVInput,
            Integer threadsInput,
            String networkIDInput,
            String workDir,
            Integer maxDepthInput,
            Integer maxNodesInput,
            Integer maxTimeMsInput,
            int retryCount,
            long softDeadlineExclusiveNanos
    ) {
        // Stores references only; String and Integer values are immutable, so run sees exactly
        // what was passed here.
        this.plugin = plugin;
        this.gate = gate;
        this.generation = generation;
        this.guard = guard;
        this.ticket = ticket;
        this.result = result;
        this.operationLeaseId = operationLeaseId;
        this.fen = fen;
        this.moves = moves;
        this.searchMode = searchMode;
        this.engineVariant = engineVariant;
        this.runtime = runtime;
        this.hashMBInput = hashMBInput;
        this.multiPVInput = multiPVInput;
        this.threadsInput = threadsInput;
        this.networkIDInput = networkIDInput;
        this.workDir = workDir;
        this.maxDepthInput = maxDepthInput;
        this.maxNodesInput = maxNodesInput;
        this.maxTimeMsInput = maxTimeMsInput;
        this.retryCount = retryCount;
        this.softDeadlineExclusiveNanos = softDeadlineExclusiveNanos;
    }

    @Override
    public void run() {
        // Arguments must follow handleSearchOnGate's parameter order. Neighbours share types: fen,
        // moves, searchMode and engineVariant are all String, and the Integer limits are alike. A
        // swapped pair would still compile but send the wrong value.
        plugin.handleSearchOnGate(
                gate,
                generation,
                guard,
                ticket,
                result,
                operationLeaseId,
                fen,
                moves,
                searchMode,
                engineVariant,
                runtime,
                hashMBInput,
                multiPVInput,
                threadsInput,
                networkIDInput,
                workDir,
                maxDepthInput,
                maxNodesInput,
                maxTimeMsInput,
                retryCount,
                softDeadlineExclusiveNanos
        );
    }
}

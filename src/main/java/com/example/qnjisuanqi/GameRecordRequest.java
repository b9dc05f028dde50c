/*
 * Gson writes this as a JSON object whose only key is pid, set to the given id.
 */
package com.example.qnjisuanqi;

/**
 * Body of gamerecord/record: the local id of a newly seen game, sent as pid.
 */
public class GameRecordRequest {
    private String pid;

    public GameRecordRequest(String gameLocalId) {
        this.pid = gameLocalId;
    }
}

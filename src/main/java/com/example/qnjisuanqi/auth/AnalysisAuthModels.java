/*
 * Groups the request and response types of the analysis auth calls as plain public fields, with no
 * logic of their own.
 */
package com.example.qnjisuanqi.auth;

/**
 * Bodies of the analysis auth calls and the bundle they return; Gson maps them by field name.
 */
public final class AnalysisAuthModels {

    private AnalysisAuthModels() {}

    public static final class BundleData {
        public String sessionId;
        public long refreshAfter;
        public long expiresAt;
        public EnginePermit enginePermit;
    }

    public static final class EnginePermit {
        public PermitPayload payload;
    }

    public static final class PermitPayload {
        public long exp;
        public String permitVersion;
    }

    /**
     * It has no fields, so it serialises to an empty JSON object.
     */
    public static final class OpenRequest {
    }

    /**
     * Sends back the current session and permit, together with that permit's exp and
     * permitVersion.
     */
    public static final class RenewRequest {
        public String sessionId;
        public long currentPermitExp;
        public String permitVersion;
        public EnginePermit enginePermit;
    }
}

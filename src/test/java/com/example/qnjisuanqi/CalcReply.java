/*
 * Loads the calculate reply used in tests from the classpath resource calc_reply.json as a Gson
 * JsonObject.
 */
package com.example.qnjisuanqi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** The calculate reply of NOTES.md (test resource calc_reply.json), for a test to edit. */
public final class CalcReply {
    private CalcReply() {}

    /**
     * The file is parsed anew on each call, so one test's edits never reach another. A missing
     * resource or bad JSON becomes an IllegalStateException that fails the test.
     */
    public static JsonObject notes() {
        try (Reader in = new InputStreamReader(
                CalcReply.class.getResourceAsStream("/calc_reply.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

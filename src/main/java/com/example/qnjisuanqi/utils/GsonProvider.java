/*
 * Holds the app's single Gson, built with default settings, for all JSON conversion.
 */
package com.example.qnjisuanqi.utils;

import com.google.gson.Gson;

/**
 * One Gson instance shared by the whole app; Gson is thread-safe.
 */
public final class GsonProvider {
    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson get() {
        return GSON;
    }
}

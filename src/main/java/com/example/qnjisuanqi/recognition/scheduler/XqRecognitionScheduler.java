/*
 * Maps a preset numbered 1 to 5 onto frame-scheduling timing: the base delay between frames, how
 * long an earlier recognition result may be reused, and whether the static-frame gate is on.
 * updatePreset stores the preset after range-checking it. Each resolve method reads that single
 * field, so every answer follows the latest update.
 */
package com.example.qnjisuanqi.recognition.scheduler;

import android.text.TextUtils;

import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.views.AdviceLaneResolver;

public final class XqRecognitionScheduler {
    private static final int FRAME_INTERVAL_FASTEST_MS = 150;
    private static final int FRAME_INTERVAL_BALANCED_MS = 250;
    private static final int FRAME_INTERVAL_HIGH_EFFICIENCY_MS = 200;
    private static final int FRAME_INTERVAL_LOW_HEAT_MS = 350;
    private static final int FRAME_INTERVAL_POWER_SAVING_MS = 300;

    /**
     * Starts at 1, and only values 1 to 5 are ever stored, through normalizePreset.
     */
    private int preset = 1;

    public XqRecognitionScheduler() {
    }

    public void updatePreset(int preset) {
        this.preset = normalizePreset(preset);
    }

    public int getPreset() {
        return preset;
    }

    /**
     * Preset 1 is the only one with the gate off; any stored value from 2 to 5 turns it on.
     */
    public boolean isStaticFrameGateEnabled() {
        return preset != 1;
    }

    /**
     * Returns 900 ms when there is no data or no stable FEN. Otherwise each preset has a longer
     * age for when advice is ready or the turn mismatches. For example, preset 2 gives 2600 ms in
     * that case and 1400 ms otherwise, and preset 5 falls to the default branch, giving 2000 or
     * 1100 ms.
     */
    public long resolveMaxReuseAgeMs(CalcGameData calcGameData) {
        if (calcGameData == null || TextUtils.isEmpty(calcGameData.getStableFen())) {
            return 900L;
        }
        boolean adviceReady = calcGameData.isAdviceReady();
        boolean turnMismatch = AdviceLaneResolver.isTurnMismatch(calcGameData);
        switch (preset) {
            case 4:
                return turnMismatch || adviceReady ? 2000L : 1150L;
            case 3:
                return turnMismatch || adviceReady ? 2200L : 1200L;
            case 2:
                return turnMismatch || adviceReady ? 2600L : 1400L;
            case 1:
                return turnMismatch || adviceReady ? 3200L : 1800L;
            default:
                return turnMismatch || adviceReady ? 2000L : 1100L;
        }
    }

    /**
     * The delay grows with the preset number: 1 gives 150 ms, 2 gives 200, 3 gives 250, 4 gives
     * 300, and 5 falls to the default of 350 ms.
     */
    public int resolveBaseFrameDelayMs() {
        switch (preset) {
            case 4:
                return FRAME_INTERVAL_POWER_SAVING_MS;
            case 3:
                return FRAME_INTERVAL_BALANCED_MS;
            case 2:
                return FRAME_INTERVAL_HIGH_EFFICIENCY_MS;
            case 1:
                return FRAME_INTERVAL_FASTEST_MS;
            default:
                return FRAME_INTERVAL_LOW_HEAT_MS;
        }
    }

    private int normalizePreset(int preset) {
        // Out-of-range input such as 0 or 6 falls back to 1 instead of moving to the nearest
        // bound.
        if (preset < 1 || preset > 5) {
            return 1;
        }
        return preset;
    }
}

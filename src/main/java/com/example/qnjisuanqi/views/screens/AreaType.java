/*
 * Names the screen areas that AreaProfile sizes and ScreenModeProfile maps.
 */
package com.example.qnjisuanqi.views.screens;

public enum AreaType {
    SETTING_BAR,
    MAIN_WINDOW,
    MAIN_SETTING_BUTTON,
    MAIN_TEXT_START,
    MAIN_TEXT_RUNNING,
    POP_WINDOW
}

/*
 * Holds fixed layout numbers for the board image, its insets and the piece drawing, and computes
 * nothing.
 */
package com.example.qnjisuanqi.views;

public final class BoardDims {
    public static final float IMAGE_WIDTH_PX = 641f;
    public static final float IMAGE_HEIGHT_PX = 708f;

    public static final float BOARD_INSET_RIGHT_PX  = 37f;
    public static final float BOARD_INSET_BOTTOM_PX = 34f;
    public static final float BOARD_INSET_LEFT_PX   = 37f;
    public static final float BOARD_INSET_TOP_PX    = 34f;

    public static final int   BOARD_WIDTH_DP        = 127;
    public static final int   BOARD_HEIGHT_DP       = 140;
    public static final float RIVER_BOTTOM_HALF_SHIFT_UP_PX = 8f;

    public static final float CENTER_TWEAK_LEFT_PX  = 0f;
    public static final float CENTER_TWEAK_TOP_PX   = 0f;

    // 棋子显示缩放/样式
    public static final float PIECE_SCALE = 0.9f;
    public static final float PIECE_TEXT_SP = 12f;
    public static final float PIECE_STROKE_DP = 1.5f;

    /**
     * These literals match the pixel insets scaled to the dp board size: 37 × 127 / 641 ≈ 7.3307
     * and 34 × 140 / 708 ≈ 6.7232. They are not derived from those constants and do not follow
     * edits to them.
     */
    public static final float BOARD_INSET_LEFT_DP_EQ   = 7.3307333f;
    public static final float BOARD_INSET_TOP_DP_EQ    = 6.7231636f;
    public static final float BOARD_INSET_RIGHT_DP_EQ  = 7.3307333f;
    public static final float BOARD_INSET_BOTTOM_DP_EQ = 6.7231636f;

    private BoardDims() {}
}

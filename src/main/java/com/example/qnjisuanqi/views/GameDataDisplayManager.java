/*
 * Draws the current Chinese chess game into the floating window: a 9x10 grid of cells sits over a
 * themed board image in whichever container the binding exposes, pieces are painted from FEN
 * layouts using image textures or text glyphs, and engine moves appear as arrow overlays.
 * display() is the entry point. It decides whether a game counts as started, reports each newly
 * seen game id, and calls showData, which ensures the board, repaints it, logs key fields when
 * they change and drives the arrow/after-move preview loop. All per-board state (grid, background,
 * overlay, last painted layout, animation steps and flags) lives in a BoardHolder stored as the
 * container's view tag, so every method first finds the container (board container, then
 * running-content container) and reads that tag. Manager-wide state is only lastGameLocalId,
 * lastStarted and the decoded asset bitmap cache. Animation steps are posted to the container's
 * queue and discarded through a sequence number.
 */
package com.example.qnjisuanqi.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qnjisuanqi.BaseResponse;
import com.example.qnjisuanqi.GameRecordRequest;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NetworkManager;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.SessionManager;
import com.example.qnjisuanqi.beans.CalcGameData;
import com.example.qnjisuanqi.utils.CommonUtils;
import com.example.qnjisuanqi.views.binding.BindingFacade;
import com.example.qnjisuanqi.views.window.layout.ThemeBoardSizingResolver;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.flutter.FlutterInjector;
import io.reactivex.functions.Consumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 负责将最新对局数据渲染到悬浮窗内。
 */
public class GameDataDisplayManager {
    private static final String TAG = "GameDataDisplay";

    // 视图标签
    private static final int ID_TAG_ADV_TABLE = 0x71A0C3;
    /**
     * Stored as an Integer tag on the created GridLayout; ensureFenBoard scans the container's
     * children for it so an existing grid is reused rather than a second one being added.
     */
    private static final int ID_TAG_FEN_BOARD = 0x71A0C4; // tag for fen board grid overlay


    /**
     * Supplies resources, package name, assets and the record status indicator, and is passed to
     * FloatWindowActions for hint updates.
     */
    private final NewFloatingWindowService service;

    public GameDataDisplayManager(NewFloatingWindowService service) {
        this.service = service;
    }

    /**
     * 确保棋盘网格已就绪；没有进行中的对局时清空棋子。
     */
    public void ensureBoardReady(BindingFacade adp) {
        // Builds or resizes the grid first, then, while no game id has been recorded, wipes
        // pieces, overlays and cached render state so the board stays empty until display() sees a
        // game. Any failure is swallowed.
        if (adp == null)
            return;
        try {
            ensureFenBoard(adp);
            if (lastGameLocalId == null) {
                clearBoardPieces(adp);
            }
        } catch (Throwable ignored) {
        }
    }

    private void clearEngineSuggestion(BindingFacade adp) {
        // Finds the board container (xq board container first, falling back to the running-content
        // container) and its BoardHolder tag; without either there is nothing to clear. Removal is
        // posted rather than done inline, so it runs after any overlay addition that
        // showAdviceOverlays has already queued on the same container and cannot be undone by it.
        try {
            View content = null;
            try {
                content = adp.getXqBoardContainer();
            } catch (Throwable ignored) {
            }

            if (!(content instanceof ViewGroup)) {
                try {
                    content = adp.getGameRunningContentContainer();
                } catch (Throwable ignored) {
                }
            }

            if (!(content instanceof ViewGroup))
                return;
            ViewGroup vg = (ViewGroup) content;
            Object t = vg.getTag();
            if (!(t instanceof BoardHolder))
                return;
            BoardHolder h = (BoardHolder) t;

            GridLayout grid = h.grid;
            if (grid == null)
                return;

            vg.post(() -> {
                // h.overlay is read when the runnable runs, not when it was posted, so it removes
                // whichever arrow view is current at that moment.
                if (h.overlay instanceof View) {
                    try {
                        vg.removeView(h.overlay);
                    } catch (Throwable ignored) {
                    }
                    h.overlay = null;
                }
                clearSuggestionHighlights(h, grid);
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * 清除上一轮给棋子加的“高亮关注”背景，保证引擎建议画面干净。
     */
    private void clearSuggestionHighlights(BoardHolder h, GridLayout grid) {
        // Resets the background of each recorded cell, skipping null entries and indices outside
        // the grid's child range, then empties the list so a second call does nothing.
        if (h == null || grid == null)
            return;
        if (h.lastHighlightedIndices == null || h.lastHighlightedIndices.isEmpty())
            return;

        for (Integer idx : h.lastHighlightedIndices) {
            if (idx == null)
                continue;
            int idxVal = idx;
            if (idxVal < 0 || idxVal >= grid.getChildCount())
                continue;
            View cell = grid.getChildAt(idxVal);
            try {
                cell.setBackground(null);
            } catch (Throwable ignored) {
            }
        }
        h.lastHighlightedIndices.clear();
    }

    /**
     * 检测到新的对局 id 时，向服务端上报一条对局记录。
     */
    private void reportNewGameIfNeeded(String gameLocalId) {
        try {
            // Null or empty ids are ignored; display() relies on this when an update without an id
            // clears the remembered id.
            if (TextUtils.isEmpty(gameLocalId))
                return;

            GameRecordRequest req = new GameRecordRequest(gameLocalId);
            // The call is made with a success and an error consumer and the returned subscription
            // is not kept. A reply counts as success when isSuccess() is true or its code is 200;
            // anything else, including a null reply, is logged as a failure, and errors are only
            // logged, never rethrown.
            NetworkManager.getApiService().gameRecord(req)
                    .subscribe(new Consumer<BaseResponse<Object>>() {
                        @Override
                        public void accept(BaseResponse<Object> resp) throws Exception {
                            if (resp != null && (resp.isSuccess() || resp.getCode() == 200)) {
                                Log.i(TAG, "gameRecord reported ok: pid=" + gameLocalId);
                            } else {
                                Log.w(TAG, "gameRecord reported failed: pid=" + gameLocalId +
                                        ", code=" + (resp == null ? null : resp.getCode()) +
                                        ", msg=" + (resp == null ? null : resp.getMessage()));
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.w(TAG, "gameRecord reported error: " + throwable.getMessage());
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "reportNewGameIfNeeded error: " + t.getMessage());
        }
    }

    /**
     * 确保 9x10 网格已创建（只创建一次）。
     */
    private void ensureFenBoard(BindingFacade adp) {
        // Creates the grid once per container size. The steps are: pick the container, resolve its
        // pixel size, find or create the background ImageView, then either reuse an existing
        // tagged grid (refreshing the background rect and theme) or, when there is none or the
        // size changed, build a new 90-cell grid whose cell centres sit on the board image's line
        // intersections, and store a new BoardHolder as the container tag.
        if (adp == null)
            return;
        View content = null;
        try {
            content = adp.getXqBoardContainer();
        } catch (Throwable ignored) {
        }
        if (!(content instanceof ViewGroup)) {
            try {
                content = adp.getGameRunningContentContainer();
            } catch (Throwable ignored) {
            }
        }
        if (!(content instanceof ViewGroup))
            return;
        ViewGroup vg = (ViewGroup) content;

        // 渲染容器尺寸优先用“容器实际尺寸”，没有的话用主题规格的默认尺寸
        int[] sizePx = resolveBoardSizePx(vg);
        int containerWidthPx = sizePx[0];
        int containerHeightPx = sizePx[1];

        // 查找背景图层，统一使用 FIT_XY（尺寸由 applyBoardBackgroundRect 设置）
        ImageView bgLayer = null;
        try {
            View bgView = vg.findViewById(service.getResources().getIdentifier("xq_board_bg", "id", service.getPackageName()));
            if (bgView instanceof ImageView) bgLayer = (ImageView) bgView;
        } catch (Throwable ignored) {
        }

        if (bgLayer != null) {
            try {
                // FIT_XY stretches the board image to exactly the rect set by
                // applyBoardBackgroundRect, which is why the source-pixel grid metrics below are
                // scaled by separate X and Y factors.
                bgLayer.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (Throwable ignored) {
            }
        }

        // 新容器：自动创建 bgLayer（放到 vg 的最底层），避免 XML 里没放也能显示
        if (bgLayer == null && vg instanceof android.widget.FrameLayout) {
            bgLayer = new ImageView(vg.getContext());
            // Carries the id looked up above, so the next update finds it instead of adding another.
            bgLayer.setId(service.getResources().getIdentifier("xq_board_bg", "id", service.getPackageName()));
            // MATCH_PARENT is only a starting value; applyBoardBackgroundRect later overwrites
            // width, height, margins and gravity once the params are FrameLayout params.
            bgLayer.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            bgLayer.setScaleType(ImageView.ScaleType.FIT_XY);
            try {
                // Index 0 puts the background behind every other child of the container.
                vg.addView(bgLayer, 0);
            } catch (Throwable ignored) {
            }
        }

        // 找已存在的 grid（防止重复创建）
        for (int i = 0; i < vg.getChildCount(); i++) {
            View c = vg.getChildAt(i);
            // Only a GridLayout carrying the ID_TAG_FEN_BOARD tag counts; any other grid in the
            // container is left alone.
            if (c instanceof GridLayout && c.getTag() instanceof Integer && ((Integer) c.getTag()) == ID_TAG_FEN_BOARD) {
                // 已存在：复用；渲染容器尺寸发生变化时移除旧板，下面重新创建
                Object holderObj = vg.getTag();
                // A tagged grid with no BoardHolder on the container is adopted into a new holder
                // at the current size, keeping its existing cells.
                if (!(holderObj instanceof BoardHolder)) {
                    vg.setTag(new BoardHolder((GridLayout) c, bgLayer, containerWidthPx, containerHeightPx));
                } else {
                    BoardHolder oldHolder = (BoardHolder) holderObj;
                    // Compares the current size with the one recorded when the holder was made.
                    // For example, a holder built at 600x660 px facing a container now laid out at
                    // 720x792 px leads to a rebuild.
                    boolean sizeChanged = (oldHolder.boardWidthPx != containerWidthPx || oldHolder.boardHeightPx != containerHeightPx);
                    if (sizeChanged) {
                        // 停动画 + 清覆盖层 + 移除旧板
                        try {
                            stopBestMoveAnimation(oldHolder, vg);
                        } catch (Throwable ignored) {
                        }
                        try {
                            if (oldHolder.overlay instanceof View) vg.removeView(oldHolder.overlay);
                        } catch (Throwable ignored) {
                        }
                        try {
                            vg.removeView(c);
                        } catch (Throwable ignored) {
                        }
                        // Dropping the tag makes later lookups see no holder until the new grid's
                        // holder is set at the end of this method; the break leaves the search
                        // loop and falls through to the creation code.
                        vg.setTag(null);
                        break;
                    }
                }
                try {
                    BoardHolder boardHolder = vg.getTag() instanceof BoardHolder ? (BoardHolder) vg.getTag() : null;
                    // Runs in both the reuse and adopt cases. The background rect is recomputed
                    // from the current spec, but the existing cells keep the geometry they were
                    // built with.
                    applyBoardBackgroundRect(bgLayer, resolveBoardImageRect(containerWidthPx, containerHeightPx, resolveCurrentBoardThemeMetrics()));
                    applyBoardThemeIfNeeded(boardHolder, currentTheme());
                } catch (Throwable ignored) {
                }
                return;
            }
        }

        // Nine columns by ten rows. Cells are added row by row below, so child index = row * 9 +
        // column, which is the layout fenToCellIndex relies on.
        GridLayout grid = new GridLayout(vg.getContext());
        grid.setTag(ID_TAG_FEN_BOARD);
        grid.setColumnCount(9);
        grid.setRowCount(10);
        // Default margins are off so the only spacing is the explicit cellGap margin on each cell.
        grid.setUseDefaultMargins(false);

        // dp() never returns less than 1, so every cell has at least 1 px of gap on each side.
        int cellGap = dp(0.5f);
        BoardThemeMetrics metrics = resolveCurrentBoardThemeMetrics();
        RectF boardRect = resolveBoardImageRect(containerWidthPx, containerHeightPx, metrics);
        applyBoardBackgroundRect(bgLayer, boardRect);

        // Metrics are in source-image pixels; scaling by the rendered rect turns them into
        // container pixels. Example: a rect half the source width gives boardScaleX 0.5, a grid
        // width of 567 becomes 283.5 px, eight column intervals give a 35.44 px pitch rounded to a
        // 35 px slot, and with a 1 px gap each cell is 33 px wide.
        float boardScaleX = boardRect.width() / Math.max(1f, metrics.sourceWidth);
        float boardScaleY = boardRect.height() / Math.max(1f, metrics.sourceHeight);
        float gridWidthPx = metrics.gridWidth * boardScaleX;
        float gridHeightPx = metrics.gridHeight * boardScaleY;
        float cellWidthF = gridWidthPx / 8f;
        float cellHeightF = gridHeightPx / 9f;
        int cellSlotWidth = Math.max(1, Math.round(cellWidthF));
        int cellSlotHeight = Math.max(1, Math.round(cellHeightF));
        int cellWidth = Math.max(1, cellSlotWidth - (cellGap * 2));
        int cellHeight = Math.max(1, cellSlotHeight - (cellGap * 2));
        float gridLeftPx = boardRect.left + (metrics.gridLeft * boardScaleX);
        float gridTopPx = boardRect.top + (metrics.gridTop * boardScaleY);
        // Padding puts the first cell's centre on the first grid line: padding + gap + cellWidth/2
        // equals gridLeftPx. Continuing the example with gridLeft 37 at scale 0.5 and rect left L:
        // gridLeftPx = L + 18.5, padding = round(L + 18.5 - 1 - 16.5) = L + 1, and the first
        // centre lands at L + 1 + 1 + 16.5 = L + 18.5.
        int gridPaddingLeft = Math.round(gridLeftPx - cellGap - (cellWidth / 2f));
        int gridPaddingTop = Math.round(gridTopPx - cellGap - (cellHeight / 2f));
        // Right and bottom padding mirror this from the last line (eight column and nine row
        // intervals). Every padding is clamped at zero, so a line nearer the edge than half a cell
        // pushes that edge's cells inward.
        int gridPaddingRight = Math.round(containerWidthPx - (gridLeftPx + (cellWidthF * 8f)) - cellGap - (cellWidth / 2f));
        int gridPaddingBottom = Math.round(containerHeightPx - (gridTopPx + (cellHeightF * 9f)) - cellGap - (cellHeight / 2f));
        grid.setPadding(
                Math.max(0, gridPaddingLeft),
                Math.max(0, gridPaddingTop),
                Math.max(0, gridPaddingRight),
                Math.max(0, gridPaddingBottom)
        );
        grid.setBackgroundColor(Color.TRANSPARENT);

        // Pieces are square, sized from the smaller cell side times BoardDims.PIECE_SCALE and
        // never below 1 px; the image and the text fallback both use this size.
        int pieceSize = Math.max(1, Math.round(Math.min(cellWidth, cellHeight) * BoardDims.PIECE_SCALE));

        // Scaled by the board's Y factor so the shift stays proportional when the board is drawn
        // at a different size.
        float bottomHalfShiftPx = boardScaleY * BoardDims.RIVER_BOTTOM_HALF_SHIFT_UP_PX;
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 9; c++) {
                // Each cell is a FrameLayout holding an image view for textured pieces and a
                // centred text view as fallback. Both references go into a CellHolder tag, so
                // renderFenBoard can update them without searching the children.
                FrameLayout cell = new FrameLayout(vg.getContext());
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                lp.width = cellWidth;
                lp.height = cellHeight;
                lp.setMargins(cellGap, cellGap, cellGap, cellGap);
                cell.setLayoutParams(lp);
                cell.setForegroundGravity(Gravity.CENTER);
                // 下半区（r >= 5）整体上移 bottomHalfShiftPx
                if (r >= 5 && bottomHalfShiftPx != 0f) {
                    try {
                        // Translation moves the drawing but not the layout bounds, which is why
                        // buildAdviceOverlaySpec adds getTranslationY() to the laid-out cell
                        // centres.
                        cell.setTranslationY(-bottomHalfShiftPx);
                    } catch (Throwable ignored) {
                    }
                }

                // 图片棋子
                ImageView pieceIv = new ImageView(vg.getContext());
                FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(pieceSize, pieceSize);
                ivLp.gravity = Gravity.CENTER;
                pieceIv.setLayoutParams(ivLp);
                pieceIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                pieceIv.setAdjustViewBounds(true);
                // Hidden until renderFenBoard finds a texture for the piece in this cell.
                pieceIv.setVisibility(View.GONE);

                // 兜底：文字棋子（当资源缺失或加载失败）
                TextView pieceTv = new TextView(vg.getContext());
                FrameLayout.LayoutParams tvLp = new FrameLayout.LayoutParams(pieceSize, pieceSize);
                tvLp.gravity = Gravity.CENTER;
                pieceTv.setLayoutParams(tvLp);
                pieceTv.setGravity(Gravity.CENTER);
                // Text is 60% of the piece size in raw pixels; for example, a 30 px piece gets 18
                // px glyphs.
                pieceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, pieceSize * 0.6f);
                pieceTv.setTypeface(Typeface.DEFAULT_BOLD);
                pieceTv.setBackground(null);
                pieceTv.setText("");
                pieceTv.setTextColor(Color.BLACK);
                // Visible but with empty text, so a fresh cell draws nothing; renderFenBoard hides
                // it for empty squares.
                pieceTv.setVisibility(View.VISIBLE);

                // The text view is added after the image view and would draw on top, but
                // renderFenBoard never shows both in one cell.
                cell.addView(pieceIv);
                cell.addView(pieceTv);
                cell.setTag(new CellHolder(pieceIv, pieceTv));

                grid.addView(cell);
            }
        }

        // 网格铺满渲染容器（用容器实际尺寸）
        grid.setLayoutParams(new ViewGroup.LayoutParams(containerWidthPx, containerHeightPx));

        // 保证网格在背景图之上
        if (vg.getId() == service.getResources().getIdentifier("xq_board_container", "id", service.getPackageName())) {
            vg.addView(grid);
        } else {
            vg.addView(grid, 0);
        }

        // The holder records the size this grid was built for; a later call with a different
        // container size discards the grid and builds another.
        BoardHolder created = new BoardHolder(grid, bgLayer, containerWidthPx, containerHeightPx);
        vg.setTag(created);

        // 绑定主题并加载背景
        try {
            applyBoardThemeIfNeeded(created, currentTheme());
        } catch (Throwable ignored) {
        }
    }

    /**
     * 获取当前棋盘主题（xq_theme），默认 default
     */
    private String currentTheme() {
        // Any non-empty theme name is returned as is, so an unknown name only shows up later as
        // missing assets. Null, empty or a failing session read all give "default".
        try {
            String t = SessionManager.xqTheme();
            if (!TextUtils.isEmpty(t)) return t;
        } catch (Throwable ignored) {
        }
        return THEME_DEFAULT;
    }

    /**
     * Returns {width, height} in pixels. Before layout the container reports 0, so each axis falls
     * back separately to the current spec's dp size; a container measured 0 x 700 gives the spec
     * width by 700. Both results are at least 1, so later divisions never see zero.
     */
    private int[] resolveBoardSizePx(ViewGroup content) {
        int defaultWidthPx = dp(ThemeBoardSizingResolver.currentBoardSpec().boardWidthDp);
        int defaultHeightPx = dp(ThemeBoardSizingResolver.currentBoardSpec().boardHeightDp);
        if (content == null) {
            return new int[]{defaultWidthPx, defaultHeightPx};
        }
        int actualWidth = content.getWidth();
        int actualHeight = content.getHeight();
        if (actualWidth <= 0) actualWidth = defaultWidthPx;
        if (actualHeight <= 0) actualHeight = defaultHeightPx;
        return new int[]{Math.max(1, actualWidth), Math.max(1, actualHeight)};
    }

    /**
     * Reads the theme metrics JSON from the session. Each missing or unreadable key falls back to
     * its own default, but if any of the four sizes ends up zero or negative the whole default set
     * is returned rather than a mix. gridLeft and gridTop are not range-checked, and any parse
     * error yields the defaults.
     */
    private BoardThemeMetrics resolveCurrentBoardThemeMetrics() {
        BoardThemeMetrics defaultMetrics = defaultBoardThemeMetrics();
        try {
            String json = SessionManager.xqThemeMetricsJson();
            if (TextUtils.isEmpty(json)) {
                return defaultMetrics;
            }
            JsonObject obj = new Gson().fromJson(json, JsonObject.class);
            if (obj == null) {
                return defaultMetrics;
            }
            float sourceWidth = readThemeMetric(obj, "sourceWidth", defaultMetrics.sourceWidth);
            float sourceHeight = readThemeMetric(obj, "sourceHeight", defaultMetrics.sourceHeight);
            float gridLeft = readThemeMetric(obj, "gridLeft", defaultMetrics.gridLeft);
            float gridTop = readThemeMetric(obj, "gridTop", defaultMetrics.gridTop);
            float gridWidth = readThemeMetric(obj, "gridWidth", defaultMetrics.gridWidth);
            float gridHeight = readThemeMetric(obj, "gridHeight", defaultMetrics.gridHeight);
            if (sourceWidth <= 0f || sourceHeight <= 0f || gridWidth <= 0f || gridHeight <= 0f) {
                return defaultMetrics;
            }
            return new BoardThemeMetrics(sourceWidth, sourceHeight, gridLeft, gridTop, gridWidth, gridHeight);
        } catch (Throwable ignored) {
            return defaultMetrics;
        }
    }

    /**
     * Source image size comes from BoardDims and the grid rectangle from the FALLBACK constants,
     * all in source-image pixels.
     */
    private BoardThemeMetrics defaultBoardThemeMetrics() {
        return new BoardThemeMetrics(
                BoardDims.IMAGE_WIDTH_PX,
                BoardDims.IMAGE_HEIGHT_PX,
                FALLBACK_DEFAULT_GRID_LEFT,
                FALLBACK_DEFAULT_GRID_TOP,
                FALLBACK_DEFAULT_GRID_WIDTH,
                FALLBACK_DEFAULT_GRID_HEIGHT
        );
    }

    /**
     * A key that is absent, JSON null, or not readable as a float (an object or array, say)
     * returns the fallback instead of failing the whole read.
     */
    private float readThemeMetric(JsonObject obj, String key, float fallback) {
        try {
            JsonElement e = obj.get(key);
            if (e == null || e.isJsonNull()) {
                return fallback;
            }
            return e.getAsFloat();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Places the board image inside the container using the spec's fractions of the container
     * size. Example: a 600x660 container with left 0.05, top 0, width 0.9 and height 1 fractions
     * gives left 30, top 0, right 570, bottom 660.
     */
    private RectF resolveBoardImageRect(int containerWidthPx, int containerHeightPx, BoardThemeMetrics metrics) {
        ThemeBoardSizingResolver.BoardSpec spec = ThemeBoardSizingResolver.currentBoardSpec();
        float left = Math.max(1f, containerWidthPx) * spec.imageLeftFraction;
        float top = Math.max(1f, containerHeightPx) * spec.imageTopFraction;
        float width = Math.max(1f, containerWidthPx) * spec.imageWidthFraction;
        float height = Math.max(1f, containerHeightPx) * spec.imageHeightFraction;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * Positions the background with explicit size and top/start margins under START|TOP gravity,
     * rounding to whole pixels with sizes of at least 1. It only acts on FrameLayout params, so a
     * background inside another kind of parent keeps whatever place its layout gives it.
     * setLayoutParams, which requests a new layout pass, is called only when a value actually
     * changed, so repeating the same rect costs nothing.
     */
    private void applyBoardBackgroundRect(ImageView bgLayer, RectF boardRect) {
        if (bgLayer == null || boardRect == null) {
            return;
        }
        ViewGroup.LayoutParams rawLp = bgLayer.getLayoutParams();
        if (!(rawLp instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rawLp;
        int width = Math.max(1, Math.round(boardRect.width()));
        int height = Math.max(1, Math.round(boardRect.height()));
        int left = Math.round(boardRect.left);
        int top = Math.round(boardRect.top);
        boolean changed = false;
        if (lp.width != width) {
            lp.width = width;
            changed = true;
        }
        if (lp.height != height) {
            lp.height = height;
            changed = true;
        }
        if (lp.leftMargin != left) {
            lp.leftMargin = left;
            changed = true;
        }
        if (lp.topMargin != top) {
            lp.topMargin = top;
            changed = true;
        }
        if (lp.gravity != (Gravity.START | Gravity.TOP)) {
            lp.gravity = Gravity.START | Gravity.TOP;
            changed = true;
        }
        if (changed) {
            bgLayer.setLayoutParams(lp);
        }
    }

    /**
     * 若主题发生变化，则加载 assets/board/{theme}/board.png 到背景层。
     */
    private void applyBoardThemeIfNeeded(BoardHolder h, String theme) {
        // Without a background view there is nothing to load into.
        if (h == null || h.bg == null) return;
        String t = (theme == null) ? THEME_DEFAULT : theme;

        // 已加载且主题未变：跳过
        try {
            // Skips only when the theme matches and a drawable is already set. clearBoardPieces
            // nulls lastTheme, which forces the image to be assigned again even for the same
            // theme; the bitmap itself then comes from the cache.
            if (t.equals(h.lastTheme) && h.bg.getDrawable() != null) return;
        } catch (Throwable ignored) {
        }

        // 0) 优先尝试按主题加载背景
        String boardAsset = "assets/board/" + t + "/board.png";
        Bitmap bmp = decodeFlutterAssetBitmap(boardAsset);
        if (bmp != null) {
            h.bg.setImageBitmap(bmp);
            h.lastTheme = t;
            return;
        }

        // 1) 主题背景加载失败：用通用棋盘图兜底
        Bitmap iconBg = decodeFlutterAssetBitmap("assets/icons/chess/board.png");
        if (iconBg != null) {
            h.bg.setImageBitmap(iconBg);
            // The requested theme is recorded even though the generic image is shown, so later
            // renders do not retry the missing theme image while a drawable stays set.
            h.lastTheme = t;
            return;
        }

        // 2) 完全失败：不要写 lastTheme，让下一次渲染时还能重试
        if (SessionManager.isDebug()) {
            try {
                Log.w(TAG, "board theme load failed, will retry later: theme=" + t + " path=" + boardAsset);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Keyed by the requested logical path, e.g. "assets/board/default/board.png". Only successful
     * decodes are stored, so a missing asset is looked up again on every request, and entries are
     * never removed for the life of this manager.
     */
    private final Map<String, Bitmap> assetBitmapCache = new HashMap<>();

    /**
     * 从 Flutter assets 解码 Bitmap，并缓存，避免悬浮窗内反复 decode 造成卡顿。
     * <p>
     * 说明：
     * - requestedPath：调用方传入的逻辑 path（例如 assets/board/default/board.png 或 assets/icons/chess/board.png）
     * - resolvedLookupKey：Flutter 资源解析后的最终 key，可能为 null
     * - 实际打开：走 AssetManager（context.getAssets().open(path)）
     */
    private Bitmap decodeFlutterAssetBitmap(String requestedPath) {
        // An empty path returns null without touching the cache or the assets.
        if (TextUtils.isEmpty(requestedPath)) return null;

        // 缓存 key 一律用“逻辑 path”稳定
        try {
            Bitmap cached = assetBitmapCache.get(requestedPath);
            if (cached != null) return cached;
        } catch (Throwable ignored) {
        }

        // 1) 先尝试从 Flutter loader 解析 lookupKey
        String resolvedLookupKey = null;
        try {
            // FlutterLoader maps a logical asset path to its key inside the APK's assets, which
            // carries the flutter_assets/ prefix. Any failure here just leaves the key null and
            // the logical path is used.
            resolvedLookupKey = FlutterInjector.instance()
                    .flutterLoader()
                    .getLookupKeyForAsset(requestedPath);
        } catch (Throwable ignored) {
        }

        // 2) 选择最终用于 AssetManager.open 的 path：
        //    - resolvedLookupKey 非空时用它
        //    - 否则退回到 requestedPath
        String openPath = requestedPath;
        try {
            if (!TextUtils.isEmpty(resolvedLookupKey)) {
                openPath = resolvedLookupKey;
            }
            // 标准化：确保 flutter_assets/ 前缀存在
            if (!openPath.startsWith("flutter_assets/")) {
                // Example: "assets/icons/chess/board.png" becomes
                // "flutter_assets/assets/icons/chess/board.png"; a key that already starts with
                // the prefix is kept unchanged.
                openPath = "flutter_assets/" + openPath;
            }
        } catch (Throwable ignored) {
        }

        InputStream in = null;
        try {
            // 3) 用 AssetManager 打开
            try {
                in = service.getAssets().open(openPath);
            } catch (Throwable ignored) {
                // 兼容：如果 openPath 还是不对，就再尝试一次“标准 flutter_assets/ + requestedPath”
                in = service.getAssets().open("flutter_assets/" + requestedPath);
            }

            // The second open attempt has no inner catch, so if it also fails the outer catch logs
            // (debug only) and returns null. decodeStream returns null for data it cannot decode,
            // and that null is returned without being cached.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp != null) {
                try {
                    assetBitmapCache.put(requestedPath, bmp);
                } catch (Throwable ignored) {
                }
            }
            return bmp;
        } catch (Throwable t) {
            if (SessionManager.isDebug()) {
                try {
                    Log.w(TAG, "decodeFlutterAssetBitmap failed: path=" + requestedPath + " err=" + t.getMessage());
                } catch (Throwable ignored) {
                }
            }
            return null;
        } finally {
            try {
                // The stream is closed on every path, including after a failed decode.
                if (in != null) in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 渲染：优先用 stableFen，其次 recognizedFen。
     */
    private void renderFenBoard(CalcGameData data, BindingFacade adp) {
        // Paints one board layout into the 90 cells and records what was painted (lastFen,
        // lastGrid, lastBoardFlipped) in the holder; other methods read this record to decide
        // whether a repaint or an arrow is valid. Without a container or holder, which
        // ensureFenBoard creates, nothing happens.
        if (data == null) {
            return;
        }
        View content = null;
        try {
            content = adp.getXqBoardContainer();
        } catch (Throwable ignored) {
        }
        if (!(content instanceof ViewGroup)) {
            try {
                content = adp.getGameRunningContentContainer();
            } catch (Throwable ignored) {
            }
        }
        if (!(content instanceof ViewGroup)) return;

        Object t = ((ViewGroup) content).getTag();
        if (!(t instanceof BoardHolder)) return;

        BoardHolder h = (BoardHolder) t;

        GridLayout grid = h.grid;

        if (grid == null) return;

        // 翻转状态（支持动态切换）
        boolean flipped = SessionManager.xqBoardFlipped();

        String theme = currentTheme();
        // A holder whose lastTheme is null (never loaded, cleared, or every image load failed)
        // counts as changed, so every cell is repainted on such calls even when the layout is the
        // same.
        boolean themeChanged = (h.lastTheme == null || !theme.equals(h.lastTheme));
        // 主题变化时也要尝试更新背景（即便 lastFen 没变）
        try {
            applyBoardThemeIfNeeded(h, theme);
        } catch (Throwable ignored) {
        }

        // 1) 只有真实 FEN 行才允许更新 grid（空就不覆盖旧局面）
        String baseFen = data.getStableFen();
        // Remembered before the fallback, because the stable grid may stand in only for a stable
        // FEN that failed to parse, never for a recognized one.
        boolean noStableFen = TextUtils.isEmpty(baseFen);
        if (TextUtils.isEmpty(baseFen)) {
            baseFen = data.getRecognizedFen();
        }

        if (TextUtils.isEmpty(baseFen)) return;

        // 只保留第一段（棋盘布局）
        int sp = baseFen.indexOf(' ');
        // Example: "rnbakabnr/9/... w - - 0 1" keeps only the text before the first space.
        if (sp > 0) baseFen = baseFen.substring(0, sp);

        // 翻转切换：必须重绘（即使 fen 没变）
        boolean flipChanged = (h.lastFen != null && h.lastBoardFlipped != flipped);

        // Nothing visible would change: same layout, same orientation, and a theme already
        // applied.
        if (baseFen.equals(h.lastFen) && !flipChanged && !themeChanged) return;

        // 直接解析 fen layout 到 9x10（用于渲染）
        List<List<String>> grid10 = parseFen(baseFen);
        if (grid10 == null || grid10.size() != 10) {
            // 如果 fen 解析失败且 stableFen 不为空，才用 stableGrid 兜底
            if (!noStableFen) grid10 = data.getStableGrid();
        }
        if (grid10 == null || grid10.size() != 10) return;

        // 翻转变化时，引擎箭头/关注点都不要被硬搬到新方位，清掉覆盖层与高亮。
        if (flipChanged) {
            try {
                // Removal of the old arrow is posted, so it happens after this repaint. lastGrid
                // is nulled here and set to the new layout at the end of this method.
                clearEngineSuggestion(adp);
            } catch (Throwable ignored) {
            }
            h.lastGrid = null;
        }

        // 棋子主题：皮肤内自定义图标（与 Flutter assets 保持一致）
        String pieceTheme = currentTheme();

        for (int r = 0; r < 10; r++) {
            List<String> row = grid10.get(r);
            for (int c = 0; c < 9; c++) {
                // Cells are addressed through fenToCellIndex, so a flipped board shows FEN row 0
                // at the bottom. Indices outside the grid's children are skipped.
                int cellIndex = fenToCellIndex(r, c, flipped);
                View cellView = (cellIndex >= 0 && cellIndex < grid.getChildCount()) ? grid.getChildAt(cellIndex) : null;
                if (cellView == null) continue;

                // The code is the FEN letter: uppercase is red, lowercase black, so "R" and "r"
                // both map to the glyph 车 but use red and black textures.
                String pieceCode = row.get(c);
                boolean empty = (pieceCode == null || pieceCode.isEmpty());
                boolean isRed = false;
                char ch = ' ';
                if (!empty) {
                    ch = pieceCode.charAt(0);
                    isRed = (ch >= 'A' && ch <= 'Z');
                }

                // Cells that were not built by ensureFenBoard (no CellHolder tag) are left
                // untouched.
                if (cellView instanceof FrameLayout && cellView.getTag() instanceof CellHolder) {
                    CellHolder cellHolder = (CellHolder) cellView.getTag();

                    if (empty) {
                        // Both views are emptied and hidden so nothing from the previous layout
                        // survives in this square.
                        if (cellHolder.pieceIv != null) {
                            cellHolder.pieceIv.setImageDrawable(null);
                            cellHolder.pieceIv.setVisibility(View.GONE);
                        }
                        if (cellHolder.pieceTv != null) {
                            cellHolder.pieceTv.setText("");
                            cellHolder.pieceTv.setBackground(null);
                            cellHolder.pieceTv.setVisibility(View.GONE);
                        }
                        // 空位 cell 背景清空，避免残留高亮
                        cellView.setBackground(null);
                        continue;
                    }

                    // 尝试用图片显示
                    // 文件名：red_r.png / black_k.png等
                    String lowerName = "" + Character.toLowerCase(ch);
                    // Example: a red "C" under theme "default" looks for
                    // assets/board/default/red_c.png and a black "k" for .../black_k.png. Every
                    // lookup goes through the bitmap cache, so repeated renders do not decode
                    // again.
                    String texturePath = "assets/board/" + pieceTheme + "/" + (isRed ? "red" : "black") + "_" + lowerName + ".png";
                    Bitmap texture = decodeFlutterAssetBitmap(texturePath);

                    if (cellHolder.pieceIv != null) {
                        if (texture != null) {
                            cellHolder.pieceIv.setImageBitmap(texture);
                            cellHolder.pieceIv.setVisibility(View.VISIBLE);
                        } else {
                            cellHolder.pieceIv.setImageDrawable(null);
                            cellHolder.pieceIv.setVisibility(View.GONE);

                            // 记录缺图资源，便于 logcat 定位
                            if (SessionManager.isDebug()) {
                                try {
                                    Log.w(TAG, "piece bitmap missing: asset=" + texturePath + " raw=" + pieceCode);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }

                    // 文字兜底：当图片缺失或解码失败时启用
                    if (cellHolder.pieceTv != null) {
                        // Without a texture the square shows the glyph from mapFenCharToCn on a
                        // white circle, with red text and outline for red pieces and black for
                        // black.
                        if (texture == null) {
                            String txt = mapFenCharToCn(pieceCode);
                            cellHolder.pieceTv.setText(txt);
                            cellHolder.pieceTv.setTextColor(isRed ? 0xFFD32F2F : 0xFF000000);
                            cellHolder.pieceTv.setBackground(makeCirclePieceBg(isRed, false));
                            cellHolder.pieceTv.setVisibility(View.VISIBLE);
                        } else {
                            // 有图：不显示文字
                            cellHolder.pieceTv.setText("");
                            cellHolder.pieceTv.setBackground(null);
                            cellHolder.pieceTv.setVisibility(View.GONE);
                        }
                    }

                    // FEN 渲染默认无高亮
                    cellView.setBackground(null);
                }
            }
        }

        // Recorded only after a full paint. Every early return above leaves the previous record in
        // place, so the holder keeps describing what is on screen.
        h.lastFen = baseFen;
        h.lastGrid = grid10;
        h.lastBoardFlipped = flipped;
    }

    /**
     * 直接用传入的 FEN 布局渲染棋盘。
     * 用于“移动前棋盘”与“移动后棋盘”的瞬时渲染。
     */
    private void renderBoardFromFenLayout(String fenLayoutOnly, BindingFacade adp, BoardHolder h) {
        // Wraps the layout in a throwaway CalcGameData that carries only a stable FEN, so
        // renderFenBoard takes its normal path and sets lastFen and lastGrid to this layout.
        // During the preview loop, lastFen therefore alternates between the stable layout and the
        // after-move layout.
        if (TextUtils.isEmpty(fenLayoutOnly) || adp == null) return;
        try {
            CalcGameData tmp = new CalcGameData();
            tmp.setStableFen(fenLayoutOnly);
            // 动画期间只渲染棋盘，不做差异高亮。
            boolean prev = (h != null) && h.suppressDiffHighlight;
            if (h != null) h.suppressDiffHighlight = true;
            renderFenBoard(tmp, adp);
            if (h != null) h.suppressDiffHighlight = prev;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels both pending steps and resets the loop flags and lanes, but leaves animSeq,
     * animStableFen, animAfterFen and animBestMove as they were. The overlay and the board are not
     * touched, so callers clear or repaint as needed. A step that is already running exits at its
     * animRunning check.
     */
    private void stopBestMoveAnimation(BoardHolder h, ViewGroup content) {
        if (h == null || content == null) return;
        h.animRunning = false;
        h.animShowingAfterFen = false;
        h.animJustStarted = false;
        try {
            if (h.animShowArrow != null) content.removeCallbacks(h.animShowArrow);
            if (h.animShowAfter != null) content.removeCallbacks(h.animShowAfter);
        } catch (Throwable ignored) {
        }
        h.animShowArrow = null;
        h.animShowAfter = null;
        h.animAdviceSignature = null;
        h.animLanes.clear();
        h.animLaneIndex = 0;
    }

    /**
     * 黑/红双建议状态机：
     * - 非 hold_side_only 模式：只显示当前静态板面 + 建议线
     * - 否则目标一侧循环执行：移动前(箭头) -> 首次停 500ms / 之后停 1000ms -> 移动后 -> 停 500ms -> 移动前
     * - 只要 fen / advice 签名不变就不会重启
     */
    private void updateBestMoveAnimation(CalcGameData data, BindingFacade adp, BoardHolder h, ViewGroup content) {
        // For one data update, chooses between no advice, static arrows, and a looping preview for
        // the target side, and restarts the loop only when the board layout or a lane's animation
        // signature changed.
        if (data == null || adp == null) return;
        String displayMode = AdviceLaneResolver.resolveDisplayMode(data);
        // Only the "hold_side_only" display mode may animate; every other mode ends in the static
        // branch below.
        boolean holdMode = "hold_side_only".equals(displayMode);

        List<AdviceLaneResolver.AdviceLane> orderedReadyLanes = new ArrayList<>();
        // Keeps only lanes that are ready and carry a best move, in the resolver's order.
        for (AdviceLaneResolver.AdviceLane lane : AdviceLaneResolver.buildOrderedLanes(data, null)) {
            if (lane == null || !lane.ready || TextUtils.isEmpty(lane.bestMove)) continue;
            orderedReadyLanes.add(lane);
        }

        String targetSide = resolveAnimatedAdviceSide(data);
        boolean staticOnly = !holdMode;

        if (h != null) {
            String gameLocalId = data.getGameLocalId() == null ? null : String.valueOf(data.getGameLocalId());
            String stableFen = data.getStableFen();
            String stableFenKey = (stableFen == null) ? null : stableFen.split(" ")[0];
            // The binding joins game id, own side, display mode and flip state with "|", so a
            // change to any of them presents a new binding to advicePresentation. Without a game
            // id the binding is null. The end-of-game flag passed below is true once the data has
            // an end time or the current action is "invalid".
            String boundGame = TextUtils.isEmpty(gameLocalId)
                    ? null
                    : (gameLocalId + "|" + data.getMySide() + "|" + displayMode + "|" + SessionManager.xqBoardFlipped());
            orderedReadyLanes = h.advicePresentation.update(
                    boundGame,
                    data.getDisplayAdviceText(),
                    stableFenKey,
                    data.getGameEndAt() != null || "invalid".equals(AdviceTurnProjection.currentAction(data)),
                    orderedReadyLanes
            );
            // The returned list replaces the local one. While advice is being retained, the first
            // returned lane decides the target side, and the loop may run only if canAnimate
            // accepts this layout.
            if (h.advicePresentation.retaining) {
                targetSide = orderedReadyLanes.get(0).side;
                staticOnly = staticOnly || !h.advicePresentation.canAnimate(stableFenKey);
            }
        }

        // The first ready lane on the target side becomes the animated lane. Every other lane,
        // including later lanes on the same side, is drawn statically.
        AdviceLaneResolver.AdviceLane targetLane = null;
        List<AdviceLaneResolver.AdviceLane> staticLanes = new ArrayList<>();
        for (AdviceLaneResolver.AdviceLane lane : orderedReadyLanes) {
            if (targetLane == null && CommonUtils.equalsNullable(lane.side, targetSide)) {
                targetLane = lane;
            } else {
                staticLanes.add(lane);
            }
        }
        if (targetLane == null && !orderedReadyLanes.isEmpty()) {
            staticLanes = new ArrayList<>(orderedReadyLanes);
        }
        // With no holder or container there is no loop state, so the target lane (or else the
        // first lane) is drawn once as a plain arrow, or the arrow is cleared when no lane has a
        // move.
        if (h == null || content == null) {
            try {
                AdviceLaneResolver.AdviceLane fallback = targetLane != null
                        ? targetLane
                        : (orderedReadyLanes.isEmpty() ? null : orderedReadyLanes.get(0));
                if (fallback != null && !TextUtils.isEmpty(fallback.bestMove)) {
                    showEngineSuggestion(fallback.bestMove, fallback.side, adp);
                } else {
                    clearEngineSuggestion(adp);
                }
            } catch (Throwable ignored) {
            }
            return;
        }

        // Only the board part of the stable FEN is compared with lastFen and animStableFen.
        String baseFen = data.getStableFen();
        if (baseFen != null) {
            int sp = baseFen.indexOf(' ');
            if (sp > 0) baseFen = baseFen.substring(0, sp);
        }
        if (TextUtils.isEmpty(baseFen)) {
            stopBestMoveAnimation(h, content);
            clearEngineSuggestion(adp);
            return;
        }

        // No ready advice: stop any loop, remove the arrows and make sure the stable layout is on
        // screen, because an interrupted loop may have left the after-move layout painted.
        if (orderedReadyLanes.isEmpty()) {
            stopBestMoveAnimation(h, content);
            clearEngineSuggestion(adp);
            if (!CommonUtils.equalsNullable(h.lastFen, baseFen)) {
                renderBoardFromFenLayout(baseFen, adp, h);
            }
            return;
        }

        // Modes that do not animate, and retained advice that canAnimate rejects, draw every lane
        // as a static arrow on the stable layout.
        if (staticOnly) {
            stopBestMoveAnimation(h, content);
            if (!CommonUtils.equalsNullable(h.lastFen, baseFen)) {
                renderBoardFromFenLayout(baseFen, adp, h);
            }
            showAdviceOverlaysForLanes(orderedReadyLanes, null, targetSide, adp);
            return;
        }

        // No lane for the target side gets the same static display; targetSide still decides which
        // arrows carry badge "1".
        if (targetLane == null) {
            stopBestMoveAnimation(h, content);
            if (!CommonUtils.equalsNullable(h.lastFen, baseFen)) {
                renderBoardFromFenLayout(baseFen, adp, h);
            }
            showAdviceOverlaysForLanes(orderedReadyLanes, null, targetSide, adp);
            return;
        }

        String bestMove = targetLane.bestMove;
        String afterFen = targetLane.afterFen;
        // A target lane without an after-move layout keeps its arrow but cannot loop. It is passed
        // as the dynamic lane, so it is drawn first and replaces any static lane on the same side.
        if (afterFen == null) {
            stopBestMoveAnimation(h, content);
            if (!CommonUtils.equalsNullable(h.lastFen, baseFen)) {
                renderBoardFromFenLayout(baseFen, adp, h);
            }
            showAdviceOverlaysForLanes(staticLanes, targetLane, targetSide, adp);
            return;
        }

        // Example signature: "<board>||anim=<target sig>||<static sig 1>||<static sig 2>". A
        // change to the board or to any lane's signature restarts the loop; an identical update
        // returns at once and the running loop keeps its timing.
        StringBuilder signatureBuilder = new StringBuilder(baseFen);
        signatureBuilder.append("||anim=").append(targetLane.animationSignature());
        for (AdviceLaneResolver.AdviceLane lane : staticLanes) {
            signatureBuilder.append("||").append(lane.animationSignature());
        }
        String signature = signatureBuilder.toString();
        boolean sameAdvice = h.animRunning
                && CommonUtils.equalsNullable(h.animStableFen, baseFen)
                && CommonUtils.equalsNullable(h.animAdviceSignature, signature);
        if (sameAdvice) {
            return;
        }

        // On restart, old callbacks are removed and animSeq is bumped, so any step from an earlier
        // loop that still runs sees a different sequence and returns.
        stopBestMoveAnimation(h, content);
        h.animSeq++;
        final int mySeq = h.animSeq;
        h.animRunning = true;
        h.animShowingAfterFen = false;
        h.animJustStarted = true;
        h.animStableFen = baseFen;
        h.animBestMove = bestMove;
        h.animAfterFen = afterFen;
        h.animAdviceSignature = signature;
        // animLanes holds only the target lane, so currentAnimLane always returns it at index 0.
        h.animLanes = new ArrayList<>();
        h.animLanes.add(targetLane);
        h.animLaneIndex = 0;

        // A copy, so later changes to the list built for this update cannot change what each arrow
        // step draws.
        final List<AdviceLaneResolver.AdviceLane> staticLanesCopy = new ArrayList<>(staticLanes);

        // Second step: after the arrow pause it removes the arrow, shows the position after the
        // best move for 500 ms, then hands back to the arrow step. It reads h.animShowArrow when
        // it runs, so it always reposts the current loop's arrow step. A lane with no after-move
        // layout just waits another 500 ms.
        h.animShowAfter = () -> {
            if (!h.animRunning || h.animSeq != mySeq) return;
            AdviceLaneResolver.AdviceLane lane = currentAnimLane(h);
            if (lane == null) return;
            if (TextUtils.isEmpty(lane.afterFen)) {
                try {
                    content.postDelayed(h.animShowArrow, 500);
                } catch (Throwable ignored) {
                }
                return;
            }
            h.animShowingAfterFen = true;
            try {
                clearEngineSuggestion(adp);
            } catch (Throwable ignored) {
            }
            renderBoardFromFenLayout(lane.afterFen, adp, h);
            try {
                content.postDelayed(h.animShowArrow, 500);
            } catch (Throwable ignored) {
            }
        };

        final String animSide = targetSide;
        // First step: repaints the stable layout (the previous step may have shown the after-move
        // one), draws all arrows with the target lane first, then waits 500 ms on the first pass
        // and 1000 ms after that. Timeline: arrow at 0 ms, after-move at 500, arrow at 1000,
        // after-move at 2000, arrow at 2500, then one cycle every 1500 ms.
        h.animShowArrow = () -> {
            if (!h.animRunning || h.animSeq != mySeq) return;
            AdviceLaneResolver.AdviceLane lane = currentAnimLane(h);
            if (lane == null || TextUtils.isEmpty(lane.bestMove)) return;
            h.animShowingAfterFen = false;
            h.animBestMove = lane.bestMove;
            h.animAfterFen = lane.afterFen;
            renderBoardFromFenLayout(h.animStableFen, adp, h);
            showAdviceOverlaysForLanes(staticLanesCopy, lane, animSide, adp);

            long delay = h.animJustStarted ? 500L : 1000L;
            h.animJustStarted = false;
            try {
                content.postDelayed(h.animShowAfter, delay);
            } catch (Throwable ignored) {
            }
        };

        // Queued on the container rather than run inline, so the first step runs from the view's
        // message queue.
        content.post(h.animShowArrow);
    }

    /**
     * Returns the lane at animLaneIndex, first resetting an out-of-range index to 0. A null or
     * empty list gives null, which makes both loop steps return without reposting, so the loop
     * ends.
     */
    private AdviceLaneResolver.AdviceLane currentAnimLane(BoardHolder h) {
        if (h == null || h.animLanes == null || h.animLanes.isEmpty()) return null;
        if (h.animLaneIndex < 0 || h.animLaneIndex >= h.animLanes.size()) {
            h.animLaneIndex = 0;
        }
        return h.animLanes.get(h.animLaneIndex);
    }

    /**
     * Chooses the side whose lane animates: "w" with no data; the resolver's primary advice side
     * when AdviceTurnProjection allows own advice; otherwise the side to move.
     */
    private String resolveAnimatedAdviceSide(CalcGameData data) {
        if (data == null) {
            return "w";
        }
        if (AdviceTurnProjection.allowsOwnAdvice(data)) {
            return AdviceLaneResolver.resolvePrimaryAdviceSide(data);
        }
        return AdviceLaneResolver.resolveSideToMove(data);
    }

    private void showAdviceOverlaysForLanes(List<AdviceLaneResolver.AdviceLane> staticLanes,
                                            AdviceLaneResolver.AdviceLane dynamicLane,
                                            String targetSide,
                                            BindingFacade adp) {
        // Puts the dynamic lane first, then the static lanes, dropping null lanes and any static
        // lane on the dynamic lane's side. Example: dynamic red plus static [red, black] draws the
        // dynamic red arrow and the black one.
        List<AdviceLaneResolver.AdviceLane> merged = new ArrayList<>();
        if (dynamicLane != null) {
            merged.add(dynamicLane);
        }
        if (staticLanes != null) {
            for (AdviceLaneResolver.AdviceLane lane : staticLanes) {
                if (lane == null) continue;
                if (dynamicLane != null && CommonUtils.equalsNullable(dynamicLane.side, lane.side)) continue;
                merged.add(lane);
            }
        }
        showAdviceOverlays(merged, targetSide, adp);
    }

    private void advanceAnimLane(BoardHolder h) {
        if (h == null || h.animLanes == null || h.animLanes.isEmpty()) return;
        h.animLaneIndex = (h.animLaneIndex + 1) % h.animLanes.size();
    }

    /**
     * 显示单条引擎建议（bestMove 为 ICCS 走法，如 "h2e2"）。
     */
    public void showEngineSuggestion(String bestMove, String targetSide, BindingFacade adp) {
        // Wraps one move in an "engine" lane labelled 黑/黑方 for "b" and 红/红方 for anything else,
        // ready only when the move is non-empty, and draws it through the same overlay path as the
        // looped advice. If the move does not start on a piece of the painted layout (see
        // buildAdviceOverlaySpec), the arrows are cleared instead.
        List<AdviceLaneResolver.AdviceLane> lanes = new ArrayList<>();
        lanes.add(new AdviceLaneResolver.AdviceLane(
                targetSide,
                "b".equals(targetSide) ? "黑" : "红",
                "b".equals(targetSide) ? "黑方" : "红方",
                null,
                "engine",
                null,
                bestMove,
                null,
                null,
                null,
                null,
                null,
                !TextUtils.isEmpty(bestMove)
        ));
        showAdviceOverlays(lanes, targetSide, adp);
    }

    private void showAdviceOverlays(List<AdviceLaneResolver.AdviceLane> lanes, String targetSide, BindingFacade adp) {
        // An empty lane list clears the arrows.
        if (lanes == null || lanes.isEmpty()) {
            clearEngineSuggestion(adp);
            return;
        }

        View content = null;
        try {
            content = adp.getXqBoardContainer();
        } catch (Throwable ignored) {
        }
        if (!(content instanceof ViewGroup)) {
            try {
                content = adp.getGameRunningContentContainer();
            } catch (Throwable ignored) {
            }
        }
        if (!(content instanceof ViewGroup)) return;

        ViewGroup vg = (ViewGroup) content;
        Object t = vg.getTag();
        if (!(t instanceof BoardHolder)) return;
        BoardHolder h = (BoardHolder) t;
        GridLayout grid = h.grid;
        if (grid == null) return;
        // lastGrid is needed to check that the moving piece exists, so a board that was never
        // painted, or was cleared, shows no arrows.
        if (h.lastGrid == null || h.lastGrid.size() != 10) {
            clearEngineSuggestion(adp);
            return;
        }

        boolean flipped = SessionManager.xqBoardFlipped();
        String normalizedTarget = "b".equals(targetSide) || "w".equals(targetSide) ? targetSide : null;
        List<AdviceOverlaySpec> specs = new ArrayList<>();
        for (AdviceLaneResolver.AdviceLane lane : lanes) {
            String badge = "1";
            // Badge "1" marks the target side's lane and "2" any other side. When targetSide is
            // neither "b" nor "w", the first lane that yields a spec gets "1" and later ones "2";
            // lanes whose move maps to no piece are dropped without using a badge.
            boolean secondary = normalizedTarget != null ? !normalizedTarget.equals(lane.side) : !specs.isEmpty();
            if (secondary) {
                badge = "2";
            }
            AdviceOverlaySpec spec = buildAdviceOverlaySpec(lane, badge, flipped, vg, grid, h);
            if (spec != null) {
                specs.add(spec);
            }
        }
        // If no lane produced a drawable arrow, the existing overlay is removed rather than left
        // on screen.
        if (specs.isEmpty()) {
            clearEngineSuggestion(adp);
            return;
        }

        // Coordinates are computed now, but the view swap is posted: the old overlay and
        // highlights are removed, one ArrowView covering the whole container is added on top, and
        // it is kept in h.overlay for later removal.
        vg.post(() -> {
            if (h.overlay instanceof View) {
                try {
                    vg.removeView(h.overlay);
                } catch (Throwable ignored) {
                }
                h.overlay = null;
            }
            clearSuggestionHighlights(h, grid);
            ArrowView arrowView = new ArrowView(vg.getContext(), specs, targetSide);
            ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                vg.addView(arrowView, flp);
            } catch (Throwable ignored) {
            }
            h.overlay = arrowView;
        });
    }

    /**
     * Turns an ICCS move into arrow endpoints in container pixels. Example: "h2e2" is file 7 rank
     * 2 to file 4 rank 2; ICCS rank 2 is FEN row 7, so on an unflipped board the arrow runs from
     * cell 7*9+7 = 70 to cell 67. Returns null when no file-rank-file-rank pattern is found or
     * when lastGrid shows no piece on the source square.
     */
    private AdviceOverlaySpec buildAdviceOverlaySpec(AdviceLaneResolver.AdviceLane lane,
                                                     String badgeText,
                                                     boolean flipped,
                                                     ViewGroup vg,
                                                     GridLayout grid,
                                                     BoardHolder h) {
        if (lane == null || TextUtils.isEmpty(lane.bestMove)) {
            return null;
        }
        String v = lane.bestMove.trim().toLowerCase();
        // find() rather than matches(), so the first matching run inside a longer, trimmed and
        // lower-cased string is used.
        Pattern p = Pattern.compile("([a-i])([0-9])([a-i])([0-9])");
        Matcher m = p.matcher(v);
        if (!m.find()) {
            return null;
        }

        int fromF = m.group(1).charAt(0) - 'a';
        int fromR = Integer.parseInt(m.group(2));
        int toF = m.group(3).charAt(0) - 'a';
        int toR = Integer.parseInt(m.group(4));

        int fenRowFrom = iccsRowToFenRow(fromR);
        int fenRowTo = iccsRowToFenRow(toR);
        if (fenRowFrom < 0 || fenRowFrom > 9 || fenRowTo < 0 || fenRowTo > 9) {
            return null;
        }
        if (fromF < 0 || fromF > 8 || toF < 0 || toF > 8) {
            return null;
        }

        try {
            // A row that is not exactly 9 wide counts as empty; any lookup error also drops the
            // arrow.
            String piece = h.lastGrid.get(fenRowFrom).size() == 9 ? h.lastGrid.get(fenRowFrom).get(fromF) : null;
            if (piece == null || piece.isEmpty()) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }

        int sourceIdx = fenToCellIndex(fenRowFrom, fromF, flipped);
        int destIdx = fenToCellIndex(fenRowTo, toF, flipped);
        View srcCell = sourceIdx < grid.getChildCount() ? grid.getChildAt(sourceIdx) : null;
        View dstCell = destIdx < grid.getChildCount() ? grid.getChildAt(destIdx) : null;
        if (srcCell == null || dstCell == null) {
            return null;
        }

        float startX;
        float startY;
        float endX;
        float endY;
        // Centres are converted into the container's coordinate space, which the full-size
        // ArrowView shares. offsetDescendantRectToMyCoords throws when a cell is not a descendant;
        // in that case the difference of screen locations is used instead.
        try {
            Rect srcRect = new Rect(0, 0, srcCell.getWidth(), srcCell.getHeight());
            Rect dstRect = new Rect(0, 0, dstCell.getWidth(), dstCell.getHeight());
            vg.offsetDescendantRectToMyCoords(srcCell, srcRect);
            vg.offsetDescendantRectToMyCoords(dstCell, dstRect);
            startX = (srcRect.left + srcRect.right) * 0.5f;
            // The offsets leave out the cell's own translation (the lower half is shifted up).
            startY = (srcRect.top + srcRect.bottom) * 0.5f + srcCell.getTranslationY();
            endX = (dstRect.left + dstRect.right) * 0.5f;
            endY = (dstRect.top + dstRect.bottom) * 0.5f + dstCell.getTranslationY();
        } catch (Throwable ignored) {
            int[] rootLoc = new int[2];
            vg.getLocationOnScreen(rootLoc);

            int[] srcLoc = new int[2];
            int[] dstLoc = new int[2];
            srcCell.getLocationOnScreen(srcLoc);
            dstCell.getLocationOnScreen(dstLoc);

            startX = (srcLoc[0] - rootLoc[0]) + srcCell.getWidth() * 0.5f;
            startY = (srcLoc[1] - rootLoc[1]) + srcCell.getHeight() * 0.5f;
            endX = (dstLoc[0] - rootLoc[0]) + dstCell.getWidth() * 0.5f;
            endY = (dstLoc[1] - rootLoc[1]) + dstCell.getHeight() * 0.5f;
        }

        return new AdviceOverlaySpec(startX, startY, endX, endY,
                resolveAdviceAccentColor(lane.side),
                badgeText,
                sourceIdx,
                destIdx);
    }

    private Drawable makeCornerMarkBg(int accentColor) {
        return new CornerMarkDrawable(
                accentColor,
                dp(2f),
                dp(3.8f),
                dp(15f),
                40
        );
    }

    /**
     * Black advice uses COLOR_ADVICE_BLACK; every other side value, null included, gets the red
     * colour.
     */
    private int resolveAdviceAccentColor(String targetSide) {
        return "b".equals(targetSide) ? COLOR_ADVICE_BLACK : COLOR_ADVICE_RED;
    }

    private void renderInitialFenForDebug(BindingFacade adp) {
        try {
            CalcGameData tmp = new CalcGameData();
            tmp.setStableFen(XQ_INITIAL_FEN);
            renderFenBoard(tmp, adp);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Expects exactly ten "/"-separated rows that each expand to nine squares: a digit n adds n
     * empty strings and any other character becomes a one-letter code. Example: "1c5c1" gives "",
     * "c", five "", "c", "" = 9 entries. A wrong row count or width returns null, and so does null
     * input through the caught exception.
     */
    private List<List<String>> parseFen(String fen) {
        try {
            String[] rows = fen.split("/");
            if (rows.length != 10) return null;
            List<List<String>> grid = new ArrayList<>(10);
            for (String row : rows) {
                List<String> cols = new ArrayList<>(9);
                for (int i = 0; i < row.length(); i++) {
                    char ch = row.charAt(i);
                    if (Character.isDigit(ch)) {
                        int n = ch - '0';
                        for (int j = 0; j < n; j++) cols.add("");
                    } else {
                        cols.add(String.valueOf(ch));
                    }
                }
                if (cols.size() != 9) return null;
                grid.add(cols);
            }
            return grid;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Red and black share glyphs for R/r, N/n and C/c but differ for the other four piece letters;
     * any code outside these 14 letters is shown as given.
     */
    private String mapFenCharToCn(String ch) {
        if (ch == null || ch.isEmpty()) return "";
        switch (ch) {
            case "R":
                return "车";
            case "N":
                return "马";
            case "B":
                return "相";
            case "A":
                return "仕";
            case "K":
                return "帅";
            case "C":
                return "炮";
            case "P":
                return "兵";
            case "r":
                return "车";
            case "n":
                return "马";
            case "b":
                return "象";
            case "a":
                return "士";
            case "k":
                return "将";
            case "c":
                return "炮";
            case "p":
                return "卒";
            default:
                return ch;
        }
    }

    /**
     * White oval with a stroke BoardDims.PIECE_STROKE_DP wide: green when highlighted, otherwise
     * red for red pieces and black for black ones.
     */
    private GradientDrawable makeCirclePieceBg(boolean red, boolean highlighted) {
        int stroke = highlighted ? 0xFF4CAF50 : (red ? 0xFFD32F2F : 0xFF000000);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(0xFFFFFFFF);
        gd.setStroke(dp(BoardDims.PIECE_STROKE_DP), stroke);
        return gd;
    }

    private GradientDrawable makeSquareBg(int bg, int stroke) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(4));
        gd.setColor(bg);
        gd.setStroke(dp(1), stroke);
        return gd;
    }

    /**
     * Converts dp to whole pixels by rounding half up, with a 1 px minimum and density 1 if the
     * metrics cannot be read. Example: dp(0.5) is 1 at density 2 (1.5 truncated) and 2 at density
     * 3 (2.0).
     */
    private int dp(float v) {
        float density;
        try {
            density = service.getResources().getDisplayMetrics().density;
        } catch (Throwable t) {
            density = 1f;
        }
        return Math.max(1, (int) (v * density + 0.5f));
    }

    /**
     * Returns the layout last painted, not the latest data: during the preview loop it alternates
     * between the stable and after-move layouts, and it is null before the first paint or after
     * clearBoardPieces.
     */
    public String getDisplayedBoardFen() {
        try {
            BindingFacade adp = NewFloatingWindowService.getCachedBindingAdapter();
            if (adp == null)
                return null;
            View content = null;
            try {
                content = adp.getXqBoardContainer();
                if (!(content instanceof ViewGroup)) {
                    content = adp.getGameRunningContentContainer();
                }
                if (content == null)
                    return null;
                Object t = content.getTag();
                if (t instanceof BoardHolder) {
                    BoardHolder h = (BoardHolder) t;
                    return h.lastFen;
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // 统一展示入口：负责了解哪些数据面板需要更新
    public void display(CalcGameData data) {
        // Nothing is shown until the floating window has published its binding.
        BindingFacade adp = NewFloatingWindowService.getCachedBindingAdapter();
        if (adp == null) return;

        // 1) 先更新是否已开局/是否显示“未开局”蒙版与控制按钮
        // 注意：无论 data 是否为 null，都要根据 lastGameLocalId(上一局) 决定是否清空覆盖层
        String pid = CommonUtils.normalizeId((data == null || data.getGameLocalId() == null) ? null : String.valueOf(data.getGameLocalId()));
        // 有对局 id 或上一局 id 尚未清空时视为已开局；否则走【未开局】分支。
        boolean started = (pid != null) || (lastGameLocalId != null);
        try {
            applyStartedState(started, adp);
        } catch (Throwable ignored) {
        }

        // 硬边界：未开局 => 不展示任何老内容/覆盖层
        if (!started) {
            try {
                clearDataPanelsSafely(adp);
            } catch (Throwable ignored) {
            }
            try {
                FloatWindowActions.updateXqControlHint(service, data);
            } catch (Throwable ignored) {
            }
            return;
        }

        // A new id updates lastGameLocalId before reporting, so each change is reported once. A
        // data item without an id while an earlier id is remembered also counts as a change: it
        // sets lastGameLocalId to null and reports nothing, because reportNewGameIfNeeded ignores
        // empty ids.
        if (data != null) {
            if (!CommonUtils.equalsNullable(lastGameLocalId, pid)) {
                lastGameLocalId = pid;

                // 对局 id 变化时向服务端上报对局。
                // 失败只记录日志，不应影响本地悬浮窗继续工作。
                try {
                    reportNewGameIfNeeded(pid);
                } catch (Throwable ignored) {
                }
            }
            showData(data, adp);

            try {
                FloatWindowActions.updateXqControlHint(service, data);
            } catch (Throwable ignored) {
            }
        } else {
            if (lastGameLocalId == null) {
                clearDataPanelsSafely(adp);
            }
            try {
                FloatWindowActions.updateXqControlHint(service, null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 展示字段
     * 数据展示分片方法
     */
    public void showData(CalcGameData data, BindingFacade adp) {
        // 第一步把棋盘控制住，降低出错概率
        ensureFenBoard(adp);

        // 拿到 holder 先（后面判断动画状态会用到）
        ViewGroup gameRunningContentContainer = null;
        // The holder is looked up after ensureFenBoard, so it reflects a grid rebuilt for a new
        // size; it stays null when there is no container.
        BoardHolder holder = null;
        try {
            View content = null;
            try {
                content = adp.getXqBoardContainer();
            } catch (Throwable ignored) {
            }
            if (!(content instanceof ViewGroup)) {
                try {
                    content = adp.getGameRunningContentContainer();
                } catch (Throwable ignored) {
                }
            }
            if (content instanceof ViewGroup) {
                gameRunningContentContainer = (ViewGroup) content;
                Object t = gameRunningContentContainer.getTag();
                if (t instanceof BoardHolder) holder = (BoardHolder) t;
            }
        } catch (Throwable ignored) {
        }

        // 渲染棋盘
        boolean allowRenderDuringAnim = true;
        try {
            // 动画正在展示同一 stableFen 的走后局面时，不做普通重绘，避免打断动画。
            String renderStableKey = (data == null ? null : data.getStableFen());
            if (renderStableKey != null) {
                int sp = renderStableKey.indexOf(' ');
                if (sp > 0) renderStableKey = renderStableKey.substring(0, sp);
            }

            // 例外：翻转复位这种“必须立刻正确显示”的刷新，允许打断动画重绘一次
            boolean flipChangedHard = false;
            try {
                boolean flippedNow = SessionManager.xqBoardFlipped();
                flipChangedHard = (holder != null && holder.lastFen != null && holder.lastBoardFlipped != flippedNow);
            } catch (Throwable ignored) {
            }

            // Normal painting is held back only when all of these hold: a loop is running, it is
            // showing the after-move layout, and it belongs to the same stable layout as this
            // data. A flip change overrides this so the orientation updates at once.
            allowRenderDuringAnim = flipChangedHard
                    || (holder == null || !holder.animRunning || !holder.animShowingAfterFen || TextUtils.isEmpty(renderStableKey) || !CommonUtils.equalsNullable(renderStableKey, holder.animStableFen));
        } catch (Throwable ignored) {
        }
        if (allowRenderDuringAnim) {
            renderFenBoard(data, adp);
        }
        // 否则：动画中禁止普通渲染，让动画掌控棋盘，避免闪烁/突兀重刷

        // ===== 悬浮窗关键字段实时日志 =====
        // 说明：把“当前 stable/recognized/flow/bestmove/flip”集中打印出来。
        // - 只在关键字段变化时打印，避免刷屏。
        try {
            View content = null;
            try {
                content = adp.getXqBoardContainer();
            } catch (Throwable ignored) {
            }
            if (!(content instanceof ViewGroup)) {
                try {
                    content = adp.getGameRunningContentContainer();
                } catch (Throwable ignored) {
                }
            }
            if (content instanceof ViewGroup) {
                Object t = ((ViewGroup) content).getTag();
                if (t instanceof BoardHolder) {
                    BoardHolder h = (BoardHolder) t;

                    String stableLayout = (data == null ? null : data.getStableFen());
                    if (stableLayout != null) {
                        int sp = stableLayout.indexOf(' ');
                        if (sp > 0) stableLayout = stableLayout.substring(0, sp);
                    }
                    String recognizedLayout = (data == null ? null : data.getRecognizedFen());
                    if (recognizedLayout != null) {
                        int sp = recognizedLayout.indexOf(' ');
                        if (sp > 0) recognizedLayout = recognizedLayout.substring(0, sp);
                    }

                    String flowStep = (data == null ? null : data.getFlowStep());
                    String flowStatus = (data == null ? null : data.getFlowStatus());

                    String adviceFailureCode = (data == null) ? null : data.getAdviceFailureCode();
                    String adviceStage = (data == null) ? null : data.getAdviceStage();
                    String adviceStageReason = (data == null) ? null : data.getAdviceStageReason();
                    String adviceSourceKind = (data == null) ? null : data.getAdviceSourceKind();
                    String adviceSourceBadge = (data == null) ? null : data.getAdviceSourceBadge();
                    String adviceRoutePlan = (data == null) ? null : data.getAdviceRoutePlan();
                    String adviceFallbackReason = (data == null) ? null : data.getAdviceFallbackReason();

                    List<String> bestMoves = (data == null ? null : data.getBestMoves());
                    List<String> bestMovesZh = (data == null ? null : data.getBestMovesZh());
                    // Only the first best move is logged, trimmed, with a blank value treated as
                    // absent.
                    String bestMove = (bestMoves == null || bestMoves.isEmpty()) ? null : bestMoves.get(0);
                    String bestMoveZh = (bestMovesZh == null || bestMovesZh.isEmpty()) ? null : bestMovesZh.get(0);
                    if (bestMove != null) {
                        bestMove = bestMove.trim();
                        if (bestMove.isEmpty()) bestMove = null;
                    }
                    if (bestMoveZh != null) {
                        bestMoveZh = bestMoveZh.trim();
                        if (bestMoveZh.isEmpty()) bestMoveZh = null;
                    }

                    // Five fields decide whether to log: stable and recognized layouts, first best
                    // move, flow step and failure code. Flow status and the other advice fields
                    // appear in the line but never trigger it on their own.
                    boolean changed = (!CommonUtils.equalsNullable(h.lastLoggedStableFen, stableLayout))
                            || (!CommonUtils.equalsNullable(h.lastLoggedBestMove, bestMove))
                            || (!CommonUtils.equalsNullable(h.lastLoggedRecognizedFen, recognizedLayout))
                            || (!CommonUtils.equalsNullable(h.lastLoggedFlowStep, flowStep))
                            || (!CommonUtils.equalsNullable(h.lastLoggedAdviceFailureCode, adviceFailureCode));

                    if (changed) {
                        h.lastLoggedStableFen = stableLayout;
                        h.lastLoggedBestMove = bestMove;
                        h.lastLoggedRecognizedFen = recognizedLayout;
                        h.lastLoggedFlowStep = flowStep;
                        h.lastLoggedAdviceFailureCode = adviceFailureCode;

                        Log.i(
                                TAG,
                                "[float] update" +
                                        " stableFen=" + (stableLayout == null ? "null" : stableLayout) +
                                        " recognizedFen=" + (recognizedLayout == null ? "null" : recognizedLayout) +
                                        " flowStep=" + (flowStep == null ? "null" : flowStep) +
                                        " flowStatus=" + (flowStatus == null ? "null" : flowStatus) +
                                        " adviceFailure=" + (adviceFailureCode == null ? "null" : adviceFailureCode) +
                                        " adviceStage=" + (adviceStage == null ? "null" : adviceStage) +
                                        " adviceStageReason=" + (adviceStageReason == null ? "null" : adviceStageReason) +
                                        " adviceSourceKind=" + (adviceSourceKind == null ? "null" : adviceSourceKind) +
                                        " adviceSourceBadge=" + (adviceSourceBadge == null ? "null" : adviceSourceBadge) +
                                        " adviceRoutePlan=" + (adviceRoutePlan == null ? "null" : adviceRoutePlan) +
                                        " adviceFallbackReason=" + (adviceFallbackReason == null ? "null" : adviceFallbackReason) +
                                        " bestMove=" + (bestMove == null ? "null" : bestMove) +
                                        " bestMoveZh=" + (bestMoveZh == null ? "null" : bestMoveZh) +
                                        " flipped=" + SessionManager.xqBoardFlipped()
                        );
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 显示引擎建议
        // 没有 stableFen 时不画箭头。
        try {
            String stableKey = (data == null ? null : data.getStableFen());
            if (stableKey != null) {
                int sp = stableKey.indexOf(' ');
                if (sp > 0) stableKey = stableKey.substring(0, sp);
            }
            if (TextUtils.isEmpty(stableKey)) {
                // Retained advice is dropped as well, since there is no layout for it to refer to.
                if (holder != null) {
                    holder.advicePresentation.clear();
                }
                if (holder != null && gameRunningContentContainer != null) {
                    try {
                        stopBestMoveAnimation(holder, gameRunningContentContainer);
                    } catch (Throwable ignored) {
                    }
                }
                clearEngineSuggestion(adp);
                return;
            }

            // 若棋盘 fen 与当前 stable 主位置不一致，也不要画建议（避免错位），
            // 但动画期间允许 lastFen 暂时等于 afterFen
            if (holder != null) {
                // A board that has not been painted yet cannot host arrows.
                if (holder.lastFen == null) {
                    clearEngineSuggestion(adp);
                    return;
                }
                if (!stableKey.equals(holder.lastFen)) {
                    // The one mismatch that is tolerated: the loop for this same stable layout is
                    // currently showing its after-move layout.
                    if (!holder.animRunning || !holder.animShowingAfterFen || !CommonUtils.equalsNullable(stableKey, holder.animStableFen)) {
                        clearEngineSuggestion(adp);
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 自动节奏：箭头 -> 移动后 -> 箭头
        try {
            // Reached when the checks above passed or no holder exists.
            updateBestMoveAnimation(data, adp, holder, gameRunningContentContainer);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Hides the not-started panel when started or in Mode.MODE2, refreshes the hint, and wipes the
     * board when not started. The reset button and record indicator change only when the state
     * changes; the first call always counts as a change because lastStarted starts as null.
     */
    public void applyStartedState(boolean started, BindingFacade adp) {
        if (adp == null) return;
        try {
            View panelNotStarted = adp.getGameNotStartedPanel();
            if (panelNotStarted != null) {
                panelNotStarted.setVisibility((Mode.current() == Mode.MODE2 || started) ? View.GONE : View.VISIBLE);
            }
            FloatWindowActions.updateHintForStartedState(service, started);
            if (!started) {
                clearBoardPieces(adp);
            }
        } catch (Throwable ignored) {
        }

        if (lastStarted == null || lastStarted != started) {
            updateManualResetBtnVisibility(adp, started);
            lastStarted = started;
            // 同步悬浮窗已开局/未开局给记录状态指示器
            try {
                RecordStatusIndicator ind = service.getRecordStatusIndicator();
                if (ind != null) {
                    ind.onAnalysisStateChanged(started);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 重置：退回未开局状态并清理展示面板，同时清掉 lastGameLocalId。
     */
    public void reset() {
        // applyStartedState(false) already clears the pieces and overlays; clearDataPanelsSafely
        // then hides the reset button and clears the hint.
        try {
            BindingFacade adp = NewFloatingWindowService.getCachedBindingAdapter();
            if (adp == null) return;

            // 退到未开局态
            applyStartedState(false, adp);

            // 清展示面板
            clearDataPanelsSafely(adp);

        } catch (Throwable ignored) {
        }

        // reset 时清掉 lastGameLocalId
        lastGameLocalId = null;
    }

    /**
     * Empties the board and arrows and clears the hint but leaves lastGameLocalId and lastStarted
     * untouched, so the next display() call still treats the game as started and repaints from its
     * data.
     */
    public void clearOverlayBoardKeepSession() {
        try {
            BindingFacade adp = NewFloatingWindowService.getCachedBindingAdapter();
            if (adp == null) return;

            clearBoardPieces(adp);
            try {
                clearEngineSuggestion(adp);
            } catch (Throwable ignored) {
            }
            FloatWindowActions.updateXqControlHint(service, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The reset button is visible only while a game counts as started.
     */
    private void updateManualResetBtnVisibility(BindingFacade adp, boolean isStarted) {
        try {
            View btn = adp.getManualResetBtn();
            if (btn != null) btn.setVisibility(isStarted ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 将 FEN 的 (row,col) 映射到 GridLayout 的 cell index。
     * fenRow:0..9, fenCol:0..8
     */
    private int fenToCellIndex(int fenRow, int fenCol, boolean flipped) {
        // Flipping rotates the board by 180 degrees. Example: FEN (0,0) is cell 0 unflipped and
        // (9-0)*9 + (8-0) = 89 flipped; (9,4) is 85 unflipped and 4 flipped. Out-of-range input
        // returns -1, which callers treat as no cell.
        if (fenRow < 0 || fenRow > 9 || fenCol < 0 || fenCol > 8) return -1;
        if (!flipped) {
            return fenRow * 9 + fenCol;
        } else {
            int flippedRow = 9 - fenRow;
            int flippedCol = 8 - fenCol;
            return flippedRow * 9 + flippedCol;
        }
    }

    /**
     * ICCS 行号（0 在红方底线）转换为 FEN 行号（0 在黑方底线）。
     */
    private int iccsRowToFenRow(int iccsRow) {
        // Example: ICCS rank 0 becomes FEN row 9 and rank 9 becomes row 0.
        return 9 - iccsRow;
    }

    /**
     * 清空棋盘棋子与所有覆盖层（不会移除 grid 本身）。
     */
    private void clearBoardPieces(BindingFacade adp) {
        // Unlike clearEngineSuggestion, this removes the overlay immediately rather than posting
        // the removal.
        if (adp == null) return;
        try {
            View content = null;
            try {
                content = adp.getXqBoardContainer();
            } catch (Throwable ignored) {
            }
            if (!(content instanceof ViewGroup)) {
                try {
                    content = adp.getGameRunningContentContainer();
                } catch (Throwable ignored) {
                }
            }
            if (!(content instanceof ViewGroup)) return;

            ViewGroup vg = (ViewGroup) content;
            Object t = vg.getTag();
            if (!(t instanceof BoardHolder)) return;

            BoardHolder h = (BoardHolder) t;
            // 停掉动画（否则 post 的 callback 可能把棋子/箭头又画回来）
            try {
                stopBestMoveAnimation(h, vg);
            } catch (Throwable ignored) {
            }

            // Retained advice is cleared too, so a new game starts with no arrows carried over.
            h.advicePresentation.clear();
            GridLayout grid = h.grid;
            if (grid == null) return;

            // 清覆盖层（箭头/红圈）
            try {
                if (h.overlay instanceof View) {
                    vg.removeView(h.overlay);
                    h.overlay = null;
                }
            } catch (Throwable ignored) {
            }

            // 清关注点高亮
            try {
                clearSuggestionHighlights(h, grid);
            } catch (Throwable ignored) {
            }

            // 清棋子（只清 UI，不移除 grid）
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cellView = grid.getChildAt(i);
                if (!(cellView instanceof FrameLayout)) continue;
                Object ct = cellView.getTag();
                if (!(ct instanceof CellHolder)) continue;
                CellHolder ch = (CellHolder) ct;

                try {
                    if (ch.pieceIv != null) {
                        ch.pieceIv.setImageDrawable(null);
                        ch.pieceIv.setVisibility(View.GONE);
                    }
                } catch (Throwable ignored) {
                }
                try {
                    if (ch.pieceTv != null) {
                        ch.pieceTv.setText("");
                        ch.pieceTv.setBackground(null);
                        ch.pieceTv.setVisibility(View.GONE);
                    }
                } catch (Throwable ignored) {
                }
                // 直接把 cell 背景也清掉（不等待下一轮 render）
                try {
                    cellView.setBackground(null);
                } catch (Throwable ignored) {
                }
            }

            // 清渲染/动画缓存
            h.lastFen = null;
            h.lastGrid = null;
            h.lastTheme = null;
            h.lastBoardFlipped = false;
            h.lastLoggedStableFen = null;
            h.lastLoggedBestMove = null;
            h.lastLoggedRecognizedFen = null;
            h.lastLoggedFlowStep = null;
            h.lastLoggedAdviceFailureCode = null;

            h.animSeq = 0;
            h.animRunning = false;
            h.animShowingAfterFen = false;
            h.animJustStarted = false;
            h.suppressDiffHighlight = false;
            h.animStableFen = null;
            h.animAfterFen = null;
            h.animBestMove = null;
            h.animAdviceSignature = null;
            h.animLanes.clear();
            h.animLaneIndex = 0;
            h.lastHighlightedIndices.clear();

        } catch (Throwable ignored) {
        }
    }

    /**
     * 清理数据面板：隐藏手动重置按钮并清空控制提示。
     * 注意：不改动棋盘。
     */
    private void clearDataPanelsSafely(BindingFacade adp) {
        try {
            updateManualResetBtnVisibility(adp, false);
        } catch (Throwable ignored) {
        }

        try {
            FloatWindowActions.updateXqControlHint(service, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tag on each cell FrameLayout that gives renderFenBoard and clearBoardPieces direct access to
     * the cell's image and text piece views.
     */
    private static final class CellHolder {
        final ImageView pieceIv;
        final TextView pieceTv;

        CellHolder(ImageView pieceIv, TextView pieceTv) {
            this.pieceIv = pieceIv;
            this.pieceTv = pieceTv;
        }
    }

    /**
     * One arrow: start and end are cell centres in the container's pixel coordinates, plus the
     * accent colour, the badge text, and the grid child indices of the source and destination
     * cells.
     */
    private static final class AdviceOverlaySpec {
        final float startX;
        final float startY;
        final float endX;
        final float endY;
        final int accentColor;
        final String badgeText;
        final int sourceIndex;
        final int destIndex;

        AdviceOverlaySpec(float startX, float startY, float endX, float endY, int accentColor,
                          String badgeText, int sourceIndex, int destIndex) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.accentColor = accentColor;
            this.badgeText = badgeText;
            this.sourceIndex = sourceIndex;
            this.destIndex = destIndex;
        }
    }

    /**
     * Board image size and the rectangle spanned by the outer grid lines, all in source-image
     * pixels; ensureFenBoard scales them to the rendered rect.
     */
    private static final class BoardThemeMetrics {
        final float sourceWidth;
        final float sourceHeight;
        final float gridLeft;
        final float gridTop;
        final float gridWidth;
        final float gridHeight;

        BoardThemeMetrics(float sourceWidth,
                          float sourceHeight,
                          float gridLeft,
                          float gridTop,
                          float gridWidth,
                          float gridHeight) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.gridLeft = gridLeft;
            this.gridTop = gridTop;
            this.gridWidth = gridWidth;
            this.gridHeight = gridHeight;
        }
    }

    /**
     * Draws four L-shaped corner brackets inside its bounds, with optional translucent squares
     * under each corner.
     */
    private static final class CornerMarkDrawable extends Drawable {
        private final Paint paint;
        private final Paint fillPaint;
        private final int strokePx;
        private final int lenPx;
        private final int cornerFillPx;
        private final int baseFillAlpha;

        CornerMarkDrawable(int color, int strokePx, int lenPx, int cornerFillPx, int baseFillAlpha) {
            this.strokePx = Math.max(1, strokePx);
            this.lenPx = Math.max(1, lenPx);
            this.cornerFillPx = Math.max(0, cornerFillPx);
            // Inputs are clamped: stroke and arm length to at least 1, fill size to at least 0,
            // fill alpha into 0..255.
            this.baseFillAlpha = Math.max(0, Math.min(255, baseFillAlpha));

            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.strokePx);
            this.paint.setColor(color);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            this.paint.setStrokeJoin(Paint.Join.ROUND);

            this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(color);
            this.fillPaint.setAlpha(this.baseFillAlpha);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (b == null) {
                return;
            }
            int w = b.width();
            int h = b.height();

            // 先画四角的半透明指示块（在线条“下面”）
            if (baseFillAlpha > 0 && cornerFillPx > 0) {
                // 避免在极小视图下铺满整格
                float size = Math.min(cornerFillPx, Math.min(w, h) * 0.48f);
                // Example: with cornerFillPx 15 on a 20 px square, size is min(15, 20 * 0.48 =
                // 9.6) = 9.6, so the four squares never meet.
                if (size > 1f) {
                    canvas.drawRect(b.left, b.top, b.left + size, b.top + size, fillPaint);
                    canvas.drawRect(b.right - size, b.top, b.right, b.top + size, fillPaint);
                    canvas.drawRect(b.left, b.bottom - size, b.left + size, b.bottom, fillPaint);
                    canvas.drawRect(b.right - size, b.bottom - size, b.right, b.bottom, fillPaint);
                }
            }

            // Lines are inset by half the stroke so the stroke stays inside the bounds; each arm
            // is at most half the inner width or height, so opposite arms never cross.
            float inset = strokePx * 0.5f;
            float left = b.left + inset;
            float top = b.top + inset;
            float right = b.right - inset;
            float bottom = b.bottom - inset;

            float cornerLen = Math.min(lenPx, Math.min(right - left, bottom - top) * 0.5f);

            // top-left
            canvas.drawLine(left, top, left + cornerLen, top, paint);
            canvas.drawLine(left, top, left, top + cornerLen, paint);

            // top-right
            canvas.drawLine(right - cornerLen, top, right, top, paint);
            canvas.drawLine(right, top, right, top + cornerLen, paint);

            // bottom-left
            canvas.drawLine(left, bottom, left + cornerLen, bottom, paint);
            canvas.drawLine(left, bottom - cornerLen, left, bottom, paint);

            // bottom-right
            canvas.drawLine(right - cornerLen, bottom, right, bottom, paint);
            canvas.drawLine(right, bottom - cornerLen, right, bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            if (baseFillAlpha > 0) {
                // The fill keeps its ratio to the base alpha: base 40 with setAlpha(128) gives
                // (int)(128 * 40 / 255) = 20.
                int next = (int) (alpha * (baseFillAlpha / 255f));
                fillPaint.setAlpha(next);
            }
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            fillPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the fill squares are partly transparent and the rest
            // of the bounds is left undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Full-container overlay that draws every spec as a tapered line, an arrowhead, a pulsing
     * target marker and a numbered badge at the midpoint. It is replaced by a new instance for
     * each new set of arrows rather than updated, and is declared non-clickable and non-focusable.
     */
    private static final class ArrowView extends View {
        /**
         * Length of one full grow-and-shrink cycle of the target marker.
         */
        private static final long TARGET_PULSE_PERIOD_MS = 1200L;
        private final List<AdviceOverlaySpec> specs;
        private final String animatedSide;
        private final Paint linePaint;
        private final Paint headPaint;
        private final Paint dotPaint;
        private final Paint targetRingPaint;
        private final Paint targetFillPaint;
        private final Paint badgeFillPaint;
        private final Paint badgeStrokePaint;
        private final Paint badgeTextPaint;

        public ArrowView(Context ctx, List<AdviceOverlaySpec> specs, String animatedSide) {
            super(ctx);
            this.specs = specs == null ? new ArrayList<>() : specs;
            this.animatedSide = animatedSide;

            this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Starting width only; drawTaperedLine sets the width for each segment.
            this.linePaint.setStrokeWidth(dpStatic(ctx, 2.2f));
            this.linePaint.setStyle(Paint.Style.STROKE);
            this.linePaint.setStrokeCap(Paint.Cap.ROUND);
            this.linePaint.setStrokeJoin(Paint.Join.ROUND);

            this.headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.headPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.dotPaint.setStyle(Paint.Style.FILL);

            this.targetFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.targetFillPaint.setStyle(Paint.Style.FILL);

            this.targetRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.targetRingPaint.setStyle(Paint.Style.STROKE);
            this.targetRingPaint.setStrokeWidth(dpStatic(ctx, 1.2f));

            this.badgeFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.badgeFillPaint.setStyle(Paint.Style.FILL);
            // Semi-transparent white badge background.
            this.badgeFillPaint.setColor(0x99FFFFFF);

            this.badgeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.badgeStrokePaint.setStyle(Paint.Style.STROKE);
            this.badgeStrokePaint.setStrokeWidth(dpStatic(ctx, 1.2f));

            this.badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.badgeTextPaint.setColor(0xFF111111);
            this.badgeTextPaint.setTextAlign(Paint.Align.CENTER);
            // The 5.2 dp text fits inside a badge of radius 4.2 dp.
            this.badgeTextPaint.setTextSize(dpStatic(ctx, 5.2f));
            this.badgeTextPaint.setFakeBoldText(true);

            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each drawn spec asks for another frame, so while at least one arrow has length the
            // view redraws every frame to keep the marker pulsing; it stops only when no spec
            // draws.
            boolean needsAnimationTick = false;
            for (AdviceOverlaySpec spec : specs) {
                if (spec == null) continue;
                needsAnimationTick |= drawSingleOverlay(canvas, spec);
            }
            if (needsAnimationTick) {
                postInvalidateOnAnimation();
            }
        }

        private boolean drawSingleOverlay(Canvas canvas, AdviceOverlaySpec spec) {
            float sx = spec.startX;
            float sy = spec.startY;
            float ex = spec.endX;
            float ey = spec.endY;

            float dx = ex - sx;
            float dy = ey - sy;
            float dist = (float) Math.hypot(dx, dy);
            // When start and end are within 0.1 px, nothing is drawn and no frame is requested for
            // this spec.
            if (dist <= 0.1f) {
                return false;
            }

            linePaint.setColor(spec.accentColor);
            headPaint.setColor(spec.accentColor);
            dotPaint.setColor(spec.accentColor);
            targetFillPaint.setColor(spec.accentColor);
            targetRingPaint.setColor(spec.accentColor);
            badgeStrokePaint.setColor(spec.accentColor);

            // Unit direction (nx, ny); its perpendicular (-ny, nx) scaled by half gives the
            // arrowhead's base corners.
            float nx = dx / dist;
            float ny = dy / dist;
            // The shaft stops 8 dp before the end while the head reaches 9.2 dp back, so the
            // shaft's wide end is covered by the head instead of poking through the tip.
            float tipBack = dpStatic(getContext(), 8f);
            float tx = ex - nx * tipBack;
            float ty = ey - ny * tipBack;

            drawTaperedLine(canvas, sx, sy, tx, ty, spec.accentColor);

            float headLen = dpStatic(getContext(), 9.2f);
            float half = dpStatic(getContext(), 4.5f);
            float bx = ex - nx * headLen;
            float by = ey - ny * headLen;
            float px = -ny * half;
            float py = nx * half;

            Path head = new Path();
            head.moveTo(ex, ey);
            head.lineTo(bx + px, by + py);
            head.lineTo(bx - px, by - py);
            head.close();
            canvas.drawPath(head, headPaint);

            // The marker is drawn after the head, so it sits on top of the tip at the destination
            // centre.
            drawTargetMarker(canvas, ex, ey, spec.accentColor);

            float badgeX = sx + dx * 0.5f;
            float badgeY = sy + dy * 0.5f;
            float badgeRadius = dpStatic(getContext(), 4.2f);
            canvas.drawCircle(badgeX, badgeY, badgeRadius, badgeFillPaint);
            canvas.drawCircle(badgeX, badgeY, badgeRadius, badgeStrokePaint);
            Paint.FontMetrics fm = badgeTextPaint.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on badgeY.
            float textY = badgeY - (fm.ascent + fm.descent) * 0.5f;
            canvas.drawText(spec.badgeText == null ? "" : spec.badgeText, badgeX, textY, badgeTextPaint);
            return true;
        }

        private void drawTargetMarker(Canvas canvas, float cx, float cy, int color) {
            // phase runs from 0 to 1 every 1200 ms and pulse is a triangle wave over it: 0 at
            // phase 0, 1 at phase 0.5 (600 ms), back to 0 at the end. Example: at 300 ms phase is
            // 0.25 and pulse 0.5, so the filled circle has a radius of 3.5 dp.
            long now = SystemClock.uptimeMillis();
            float phase = (now % TARGET_PULSE_PERIOD_MS) / (float) TARGET_PULSE_PERIOD_MS;
            float pulse = phase < 0.5f ? (phase / 0.5f) : (1f - ((phase - 0.5f) / 0.5f));

            float dotRadius = dpStatic(getContext(), 3.0f);
            float ringRadius = dotRadius + dpStatic(getContext(), 1.0f) * pulse;
            float asymmetricExtra = dpStatic(getContext(), 1.6f) * pulse;
            // The outer ring's radius spans 5.8 to 7.4 dp with the pulse, while its alpha falls
            // from 160 to just above 88 over the period and then jumps back.
            float ringRadiusAsymmetric = dotRadius + dpStatic(getContext(), 2.8f) + asymmetricExtra;

            targetFillPaint.setAlpha(232);
            targetRingPaint.setAlpha((int) (160 - 72 * phase));
            // The accent colour set for dotPaint in drawSingleOverlay is replaced with white here,
            // so the centre dot is always white.
            dotPaint.setColor(Color.WHITE);
            dotPaint.setAlpha(255);

            canvas.drawCircle(cx, cy, ringRadiusAsymmetric, targetRingPaint);
            canvas.drawCircle(cx, cy, ringRadius, targetFillPaint);
            canvas.drawCircle(cx, cy, dpStatic(getContext(), 1.0f), dotPaint);
        }

        private void drawTaperedLine(Canvas canvas, float sx, float sy, float tx, float ty, int color) {
            float dx = tx - sx;
            float dy = ty - sy;
            // Seven segments, each stroked wider than the last according to its end fraction: the
            // first is 1 + 2/7, about 1.29 dp, the last 3 dp, so the shaft thickens toward the
            // arrowhead.
            int segments = 7;

            for (int index = 0; index < segments; index++) {
                float t0 = index / (float) segments;
                float t1 = (index + 1) / (float) segments;
                float width = dpStatic(getContext(), 1.0f + 2.0f * t1);
                linePaint.setColor(color);
                linePaint.setStrokeWidth(width);
                canvas.drawLine(
                        sx + dx * t0,
                        sy + dy * t0,
                        sx + dx * t1,
                        sy + dy * t1,
                        linePaint
                );
            }
        }

        private static float dpStatic(Context ctx, float v) {
            // Unrounded dp-to-pixel conversion, unlike dp(), so stroke widths and radii scale
            // smoothly.
            return v * ctx.getResources().getDisplayMetrics().density;
        }
    }

    /**
     * 默认棋盘主题的网格尺寸：主题 metrics 不可用时使用。
     */
    private static final float FALLBACK_DEFAULT_GRID_HEIGHT = 627f;
    /**
     * Left and top of the grid rectangle in default-image pixels; with width 567 and height 627
     * they span the eight column and nine row intervals that ensureFenBoard divides by.
     */
    private static final float FALLBACK_DEFAULT_GRID_LEFT = 37f;
    private static final float FALLBACK_DEFAULT_GRID_TOP = 40.5f;
    private static final float FALLBACK_DEFAULT_GRID_WIDTH = 567f;
    private static final boolean DEBUG_SHOW_SAMPLE_MOVE = false;

    // [DEBUG] 直接渲染中国象棋初始 FEN
    private static final boolean DEBUG_FORCE_INITIAL_FEN = false;
    /**
     * Accent for black-side arrows; COLOR_ADVICE_RED covers every other side.
     */
    private static final int COLOR_ADVICE_BLACK = 0xFF1976D2;
    // [DEBUG] 样例走法
    private static final String DEBUG_SAMPLE_MOVE = "a0a1";
    private static final int COLOR_ADVICE_RED = 0xFFD84343;

    /**
     * Board part of the standard starting position, ten rows from the black back rank down to the
     * red one.
     */
    private static final String XQ_INITIAL_FEN =
            "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";

    /**
     * Last normalized game id seen by display(). While it is non-null the window stays in the
     * started state even for updates without an id; reset() or an update with data but no id sets
     * it back to null.
     */
    private String lastGameLocalId = null;
    /**
     * Started state from the previous applyStartedState call; null until the first call.
     */
    private Boolean lastStarted;

    private static final String THEME_DEFAULT = "default";
    private static final String THEME_YUSHI = "yushi";

    // ===== Board holder =====
    // 棋盘容器的局部状态，挂在容器的 tag 上。
    private static final class BoardHolder {
        /**
         * The 90-cell grid and the background view found or created by ensureFenBoard; bg is null
         * when the container is not a FrameLayout and had no xq_board_bg child.
         */
        final GridLayout grid;
        final ImageView bg;

        /**
         * Current ArrowView, or null; each holder keeps at most one overlay.
         */
        View overlay;

        /**
         * Board part of the FEN last painted and its parsed rows; buildAdviceOverlaySpec checks
         * lastGrid for the moving piece.
         */
        String lastFen;
        List<List<String>> lastGrid;
        /**
         * Cell indices whose backgrounds clearSuggestionHighlights resets before emptying the
         * list.
         */
        List<Integer> lastHighlightedIndices = new ArrayList<>();

        // 主题（yushi / default）
        String lastTheme;

        // 翻转状态变化时需要重绘
        boolean lastBoardFlipped = false;

        // 一行关键日志：避免悬浮窗每秒刷屏（只在关键字段变化时打印）
        String lastLoggedStableFen;
        String lastLoggedBestMove;
        String lastLoggedRecognizedFen;
        String lastLoggedFlowStep;
        String lastLoggedAdviceFailureCode;

        // 建议箭头动画（只做悬浮窗内的视觉引导）
        int animSeq = 0;
        /**
         * True while the preview loop runs and while it shows the after-move layout; showData
         * reads both so it does not paint over the preview.
         */
        boolean animRunning = false;
        boolean animShowingAfterFen = false;
        /**
         * Decides which lanes are shown and whether retained advice may animate; cleared when the
         * stable layout disappears or the board is cleared.
         */
        final AdvicePresentation<AdviceLaneResolver.AdviceLane> advicePresentation = new AdvicePresentation<>();

        // 动画刚开始时：箭头后的停顿更短（500ms，之后 1000ms）
        boolean animJustStarted = false;


        // 预览局面时：抑制差异高亮（避免误导“变化点”）
        boolean suppressDiffHighlight = false;
        /**
         * Stable layout the loop started on, plus the current lane's after-move layout and move.
         */
        String animStableFen;
        String animAfterFen;
        String animBestMove;
        /**
         * Combined layout and lane signature that identifies the running loop, so an identical
         * update does not restart it.
         */
        String animAdviceSignature;
        /**
         * The two posted loop steps, kept so stopBestMoveAnimation can remove them from the
         * container's queue.
         */
        Runnable animShowArrow;
        Runnable animShowAfter;
        /**
         * Lanes cycled by the loop and the index of the current one.
         */
        List<AdviceLaneResolver.AdviceLane> animLanes = new ArrayList<>();
        int animLaneIndex = 0;

        // 创建时的棋盘渲染尺寸（像素），用于判断容器尺寸是否变化（见 ensureFenBoard）
        int boardWidthPx;
        int boardHeightPx;

        BoardHolder(GridLayout grid, ImageView bg, int boardWidthPx, int boardHeightPx) {
            this.grid = grid;
            this.bg = bg;
            this.overlay = null;
            this.boardWidthPx = boardWidthPx;
            this.boardHeightPx = boardHeightPx;
        }
    }

}

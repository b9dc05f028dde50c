/*
 * Gives typed access to the views of the floating layout, which holds board, control, evaluation,
 * log and record widgets. Callers either inflate the layout through one of the two inflate
 * overloads, or hand an already inflated root to bind. Each path ends in bind, which looks up
 * every required child by its resource id in a fixed order and stops with an exception at the
 * first one that is absent. Only after every lookup succeeds does the private constructor copy the
 * views into public final fields. The root view is cast rather than looked up, so it is stored
 * twice: as the value of getRoot and as floatRootContainer.
 */
package com.example.qnjisuanqi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.qnjisuanqi.R;
import com.example.qnjisuanqi.views.EvalTrendView;

/**
 * ViewBinding for {@code floating_layout.xml}.
 */
public final class FloatingLayoutBinding implements ViewBinding {

    /**
     * Holds the same object as floatRootContainer, because bind passes the cast root for both;
     * getRoot returns this field.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Every public view field is final and assigned once in the constructor, and bind throws
     * before construction if any lookup returns null. So once a binding exists, none of these
     * fields is null.
     */
    @NonNull
    public final LinearLayout ctrlButtonsColumn;
    @NonNull
    public final LinearLayout ctrlEvalStatusRow;
    @NonNull
    public final TextView ctrlEvalText;
    @NonNull
    public final TextView ctrlExit;
    @NonNull
    public final TextView ctrlHintText;
    @NonNull
    public final LinearLayout ctrlInfoColumn;
    @NonNull
    public final TextView ctrlNewVariation;
    @NonNull
    public final TextView ctrlResetBoard;
    /**
     * Typed as plain View, so only the base View API is reachable here without a cast; the three
     * record indicator fields below are typed the same way.
     */
    @NonNull
    public final View ctrlResizeHandle;
    @NonNull
    public final TextView ctrlSaveGame;
    @NonNull
    public final TextView ctrlStatusText;
    @NonNull
    public final TextView ctrlTipText;
    @NonNull
    public final ImageView ctrlVoiceToggle;
    /**
     * The only field typed to a class of this app. The generic lookup in bind assigns whatever
     * view carries this id to this type, so a view of another class at that id fails at the
     * assignment with a ClassCastException rather than with the missing-id exception.
     */
    @NonNull
    public final EvalTrendView evalTrendView;
    @NonNull
    public final LinearLayout floatControlRoot;
    @NonNull
    public final LinearLayout floatLeftColumn;
    /**
     * Not found by id: bind stores the root itself here after casting it.
     */
    @NonNull
    public final LinearLayout floatRootContainer;
    @NonNull
    public final LinearLayout floatTestLogContainer;
    @NonNull
    public final TextView floatTestLogSwitch;
    @NonNull
    public final TextView floatTestLogText;
    @NonNull
    public final LinearLayout gameRunningContentContainer;
    @NonNull
    public final LinearLayout record;
    @NonNull
    public final View recordAnalyzeIndicator;
    @NonNull
    public final View recordAuthIndicator;
    @NonNull
    public final View recordFrameIndicator;
    @NonNull
    public final TextView recordStatusText;

    @NonNull
    public final ImageView xqBoardBg;
    @NonNull
    public final FrameLayout xqBoardContainer;

    /**
     * Only bind calls this, so every instance has passed all of the null checks. The parameter
     * order must line up with the argument order in bind, since most parameters share a type and a
     * swap would still compile.
     */
    private FloatingLayoutBinding(@NonNull LinearLayout rootView,
                                 @NonNull LinearLayout ctrlButtonsColumn,
                                 @NonNull LinearLayout ctrlEvalStatusRow,
                                 @NonNull TextView ctrlEvalText,
                                 @NonNull TextView ctrlExit,
                                 @NonNull TextView ctrlHintText,
                                 @NonNull LinearLayout ctrlInfoColumn,
                                 @NonNull TextView ctrlNewVariation,
                                 @NonNull TextView ctrlResetBoard,
                                 @NonNull View ctrlResizeHandle,
                                 @NonNull TextView ctrlSaveGame,
                                 @NonNull TextView ctrlStatusText,
                                 @NonNull TextView ctrlTipText,
                                 @NonNull ImageView ctrlVoiceToggle,
                                 @NonNull EvalTrendView evalTrendView,
                                 @NonNull LinearLayout floatControlRoot,
                                 @NonNull LinearLayout floatLeftColumn,
                                 @NonNull LinearLayout floatRootContainer,
                                 @NonNull LinearLayout floatTestLogContainer,
                                 @NonNull TextView floatTestLogSwitch,
                                 @NonNull TextView floatTestLogText,
                                 @NonNull LinearLayout gameRunningContentContainer,
                                 @NonNull LinearLayout record,
                                 @NonNull View recordAnalyzeIndicator,
                                 @NonNull View recordAuthIndicator,
                                 @NonNull View recordFrameIndicator,
                                 @NonNull TextView recordStatusText,
                                 @NonNull ImageView xqBoardBg,
                                 @NonNull FrameLayout xqBoardContainer) {
        // rootView and floatRootContainer receive the same instance, so changes made through
        // either field affect one view.
        this.rootView = rootView;
        this.ctrlButtonsColumn = ctrlButtonsColumn;
        this.ctrlEvalStatusRow = ctrlEvalStatusRow;
        this.ctrlEvalText = ctrlEvalText;
        this.ctrlExit = ctrlExit;
        this.ctrlHintText = ctrlHintText;
        this.ctrlInfoColumn = ctrlInfoColumn;
        this.ctrlNewVariation = ctrlNewVariation;
        this.ctrlResetBoard = ctrlResetBoard;
        this.ctrlResizeHandle = ctrlResizeHandle;
        this.ctrlSaveGame = ctrlSaveGame;
        this.ctrlStatusText = ctrlStatusText;
        this.ctrlTipText = ctrlTipText;
        this.ctrlVoiceToggle = ctrlVoiceToggle;
        this.evalTrendView = evalTrendView;
        this.floatControlRoot = floatControlRoot;
        this.floatLeftColumn = floatLeftColumn;
        this.floatRootContainer = floatRootContainer;
        this.floatTestLogContainer = floatTestLogContainer;
        this.floatTestLogSwitch = floatTestLogSwitch;
        this.floatTestLogText = floatTestLogText;
        this.gameRunningContentContainer = gameRunningContentContainer;
        this.record = record;
        this.recordAnalyzeIndicator = recordAnalyzeIndicator;
        this.recordAuthIndicator = recordAuthIndicator;
        this.recordFrameIndicator = recordFrameIndicator;
        this.recordStatusText = recordStatusText;
        this.xqBoardBg = xqBoardBg;
        this.xqBoardContainer = xqBoardContainer;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FloatingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root is inflated detached and its layout attributes are not
        // turned into LayoutParams; the caller must give it params when adding it to a window or
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FloatingLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false and attaches by hand below. With attach false,
        // LayoutInflater returns the layout's own root rather than the parent, and bind needs that
        // root. The parent, when given, still supplies LayoutParams for the root.
        View root = inflater.inflate(R.layout.floating_layout, parent, false);
        // If attachToParent is true while parent is null, addView is called on null and throws a
        // NullPointerException after inflation has already happened.
        if (attachToParent) {
            parent.addView(root);
        }
        // The child lookups only search inside root, so binding after addView gives the same
        // result as binding before it.
        return bind(root);
    }

    @NonNull
    public static FloatingLayoutBinding bind(@NonNull View rootView) {
        // Each block repeats one pattern. For example, if the layout had no view with this id,
        // findChildViewById would return null, the branch would throw, and none of the later ids
        // would be checked.
        final int id_ctrl_buttons_column_id = R.id.ctrl_buttons_column;
        // findChildViewById searches the root's children and their descendants, not the root
        // itself, and its generic return type is assigned to the declared local type at this
        // point.
        LinearLayout ctrlButtonsColumnView = ViewBindings.findChildViewById(rootView, id_ctrl_buttons_column_id);
        if (ctrlButtonsColumnView == null) {
            throw missingId(rootView, id_ctrl_buttons_column_id);
        }

        final int id_ctrl_eval_status_row_id = R.id.ctrl_eval_status_row;
        LinearLayout ctrlEvalStatusRowView = ViewBindings.findChildViewById(rootView, id_ctrl_eval_status_row_id);
        if (ctrlEvalStatusRowView == null) {
            throw missingId(rootView, id_ctrl_eval_status_row_id);
        }

        final int id_ctrl_eval_text_id = R.id.ctrl_eval_text;
        TextView ctrlEvalTextView = ViewBindings.findChildViewById(rootView, id_ctrl_eval_text_id);
        if (ctrlEvalTextView == null) {
            throw missingId(rootView, id_ctrl_eval_text_id);
        }

        final int id_ctrl_exit_id = R.id.ctrl_exit;
        TextView ctrlExitView = ViewBindings.findChildViewById(rootView, id_ctrl_exit_id);
        if (ctrlExitView == null) {
            throw missingId(rootView, id_ctrl_exit_id);
        }

        final int id_ctrl_hint_text_id = R.id.ctrl_hint_text;
        TextView ctrlHintTextView = ViewBindings.findChildViewById(rootView, id_ctrl_hint_text_id);
        if (ctrlHintTextView == null) {
            throw missingId(rootView, id_ctrl_hint_text_id);
        }

        final int id_ctrl_info_column_id = R.id.ctrl_info_column;
        LinearLayout ctrlInfoColumnView = ViewBindings.findChildViewById(rootView, id_ctrl_info_column_id);
        if (ctrlInfoColumnView == null) {
            throw missingId(rootView, id_ctrl_info_column_id);
        }

        final int id_ctrl_new_variation_id = R.id.ctrl_new_variation;
        TextView ctrlNewVariationView = ViewBindings.findChildViewById(rootView, id_ctrl_new_variation_id);
        if (ctrlNewVariationView == null) {
            throw missingId(rootView, id_ctrl_new_variation_id);
        }

        final int id_ctrl_reset_board_id = R.id.ctrl_reset_board;
        TextView ctrlResetBoardView = ViewBindings.findChildViewById(rootView, id_ctrl_reset_board_id);
        if (ctrlResetBoardView == null) {
            throw missingId(rootView, id_ctrl_reset_board_id);
        }

        final int id_ctrl_resize_handle_id = R.id.ctrl_resize_handle;
        View ctrlResizeHandleView = ViewBindings.findChildViewById(rootView, id_ctrl_resize_handle_id);
        if (ctrlResizeHandleView == null) {
            throw missingId(rootView, id_ctrl_resize_handle_id);
        }

        final int id_ctrl_save_game_id = R.id.ctrl_save_game;
        TextView ctrlSaveGameView = ViewBindings.findChildViewById(rootView, id_ctrl_save_game_id);
        if (ctrlSaveGameView == null) {
            throw missingId(rootView, id_ctrl_save_game_id);
        }

        final int id_ctrl_status_text_id = R.id.ctrl_status_text;
        TextView ctrlStatusTextView = ViewBindings.findChildViewById(rootView, id_ctrl_status_text_id);
        if (ctrlStatusTextView == null) {
            throw missingId(rootView, id_ctrl_status_text_id);
        }

        final int id_ctrl_tip_text_id = R.id.ctrl_tip_text;
        TextView ctrlTipTextView = ViewBindings.findChildViewById(rootView, id_ctrl_tip_text_id);
        if (ctrlTipTextView == null) {
            throw missingId(rootView, id_ctrl_tip_text_id);
        }

        final int id_ctrl_voice_toggle_id = R.id.ctrl_voice_toggle;
        ImageView ctrlVoiceToggleView = ViewBindings.findChildViewById(rootView, id_ctrl_voice_toggle_id);
        if (ctrlVoiceToggleView == null) {
            throw missingId(rootView, id_ctrl_voice_toggle_id);
        }

        final int id_eval_trend_view_id = R.id.eval_trend_view;
        EvalTrendView evalTrendViewView = ViewBindings.findChildViewById(rootView, id_eval_trend_view_id);
        if (evalTrendViewView == null) {
            throw missingId(rootView, id_eval_trend_view_id);
        }

        final int id_float_control_root_id = R.id.float_control_root;
        LinearLayout floatControlRootView = ViewBindings.findChildViewById(rootView, id_float_control_root_id);
        if (floatControlRootView == null) {
            throw missingId(rootView, id_float_control_root_id);
        }

        final int id_float_left_column_id = R.id.float_left_column;
        LinearLayout floatLeftColumnView = ViewBindings.findChildViewById(rootView, id_float_left_column_id);
        if (floatLeftColumnView == null) {
            throw missingId(rootView, id_float_left_column_id);
        }

        // The root has no lookup or null check because it is the argument itself; a root of
        // another view class throws a ClassCastException here, after the lookups above it have
        // passed.
        LinearLayout floatRootContainerView = (LinearLayout) rootView;

        final int id_float_test_log_container_id = R.id.float_test_log_container;
        LinearLayout floatTestLogContainerView = ViewBindings.findChildViewById(rootView, id_float_test_log_container_id);
        if (floatTestLogContainerView == null) {
            throw missingId(rootView, id_float_test_log_container_id);
        }

        final int id_float_test_log_switch_id = R.id.float_test_log_switch;
        TextView floatTestLogSwitchView = ViewBindings.findChildViewById(rootView, id_float_test_log_switch_id);
        if (floatTestLogSwitchView == null) {
            throw missingId(rootView, id_float_test_log_switch_id);
        }

        final int id_float_test_log_text_id = R.id.float_test_log_text;
        TextView floatTestLogTextView = ViewBindings.findChildViewById(rootView, id_float_test_log_text_id);
        if (floatTestLogTextView == null) {
            throw missingId(rootView, id_float_test_log_text_id);
        }

        final int id_game_running_content_container_id = R.id.game_running_content_container;
        LinearLayout gameRunningContentContainerView = ViewBindings.findChildViewById(rootView, id_game_running_content_container_id);
        if (gameRunningContentContainerView == null) {
            throw missingId(rootView, id_game_running_content_container_id);
        }

        // The id and the field keep the bare name record, and they follow the same required-view
        // rule as the others.
        final int id_record_id = R.id.record;
        LinearLayout recordView = ViewBindings.findChildViewById(rootView, id_record_id);
        if (recordView == null) {
            throw missingId(rootView, id_record_id);
        }

        final int id_record_analyze_indicator_id = R.id.record_analyze_indicator;
        View recordAnalyzeIndicatorView = ViewBindings.findChildViewById(rootView, id_record_analyze_indicator_id);
        if (recordAnalyzeIndicatorView == null) {
            throw missingId(rootView, id_record_analyze_indicator_id);
        }

        final int id_record_auth_indicator_id = R.id.record_auth_indicator;
        View recordAuthIndicatorView = ViewBindings.findChildViewById(rootView, id_record_auth_indicator_id);
        if (recordAuthIndicatorView == null) {
            throw missingId(rootView, id_record_auth_indicator_id);
        }

        final int id_record_frame_indicator_id = R.id.record_frame_indicator;
        View recordFrameIndicatorView = ViewBindings.findChildViewById(rootView, id_record_frame_indicator_id);
        if (recordFrameIndicatorView == null) {
            throw missingId(rootView, id_record_frame_indicator_id);
        }

        final int id_record_status_text_id = R.id.record_status_text;
        TextView recordStatusTextView = ViewBindings.findChildViewById(rootView, id_record_status_text_id);
        if (recordStatusTextView == null) {
            throw missingId(rootView, id_record_status_text_id);
        }

        final int id_xq_board_bg_id = R.id.xq_board_bg;
        ImageView xqBoardBgView = ViewBindings.findChildViewById(rootView, id_xq_board_bg_id);
        if (xqBoardBgView == null) {
            throw missingId(rootView, id_xq_board_bg_id);
        }

        final int id_xq_board_container_id = R.id.xq_board_container;
        FrameLayout xqBoardContainerView = ViewBindings.findChildViewById(rootView, id_xq_board_container_id);
        if (xqBoardContainerView == null) {
            throw missingId(rootView, id_xq_board_container_id);
        }

        // The cast root is passed first as rootView and again in the floatRootContainer position;
        // every other argument follows the constructor's parameter order.
        return new FloatingLayoutBinding(floatRootContainerView,
                ctrlButtonsColumnView,
                ctrlEvalStatusRowView,
                ctrlEvalTextView,
                ctrlExitView,
                ctrlHintTextView,
                ctrlInfoColumnView,
                ctrlNewVariationView,
                ctrlResetBoardView,
                ctrlResizeHandleView,
                ctrlSaveGameView,
                ctrlStatusTextView,
                ctrlTipTextView,
                ctrlVoiceToggleView,
                evalTrendViewView,
                floatControlRootView,
                floatLeftColumnView,
                floatRootContainerView,
                floatTestLogContainerView,
                floatTestLogSwitchView,
                floatTestLogTextView,
                gameRunningContentContainerView,
                recordView,
                recordAnalyzeIndicatorView,
                recordAuthIndicatorView,
                recordFrameIndicatorView,
                recordStatusTextView,
                xqBoardBgView,
                xqBoardContainerView);
    }

    /**
     * Builds the exception but does not throw it, so each call site writes throw missingId(...)
     * and the compiler can see that the branch ends there.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // getResourceName turns the numeric id into its package-qualified name with type and
        // entry, so the message names the missing view instead of showing a bare integer. It
        // throws Resources.NotFoundException if the id is unknown to these resources.
        String name = rootView.getResources().getResourceName(id);
        // A NullPointerException is used because the lookup produced null, and every @NonNull
        // field stays unset when this exception is thrown.
        return new NullPointerException("Missing required view with ID: ".concat(name));
    }
}

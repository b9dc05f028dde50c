/*
 * Binds the views of the floating_layout2 layout resource to typed final fields, so callers can
 * reach them without repeated id lookups. Either inflate overload builds the view tree from the
 * layout and hands it to bind. bind looks up each child by id, casts it to its field type and
 * passes all of them to the private constructor. bind can also be called directly on a tree
 * inflated elsewhere. The root must be a LinearLayout and is exposed both through getRoot and as
 * floatRootContainer. If any required child is absent, bind throws instead of returning a partly
 * filled binding, so every public field of a returned instance is non-null.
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
 * Instances come only from bind or inflate, since the constructor is private. Each instance holds
 * references to one inflated tree and does no further lookups, so views removed or replaced later
 * are not reflected in the fields.
 */
public final class FloatingLayout2Binding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts the supplied view to LinearLayout
   * before storing it here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView antiCheatIcon;

  @NonNull
  public final LinearLayout antiCheatItemContainer;

  @NonNull
  public final LinearLayout boardActionColumn;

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
   * Typed as plain View, so the lookup in bind accepts whatever view class the layout declares for
   * this id; the same holds for the three record indicator fields below.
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
   * A view class from the project's views package; bind casts the found child to it, so the layout
   * must declare this id with that class or a subclass.
   */
  @NonNull
  public final EvalTrendView evalTrendView;

  @NonNull
  public final LinearLayout exitButton;

  @NonNull
  public final LinearLayout floatControlRoot;

  @NonNull
  public final LinearLayout floatLeftColumn;

  /**
   * Same object as the root returned by getRoot, not a separate child; bind assigns it from a cast
   * of the root rather than from an id lookup.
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
  public final LinearLayout gameNotStartedPanel;

  @NonNull
  public final TextView gameNotStartedText;

  @NonNull
  public final LinearLayout gameRunningBodyRow;

  @NonNull
  public final LinearLayout gameRunningContentContainer;

  @NonNull
  public final LinearLayout gameRunningFloatBar;

  @NonNull
  public final LinearLayout gameRunningMainColumn;

  @NonNull
  public final ImageView ivCropPreview;

  @NonNull
  public final LinearLayout minimizeButton;

  @NonNull
  public final LinearLayout overlayPanel;

  @NonNull
  public final ImageView overlayToggleIcon;

  @NonNull
  public final TextView overlayToggleText;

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
  public final LinearLayout setting;

  @NonNull
  public final LinearLayout showset;

  @NonNull
  public final LinearLayout topActionRow;

  @NonNull
  public final ImageView xqBoardBg;

  @NonNull
  public final FrameLayout xqBoardContainer;

  /**
   * Only stores the arguments; every check for missing views happens in bind before this runs. The
   * parameter order must match the argument list in bind exactly, because many parameters share a
   * type and a swap would still compile.
   */
  private FloatingLayout2Binding(@NonNull LinearLayout rootView,
      @NonNull ImageView antiCheatIcon, @NonNull LinearLayout antiCheatItemContainer,
      @NonNull LinearLayout boardActionColumn, @NonNull LinearLayout ctrlEvalStatusRow,
      @NonNull TextView ctrlEvalText, @NonNull TextView ctrlExit, @NonNull TextView ctrlHintText,
      @NonNull LinearLayout ctrlInfoColumn, @NonNull TextView ctrlNewVariation,
      @NonNull TextView ctrlResetBoard, @NonNull View ctrlResizeHandle,
      @NonNull TextView ctrlSaveGame, @NonNull TextView ctrlStatusText,
      @NonNull TextView ctrlTipText, @NonNull ImageView ctrlVoiceToggle,
      @NonNull EvalTrendView evalTrendView, @NonNull LinearLayout exitButton,
      @NonNull LinearLayout floatControlRoot, @NonNull LinearLayout floatLeftColumn,
      @NonNull LinearLayout floatRootContainer, @NonNull LinearLayout floatTestLogContainer,
      @NonNull TextView floatTestLogSwitch, @NonNull TextView floatTestLogText,
      @NonNull LinearLayout gameNotStartedPanel, @NonNull TextView gameNotStartedText,
      @NonNull LinearLayout gameRunningBodyRow, @NonNull LinearLayout gameRunningContentContainer,
      @NonNull LinearLayout gameRunningFloatBar, @NonNull LinearLayout gameRunningMainColumn,
      @NonNull ImageView ivCropPreview, @NonNull LinearLayout minimizeButton,
      @NonNull LinearLayout overlayPanel, @NonNull ImageView overlayToggleIcon,
      @NonNull TextView overlayToggleText, @NonNull LinearLayout record,
      @NonNull View recordAnalyzeIndicator, @NonNull View recordAuthIndicator,
      @NonNull View recordFrameIndicator, @NonNull TextView recordStatusText,
      @NonNull LinearLayout setting, @NonNull LinearLayout showset,
      @NonNull LinearLayout topActionRow, @NonNull ImageView xqBoardBg,
      @NonNull FrameLayout xqBoardContainer) {
    // Plain assignments into final fields, so a binding can never be pointed at other views after
    // construction.
    this.rootView = rootView;
    this.antiCheatIcon = antiCheatIcon;
    this.antiCheatItemContainer = antiCheatItemContainer;
    this.boardActionColumn = boardActionColumn;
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
    this.exitButton = exitButton;
    this.floatControlRoot = floatControlRoot;
    this.floatLeftColumn = floatLeftColumn;
    this.floatRootContainer = floatRootContainer;
    this.floatTestLogContainer = floatTestLogContainer;
    this.floatTestLogSwitch = floatTestLogSwitch;
    this.floatTestLogText = floatTestLogText;
    this.gameNotStartedPanel = gameNotStartedPanel;
    this.gameNotStartedText = gameNotStartedText;
    this.gameRunningBodyRow = gameRunningBodyRow;
    this.gameRunningContentContainer = gameRunningContentContainer;
    this.gameRunningFloatBar = gameRunningFloatBar;
    this.gameRunningMainColumn = gameRunningMainColumn;
    this.ivCropPreview = ivCropPreview;
    this.minimizeButton = minimizeButton;
    this.overlayPanel = overlayPanel;
    this.overlayToggleIcon = overlayToggleIcon;
    this.overlayToggleText = overlayToggleText;
    this.record = record;
    this.recordAnalyzeIndicator = recordAnalyzeIndicator;
    this.recordAuthIndicator = recordAuthIndicator;
    this.recordFrameIndicator = recordFrameIndicator;
    this.recordStatusText = recordStatusText;
    this.setting = setting;
    this.showset = showset;
    this.topActionRow = topActionRow;
    this.xqBoardBg = xqBoardBg;
    this.xqBoardContainer = xqBoardContainer;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use layout methods on the
   * root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that bind received, which after inflate is the freshly inflated root.
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout parameters from a
   * container; the caller must add getRoot to a window or view group itself.
   */
  @NonNull
  public static FloatingLayout2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates floating_layout2 and binds it. parent may be null only when attachToParent is false,
   * since attaching calls addView on it.
   */
  @NonNull
  public static FloatingLayout2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. A non-null parent is still used to give the root
    // matching layout parameters. Attaching is done separately below because an attaching inflate
    // returns the parent rather than the layout's own root, and bind needs the root.
    View root = inflater.inflate(R.layout.floating_layout2, parent, false);
    // With attachToParent true and a null parent, this call throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a required view is missing the root has already been
    // added to parent when bind throws.
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first required id that is missing. Throws
   * ClassCastException if a found view has a different type than its field, or if the root is a
   * view group other than LinearLayout.
   */
  @NonNull
  public static FloatingLayout2Binding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one leaves the block with its id set.
    int id;
    // The labeled block lets each failed lookup jump straight past the return to the error code
    // after the block. Only falling through every check reaches the return inside, so code after
    // the block runs only when a view is missing.
    missingId: {
      // Assigning id before each search is what lets the error path name the view. For example, if
      // anti_cheat_icon is found but anti_cheat_item_container is not, the break leaves id equal
      // to R.id.anti_cheat_item_container.
      id = R.id.anti_cheat_icon;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches; the result is cast to the declared type on assignment. Lookups
      // run in this fixed order, so when several views are missing only the first one is reported.
      ImageView antiCheatIcon = ViewBindings.findChildViewById(rootView, id);
      if (antiCheatIcon == null) {
        break missingId;
      }

      id = R.id.anti_cheat_item_container;
      LinearLayout antiCheatItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (antiCheatItemContainer == null) {
        break missingId;
      }

      id = R.id.board_action_column;
      LinearLayout boardActionColumn = ViewBindings.findChildViewById(rootView, id);
      if (boardActionColumn == null) {
        break missingId;
      }

      id = R.id.ctrl_eval_status_row;
      LinearLayout ctrlEvalStatusRow = ViewBindings.findChildViewById(rootView, id);
      if (ctrlEvalStatusRow == null) {
        break missingId;
      }

      id = R.id.ctrl_eval_text;
      TextView ctrlEvalText = ViewBindings.findChildViewById(rootView, id);
      if (ctrlEvalText == null) {
        break missingId;
      }

      id = R.id.ctrl_exit;
      TextView ctrlExit = ViewBindings.findChildViewById(rootView, id);
      if (ctrlExit == null) {
        break missingId;
      }

      id = R.id.ctrl_hint_text;
      TextView ctrlHintText = ViewBindings.findChildViewById(rootView, id);
      if (ctrlHintText == null) {
        break missingId;
      }

      id = R.id.ctrl_info_column;
      LinearLayout ctrlInfoColumn = ViewBindings.findChildViewById(rootView, id);
      if (ctrlInfoColumn == null) {
        break missingId;
      }

      id = R.id.ctrl_new_variation;
      TextView ctrlNewVariation = ViewBindings.findChildViewById(rootView, id);
      if (ctrlNewVariation == null) {
        break missingId;
      }

      id = R.id.ctrl_reset_board;
      TextView ctrlResetBoard = ViewBindings.findChildViewById(rootView, id);
      if (ctrlResetBoard == null) {
        break missingId;
      }

      id = R.id.ctrl_resize_handle;
      View ctrlResizeHandle = ViewBindings.findChildViewById(rootView, id);
      if (ctrlResizeHandle == null) {
        break missingId;
      }

      id = R.id.ctrl_save_game;
      TextView ctrlSaveGame = ViewBindings.findChildViewById(rootView, id);
      if (ctrlSaveGame == null) {
        break missingId;
      }

      id = R.id.ctrl_status_text;
      TextView ctrlStatusText = ViewBindings.findChildViewById(rootView, id);
      if (ctrlStatusText == null) {
        break missingId;
      }

      id = R.id.ctrl_tip_text;
      TextView ctrlTipText = ViewBindings.findChildViewById(rootView, id);
      if (ctrlTipText == null) {
        break missingId;
      }

      id = R.id.ctrl_voice_toggle;
      ImageView ctrlVoiceToggle = ViewBindings.findChildViewById(rootView, id);
      if (ctrlVoiceToggle == null) {
        break missingId;
      }

      id = R.id.eval_trend_view;
      EvalTrendView evalTrendView = ViewBindings.findChildViewById(rootView, id);
      if (evalTrendView == null) {
        break missingId;
      }

      id = R.id.exit_button;
      LinearLayout exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.float_control_root;
      LinearLayout floatControlRoot = ViewBindings.findChildViewById(rootView, id);
      if (floatControlRoot == null) {
        break missingId;
      }

      id = R.id.float_left_column;
      LinearLayout floatLeftColumn = ViewBindings.findChildViewById(rootView, id);
      if (floatLeftColumn == null) {
        break missingId;
      }

      // No lookup or null check here, because this field reuses the root. The cast fails with
      // ClassCastException if the root is a view group of another type, after the lookups above
      // have already succeeded.
      LinearLayout floatRootContainer = (LinearLayout) rootView;

      id = R.id.float_test_log_container;
      LinearLayout floatTestLogContainer = ViewBindings.findChildViewById(rootView, id);
      if (floatTestLogContainer == null) {
        break missingId;
      }

      id = R.id.float_test_log_switch;
      TextView floatTestLogSwitch = ViewBindings.findChildViewById(rootView, id);
      if (floatTestLogSwitch == null) {
        break missingId;
      }

      id = R.id.float_test_log_text;
      TextView floatTestLogText = ViewBindings.findChildViewById(rootView, id);
      if (floatTestLogText == null) {
        break missingId;
      }

      id = R.id.game_not_started_panel;
      LinearLayout gameNotStartedPanel = ViewBindings.findChildViewById(rootView, id);
      if (gameNotStartedPanel == null) {
        break missingId;
      }

      id = R.id.game_not_started_text;
      TextView gameNotStartedText = ViewBindings.findChildViewById(rootView, id);
      if (gameNotStartedText == null) {
        break missingId;
      }

      id = R.id.game_running_body_row;
      LinearLayout gameRunningBodyRow = ViewBindings.findChildViewById(rootView, id);
      if (gameRunningBodyRow == null) {
        break missingId;
      }

      id = R.id.game_running_content_container;
      LinearLayout gameRunningContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (gameRunningContentContainer == null) {
        break missingId;
      }

      id = R.id.game_running_float_bar;
      LinearLayout gameRunningFloatBar = ViewBindings.findChildViewById(rootView, id);
      if (gameRunningFloatBar == null) {
        break missingId;
      }

      id = R.id.game_running_main_column;
      LinearLayout gameRunningMainColumn = ViewBindings.findChildViewById(rootView, id);
      if (gameRunningMainColumn == null) {
        break missingId;
      }

      id = R.id.iv_crop_preview;
      ImageView ivCropPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivCropPreview == null) {
        break missingId;
      }

      id = R.id.minimize_button;
      LinearLayout minimizeButton = ViewBindings.findChildViewById(rootView, id);
      if (minimizeButton == null) {
        break missingId;
      }

      id = R.id.overlay_panel;
      LinearLayout overlayPanel = ViewBindings.findChildViewById(rootView, id);
      if (overlayPanel == null) {
        break missingId;
      }

      id = R.id.overlay_toggle_icon;
      ImageView overlayToggleIcon = ViewBindings.findChildViewById(rootView, id);
      if (overlayToggleIcon == null) {
        break missingId;
      }

      id = R.id.overlay_toggle_text;
      TextView overlayToggleText = ViewBindings.findChildViewById(rootView, id);
      if (overlayToggleText == null) {
        break missingId;
      }

      id = R.id.record;
      LinearLayout record = ViewBindings.findChildViewById(rootView, id);
      if (record == null) {
        break missingId;
      }

      id = R.id.record_analyze_indicator;
      View recordAnalyzeIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordAnalyzeIndicator == null) {
        break missingId;
      }

      id = R.id.record_auth_indicator;
      View recordAuthIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordAuthIndicator == null) {
        break missingId;
      }

      id = R.id.record_frame_indicator;
      View recordFrameIndicator = ViewBindings.findChildViewById(rootView, id);
      if (recordFrameIndicator == null) {
        break missingId;
      }

      id = R.id.record_status_text;
      TextView recordStatusText = ViewBindings.findChildViewById(rootView, id);
      if (recordStatusText == null) {
        break missingId;
      }

      id = R.id.setting;
      LinearLayout setting = ViewBindings.findChildViewById(rootView, id);
      if (setting == null) {
        break missingId;
      }

      id = R.id.showset;
      LinearLayout showset = ViewBindings.findChildViewById(rootView, id);
      if (showset == null) {
        break missingId;
      }

      id = R.id.top_action_row;
      LinearLayout topActionRow = ViewBindings.findChildViewById(rootView, id);
      if (topActionRow == null) {
        break missingId;
      }

      id = R.id.xq_board_bg;
      ImageView xqBoardBg = ViewBindings.findChildViewById(rootView, id);
      if (xqBoardBg == null) {
        break missingId;
      }

      // Last required lookup; reaching the return below means all of the lookups above succeeded.
      id = R.id.xq_board_container;
      FrameLayout xqBoardContainer = ViewBindings.findChildViewById(rootView, id);
      if (xqBoardContainer == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, so rootView and floatRootContainer end
      // up as the same object.
      return new FloatingLayout2Binding((LinearLayout) rootView, antiCheatIcon,
          antiCheatItemContainer, boardActionColumn, ctrlEvalStatusRow, ctrlEvalText, ctrlExit,
          ctrlHintText, ctrlInfoColumn, ctrlNewVariation, ctrlResetBoard, ctrlResizeHandle,
          ctrlSaveGame, ctrlStatusText, ctrlTipText, ctrlVoiceToggle, evalTrendView, exitButton,
          floatControlRoot, floatLeftColumn, floatRootContainer, floatTestLogContainer,
          floatTestLogSwitch, floatTestLogText, gameNotStartedPanel, gameNotStartedText,
          gameRunningBodyRow, gameRunningContentContainer, gameRunningFloatBar,
          gameRunningMainColumn, ivCropPreview, minimizeButton, overlayPanel, overlayToggleIcon,
          overlayToggleText, record, recordAnalyzeIndicator, recordAuthIndicator,
          recordFrameIndicator, recordStatusText, setting, showset, topActionRow, xqBoardBg,
          xqBoardContainer);
    }
    // Runs only after a break. getResourceName turns the stored id into its full resource name,
    // which ends in id/anti_cheat_item_container in the example above; it throws
    // Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a binding with empty
    // fields. The message carries the resource name, so the missing id can be found in the layout
    // file.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the layout_float_rotated layout, so callers reach them as
 * fields instead of looking them up by id. A caller gets an instance through inflate, which builds
 * the tree from the layout resource, or through bind, which wraps a tree that already exists. Both
 * paths end in bind, which resolves every id and only then calls the private constructor. The root
 * is a FrameLayout that serves both as getRoot() and as floatRootContainer.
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

public final class LayoutFloatRotatedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout exitButton;

  /**
   * Same object as rootView: bind takes it from the root cast rather than from an id lookup, so it
   * is set whenever bind succeeds.
   */
  @NonNull
  public final FrameLayout floatRootContainer;

  @NonNull
  public final LinearLayout gameNotStartedPanel;

  @NonNull
  public final TextView gameNotStartedText;

  @NonNull
  public final LinearLayout gameRunningFloatBar;

  @NonNull
  public final ImageView ivCropPreview;

  @NonNull
  public final FrameLayout manualResetBtn;

  @NonNull
  public final TextView manualResetBtnText;

  @NonNull
  public final LinearLayout minimizeButton;

  @NonNull
  public final LinearLayout overlayPanel;

  @NonNull
  public final ImageView overlayToggleIcon;

  @NonNull
  public final TextView overlayToggleText;

  @NonNull
  public final LinearLayout setting;

  @NonNull
  public final LinearLayout showset;

  /**
   * Only bind calls this, after checking that every looked-up view was found, so each field holds
   * a non-null view.
   */
  private LayoutFloatRotatedBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout exitButton, @NonNull FrameLayout floatRootContainer,
      @NonNull LinearLayout gameNotStartedPanel, @NonNull TextView gameNotStartedText,
      @NonNull LinearLayout gameRunningFloatBar, @NonNull ImageView ivCropPreview,
      @NonNull FrameLayout manualResetBtn, @NonNull TextView manualResetBtnText,
      @NonNull LinearLayout minimizeButton, @NonNull LinearLayout overlayPanel,
      @NonNull ImageView overlayToggleIcon, @NonNull TextView overlayToggleText,
      @NonNull LinearLayout setting, @NonNull LinearLayout showset) {
    this.rootView = rootView;
    this.exitButton = exitButton;
    this.floatRootContainer = floatRootContainer;
    this.gameNotStartedPanel = gameNotStartedPanel;
    this.gameNotStartedText = gameNotStartedText;
    this.gameRunningFloatBar = gameRunningFloatBar;
    this.ivCropPreview = ivCropPreview;
    this.manualResetBtn = manualResetBtn;
    this.manualResetBtnText = manualResetBtnText;
    this.minimizeButton = minimizeButton;
    this.overlayPanel = overlayPanel;
    this.overlayToggleIcon = overlayToggleIcon;
    this.overlayToggleText = overlayToggleText;
    this.setting = setting;
    this.showset = showset;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatRotatedBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent and attaches it nowhere; adding getRoot() to a container is
    // left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatRotatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only lends layout parameters; attaching
    // happens in the next step as a plain addView, which puts root after parent's existing
    // children.
    View root = inflater.inflate(R.layout.layout_float_rotated, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatRotatedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id in id before searching, so when one comes back null the break
    // leaves id naming that view. For example, if overlay_panel is absent, the exception names
    // R.id.overlay_panel and no later id is tried.
    missingId: {
      id = R.id.exit_button;
      // findChildViewById looks among the root's descendants; a view found under the id but of
      // another class than the declared local fails with ClassCastException rather than reaching
      // the missing-id path.
      LinearLayout exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      // The root itself is the container, cast without a check; a root that is not a FrameLayout
      // makes bind throw ClassCastException here.
      FrameLayout floatRootContainer = (FrameLayout) rootView;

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

      id = R.id.game_running_float_bar;
      LinearLayout gameRunningFloatBar = ViewBindings.findChildViewById(rootView, id);
      if (gameRunningFloatBar == null) {
        break missingId;
      }

      id = R.id.iv_crop_preview;
      ImageView ivCropPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivCropPreview == null) {
        break missingId;
      }

      id = R.id.manualResetBtn;
      FrameLayout manualResetBtn = ViewBindings.findChildViewById(rootView, id);
      if (manualResetBtn == null) {
        break missingId;
      }

      id = R.id.manualResetBtnText;
      TextView manualResetBtnText = ViewBindings.findChildViewById(rootView, id);
      if (manualResetBtnText == null) {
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

      return new LayoutFloatRotatedBinding((FrameLayout) rootView, exitButton, floatRootContainer,
          gameNotStartedPanel, gameNotStartedText, gameRunningFloatBar, ivCropPreview,
          manualResetBtn, manualResetBtnText, minimizeButton, overlayPanel, overlayToggleIcon,
          overlayToggleText, setting, showset);
    }
    // Reached only through a break, so id holds the first id in lookup order whose view was not
    // found; getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

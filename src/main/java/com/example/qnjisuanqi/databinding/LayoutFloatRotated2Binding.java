/*
 * Binds the views of the layout_float_rotated2 layout to typed fields. The layout is a FrameLayout
 * holding panels, toggles, buttons and an image preview. Callers get an instance from inflate,
 * which inflates the layout and passes its root to bind, or from bind on a view tree they already
 * have. bind looks up all thirteen children by ID in declaration order and returns a binding only
 * when every one is present. Otherwise it throws, naming the first missing view. The fields are
 * final and set once by the private constructor, so they keep pointing at the same tree for the
 * binding's lifetime.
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

public final class LayoutFloatRotated2Binding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root it receives to FrameLayout, so passing a root of
   * another type fails with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout exitButton;

  @NonNull
  public final LinearLayout gameNotStartedPanel;

  @NonNull
  public final TextView gameNotStartedText;

  @NonNull
  public final LinearLayout gameRunningFloatBar;

  @NonNull
  public final ImageView ivCropPreview;

  /**
   * Unlike the other button-like fields, this one is a FrameLayout. findChildViewById's result is
   * assigned to this type, so the XML element must stay a FrameLayout or bind fails on the cast.
   */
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

  private LayoutFloatRotated2Binding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout exitButton, @NonNull LinearLayout gameNotStartedPanel,
      @NonNull TextView gameNotStartedText, @NonNull LinearLayout gameRunningFloatBar,
      @NonNull ImageView ivCropPreview, @NonNull FrameLayout manualResetBtn,
      @NonNull TextView manualResetBtnText, @NonNull LinearLayout minimizeButton,
      @NonNull LinearLayout overlayPanel, @NonNull ImageView overlayToggleIcon,
      @NonNull TextView overlayToggleText, @NonNull LinearLayout setting,
      @NonNull LinearLayout showset) {
    this.rootView = rootView;
    this.exitButton = exitButton;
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
  public static LayoutFloatRotated2Binding inflate(@NonNull LayoutInflater inflater) {
    // A convenience form that inflates with no parent and no attachment. The caller then adds
    // getRoot to a container or window itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatRotated2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false in the inflater call. When attachToParent is true, the root is
    // added to parent afterwards, so bind runs on the same tree either way.
    View root = inflater.inflate(R.layout.layout_float_rotated2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatRotated2Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this labelled block early skips the constructor and falls through to the throw.
    // Because id is assigned just before each lookup, it identifies exactly the view that returned
    // null. For example, if overlay_panel is absent, the eight lookups before it succeed, id
    // equals R.id.overlay_panel, and the later lookups never run.
    missingId: {
      id = R.id.exit_button;
      LinearLayout exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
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

      // This is reached only after all thirteen lookups returned non-null. Constructor arguments
      // follow field order, so adding a view means adding a lookup, a parameter and an assignment
      // in matching positions.
      return new LayoutFloatRotated2Binding((FrameLayout) rootView, exitButton, gameNotStartedPanel,
          gameNotStartedText, gameRunningFloatBar, ivCropPreview, manualResetBtn,
          manualResetBtnText, minimizeButton, overlayPanel, overlayToggleIcon, overlayToggleText,
          setting, showset);
    }
    // getResourceName converts the numeric ID into the resource's readable name. The exception
    // message then tells which required view the inflated layout lacked, instead of showing a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

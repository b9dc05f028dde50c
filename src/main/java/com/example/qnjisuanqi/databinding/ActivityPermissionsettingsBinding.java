/*
 * Binds the views of the activity_permissionsettings layout to typed fields so callers reach them
 * without repeated lookups. inflate builds the view tree and passes its root to bind, or a caller
 * hands bind an existing root. bind then either returns a binding whose fields all refer to that
 * one tree or throws, naming the first view it could not find.
 */
package com.example.qnjisuanqi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.qnjisuanqi.R;

public final class ActivityPermissionsettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the supplied root to LinearLayout, so the layout's outermost
   * element must be of that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final LinearLayout llP;

  @NonNull
  public final LinearLayout llP1;

  @NonNull
  public final LinearLayout llP2;

  @NonNull
  public final LinearLayout llP3;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout unlock;

  private ActivityPermissionsettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView back,
      @NonNull LinearLayout llP, @NonNull LinearLayout llP1, @NonNull LinearLayout llP2,
      @NonNull LinearLayout llP3, @NonNull TextView status, @NonNull LinearLayout unlock) {
    this.rootView = rootView;
    this.back = back;
    this.llP = llP;
    this.llP1 = llP1;
    this.llP2 = llP2;
    this.llP3 = llP3;
    this.status = status;
    this.unlock = unlock;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionsettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionsettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view below keeps attachment under this method's control,
    // while the inflater can still use parent to build layout params.
    View root = inflater.inflate(R.layout.activity_permissionsettings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionsettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID before its lookup, so when a lookup returns null and the block is
    // left early, id still holds that view's ID for the error message.
    missingId: {
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.ll_p;
      LinearLayout llP = ViewBindings.findChildViewById(rootView, id);
      if (llP == null) {
        break missingId;
      }

      id = R.id.ll_p_1;
      LinearLayout llP1 = ViewBindings.findChildViewById(rootView, id);
      if (llP1 == null) {
        break missingId;
      }

      id = R.id.ll_p_2;
      LinearLayout llP2 = ViewBindings.findChildViewById(rootView, id);
      if (llP2 == null) {
        break missingId;
      }

      id = R.id.ll_p_3;
      LinearLayout llP3 = ViewBindings.findChildViewById(rootView, id);
      if (llP3 == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.unlock;
      LinearLayout unlock = ViewBindings.findChildViewById(rootView, id);
      if (unlock == null) {
        break missingId;
      }

      return new ActivityPermissionsettingsBinding((LinearLayout) rootView, back, llP, llP1, llP2,
          llP3, status, unlock);
    }
    // Turns the numeric ID into its resource name, so a missing status view is reported by its
    // name rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

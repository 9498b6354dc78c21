/*
 * Ties the dialog_hourly_permission layout to typed fields: two buttons, a feature LinearLayout, a
 * title image and two text views. inflate creates the tree without attaching it, optionally adds
 * it to a parent, then calls bind. bind checks each required child in turn and throws on the first
 * absent one, so a returned binding never has a null field. The root ConstraintLayout is stored
 * twice, as rootView and as dialogContainer.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvoro.timer.R;

public final class DialogHourlyPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnLater;

  @NonNull
  public final MaterialButton btnSetup;

  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final LinearLayout featureContainer;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private. Instances come only from bind, after all six child lookups have returned non-null
   * views.
   */
  private DialogHourlyPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnLater, @NonNull MaterialButton btnSetup,
      @NonNull ConstraintLayout dialogContainer, @NonNull LinearLayout featureContainer,
      @NonNull ImageView ivTitle, @NonNull TextView tvDescription, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnLater = btnLater;
    this.btnSetup = btnSetup;
    this.dialogContainer = dialogContainer;
    this.featureContainer = featureContainer;
    this.ivTitle = ivTitle;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHourlyPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching. The root's layout_ width and height attributes
    // therefore get no parent-specific LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHourlyPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build LayoutParams of the parent's kind, while false defers
    // attaching to the explicit addView. A true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_hourly_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHourlyPermissionBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this labeled block early skips the constructor. id then holds the last id assigned,
    // which is the one whose lookup returned null.
    missingId: {
      id = R.id.btnLater;
      MaterialButton btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.btnSetup;
      MaterialButton btnSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnSetup == null) {
        break missingId;
      }

      // No search is needed because the container is the root. The cast throws ClassCastException
      // if the layout's root is another type, but only after btnLater and btnSetup were found.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.featureContainer;
      LinearLayout featureContainer = ViewBindings.findChildViewById(rootView, id);
      if (featureContainer == null) {
        break missingId;
      }

      id = R.id.ivTitle;
      ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      // If tvDescription is absent, id stays R.id.tvDescription and the thrown message names that
      // entry.
      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when featureContainer, ivTitle, tvDescription and tvTitle, as well as both
      // buttons, were found.
      return new DialogHourlyPermissionBinding((ConstraintLayout) rootView, btnLater, btnSetup,
          dialogContainer, featureContainer, ivTitle, tvDescription, tvTitle);
    }
    // Resolves the numeric id to its package:type/entry name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

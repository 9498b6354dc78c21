/*
 * Gives typed access to the views of the dialog_email_unbind layout, built either by inflating it
 * or by binding an existing view. Both inflate overloads end in bind. bind checks each required
 * child by id in a fixed order and calls the private constructor only if every lookup succeeds.
 * Otherwise it throws with the resource name of the first missing id. All fields are final and set
 * once.
 */
package com.renvoro.timer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renvoro.timer.R;

public final class DialogEmailUnbindBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnGetCode;

  @NonNull
  public final MaterialButton btnUnbind;

  /**
   * This is the root itself, not a child found by id, and it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout dialogContainer;

  @NonNull
  public final TextInputEditText etVerifyCode;

  @NonNull
  public final ImageView ivTitle;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextInputLayout tilVerifyCode;

  /**
   * This layout has no email input field. It has this TextView instead, plus the verify-code
   * input. bind requires each id listed here, so a layout change has to keep all of them.
   */
  @NonNull
  public final TextView tvBoundEmail;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances exist only after bind has found every view.
   */
  private DialogEmailUnbindBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnGetCode,
      @NonNull MaterialButton btnUnbind, @NonNull ConstraintLayout dialogContainer,
      @NonNull TextInputEditText etVerifyCode, @NonNull ImageView ivTitle,
      @NonNull ProgressBar progressBar, @NonNull TextInputLayout tilVerifyCode,
      @NonNull TextView tvBoundEmail, @NonNull TextView tvError, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnGetCode = btnGetCode;
    this.btnUnbind = btnUnbind;
    this.dialogContainer = dialogContainer;
    this.etVerifyCode = etVerifyCode;
    this.ivTitle = ivTitle;
    this.progressBar = progressBar;
    this.tilVerifyCode = tilVerifyCode;
    this.tvBoundEmail = tvBoundEmail;
    this.tvError = tvError;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmailUnbindBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent without attaching, so the caller must add the returned root to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmailUnbindBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false. The parent, if any, only supplies the root's layout params,
    // and adding it is done just below.
    View root = inflater.inflate(R.layout.dialog_email_unbind, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a ConstraintLayout. After both the button lookups succeed, the root cast
   * throws ClassCastException for any other type.
   */
  @NonNull
  public static DialogEmailUnbindBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each lookup sets id first, so when a break leaves the block, id identifies the first
      // missing view in this order.
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnGetCode;
      MaterialButton btnGetCode = ViewBindings.findChildViewById(rootView, id);
      if (btnGetCode == null) {
        break missingId;
      }

      id = R.id.btnUnbind;
      MaterialButton btnUnbind = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbind == null) {
        break missingId;
      }

      // No lookup happens here, so id still holds R.id.btnUnbind, and this step cannot break out.
      ConstraintLayout dialogContainer = (ConstraintLayout) rootView;

      id = R.id.etVerifyCode;
      TextInputEditText etVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyCode == null) {
        break missingId;
      }

      id = R.id.ivTitle;
      ImageView ivTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivTitle == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilVerifyCode;
      TextInputLayout tilVerifyCode = ViewBindings.findChildViewById(rootView, id);
      if (tilVerifyCode == null) {
        break missingId;
      }

      id = R.id.tvBoundEmail;
      TextView tvBoundEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvBoundEmail == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The same cast root fills both rootView and dialogContainer.
      return new DialogEmailUnbindBinding((ConstraintLayout) rootView, btnCancel, btnGetCode,
          btnUnbind, dialogContainer, etVerifyCode, ivTitle, progressBar, tilVerifyCode,
          tvBoundEmail, tvError, tvSubtitle, tvTitle);
    }
    // Reached only by a break. The id is resolved to its "package:id/entry" name, and the error is
    // raised as NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
